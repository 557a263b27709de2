/*
 * JAXB binding for the errors element, holding one required string.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "errorsType", propOrder = {
        "todo"
})
public class ErrorsType {

    // The XML element name is set explicitly in upper case, so it differs from the Java field;
    // getTODO and setTODO follow that name.
    @XmlElement(name = "TODO", required = true)
    protected String todo;

    public String getTODO() {
        return todo;
    }

    public void setTODO(String value) {
        this.todo = value;
    }

}
