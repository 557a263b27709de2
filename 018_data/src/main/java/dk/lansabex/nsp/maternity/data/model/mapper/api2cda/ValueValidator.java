/*
 * Checks urine and edema entries against fixed code sets, using precompiled patterns that must
 * match the whole value.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda;

import java.util.List;
import java.util.regex.Pattern;

public class ValueValidator {

    /**
     * Since matches() covers the whole string, only "+A", "-A", "Leu", "Nit" or "S" pass.
     */
    public static final String URIN_AS_LEU_NIT_REGEX = "^\\+A|-A|Leu|Nit|S$";
    public static final Pattern URIN_AS_LEU_NIT_PATTERN = Pattern.compile(URIN_AS_LEU_NIT_REGEX);
    // Every value must be a known code, and "+A" and "-A" may not both be present
    public static boolean urinASLeuNitIsValid(List<String> urine){
        // An empty list passes; ["+A", "Nit"] passes, but ["+A", "-A"] fails.
        return urine.stream().allMatch(s -> URIN_AS_LEU_NIT_PATTERN.matcher(s).matches())
                && !(urine.contains("+A") && urine.contains("-A"));
    }

    /**
     * Only "+", "++" or "-" pass; "+++" fails.
     */
    public static final String EDEMA_REGEX = "^\\+|\\+\\+|-$";
    public static final Pattern EDEMA_PATTERN = Pattern.compile(EDEMA_REGEX);
    public static boolean edemaIsValid(String value){
        return EDEMA_PATTERN.matcher(value).matches();
    }

}
