/*
 * Stand-in for SEAL's SOSITestFederation: the OCES test federation. Its root certificates come
 * from the system property "dk.sosi.seal.pki.SOSITestFederation.root" (see Federation).
 */
package dk.sosi.seal.pki;

import java.util.Properties;

public class SOSITestFederation extends Federation {

    public SOSITestFederation(Properties properties, CertificateCache certificateCache) {
        super(properties, certificateCache);
    }

    public SOSITestFederation(Properties properties) {
        super(properties);
    }
}
