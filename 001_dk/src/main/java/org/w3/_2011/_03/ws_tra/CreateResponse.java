package org.w3._2011._03.ws_tra;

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
@XmlType(name = "", propOrder = {"resourceCreated"})
@XmlRootElement(name = "CreateResponse")
public class CreateResponse {

	// Required wrapper; without it a response carries no identifier of the created document.
	@XmlElement(name = "ResourceCreated", required = true)
	protected ResourceCreated resourceCreated;

	/**
	 * Gets the value of the resourceCreated property.
	 * 
	 * @return possible object is {@link ResourceCreated }
	 * 
	 */
	public ResourceCreated getResourceCreated() {
		return resourceCreated;
	}

	/**
	 * Sets the value of the resourceCreated property.
	 * 
	 * @param value allowed object is {@link ResourceCreated }
	 * 
	 */
	public void setResourceCreated(ResourceCreated value) {
		this.resourceCreated = value;
	}


	/**
	 * <p>Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"document"})
	public static class ResourceCreated {

		// The created document's identifier lives in the maternity namespace, while the
		// ResourceCreated wrapper uses this package's namespace.
		@XmlElement(namespace = "http://jalrovel.dk/maternity/2020/11/",
				required = true)
		protected DocumentIdType document;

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
			// Stores the reference as given; null leaves the required element empty when
			// marshalled.
			this.document = value;
		}

	}

}
