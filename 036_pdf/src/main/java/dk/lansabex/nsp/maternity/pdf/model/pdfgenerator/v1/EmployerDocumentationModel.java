/*
 * Holds the flat set of values sent as JSON for the employer-directed PDF. These are the patient
 * identifier, name, contact details, general practitioner details, expected delivery date and the
 * date of mapping. PdfService fills it through the setters and hands it to ObjectMapper, which
 * reads it through the getters, so the getter names set the JSON property names. Each setter
 * returns this so that calls can be chained, and any field left unset stays null.
 */
package dk.lansabex.nsp.maternity.pdf.model.pdfgenerator.v1;

import dk.lansabex.nsp.maternity.data.model.v1.Address;
import dk.lansabex.nsp.maternity.data.model.v1.Telecoms;

import java.time.LocalDate;

public class EmployerDocumentationModel {

    /**
     * Filled from the personal data section's CPR value.
     */
    private String patient;
    /**
     * A single display string joined from the first, middle and last names, not a structured name.
     */
    private String name;
    private Address address;
    private Telecoms telecoms;
    private String practitionerName;
    private String practitionerPhone;
    private Address practitionerAddress;
    /**
     * The ultrasound estimate when present, otherwise the last-period estimate, otherwise null.
     */
    private LocalDate expectedDateOfDelivery;
    /**
     * Set only when a data card was found.
     */
    private LocalDate printDate;

    public String getPatient() {
        return patient;
    }

    public EmployerDocumentationModel setPatient(String patient) {
        this.patient = patient;
        return this;
    }

    public String getName() {
        return name;
    }

    public EmployerDocumentationModel setName(String name) {
        this.name = name;
        return this;
    }

    public LocalDate getExpectedDateOfDelivery() {
        return expectedDateOfDelivery;
    }

    public EmployerDocumentationModel setExpectedDateOfDelivery(LocalDate expectedDateOfDelivery) {
        this.expectedDateOfDelivery = expectedDateOfDelivery;
        return this;
    }

    public Address getAddress() {
        return address;
    }

    public EmployerDocumentationModel setAddress(Address address) {
        this.address = address;
        return this;
    }

    public Telecoms getTelecoms() {
        return telecoms;
    }

    public EmployerDocumentationModel setTelecoms(Telecoms telecoms) {
        this.telecoms = telecoms;
        return this;
    }

    public String getPractitionerName() {
        return practitionerName;
    }

    public EmployerDocumentationModel setPractitionerName(String practitionerName) {
        this.practitionerName = practitionerName;
        return this;
    }

    public Address getPractitionerAddress() {
        return practitionerAddress;
    }

    public EmployerDocumentationModel setPractitionerAddress(Address practitionerAddress) {
        this.practitionerAddress = practitionerAddress;
        return this;
    }

    public String getPractitionerPhone() {
        return practitionerPhone;
    }

    public EmployerDocumentationModel setPractitionerPhone(String practitionerPhone) {
        this.practitionerPhone = practitionerPhone;
        return this;
    }

    public LocalDate getPrintDate() {
        return printDate;
    }

    public EmployerDocumentationModel setPrintDate(LocalDate printDate) {
        this.printDate = printDate;
        return this;
    }
}
