/*
 * Converts parsed HL7 V3 data types into plain Java values for the document parsers. Timestamps
 * become OffsetDateTime, while names, addresses and telecom URLs become the small CDAName,
 * CDAAddress and CDATelecom holders defined here. Mixed content is walked part by part, unwrapping
 * JAXBElement wrappers and matching parts by their HL7 class, and text() gathers the string pieces
 * of a part. The holders' fields are written only by these reader methods. Each public reader
 * returns null for null input.
 */
package dk.lansabex.nsp.maternity;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.hl7.v3.AD;
import org.hl7.v3.ADXP;
import org.hl7.v3.AdxpCity;
import org.hl7.v3.AdxpCountry;
import org.hl7.v3.AdxpPostalCode;
import org.hl7.v3.AdxpStreetAddressLine;
import org.hl7.v3.EN;
import org.hl7.v3.ENXP;
import org.hl7.v3.EnFamily;
import org.hl7.v3.EnGiven;
import org.hl7.v3.EnPrefix;
import org.hl7.v3.PN;
import org.hl7.v3.POCDMT000040Organization;
import org.hl7.v3.TEL;

/**
 * Reads HL7 data types (names, addresses, telecoms, timestamps) into plain values.
 */
public class CDAUtils {
    private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

    private CDAUtils() {
    }

    /**
     * Reads an HL7 TS value: yyyyMMddHHmmss with an optional ±ZZZZ offset, yyyyMMddHHmm, or
     * yyyyMMdd. A value without an offset is a Copenhagen time; null or blank gives null.
     */
    public static OffsetDateTime readDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.trim();
        // This is the index of the offset sign. The date digits contain no sign, so any '+' or '-'
        // found starts the offset, and Math.max picks whichever is present because the other gives
        // -1.
        int sign = Math.max(v.indexOf('+'), v.indexOf('-'));
        if (sign > 0) {
            // Pads a shorter local part to seconds, e.g. 202401151030+0100 becomes
            // 20240115103000+0100 before parsing.
            String local = (v.substring(0, sign) + "000000").substring(0, 14);
            return OffsetDateTime.parse(local + v.substring(sign), DateTimeFormatter.ofPattern("yyyyMMddHHmmssZ"));
        }
        // A bare date is read as midnight Copenhagen time, e.g. 20240115 gives
        // 2024-01-15T00:00+01:00.
        if (v.length() == 8) {
            return LocalDate.parse(v, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZONE_ID).toOffsetDateTime();
        }
        // Pads to 14 digits and drops anything beyond them, e.g. 202401151030 becomes
        // 20240115103000. The result is read as Copenhagen local time, so the offset follows
        // summer time.
        String local = (v + "000000").substring(0, 14);
        return LocalDateTime.parse(local, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZONE_ID).toOffsetDateTime();
    }

    /**
     * The text of the first name of the organisation, or null.
     */
    public static String getOrganizationName(POCDMT000040Organization organization) {
        if (organization == null || organization.getNames().isEmpty()) {
            return null;
        }
        return text(organization.getNames().get(0).getContent());
    }

    public static CDAName readName(PN pn) {
        if (pn == null) {
            return null;
        }
        CDAName name = new CDAName();
        List<Serializable> content = pn.getContent();
        for (Serializable part : content) {
            // Name parts may arrive wrapped in a JAXBElement or as bare objects, and plain text
            // between parts is skipped below.
            Object value = part instanceof JAXBElement ? ((JAXBElement<?>) part).getValue() : part;
            if (value instanceof EnGiven) {
                String given = text(((ENXP) value).getContent());
                if (given != null) {
                    // Given names keep their document order, whereas a later family or prefix part
                    // replaces an earlier one.
                    name.givenNames.add(given);
                }
            } else if (value instanceof EnFamily) {
                name.familyName = text(((ENXP) value).getContent());
            } else if (value instanceof EnPrefix) {
                name.prefixName = text(((ENXP) value).getContent());
            }
        }
        return name;
    }

    /**
     * Given names, then the family name, separated by spaces; plain text content is used as is.
     */
    public static String readNameAsString(EN name) {
        if (name == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (Serializable part : name.getContent()) {
            Object value = part instanceof JAXBElement ? ((JAXBElement<?>) part).getValue() : part;
            // Every ENXP part counts, prefixes included, and parts are joined in document order
            // rather than sorted by kind. A name with no text yields an empty string.
            String text = value instanceof ENXP ? text(((ENXP) value).getContent()) : value instanceof String ? ((String) value).trim() : null;
            if (text != null && !text.isEmpty()) {
                parts.add(text);
            }
        }
        return String.join(" ", parts);
    }

    public static CDAAddress readAddress(AD ad) {
        if (ad == null) {
            return null;
        }
        CDAAddress address = new CDAAddress();
        for (Serializable part : ad.getContent()) {
            Object value = part instanceof JAXBElement ? ((JAXBElement<?>) part).getValue() : part;
            if (!(value instanceof ADXP)) {
                continue;
            }
            String text = text(((ADXP) value).getContent());
            if (value instanceof AdxpStreetAddressLine) {
                if (text != null) {
                    address.addressLines.add(text);
                }
            } else if (value instanceof AdxpPostalCode) {
                // Street lines accumulate, while postal code, city and country keep the last
                // matching part; that part may have no text and so set null.
                address.postalCode = text;
            } else if (value instanceof AdxpCity) {
                address.city = text;
            } else if (value instanceof AdxpCountry) {
                address.country = text;
            }
        }
        return address;
    }

    /**
     * The URL scheme (tel, fax, mailto) is the type and the rest the value; the first use code
     * is the use.
     */
    public static CDATelecom readTelecom(TEL tel) {
        if (tel == null) {
            return null;
        }
        CDATelecom telecom = new CDATelecom();
        String url = tel.getValue();
        if (url != null) {
            int colon = url.indexOf(':');
            // E.g. tel:12345678 gives type tel and value 12345678. With no colon, or a colon as
            // the first character, the type is null and the whole string is the value.
            telecom.type = colon > 0 ? url.substring(0, colon) : null;
            telecom.value = colon > 0 ? url.substring(colon + 1) : url;
        }
        telecom.use = tel.getUses().isEmpty() ? null : tel.getUses().get(0);
        return telecom;
    }

    /**
     * The string content, trimmed; null when there is none.
     */
    static String text(List<Serializable> content) {
        // Only direct String parts count, so text inside nested elements is ignored. The pieces
        // are joined without separators before trimming.
        StringBuilder sb = new StringBuilder();
        for (Serializable s : content) {
            if (s instanceof String) {
                sb.append((String) s);
            }
        }
        String text = sb.toString().trim();
        return text.isEmpty() ? null : text;
    }

    public static class CDAName {
        /**
         * getGivenNames returns this list as is, so changes made by callers show up in this
         * holder.
         */
        private final List<String> givenNames = new ArrayList<>();
        private String familyName;
        private String prefixName;

        public List<String> getGivenNames() {
            return givenNames;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getPrefixName() {
            return prefixName;
        }
    }

    public static class CDAAddress {
        private final List<String> addressLines = new ArrayList<>();
        private String postalCode;
        private String city;
        private String country;

        public List<String> getAddressLines() {
            return addressLines;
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
    }

    public static class CDATelecom {
        private String type;
        private String value;
        private String use;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getUse() {
            return use;
        }
    }
}
