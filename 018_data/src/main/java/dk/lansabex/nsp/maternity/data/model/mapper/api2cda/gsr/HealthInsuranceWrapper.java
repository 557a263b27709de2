/*
 * Builds a CDA component for a general-practitioner section of a clinical document from a
 * HealthInsuranceSection and hands it to the inherited replaceComponent. The constructor fixes the
 * document and the section template ID, and insertComponent flattens the nested API name, address
 * and phone into one Performer for the shared mapper.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.TelecomAddress;
import dk.lansabex.nsp.cdagenerator.maternity.common.Use;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.HealthInsuranceSection;

import java.time.Instant;
import java.util.stream.Collectors;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class HealthInsuranceWrapper extends VersionedComponentWrapper {

    public HealthInsuranceWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardGeneralPractitionerSection.getIdString());
    }

    /**
     * The section argument must not be null, because its getters are called without a guard; every
     * value below it may be null. The Name and Address objects are always built, so a missing
     * practitioner or address yields objects holding only nulls, not null references.
     */
    public void insertComponent(final HealthInsuranceSection generalPractitioner, final Instant editedTime, final ServiceActor newAuthor) {
        // Each chained ternary checks every level from practitioner down to the name list before
        // reading it. First and middle names are lists joined with single spaces, so ["Anna",
        // "Marie"] becomes "Anna Marie" and an empty list becomes an empty string rather than
        // null. The address fills street, zip and city, and the phone gets WORK_PLACE use only
        // when present.
        final POCDMT000040Component3 refComponent = mapper.createOwnDoctorComponent(editedTime,
                newAuthor,
                new Performer(
                        new Name(generalPractitioner.getGeneralPractitioner() == null ? null : generalPractitioner.getGeneralPractitioner().getName() == null ? null : generalPractitioner.getGeneralPractitioner().getName().getFirstNames() == null ? null : generalPractitioner.getGeneralPractitioner().getName().getFirstNames().stream().collect(Collectors.joining(" ")),
                                generalPractitioner.getGeneralPractitioner() == null ? null : generalPractitioner.getGeneralPractitioner().getName() == null ? null : generalPractitioner.getGeneralPractitioner().getName().getMiddleNames() == null ? null : generalPractitioner.getGeneralPractitioner().getName().getMiddleNames().stream().collect(Collectors.joining(" ")),
                                generalPractitioner.getGeneralPractitioner() == null ? null : generalPractitioner.getGeneralPractitioner().getName() == null ? null : generalPractitioner.getGeneralPractitioner().getName().getLastName()),
                        null,
                        null,
                        null,
                        new Address(generalPractitioner.getGeneralPractitionerAddress() == null ? null : generalPractitioner.getGeneralPractitionerAddress().getStreetAndNumber(),
                                null,
                                generalPractitioner.getGeneralPractitionerAddress() == null ? null : generalPractitioner.getGeneralPractitionerAddress().getZip(),
                                generalPractitioner.getGeneralPractitionerAddress() == null ? null : generalPractitioner.getGeneralPractitionerAddress().getCity(),
                                null),
                        generalPractitioner.getGeneralPractitionerTelephoneNumber() == null ? null : new TelecomAddress(generalPractitioner.getGeneralPractitionerTelephoneNumber(), Use.WORK_PLACE),
                        null, null)

        );
        replaceComponent(refComponent);
    }
}
