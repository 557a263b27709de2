/*
 * JAXB binding for the references element: a list of ReferenceType entries.
 */
package dk.jalrovel.maternityfolder._2020._11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "referencesType", propOrder = {
        "reference"
})
public class ReferencesType {

    @XmlElement(required = true)
    protected List<ReferenceType> reference;


    // Creates the list on first access and returns it live; with no setter, callers fill it by
    // adding to this list.
    public List<ReferenceType> getReference() {
        if (reference == null) {
            reference = new ArrayList<ReferenceType>();
        }
        return this.reference;
    }

}
