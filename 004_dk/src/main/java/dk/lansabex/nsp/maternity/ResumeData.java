/*
 * Mutable holder for the values ResumeParser extracts from a resume document. Values go in through
 * fluent setters that each return this, so the parser can chain them in one expression, and come
 * back out through getters. Nothing is validated or defaulted, so any field is null when the
 * parser found nothing for it.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.observationreader.CDAComponent;

import java.time.OffsetDateTime;

import org.hl7.v3.POCDMT000040RecordTarget;

public class ResumeData {
    private String documentId;
    private OffsetDateTime createdDate;
    private String episodeOfCareIdentifier;
    private GMData.Performer performer;
    private String title;
    private String description;
    private String patientId;
    private CDAUtils.CDAName patientName;
    private CDAUtils.CDAAddress patientAddress;
    /**
     * The raw record target is kept next to the extracted patient id, name and address, so callers
     * can reach parts that are not copied into those fields.
     */
    private POCDMT000040RecordTarget recordTarget;
    /**
     * Written by serviceStartTime(...) and read by getServiceStartTime(); the field name differs
     * from both accessors.
     */
    private OffsetDateTime serviceStartime;
        
    public ResumeData documentId(String documentId) {
        this.documentId = documentId;
        return this;
    }
    
    public GMData.Performer getPerformer() {
        return performer;
    }
    
    public ResumeData performer(GMData.Performer performer) {
        this.performer = performer;
        return this;
    }
    
    /**
     * Stores the value that getCreatedDate() returns; the setter and getter are named differently.
     */
    public ResumeData created(OffsetDateTime createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public ResumeData episodeOfCareIdentifier(String episodeOfCareIdentifier) {
        this.episodeOfCareIdentifier = episodeOfCareIdentifier;
        return this;
    }

    public ResumeData title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Get description from observation.
     */
    public ResumeData description(CDAComponent observation) {
        // A null observation leaves description unchanged rather than clearing it, so
        // description(null) after an earlier non-null call keeps the earlier text.
        if (observation != null) {
            description = observation.getStringValue();
        }
        return this;
    }

    public ResumeData patientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public ResumeData patientName(CDAUtils.CDAName patientName) {
        this.patientName = patientName;
        return this;
    }

    public ResumeData patientAddress(CDAUtils.CDAAddress patientAdress) {
        this.patientAddress = patientAdress;
        return this;
    }

    public String getDocumentId() {
        return documentId;
    }

    public OffsetDateTime getServiceStartTime() {
        return serviceStartime;
    }

    public String getEpisodeOfCareIdentifier() {
        return episodeOfCareIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OffsetDateTime getCreatedDate() {
        return createdDate;
    }

    public String getPatientId() {
        return patientId;
    }

    /**
     * Returns the value stored by patientName(...); getAddress likewise returns the value stored
     * by patientAddress(...).
     */
    public CDAUtils.CDAName getName() {
        return patientName;
    }

    public CDAUtils.CDAAddress getAddress() {
        return patientAddress;
    }

    public ResumeData recordTarget(POCDMT000040RecordTarget recordTarget) {
        this.recordTarget = recordTarget;
        return this;
    }

    public POCDMT000040RecordTarget getRecordTarget() {
        return recordTarget;
    }
    
    public ResumeData serviceStartTime(OffsetDateTime startTime) {
        this.serviceStartime = startTime;
        return this;
    }
}
