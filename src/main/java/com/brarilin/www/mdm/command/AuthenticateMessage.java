/*
 * Builds the Authenticate check-in message. The type string goes to the Message constructor, and
 * the topic and UDID are kept both as public fields and in the inherited dictionary under the keys
 * "Topic" and "UDID".
 */
package com.brarilin.www.mdm.command;

/**
 * Class to assemble the contents of an Authenticate message, the first check-in after the MDM
 * payload is installed.
 */
public class AuthenticateMessage extends Message {

    public static final String MESSAGE_TYPE = "Authenticate";

    public String Topic;
    public String UDID;

    public AuthenticateMessage(String topic, String udid) {
        super(MESSAGE_TYPE);

        Topic = topic;
        dictionary.put("Topic", Topic);
        UDID = udid;
        dictionary.put("UDID", UDID);
    }
}
