/*
 * Decides whether a request must be refused on certificate grounds, using data that earlier
 * processing attached to the Undertow exchange: certificates parsed from the message, references
 * to certificates in multipart parts, and the parse errors for both. Unless the request URI
 * matches the skip pattern, it checks, in order, request parse errors, each inline certificate,
 * each multipart reference, and finally that at least one certificate or reference exists. The
 * first failure stores an NspServletRequestRejection as the REQUEST_REJECTION attachment and ends
 * the check. Each certificate is checked against the shared CertificateRevocationCache using the
 * CRL URL in its distribution-points extension, its serial number and the freshness of that CRL.
 */
package dk.lansabex.nsp.accesshandler.guards;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.config.X509CertificateGuardPatternMatcher;
import dk.lansabex.nsp.accesshandler.cra.CertificateRevocationCache;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class X509CertificateGuard extends NspServletRequestGuard {
    private static final Logger LOG = Logger.getLogger(X509CertificateGuard.class.getName());
    /**
     * Requests whose URI matches this pattern bypass every certificate check in reject.
     */
    private static final X509CertificateGuardPatternMatcher SKIP_CRL = new X509CertificateGuardPatternMatcher();

    private final HttpServerExchange exchange;
    private final List<X509Certificate> certificatesInRequest;
    private final List<Exception> certificateParseExceptionsInRequest;
    private final List<String> certificateReferencesInRequest;
    private final Map<String, X509Certificate> certificatesInMultipart;
    private final Map<String, Exception> certificateParseExceptionsInMultipart;
    private final String requestURL;
    private final CertificateRevocationCache cache;

    /**
     * All attachments are read once here; reject assumes the lists and maps are present and
     * iterates them without null checks.
     */
    public X509CertificateGuard(HttpServerExchange exchange) {
        this.exchange = exchange;
        this.certificatesInRequest = exchange.getAttachment(HttpServerExchangeAttachments.CERTIFICATES_IN_REQUEST);
        this.certificateParseExceptionsInRequest = exchange.getAttachment(HttpServerExchangeAttachments.CERTIFICATE_PARSE_EXCEPTIONS_IN_REQUEST);
        this.certificateReferencesInRequest = exchange.getAttachment(HttpServerExchangeAttachments.CERTIFICATE_REFERENCES_IN_REQUEST);
        this.certificatesInMultipart = exchange.getAttachment(HttpServerExchangeAttachments.CERTIFICATES_IN_MULTIPART);
        this.certificateParseExceptionsInMultipart = exchange.getAttachment(HttpServerExchangeAttachments.CERTIFICATE_PARSE_EXCEPTIONS_IN_MULTIPART);
        this.requestURL = exchange.getRequestURL();
        this.cache = CertificateRevocationCache.instance();
    }

    /**
     * Returns true, leaving a rejection attachment, at the first problem found; returns false when
     * every certificate passes or the URI is skipped.
     */
    @Override
    public boolean reject() {
        if (!SKIP_CRL.matches(exchange.getRequestURI())) {
            final Iterator<Exception> iterator = certificateParseExceptionsInRequest.iterator();
            // Only the first parse error is logged and reported, since one is enough to refuse the
            // request.
            if (iterator.hasNext()) {
                Exception exception = iterator.next();
                LOG.log(Level.WARNING, "An error occured when parsing the request: " + HttpServerExchangeAttachments.requestUUID(exchange), exception);
                exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, new NspServletRequestRejection("Client.Access.CertificateCorrupt", "The certificate in the request message could not be parsed."));
                return true;
            }
            for (X509Certificate x509Certificate : certificatesInRequest) {
                NspServletRequestRejection rejection = checkCertificateRevocation(x509Certificate);
                if (rejection != null) {
                    exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, rejection);
                    return true;
                }
            }
            // Each reference resolves to a parsed certificate, otherwise to its parse error,
            // otherwise to nothing. The last two cases each refuse the request with their own
            // reason code.
            for (String certificateReference : certificateReferencesInRequest) {
                X509Certificate x509Certificate = certificatesInMultipart.get(certificateReference);
                if (x509Certificate != null) {
                    NspServletRequestRejection rejection = checkCertificateRevocation(x509Certificate);
                    if (rejection != null) {
                        exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, rejection);
                        return true;
                    }
                } else {
                    Exception exception = certificateParseExceptionsInMultipart.get(certificateReference);
                    if (exception != null) {
                        LOG.log(Level.WARNING, "An error occured when parsing a certificate (" + certificateReference + ") in the multipart request: " + HttpServerExchangeAttachments.requestUUID(exchange), exception);
                        exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, new NspServletRequestRejection("Client.Access.CertificateCorrupt", "The certificate in the request message part could not be parsed."));
                        return true;
                    } else {
                        LOG.log(Level.WARNING, "No certificate (" + certificateReference + ") found in the multipart request: " + HttpServerExchangeAttachments.requestUUID(exchange));
                        exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, new NspServletRequestRejection("Client.Access.CertificateMissing", "No certificate found in the request message parts."));
                        return true;
                    }
                }
            }
            // Reached only when every certificate has passed, so this refuses a request that
            // carried nothing to check.
            if (certificatesInRequest.isEmpty() && certificateReferencesInRequest.isEmpty()) {
                LOG.log(Level.WARNING, "No certificate found in the request. RequestID: " + HttpServerExchangeAttachments.requestUUID(exchange));
                exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, new NspServletRequestRejection("Client.Access.CertificateMissing", "No certificate found in the request. RequestID: " + HttpServerExchangeAttachments.requestUUID(exchange)));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the certificate may be used, or a rejection saying why it may not. The
     * checks run from broadest to narrowest: an unknown CRL URL, a CRL revoked as a whole, the
     * certificate's own serial number, and finally the CRL's age.
     */
    private NspServletRequestRejection checkCertificateRevocation(X509Certificate x509Certificate) {
        try {
            final String crlUrl = getCRLUrlFromCertificate(x509Certificate);
            final BigInteger serialNumber = x509Certificate.getSerialNumber();
            final Long lastModified = cache.getLastModified(crlUrl);
            final Long nextUpdate = cache.getNextUpdate(crlUrl);
            if (lastModified == null) {
                LOG.warning("A certificate signed by an unknown certificate authority was used to access " + requestURL + " '" + x509Certificate.getSubjectX500Principal() + "'");
                LOG.info("The revocation was based on the crl-url '" + crlUrl + "' and the serial number '" + serialNumber + "'");
                return new NspServletRequestRejection("Client.Access.UnknownCA", "A certificate signed by an unknown certificate authority was used to access the resource");
            } else if (cache.isRevoked(crlUrl)) {
                LOG.warning("A certificate signed by a revoked certificate authority was used to access " + requestURL + " '" + x509Certificate.getSubjectX500Principal() + "'");
                LOG.info("The revocation was based on the crl-url '" + crlUrl + "' and the serial number '" + serialNumber + "'");
                return new NspServletRequestRejection("Client.Access.RevokedCA", "A certificate signed by a revoked certificate authority was used to access the resource. The certificate authority was revoked " + new Date(lastModified));
            } else if (cache.isRevoked(crlUrl, serialNumber)) {
                LOG.warning("A revoked certificate was used to access " + requestURL + " '" + x509Certificate.getSubjectX500Principal() + "'");
                LOG.info("The revocation was based on the crl-url '" + crlUrl + "' and the serial number '" + serialNumber + "'");
                return new NspServletRequestRejection("Client.Access.RevokedSTS", "A revoked certificate was used to access the resource. The certificate was revoked " + new Date(lastModified) + " by the certificate revocation list at " + crlUrl);
            } else if (nextUpdate + TimeUnit.MINUTES.toMillis(cache.getCrlTtl()) >= System.currentTimeMillis()) {
                return null;
            } else {
                LOG.warning("The CRL for " + crlUrl + " is to old to be used, CRA replication might be broken");
                return new NspServletRequestRejection("Client.Access.CRLOutdated", "The CRL at " + crlUrl + " is too old to verify the certificate against");
            }
        } catch (IOException | GeneralSecurityException e) {
            LOG.log(Level.SEVERE, "Could not read the crl url from the certificate: " + x509Certificate.getSubjectX500Principal(), e);
            return new NspServletRequestRejection("Client.Access.CertificateCorrupt", "The certificate in the request message could not be read");
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "An error occured when verifying certificates", t);
            throw new IllegalStateException("An error occured when verifying certificates", t);
        }
    }

    /**
     * Returns the first URI among the full names of the certificate's CRL distribution points,
     * ignoring relative names and other name types. A missing extension, or an extension with no
     * URI, raises GeneralSecurityException.
     */
    private static String getCRLUrlFromCertificate(X509Certificate cert) throws IOException, GeneralSecurityException {
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, which is
        // why the bytes are unwrapped twice below before the CRLDistPoint sequence is read.
        byte[] extensionValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extensionValue == null) {
            throw new GeneralSecurityException("The extension '" + Extension.cRLDistributionPoints.getId() + "' was not found");
        }
        try (ASN1InputStream asn1ExtennsionValueIn = new ASN1InputStream(new ByteArrayInputStream(extensionValue))) {
            DEROctetString oct = (DEROctetString) asn1ExtennsionValueIn.readObject();
            try (ASN1InputStream asn1OctetsIn = new ASN1InputStream(oct.getOctets())) {
                ASN1Sequence seq = (ASN1Sequence) asn1OctetsIn.readObject();
                final CRLDistPoint distPoint = CRLDistPoint.getInstance(seq);
                for (DistributionPoint distributionPoint : distPoint.getDistributionPoints()) {
                    if (distributionPoint.getDistributionPoint().getType() == DistributionPointName.FULL_NAME) {
                        for (GeneralName name : ((GeneralNames) distributionPoint.getDistributionPoint().getName()).getNames()) {
                            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                return DERIA5String.getInstance(name.getName().toASN1Primitive()).getString();
                            }
                        }
                    }
                }
            }
        }
        throw new GeneralSecurityException("The extension '" + Extension.cRLDistributionPoints.getId() + "' did not contain an url");
    }
}
