/*
 * Declares audit hooks for query parameters, the caller's user id and address, and person data
 * access with consent and purpose.
 */
package dk.lansabex.nsp.accesshandler.api.audit;

import java.util.Properties;

public interface AuditContext {

    public void addQueryParameter(String key, String value);
    public void addCallerDetails(String withUserId, String ipAdress);
    public void registerPersonDataAccess(String consent, String eyeCitizenId, Properties purpose);
    
}
