/*
 * Chooses the code-system OID for a CDATranslationCode from its code text; "NPU" or "DNK" anywhere
 * in the code takes precedence.
 */
package dk.lansabex.nsp.cdagenerator.maternity.cmr;

import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;

public class CodeHelper {

    public static String getCodeSystem(CDATranslationCode type) {
        if (!type.getCode().contains("NPU") && !type.getCode().contains("DNK")) {
            // matches requires the whole code to be five or more digits, e.g. "12345" qualifies
            // but "1234a" does not.
            if (type.getCode().matches("^[\\d]{5,}")) {
                return "2.16.840.1.113883.6.96";
            }
            return "XXXX";
        }
        return "1.2.208.176.2.1";
    }
}
