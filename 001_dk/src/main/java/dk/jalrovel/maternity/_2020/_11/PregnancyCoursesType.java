/*
 * Binds a pregnancy-courses payload as an optional empty all element followed by one optional
 * pregnancy string, where MaternitycareplanType holds a list of such strings.
 */
package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pregnancyCoursesType", propOrder = {
    "all",
    "pregnancy"
})
public class PregnancyCoursesType {

    protected PregnancyCoursesType.All all;
    protected String pregnancy;

    public PregnancyCoursesType.All getAll() {
        return all;
    }

    public void setAll(PregnancyCoursesType.All value) {
        this.all = value;
    }

    public String getPregnancy() {
        return pregnancy;
    }

    public void setPregnancy(String value) {
        this.pregnancy = value;
    }

    // Empty anonymous type: an instance marshals as an all element with no content, and a null
    // field omits the element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class All {

    }

}
