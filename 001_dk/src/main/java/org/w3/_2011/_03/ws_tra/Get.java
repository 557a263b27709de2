package org.w3._2011._03.ws_tra;

import dk.jalrovel.maternity._2020._11.CallContextType;
import dk.jalrovel.maternity._2020._11.FskType;
import dk.jalrovel.maternity._2020._11.MaternitycardType;
import dk.jalrovel.maternity._2020._11.MaternitycareplanType;
import dk.jalrovel.maternity._2020._11.NoteType;
import dk.jalrovel.maternity._2020._11.ObservationType;
import dk.jalrovel.maternity._2020._11.PregnancyCoursesType;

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
@XmlType(name = "",
		propOrder = {"callContext", "maternitycard", "maternitycareplan", "fsk", "note",
				"observation", "pregnancycourses"})
@XmlRootElement(name = "Get")
public class Get {

	// The only required field; the remaining six are optional selectors, emitted in the propOrder
	// sequence when set.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/", required = true)
	protected CallContextType callContext;
	// Each optional selector is written only when non-null; nothing here limits how many are set
	// together.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected MaternitycardType maternitycard;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected MaternitycareplanType maternitycareplan;
	// Field and element name kept as "fsk"; it binds to FskType in the maternity namespace.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected FskType fsk;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected NoteType note;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected ObservationType observation;
	// The element name is all lower case, "pregnancycourses", though its Java type is
	// PregnancyCoursesType.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected PregnancyCoursesType pregnancycourses;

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
	 * Gets the value of the maternitycard property.
	 * 
	 * @return possible object is {@link MaternitycardType }
	 * 
	 */
	public MaternitycardType getMaternitycard() {
		return maternitycard;
	}

	/**
	 * Sets the value of the maternitycard property.
	 * 
	 * @param value allowed object is {@link MaternitycardType }
	 * 
	 */
	public void setMaternitycard(MaternitycardType value) {
		this.maternitycard = value;
	}

	/**
	 * Gets the value of the maternitycareplan property.
	 * 
	 * @return possible object is {@link MaternitycareplanType }
	 * 
	 */
	public MaternitycareplanType getMaternitycareplan() {
		return maternitycareplan;
	}

	/**
	 * Sets the value of the maternitycareplan property.
	 * 
	 * @param value allowed object is {@link MaternitycareplanType }
	 * 
	 */
	public void setMaternitycareplan(MaternitycareplanType value) {
		this.maternitycareplan = value;
	}

	/**
	 * Gets the value of the fsk property.
	 * 
	 * @return possible object is {@link FskType }
	 * 
	 */
	public FskType getFsk() {
		return fsk;
	}

	/**
	 * Sets the value of the fsk property.
	 * 
	 * @param value allowed object is {@link FskType }
	 * 
	 */
	public void setFsk(FskType value) {
		this.fsk = value;
	}

	/**
	 * Gets the value of the note property.
	 * 
	 * @return possible object is {@link NoteType }
	 * 
	 */
	public NoteType getNote() {
		return note;
	}

	/**
	 * Sets the value of the note property.
	 * 
	 * @param value allowed object is {@link NoteType }
	 * 
	 */
	public void setNote(NoteType value) {
		this.note = value;
	}

	/**
	 * Gets the value of the observation property.
	 * 
	 * @return possible object is {@link ObservationType }
	 * 
	 */
	public ObservationType getObservation() {
		return observation;
	}

	/**
	 * Sets the value of the observation property.
	 * 
	 * @param value allowed object is {@link ObservationType }
	 * 
	 */
	public void setObservation(ObservationType value) {
		this.observation = value;
	}

	/**
	 * Gets the value of the pregnancycourses property.
	 * 
	 * @return possible object is {@link PregnancyCoursesType }
	 * 
	 */
	public PregnancyCoursesType getPregnancycourses() {
		return pregnancycourses;
	}

	/**
	 * Sets the value of the pregnancycourses property.
	 * 
	 * @param value allowed object is {@link PregnancyCoursesType }
	 * 
	 */
	public void setPregnancycourses(PregnancyCoursesType value) {
		// Plain assignment; null removes the element from the marshalled request.
		this.pregnancycourses = value;
	}

}
