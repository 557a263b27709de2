/*
 * Builds CDA author elements from either a ServiceActor or a Performer, handing ids, names,
 * telecoms, addresses, codes and times to the generators passed to the constructor. The
 * ServiceActor path gives a thin author with a SOR id and an organisation name. The Performer path
 * also sets the organisation's class, telecoms and address, and the author's participation code,
 * address, person and optional authorisation id. A null timestamp just leaves out the time. With a
 * null actor, the ServiceActor path attaches an empty assigned author, while the Performer path
 * attaches none. The Instant and OffsetDateTime overloads only convert to LocalDateTime and then
 * call the ServiceActor path.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import org.hl7.v3.AD;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040AssignedAuthor;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Organization;
import org.hl7.v3.POCDMT000040Person;

public class AuthorGenerator {

    private final ObjectFactory o;
    private final IIGenerator IIGenerator;
    private final TimeFormatter timeFormatter;
    private final TELGenerator TELGenerator;
    private final ONGenerator ONGenerator;
    private final PNGenerator PNGenerator;
    private final ADGenerator ADGenerator;
    private final CodeGenerator codeGenerator;

    public AuthorGenerator(ObjectFactory o, IIGenerator IIGenerator, TimeFormatter timeFormatter, TELGenerator TELGenerator, ONGenerator ONGenerator, PNGenerator PNGenerator, ADGenerator ADGenerator, CodeGenerator codeGenerator) {
        this.o = o;
        this.IIGenerator = IIGenerator;
        this.timeFormatter = timeFormatter;
        this.TELGenerator = TELGenerator;
        this.ONGenerator = ONGenerator;
        this.PNGenerator = PNGenerator;
        this.ADGenerator = ADGenerator;
        this.codeGenerator = codeGenerator;
    }

    /**
     * Assigned author with sor id in represented organisations. Represented organisation contains ii and orgname.
     *
     * @param timestamp          the timestamp
     * @param serviceActor the service actor with sorid, organizationName
     * @return the author
     */
    public POCDMT000040Author createAuthorWithIdInRepresentedOrganisations(Instant timestamp, ServiceActor serviceActor) {
        // The instant is read as wall-clock time in the formatter's zone; with a zone one hour
        // ahead of UTC, 22:30 UTC becomes 23:30. The formatter must carry a zone, because
        // LocalDateTime.ofInstant rejects a null one.
        return createAuthorWithRepresentedOrgFromServiceActor(timestamp != null ? LocalDateTime.ofInstant(timestamp, timeFormatter.getDateTimeFormatter().getZone()) : null, serviceActor);
    }

    /**
     * Assigned author with sor id in represented organisations. Represented organisation contains ii and orgname.
     *
     * @param offsetDateTime     the timestamp
     * @param serviceActor the service actor with sorid, organizationName
     * @return the author
     */
    public POCDMT000040Author createAuthorWithIdInRepresentedOrganisations(OffsetDateTime offsetDateTime, ServiceActor serviceActor) {
        // toLocalDateTime keeps the clock fields and drops the offset, so 10:00+02:00 and 10:00Z
        // both become 10:00.
        return createAuthorWithRepresentedOrgFromServiceActor(offsetDateTime != null ? offsetDateTime.toLocalDateTime() : null, serviceActor);
    }

    /**
     * Assigned author with sor id in represented organisations. Represented organisation contains ii and orgname.
     *
     * @param timestamp          the timestamp
     * @param serviceActor the service actor with sorid, organizationName
     * @return the author
     */

    public POCDMT000040Author createAuthorWithRepresentedOrgFromServiceActor(LocalDateTime timestamp, ServiceActor serviceActor) {
        POCDMT000040Author author = o.createPOCDMT000040Author();

        if (timestamp != null) {
            author.setTime(timeFormatter.createTimestamp(timestamp));
        }

        POCDMT000040AssignedAuthor assignedAuthor = o.createPOCDMT000040AssignedAuthor();

        if (serviceActor != null) {
            // The SOR id is built from the whole service actor, and the organisation receives only
            // a name, with no address or telecom.
            assignedAuthor.getIds().add(IIGenerator.createSorII(serviceActor));
            POCDMT000040Organization organization = o.createPOCDMT000040Organization();
            organization.getNames().add(ONGenerator.createOrganisationName(serviceActor.getOrganizationName()));
            assignedAuthor.setRepresentedOrganization(organization);
        }

        author.setAssignedAuthor(assignedAuthor);

        return author;
    }


    /**
     * The performer must have a non-null participation type, because its name and display name are
     * read without a check to build the author code. With a null performer, the returned author
     * has only the optional time and no assigned author.
     */
    public POCDMT000040Author createAuthorWithRepresentedOrgFromPerfomer(LocalDateTime timestamp, Performer performer) {
        POCDMT000040Author author = o.createPOCDMT000040Author();

        if (timestamp != null) {
            author.setTime(timeFormatter.createTimestamp(timestamp));
        }

        POCDMT000040AssignedAuthor assignedAuthor = o.createPOCDMT000040AssignedAuthor();

        if (performer != null) {
            assignedAuthor.getIds().add(IIGenerator.createSorII(performer.getIdentifier()));
            POCDMT000040Organization representedOrganization = o.createPOCDMT000040Organization();
            representedOrganization.getNames().add(ONGenerator.createOrganisationName(performer.getOrgName()));
            representedOrganization.setClassCode("ORG");
            representedOrganization.setDeterminerCode("INSTANCE");
            addTelecoms(performer, representedOrganization);
            // One AD instance goes into both the represented organisation and the assigned author,
            // so a change to one appears in the other. A missing address becomes a not-applicable
            // null flavor rather than being left out.
            AD address;
            if(performer.getAddress() == null) {
               address = ADGenerator.createNullFlavor();
            } else {
                address = ADGenerator.createAddress(performer.getAddress());
            }
            representedOrganization.getAddrs().add(address);

            assignedAuthor.setRepresentedOrganization(representedOrganization);

            final POCDMT000040Person assignedPerson = o.createPOCDMT000040Person();
            assignedPerson.getClassCodes().add("PSN");
            assignedPerson.setDeterminerCode("INSTANCE");

            assignedAuthor.setClassCode("ASSIGNED");
            // The enum constant's name is the code, so the default RESP gives code "RESP" together
            // with its display name.
            assignedAuthor.setCode(
                    codeGenerator.createCECode(
                            performer.getParticipationType().name(),
                            "2.16.840.1.113883.6.24",
                            performer.getParticipationType().getDisplayName(),
                            "ParticipationType (HL7) Code System"));
            assignedAuthor.getAddrs().add(address);

            // A missing name becomes the NA null flavor on the person rather than an empty name
            // list.
            if(performer.getName() != null) {
                assignedPerson.getNames().add(PNGenerator.createPersonName(performer.getName()));
            } else {
                assignedPerson.getNullFlavors().add("NA");
            }

            assignedAuthor.setAssignedPerson(assignedPerson);
            // The authorisation code becomes a second id next to the SOR id, under a fixed root.
            // It is skipped only when null, so an empty string still adds an id.
            if(performer.getAuthCode() != null) {
                assignedAuthor.getIds().add(IIGenerator.createId("1.2.208.176.1.3", performer.getAuthCode()));
            }
            author.setAssignedAuthor(assignedAuthor);
        }

        return author;
    }

    /**
     * Adds phone, e-mail and fax in that order, each only when present. Value and use are passed
     * straight through, so a TelecomAddress holding a null value is still handed to the generator.
     */
    private void addTelecoms(Performer performer, POCDMT000040Organization organization) {
        if (performer.getTelephoneNumber() != null) {
            organization
                    .getTelecoms()
                    .add(
                            TELGenerator.telephone(
                                    performer.getTelephoneNumber().getValue(),
                                    performer.getTelephoneNumber().getUse()));
        }

        if (performer.getEmailAddress() != null) {
            organization
                    .getTelecoms()
                    .add(
                            TELGenerator.email(
                                    performer.getEmailAddress().getValue(),
                                    performer.getEmailAddress().getUse()));
        }

        if (performer.getFaxNumber() != null) {
            organization
                    .getTelecoms()
                    .add(
                            TELGenerator.fax(
                                    performer.getFaxNumber().getValue(),
                                    performer.getFaxNumber().getUse()));
        }

        // When none of the three is present, one not-applicable null-flavor telecom is added, so
        // the organisation never has an empty telecom list.
        if (organization.getTelecoms().isEmpty()) {
            organization.getTelecoms().add(
                    TELGenerator.createNullFlavor(
                            NullFlavor.NOT_APPLICABLE));
        }
    }
}
