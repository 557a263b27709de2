/*
 * Maps an API work environment impact section onto the CDA work environment impact section. It
 * covers the mother's job, working hours, exposure to workplace risks, referral and sick leave,
 * plus the partner's job type. insertComponent unpacks the nested objects, guarding each level
 * against null, and translates the exposure types and the sick leave enum. The mapper then builds
 * a component that replaces the document's matching section or is appended to the document.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.AbsenceType;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.WorkingEnvironmentImpactType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSection;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMother;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfPartner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class WorkEnvironmentImpactWrapper extends VersionedComponentWrapper {

    public WorkEnvironmentImpactWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardWorkEnvironmentImpactSection.getIdString());
    }

    public void insertComponent(WorkEnvironmentImpactSection workEnvironmentImpactSection, Instant editedTime, ServiceActor newAuthor) {
        WorkEnvironmentImpactSectionAllOfMother mother = workEnvironmentImpactSection.getMother();
        // The partner object is held in a variable named father, and only its job type is used.
        WorkEnvironmentImpactSectionAllOfPartner father = workEnvironmentImpactSection.getPartner();
        // Exposure is read from the mother, so a missing mother also means no exposure data. Each
        // argument below checks its own parent for null, so a missing level passes null instead of
        // failing.
        WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk exposure = mother == null ? null : mother.getExposureToWorkEnvironmentRisk();
        POCDMT000040Component3 workEnvironmentImpactComponent = mapper.createWorkEnvironmentImpactComponent(editedTime,
                newAuthor,
                mother == null ? null : mother.getJobType(),
                mother == null ? null : mother.getHoursOfWorkPerWeek(),
                father == null ? null : father.getJobType(),
                exposure == null ? null : translate(exposure.getTypes()),
                exposure == null ? null : exposure.getStart(),
                exposure == null ? null : exposure.getEnd(),
                exposure == null ? null : exposure.getRemarks(),
                mother == null ? null : mother.getReferredToOccupationalHealthDepartmentForRiskAssessment(),
                mother == null ? null : translate(mother.getPrenatalSickLeave())
        );
        replaceComponent(workEnvironmentImpactComponent);
    }

    /**
     * Builds a new list in the same order as the input. Null input gives null, and an empty list
     * gives an empty list. Constants with no case are skipped silently, so the result can be
     * shorter than the input: [CHEMICAL, OTHER] gives [CHEMICAL, OTHER], but any unlisted value is
     * dropped.
     */
    private List<WorkingEnvironmentImpactType> translate(List<WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum> types) {
        if (types == null) {
            return null;
        }
        List<WorkingEnvironmentImpactType> workingEnvironmentImpactTypes = new ArrayList<>();
        for (WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum type : types) {
            switch (type) {
                case OTHER:
                    workingEnvironmentImpactTypes.add(WorkingEnvironmentImpactType.OTHER);
                    break;
                case CHEMICAL:
                    workingEnvironmentImpactTypes.add(WorkingEnvironmentImpactType.CHEMICAL);
                    break;
                case ERGONOMIC:
                    workingEnvironmentImpactTypes.add(WorkingEnvironmentImpactType.ERGONOMIC);
                    break;
                case BIOLOGICAL:
                    workingEnvironmentImpactTypes.add(WorkingEnvironmentImpactType.BIOLOGICAL);
                    break;
            }
        }
        return workingEnvironmentImpactTypes;
    }

    /**
     * NONE and null both give null, so "no sick leave" and "not answered" reach the mapper the
     * same way. FULL maps to SICK_LEAVE and PARTIAL to PARTIAL_SICK_LEAVE.
     */
    private AbsenceType translate(WorkEnvironmentImpactSectionAllOfMother.PrenatalSickLeaveEnum prenatalSickLeaveEnum) {
        if (prenatalSickLeaveEnum == null) {
            return null;
        }
        switch (prenatalSickLeaveEnum) {
            case NONE:
                return null;
            case FULL:
                return AbsenceType.SICK_LEAVE;
            case PARTIAL:
                return AbsenceType.PARTIAL_SICK_LEAVE;
            default:
                return null;
        }
    }
}
