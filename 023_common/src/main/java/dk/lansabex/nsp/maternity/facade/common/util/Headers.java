/*
 * Reads named headers from the current JAX-RS request and checks them. Required getters go through
 * getHeader, which rejects a missing value, or a malformed patient identifier, with a bad-request
 * ProblemDetailsException that names the header. Optional getters return null instead. getPlatform
 * separately maps a platform string to the Platform enum.
 */
package dk.lansabex.nsp.maternity.facade.common.util;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetailsInvalidparams;

import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;

public class Headers {

  public static final String PATIENT_IDENTIFIER_HEADER = "X-NSP-GM-Patient-Identifier";
  public static final String SOR_HEADER = "X-NSP-GM-Organization-Sor";
  public static final String CHOSEN_ROLE_HEADER = "X-NSP-GM-Chosen-Role";
  public static final String BREAK_THE_GLASS = "X-NSP-GM-Break-The-Glass-Reason";
  public static final String INSTITUTION_OWNER_SOR = "X-NSP-GM-Institution-Owner-Sor";

  public static String getPatientIdentifier() {
    return getHeader(PATIENT_IDENTIFIER_HEADER);
  }

  public static String getSor() {
    return getOptionalHeader(SOR_HEADER);
  }

  public static String getChosenRole() {
    return getHeader(CHOSEN_ROLE_HEADER);
  }

  public static String getBreakTheGlass() {
    return getOptionalHeader(BREAK_THE_GLASS);
  }

  public static String getInstitutionOwnerSor() {
    return getOptionalHeader(INSTITUTION_OWNER_SOR);
  }

  public static String getAuthorizationHeader() {
    // Drops the first six characters without checking that they spell Bearer, then trims, so
    // "Bearer abc" gives "abc".
    return getHeader("Authorization").substring("Bearer".length()).trim();
  }

  /**
   * Lookup and validation share one read, so the value returned is the one that was checked.
   */
  private static String getHeader(String headerParam) {
    String value = getOptionalHeader(headerParam);
    validateHeader(headerParam, value);
    return value;
  }

  private static String getOptionalHeader(String headerParam) {
    ContainerRequestContext containerRequestContext = RequestContext.getContainerRequest();
    // With no request bound to the current context the value is null, so optional getters return
    // null and required ones fail as Missing.
    String value = containerRequestContext != null ? RequestContext.getContainerRequest().getHeaderString(headerParam) : null;
    return value;
  }

  private static void validateHeader(String headerParam, String value) {
    // The pattern needs exactly ten digits, the first 0-3 and the third 0-1, because
    // Pattern.matches tests the whole string: "3112991234" passes and "4112991234" fails.
    String cprRegex = "[0-3][0-9][0-1][0-9][0-9]{6}";

    // The missing-value check applies to every required header and runs before the format check,
    // so a null value never reaches the pattern.
    if (value == null) {
      ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.badRequest();
      ProblemDetailsInvalidparams problemDetailsInvalidParams =
          new ProblemDetailsInvalidparams()
              .name(headerParam)
              .path(String.format("header:%s", headerParam))
              .reason("Missing");
      problemDetailsException.getDetails().addInvalidParamsItem(problemDetailsInvalidParams);
      throw problemDetailsException;
    }

    // Only the patient identifier header gets a format check, and the rejection reason echoes both
    // the received value and the pattern.
    if (headerParam.equals(PATIENT_IDENTIFIER_HEADER)) {
      if (!Pattern.matches(cprRegex, value)) {
        ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.badRequest();
        ProblemDetailsInvalidparams problemDetailsInvalidParams =
            new ProblemDetailsInvalidparams()
                .name(headerParam)
                .path(String.format("header:%s", headerParam))
                .reason(String.format("%s does not match %s", value, cprRegex));
        problemDetailsException.getDetails().addInvalidParamsItem(problemDetailsInvalidParams);
        throw problemDetailsException;
      }
    }
  }

  /**
   * Matching is case-insensitive and by substring, and the first hit in the order ios, ipados,
   * android, web wins. "Web-Chrome" gives WEB, and an unmatched value throws
   * IllegalArgumentException naming the platform header.
   */
  public static Platform getPlatform(String xPlatform) {
    if (xPlatform.toLowerCase().contains("ios")) {
      return Platform.IOS;
    } else if (xPlatform.toLowerCase().contains("ipados")) {
      return Platform.IPADOS;
    } else if (xPlatform.toLowerCase().contains("android")) {
      return Platform.ANDROID;
    } else if (xPlatform.toLowerCase().contains("web")) {
      return Platform.WEB;
    } else {
      throw new IllegalArgumentException("X-NSP-GM-Platform");
    }
  }

  public enum Platform {
    IOS,
    IPADOS,
    ANDROID,
    WEB
  }
}
