/*
 * Fixed Danish display texts that DocumentationOf pairs with translation codes when it builds
 * service event codes; the class holds only string constants and no behaviour.
 */
package dk.lansabex.nsp.cdagenerator.maternity.phmr;

/**
 * Each value is passed unchanged as the display text to createCode, so the semicolons, dashes and
 * Danish letters are part of the output, and editing a constant changes every generated entry that
 * uses it.
 */
public class CodeDisplayName {
    public static final String NPU09355 = "Gestationsperiode varighed;Pt";
    public static final String NPU17997 = "Albumin (semikvant);U";
    public static final String NPU04207 = "Glukose(semikvant);U";
    public static final String NPU03987 = "Leukocytter(semikvant);U";
    public static final String NPU21578 = "Nitrit (semikvant);U";
    public static final String DNK35316 = "Ødem;Pt";
    public static final String DNK35317 = "Symfyse-fundus;Pt";
    public static final String DNK35318 = "Legeme;Foster";
    public static final String DNK35319 = "Puls;Foster";
    public static final String SNOMED271692001 = "Fosterpræsentation";
    public static final String SNOMED106113004 = "(Fosteraktivitet) Liv";
    public static final String NPU03804 = "Legeme vægt;Pt";
    public static final String DNK05472 = "Blodtryk systolisk;Arm";
    public static final String DNK05473 = "Blodtryk diastolisk;Arm";
    public static final String NPU21692 = "Puls;Hjerte";
    public static final String DNK35320 = "Foster—Legeme(aktuel-norm)";
    public static final String DNK35321 = "Livmoder—Amnionvæske volumen";
    public static final String SNOMED418090003 = "obstetrisk Doppler-ultralydsscanning";
    public static final String DNK35322 = "Pt—Cervix uteri";
    public static final String DNK35323 = "Livmoder—Amnionvæske lomme";
}
