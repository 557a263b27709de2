package org.w3._2011._03.ws_tra;

import dk.jalrovel.maternity._2020._11.CallContextType;
import dk.jalrovel.maternity._2020._11.PregnancyCourseType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"representation", "callContext", "documentIdentifier"})
@XmlRootElement(name = "Put")
public class Put {

	// Required; unlike GetResponse, this representation holds one wildcard object and one
	// pregnancy course, not lists.
	@XmlElement(name = "Representation", required = true)
	protected Representation representation;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/", required = true)
	protected CallContextType callContext;
	// Optional plain string identifier in the maternity namespace; null omits the element.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected String documentIdentifier;

	/**
	 * Gets the value of the representation property.
	 * 
	 * @return possible object is {@link Representation }
	 * 
	 */
	public Representation getRepresentation() {
		return representation;
	}

	/**
	 * Sets the value of the representation property.
	 * 
	 * @param value allowed object is {@link Representation }
	 * 
	 */
	public void setRepresentation(Representation value) {
		this.representation = value;
	}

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
	 * Gets the value of the documentIdentifier property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDocumentIdentifier() {
		return documentIdentifier;
	}

	/**
	 * Sets the value of the documentIdentifier property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDocumentIdentifier(String value) {
		this.documentIdentifier = value;
	}


	/**
	 * <p>Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"any", "pregnancycourse"})
	public static class Representation {

		// Single lax wildcard: a known type becomes its bound class, an unknown element stays a
		// DOM Element.
		@XmlAnyElement(lax = true)
		protected Object any;
		// At most one pregnancy course per Put, placed after the wildcard in the propOrder.
		@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
		protected PregnancyCourseType pregnancycourse;

		/**
		 * Gets the value of the any property.
		 * 
		 * @return possible object is {@link Object }
		 * 
		 */
		public Object getAny() {
			return any;
		}

		/**
		 * Sets the value of the any property.
		 * 
		 * @param value allowed object is {@link Object }
		 * 
		 */
		public void setAny(Object value) {
			this.any = value;
		}

		/**
		 * Gets the value of the pregnancycourse property.
		 * 
		 * @return possible object is {@link PregnancyCourseType }
		 * 
		 */
		public PregnancyCourseType getPregnancycourse() {
			return pregnancycourse;
		}

		/**
		 * Sets the value of the pregnancycourse property.
		 * 
		 * @param value allowed object is {@link PregnancyCourseType }
		 * 
		 */
		public void setPregnancycourse(PregnancyCourseType value) {
			this.pregnancycourse = value;
		}

	}

}
