/*
 * Binds a note as a list of document identifiers marked required, the same shape ObservationType
 * uses.
 */
package dk.jalrovel.maternity._2020._11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "noteType", propOrder = {
    "document"
})
public class NoteType {

    @XmlElement(required = true)
    protected List<DocumentIdType> document;

    // Lazily creates and returns the live list; required is schema metadata only, so an empty list
    // still marshals, just with no document elements.
    public List<DocumentIdType> getDocument() {
        if (document == null) {
            document = new ArrayList<DocumentIdType>();
        }
        return this.document;
    }

}
