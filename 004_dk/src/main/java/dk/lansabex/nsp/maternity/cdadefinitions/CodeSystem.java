package dk.lansabex.nsp.maternity.cdadefinitions;

/**
 * Holds the OID strings that identify code systems; each constant is a shared final String and the
 * class keeps no state.
 */
public class CodeSystem {

  // MedCom Message codes
  public final static String MEDCOM_MESSAGE_CODES = "1.2.208.184.100.1";

  // Logical observation identifier names and codes
  public final static String LOINC = "2.16.840.1.113883.6.1";

  // NPU Laboratory codes
  public final static String NPU_TERMINOLOGY = "1.2.208.176.2.1";

  // MDC Codes
  public final static String MDC_DYNAMIC = "2.16.840.1.113883.6.24";

  /**
   * Placeholder value; it is not in OID form, unlike the other constants.
   */
  public final static String UNKNOWN_CODESYSTEM = "XXXX";

}
