/*
 * Holds the outcome of merging maternity card documents: the parsed FSK data, null when no FSK
 * document existed, and one aggregated GSR view per pregnancy course.
 */
package dk.lansabex.nsp.maternity.data.model.merger;

import dk.lansabex.nsp.maternity.FSKData;

import java.util.List;

public class MaternityCardDocuments {

    private FSKData fskData;
    private List<AggregatedGSRData> gsrData;

    public MaternityCardDocuments(FSKData fskData, List<AggregatedGSRData> gsrData) {
        this.fskData = fskData;
        this.gsrData = gsrData;
    }

    public FSKData getFskData() {
        return fskData;
    }

    public List<AggregatedGSRData> getGsrData() {
        return gsrData;
    }
}
