/*
 * Builds an FSKData from a ClinicalDocument in one pass. Patient values come from the first record
 * target; then the structured body is searched for the patient section by template id, and its
 * temporary-address, health-insurance and relatives subsections are read in turn. Each step
 * tolerates missing parts by leaving fields null. A document without the patient section returns
 * with only the patient values set. Names, addresses and telecoms go through CDAUtils, and the
 * general practitioner goes through GMParser.readPerformer.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.observationreader.CDAComponent;
import dk.lansabex.nsp.maternity.observationreader.CDAObservation;

import java.util.stream.Collectors;

import org.hl7.v3.ANY;
import org.hl7.v3.AD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.IVLTS;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Informant12;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.POCDMT000040RelatedEntity;

/**
 * Reads a patient master card (FSK): the patient from the record target, and from the patient
 * section its temporary address, health insurance group (general practitioner) and relatives
 * subsections.
 */
public class FSKParser {

    private FSKParser() {
    }

    public static FSKData parseStamkort(ClinicalDocument document) {
        FSKData data = new FSKData();
        if (!document.getRecordTargets().isEmpty()) {
            data.recordTarget = document.getRecordTargets().get(0);
            POCDMT000040PatientRole role = data.recordTarget.getPatientRole();
            if (role != null) {
                // The patient id is read from the whole document by GSRParser, not from this role
                // object.
                data.patientID = GSRParser.patientId(document);
                // Only the first name and the first address are kept.
                data.name = role.getPatient() == null ? null
                        : role.getPatient().getNames().stream().map(CDAUtils::readName).findFirst().orElse(null);
                data.address = role.getAddrs().stream().map(CDAUtils::readAddress).findFirst().orElse(null);
            }
        }

        CDAComponent patientSection = null;
        if (document.getComponent() != null && document.getComponent().getStructuredBody() != null) {
            for (POCDMT000040Component3 component : document.getComponent().getStructuredBody().getComponents()) {
                CDAComponent candidate = new CDAComponent(component);
                // There is no break, so when several components match, the last one is used.
                if (candidate.getSectionTemplates().contains(CDAObservationTemplateID.FSKPatientSection.getIdString())) {
                    patientSection = candidate;
                }
            }
        }
        if (patientSection == null) {
            return data;
        }

        CDAComponent temporary = patientSection.getComponent(CDAObservationTemplateID.FSKPatientTemporaryAddress);
        if (temporary != null) {
            for (POCDMT000040Entry entry : temporary.getSection().getEntries()) {
                CDAObservation observation = new CDAObservation(entry.getObservation());
                for (ANY value : observation.getValues()) {
                    if (value instanceof AD) {
                        // Across entries and values, the last address value wins. The last entry
                        // with an effective time sets both bounds, and a missing bound gives null.
                        data.temporaryAddress = CDAUtils.readAddress((AD) value);
                    }
                }
                IVLTS time = observation.getEffectiveTime();
                if (time != null) {
                    // Each bound is parsed by CDAUtils.readDate, so a bound without an offset is
                    // read as Copenhagen time.
                    data.temporaryAddresValidFrom = time.getLow() != null ? CDAUtils.readDate(time.getLow().getValue()) : null;
                    data.temporaryAddresValidTo = time.getHigh() != null ? CDAUtils.readDate(time.getHigh().getValue()) : null;
                }
            }
        }

        CDAComponent insurance = patientSection.getComponent(CDAObservationTemplateID.FSKHealthInsuranceGroup);
        if (insurance != null) {
            for (POCDMT000040Entry entry : insurance.getSection().getEntries()) {
                // Only the first performer of an observation is read, and a later entry with
                // performers overwrites the values from an earlier one.
                if (entry.getObservation() != null && !entry.getObservation().getPerformers().isEmpty()) {
                    GMData.Performer gp = GMParser.readPerformer(entry.getObservation().getPerformers().get(0));
                    data.generalPractitionerIdentifier = gp.getSorCode();
                    data.generalPractitionerName = gp.getOrgName();
                    data.generalPractitionerAddress = gp.getAddress();
                    data.generalPractitionerTelecom = gp.getTelecoms();
                }
            }
        }

        CDAComponent relatives = patientSection.getComponent(CDAObservationTemplateID.FSKRelatives);
        if (relatives != null) {
            for (POCDMT000040Informant12 informant : relatives.getSection().getInformants()) {
                POCDMT000040RelatedEntity entity = informant.getRelatedEntity();
                // Informants without a related entity add no relative.
                if (entity == null) {
                    continue;
                }
                FSKData.Relative relative = new FSKData.Relative();
                if (entity.getCode() != null) {
                    // The relation is the code value, and the note is the code's original text,
                    // which is null when absent or blank.
                    relative.relation = entity.getCode().getCode();
                    relative.note = entity.getCode().getOriginalText() != null
                            ? CDAUtils.text(entity.getCode().getOriginalText().getContent()) : null;
                }
                if (entity.getRelatedPerson() != null && !entity.getRelatedPerson().getNames().isEmpty()) {
                    relative.name = CDAUtils.readName(entity.getRelatedPerson().getNames().get(0));
                }
                // Relatives are added in informant order, one per related entity.
                relative.telecoms = entity.getTelecoms().stream().map(CDAUtils::readTelecom).collect(Collectors.toList());
                data.relatives.add(relative);
            }
        }
        return data;
    }
}
