/*
 * Keys naming each kind of Screening result; DIABETES_18_20 and DIABETES_28_30 are distinct
 * constants, so each gets its own key.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum ScreeningType {
    HEPATITIS_B,
    HIV,
    SYPHILIS,
    CHLAMYDIA,
    GONORRHEA,
    B_STREPTOCOCCI,
    HAEMOGLOBINOPATHY,
    D_VITAMIN,
    BLOODTYPE,
    RHESUSTYPE,
    DIABETES_18_20,
    DIABETES_28_30,
    GLUCOSURIA,
    ANTIBODIES_6_10,
    MOTHER_BLOODTYPE,
    MOTHER_RHESUSTYPE,
    MRSA_INOCULATION,

}
