/*
 * Implements AuditContext by printing each audit call as one labelled line to standard output,
 * keeping no state between calls.
 */
package dk.lansabex.nsp.accesshandler.apistub;

import dk.lansabex.nsp.accesshandler.api.audit.AuditContext;

import java.util.Properties;

public class AuditContextStub implements AuditContext {

    @Override
    public void addQueryParameter(String parameterName, String parameterValue) {
        System.out.println("Queryparameter: " + parameterName + "=" + parameterValue);
    }

    @Override
    public void addCallerDetails(String parameterName, String parameterValue) {
        System.out.println("Caller details: " + parameterName + "=" + parameterValue);
    }

    @Override
    public void registerPersonDataAccess(String cpr, String dataType, Properties values) {
        // A null values argument throws NullPointerException because toString is called on it
        // directly, while null strings elsewhere simply print as "null".
        System.out.println("Persondata for " + cpr + ": " + dataType + "=" + values.toString());
    }

}
