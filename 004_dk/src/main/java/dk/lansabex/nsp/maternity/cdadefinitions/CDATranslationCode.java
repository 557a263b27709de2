/*
 * Catalogues each maternity observation the code handles as a constant that pairs a source code
 * system, a code string, a Danish display name and the kind of value it carries. The parser turns
 * an incoming code string into a constant with fromCode, and the Measurement factories pass
 * constants in directly. The value type then picks the template ID pair, and the constant's own
 * name decides isVital.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

import java.util.Arrays;

public enum CDATranslationCode {

    /**
     * Code strings must stay unique across constants, because fromCode returns the first match in
     * declaration order and a later duplicate could never be found by its code.
     */
    ClinicalResultMotherWeight(                   SourceSystem.NPU,   "NPU03804", "Legeme vægt;Pt", ValueType.NUMERIC),
    ClinicalResultUrinAlbumin(                    SourceSystem.NPU,   "NPU17997", "Albumin (semikvant);U", ValueType.STRING),
    ClinicalResultUrinGlucose(                    SourceSystem.NPU,   "NPU04207", "Glukose(semikvant);U", ValueType.STRING),
    ClinicalResultUrinLeukocytes(                 SourceSystem.NPU,   "NPU03987", "Leukocytter(semikvant);U", ValueType.STRING),
    ClinicalResultUrinNitrit(                     SourceSystem.NPU,   "NPU21578", "Nitrit (semikvant);U", ValueType.STRING),
    ClinicalResultEdema(                          SourceSystem.DNK,   "DNK35316", "Ødem;Pt", ValueType.STRING),
    ClinicalResultSymphesisFundus(                SourceSystem.DNK,   "DNK35317", "Symfyse-fundus;Pt", ValueType.NUMERIC),
    ClinicalResultFetusActivityLife(              SourceSystem.SNOMED,"106113004", "(Fosteraktivitet) Liv", ValueType.STRING),
    ClinicalResultFetusActivityPulse(             SourceSystem.DNK,   "DNK35319", "Puls;Foster", ValueType.STRING),
    ClinicalVitalSignSystolicBloodPressure(       SourceSystem.DNK,   "DNK05472", "Blodtryk systolisk;Arm", ValueType.NUMERIC),
    ClinicalVitalSignDiastolicBloodPressure(      SourceSystem.DNK,   "DNK05473", "Blodtryk diastolisk;Arm", ValueType.NUMERIC),
    ClinicalVitalSignPulse(                       SourceSystem.NPU,   "NPU21692", "Puls;Hjerte", ValueType.NUMERIC),
    GestationAge(                                 SourceSystem.NPU,   "NPU09355", "Gestationsperiode varighed;Pt", ValueType.STRING),
    FetusPresentation(                            SourceSystem.SNOMED,"271692001", "Fosterpræsentation", ValueType.CODE),
    FetusWeight(                                  SourceSystem.DNK,   "DNK35318", "Legeme;Foster", ValueType.NUMERIC),
    UltraSoundResultWeightDeviation(              SourceSystem.DNK,   "DNK35320", "Foster—Legeme(aktuel-norm)", ValueType.NUMERIC),
    UltraSoundResultAmnioticFluidAFI(             SourceSystem.DNK,   "DNK35321", "Livmoder—Amnionvæske volumen", ValueType.NUMERIC),
    UltraSoundResultFlow(                         SourceSystem.SNOMED,"418090003", "obstetrisk Doppler-ultralydsscanning", ValueType.CODE),
    UltraSoundResulCervix(                        SourceSystem.DNK,   "DNK35322", "Pt—Cervix uteri", ValueType.NUMERIC),
    UltraSoundResultAmnioticFluidDVP(             SourceSystem.DNK,   "DNK35323", "Livmoder—Amnionvæske lomme", ValueType.NUMERIC);

    /**
     * Records which code system a constant's code comes from, exposed through getSourceSystem.
     */
    public enum SourceSystem {
        SNOMED,
        NPU,
        DNK
    }

    /**
     * Picks the template ID pair that getTemplateIds returns: CODE and STRING share one pair, and
     * NUMERIC differs only in its second ID.
     */
    public enum ValueType {
        STRING,
        CODE,
        NUMERIC
    }

    private final SourceSystem sourceSystem;
    private final String code;
    private final String codeDisplayName;
    private final ValueType valueType;

    CDATranslationCode(final SourceSystem sourceSystem, String code, final String codeDisplayName, final ValueType valueType) {
        this.sourceSystem = sourceSystem;
        this.code = code;
        this.codeDisplayName = codeDisplayName;
        this.valueType = valueType;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public String getCode() {
        return code;
    }

    public String getCodeDisplayName() {
        return codeDisplayName;
    }

    /**
     * The answer comes from the constant name, not a field, so only the three ClinicalVitalSign
     * constants qualify, and renaming a constant changes the result.
     */
    public boolean isVital() {
        return name().contains("Vital");
    }

    /**
     * Scans every constant with exact, case-sensitive equality, so "DNK05472" yields
     * ClinicalVitalSignSystolicBloodPressure. An unknown code returns null, and so does null
     * input, because equals on a non-null code with null is false.
     */
    public static CDATranslationCode fromCode(final String code) {
        return Arrays.stream(values()).filter(b -> b.code.equals(code)).findFirst().orElse(null);
    }

    /**
     * Builds a fresh array on every call, so a caller can change it without affecting other
     * callers. The first ID is the same for all value types.
     */
    public String[] getTemplateIds() {
        return switch (valueType) {
            case CODE -> new String[]{"2.16.840.1.113883.10.20.1.31", "2.16.840.1.113883.10.20.9.7"};
            case STRING -> new String[]{"2.16.840.1.113883.10.20.1.31", "2.16.840.1.113883.10.20.9.7"};
            case NUMERIC -> new String[]{"2.16.840.1.113883.10.20.1.31", "2.16.840.1.113883.10.20.9.8"};
            default -> new String[]{};
        };
    }

    public ValueType getValueType() {
        return valueType;
    }
}
