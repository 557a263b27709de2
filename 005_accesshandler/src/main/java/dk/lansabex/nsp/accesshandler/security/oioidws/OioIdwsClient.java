/*
 * Describes the client system behind a citizen identity token. It gives the IT system name and a
 * persistent key taken from the certificate embedded in the token.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.accesshandler.security.NSPPersistentUniqueKey;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.pki.CertificateInfo;
import dk.sosi.seal.pki.DistinguishedName;
import dk.sosi.seal.xml.CertificateParser;

import java.util.Optional;

public class OioIdwsClient implements SecurityContext.Client {

	private final CitizenIdentityToken citizenIdentityToken;

	public OioIdwsClient( final CitizenIdentityToken citizenIdentityToken ) {
		this.citizenIdentityToken = citizenIdentityToken;
	}

	@Override
	public Optional<String> getName() {
		// A null or blank system name becomes empty; a non-blank one is returned untrimmed.
		if( citizenIdentityToken.getITSystemName() != null && !citizenIdentityToken.getITSystemName().trim().isEmpty() ) {
			return Optional.of( citizenIdentityToken.getITSystemName() );
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey() {
		// Parses the token's embedded certificate and uses its subject DN serial number as the
		// key. A null from any step yields empty, while parse exceptions propagate to the caller.
		return Optional.of( this.citizenIdentityToken )
				.map( CitizenIdentityToken::getToken )
				.map( CertificateParser::asCertificate )
				.map( CertificateInfo::new )
				.map( CertificateInfo::getSubjectDN )
				.map( DistinguishedName::getSubjectSerialNumber )
				.map( NSPPersistentUniqueKey::new );
	}
}
