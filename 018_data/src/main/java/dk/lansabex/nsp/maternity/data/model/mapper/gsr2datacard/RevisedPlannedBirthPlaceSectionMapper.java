/*
 * Maps the changed birthplace in aggregated GSR data to a RevisedPlannedBirthPlaceSection carrying
 * the authoring organization, the author time and the revised place, returning null when GSR has
 * no changed birthplace.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.RevisedPlannedBirthPlaceSection;

public class RevisedPlannedBirthPlaceSectionMapper {
    public RevisedPlannedBirthPlaceSection fromGsr(AggregatedGSRData gsrData) {
        GSRData.ChangedBirthplace changedBirthplace = gsrData.getChangedBirthplace();
        if (changedBirthplace == null) {
            return null;
        }

        RevisedPlannedBirthPlaceSection revisedPlannedBirthPlaceSection = new RevisedPlannedBirthPlaceSection();
        // The author is the represented organization name, with the assigned author id used as its
        // SOR id.
        HealthCareOrganization author = new HealthCareOrganization()
                .name(changedBirthplace.getAssignedAuthorRepresentedOrganizationName())
                .sorId(changedBirthplace.getAssignedAuthorId());
        // The setters are fluent and change this same instance, so the object created above is the
        // one returned.
        revisedPlannedBirthPlaceSection.author(author)
                .modifiedTime(changedBirthplace.getAuthorTime())
                .revisedPlannedBirthPlace(translate(changedBirthplace.getPerformer()));

        return revisedPlannedBirthPlaceSection;
    }

    /**
     * The performer's organization name and SOR code become the revised place. A missing performer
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
