/**
 * The WS-Transfer elements (Get, Put, Create, Delete and their responses) and their local child
 * elements, such as Representation, are in the ws-tra namespace.
 */
@XmlSchema(namespace = "http://www.w3.org/2011/03/ws-tra", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2011._03.ws_tra;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
