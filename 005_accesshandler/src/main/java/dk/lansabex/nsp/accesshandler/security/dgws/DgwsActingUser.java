package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.accesshandler.security.NSPPersistentUniqueKey;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.pki.CertificateInfo;
import dk.sosi.seal.pki.DistinguishedName;

import java.util.Optional;

/**
 * Presents a DGWS user ID card as a healthcare-professional user, identified by CPR from the
 * card's user info. Blank given names and surnames are reported as absent.
 */
public class DgwsActingUser implements SecurityContext.User
{
    private final UserIDCard idCard;

    public DgwsActingUser(UserIDCard idCard)
    {
        this.idCard = idCard;
    }

    @Override
    public Optional<Credentials> getCredentials()
{
        // Always present; the role and authorization code are interpreted by DgwsCredentials.
        return Optional.of(new DgwsCredentials(idCard));
    }

    @Override
    public Optional<String> getGivenName()
    {
        if (idCard.getUserInfo().getGivenName() == null || idCard.getUserInfo().getGivenName().trim().isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(idCard.getUserInfo().getGivenName());
    }

    @Override
    public String getIdentifier()
    {
        // Returned without a blank check, unlike the name getters.
        return idCard.getUserInfo().getCPR();
    }

    @Override
    public PersonIdentifierFormat getIdentifierFormat()
    {
        return PersonIdentifierFormat.CPR;
    }

    @Override
    public Optional<String> getSurname()
    {
        if (idCard.getUserInfo().getSurName() == null || idCard.getUserInfo().getSurName().trim().isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(idCard.getUserInfo().getSurName());
    }

    @Override
    public UserType getUserType()
    {
        return UserType.HealthcareProfessional;
    }

   /**
    * Builds the key from the card's alternative identifier, but only when that identifier looks
    * like certificate info. The key is the subject serial number of the certificate's subject DN.
    * If any step yields null, or the filter rejects the identifier, the result is empty.
    */
   @Override
   public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey()
   {
      return Optional.ofNullable( idCard )
              .filter( UserIDCard.class::isInstance )
              .map( IDCard::getAlternativeIdentifier )
              .filter( CertificateInfo::isProbableCertificateInfoString )
              .map( CertificateInfo::fromString )
              .map( CertificateInfo::getSubjectDN )
              .map( DistinguishedName::getSubjectSerialNumber )
              .map( NSPPersistentUniqueKey::new );
   }

    @Override
    public Optional<Relation> getRelation()
{
        return Optional.empty();
    }

    @Override
    public Optional<Integer> getAge()
    {
        return Optional.empty();
    }
}
