/*
 * Turns a list of measurements into the documentationOf entries of a clinical document, one entry
 * per measurement kind found. createDocumentationOfs checks twenty fixed translation codes in a
 * set order, and for each code present it builds an entry through
 * createDocumentationOfMeasurement. That method uses the shared ObjectFactory for the CDA objects
 * and the ClinicalDocumentGenerator for the code element, with the code system chosen by
 * CodeHelper. The result depends only on which codes occur, not on how often they occur or in what
 * order.
 */
package dk.lansabex.nsp.cdagenerator.maternity.phmr;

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
     * Both collaborators are supplied by the caller and only read here, so one instance can build
     * entries for many calls.
     */
    private final ObjectFactory o;
    private final ClinicalDocumentGenerator common;

    public DocumentationOf(ObjectFactory o, ClinicalDocumentGenerator common) {
        this.o = o;
        this.common = common;
    }

    /**
     * Returns false for a null list, so createDocumentationOfs yields an empty list instead of
     * failing. The match uses equals on each measurement's translation code, and the stream stops
     * at the first hit.
     */
    private boolean contains(List<Measurement> measurements, CDATranslationCode code) {
        if (measurements == null) {
            return false;
        }
        return measurements.stream().map(Measurement::getTranslationCode).anyMatch(code::equals);
    }

    /**
     * Each code is tested with its own pass over the list, and the order of these checks is the
     * order of the returned entries. For example, input [Pulse, Systolic, Systolic] gives two
     * entries, systolic blood pressure first and pulse second, because duplicates collapse into
     * one entry. Each check pairs its code with a fixed display text from CodeDisplayName, so
     * adding a new measurement kind needs a new block here with its own constant.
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
        if (contains(measurements, CDATranslationCode.ClinicalResultEdema)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultEdema, CodeDisplayName.DNK35316));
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
        if (contains(measurements, CDATranslationCode.ClinicalResultFetusActivityPulse)) {
            ovs.add(createDocumentationOfMeasurement(CDATranslationCode.ClinicalResultFetusActivityPulse, CodeDisplayName.DNK35319));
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
        // The display-text constants are not used in numeric order here: AFI takes DNK35321 and
        // the weight deviation below takes DNK35320, so match each pair by its code and not by its
        // position.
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
        return ovs;
    }

    /**
     * Builds one entry with typeCode DOC and a service event with classCode MPROT and moodCode
     * EVN. The code system comes from CodeHelper: a code string containing NPU or DNK gets
     * 1.2.208.176.2.1, a string that starts with five or more digits gets the SNOMED CT
     * identifier, and any other string gets a fixed fallback value.
     */
    private POCDMT000040DocumentationOf createDocumentationOfMeasurement(CDATranslationCode code, String displayname) {
        POCDMT000040DocumentationOf documentationOf = o.createPOCDMT000040DocumentationOf();
        // The type and class codes are lists on freshly created objects, so each add leaves a
        // single value in them.
        documentationOf.getTypeCodes().add("DOC");
        POCDMT000040ServiceEvent serviceEvent = o.createPOCDMT000040ServiceEvent();
        serviceEvent.setCode(common.createCode(code.getCode(), CodeHelper.getCodeSystem(code), displayname));
        serviceEvent.getClassCodes().add("MPROT");
        serviceEvent.getMoodCodes().add("EVN");
        documentationOf.setServiceEvent(serviceEvent);
        return documentationOf;
    }
}
