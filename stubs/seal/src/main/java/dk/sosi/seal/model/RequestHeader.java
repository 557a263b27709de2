/*
 * Stand-in for SEAL's RequestHeader: what the SOAP header of a DGWS request says: the ID card,
 * when the message was made, its message ID and the flow it belongs to.
 */
package dk.sosi.seal.model;

import java.util.Date;

public class RequestHeader {

    private final IDCard idCard;
    private final Date creationDate;
    private final String messageID;
    private final String flowID;

    public RequestHeader(IDCard idCard, Date creationDate, String messageID, String flowID) {
        this.idCard = idCard;
        this.creationDate = creationDate;
        this.messageID = messageID;
        this.flowID = flowID;
    }

    public IDCard getIDCard() {
        return idCard;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getFlowID() {
        return flowID;
    }
}
