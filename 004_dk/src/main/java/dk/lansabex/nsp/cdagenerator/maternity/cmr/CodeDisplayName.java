/*
 * Display-name strings, each paired in DocumentationOf with one CDATranslationCode and passed as
 * the display name of that measurement's serviceEvent code. Changing a string alters only the
 * displayed text, not the code value or its code system.
 */
package dk.lansabex.nsp.cdagenerator.maternity.cmr;

public class CodeDisplayName {

    public static final String NPU09355 = "Gestationsperiode varighed;Pt";
    public static final String NPU17997 = "Albumin (semikvant);U";
    public static final String NPU04207 = "Glukose(semikvant);U";
    public static final String NPU03987 = "Leukocytter(semikvant);U";
    public static final String NPU21578 = "Nitrit (semikvant);U";
    /**
     * Null constants reach createCode unchanged as the display name, and createCode decides how a
     * null is rendered.
     */
    public static final String DNK35316 = null;
    public static final String DNK35317 = null;
    public static final String DNK35318 = null;
    public static final String DNK35319 = null;
    public static final String SNOMED271692001 = "fosterpræsentation";
    public static final String SNOMED106113004 = null;
    public static final String NPU03804 = "Legeme vægt;Pt";
    public static final String DNK05472 = "Blodtryk systolisk;Arm";
    public static final String DNK05473 = "Blodtryk diastolisk;Arm";
    public static final String NPU21692 = "Puls;Hjerte";
    public static final String DNK35320 = null;
    public static final String DNK35321 = null;
    public static final String SNOMED418090003 = "obstetrisk Doppler-ultralydsscanning";
    public static final String DNK35322 = null;
    public static final String DNK35323 = null;

}
