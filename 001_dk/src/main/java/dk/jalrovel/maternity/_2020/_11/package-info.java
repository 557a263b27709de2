/**
 * Puts every class in this package in one namespace and namespace-qualifies their local elements.
 */
@XmlSchema(namespace = "http://jalrovel.dk/maternity/2020/11/", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
