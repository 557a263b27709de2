/*
 * Converts CDA-side records into the v1 API model: a performer with its person, organization,
 * address and work phone, plus numeric value-and-unit pairs. getHealthcarePerformer is the entry
 * point that fans out to the other helpers, each of which handles its own missing input. There is
 * no shared state; every method is static and builds fresh API objects.
 */
package dk.lansabex.nsp.maternity.data.model.mapper;

import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.maternity.CDAUtils;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.data.model.v1.Address;
import dk.lansabex.nsp.maternity.data.model.v1.DoubleValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCarePerformer;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.Person;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Cda2ApiCommons {
    /**
     * Maps a GMData.Performer to a HealthCarePerformer.
     */
    public static HealthCarePerformer getHealthcarePerformer(final GMData.Performer performer) {
        // A null performer yields a null performer rather than an empty one, so callers must
        // handle null.
        if (performer == null) {
            return null;
        }
        return new HealthCarePerformer()
                .person(getPerson(performer.getName()))
                .role(getRole(performer))
                .healthCareOrganization(getHealthCareOrganization(performer))
                .healthCareOrganizationAdress(translateAddress(performer.getAddress()))
                .healthCareOrganizationPhoneNumber(getPhoneNumberWork(performer.getTelecoms()));
    }

    private static HealthCareOrganization getHealthCareOrganization(final GMData.Performer performer) {
        // The SOR code is copied in both branches; only the name falls back, to a fixed
        // placeholder, when the organization name is absent.
        if (performer.getOrgName() != null) {
            return new HealthCareOrganization()
                    .name(performer.getOrgName())
                    .sorId(performer.getSorCode());
        }
        return new HealthCareOrganization()
                .name("Ukendt navn p\u00e5 organisation")
                .sorId(performer.getSorCode());
    }

    private static String getRole(final GMData.Performer performer) {
        // No role is mapped from the performer
        return null;
    }

    public static Person getPerson(final Name name) {
        if (name == null) {
            return null;
        }
        // The given name is wrapped as a one-element first-name list; middle names stay null
        // rather than an empty list when none exists.
        return new Person()
                .name(new PersonName()
                        .prefixName(name.getPrefixName())
                        .firstNames(Collections.singletonList(name.getGivenName()))
                        .middleNames(name.getMiddleName() != null ? Collections.singletonList(name.getMiddleName()) : null)
                        .lastName(name.getFamilyName()));
    }

    public static Address translateAddress(final CDAUtils.CDAAddress address) {
        // Unlike getPerson, a null address produces an empty Address object rather than null.
        final Address add = new Address();
        if (address == null) {
            return add;
        }

        // Address lines are joined with ", ", so ["Vej 1", "2. tv"] becomes "Vej 1, 2. tv" in
        // streetAndNumber.
        return add
                .city(address.getCity())
                .zip(address.getPostalCode())
                .streetAndNumber(String.join(", ", address.getAddressLines()));
    }

    public static String getPhoneNumberWork(final List<CDAUtils.CDATelecom> telecoms) {
        if (telecoms != null && !telecoms.isEmpty()) {
            // Picks the first non-null telecom whose type is "tel" and whose use is "WP"; for
            // example, a list holding a home phone and then a "tel"/"WP" entry returns the second
            // entry's value. Returns null when nothing matches.
            return telecoms.stream()
                    .filter(Objects::nonNull)
                    .filter(t -> "tel".equals(t.getType()))
                    .filter(t -> "WP".equals(t.getUse()))
                    .map(CDAUtils.CDATelecom::getValue)
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Maps the unit strings the CDA data carries onto UnitEnum; any unlisted unit yields null, so
     * the value is kept with no unit.
     */
    private static UnitEnum toUnitEnum(final String unit) {
        if (unit == null) {
            return null;
        }
        switch (unit) {
            case "kg":
                return UnitEnum.KG;
            case "kg/m2":
                return UnitEnum.KG_M2;
            case "g":
                return UnitEnum.G;
            case "d":
                return UnitEnum.D;
            case "g/wk":
            case "/wk":
                return UnitEnum.G_WK;
            case "w":
                return UnitEnum.W;
            case "cm":
                return UnitEnum.CM;
            default:
                return null;
        }
    }

    public static IntegerValueWithUnitEnum convertToIntegerValueWithEnum(final GSRData.ValueAndUnit valueAndUnit) {
        // Integer.valueOf throws NumberFormatException for a non-integer value string such as
        // "3.5"; use the double variant for fractional quantities.
        if (isNotNull(valueAndUnit)) {
            return new IntegerValueWithUnitEnum()
                    .value(Integer.valueOf(valueAndUnit.getValue()))
                    .unit(toUnitEnum(valueAndUnit.getUnit()));
        } else {
            return null;
        }
    }

    public static DoubleValueWithUnitEnum convertToDoubleValueWithEnum(final GSRData.ValueAndUnit valueAndUnit) {
        if (isNotNull(valueAndUnit)) {
            return new DoubleValueWithUnitEnum()
                    .value(Double.valueOf(valueAndUnit.getValue()))
                    .unit(toUnitEnum(valueAndUnit.getUnit()));
        } else {
            return null;
        }
    }

    /**
     * Checks both the wrapper and its value, so a pair whose value is null converts to null
     * instead of failing in the number parse.
     */
    private static boolean isNotNull(final GSRData.ValueAndUnit valueAndUnit) {
        return valueAndUnit != null && valueAndUnit.getValue() != null;
    }
}
