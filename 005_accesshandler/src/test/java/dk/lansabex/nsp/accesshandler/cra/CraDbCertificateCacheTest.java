/*
 * Checks CraDbCertificateCache lookups of intermediate certificates by URL: a known issuing
 * certificate URL resolves to a certificate, while a revocation list URL gives null. A test
 * initial context factory is installed once before all tests and restored once after them.
 */
package dk.lansabex.nsp.accesshandler.cra;

import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.sosi.seal.pki.CertificateCache;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CraDbCertificateCacheTest {
	@BeforeAll
	public static void setupInitialContextFactory() {
		TestHelper.setupInitialContextFactory();
	}

	@AfterAll
	public static void restoreInitialContextFactory() {
		TestHelper.restoreInitialContextFactory();
	}

	@Test	
	public void issuing() {
		CraDbCertificateCache craDbCertificateCache = new CraDbCertificateCache();
		Assertions.assertNotNull(craDbCertificateCache.getCertificate(CertificateCache.Category.IntermediateCert, "http://ca1.cti-gov.dk/oces/issuing/1/cacert/issuing.cer"));
	}
	
	@Test	
	public void notFound() {
		CraDbCertificateCache craDbCertificateCache = new CraDbCertificateCache();
		// A URL with no IntermediateCert entry must give null rather than throw, which callers of
		// getCertificate can test for.
		Assertions.assertNull(craDbCertificateCache.getCertificate(CertificateCache.Category.IntermediateCert, "http://ca1.cti-gov.dk/oces/root/crl/root.crl"));
	}
}
