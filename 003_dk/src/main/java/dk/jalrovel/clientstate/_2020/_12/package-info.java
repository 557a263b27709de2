/**
 * Places every element of this package's classes, nested ones included, in one namespace.
 */
@XmlSchema(namespace = "http://jalrovel.dk/clientstate/2020/12/", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.jalrovel.clientstate._2020._12;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
