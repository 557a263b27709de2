/*
 * Stand-in for SEAL's LibertyRequest: an OIO-IDWS (Liberty ID-WSF) request as read and checked:
 * its identity token, WS-Security creation time, WS-Addressing action and message ID.
 */
package dk.sosi.seal.model;

import java.util.Date;

public class LibertyRequest {

    private final CitizenIdentityToken identityToken;
    private final Date createdTimestamp;
    private final String action;
    private final String messageID;

    public LibertyRequest(CitizenIdentityToken identityToken, Date createdTimestamp, String action, String messageID) {
        this.identityToken = identityToken;
        this.createdTimestamp = createdTimestamp;
        this.action = action;
        this.messageID = messageID;
    }

    public CitizenIdentityToken getIdentityToken() {
        return identityToken;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getAction() {
        return action;
    }

    public String getMessageID() {
        return messageID;
    }
}
