/*
 * Holds a single public string constant, CMR, set to a dotted identifier.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public class CDAOrganizerTemplateIDs {

    public static final String CMR="2.16.840.1.113883.10.20.1.35";
}
