package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.accesshandler.security.NSPPersistentUniqueKey;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.pki.CertificateInfo;
import dk.sosi.seal.pki.DistinguishedName;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * Presents a DGWS system ID card as a calling client. It exposes the IT system name and a
 * persistent key derived from the card's certificate info.
 */
public class DgwsClient implements SecurityContext.Client
{
    private final SystemIDCard idCard;

    public DgwsClient(IDCard idCard)
    {
        // The constructor casts to SystemIDCard, so a card of any other type fails here with
        // ClassCastException.
        this.idCard = (SystemIDCard) idCard;
    }

    @Override
    public Optional<String> getName()
    {
        // A null or whitespace-only system name is reported as absent.
        if (idCard.getSystemInfo().getITSystemName() == null || idCard.getSystemInfo().getITSystemName().trim().isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(idCard.getSystemInfo().getITSystemName());
    }

   /**
    * The key chain matches DgwsActingUser's, with the type test reversed: a UserIDCard gives an
    * empty key, so only system cards yield a client key.
    */
   @Override
   public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey()
   {
      return Optional.ofNullable( idCard )
              .filter( not( UserIDCard.class::isInstance ) )
              .map( IDCard::getAlternativeIdentifier )
              .filter( CertificateInfo::isProbableCertificateInfoString )
              .map( CertificateInfo::fromString )
              .map( CertificateInfo::getSubjectDN )
              .map( DistinguishedName::getSubjectSerialNumber )
              .map( NSPPersistentUniqueKey::new );
   }

    /**
     * Negates a predicate, for use in the filter above.
     */
    public static <T> Predicate<T> not(Predicate<T> t)
    {
        return t.negate();
    }
}
