/*
 * Base class for plist messages. The constructor stores the type and seeds the dictionary with a
 * "MessageType" entry, which subclasses extend with their own keys.
 */
package com.brarilin.www.mdm.command;

import com.dd.plist.NSDictionary;

public abstract class Message {

	public String MessageType;
	public NSDictionary dictionary;

	public Message(String messageType) {
		this.MessageType = messageType;
		this.dictionary = new NSDictionary();
		this.dictionary.put("MessageType", messageType);
	}
}
