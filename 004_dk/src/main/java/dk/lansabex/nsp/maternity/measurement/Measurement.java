/*
 * Models one maternity observation as a mutable object built with chained setters, and offers
 * static factories that fix the translation code, unit and ultrasound flag for each kind of
 * observation. Setting a code, as a string or as a CDATranslationCode, fills both the raw code and
 * its resolved constant, which the type lookups in MeasurementData rely on. Fetus-related
 * factories require an interpretation code, and MeasurementData uses that code as the fetus
 * identifier when it groups measurements.
 */
package dk.lansabex.nsp.maternity.measurement;

import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;

public class Measurement {

    /**
     * Always stored as text, even for NUMERIC types; no parsing or range check happens here.
     */
    private String value;
    private String unit;
    private String code;
    private CDATranslationCode translationCode;
    private boolean isUltrasound;
    /**
     * Null means the measurement is not tied to a particular fetus.
     */
    private String interpretationCode = null;

    public Measurement value(String value) {
        this.value = value;
        return this;
    }
    public Measurement unit(String unit) {
        this.unit = unit;
        return this;
    }
    /**
     * Resolves the string through fromCode, so an unknown code leaves translationCode null and
     * keeps the measurement out of every type lookup in MeasurementData.
     */
    public Measurement code(String code) {
        this.code = code;

        this.translationCode = CDATranslationCode.fromCode(code);
        return this;
    }
    public Measurement ultrasound(boolean isUltrasound) {
        this.isUltrasound = isUltrasound;
        return this;
    }
    /**
     * A null constant clears both the raw code and the translation code, so the two fields always
     * agree.
     */
    public Measurement code(CDATranslationCode code) {
        this.code = code != null ? code.getCode() : null;
        this.translationCode = code;
        return this;
    }

    public CDATranslationCode getTranslationCode() {
        return translationCode;
    }
    public String getValue() {
        return value;
    }
    public String getUnit() {
        return unit;
    }
    public String getCode() {
        return code;
    }
    public boolean getUltrasound() {
        return isUltrasound;
    }

    /**
     * Each factory fixes the translation code and, where it applies, the unit; the urine and edema
     * factories set no unit, leaving it null.
     */
    public static Measurement motherWeight(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultMotherWeight)
                .unit("kg")
                .value(value);
    }

    public static Measurement urinAlbumin(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultUrinAlbumin)
                .value(value);
    }

    public static Measurement urinGlucose(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultUrinGlucose)
                .value(value);
    }

    public static Measurement urinLeukocytes(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultUrinLeukocytes)
                .value(value);
    }

    public static Measurement urinNitrit(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultUrinNitrit)
                .value(value);
    }

    public static Measurement edema(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultEdema)
                .value(value);
    }

    public static Measurement symphesisFundus(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalResultSymphesisFundus)
                .value(value)
                .unit("mm");
    }

    /**
     * The value is always "+liv", so only the interpretation code varies; it is checked before
     * anything is built.
     */
    public static Measurement fetusActivityLife(final String interpretationCode) {
        checkIntepretationCode(interpretationCode);

        return new Measurement()
                .code(CDATranslationCode.ClinicalResultFetusActivityLife)
                .value("+liv")
                .interpretationCode(interpretationCode);
    }

    public static Measurement fetusActivityPulse(final String value, final String interpretationCode) {
        checkIntepretationCode(interpretationCode);

        return new Measurement()
                .code(CDATranslationCode.ClinicalResultFetusActivityPulse)
                .value(value)
                .interpretationCode(interpretationCode);
    }

    public static Measurement systolicBP(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalVitalSignSystolicBloodPressure)
                .value(value)
                .unit("mmHg");
    }

    public static Measurement diastolicBP(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure)
                .value(value)
                .unit("mmHg");
    }

    public static Measurement pulse(final String value) {
        return new Measurement()
                .code(CDATranslationCode.ClinicalVitalSignPulse)
                .value(value)
                .unit("[1/min]");
    }

    /**
     * Here the caller supplies the ultrasound flag, whereas the flow, cervix, amniotic-fluid and
     * weight-deviation factories always set it to true.
     */
    public static Measurement gestationAge(final String value, final boolean isUltrasound) {
        return new Measurement()
                .code(CDATranslationCode.GestationAge)
                .value(value)
                .ultrasound(isUltrasound);
    }

    /**
     * Skips checkIntepretationCode, so a null or empty interpretation code is accepted. The stored
     * value is the constant's name(), and a null fetusPresentation throws NullPointerException.
     */
    public static Measurement fetusPresentation(final FetusPresentation fetusPresentation, final boolean isUltrasound, final String interpretationCode) {
        return new Measurement()
                .code(CDATranslationCode.FetusPresentation)
                .value(fetusPresentation.name())
                .ultrasound(isUltrasound)
                .interpretationCode(interpretationCode);
    }

    public static Measurement fetusWeight(final String value, final boolean isUltrasound, final String interpretationCode) {
        checkIntepretationCode(interpretationCode);

        return new Measurement()
                .code(CDATranslationCode.FetusWeight)
                .value(value)
                .unit("g")
                .ultrasound(isUltrasound)
                .interpretationCode(interpretationCode);
    }

    /**
     * Always marked as ultrasound, with the unit "%".
     */
    public static Measurement fetusWeightDeviation(final String value, final String interpretationCode) {
        checkIntepretationCode(interpretationCode);

        return new Measurement()
                .code(CDATranslationCode.UltraSoundResultWeightDeviation)
                .value(value)
                .unit("%")
                .ultrasound(true)
                .interpretationCode(interpretationCode);
    }

    /**
     * Rejects null and empty strings with IllegalArgumentException; a string of only whitespace
     * still passes.
     */
    private static void checkIntepretationCode(final String interpretationCode) {
        if (interpretationCode == null || interpretationCode.isEmpty()) {
            throw new IllegalArgumentException("Fetus related measurement must have an interpretationCode to identitify the fetus");
        }
    }

    /**
     * Stores the flow's display name, the same form the parser stores for this code; a null flow
     * throws NullPointerException.
     */
    public static Measurement flow(final UltraSoundFlow value) {
        return new Measurement()
                .code(CDATranslationCode.UltraSoundResultFlow)
                .value(value.getDisplayName())
                .ultrasound(true);
    }

    public static Measurement cervix(final String value) {
        return new Measurement()
                .code(CDATranslationCode.UltraSoundResulCervix)
                .value(value)
                .unit("mm")
                .ultrasound(true);
    }

    public static Measurement amnioticFluidAfi(final String value) {
        return new Measurement()
                .code(CDATranslationCode.UltraSoundResultAmnioticFluidAFI)
                .value(value)
                .unit("mm")
                .ultrasound(true);
    }

    public static Measurement amnioticFluidDVP(final String value) {
        return new Measurement()
                .code(CDATranslationCode.UltraSoundResultAmnioticFluidDVP)
                .value(value)
                .unit("mm")
                .ultrasound(true);
    }

    public String getInterpretationCode() {
        return interpretationCode;
    }

    /**
     * No validation happens here, so both the parser's default "A" and the codes the factories
     * checked are stored unchanged.
     */
    public Measurement interpretationCode(final String interpretationCode) {
        this.interpretationCode = interpretationCode;
        
        return this;
    }
}
