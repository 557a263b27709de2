/*
 * Holds a postal address as five strings that are set once in the constructor and never changed.
 * It also turns the two street lines into a list that leaves out null or empty entries, so callers
 * such as the CDA address generator receive only lines that carry text.
 */
package dk.lansabex.nsp.cdagenerator.maternity;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an address location
 */
public class Address {

    private final String streetAddressLine1;
    private final String streetAddressLine2;
    private final String postalCode;
    private final String city;
    private final String country;

    public Address(String streetAddressLine1, String streetAddressLine2, String postalCode, String city, String country) {
        this.streetAddressLine1 = streetAddressLine1;
        this.streetAddressLine2 = streetAddressLine2;
        this.postalCode = postalCode;
        this.city = city;
        this.country = country;
    }

    public String getStreetAddressLine1() {
        return streetAddressLine1;
    }

    public String getStreetAddressLine2() {
        return streetAddressLine2;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public List<String> getAddressLines() {
        List<String> addressLines = new ArrayList<>();
        addAddressLine(addressLines, getStreetAddressLine1());
        addAddressLine(addressLines, getStreetAddressLine2());
        return addressLines;
    }

    private void addAddressLine(List<String> addressLines, String addressLine) {
        if (addressLine != null && !addressLine.isEmpty()) {
            addressLines.add(addressLine);
        }
    }
}
