/*
 * Stand-in for the library class dk.itst.oiosaml.sp.UserAssertion: the assertion of the signed-in
 * user as the service provider received it from the identity provider, read by attribute name.
 */
package dk.itst.oiosaml.sp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserAssertion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, UserAttribute> attributes = new LinkedHashMap<>();

    public UserAssertion(List<UserAttribute> attributes) {
        attributes.forEach(attribute -> this.attributes.put(attribute.getName(), attribute));
    }

    /** Null when the assertion has no attribute of that name. */
    public UserAttribute getAttribute(String name) {
        return attributes.get(name);
    }
}
