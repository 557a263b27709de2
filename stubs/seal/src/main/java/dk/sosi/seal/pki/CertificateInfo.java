/*
 * Stand-in for SEAL's CertificateInfo: the subject, issuer and serial number of a certificate,
 * and their text form "SubjectDN={...},IssuerDN={...},CertSerial={...}" that an ID card carries as
 * its alternative identifier.
 */
package dk.sosi.seal.pki;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class CertificateInfo {

    private static final Pattern TEXT_FORM = Pattern.compile("SubjectDN=\\{(.*)},IssuerDN=\\{(.*)},CertSerial=\\{(.*)}");
    private static final Map<String, String> KEYWORDS = Map.of("2.5.4.5", "SERIALNUMBER");

    private final DistinguishedName subjectDN;
    private final DistinguishedName issuerDN;
    private final String serialNumber;

    public CertificateInfo(X509Certificate certificate) {
        this(new DistinguishedName(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, KEYWORDS)),
                new DistinguishedName(certificate.getIssuerX500Principal().getName(X500Principal.RFC2253, KEYWORDS)),
                certificate.getSerialNumber().toString());
    }

    private CertificateInfo(DistinguishedName subjectDN, DistinguishedName issuerDN, String serialNumber) {
        this.subjectDN = subjectDN;
        this.issuerDN = issuerDN;
        this.serialNumber = serialNumber;
    }

    public static boolean isProbableCertificateInfoString(String text) {
        return text != null && TEXT_FORM.matcher(text.trim()).matches();
    }

    public static CertificateInfo fromString(String text) {
        Matcher matcher = TEXT_FORM.matcher(text.trim());
        if (!matcher.matches()) {
            throw new PKIException("Not a certificate info string: " + text);
        }
        return new CertificateInfo(new DistinguishedName(matcher.group(1)), new DistinguishedName(matcher.group(2)), matcher.group(3));
    }

    public DistinguishedName getSubjectDN() {
        return subjectDN;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SubjectDN={" + subjectDN + "},IssuerDN={" + issuerDN + "},CertSerial={" + serialNumber + "}";
    }
}
