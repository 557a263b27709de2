package org.w3._2011._03.ws_tra;

import dk.jalrovel.maternity._2020._11.CallContextType;
import dk.jalrovel.maternity._2020._11.DocumentIdType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"callContext", "document"})
@XmlRootElement(name = "Delete")
public class Delete {

	// Both fields are required, so a Delete names the caller context and exactly one document by
	// identifier.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/", required = true)
	protected CallContextType callContext;
	// Unlike Put, which names its document by a plain string, Delete uses the structured
	// identifier type.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/", required = true)
	protected DocumentIdType document;

	/**
	 * Gets the value of the callContext property.
	 * 
	 * @return possible object is {@link CallContextType }
	 * 
	 */
	public CallContextType getCallContext() {
		return callContext;
	}

	/**
	 * Sets the value of the callContext property.
	 * 
	 * @param value allowed object is {@link CallContextType }
	 * 
	 */
	public void setCallContext(CallContextType value) {
		this.callContext = value;
	}

	/**
	 * Gets the value of the document property.
	 * 
	 * @return possible object is {@link DocumentIdType }
	 * 
	 */
	public DocumentIdType getDocument() {
		return document;
	}

	/**
	 * Sets the value of the document property.
	 * 
	 * @param value allowed object is {@link DocumentIdType }
	 * 
	 */
	public void setDocument(DocumentIdType value) {
		// Stores the reference as given with no copy or check.
		this.document = value;
	}

}
