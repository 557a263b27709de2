package org.w3._2011._03.ws_tra;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * generated in the org.w3._2011._03.ws_tra package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation
 * for XML content. The Java representation of XML content can consist of schema derived interfaces
 * and classes representing the binding of schema type definitions, element declarations and model
 * groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes
	 * for package: org.w3._2011._03.ws_tra
	 * 
	 */
	public ObjectFactory() {}

	/**
	 * Create an instance of {@link GetResponse }
	 * 
	 */
	public GetResponse createGetResponse() {
		// Each factory method only calls the no-argument constructor; every field of the new
		// object starts null.
		return new GetResponse();
	}

	/**
	 * Create an instance of {@link Put }
	 * 
	 */
	public Put createPut() {
		return new Put();
	}

	/**
	 * Create an instance of {@link Create }
	 * 
	 */
	public Create createCreate() {
		return new Create();
	}

	/**
	 * Create an instance of {@link CreateResponse }
	 * 
	 */
	public CreateResponse createCreateResponse() {
		return new CreateResponse();
	}

	/**
	 * Create an instance of {@link Get }
	 * 
	 */
	public Get createGet() {
		return new Get();
	}

	/**
	 * Create an instance of {@link GetResponse.Representation }
	 * 
	 */
	public GetResponse.Representation createGetResponseRepresentation() {
		// Nested classes are built here too, because they are anonymous schema types with no
		// element of their own.
		return new GetResponse.Representation();
	}

	/**
	 * Create an instance of {@link Put.Representation }
	 * 
	 */
	public Put.Representation createPutRepresentation() {
		return new Put.Representation();
	}

	/**
	 * Create an instance of {@link PutResponse }
	 * 
	 */
	public PutResponse createPutResponse() {
		return new PutResponse();
	}

	/**
	 * Create an instance of {@link Create.Representation }
	 * 
	 */
	public Create.Representation createCreateRepresentation() {
		return new Create.Representation();
	}

	/**
	 * Create an instance of {@link CreateResponse.ResourceCreated }
	 * 
	 */
	public CreateResponse.ResourceCreated createCreateResponseResourceCreated() {
		// ResourceCreated has no root element annotation, so it is created here and set into
		// CreateResponse.
		return new CreateResponse.ResourceCreated();
	}

	/**
	 * Create an instance of {@link Delete }
	 * 
	 */
	public Delete createDelete() {
		return new Delete();
	}

	/**
	 * Create an instance of {@link DeleteResponse }
	 * 
	 */
	public DeleteResponse createDeleteResponse() {
		// Empty response type: it carries no content of its own.
		return new DeleteResponse();
	}

}
