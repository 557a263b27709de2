/*
 * Maps the group and individual consultation forms to code strings. byCode returns the constant
 * with an equal code, or null for any other input.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAConsultationFormValueSet {

    Group("389109008"),
    Individual("385435006");

    private final String code;
    
    private CDAConsultationFormValueSet(String code) {
        this.code = code;
    }
    
    public static CDAConsultationFormValueSet byCode(String code) {
        for (CDAConsultationFormValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }
}
