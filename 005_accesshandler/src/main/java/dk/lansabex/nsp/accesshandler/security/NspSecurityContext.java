/*
 * Holds per-request security state filled in by protocol handlers through setters. Each
 * SecurityContext query switches on securityProtocol, building DGWS or OIO IDWS views from the raw
 * tokens or delegating to the JtphSecurityContext. A failed context or an unset protocol makes
 * every query empty, except getTicket, which returns a FailedTicket. Handlers must set the
 * protocol and its token before queries are made. Result objects are built fresh on each call.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.accesshandler.security.dgws.DgwsActingUser;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsClient;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsMessage;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsOrganisation;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsTicket;
import dk.lansabex.nsp.accesshandler.security.jtph.JtphSecurityContext;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsActingUser;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsClient;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsMessage;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsPrincipalUser;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsTicket;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.UserIDCard;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

/**
 * <p>A NspSecurityContext is a wrapper around the specific security context information as
 * there can be different security protocols in use. Only one protocol can be in use for a
 * request so repeated calls to the security context facade will always yield the same result.</p>
 */
public class NspSecurityContext implements SecurityContext {
    // General Information
    private SecurityProtocol securityProtocol;
    /**
     * The federation is passed into every ticket, including failed ones.
     */
    private SecurityContext.Ticket.Federation federation;
    /**
     * Once set by markAsFailed, nothing in this class resets it. It overrides whatever protocol
     * data is present.
     */
    private boolean failed;
    /**
     * Both validity dates are read only on the failed or no-protocol path of getTicket.
     */
    private ZonedDateTime ticketValidFromDate;
    private ZonedDateTime ticketValidToDate;

    // DGWS Security Protocol
    private SOSIFactory sosiFactory;
    /**
     * This is the DGWS token. It must be a UserIDCard to yield an acting user, but any IDCard
     * yields a client, organisation, message and ticket.
     */
    private IDCard idCard;
    /**
     * Used by both DGWS and OIO IDWS tickets.
     */
    private Date ticketCreationDate;

    // OIO IDWS Security Protocol
    private CitizenIdentityToken citizenIdentityToken;

    // Message Information
    private String action;
    private String messageID;
    /**
     * Used by the DGWS ticket and the DGWS message, while action is used only by the OIO IDWS
     * message.
     */
    private String flowID;

    // JTP-H Information
    private JtphSecurityContext jtphSecurityContext;

    /**
     * Until the setters run, every query is empty and getTicket returns a FailedTicket with a null
     * federation.
     */
    public NspSecurityContext() {
        // Empty Constructor
    }

    /**
     * <p>The Acting User is defined as the user who is interacting with the NSP web services.</p>
     *
     * <p>Acting User is available for all security protocols</p>
     */
    public Optional<User> getActingUser() {
        if (this.failed || this.securityProtocol == null) return Optional.empty();

        // Delegating to specific security protocol
        switch (this.securityProtocol) {
            case DGWS:
                // An IDCard that is not a UserIDCard gives no acting user, while getClient still
                // reports a client for it.
                return (this.idCard == null || !(this.idCard instanceof UserIDCard)) ? Optional.empty() :
                  Optional.of(new DgwsActingUser((UserIDCard) this.idCard));
            case OIO_IDWS:
                return (this.citizenIdentityToken == null) ? Optional.empty() :
                  Optional.of(new OioIdwsActingUser(this.citizenIdentityToken));
            case JTP_H:
                return (this.jtphSecurityContext == null) ? Optional.empty() : this.jtphSecurityContext.getActingUser();
            // Other security protocols
        }

        // Reached only for a protocol value the switch does not handle.
        return Optional.empty();
    }

    /**
     * <p>The client is defined as the system one step prior to the current one eg. between two
     * NSP applications</p>
     */
    public Optional<Client> getClient() {
        if (this.failed || this.securityProtocol == null) return Optional.empty();

        // Delegating to specific security protocol
        switch (this.securityProtocol) {
            case DGWS:
                return (this.idCard == null) ? Optional.empty() :
                        Optional.of(new DgwsClient(this.idCard));
            case OIO_IDWS:
                return (this.citizenIdentityToken == null) ? Optional.empty() :
                        Optional.of(new OioIdwsClient(this.citizenIdentityToken));
            case JTP_H:
                return (this.jtphSecurityContext == null) ? Optional.empty() : this.jtphSecurityContext.getClient();
            // Other security protocols
        }

        return Optional.empty();
    }

    /**
     * <p>Organisation of the caller, available for DGWS and JTP-H</p>
     */
    public Optional<Organisation> getOrganisation() {
        if (this.failed || this.securityProtocol == null) return Optional.empty();

        // Delegating to specific security protocol
        switch (this.securityProtocol) {
            case DGWS:
                return (this.idCard == null) ? Optional.empty() :
                        Optional.of(new DgwsOrganisation(this.idCard));
            case OIO_IDWS:
                // Organisation is not available for OIO IDWS
                return Optional.empty();
            case JTP_H:
                return (this.jtphSecurityContext == null) ? Optional.empty() : this.jtphSecurityContext.getOrganisation();
            // Other security protocols
        }

        return Optional.empty();
    }

    /**
     * <p>Principal User is defined as the user whom the "acting user" is acting on behalf of</p>
     */
    public Optional<User> getPrincipalUser() {
        if (this.failed || this.securityProtocol == null) return Optional.empty();

        // Delegating to specific security protocol
        switch (this.securityProtocol) {
            case DGWS:
                // Principal User is not supported by DGWS
                return Optional.empty();
            case OIO_IDWS:
                // Principal User on OIO IDWS is derived from the relation of the acting user
                return this.getActingUser()
                  .flatMap(SecurityContext.User::getRelation)
                  .map(this::toOioIdwsPrincipalUser);
            case JTP_H:
                return (this.jtphSecurityContext == null) ? Optional.empty() : this.jtphSecurityContext.getPrincipalUser();
            // Other security protocols
        }

        return Optional.empty();
    }

    private SecurityContext.User toOioIdwsPrincipalUser(SecurityContext.User.Relation actingUserRelation) {
        switch (actingUserRelation) {
            case ProxyHolder:
            case ChildCustodyHolder:
            case Guardian:
                // The principal is built from the same citizen token as the acting user.
                return new OioIdwsPrincipalUser(this.citizenIdentityToken);
            default:
                // Any other relation value makes getPrincipalUser throw instead of returning
                // empty.
                throw new IllegalArgumentException("Unknown Relation on Acting User: " + actingUserRelation.name());
        }
    }

    public Optional<Ticket> getTicket() {
        if (this.failed || this.securityProtocol == null) {
            // Only this failed or no-protocol path carries the validity dates. The
            // protocol-specific fallbacks below create a FailedTicket without them.
            return Optional.of(new FailedTicket(this.federation, this.ticketValidFromDate, this.ticketValidToDate));
        }

        // Delegating to specific security protocol
        switch (this.securityProtocol) {
            case DGWS:
                // A DGWS protocol set without an IDCard still yields a ticket, but it is a
                // FailedTicket that reports not valid.
                return Optional.of((this.idCard == null) ?
                  new FailedTicket(this.federation) :
                  new DgwsTicket(this.federation, this.ticketCreationDate, this.idCard, this.sosiFactory, this.flowID)
                );
            case OIO_IDWS:
                return Optional.of((this.citizenIdentityToken == null) ?
                  new FailedTicket(this.federation) :
                  new OioIdwsTicket(this.federation, this.ticketCreationDate, this.citizenIdentityToken)
                );
            case JTP_H:
                return (this.jtphSecurityContext == null) ? Optional.of(new FailedTicket(this.federation)) :
                  this.jtphSecurityContext.getTicket();
            // Other security protocols
        }

        // An unhandled protocol gives empty here, unlike an unset protocol, which yields a
        // FailedTicket.
        return Optional.empty();
    }

    public Optional<Message> getMessage() {
        if (this.failed || this.securityProtocol == null) return Optional.empty();

        // Delegating to specific security protocol
        switch (this.securityProtocol) {
            case DGWS:
                // DGWS messages are built from messageID and flowID, and OIO IDWS messages from
                // messageID and action.
                return (this.idCard == null) ? Optional.empty() : Optional.of(new DgwsMessage(this.messageID, this.flowID));
            case OIO_IDWS:
                return (this.citizenIdentityToken == null) ? Optional.empty() :
                  Optional.of(new OioIdwsMessage(this.messageID, this.action));
            case JTP_H:
                return (this.jtphSecurityContext == null) ? Optional.empty() : this.jtphSecurityContext.getMessage();
            // Other security protocols
        }

        return Optional.empty();
    }

    // Getters and Setters

    public SecurityProtocol getSecurityProtocol() {
        return securityProtocol;
    }

    public void setSecurityProtocol(SecurityProtocol securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    public void setFederation(SecurityContext.Ticket.Federation federation) {
        this.federation = federation;
    }

    /**
     * There is no way to clear the flag, so a failed context stays failed for the rest of the
     * request.
     */
    public void markAsFailed() {
        this.failed = true;
    }

    public void setSOSIFactory(SOSIFactory sosiFactory) {
        this.sosiFactory = sosiFactory;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    public void setCitizenIdentityToken(CitizenIdentityToken citizenIdentityToken) {
        this.citizenIdentityToken = citizenIdentityToken;
    }

    public void setJtphSecurityContext(JtphSecurityContext jtphSecurityContext) {
        this.jtphSecurityContext = jtphSecurityContext;
    }

    public void setTicketCreationDate(Date ticketCreationDate) {
        this.ticketCreationDate = ticketCreationDate;
    }
    
    public void setTicketValidToDate(ZonedDateTime ticketValidToDate){
        this.ticketValidToDate = ticketValidToDate;
    }

    public void setTicketValidFromDate(ZonedDateTime ticketValidFromDate) {
        this.ticketValidFromDate = ticketValidFromDate;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getFlowID() {
        return flowID;
    }

    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }
}
