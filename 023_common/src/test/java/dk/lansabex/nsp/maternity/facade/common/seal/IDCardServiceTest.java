/*
 * Tests IDCardService.getIDCard against the assertion placed in UserAssertionHolder. A
 * PlainLoginFilter run over mocked servlet objects supplies a real login assertion. One test reads
 * the ID card from it and checks the user, the care provider and the authentication level. The
 * other feeds three broken assertions and expects a 401 problem for each. The holder is cleared in
 * finally blocks so that no assertion carries over into other tests.
 */
package dk.lansabex.nsp.maternity.facade.common.seal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.itst.oiosaml.sp.UserAssertion;
import dk.itst.oiosaml.sp.UserAssertionHolder;
import dk.itst.oiosaml.sp.UserAttribute;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.UserIDCard;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/** The health professional's ID card, read from the assertion the login stand-in puts in place. */
class IDCardServiceTest {

    /**
     * Runs the filter once with a lambda as the chain, capturing whatever UserAssertionHolder
     * holds while the chain runs. The mocked request hands out a mocked session, and the response
     * is passed as null.
     */
    private static UserAssertion login() throws Exception {
        PlainLoginFilter filter = new PlainLoginFilter();
        filter.init(null);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(mock(HttpSession.class));
        AtomicReference<UserAssertion> seen = new AtomicReference<>();
        filter.doFilter(request, null, (req, res) -> seen.set(UserAssertionHolder.get()));
        return seen.get();
    }

    @Test
    void readsTheIdCardOfTheSignedInUser() throws Exception {
        UserAssertionHolder.set(login());
        try {
            UserIDCard card = new IDCardService().getIDCard();

            assertEquals("0101701234", card.getUserInfo().getCPR());
            assertEquals("ZZ123", card.getUserInfo().getAuthorizationCode());
            assertEquals("6071000016008", card.getSystemInfo().getCareProvider().getID());
            assertEquals(AuthenticationLevel.MOCES_TRUSTED_USER, card.getAuthenticationLevel());
            assertEquals(true, card.isValidInTime());
        } finally {
            UserAssertionHolder.set(null);
        }
    }

    @Test
    void aMissingOrAlteredCardIsUnauthorized() throws Exception {
        UserAttribute epr = login().getAttribute(PlainLoginFilter.DISCOVERY_EPR);
        // Breaks the card three ways: no attributes at all, the discovery EPR with its format
        // changed to the basic name format, and the EPR value with 0101701234 replaced by
        // 2512484916.
        List<UserAssertion> bad = List.of(
                new UserAssertion(List.of()),
                new UserAssertion(List.of(new UserAttribute(epr.getName(), "urn:oasis:names:tc:SAML:2.0:attrname-format:basic", epr.getValue()))),
                new UserAssertion(List.of(new UserAttribute(epr.getName(), epr.getFormat(), epr.getValue().replace("0101701234", "2512484916")))));
        for (UserAssertion assertion : bad) {
            UserAssertionHolder.set(assertion);
            try {
                ProblemDetailsException e = assertThrows(ProblemDetailsException.class, () -> new IDCardService().getIDCard());
                assertEquals(401, e.getDetails().getStatus());
            } finally {
                UserAssertionHolder.set(null);
            }
        }
    }
}
