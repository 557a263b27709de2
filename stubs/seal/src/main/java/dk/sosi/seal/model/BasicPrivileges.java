/*
 * Stand-in for SEAL's BasicPrivileges: the privileges of an identity token in the OIO basic
 * privilege profile: a bpp:PrivilegeList of PrivilegeGroups, each with a Scope attribute and
 * Privilege elements.
 */
package dk.sosi.seal.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BasicPrivileges {

    private final Map<String, Set<String>> privilegesByScope = new LinkedHashMap<>();

    public BasicPrivileges(Element privilegeList) {
        for (Node group = privilegeList.getFirstChild(); group != null; group = group.getNextSibling()) {
            if (group instanceof Element groupElement && "PrivilegeGroup".equals(groupElement.getLocalName())) {
                Set<String> privileges = privilegesByScope.computeIfAbsent(groupElement.getAttribute("Scope"), s -> new LinkedHashSet<>());
                for (Node privilege = group.getFirstChild(); privilege != null; privilege = privilege.getNextSibling()) {
                    if (privilege instanceof Element && "Privilege".equals(privilege.getLocalName())) {
                        privileges.add(privilege.getTextContent().trim());
                    }
                }
            }
        }
    }

    public Set<String> getScopes() {
        return Collections.unmodifiableSet(privilegesByScope.keySet());
    }

    /** Empty for a scope the token does not name. */
    public Set<String> getPrivileges(String scope) {
        return Collections.unmodifiableSet(privilegesByScope.getOrDefault(scope, Collections.emptySet()));
    }
}
