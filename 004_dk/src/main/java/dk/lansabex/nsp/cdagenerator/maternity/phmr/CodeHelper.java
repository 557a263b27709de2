package dk.lansabex.nsp.cdagenerator.maternity.phmr;

import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;

public class CodeHelper {
    public static String getCodeSystem(CDATranslationCode type) {
        // DNK and NPU are the same codesystem oid
        if (type.getCode().contains("NPU") || type.getCode().contains("DNK")) {
            // NPU and DNK are matched anywhere in the code string, so this check runs before the
            // numeric test.
            return "1.2.208.176.2.1";
        } else if (type.getCode().matches("^[\\d]{5,}")) {
            // purely numeric codes are SNOMED CT
            return "2.16.840.1.113883.6.96";
        }
        // Codes that are neither NPU/DNK nor five or more leading digits fall through to this
        // placeholder system.
        return "XXXX";
    }
}
