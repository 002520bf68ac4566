package org.quaravia.unilang.util;

/** A UniLang message from one agent to another. */
public class Message
{
	public String sender;

	public String receiver;

	public String contents;
}
