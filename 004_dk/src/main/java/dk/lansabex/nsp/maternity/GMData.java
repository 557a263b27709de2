/*
 * Holds what the parsed maternity documents have in common: the SOR code of the authoring
 * organisation, plus two nested value holders that the parsers share. Performer is a mutable bean
 * filled setter by setter and starts with every field null. Location is fixed at construction and
 * has no setters. GSRData extends this class, and GMParser builds the Performer instances.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.cdagenerator.maternity.Name;

import java.util.List;

/**
 * Common part of parsed maternity documents: the SOR code of the authoring organisation, plus
 * the performer and location shapes the parsers share.
 */
public class GMData {
    /**
     * There is no setter, so only subclasses or classes in this package can assign it through
     * protected access; it stays null until one does.
     */
    protected String authorSor;

    public String getAuthorSor() {
        return authorSor;
    }

    /**
     * GMParser.readPerformer fills this bean. It leaves orgName, address and sorCode null when the
     * entity has no represented organisation, and it does not set authCode.
     */
    public static class Performer {
        private Name name;
        private String orgName;
        private List<CDAUtils.CDATelecom> telecoms;
        private CDAUtils.CDAAddress address;
        private String sorCode;
        private String authCode;

        public Name getName() {
            return name;
        }

        public void setName(Name name) {
            this.name = name;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public List<CDAUtils.CDATelecom> getTelecoms() {
            return telecoms;
        }

        /**
         * Stores the list reference as given, so the caller and this performer share one list and
         * later changes to it show through getTelecoms.
         */
        public void setTelecoms(List<CDAUtils.CDATelecom> telecoms) {
            this.telecoms = telecoms;
        }

        public CDAUtils.CDAAddress getAddress() {
            return address;
        }

        public void setAddress(CDAUtils.CDAAddress address) {
            this.address = address;
        }

        public String getSorCode() {
            return sorCode;
        }

        public void setSorCode(String sorCode) {
            this.sorCode = sorCode;
        }

        public String getAuthCode() {
            return authCode;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }
    }

    /**
     * Neither constructor argument is checked, so name and address may each be null.
     */
    public static class Location {
        private final String name;
        private final CDAUtils.CDAAddress address;

        public Location(String name, CDAUtils.CDAAddress address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public CDAUtils.CDAAddress getAddress() {
            return address;
        }
    }
}
