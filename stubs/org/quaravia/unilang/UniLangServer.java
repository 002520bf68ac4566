/* Stand-in for the UniLang agent server, which is not this app: an XML-RPC server on port 10000
 * whose QueryAgent answers as the receiving agent to the sender, repeating the query's contents. */
package org.quaravia.unilang;

import com.thoughtworks.xstream.XStream;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.quaravia.unilang.util.Message;

public class UniLangServer
{
	private static final XStream xstream = new XStream();

	static
	{
		xstream.alias("message", Message.class);
		xstream.allowTypes(new Class[] { Message.class });
	}

	public Object[] QueryAgent(final String xml)
	{
		final Message query = (Message) xstream.fromXML(xml);
		final Message reply = new Message();
		reply.sender = query.receiver;
		reply.receiver = query.sender;
		reply.contents = query.contents;
		return new Object[] { xstream.toXML(reply) };
	}

	public static WebServer start() throws Exception
	{
		final WebServer server = new WebServer(10000);
		final PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.addHandler("Org.QUARAVIA.UniLang.Plugins.WebService", UniLangServer.class);
		server.getXmlRpcServer().setHandlerMapping(mapping);
		server.start();
		return server;
	}

	public static void main(final String[] args) throws Exception
	{
		start();
	}
}
