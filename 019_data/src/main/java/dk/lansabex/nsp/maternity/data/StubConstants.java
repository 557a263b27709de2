/*
 * Holds fixed identifiers (episode-of-care ids, a SOR code, a CPR number and a data-card document
 * id) and builds a sample performer, all exposed through static getters with no state beyond these
 * constants.
 */
package dk.lansabex.nsp.maternity.data;

import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCarePerformer;

public class StubConstants {

    private static final String[] episodeOfCareIds = {
            "7abf9cb4-f5b2-4ac3-a70e-610a3d583c38",
            "31320b9e-311a-4633-b450-b1456e60dde2",
            "e180bf51-e7ed-4fca-9b5a-97a43651b653"
    };

    private static final String sor = "293591000016003";

    private static final String cpr = "0101010101";

    private static final String ActiveDataCardUniqueDocumentId = "7f37ccc1-19d2-4544-bd5e-8263905b4282";

    /**
     * Returns the shared array itself, so any write by a caller changes what every later call
     * sees.
     */
    public static String[] getEpisodeOfCareIds() {
        return episodeOfCareIds;
    }
    
    public static String getSor() {
        return sor;
    }

    /**
     * Builds a new performer and organization on each call, so a caller's changes to the result do
     * not affect other calls.
     */
    public static HealthCarePerformer getStubPerformer() {
        return new HealthCarePerformer().healthCareOrganization(
                new HealthCareOrganization()
                        .name("Sorenedensnavn")
                        .sorId("sorId")
        );
    }

    public static String getCpr() {
        return cpr;
    }

    public static String getActiveDataCardUniqueDocumentId() {
        return ActiveDataCardUniqueDocumentId;
    }
}
