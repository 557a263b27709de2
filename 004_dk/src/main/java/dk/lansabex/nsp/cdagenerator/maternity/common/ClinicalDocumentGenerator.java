/*
 * Builds the HL7 CDA pieces of a maternity clinical document: the document header, record target,
 * performer, location, custodian, organisations, sections, structured body and assorted coded or
 * nullable data values. The constructor wires one shared object factory and a single time
 * formatter into a set of sub-generators, so every timestamp produced here or by those helpers
 * uses the same patterns and zone. Callers build the header with createDocument and then attach
 * parts made by the other factory methods. The accessor methods expose the sub-generators so
 * callers build data types through the same shared instances. Absent input is mostly turned into
 * null-flavor elements rather than left out.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.hl7.v3.ActClinicalDocument;
import org.hl7.v3.BN;
import org.hl7.v3.CD;
import org.hl7.v3.CE;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ED;
import org.hl7.v3.II;
import org.hl7.v3.INT;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.PN;
import org.hl7.v3.POCDMT000040AssignedCustodian;
import org.hl7.v3.POCDMT000040AssignedEntity;
import org.hl7.v3.POCDMT000040Custodian;
import org.hl7.v3.POCDMT000040CustodianOrganization;
import org.hl7.v3.POCDMT000040InfrastructureRootTypeId;
import org.hl7.v3.POCDMT000040Organization;
import org.hl7.v3.POCDMT000040Participant2;
import org.hl7.v3.POCDMT000040ParticipantRole;
import org.hl7.v3.POCDMT000040Patient;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.POCDMT000040Performer2;
import org.hl7.v3.POCDMT000040Person;
import org.hl7.v3.POCDMT000040PlayingEntity;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.hl7.v3.POCDMT000040Section;
import org.hl7.v3.POCDMT000040StructuredBody;
import org.hl7.v3.ST;
import org.hl7.v3.StatusCode;
import org.hl7.v3.StrucDocText;
import org.hl7.v3.TS;
import org.hl7.v3.XActMoodDefEvn;

public class ClinicalDocumentGenerator {
    /**
     * Shared factory for every generated element; the same instance is passed to each
     * sub-generator built in the constructor.
     */
    private final ObjectFactory o;
    private final TimeFormatter timeFormatter;
    private final DocumentationOfGenerator documentationOfGenerator;
    private final CodeGenerator codeGenerator;
    private final IIGenerator iiGenerator;
    private final IVLTGenerator ivltGenerator;
    private final NumberGenerator numberGenerator;
    private final PQGenerator pqGenerator;
    private final TELGenerator telGenerator;
    private final AuthorGenerator authorGenerator;
    private final ONGenerator onGenerator;
    private final PNGenerator pnGenerator;
    private final ADGenerator adGenerator;

    /**
     * Initial pattern and zone values; the only constructor overwrites all three with its
     * arguments, and the time formatter is built from those arguments, not from these initial
     * values.
     */
    String dateTimeFormat = "yyyyMMddHHmmssZ";
    String dateFormat = "yyyyMMdd";
    ZoneId zoneId = ZoneId.of("Europe/Copenhagen");

    public ClinicalDocumentGenerator(ObjectFactory o, String dateTimeFormat, String dateFormat, ZoneId zoneId) {
        this.o = o;
        this.dateTimeFormat = dateTimeFormat;
        this.dateFormat = dateFormat;
        this.zoneId = zoneId;

        this.iiGenerator = new IIGenerator(o);
        // The time formatter must exist before the interval and author generators, which receive
        // it. Likewise the identifier, telephone, name, address and code generators are created
        // before the author and documentationOf generators that take them.
        this.timeFormatter = new TimeFormatter(o, dateTimeFormat, dateFormat, zoneId);
        this.codeGenerator = new CodeGenerator(o);
        this.ivltGenerator = new IVLTGenerator(o, timeFormatter);
        this.numberGenerator = new NumberGenerator(o);
        this.pqGenerator = new PQGenerator(o);
        this.telGenerator = new TELGenerator(o);
        this.onGenerator = new ONGenerator(o);
        this.pnGenerator = new PNGenerator(o);
        this.adGenerator = new ADGenerator(o);
        this.authorGenerator = new AuthorGenerator(o, iiGenerator, timeFormatter, telGenerator, onGenerator, pnGenerator, adGenerator, codeGenerator);
        this.documentationOfGenerator = new DocumentationOfGenerator(o, codeGenerator, iiGenerator, ivltGenerator);
    }

    /**
     * Initialize sane defaults for all the things.
     */
    public ClinicalDocument createDocument(String uuid, String title, LocalDateTime createdDateTime, RequestStatus status, Integer version) {
        // Header with fixed class and mood codes, realm DK and a type id, plus an id whose
        // extension is the given uuid.
        var doc = o.createClinicalDocument();
        doc.setClassCode(ActClinicalDocument.DOCCLIN);
        doc.getMoodCodes().add(XActMoodDefEvn.EVN.value());

        var realmCode = o.createStatusCode();
        realmCode.setCode("DK");
        doc.getRealmCodes().add(realmCode);

        doc.setTypeId(createTypeId("2.16.840.1.113883.1.3", "POCD_HD000040"));

        doc.setId(iiGenerator.createId("1.2.208.184", uuid, "MedCom"));

        doc.setTitle(createText(title));
        // A null createdDateTime is replaced with LocalDateTime.now() at call time, so two calls
        // without a time can yield different effective times.
        doc.setEffectiveTime(createTimestamp(createdDateTime != null ? createdDateTime : LocalDateTime.now()));
        doc.setConfidentialityCode(createCode("N", "2.16.840.1.113883.5.25"));
        doc.setLanguageCode(createCode("da-DK"));

        // Status is optional; when it is null no statusCode element is set at all.
        if (status != null) {
            var statusCode = o.createStatusCode();
            statusCode.setCode(status.getCode());
            doc.setStatusCode(statusCode);
        }

        if (version != null) {
            var versionNumber = o.createINT();
            versionNumber.setValue(BigInteger.valueOf(version));
            doc.setVersionNumber(versionNumber);

            // The set id reuses the document uuid through the one-argument createId and is written
            // only with a version. For example, version 2 gives versionNumber 2 and a setId from
            // the same uuid, while a null version leaves out both.
            doc.setSetId(iiGenerator.createId(uuid));
        }

        return doc;
    }

    /**
     * These accessors hand out the shared sub-generators, so values built by callers use the same
     * factory and time settings as the document itself.
     */
    public DocumentationOfGenerator documentationOf() {
        return documentationOfGenerator;
    }

    public IIGenerator II() {
        return iiGenerator;
    }

    public PQGenerator PQ() {
        return pqGenerator;
    }

    public IVLTGenerator IVLTS() {
        return ivltGenerator;
    }

    public NumberGenerator INT() {
        return numberGenerator;
    }

    public CodeGenerator code() {
        return codeGenerator;
    }

    public AuthorGenerator author() {
        return authorGenerator;
    }

    public PNGenerator PN() {
        return pnGenerator;
    }

    public ADGenerator AD() {
        return adGenerator;
    }

    public TELGenerator TEL() {
        return telGenerator;
    }

    /**
     * Pass-through to the identifier generator; createOrganization uses it for its template ids.
     */
    public List<II> createIIs(String... iis) {
        return iiGenerator.createIIs(iis);
    }

    /**
     * Built with the constructor rather than the factory; createDocument passes the fixed root and
     * the POCD_HD000040 extension.
     */
    public POCDMT000040InfrastructureRootTypeId createTypeId(String root, String extension) {
        POCDMT000040InfrastructureRootTypeId typeId = new POCDMT000040InfrastructureRootTypeId();
        typeId.setRoot(root);
        typeId.setExtension(extension);

        return typeId;
    }

    /**
     * Takes a primitive int, so unlike NumberGenerator.createINT it can never produce a null
     * flavor.
     */
    public INT createVersionNumber(int versionNumber) {
        var version = o.createINT();
        version.setValue(BigInteger.valueOf(versionNumber));

        return version;
    }

    /**
     * A null title becomes an ST carrying the NO_INFORMATION null flavor instead of content, which
     * createDocument relies on when no title is supplied.
     */
    public ST createText(String title) {
        var st = o.createST();
        if (title != null) {
            st.getContent().add(title);
        } else {
            st.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }

        return st;
    }

    public StatusCode createStatusCode(String code) {
        var statusCode = new StatusCode();
        statusCode.setCode(code);

        return statusCode;
    }

    /**
     * Same null handling as createText: a null Boolean gives the NO_INFORMATION null flavor,
     * otherwise the value is set.
     */
    public BN createBoolean(Boolean value) {
        var b = o.createBN();
        if (value != null) {
            b.setValue(value);
        } else {
            b.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }

        return b;
    }

    /**
     * ED counterpart of createText, with the same null handling.
     */
    public ED createED(String value) {
        var st = o.createED();
        if (value != null) {
            st.getContent().add(value);
        } else {
            st.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }

        return st;
    }

    /**
     * Every section starts with DOCSECT/EVN codes and a fixed narrative text; a caller needing
     * other narrative must replace it through setText.
     */
    public POCDMT000040Section createSection() {
        var section = o.createPOCDMT000040Section();

        section.getClassCodes().add("DOCSECT");
        section.getMoodCodes().add("EVN");
        var text = createStrucDocText("TODO: Add narrative text");
        section.setText(text);

        return section;
    }

    /**
     * The string is added as one item of the mixed content list.
     */
    public StrucDocText createStrucDocText(String text) {
        var strucDocText = o.createStrucDocText();
        strucDocText.getContent().add(text);

        return strucDocText;
    }

    /**
     * Returns a custodian whose organisation id, name, address and work telephone are all fixed
     * literals; no argument varies them, and a new object graph is built on each call.
     */
    public POCDMT000040Custodian createCustodian() {
        POCDMT000040Custodian custodian = o.createPOCDMT000040Custodian();
        POCDMT000040AssignedCustodian assignedCustodian = o.createPOCDMT000040AssignedCustodian();
        POCDMT000040CustodianOrganization custodianOrganisation = o.createPOCDMT000040CustodianOrganization();
        II sor = iiGenerator.createSorII("634491000016008");
        custodianOrganisation.getIds().add(sor);
        custodianOrganisation.setName(onGenerator.createOrganisationName("Eksempel Organisation"));
        custodianOrganisation.setAddr(adGenerator.createAddress(Collections.singletonList("Eksempelvej 1"), "1234", "Eksempelby", "Danmark"));
        custodianOrganisation.setTelecom(telGenerator.telephone("12345678", Use.WORK_PLACE));
        assignedCustodian.setRepresentedCustodianOrganization(custodianOrganisation);
        custodian.setAssignedCustodian(assignedCustodian);
        return custodian;
    }

    /**
     * Always adds the two template ids and one address, even when every address part is null. The
     * id is added only for a non-empty identifier, under root 1.2.208.176.1.1 with source as the
     * third argument, and the name only for a non-empty orgName.
     */
    public POCDMT000040Organization createOrganization(String identifier, String source, String orgName, List<String> addresses, String postalCode, String city, String country) {
        var organization = o.createPOCDMT000040Organization();

        organization.getTemplateIds().addAll(createIIs("1.2.208.184.2.10.17","1.2.208.184.2.10.20"));

        if (identifier != null && !identifier.isEmpty()) {
            organization.getIds().add(iiGenerator.createId("1.2.208.176.1.1", identifier, source));
        }

        if (orgName != null && !orgName.isEmpty()) {
            organization.getNames().add(onGenerator.createOrganisationName(orgName));
        }

        organization.getAddrs().add(adGenerator.createAddress(addresses, postalCode, city, country));

        return organization;
    }

    /**
     * location must be non-null, since its getters are called without a check. The role always
     * carries the fixed location code; the name, address and each telecom are added only when
     * present, and the telecoms are passed with a null use.
     */
    public POCDMT000040Participant2 createLocation(Location location) {
        POCDMT000040Participant2 participant = o.createPOCDMT000040Participant2();
        participant.getTypeCodes().add("LOC");

        POCDMT000040ParticipantRole role = new POCDMT000040ParticipantRole();
        role.getClassCodes().add("SDLOC");
        participant.setParticipantRole(role);

        role.setCode(createCode("1160-1", "2.16.840.1.113883.6.259", "Location"));

        if (location.getOrgName()!=null) {
            POCDMT000040PlayingEntity entity = o.createPOCDMT000040PlayingEntity();
            PN pn = o.createPN();
            pn.getContent().add(location.getOrgName());
            entity.getNames().add(pn);
            role.setPlayingEntity(entity);
        }

        if (location.getAddress()!=null) {
            Address a = location.getAddress();
            role.getAddrs().add(adGenerator.createAddress(a.getAddressLines(), a.getPostalCode(), a.getCity(), a.getCountry()));
        }
        if (location.getTelephoneNumber()!=null) {
            role.getTelecoms().add(telGenerator.telephone(location.getTelephoneNumber().getValue(), null));
        }
        if (location.getFaxNumber()!=null) {
            role.getTelecoms().add(telGenerator.fax(location.getFaxNumber().getValue(), null));
        }
        if (location.getEmailAddress()!=null) {
            role.getTelecoms().add(telGenerator.email(location.getEmailAddress().getValue(), null));
        }
        participant.setParticipantRole(role);
        return participant;
    }

    /**
     * A null performer yields an element carrying only the NO_INFORMATION null flavor. Otherwise
     * the assigned entity always gets one id with the NA null flavor, an optional person name,
     * telecoms that keep their own use codes, and a represented organization that is created even
     * when every organisation field is null.
     */
    public POCDMT000040Performer2 createPerformer(Performer p) {
        var performer = o.createPOCDMT000040Performer2();

        if (p != null) {
            var assignedEntity = o.createPOCDMT000040AssignedEntity();

            var id = o.createII();
            id.getNullFlavors().add("NA");
            assignedEntity.getIds().add(id);

            Name n = p.getName();
            if (n!=null) {
                POCDMT000040Person person = o.createPOCDMT000040Person();
                person.getNames().add(pnGenerator.createPersonName(n));
                assignedEntity.setAssignedPerson(person);
            }

            //Organization
            Address a = p.getAddress();
            // Source is SOR whenever the identifier is non-null, but createOrganization still
            // drops the id for an empty string, so an identifier of "" yields no id. A missing
            // address passes null for every part.
            POCDMT000040Organization organization = createOrganization(
                    p.getIdentifier(),
                    p.getIdentifier() != null ? "SOR" : null,
                    p.getOrgName(),
                    a != null ? a.getAddressLines() : null,
                    a != null ? a.getPostalCode() : null,
                    a != null ? a.getCity() : null,
                    a != null ? a.getCountry() : null);

            if (p.getTelephoneNumber()!=null) {
                assignedEntity.getTelecoms().add(telGenerator.telephone(p.getTelephoneNumber().getValue(), p.getTelephoneNumber().getUse()));
            }
            if (p.getFaxNumber()!=null) {
                assignedEntity.getTelecoms().add(telGenerator.fax(p.getFaxNumber().getValue(), p.getFaxNumber().getUse()));
            }
            if (p.getEmailAddress()!=null) {
                assignedEntity.getTelecoms().add(telGenerator.email(p.getEmailAddress().getValue(), p.getEmailAddress().getUse()));
            }

            assignedEntity.setRepresentedOrganization(organization);
            performer.setAssignedEntity(assignedEntity);
        } else {
            performer.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }

        return performer;
    }

    /**
     * Create a record target where the patient ID contains an extension pointing to a CPR number and patient address is
     * marked as the home address.
     *
     * @param cpr The CPR number of the mother.
     * @param patientName The name of the mother.
     * @param patientAddress The address of the mother, added with the home address use code.
     * @return A record target with the patient role described above.
     */
    public POCDMT000040RecordTarget createRecordTarget(String cpr, Name patientName, Address patientAddress) {
        // Type RCT with context control OP. The CPR-based id is added unconditionally, whatever
        // cpr holds.
        var recordTarget = o.createPOCDMT000040RecordTarget();
        recordTarget.getTypeCodes().add("RCT");
        recordTarget.setContextControlCode("OP");

        var patientRole = o.createPOCDMT000040PatientRole();
        patientRole.getClassCodes().add("PAT");
        patientRole.getIds().add(iiGenerator.createId("1.2.208.176.1.2", cpr, "CPR"));

        if (patientName != null) {
            PN personName = pnGenerator.createPersonName(patientName);

            var patient = o.createPOCDMT000040Patient();
            patient.getClassCodes().add("PSN");
            patient.setDeterminerCode("INSTANCE");
            patient.getNames().add(personName);

            // Birth time and gender are derived only when a name is present, because both sit on
            // the patient element created inside this branch; the birth time is derived from the
            // CPR by the time formatter.
            patient.setBirthTime(timeFormatter.createBirthTimeFromIdentifier(cpr));

            // Gender is set only for exactly ten characters, decided by the tenth: a final '7'
            // gives M and a final '4' gives F, and any character that is not an odd digit, a
            // letter included, also gives F.
            if (cpr!=null && cpr.length()==10) {
                // The last CPR digit is odd for males and even for females
                boolean male = "13579".contains(cpr.substring(9));
                CE genderCode = createCode(male ? "M" : "F", "2.16.840.1.113883.5.1");
                patient.setAdministrativeGenderCode(genderCode);
            }

            patientRole.setPatient(patient);
        }

        if (patientAddress != null) {
            // The fifth argument marks this address with use code H; the other address builders in
            // this class call the four-part form without it.
            patientRole.getAddrs().add(adGenerator.createAddress(patientAddress.getAddressLines(), patientAddress.getPostalCode(), patientAddress.getCity(), patientAddress.getCountry(), "H"));
        }

        recordTarget.setPatientRole(patientRole);

        return recordTarget;
    }

    /**
     * Formats through the shared time formatter, so the configured pattern and zone apply.
     */
    public TS createTimestamp(LocalDateTime timestamp) {
        return timeFormatter.createTimestamp(timestamp);
    }

    /**
     * The createCode and createSnomedCode overloads are thin delegates to the shared code
     * generator.
     */
    public CE createCode(String code, String codeSystem, String displayName) {
        return codeGenerator.createCECode(code, codeSystem, displayName);
    }
    public CE createCode(String code, String codeSystem, String displayName, String codeSystemName) {
        return codeGenerator.createCECode(code, codeSystem, displayName, codeSystemName);
    }

    /**
     * Two-argument form passes a null display name.
     */
    public CE createCode(String code, String codeSystem) {
        return codeGenerator.createCECode(code, codeSystem, null);
    }

    /**
     * Returns a StatusCode, not a CE, despite sharing the createCode name; createDocument uses it
     * for the language code.
     */
    public StatusCode createCode(String code) {
        return codeGenerator.createStatusCode(code);
    }

    public CD createSnomedCode(String code, String displayName) {
        return codeGenerator.createSnomedCode(code, displayName);
    }

    public CD createSnomedCode(NullFlavor nullFlavor) {
        return codeGenerator.createSnomedCode(nullFlavor);
    }

    /**
     * Initialize sane defaults for structured body
     */
    public POCDMT000040StructuredBody createStructuredBody() {
        // Constructed directly rather than through the factory and given only DOCBODY/EVN codes;
        // components are left for the caller to add.
        POCDMT000040StructuredBody structuredBody = new POCDMT000040StructuredBody();
        structuredBody.getClassCodes().add("DOCBODY");
        structuredBody.getMoodCodes().add("EVN");

        return structuredBody;
    }
}
