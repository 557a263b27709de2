/*
 * Checks a JTP-H token (a parsed, signed JWT) and, when it passes, exposes its contents through
 * the ticket, message, client, acting-user, principal-user and organisation views of
 * SecurityContext. The constructor runs validateClaims once. That method walks the claims in a
 * fixed order, logs the first failure at SEVERE with the request ID, and stops there. The view
 * objects are built only after a successful check, and the user type in the subject URN decides
 * which ones exist. Per-issuer limits come from one static configuration instance, keyed by the
 * alias that the issuer claim maps to.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.accesshandler.config.JsonWebTokenProfileForHealthcareConfiguration;
import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAmount;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JtphSecurityContext implements SecurityContext {
    private static final Logger LOG = Logger.getLogger(JtphSecurityContext.class.getName());

    public static final String URN_DK_HEALTHCARE_EID_UUID_GLOBAL = "urn:dk:healthcare:eid:uuid:global:";
    public static final String DK_HEALTHCARE_CPR = "urn:dk:healthcare:cpr:";
    public static final String ACT_THROUGH_CUSTODY = "urn:dk:healthcare:saml:actThroughCustodyOver:cprNumberIdentifier:";
    public static final String ACT_THROUGH_PROCURATION = "urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:";
    public static final String ACT_THROUGH_DELEGATION = "urn:dk:healthcare:saml:actThroughDelegationByAuthorizedHealthcareProfessional:";

    /**
     * Both digit patterns are used with Matcher.matches, so the whole value must be exactly this
     * many digits, with no sign, spaces or extra characters.
     */
    private static final Pattern CPR_10_DIGITS = Pattern.compile("\\d{10}");
    private static final Pattern CVR_8_DIGITS = Pattern.compile("\\d{8}");
    /**
     * One shared instance serves every request. It is read both while validating and while
     * building the views.
     */
    private static final JsonWebTokenProfileForHealthcareConfiguration CONFIG = new JsonWebTokenProfileForHealthcareConfiguration();

    private final Jws<Claims> jsonWebToken;
    private final UUID requestUUID;

    /**
     * These stay null when validation fails, which is what makes every getter below return
     * Optional.empty().
     */
    private JtphTicket ticket;
    private JtphMessage message;
    private JtphClient client;
    private JtphActingUser actingUser;
    private JtphPrincipalUser principalUser;
    private JtphOrganization organization;

    public JtphSecurityContext(Ticket.Federation federation, Jws<Claims> jsonWebToken, UUID requestUUID) {
        this.jsonWebToken = jsonWebToken;
        this.requestUUID = requestUUID;

        // Nothing else runs on a rejected token, so no view object is ever built from unchecked
        // claims.
        if (validateClaims()) {
            JtphSubject subject = parseSubject(jsonWebToken.getPayload().getSubject());

            // Validation has already proved that the issuer maps to an alias, so this lookup and
            // the audience derived from it are non-null here.
            String issuerAlias = CONFIG.getIssuers().get(jsonWebToken.getPayload().getIssuer());
            ticket = new JtphTicket(federation, jsonWebToken, CONFIG.getAudience(issuerAlias));
            message = new JtphMessage();
            client = new JtphClient(jsonWebToken, subject);
            if (subject != null) {
                // Person and Professional subjects get an acting user, and a principal user as
                // well when the token acts on someone's behalf. System subjects get neither.
                if (subject.getUserType().isUser()) {
                    JtphOnBehalfOf onBehalfOf = new JtphOnBehalfOf(jsonWebToken);
                    actingUser = new JtphActingUser(jsonWebToken, subject, onBehalfOf);

                    if (onBehalfOf.isOnBehalfOf()) {
                        principalUser = new JtphPrincipalUser(jsonWebToken, onBehalfOf);
                    }
                }

                // Professional and System subjects get an organisation and Person subjects do not,
                // so a Professional ends up with both an acting user and an organisation.
                if (subject.getUserType().hasOrganization()) {
                    organization = new JtphOrganization(jsonWebToken);
                }
            }
        }
    }

    /**
     * Only claims that are present go into the map, keyed by each claim's key. Absent claims leave
     * no entry rather than a null value.
     */
    public Map<String, String> buildClaimsMap() {
        Claims claims = jsonWebToken.getPayload();
        Map<String, String> claimsMap = new HashMap<>();
        for (JtphClaims claim : JtphClaims.values()) {
            claim.asString(claims).ifPresent(value -> claimsMap.put(claim.key(), value));
        }
        return claimsMap;
    }

    public Map<String, Object> buildPayloadMap() {
        // The header and payload maps are fresh HashMap copies, so adding or removing entries does
        // not touch the token.
        return new HashMap<>(jsonWebToken.getPayload());
    }

    public Map<String, Object> buildHeaderMap() {
        return new HashMap<>(jsonWebToken.getHeader());
    }

    @Override
    public Optional<Ticket> getTicket() {
        return Optional.ofNullable(ticket);
    }

    @Override
    public Optional<Message> getMessage() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<User> getActingUser() {
        return Optional.ofNullable(actingUser);
    }

    @Override
    public Optional<User> getPrincipalUser() {
        return Optional.ofNullable(principalUser);
    }

    @Override
    public Optional<Organisation> getOrganisation() {
        return Optional.ofNullable(organization);
    }

    @Override
    public Optional<Client> getClient() {
        return Optional.ofNullable(client);
    }

    /**
     * Validates input JTPH for correctness.
     * @return true if JTPH is ok to use, false otherwise
     */
    private boolean validateClaims() {
        if (jsonWebToken == null) {
            LOG.log(Level.SEVERE, "No JTP-H token provided (RequestID: " + requestUUID + ")");
            return false;
        }

        Claims claims = jsonWebToken.getPayload();
        if (claims == null) {
            LOG.log(Level.SEVERE, "No claims in JTP-H token (RequestID: " + requestUUID + ")");
            return false;
        }

        // An issuer missing from the configuration fails here, and every later per-issuer setting
        // depends on the alias found here.
        String issuerAlias = CONFIG.getIssuers().get(claims.getIssuer());
        if (issuerAlias == null) {
            LOG.log(Level.SEVERE, "Unknown issuer in JTP-H token: '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        if (!nonEmptyString(claims.getId())) {
            LOG.log(Level.SEVERE, "No JWT ID in JTP-H token issued by " + claims.getIssuer() + " (RequestID: " + requestUUID + ")");
            return false;
        }

        // The subject is parsed here and parsed again in the constructor. Its user type later
        // chooses between the CPR and CVR checks.
        JtphSubject subject = parseSubject(claims.getSubject());
        if (subject == null) {
            LOG.log(Level.SEVERE,
                    "Unknown subject '" + claims.getSubject() + "' in JTP-H token '" + claims.getId()
                            + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        // At least one audience in the token must equal the single audience configured for this
        // issuer.
        if (!validAudiences(claims.getAudience(), CONFIG.getAudience(issuerAlias))) {
            String audiences = claims.getAudience() != null ? String.join(",", claims.getAudience()) : "null";
            LOG.log(Level.SEVERE,
                "Unknown audiences '" + audiences + "' in JTP-H token '" + claims.getId()
                    + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        if (!validExpiration(claims.getExpiration())) {
            String expiration = claims.getExpiration() != null ?
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(claims.getExpiration().toInstant().atZone(ZoneId.systemDefault())) : "null";
                LOG.log(Level.SEVERE,
                        "Expired timestamp '" + expiration + "' in JTP-H token '" + claims.getId()
                                + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
                return false;
        }

        // The issued-at time must fall inside a window around now, sized by this issuer's
        // time-to-live and future leniency.
        if (!validIssuedAt(claims.getIssuedAt(), CONFIG.getIssuedAtTimeToLive(issuerAlias), CONFIG.getIssuedAtFutureTimeLeniency(issuerAlias))) {
            String issuedAt = claims.getIssuedAt() != null ?
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(claims.getIssuedAt().toInstant().atZone(ZoneId.systemDefault())) : "null";
            LOG.log(Level.SEVERE,
                    "Outdated issued-at '" + issuedAt + "' in JTP-H token '" + claims.getId()
                            + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        // The authentication time gets the same kind of window check, but with its own per-issuer
        // limits.
        if (!validAuthenticationOccurred(claims, CONFIG.getAuthTimeToLive(issuerAlias), CONFIG.getAuthTimeFutureTimeLeniency(issuerAlias))) {
            String authenticationOccurred = JtphClaims.AuthenticationOccurred.asNumber(claims)
                    .map(l -> l * 1000L)
                    .map(Date::new)
                    .map(Date::toInstant)
                    .map(i -> i.atZone(ZoneId.systemDefault()))
                    .map(DateTimeFormatter.ISO_OFFSET_DATE_TIME::format)
                    .orElse("null");
                    LOG.log(Level.SEVERE,
                            "Outdated authentication '" + authenticationOccurred + "' in JTP-H token '" + claims.getId()
                                    + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
                    return false;
        }

        if (!validAssuranceLevel(claims, CONFIG.getAssuranceLevels(issuerAlias))) {
            LOG.log(Level.SEVERE,
                    "Unknown assurance level '" + JtphClaims.AssuranceLevel.asString(claims).orElse("null") + "' in JTP-H token '" + claims.getId()
                            + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        if (!validIssuancePolicy(claims, CONFIG.getIssuancePolicies(issuerAlias))) {
            LOG.log(Level.SEVERE,
                    "Unknown issuance policy '" + JtphClaims.IssuancePolicy.asString(claims).orElse("null") + "' in JTP-H token '" + claims.getId()
                            + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        // Person and Professional subjects need a ten-digit user identifier, and System subjects
        // need an eight-digit organisation identifier.
        switch (subject.getUserType()) {
            case Person:
            case Professional:
                if (!validUserIdentifier(claims)) {
                    LOG.log(Level.SEVERE,
                            "Unknown user identifier '" + JtphClaims.UserIdentifier.asString(claims).orElse("null") + "' in JTP-H token '" + claims.getId()
                                    + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
                    return false;
                }
                break;
            case System:
                if (!validOrganizationIdentifier(claims)) {
                    LOG.log(Level.SEVERE,
                            "Unknown organization identifier '" + JtphClaims.OrganizationIdentifier.asString(claims).orElse("null") + "' in JTP-H token '" + claims.getId()
                                    + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
                    return false;
                }
                break;
            default:
                break;
        }

        // Every claim present in the token, converted with String.valueOf, must be non-blank. The
        // && reduction folds all of them, and a token with no such claims passes through
        // orElse(true).
        Boolean optionalClaimsValid = EnumSet.allOf(JtphClaims.class).stream()
                .map(c -> c.asObject(claims))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(String::valueOf)
                .map(JtphSecurityContext::nonEmptyString)
                .reduce((a, b) -> a && b)
                .orElse(true);
        if (!optionalClaimsValid) {
            LOG.log(Level.SEVERE,
                    "Optional claims present with empty values in JTP-H token '" + claims.getId()
                            + "' issued by '" + claims.getIssuer() + "' (RequestID: " + requestUUID + ")");
            return false;
        }

        return true;
    }

    private static boolean nonEmptyString(String value) {
        // Whitespace-only values count as empty.
        return value != null && !value.trim().isEmpty();
    }

    private static boolean nonEmptyStringInSet(String value, Set<String> validValues) {
        return nonEmptyString(value) && validValues.contains(value);
    }

    private static boolean validAudiences(Set<String> values, String validAudience) {
        // A null audience set fails rather than throwing.
        return values != null && values.stream().anyMatch(validAudience::equals);
    }

    /**
     * Accepts only "urn:dk:healthcare:eid:uuid:global:<type>:<uuid>", where type is person,
     * professional or system and the UUID is version 4. Any other input returns null.
     */
    protected static JtphSubject parseSubject(String subject) {
        if (!nonEmptyString(subject) || !subject.startsWith(URN_DK_HEALTHCARE_EID_UUID_GLOBAL)) {
            return null;
        }

        // The fixed prefix splits into six parts, so a valid subject has exactly eight: part 6 is
        // the type and part 7 is the UUID. A trailing colon leaves seven parts, because split
        // drops trailing empty strings.
        String[] subjectParts = subject.split(":");
        if (subjectParts.length != 8) {
            return null;
        }

        JtphUserType userType = JtphUserType.match(subjectParts[6]);
        if (userType == null || subjectParts[7].trim().isEmpty()) {
            return null;
        }

        try {
            UUID uuid = UUID.fromString(subjectParts[7]);
            // A well-formed UUID of any version other than 4 is rejected. A malformed one makes
            // fromString throw, and the catch below turns that into null.
            if (uuid.version() != 4) {
                return null;
            }
            return new JtphSubject(userType, uuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The expiry must be strictly after now, so a token expiring at this very instant is rejected.
     */
    private static boolean validExpiration(Date expiration) {
        if (expiration == null) {
            return false;
        }

        Instant instant = expiration.toInstant();
        return instant.isAfter(Instant.now());
    }

    private static boolean validIssuedAt(Date issuedAt, TemporalAmount ttl, TemporalAmount ftl) {
        if (issuedAt == null) {
            return false;
        }

        Instant issuedAtInstant = issuedAt.toInstant();
        // Both bounds are exclusive. For example, with ttl 5 minutes, leniency 1 minute and now
        // 12:00, the check accepts 11:56 and 12:00:30 but rejects 11:55 and 12:01.
        return issuedAtInstant.isBefore(OffsetDateTime.now().plus(ftl).toInstant())
                && issuedAtInstant.isAfter(OffsetDateTime.now().minus(ttl).toInstant());
    }

    private static boolean validAuthenticationOccurred(Claims claims, TemporalAmount ttl, TemporalAmount ftl) {
        // The claim holds seconds. For example, 60 becomes 60000 ms. A missing claim yields false.
        return JtphClaims.AuthenticationOccurred.asNumber(claims)
                .map(l -> l * 1000L) // Date takes milliseconds as a long
                .map(Date::new)
                .map(d -> validIssuedAt(d, ttl, ftl))
                .orElse(false);
    }

    private static boolean validAssuranceLevel(Claims claims, Set<String> validAssuranceLevels) {
        // The value must be non-blank and must be one of the values configured for the issuer. A
        // missing claim fails.
        return JtphClaims.AssuranceLevel.asString(claims)
                .map(v -> nonEmptyStringInSet(v, validAssuranceLevels))
                .orElse(false);
    }

    private static boolean validIssuancePolicy(Claims claims, Set<String> validValues) {
        return JtphClaims.IssuancePolicy.asString(claims)
                .map(v -> nonEmptyStringInSet(v, validValues))
                .orElse(false);
    }

    private static boolean validUserIdentifier(Claims claims) {
        // An absent claim and a value that is not exactly ten digits both make the Optional empty,
        // so either one fails.
        return JtphClaims.UserIdentifier.asString(claims)
                .map(CPR_10_DIGITS::matcher)
                .filter(Matcher::matches)
                .isPresent();
    }

    private static boolean validOrganizationIdentifier(Claims claims) {
        return JtphClaims.OrganizationIdentifier.asString(claims)
                .map(CVR_8_DIGITS::matcher)
                .filter(Matcher::matches)
                .isPresent();
    }
}
