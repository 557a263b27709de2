/*
 * Stand-in for the library class dk.itst.oiosaml.sp.UserAttribute: one attribute of the signed-in
 * user's assertion: its name, its name format and its value as text (an XML value, such as a
 * discovery endpoint reference, as its serialized XML).
 */
package dk.itst.oiosaml.sp;

import java.io.Serializable;

public class UserAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String format;
    private final String value;

    public UserAttribute(String name, String format, String value) {
        this.name = name;
        this.format = format;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getValue() {
        return value;
    }
}
