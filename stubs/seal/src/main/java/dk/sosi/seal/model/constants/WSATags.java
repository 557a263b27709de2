/*
 * Stand-in for the library class dk.sosi.seal.model.constants.WSATags: local names of
 * WS-Addressing (http://www.w3.org/2005/08/addressing) elements.
 */
package dk.sosi.seal.model.constants;

public enum WSATags {
    metadata("Metadata");

    private final String tagName;

    WSATags(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
