/*
 * Binds a care-plan payload for JAXB as an optional empty all element, then any number of document
 * identifiers and pregnancy strings, written in that fixed order. Only all has a setter; the two
 * lists are filled by adding to what their getters return.
 */
package dk.jalrovel.maternity._2020._11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "maternitycareplanType", propOrder = {
    "all",
    "document",
    "pregnancy"
})
public class MaternitycareplanType {

    protected MaternitycareplanType.All all;
    protected List<DocumentIdType> document;
    protected List<String> pregnancy;

    public MaternitycareplanType.All getAll() {
        return all;
    }

    public void setAll(MaternitycareplanType.All value) {
        this.all = value;
    }

    // Creates the list on first call and returns the live list, so callers add entries directly to
    // it; a list never touched marshals as no document elements at all.
    public List<DocumentIdType> getDocument() {
        if (document == null) {
            document = new ArrayList<DocumentIdType>();
        }
        return this.document;
    }

    public List<String> getPregnancy() {
        if (pregnancy == null) {
            pregnancy = new ArrayList<String>();
        }
        return this.pregnancy;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class All {

    }

}
