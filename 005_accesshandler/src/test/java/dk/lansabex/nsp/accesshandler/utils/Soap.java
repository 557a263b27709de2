/*
 * Helpers for building and querying SOAP message DOMs in tests. Lookups go through elements(),
 * which turns a namespace-aware descendant search into a stream, and element() takes its first
 * match or fails.
 */
package dk.lansabex.nsp.accesshandler.utils;

import java.util.Arrays;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Soap {

    public static void appendXopInclude(Element parent, String href) {
        // The href is turned into a content-id reference, so href "part1" gives the attribute
        // value "cid:part1".
        Element e = appendElement(parent, "http://www.w3.org/2004/08/xop/include", "Include");
        e.setAttribute("href", "cid:" + href);
    }

    public static Element appendElement(Element parent, String namespace, String name) {
        // Uses the parent's owner document so the new node can be appended without importing it.
        Element e = parent.getOwnerDocument().createElementNS(namespace, name);
        parent.appendChild(e);
        return e;
    }

    public static Element soapBody(Document doc) {
        return element(doc.getDocumentElement(), "http://schemas.xmlsoap.org/soap/envelope/", "Body");
    }

    public static Element element(Element parent, String namespace, String name) {
        // Takes the first match in document order and throws IllegalArgumentException when there
        // is none.
        return elements(parent, namespace, name).findFirst().orElseThrow(IllegalArgumentException::new);
    }

    public static Stream<Element> elements(Element parent, String namespace, String name) {
        // Searches every descendant of parent, not just its direct children.
        NodeList nl = parent.getElementsByTagNameNS(namespace, name);

        Element[] es = new Element[nl.getLength()];

        for (int i = 0; i < nl.getLength(); ++i) {
            es[i] = (Element) nl.item(i);
        }

        return Arrays.stream(es);
    }
}
