/*
 * Five hyphenated section code strings; lookup runs only from constant to code through getCode,
 * with no reverse search.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDASectionCode {

    PHMRVitalSigns("8716-3"),
    PHMRResults("30954-2"),
    PHMRMedicalEquipment("46264-8"),
    PHMRMedications("10160-0"),
    PHMRPurpose("48764-5");

    private final String code;

    CDASectionCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
