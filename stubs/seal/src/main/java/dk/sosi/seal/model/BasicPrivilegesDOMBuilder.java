/*
 * Stand-in for SEAL's BasicPrivilegesDOMBuilder: writes privileges in the OIO basic privilege
 * profile as BasicPrivileges reads them: a bpp:PrivilegeList with one PrivilegeGroup per scope,
 * holding that scope's Privilege elements.
 */
package dk.sosi.seal.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicPrivilegesDOMBuilder {

    public static final String BPP = "http://itst.dk/oiosaml/basic_privilege_profile";

    private final Map<String, Set<String>> privilegesByScope = new LinkedHashMap<>();

    public BasicPrivilegesDOMBuilder addPrivilege(String scope, String privilege) {
        privilegesByScope.computeIfAbsent(scope, s -> new LinkedHashSet<>()).add(privilege);
        return this;
    }

    public Document build() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element list = (Element) document.appendChild(document.createElementNS(BPP, "bpp:PrivilegeList"));
            for (Map.Entry<String, Set<String>> scope : privilegesByScope.entrySet()) {
                Element group = (Element) list.appendChild(document.createElementNS(null, "PrivilegeGroup"));
                group.setAttribute("Scope", scope.getKey());
                for (String privilege : scope.getValue()) {
                    group.appendChild(document.createElementNS(null, "Privilege")).setTextContent(privilege);
                }
            }
            return document;
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
    }
}
