/*
 * Builds HL7 v3 AD address elements through the given ObjectFactory, always in the order street
 * lines, postal code, city, country. A part that is null or empty is still written, but it carries
 * the no-information null flavor instead of text, so the result always holds all four kinds of
 * part. A domain Address is mapped through its filtered line list with the default use "WP", and
 * createNullFlavor instead marks a whole address as not applicable.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import dk.lansabex.nsp.cdagenerator.maternity.Address;

import java.util.List;
import java.util.stream.Collectors;

import org.hl7.v3.AD;
import org.hl7.v3.AdxpCity;
import org.hl7.v3.AdxpCountry;
import org.hl7.v3.AdxpPostalCode;
import org.hl7.v3.AdxpStreetAddressLine;
import org.hl7.v3.ObjectFactory;

/**
 * The type Ad generator. For generating CDA V3 AD datatype
 */
public class ADGenerator {

    private final ObjectFactory o;

    public ADGenerator(ObjectFactory o) {
        this.o = o;
    }

    public AD createAddress(List<String> addressLines, String postalCode, String city, String country) {
        return createAddress(addressLines, postalCode, city, country, "WP");
    }

    public AD createAddress(List<String> addressLines, String postalCode, String city, String country, String use) {
        final AD address = o.createAD();
        // Setting isNotOrdered to false makes the order of the parts significant, which is why the
        // appends below keep the order street, postal code, city, country.
        address.setIsNotOrdered(false);

        // Null and empty lines are dropped. If nothing is left, or the list itself was null, one
        // street line with the no-information null flavor is added instead; for example, ["",
        // null] yields a single null-flavored line.
        List<String> filteredAddressLines = addressLines == null ? null : addressLines
                .stream()
                .filter(addressLine -> addressLine != null && !addressLine.isEmpty())
                .collect(Collectors.toList());
        if (filteredAddressLines != null && !filteredAddressLines.isEmpty()) {
            for (String addressLine : filteredAddressLines) {
                AdxpStreetAddressLine adxpStreetAddressLine = o.createAdxpStreetAddressLine();
                adxpStreetAddressLine.getContent().add(addressLine);
                address.getContent().add(o.createADStreetAddressLine(adxpStreetAddressLine));
            }
        } else {
            AdxpStreetAddressLine adxpStreetAddressLine = o.createAdxpStreetAddressLine();
            adxpStreetAddressLine.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
            address.getContent().add(o.createADStreetAddressLine(adxpStreetAddressLine));

        }

        AdxpPostalCode adxpPostalCode = o.createAdxpPostalCode();
        if (postalCode != null && !postalCode.isEmpty()) {
            adxpPostalCode.getContent().add(postalCode);
        } else {
            adxpPostalCode.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }
        address.getContent().add(o.createADPostalCode(adxpPostalCode));

        AdxpCity adxpCity = o.createAdxpCity();
        if (city != null && !city.isEmpty()) {
            adxpCity.getContent().add(city);
        } else {
            adxpCity.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }
        address.getContent().add(o.createADCity(adxpCity));

        AdxpCountry adxpCountry = o.createAdxpCountry();
        if (country != null && !country.isEmpty()) {
            adxpCountry.getContent().add(country);
        } else {
            adxpCountry.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }
        address.getContent().add(o.createADCountry(adxpCountry));

        // A null or empty use adds no use attribute, unlike the parts above, which are always
        // present.
        if (use != null && !use.isEmpty()) {
            address.getUses().add(use);
        }

        return address;
    }

    public AD createAddress(Address address) {
        return createAddress(address.getAddressLines(), address.getPostalCode(), address.getCity(), address.getCountry());
    }

    /**
     * Returns an AD with no parts and only the not-applicable null flavor; the author generator
     * uses it when a performer has no address.
     */
    public AD createNullFlavor() {
        final AD cdaAddress = o.createAD();
        cdaAddress.getNullFlavors().add(NullFlavor.NOT_APPLICABLE.getCode());
        return cdaAddress;
    }
}
