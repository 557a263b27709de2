/*
 * Maps demographic parts of the FSK data (patient address, general practitioner, temporary
 * address, next of kin and their telecoms) onto the v1 personal data section model types. Each
 * public method reads one slice of the FSK data and returns null when the source slice is absent,
 * so callers can pass the result straight to optional fields. The mapper keeps no state, so
 * methods can be called in any order. getNextOfKin reuses personNameFromFsk, getTelecoms and
 * mapRelation for each relative.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.CDAUtils;
import dk.lansabex.nsp.maternity.CDAUtils.CDATelecom;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.data.model.v1.Address;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionGeneralPractitioner;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionNextOfKin;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionTemporaryAddress;
import dk.lansabex.nsp.maternity.data.model.v1.Telecoms;

import java.util.List;
import java.util.stream.Collectors;

public class PersonalSectionMapper {

    /**
     * Copies the given names and family name unchanged; the name argument is dereferenced
     * directly, so it must be non-null.
     */
    public PersonName personNameFromFsk(CDAUtils.CDAName name) {
        PersonName personName = new PersonName();
        personName.setFirstNames(name.getGivenNames());
        personName.setLastName(name.getFamilyName());
        return personName;
    }

    /**
     * Returns null only when the whole address is missing; individual null city or postal code
     * values pass through as null fields.
     */
    public Address getPatientAddress(FSKData fskData) {
        if (fskData.getAddress() == null) {
            return null;
        }
        // Address lines are joined with a comma and space, so lines ["A", "B"] become "A, B" and
        // an empty list becomes an empty string.
        return new Address().city(fskData.getAddress().getCity())
                .zip(fskData.getAddress().getPostalCode())
                .streetAndNumber(
                        String.join(
                                ", ",
                                fskData.getAddress().getAddressLines()
                        )
                );
    }

    /**
     * The practitioner identifier is the only presence check. The name, address and telecom list
     * are read without regard to it being present in the result.
     */
    public PersonalDataSectionGeneralPractitioner getGeneralPractitioner(FSKData fskData) {
        // Only the identifier is checked here; the address is read directly below, so it must be
        // non-null whenever the identifier is.
        if (fskData.getGeneralPractitionerIdentifier() == null) {
            return null;
        }
        // The telephone number is the value of the first telecom whose type is "tel". It is null
        // when the list is null or has no such entry, so a practitioner with only other telecom
        // types gets no number.
        return new PersonalDataSectionGeneralPractitioner()
                .name(fskData.getGeneralPractitionerName())
                .address(new Address()
                        .city(fskData.getGeneralPractitionerAddress().getCity())
                        .zip(fskData.getGeneralPractitionerAddress().getPostalCode())
                        .streetAndNumber(String.join(", ", fskData.getGeneralPractitionerAddress().getAddressLines()))
                )
                .telephoneNumber(
                        fskData.getGeneralPractitionerTelecom() != null
                                ? fskData.getGeneralPractitionerTelecom().stream().filter(t -> "tel".equals(t.getType())).map(CDATelecom::getValue).findFirst().orElse(null)
                                : null
                );
    }

    /**
     * Address lines are joined as for the patient address. The validity timestamps are each
     * reduced to their date part, and a missing bound stays null instead of failing.
     */
    public PersonalDataSectionTemporaryAddress getTemporaryAddress(FSKData fskData) {
        if (fskData.getTemporaryAddress() != null) {
            return new PersonalDataSectionTemporaryAddress()
                    .streetAndNumber(
                            String.join(", ", fskData.getTemporaryAddress().getAddressLines())
                    )
                    .zip(
                            fskData.getTemporaryAddress().getPostalCode()
                    )
                    .city(
                            fskData.getTemporaryAddress().getCity()
                    )
                    .validFrom(
                            fskData.getTemporaryAddresValidFrom() != null
                                    ? fskData.getTemporaryAddresValidFrom().toLocalDate() : null
                    )
                    .validTo(
                            fskData.getTemporaryAddresValidTo() != null
                                    ? fskData.getTemporaryAddresValidTo().toLocalDate() : null
                    );
        }
        return null;
    }

    /**
     * Picks one value per use code: "H" fills home, "MC" mobile and "WP" work. When several
     * entries share a code the first one in list order wins, and codes with no match leave that
     * field null.
     */
    public Telecoms getTelecoms(List<CDATelecom> telecoms) {
        // A null or empty list yields null rather than a Telecoms with all fields null.
        if (telecoms == null || telecoms.isEmpty()) {
            return null;
        }
        return new Telecoms()
                .home(
                        telecoms.stream().filter(t -> "H".equals(t.getUse())).map(CDATelecom::getValue).findFirst().orElse(null)
                ).mobile(
                        telecoms.stream().filter(t -> "MC".equals(t.getUse())).map(CDATelecom::getValue).findFirst().orElse(null)
                ).work(
                        telecoms.stream().filter(t -> "WP".equals(t.getUse())).map(CDATelecom::getValue).findFirst().orElse(null)
                );
    }

    /**
     * A null list gives null, while an empty list gives an empty list, so callers can tell "no
     * data" from "no relatives". Order is preserved, one entry per relative.
     */
    public List<PersonalDataSectionNextOfKin> getNextOfKin(List<FSKData.Relative> relatives) {
        if (relatives == null) {
            return null;
        }
        return relatives.stream().map(
                relative ->
                        new PersonalDataSectionNextOfKin()
                                .name(personNameFromFsk(relative.getName()))
                                .additionalInformation(relative.getNote())
                                .telecoms(getTelecoms(relative.getTelecoms()))
                                .relation(
                                        mapRelation(
                                                relative.getRelation()
                                        )
                                )
        ).collect(Collectors.toList());

    }

    /**
     * Translates the free-text relation code into the enum by exact, case-sensitive string match.
     * Unknown codes become null instead of raising an error, unlike the enum translations in the
     * other section mappers.
     */
    private PersonalDataSectionNextOfKin.RelationEnum mapRelation(String relation) {
        if (relation == null) {
            return null;
        }
        // Case labels must match the incoming codes character for character, including letters
        // such as æ and ø. The enum constant names are spelled differently, so a new case must use
        // the source code text.
        switch (relation) {
            case "uspec_paaroerende":
                return PersonalDataSectionNextOfKin.RelationEnum.USPEC_P_R_RENDE;
            case "barn":
                return PersonalDataSectionNextOfKin.RelationEnum.BARN;
            case "aegtefaelle":
                return PersonalDataSectionNextOfKin.RelationEnum._GTEF_LLE;
            case "forældre":
                return PersonalDataSectionNextOfKin.RelationEnum.FOR_LDER;
            case "barnebarn":
                return PersonalDataSectionNextOfKin.RelationEnum.BARNEBARN;
            case "svigerbarn":
                return PersonalDataSectionNextOfKin.RelationEnum.SVIGERBARN;
            case "ingen_relationer":
                return PersonalDataSectionNextOfKin.RelationEnum.INGEN_RELATIONER;
            case "nabo":
                return PersonalDataSectionNextOfKin.RelationEnum.NABO;
            case "samboende":
                return PersonalDataSectionNextOfKin.RelationEnum.SAMBOENDE;
            case "registreret_partner":
                return PersonalDataSectionNextOfKin.RelationEnum.REGISTRERET_PARTNER;
            case "søskende":
                return PersonalDataSectionNextOfKin.RelationEnum.S_SKENDE;
            case "øvrig_familie":
                return PersonalDataSectionNextOfKin.RelationEnum._VRIG_FAMILIE;

            // Any code not listed, including a differently cased one, maps to null and the
            // relative keeps no relation.
            default:
                return null;
        }

    }
}
