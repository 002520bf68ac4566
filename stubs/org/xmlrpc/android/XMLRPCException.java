/* Stand-in for the Android XML-RPC library's exception, which no registry serves. */
package org.xmlrpc.android;

public class XMLRPCException extends Exception
{
	public XMLRPCException(final Throwable cause)
	{
		super(cause);
	}
}
