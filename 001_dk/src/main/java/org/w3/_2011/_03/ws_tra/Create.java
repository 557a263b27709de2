package org.w3._2011._03.ws_tra;

import dk.jalrovel.maternity._2020._11.CallContextType;
import dk.jalrovel.maternity._2020._11.CreateMaternitycardType;
import dk.jalrovel.maternity._2020._11.CreateMaternitycareplanType;
import dk.jalrovel.maternity._2020._11.CreateNoteType;
import dk.jalrovel.maternity._2020._11.CreateObservationType;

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
@XmlType(name = "", propOrder = {"representation", "callContext", "createMaternitycard",
		"createMaternitycareplan", "createNote", "createObservation"})
@XmlRootElement(name = "Create")
public class Create {

	// Required element named "Representation" with no namespace attribute, so it binds in this
	// class's own element namespace rather than the maternity one used by the fields below.
	@XmlElement(name = "Representation", required = true)
	protected Representation representation;
	// Required, so a valid Create always carries a call context; leaving it null still marshals,
	// since JAXB does not enforce required by default.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/", required = true)
	protected CallContextType callContext;
	// This and the three create fields after it are optional; the class itself does not stop a
	// caller from setting several at once or none.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected CreateMaternitycardType createMaternitycard;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected CreateMaternitycareplanType createMaternitycareplan;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected CreateNoteType createNote;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected CreateObservationType createObservation;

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
		// Plain field assignment with no copy or check, so the caller keeps a shared reference and
		// null clears the element.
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
	 * Gets the value of the createMaternitycard property.
	 * 
	 * @return possible object is {@link CreateMaternitycardType }
	 * 
	 */
	public CreateMaternitycardType getCreateMaternitycard() {
		return createMaternitycard;
	}

	/**
	 * Sets the value of the createMaternitycard property.
	 * 
	 * @param value allowed object is {@link CreateMaternitycardType }
	 * 
	 */
	public void setCreateMaternitycard(CreateMaternitycardType value) {
		this.createMaternitycard = value;
	}

	/**
	 * Gets the value of the createMaternitycareplan property.
	 * 
	 * @return possible object is {@link CreateMaternitycareplanType }
	 * 
	 */
	public CreateMaternitycareplanType getCreateMaternitycareplan() {
		return createMaternitycareplan;
	}

	/**
	 * Sets the value of the createMaternitycareplan property.
	 * 
	 * @param value allowed object is {@link CreateMaternitycareplanType }
	 * 
	 */
	public void setCreateMaternitycareplan(CreateMaternitycareplanType value) {
		this.createMaternitycareplan = value;
	}

	/**
	 * Gets the value of the createNote property.
	 * 
	 * @return possible object is {@link CreateNoteType }
	 * 
	 */
	public CreateNoteType getCreateNote() {
		return createNote;
	}

	/**
	 * Sets the value of the createNote property.
	 * 
	 * @param value allowed object is {@link CreateNoteType }
	 * 
	 */
	public void setCreateNote(CreateNoteType value) {
		this.createNote = value;
	}

	/**
	 * Gets the value of the createObservation property.
	 * 
	 * @return possible object is {@link CreateObservationType }
	 * 
	 */
	public CreateObservationType getCreateObservation() {
		return createObservation;
	}

	/**
	 * Sets the value of the createObservation property.
	 * 
	 * @param value allowed object is {@link CreateObservationType }
	 * 
	 */
	public void setCreateObservation(CreateObservationType value) {
		this.createObservation = value;
	}


	/**
	 * <p>Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"any"})
	public static class Representation {

		// Lax wildcard: a child element whose type is known to the JAXBContext is unmarshalled to
		// that class, an unknown one is kept as a DOM Element. Only a single element is held here.
		@XmlAnyElement(lax = true)
		protected Object any;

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

	}

}
