/*
 * JAXB binding for a maternity care plan: an optional empty All element, then lists of document
 * ids and pathway ids, written in that element order.
 */
package dk.jalrovel.maternityfolder._2020._11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "maternitycareplanType", propOrder = {
        "all",
        "document",
        "pathway"
})
public class MaternitycareplanType {

    protected MaternitycareplanType.All all;
    protected List<DocumentIdType> document;
    protected List<PathwayIdType> pathway;

    public MaternitycareplanType.All getAll() {
        return all;
    }

    public void setAll(MaternitycareplanType.All value) {
        this.all = value;
    }

    // Creates the list on first access and returns the live list, so callers add items through it,
    // as there is no setter. An instance that was unmarshalled without document elements still
    // yields an empty list.
    public List<DocumentIdType> getDocument() {
        if (document == null) {
            document = new ArrayList<DocumentIdType>();
        }
        return this.document;
    }

    // Same lazy, live-list behaviour as getDocument.
    public List<PathwayIdType> getPathway() {
        if (pathway == null) {
            pathway = new ArrayList<PathwayIdType>();
        }
        return this.pathway;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class All {


    }

}
