/*
 * Callback contract for receiving each stream event with its element path.
 */
package dk.lansabex.nsp.accesshandler.xml;

import javax.xml.stream.XMLStreamReader;

public interface XMLStreamVisitor {

  void visit(final int eventType, final XMLStreamReader reader, final XMLContext context);
}
