/*
 * Binds an observation as a list of document identifiers marked required, matching NoteType's
 * shape.
 */
package dk.jalrovel.maternity._2020._11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "observationType", propOrder = {
    "document"
})
public class ObservationType {

    @XmlElement(required = true)
    protected List<DocumentIdType> document;

    // Returns the live list, creating it on first access; nothing enforces the required flag, so
    // an empty list writes no document elements.
    public List<DocumentIdType> getDocument() {
        if (document == null) {
            document = new ArrayList<DocumentIdType>();
        }
        return this.document;
    }

}
