package org.w3._2011._03.ws_tra;

import dk.jalrovel.maternity._2020._11.ErrorsType;
import dk.jalrovel.maternity._2020._11.PregnancyCourseType;
import dk.jalrovel.maternity._2020._11.ReferencesType;

import java.util.ArrayList;
import java.util.List;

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
@XmlType(name = "", propOrder = {"representation", "references", "errors"})
@XmlRootElement(name = "GetResponse")
public class GetResponse {

	// Required wrapper for the returned content; references and errors beside it are optional.
	@XmlElement(name = "Representation", required = true)
	protected Representation representation;
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected ReferencesType references;
	// Errors are carried as an optional element of the response, next to the representation.
	@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
	protected ErrorsType errors;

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
	 * Gets the value of the references property.
	 * 
	 * @return possible object is {@link ReferencesType }
	 * 
	 */
	public ReferencesType getReferences() {
		return references;
	}

	/**
	 * Sets the value of the references property.
	 * 
	 * @param value allowed object is {@link ReferencesType }
	 * 
	 */
	public void setReferences(ReferencesType value) {
		this.references = value;
	}

	/**
	 * Gets the value of the errors property.
	 * 
	 * @return possible object is {@link ErrorsType }
	 * 
	 */
	public ErrorsType getErrors() {
		return errors;
	}

	/**
	 * Sets the value of the errors property.
	 * 
	 * @param value allowed object is {@link ErrorsType }
	 * 
	 */
	public void setErrors(ErrorsType value) {
		this.errors = value;
	}


	/**
	 * <p>Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"any", "pregnancycourse"})
	public static class Representation {

		// List form of the lax wildcard, so several unknown or known elements are kept in document
		// order.
		@XmlAnyElement(lax = true)
		protected List<Object> any;
		// Repeated element; each occurrence unmarshals as one list entry, in document order.
		@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/")
		protected List<PregnancyCourseType> pregnancycourse;

		/**
		 * Gets the value of the any property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot. Therefore any
		 * modification you make to the returned list will be present inside the JAXB object. This
		 * is why there is not a <CODE>set</CODE> method for the any property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getAny().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link Object }
		 * 
		 * 
		 */
		public List<Object> getAny() {
			// Created on first access, so this getter never returns null, and a list left empty
			// marshals no elements.
			if (any == null) {
				any = new ArrayList<Object>();
			}
			return this.any;
		}

		/**
		 * Gets the value of the pregnancycourse property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot. Therefore any
		 * modification you make to the returned list will be present inside the JAXB object. This
		 * is why there is not a <CODE>set</CODE> method for the pregnancycourse property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getPregnancycourse().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link PregnancyCourseType }
		 * 
		 * 
		 */
		public List<PregnancyCourseType> getPregnancycourse() {
			// Same lazy creation; callers fill the result through the returned live list, since
			// there is no setter.
			if (pregnancycourse == null) {
				pregnancycourse = new ArrayList<PregnancyCourseType>();
			}
			return this.pregnancycourse;
		}

	}

}
