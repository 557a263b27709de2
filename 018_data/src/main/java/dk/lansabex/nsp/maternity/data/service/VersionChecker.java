/*
 * Checks for concurrent edits by comparing the version stored in a saved CDA element's
 * versionNumber child with the version the caller edited. It throws when the two differ, or when
 * the stored version cannot be found.
 */
package dk.lansabex.nsp.maternity.data.service;

import java.util.ConcurrentModificationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VersionChecker {

    public static void checkForSavedDocumentUpdated(Element savedDocument, String documentToBeSavedVersion) {
        // The string is parsed with Integer.parseInt, so a non-numeric version throws
        // NumberFormatException before any comparison is made.
        checkForSavedDocumentUpdated(savedDocument, Integer.parseInt(documentToBeSavedVersion));
    }

    public static void checkForSavedDocumentUpdated(Element savedDocument, int documentToBeSavedVersion) {
        // -1 marks "not found". Only direct children are scanned, and if several versionNumber
        // elements exist, the last one wins.
        int storedDocumentVersion = -1;
        for (int i = 0; i < savedDocument.getChildNodes().getLength(); i++) {
            Node item = savedDocument.getChildNodes().item(i);
            if (item instanceof Element && item.getLocalName().equals("versionNumber")) {
                storedDocumentVersion = Integer.parseInt(((Element) item).getAttribute("value"));
            }
        }
        if (storedDocumentVersion == -1) {
            throw new IllegalStateException("Could not determine version of stored document");
        } else if (storedDocumentVersion != documentToBeSavedVersion) {
            throw new ConcurrentModificationException("Stored document edited by other user. Edited version is " + documentToBeSavedVersion + ". Stored document is version " + storedDocumentVersion);
        }
    }

}
