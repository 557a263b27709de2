/*
 * Stand-in for the library class dk.sosi.seal.model.constants.LibertySecurityTags: local names of
 * Liberty ID-WSF security (urn:liberty:security:2006-08) elements.
 */
package dk.sosi.seal.model.constants;

public enum LibertySecurityTags {
    token("Token");

    private final String tagName;

    LibertySecurityTags(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
