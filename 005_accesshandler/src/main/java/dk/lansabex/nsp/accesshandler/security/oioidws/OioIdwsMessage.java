/*
 * Holds a message's identifier and action as given, returning null as empty. There is never a
 * conversation identifier.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;

import java.util.Optional;

public class OioIdwsMessage implements SecurityContext.Message {

	private String messageID;
	private String action;

	public OioIdwsMessage( final String messageID, final String action ) {
		this.messageID = messageID;
		this.action = action;
	}

	@Override
	public Optional<String> getIdentifier() {
		return Optional.ofNullable( messageID );
	}

	@Override
	public Optional<String> getConversationIdentifier() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getAction() {
		return Optional.ofNullable( action );
	}
}
