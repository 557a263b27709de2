/*
 * Holds fixed identifier strings that are reachable only through static getters, so every caller
 * reads the same values.
 */
package dk.lansabex.nsp.maternity.data.servicestubs;

public class StubConstants {
    /**
     * Three episode-of-care ids; the getter hands out this same array instance.
     */
    private static final String[] episodeOfCareIds = new String[]{"7abf9cb4-f5b2-4ac3-a70e-610a3d583c38", "31320b9e-311a-4633-b450-b1456e60dde2", "e180bf51-e7ed-4fca-9b5a-97a43651b653"};
    private static final String sor = "293591000016003";
    private static final String cpr = "0101010101";
    private static final String ActiveDataCardUniqueDocumentId = "7f37ccc1-19d2-4544-bd5e-8263905b4282";

    /**
     * Returns the shared array itself, so a change made through it is seen by every later caller.
     */
    public static String[] getEpisodeOfCareIds() {
        return episodeOfCareIds;
    }

    public static String getSor() {
        return sor;
    }

    public static String getCpr() {
        return cpr;
    }

    public static String getActiveDataCardUniqueDocumentId() {
        return ActiveDataCardUniqueDocumentId;
    }
}
