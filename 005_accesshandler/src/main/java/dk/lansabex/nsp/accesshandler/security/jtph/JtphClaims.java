/*
 * Maps each JTP-H claim to its JSON key in the token payload and offers typed readers over a
 * parsed Claims set. Every reader goes through asObject and asString. As a result, a missing claim
 * and one whose text is blank or whitespace both come back as an empty Optional.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import io.jsonwebtoken.Claims;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.Optional;

public enum JtphClaims {
    AuthenticationOccurred("auth_time"),
    AssuranceLevel("acr"),
    IssuancePolicy("iss_policy"),
    Nonce("nonce"),
    FullName("name"),
    GivenName("given_name"),
    FamilyName("family_name"),
    Email("email"),
    UserIdentifier("cpr"),
    UserUuid("cpr_uuid"),
    OrganizationIdentifier("cvr"),
    OrganizationName("org_name"),
    Privileges("priv"),
    HealthcareAuthorizations("user_authorizations"),
    HealthcareAuthorizationCode("user_auth_code"),
    HealthcareEducationCode("user_edu_code"),
    HealthcareEducation("user_edu_name"),
    OcesPersonalIdentifier("pid"),
    OcesResourceIdentifier("rid"),
    PatientIdentifier("patient_id"),
    Purpose("purpose_of_use"),
    TreatmentRelationLevel("evidence_of_care"),
    ChildrenInCustody("children_in_custody"),
    UserAgeOver15("over_15"),
    UserAgeOver18("over_18"),
    OnBehalfOf("on_behalf_of"),
    PatientsGivenConsent("given_consent"),
    SystemName("system_name"),
    EmbeddedToken("embedded_token"),
    OrganizationContext("org_context"),
    ;

    private final String key;

    JtphClaims(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Appends the key to the constant's name, so UserIdentifier prints as UserIdentifier(cpr).
     */
    public String toString() {
        return super.toString() + "(" + key + ")";
    }

    public Optional<Object> asObject(Claims claims) {
        return Optional.ofNullable(claims.get(key));
    }

    /**
     * Any claim value is turned into text with String.valueOf; a value such as "  " is filtered
     * out and yields empty.
     */
    public Optional<String> asString(Claims claims) {
        return asObject(claims)
                .map(String::valueOf)
                .filter(s -> !s.trim().isEmpty());
    }

    /**
     * Parses the claim's string form as JSON; text that is not a JSON object makes the reader
     * throw instead of returning empty.
     */
    public Optional<JsonObject> asJsonObject(Claims claims) {
        return asString(claims).map(s -> Json.createReader(new StringReader(s)).readObject());
    }

    /**
     * Same as asJsonObject but expects a JSON array, so an object or scalar text throws.
     */
    public Optional<JsonArray> asJsonArray(Claims claims) {
        return asString(claims).map(s -> Json.createReader(new StringReader(s)).readArray());
    }

    /**
     * Long.valueOf throws NumberFormatException for text such as "1.5" or "12a", so only whole
     * decimal numbers succeed.
     */
    public Optional<Long> asNumber(Claims claims) {
        return asString(claims).map(Long::valueOf);
    }
}
