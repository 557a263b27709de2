/*
 * Stand-in for the test library's ServiceProvider: the service an identity token is issued for,
 * by its audience.
 */
package dk.nsp.test.idp.model;

public class ServiceProvider {

    private final String audience;

    public ServiceProvider(String audience) {
        this.audience = audience;
    }

    public String getAudience() {
        return audience;
    }
}
