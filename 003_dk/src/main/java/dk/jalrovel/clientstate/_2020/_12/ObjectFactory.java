package dk.jalrovel.clientstate._2020._12;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the dk.jalrovel.clientstate._2020._12 package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: dk.jalrovel.clientstate._2020._12
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GetConfiguration }
     * 
     */
    public GetConfiguration createGetConfiguration() {
        return new GetConfiguration();
    }

    /**
     * Create an instance of {@link GetAllConfigurationsByPersonTopicAndClient }
     * 
     */
    public GetAllConfigurationsByPersonTopicAndClient createGetAllConfigurationsByPersonTopicAndClient() {
        return new GetAllConfigurationsByPersonTopicAndClient();
    }

    /**
     * Create an instance of {@link PostConfiguration }
     * 
     */
    public PostConfiguration createPostConfiguration() {
        return new PostConfiguration();
    }

    /**
     * Create an instance of {@link GetAllConfigurationsByPersonAndTopic }
     * 
     */
    public GetAllConfigurationsByPersonAndTopic createGetAllConfigurationsByPersonAndTopic() {
        return new GetAllConfigurationsByPersonAndTopic();
    }

    /**
     * Create an instance of {@link PutConfiguration }
     * 
     */
    public PutConfiguration createPutConfiguration() {
        return new PutConfiguration();
    }

    /**
     * Create an instance of {@link ClientStateResponse }
     * 
     */
    public ClientStateResponse createClientStateResponse() {
        return new ClientStateResponse();
    }

    /**
     * Create an instance of {@link ClientStateListResponse }
     * 
     */
    public ClientStateListResponse createClientStateListResponse() {
        return new ClientStateListResponse();
    }

}
