/* Stand-in for the Android XML-RPC library's client, which no registry serves: it hands each call on to Apache XML-RPC. */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URI;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient
{
	private final XmlRpcClient client = new XmlRpcClient();

	public XMLRPCClient(final URI uri)
	{
		final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try
		{
			config.setServerURL(uri.toURL());
		}
		catch (final MalformedURLException e)
		{
			throw new IllegalArgumentException(e);
		}
		client.setConfig(config);
	}

	public Object call(final String method, final Object[] params) throws XMLRPCException
	{
		try
		{
			return client.execute(method, params);
		}
		catch (final XmlRpcException e)
		{
			throw new XMLRPCException(e);
		}
	}
}
