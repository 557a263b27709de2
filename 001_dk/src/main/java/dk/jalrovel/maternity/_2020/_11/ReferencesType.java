/*
 * Wraps a list of ReferenceType entries, each written as a reference element in list order.
 */
package dk.jalrovel.maternity._2020._11;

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

    // There is no setter, so the returned live list is the only way to populate it; the list is
    // created on first access.
    public List<ReferenceType> getReference() {
        if (reference == null) {
            reference = new ArrayList<ReferenceType>();
        }
        return this.reference;
    }

}
