/*
 * Stand-in for the library class dk.sosi.seal.model.constants.LibertyDiscoveryTags: local names of
 * Liberty ID-WSF discovery (urn:liberty:disco:2006-08) elements.
 */
package dk.sosi.seal.model.constants;

public enum LibertyDiscoveryTags {
    securityContext("SecurityContext");

    private final String tagName;

    LibertyDiscoveryTags(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
