/*
 * Maps the planned birthplace in aggregated GSR data to a PrimaryPlannedBirthPlaceSection carrying
 * the authoring organization, the author time and the planned place, returning null when GSR has
 * no planned birthplace.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.PrimaryPlannedBirthPlaceSection;

public class PrimaryPlannedBirthPlaceSectionMapper {
    public PrimaryPlannedBirthPlaceSection fromGsr(AggregatedGSRData gsrData) {
        GSRData.PlannedBirthplace plannedBirthplace = gsrData.getPlannedBirthplace();
        if (plannedBirthplace == null) {
            return null;
        }

        PrimaryPlannedBirthPlaceSection primaryPlannedBirthPlaceSection = new PrimaryPlannedBirthPlaceSection();
        // The author is the represented organization name, with the assigned author id used as its
        // SOR id.
        HealthCareOrganization author = new HealthCareOrganization()
                .name(plannedBirthplace.getAssignedAuthorRepresentedOrganizationName())
                .sorId(plannedBirthplace.getAssignedAuthorId());
        // The setters are fluent and change this same instance, so the object created above is the
        // one returned.
        primaryPlannedBirthPlaceSection.author(author)
                .modifiedTime(plannedBirthplace.getAuthorTime())
                .primaryPlannedBirthPlace(translate(plannedBirthplace.getPerformer()));

        return primaryPlannedBirthPlaceSection;
    }

    /**
     * The performer's organization name and SOR code become the birth place. A missing performer
     * leaves only the place null; the section is still returned with its author and time.
     */
    private HealthCareOrganization translate(GMData.Performer performer) {
        if (performer == null) {
            return null;
        }
        return new HealthCareOrganization()
                .name(performer.getOrgName())
                .sorId(performer.getSorCode());
    }
}
