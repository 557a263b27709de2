/*
 * Three profile version labels as public string constants, each a lowercase name-and-version
 * string.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public class CDAProfileVersion {

    public final static String CPD_V_1_0_1="cpd-v1.0.1";
    public final static String PRVS_V_1_0_0="prvs-v1.0.0";
    public final static String CMR_V_1_0="cmr-v1.0";

}
