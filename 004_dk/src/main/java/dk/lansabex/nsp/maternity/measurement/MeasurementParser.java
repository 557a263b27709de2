/*
 * Turns a PHMR clinical document into MeasurementData. The constructor caches the document ID and
 * passes the structured body's components to a MeasurementReader. parseMeasurements then collects
 * observations from the results and vital-signs sections and reads the header fields. An
 * observation becomes a Measurement only if its code, preferring the first translation, resolves
 * to a CDATranslationCode, and the rest are dropped. Fetus measurements get an interpretation code
 * that defaults to "A", and the AUT method code marks a measurement as ultrasound.
 */
package dk.lansabex.nsp.maternity.measurement;

import dk.lansabex.nsp.maternity.CDAUtils;
import dk.lansabex.nsp.maternity.CmrAndResumeBaseParser;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASectionCode;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;
import dk.lansabex.nsp.maternity.cdadefinitions.MethodCode;
import dk.lansabex.nsp.maternity.observationreader.CDAObservation;
import dk.lansabex.nsp.maternity.observationreader.MeasurementReader;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hl7.v3.CD;
import org.hl7.v3.CE;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.POCDMT000040RecordTarget;

public class MeasurementParser extends CmrAndResumeBaseParser {

    private final ClinicalDocument phmr;
    private final String documentId;
    private final MeasurementReader observationReader;

    /**
     * Reads id, component and structuredBody without null checks, so a document missing any of
     * them fails with NullPointerException here.
     */
    public MeasurementParser(final ClinicalDocument phmr) {
        this.phmr = phmr;
        documentId = phmr.getId().getExtension();

        final List<POCDMT000040Component3> components = phmr.getComponent().getStructuredBody().getComponents();
        observationReader = new MeasurementReader(components);
    }

    public MeasurementData parseMeasurements() {
        final ArrayList<Measurement> measurements = new ArrayList<>();

        // Results go in before vital signs, and getFirstResultByType in MeasurementData sees that
        // order.
        observationReader.getEntriesByCode(CDASectionCode.PHMRResults)
            .stream()
            .map(this::convertObservationToMeasurement)
            .filter(Objects::nonNull)
            .forEach(measurements::add);

        observationReader.getEntriesByCode(CDASectionCode.PHMRVitalSigns)
            .stream()
            .map(this::convertObservationToMeasurement)
            .filter(Objects::nonNull)
            .forEach(measurements::add);

        final List<Serializable> titles = phmr.getTitle().getContent();

        // Only the first content item is used, and it is cast to String; an empty title becomes
        // the empty string.
        final String title = titles.isEmpty() ? "" : (String) titles.get(0);
        final String episodeOfCareIdentifier = getEpisodeOfCareIdentifier(phmr.getDocumentationOves());

        // Expects at least one author that has a time, since get(0) on an empty author list
        // throws.
        final POCDMT000040Author author = phmr.getAuthors().get(0);
        final GMData.Performer performer = getPerformer(author);
        final OffsetDateTime authorTime = CDAUtils.readDate(author.getTime().getValue());

        final List<POCDMT000040RecordTarget> recordTargets = phmr.getRecordTargets();

        // Unlike the author, a missing record target or patient role is accepted, and the patient
        // fields then stay null.
        POCDMT000040RecordTarget recordTarget = recordTargets.isEmpty() ? null : recordTargets.get(0);
        POCDMT000040PatientRole patientRole = recordTarget == null ? null : recordTarget.getPatientRole();

        String patientIdentifier = null;
        CDAUtils.CDAName patientName = null;
        CDAUtils.CDAAddress patientAddress = null;

        if(patientRole != null) {
            // Takes the first ID whose root equals the fixed root string; IDs without a root are
            // skipped.
            patientIdentifier = patientRole.getIds().stream()
                    .filter(ii -> "1.2.208.176.1.2".equals(ii.getRoot()))
                    .map(II::getExtension)
                    .findFirst()
                    .orElse(null);

            // Keeps only the first name and the first address, each converted by CDAUtils; an
            // empty list gives null.
            patientName = patientRole.getPatient() == null ? null : patientRole.getPatient().getNames().stream().map(CDAUtils::readName).findFirst().orElse(null);
            patientAddress = patientRole.getAddrs().stream().map(CDAUtils::readAddress).findFirst().orElse(null);
        }

        return new MeasurementData(
                title, documentId, episodeOfCareIdentifier,
                performer, authorTime, findServiceStartTime(phmr),
                patientIdentifier, patientName, patientAddress,
                measurements, recordTarget);
    }

    /**
     * Returns null for an observation with no code or an unknown code, and parseMeasurements
     * filters those out.
     */
    private Measurement convertObservationToMeasurement(final CDAObservation observation) {
        if (observation.getCode() == null) return null;
        final CDATranslationCode cdaTranslationCode = CDATranslationCode.fromCode(getObservationCode(observation));
        if (cdaTranslationCode == null) return null;

        final List<CE> methodCodes = observation.getCEs();
        // Marks a measurement as ultrasound when any method code equals AUT's code; a null or
        // empty list means not ultrasound.
        final boolean ultrasound = methodCodes != null && !methodCodes.isEmpty() && methodCodes
                .stream()
                .map(CD::getCode)
                .anyMatch((code) -> MethodCode.AUT().getCode().equals(code));
        final Measurement measurement = new Measurement().code(cdaTranslationCode).ultrasound(ultrasound).interpretationCode(getInterpretationCode(observation, cdaTranslationCode));

        // Coded values go through their own enums and are stored as display names with no unit. An
        // unrecognised value stores null but keeps the measurement. Every other type takes the raw
        // string value and the unit straight from the observation.
        return switch (cdaTranslationCode) {
            case FetusPresentation -> {
                final FetusPresentation fetusPresentation = FetusPresentation.fromCode(observation.getStringValue());
                yield measurement.value(fetusPresentation == null ? null : fetusPresentation.getDisplayName());
            }
            case UltraSoundResultFlow -> {
                final UltraSoundFlow ultraSoundFlow = UltraSoundFlow.fromCode(observation.getStringValue());
                yield measurement.value(ultraSoundFlow == null ? null : ultraSoundFlow.getDisplayName());
            }
            default -> measurement.value(observation.getStringValue()).unit(observation.getUnit());
        };
    }

    // Fetus measurements without an interpretation code are assigned to fetus "A"
    private String getInterpretationCode(final CDAObservation observation, final CDATranslationCode cdaTranslationCode) {
        // Non-fetus types always get null, even when the observation carries an interpretation
        // code, so they never count as fetuses in MeasurementData.
        if (isFetusMeasurement(cdaTranslationCode)) {
            return observation.getInterpretationCode() != null ? observation.getInterpretationCode() : "A";
        }

        return null;
    }

    /**
     * Five types count as fetus measurements; a new fetus-related code must be added here to be
     * grouped by fetus.
     */
    private boolean isFetusMeasurement(final CDATranslationCode cdaTranslationCode) {
        return CDATranslationCode.FetusPresentation.equals(cdaTranslationCode)
                || CDATranslationCode.FetusWeight.equals(cdaTranslationCode)
                || CDATranslationCode.ClinicalResultFetusActivityPulse.equals(cdaTranslationCode)
                || CDATranslationCode.ClinicalResultFetusActivityLife.equals(cdaTranslationCode)
                || CDATranslationCode.UltraSoundResultWeightDeviation.equals(cdaTranslationCode);
    }

    private String getObservationCode(final CDAObservation observation) {
        // The first translation's code wins over the primary code, so a primary local code with a
        // translation "DNK05472" resolves to systolic blood pressure. With no translations, the
        // primary code is looked up instead.
        if (observation.getCode().getTranslations() != null && !observation.getCode().getTranslations().isEmpty()) {
            return observation.getCode().getTranslations().stream().findFirst().map(CD::getCode).orElse("");
        }

        return observation.getCode().getCode();
    }
}
