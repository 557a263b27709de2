/*
 * Bundles one parsed document's header data (title, IDs, performer, times, patient details, record
 * target) with its measurements, and answers queries over that list. Type queries match on the
 * translation code's code string, while fetus queries group by interpretation code. Every query
 * walks the whole list, so results follow insertion order, except getFetusIds, which sorts.
 */
package dk.lansabex.nsp.maternity.measurement;

import dk.lansabex.nsp.maternity.CDAUtils;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hl7.v3.POCDMT000040RecordTarget;

public class MeasurementData {

    private final String title;
    private final String documentId;
    private final String episodeOfCareIdentifier;
    private final GMData.Performer performer;
    private final OffsetDateTime time;
    private final OffsetDateTime serviceStartTime;
    private final String patientIdentifier;
    private final CDAUtils.CDAName patientName;
    private final CDAUtils.CDAAddress patientAddress;
    /**
     * The list is stored and handed out as given, so any change made through the caller's
     * reference or through getMeasurements is seen by every later query.
     */
    private final ArrayList<Measurement> measurements;
    private final POCDMT000040RecordTarget recordTarget;

    public MeasurementData(
            final String title,
            final String documentId,
            final String episodeOfCareIdentifier,
            final GMData.Performer performer,
            final OffsetDateTime time,
            final OffsetDateTime serviceStartTime, final String patientIdentifier,
            final CDAUtils.CDAName patientName,
            final CDAUtils.CDAAddress patientAddress,
            final ArrayList<Measurement> measurements,
            final POCDMT000040RecordTarget recordTarget) {

        this.title = title;
        this.documentId = documentId;
        this.episodeOfCareIdentifier = episodeOfCareIdentifier;
        this.performer = performer;
        this.time = time;
        this.serviceStartTime = serviceStartTime;
        this.patientIdentifier = patientIdentifier;
        this.patientName = patientName;
        this.patientAddress = patientAddress;
        this.measurements = measurements;
        this.recordTarget = recordTarget;
    }

    public String getTitle() {
        return title;
    }

    public String getDocumentId() {
        return documentId;
    }
    public String getEpisodeOfCareIdentifier() {
        return episodeOfCareIdentifier;
    }
    public OffsetDateTime getAuthorTime() {
        return time;
    }
    public String getPatientIdentifier() {
        return patientIdentifier;
    }
    public CDAUtils.CDAName getPatientName() {
        return patientName;
    }
    public CDAUtils.CDAAddress getPatientAddress() {
        return patientAddress;
    }
    public ArrayList<Measurement> getMeasurements() {
        return measurements;
    }

    /**
     * Counts distinct non-null interpretation codes across all measurement types, so the codes A,
     * A and B give 2. Matching is case-sensitive here, unlike getResultsByTypeAndFetusId.
     */
    public long numberOfFetuses() {
        return measurements.stream()
                .map(Measurement::getInterpretationCode).filter(Objects::nonNull).sequential()
                .distinct()
                .count();
    }

    /**
     * Gives the same distinct set as numberOfFetuses, returned as a mutable list in natural string
     * order, so "B", "A" becomes "A", "B".
     */
    public List<String> getFetusIds() {
        final List<String> collect = measurements.stream()
                .map(Measurement::getInterpretationCode).filter(Objects::nonNull).sequential()
                .distinct()
                .collect(Collectors.toList());

        // Sort the IDs for a deterministic order
        collect.sort(String::compareTo);

        return collect;
    }

    /**
     * Returns the earliest inserted measurement of that type, or null when nothing matches or type
     * is null.
     */
    public Measurement getFirstResultByType(final CDATranslationCode type) {
        return getResultsByType(type)
                .stream()
                .findFirst()
                .orElse(null);

    }

    /**
     * Compares fetus IDs ignoring case, so "a" finds measurements tagged "A". Measurements with no
     * code are skipped, while a null interpretationCode argument throws NullPointerException.
     */
    public List<Measurement> getResultsByTypeAndFetusId(final CDATranslationCode type, final String interpretationCode) {
        return getResultsByType(type)
                .stream()
                .filter((measurement -> interpretationCode.equalsIgnoreCase(measurement.getInterpretationCode())))
                .collect(Collectors.toList());
    }

    /**
     * Compares code strings instead of constants, which gives the same result because each
     * constant's code is unique. A null type, or a measurement whose code did not resolve, never
     * matches, so the list is then empty.
     */
    public List<Measurement> getResultsByType(final CDATranslationCode type) {
        return measurements.stream()
                .filter((measurement -> {
                    if (measurement.getTranslationCode() == null || type == null) return false;
                    else return measurement.getTranslationCode().getCode().equals(type.getCode());
                }))
                .collect(Collectors.toList());
    }

    public GMData.Performer getPerformer() {
        return performer;
    }

    public POCDMT000040RecordTarget getRecordTargets() {
        return recordTarget;
    }

    public OffsetDateTime getServiceStartTime() {
        return serviceStartTime;
    }
}
