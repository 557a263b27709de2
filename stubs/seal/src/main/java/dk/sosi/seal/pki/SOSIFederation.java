/*
 * Stand-in for SEAL's SOSIFederation: the production OCES federation. Its root certificates come
 * from the system property "dk.sosi.seal.pki.SOSIFederation.root" (see Federation).
 */
package dk.sosi.seal.pki;

import java.util.Properties;

public class SOSIFederation extends Federation {

    public SOSIFederation(Properties properties, CertificateCache certificateCache) {
        super(properties, certificateCache);
    }

    public SOSIFederation(Properties properties) {
        super(properties);
    }
}
