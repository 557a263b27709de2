/*
 * Adapts the message ID and flow ID read from a DGWS request header to SecurityContext.Message,
 * reporting either as empty when it is null. No action is carried, so getAction is always empty.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.security.SecurityContext;

import java.util.Optional;

public class DgwsMessage implements SecurityContext.Message {
    private String messageID;
    private String flowID;

    public DgwsMessage(String messageID, String flowID) {
        this.messageID = messageID;
        this.flowID = flowID;
    }

    @Override
    public Optional<String> getIdentifier() {
        return Optional.ofNullable(messageID);
    }

    @Override
    public Optional<String> getConversationIdentifier() {
        return Optional.ofNullable(flowID);
    }

    @Override
    public Optional<String> getAction() {
        return Optional.empty();
    }
}
