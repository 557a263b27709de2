/*
 * Stand-in for SEAL's SystemInfo: the IT system and care provider part of an ID card.
 */
package dk.sosi.seal.model;

public class SystemInfo {

    private final CareProvider careProvider;
    private final String itSystemName;

    public SystemInfo(CareProvider careProvider, String itSystemName) {
        this.careProvider = careProvider;
        this.itSystemName = itSystemName;
    }

    public CareProvider getCareProvider() {
        return careProvider;
    }

    public String getITSystemName() {
        return itSystemName;
    }
}
