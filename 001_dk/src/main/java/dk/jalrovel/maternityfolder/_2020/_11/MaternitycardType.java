package dk.jalrovel.maternityfolder._2020._11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes all, then document entries, then pathway entries, in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "maternitycardType", propOrder = {
        "all",
        "document",
        "pathway"
})
public class MaternitycardType {

    // An empty marker element; null means it is absent, a non-null instance writes an empty all
    // element.
    protected All all;
    // Null until first read; getDocument creates it, so a list left empty and null marshal the
    // same way.
    protected List<DocumentIdType> document;
    protected List<PathwayIdType> pathway;

    public All getAll() {
        return all;
    }

    /**
     * Sets the value of the all property.
     */
    public void setAll(All value) {
        this.all = value;
    }

    /**
     * Gets the value of the document property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore, any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the document property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocument().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentIdType }
     *
     *
     * @return list of {@link DocumentIdType }
     */
    public List<DocumentIdType> getDocument() {
        // Creates the list on first call so callers never see null and can add to it directly.
        if (document == null) {
            document = new ArrayList<DocumentIdType>();
        }
        return this.document;
    }

    /**
     * Gets the value of the pathway property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore, any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pathway property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPathway().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PathwayIdType }
     *
     *
     */
    public List<PathwayIdType> getPathway() {
        // Same lazy creation as getDocument.
        if (pathway == null) {
            pathway = new ArrayList<PathwayIdType>();
        }
        return this.pathway;
    }

    // Has no content, so only its presence or absence carries meaning.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class All {


    }

}
