/*
 * Turns a list of measurements into HL7 CDA documentationOf entries, one for each listed
 * CDATranslationCode that appears among them. createDocumentationOfs tests a fixed sequence of
 * codes with contains. For each hit it calls createDocumentationOfMeasurement, which builds the
 * entry through the two injected collaborators, taking the code system from CodeHelper and the
 * display name from CodeDisplayName. The instance keeps no other state between calls.
 */
package dk.lansabex.nsp.cdagenerator.maternity.cmr;

import dk.lansabex.nsp.cdagenerator.maternity.common.ClinicalDocumentGenerator;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;
import dk.lansabex.nsp.maternity.measurement.Measurement;

import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040DocumentationOf;
import org.hl7.v3.POCDMT000040ServiceEvent;

public class DocumentationOf {

    /**
     * Creates every documentationOf and serviceEvent object built here.
     */
    private final ObjectFactory objectFactory;
    /**
     * Used only to build the serviceEvent code from its value, code system and display name.
     */
    private final ClinicalDocumentGenerator common;

    public DocumentationOf(ObjectFactory objectFactory, ClinicalDocumentGenerator common) {
        this.objectFactory = objectFactory;
        this.common = common;
    }

    /**
     * True when at least one measurement carries exactly the given translation code; a null list
     * counts as containing nothing.
     */
    private boolean contains(List<Measurement> measurements, CDATranslationCode code) {
        if (measurements == null) {
            return false;
        }

        return measurements.stream()
                .map(Measurement::getTranslationCode)
                .anyMatch(translationCode -> code.equals(translationCode));
    }

    /**
     * Result order follows the fixed sequence of checks below, not the input order, and repeated
     * codes in the input give one entry per code. A null or empty list yields an empty list, never
     * null. Example: [ClinicalVitalSignPulse, GestationAge, GestationAge] gives two entries,
     * GestationAge first. Each check rescans the whole list.
     */
    public List<POCDMT000040DocumentationOf> createDocumentationOfs(List<Measurement> measurements) {
        List<POCDMT000040DocumentationOf> ovs = new ArrayList<>();
        if (contains(measurements, CDATranslationCode.GestationAge)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.GestationAge, CodeDisplayName.NPU09355));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultUrinAlbumin)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultUrinAlbumin, CodeDisplayName.NPU17997));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultUrinGlucose)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultUrinGlucose, CodeDisplayName.NPU04207));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultUrinLeukocytes)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultUrinLeukocytes, CodeDisplayName.NPU03987));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultUrinNitrit)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultUrinNitrit, CodeDisplayName.NPU21578));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultOdema)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultOdema, CodeDisplayName.DNK35316));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultSymphesisFundus)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultSymphesisFundus, CodeDisplayName.DNK35317));
        }
        if (contains(measurements, CDATranslationCode.FetusWeight)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.FetusWeight, CodeDisplayName.DNK35318));
        }
        if (contains(measurements, CDATranslationCode.FetusPresentation)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.FetusPresentation, CodeDisplayName.SNOMED271692001));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultFetusActivityLife)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultFetusActivityLife, CodeDisplayName.SNOMED106113004));
        }
        if (contains(measurements, CDATranslationCode.ClinialResultFetusActivityPulse)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinialResultFetusActivityPulse, CodeDisplayName.DNK35319));
        }
        if (contains(measurements, CDATranslationCode.ClinicalResultMotherWeight)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultMotherWeight, CodeDisplayName.NPU03804));
        }
        if (contains(measurements, CDATranslationCode.ClinicalVitalSignSystolicBloodPressure)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalVitalSignSystolicBloodPressure, CodeDisplayName.DNK05472));
        }
        if (contains(measurements, CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure, CodeDisplayName.DNK05473));
        }
        if (contains(measurements, CDATranslationCode.ClinicalVitalSignPulse)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalVitalSignPulse, CodeDisplayName.NPU21692));
        }
        // AFI is paired with DNK35321 and weight deviation below with DNK35320, so the pairing
        // does not follow numeric order; keep each pair together when reordering checks.
        if (contains(measurements, CDATranslationCode.UltraSoundResultAmnioticFluidAFI)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.UltraSoundResultAmnioticFluidAFI, CodeDisplayName.DNK35321));
        }
        if (contains(measurements, CDATranslationCode.UltraSoundResultWeightDeviation)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.UltraSoundResultWeightDeviation, CodeDisplayName.DNK35320));
        }
        if (contains(measurements, CDATranslationCode.UltraSoundResultFlow)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.UltraSoundResultFlow, CodeDisplayName.SNOMED418090003));
        }
        if (contains(measurements, CDATranslationCode.UltraSoundResulCervix)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.UltraSoundResulCervix, CodeDisplayName.DNK35322));
        }
        if (contains(measurements, CDATranslationCode.UltraSoundResultAmnioticFluidDVP)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.UltraSoundResultAmnioticFluidDVP, CodeDisplayName.DNK35323));
        }
        // A new list is built on every call, so the caller owns it.
        return ovs;

    }

    /**
     * Builds one documentationOf with a single serviceEvent, creating fresh objects on each call,
     * so entries in the result never share instances.
     */
    private POCDMT000040DocumentationOf createDocumentationOfMeasurement(CDATranslationCode code, String displayname) {
        POCDMT000040DocumentationOf documentationOf = objectFactory.createPOCDMT000040DocumentationOf();
        documentationOf.getTypeCodes().add("DOC");
        POCDMT000040ServiceEvent serviceEvent = objectFactory.createPOCDMT000040ServiceEvent();
        // The code value comes from the translation code itself and the code system from
        // CodeHelper's text rules. The display name is passed through unchanged, so a null one
        // reaches createCode as null.
        serviceEvent.setCode(common.createCode(code.getCode(), CodeHelper.getCodeSystem(code), displayname));
        // Class code MPROT and mood code EVN are the same for every entry; only the code differs
        // between entries.
        serviceEvent.getClassCodes().add("MPROT");
        serviceEvent.getMoodCodes().add("EVN");
        documentationOf.setServiceEvent(serviceEvent);
        return documentationOf;
    }

}
