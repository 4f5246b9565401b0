/*
 * Builds a TokenUpdate message by storing each given value both in a public field and, under the
 * same key name, in the inherited dictionary. The two constructors differ only in how the unlock
 * token arrives, as text or as raw bytes, and both wrap it as plist data.
 */
package com.brarilin.www.mdm.command;

import com.dd.plist.NSData;

/**
 * Class to assemble the contents of a TokenUpdate message.
 *
 */
public class TokenUpdateMessage extends Message {

    public static final String MESSAGE_TYPE = "TokenUpdate";

    public String Topic;
    public String UDID;
    public String PushMagic;
    public String Token;
    public NSData UnlockToken;

    public TokenUpdateMessage(String topic, String udid, String pushMagic, String token, String unlockToken) {
        super(MESSAGE_TYPE);

        Topic = topic;
        dictionary.put("Topic", Topic);
        UDID = udid;
        dictionary.put("UDID", UDID);
        PushMagic = pushMagic;
        dictionary.put("PushMagic", PushMagic);
        Token = token;
        dictionary.put("Token", Token);
        // The string is turned into bytes with the platform default charset before wrapping, so a
        // null unlockToken throws here.
        UnlockToken = new NSData(unlockToken.getBytes());
        dictionary.put("UnlockToken", UnlockToken);
    }

    public TokenUpdateMessage(String topic, String udid, String pushMagic, String token, byte[] unlockToken) {
        super(MESSAGE_TYPE);

        Topic = topic;
        dictionary.put("Topic", Topic);
        UDID = udid;
        dictionary.put("UDID", UDID);
        PushMagic = pushMagic;
        dictionary.put("PushMagic", PushMagic);
        Token = token;
        dictionary.put("Token", Token);
        UnlockToken = new NSData(unlockToken);
        dictionary.put("UnlockToken", UnlockToken);
    }
}
