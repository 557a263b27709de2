/*
 * Wraps one string as a SecurityContext.PersistentUniqueKey and returns it unchanged from value().
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.security.SecurityContext;

public class NSPPersistentUniqueKey implements SecurityContext.PersistentUniqueKey {

    private String value;

    public NSPPersistentUniqueKey(String value){
        this.value = value;
    }

    @Override
    public String value() {
        return this.value;
    }
}
