/*
 * Copies the trimmed text of configured elements into the log entry as SOAP header values. An
 * element is configured when its qualified name, in QName's "{namespace}local" string form, is a
 * mapping key. A start event opens a buffer, text events fill it, and the next end event stores
 * the text and closes the buffer.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.config.Mapping;
import dk.lansabex.nsp.accesshandler.config.XMLElementTextConfiguration;

import io.undertow.server.HttpServerExchange;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XMLElementTextHandler extends NspAccessLogContributorHandler {

  private static final XMLElementTextConfiguration CONFIG = new XMLElementTextConfiguration();

  private StringBuilder elementText = null;

  public XMLElementTextHandler(HttpServerExchange exchange) {
    super(exchange);
  }

  @Override
  public void visit(int eventType, XMLStreamReader reader, XMLContext context) {
    switch (eventType) {
      case XMLStreamConstants.START_ELEMENT:
        // Elements are matched by name alone, anywhere in the document, unlike the path-based
        // token handler.
        if (CONFIG.getMappings().containsKey(reader.getName().toString())) {
          elementText = new StringBuilder();
        }
        break;
      case XMLStreamConstants.CHARACTERS:
      case XMLStreamConstants.CDATA:
      case XMLStreamConstants.ENTITY_REFERENCE:
      case XMLStreamConstants.SPACE:
        if (elementText != null) {
          elementText.append(reader.getText());
        }
        break;
      case XMLStreamConstants.END_ELEMENT:
        if (elementText != null) {
          // Surrounding whitespace is removed, and text that is empty or whitespace-only adds no
          // header.
          final String text = elementText.toString().trim();

          if (!text.isEmpty()) {

            final Mapping mapping = (Mapping) CONFIG.getMappings().get(reader.getName().toString());

            getLogEntry().addSoapHeader(mapping.getMappedTo(), text);
          }

          elementText = null;
        }
        break;
    }
  }
}
