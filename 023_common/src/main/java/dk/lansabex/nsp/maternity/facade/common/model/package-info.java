/**
 * Sets the SAML 2.0 assertion namespace as default, with qualified elements, for this package's
 * JAXB types.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:assertion", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.lansabex.nsp.maternity.facade.common.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
