/*
 * Holds the values FSKParser reads from a patient master card. The fields are package-private, so
 * the parser in this package fills them directly and the getters only read them. Anything absent
 * from the document stays null, except the relatives list, which is always present and empty when
 * there are none. Relative groups one related person's name, relation code, note and telecoms.
 */
package dk.lansabex.nsp.maternity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.POCDMT000040RecordTarget;

/**
 * A parsed patient master card (FSK, "stamkort"): the patient, a temporary address, the general
 * practitioner and the relatives.
 */
public class FSKData {
    /**
     * The first record target, kept as the raw HL7 object alongside the values read from it.
     */
    POCDMT000040RecordTarget recordTarget;
    String patientID;
    CDAUtils.CDAName name;
    CDAUtils.CDAAddress address;
    CDAUtils.CDAAddress temporaryAddress;
    OffsetDateTime temporaryAddresValidFrom;
    OffsetDateTime temporaryAddresValidTo;
    /**
     * These four come from a performer in the health insurance group subsection and stay null
     * without one.
     */
    String generalPractitionerIdentifier;
    String generalPractitionerName;
    CDAUtils.CDAAddress generalPractitionerAddress;
    List<CDAUtils.CDATelecom> generalPractitionerTelecom;
    final List<Relative> relatives = new ArrayList<>();

    public POCDMT000040RecordTarget getRecordTarget() {
        return recordTarget;
    }

    public String getPatientID() {
        return patientID;
    }

    public CDAUtils.CDAName getName() {
        return name;
    }

    /**
     * Reads through the name: null when no name was read, otherwise the holder's live list.
     */
    public List<String> getGivenNames() {
        return name != null ? name.getGivenNames() : null;
    }

    public String getFamilyName() {
        return name != null ? name.getFamilyName() : null;
    }

    public CDAUtils.CDAAddress getAddress() {
        return address;
    }

    public CDAUtils.CDAAddress getTemporaryAddress() {
        return temporaryAddress;
    }

    public OffsetDateTime getTemporaryAddresValidFrom() {
        return temporaryAddresValidFrom;
    }

    public OffsetDateTime getTemporaryAddresValidTo() {
        return temporaryAddresValidTo;
    }

    public String getGeneralPractitionerIdentifier() {
        return generalPractitionerIdentifier;
    }

    public String getGeneralPractitionerName() {
        return generalPractitionerName;
    }

    public CDAUtils.CDAAddress getGeneralPractitionerAddress() {
        return generalPractitionerAddress;
    }

    public List<CDAUtils.CDATelecom> getGeneralPractitionerTelecom() {
        return generalPractitionerTelecom;
    }

    public List<Relative> getRelatives() {
        return relatives;
    }

    public static class Relative {
        CDAUtils.CDAName name;
        String relation;
        String note;
        /**
         * The parser replaces this with the mapped telecoms of the related entity.
         */
        List<CDAUtils.CDATelecom> telecoms = new ArrayList<>();

        public CDAUtils.CDAName getName() {
            return name;
        }

        public String getRelation() {
            return relation;
        }

        public String getNote() {
            return note;
        }

        public List<CDAUtils.CDATelecom> getTelecoms() {
            return telecoms;
        }
    }
}
