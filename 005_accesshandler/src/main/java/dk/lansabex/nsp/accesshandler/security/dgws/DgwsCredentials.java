/*
 * Interprets a DGWS user card's single role field in one of three mutually exclusive ways. With an
 * authorization code, the role is an education code. Without one, a role with the national prefix
 * is a national role. Any other role is unverified. Blank values count as absent throughout.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.UserIDCard;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class DgwsCredentials implements SecurityContext.User.Credentials
{
    /**
     * Roles beginning with this prefix are treated as national roles when no authorization code is
     * present.
     */
    public static final String NATIONAL_ROLE_PREFIX = "urn:dk:healthcare:national-federation-role:";
    private final UserIDCard idCard;

    public DgwsCredentials(UserIDCard idCard)
    {
        this.idCard = idCard;
    }

    @Override
    public Optional<String> getAuthorizationCode()
    {
        if (idCard.getUserInfo().getAuthorizationCode() == null || idCard.getUserInfo().getAuthorizationCode().trim().isEmpty() )
        {
            return Optional.empty();
        }
        return Optional.of(idCard.getUserInfo().getAuthorizationCode());
    }

    @Override
    public Optional<String> getEducationCode()
    {
        // Requires an authorization code. For example, authorization code "ABC" with role "doctor"
        // gives education code "doctor" and no unverified role.
        if ( !getAuthorizationCode().isPresent() || idCard.getUserInfo().getRole() == null || idCard.getUserInfo().getRole().trim().isEmpty() )
        {
            return Optional.empty();
        }
        return Optional.of(idCard.getUserInfo().getRole());
    }

    @Override
    public Optional<String> getNationalRole()
    {
        // Without an authorization code, a role such as NATIONAL_ROLE_PREFIX followed by "x" is
        // returned here. A role without the prefix gives an empty result.
        if ( getAuthorizationCode().isPresent() || idCard.getUserInfo().getRole() == null || idCard.getUserInfo().getRole().trim().isEmpty() )
        {
            return Optional.empty();
        }
        if ( !idCard.getUserInfo().getRole().startsWith( NATIONAL_ROLE_PREFIX ) )
        {
            return Optional.empty();
        }
        return Optional.of( idCard.getUserInfo().getRole() );
    }

    @Override
    public Set<String> getPowerOfAttorneyPrivileges()
    {
        // DGWS has no power of attorney
        return Collections.emptySet();
    }

    @Override
    public Optional<String> getUnverifiedRole()
    {
        // This is the fallback: it is present only when the role is neither an education code nor
        // a national role.
        if ( getAuthorizationCode().isPresent() || getNationalRole().isPresent() || idCard.getUserInfo().getRole() == null || idCard.getUserInfo().getRole().trim().isEmpty() )
        {
            return Optional.empty();
        }
        return Optional.of(idCard.getUserInfo().getRole());
    }

    @Override
    public Optional<BlurringInstructions> getBlurringInstructions()
    {
        // DGWS does not support blurring
        return Optional.empty();
    }
}
