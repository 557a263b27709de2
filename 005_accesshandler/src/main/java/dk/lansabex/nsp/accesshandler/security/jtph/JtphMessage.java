/*
 * Supplies a security context message with no identifier, conversation identifier or action; every
 * getter always returns an empty Optional.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import java.util.Optional;

public class JtphMessage implements SecurityContext.Message {
    @Override
    public Optional<String> getIdentifier() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getConversationIdentifier() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getAction() {
        return Optional.empty();
    }
}
