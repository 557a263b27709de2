/**
 * Makes the wrapper elements namespace-qualified under the PdfPortType namespace.
 */
@XmlSchema(namespace = "http://jalrovel.dk/pdf/2021/04/", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.jalrovel.pdf._2021._04;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
