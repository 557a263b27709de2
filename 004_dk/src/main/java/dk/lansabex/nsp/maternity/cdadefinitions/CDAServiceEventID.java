/*
 * Two root identifier strings read through getRoot; nothing here maps a root back to its constant.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAServiceEventID {

    EpisodeOfCare("1.2.208.176.7.1.10.83"),
    ProfileVersion("1.2.208.184.100.10");

    private final String root;

    CDAServiceEventID(String root) {
        this.root = root;
    }

    public String getRoot() {
        return root;
    }

}
