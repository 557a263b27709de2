/*
 * Keeps checklist items and a date of birth as configuration records in the client state service,
 * keyed by topic (the episode of care id) and a client reference id. Reads fetch records through
 * the client, parse the response data as a Configuration array, then parse each record's own data
 * string into the domain type. Writes look up first: with no match they post a new record,
 * otherwise they put over the first match, and both return the domain object parsed back from the
 * service's reply. JSON parse or write failures become a ProblemDetailsException with status 500.
 * Each parse adds an SLA log entry tied to the current request context.
 */
package dk.lansabex.nsp.maternity.configuration.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.configuration.client.ClientStateIDWSClient;
import dk.lansabex.nsp.maternity.configuration.model.Configuration;
import dk.lansabex.nsp.maternity.configuration.model.v1.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.v1.DateOfBirth;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.jalrovel.clientstate._2020._12.ClientStateListResponse;
import dk.jalrovel.clientstate._2020._12.ClientStateResponse;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonAndTopic;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonTopicAndClient;
import dk.jalrovel.clientstate._2020._12.PostConfiguration;
import dk.jalrovel.clientstate._2020._12.PutConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationServiceImpl implements ConfigurationService
{
    /**
     * Prefix of checklist reference ids; an item's id is this, "_" and the checklist id, so
     * checklist id "7" gives GM_APP_STATE_TOPIC_CHECKLIST_7.
     */
    public static final String CHECKLIST_IDENTIFIER = "GM_APP_STATE_TOPIC_CHECKLIST";

    /**
     * Used as the exact reference id for the date of birth, with no suffix, so lookups match a
     * single kind of record per topic.
     */
    public static final String DATE_OF_BIRTH_IDENTIFIER = "GM_APP_STATE_TOPIC_DATE_OF_BIRTH";

	/**
	 * Named after the client class's simple name and fed only from unmarshall, so its entries time
	 * JSON parsing.
	 */
	private final SlaLogger slaLogger = new SlaLogger(ClientStateIDWSClient.class.getSimpleName());

	private final Logger LOGGER = Logger.getLogger(ConfigurationServiceImpl.class);
	
	@Autowired
	private final ClientStateIDWSClient client;

    @Autowired
    private final ObjectMapper objectMapper;

    /**
     * Both collaborators are final and set once here; the mapper is used for every domain payload
     * and every response parse.
     */
    public ConfigurationServiceImpl(ClientStateIDWSClient client, ObjectMapper objectMapper) {
		this.client = client;
        this.objectMapper = objectMapper;
    }

	@Override
	public List<String> getCheckedCheckListEntities(final String episodeOfCareId) {
		// Only the topic is set; any record whose reference id contains the checklist prefix is
		// then picked out below.
		GetAllConfigurationsByPersonAndTopic getBody = new GetAllConfigurationsByPersonAndTopic();
		getBody.setTopic(episodeOfCareId);
		ClientStateListResponse byPersonAndTopic = client.GetAllConfigurationsByPersonAndTopic(getBody);

		LOGGER.debug("getCheckedCheckListEntities() -> GetAllConfigurationsByPersonAndTopic, response was: "+ byPersonAndTopic.getData());
		try {
			// The whole response is parsed as one array; a parse failure here reaches the outer
			// catch and ends as a 500.
			Configuration[] configs = unmarshall(byPersonAndTopic.getData(), Configuration[].class);
			// contains matches every checklist item, e.g. both ..._7 and ..._12. An item whose
			// data fails to parse is printed and mapped to null, then dropped by the nonNull
			// filter, so one bad item does not fail the call. Only ids of checked items are kept.
			List<String> result = Arrays.stream(configs)
					.filter(c -> c.getClientReferenceId().contains(CHECKLIST_IDENTIFIER))
					.map(c -> {
						try {
							return unmarshall(c.getData(), CheckListItem.class);
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						return null;
					})
					.filter(Objects::nonNull)
					.filter(CheckListItem::getChecked)
					.map(CheckListItem::getId)
					.collect(Collectors.toList());
			LOGGER.debug(String.format("getCheckedCheckListEntities() -> found: %d checked items ", result.size()));
			return result;
		}
		catch (JsonProcessingException e) {
			throw handleJsonProcessingException(e);
		}

	}

    @Override
    public CheckListItem updateOrCreateCheckListItem(String episodeOfCareId, String checklistId, CheckListItem checkListItem) {
        GetAllConfigurationsByPersonTopicAndClient getBody = new GetAllConfigurationsByPersonTopicAndClient();
        // The same composite id serves both for the lookup and as the reference id of a newly
        // created record, so a later call finds that record again.
        final String identifierWithChecklistId =  CHECKLIST_IDENTIFIER + "_" + checklistId;
        getBody.setClientIdentifier(identifierWithChecklistId);
        getBody.setTopic(episodeOfCareId);
        ClientStateListResponse byTopicResponse = client.getByTopicPersonTopicAndClientReference(getBody);
		LOGGER.debug("updateOrCreateCheckListItem() -> getByTopicPersonTopicAndClientReference, response was: "+ byTopicResponse.getData());

        try {
            Configuration[] configs = unmarshall(byTopicResponse.getData(), Configuration[].class);
            // The null test covers a response whose data is JSON null, which readValue returns as
            // null.
            if(configs == null || configs.length==0){
				LOGGER.debug("Found no checklist Item with ID" + checklistId + " will create one");
				// The returned item is parsed from the record echoed in the post response, so it
				// shows what the service stored.
				PostConfiguration postBody = createPostBody(episodeOfCareId, identifierWithChecklistId, checkListItem);
				ClientStateResponse postResponse = client.postConfiguration(postBody);
				LOGGER.debug("Successfully Created Checklist: "+ postResponse.getData());
				Configuration configuration = unmarshall(postResponse.getData(), Configuration.class);
				CheckListItem result = unmarshall(configuration.getData(), CheckListItem.class);
				return result;
			}
            else {
				// Only the first match is updated; any further matches are left untouched.
				Configuration topicConfiguration = configs[0];
				PutConfiguration putBody = createPutBody(topicConfiguration, checkListItem);
				ClientStateResponse putResponse = client.putConfiguration(putBody);
				LOGGER.debug("Successfully updated Checklist item: " + putResponse.getData());
				Configuration putConfiguration = unmarshall(putResponse.getData(), Configuration.class);
				CheckListItem result = unmarshall(putConfiguration.getData(), CheckListItem.class);
				return result;
			}
        }
        catch (JsonProcessingException e){
            throw handleJsonProcessingException(e);
        }

    }

    /**
     * Logs the exception and returns a 500 ProblemDetailsException rather than throwing it, so
     * callers write throw and the compiler sees that their path ends.
     */
    private ProblemDetailsException handleJsonProcessingException(JsonProcessingException e) {
        String logMessage = "Could not parse configuration Json ";
        String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, logMessage);
        ProblemDetails problemDetails = new ProblemDetails()
                .status(500)
                .title("Json Parsing Error")
                .detail(logMessage)
                .debugging(debugMessage);
        return new ProblemDetailsException(problemDetails, e);
    }

    /**
     * Both start times are taken before parsing; if readValue throws, no SLA entry is logged for
     * that parse.
     */
    private <T> T unmarshall(String data, Class<T> clazz) throws JsonProcessingException {
        long timestamp = System.currentTimeMillis();
        long nsecTimestamp = System.nanoTime();
        T t = objectMapper.readValue(data, clazz);
        slaLogger.addSlaLog(RequestContext.getServletRequest(), nsecTimestamp, timestamp, null, RequestContext.getLogId());
        return t;
    }

    /**
     * Changes the given record in place: only its data is replaced with the serialized domain
     * object, while id, version, topic and the rest stay as read. The id also goes into the put
     * body on its own.
     */
    private PutConfiguration createPutBody(Configuration configuration, Object domainObject) throws JsonProcessingException {
        PutConfiguration putBody = new PutConfiguration();
        configuration.setData(objectMapper.writeValueAsString(domainObject));
        putBody.setId(configuration.getId());
        putBody.setData(configuration.toJsonString());
        return putBody;
    }

    /**
     * The new record has no id, version 0 and no creation time; the person identifier comes from
     * the current request's headers through Headers.
     */
    private PostConfiguration createPostBody(String episodeOfCareId, String clientIdentifier, Object data) throws JsonProcessingException {
        Configuration configuration = new Configuration();
        configuration.setClientReferenceId(clientIdentifier);
        configuration.setTopic(episodeOfCareId);
        configuration.setPersonIdentifier(Headers.getPatientIdentifier());
        PostConfiguration postEntity = new PostConfiguration();
        configuration.setData(objectMapper.writeValueAsString(data));
        postEntity.setData(configuration.toJsonString());
        return postEntity;
    }

	@Override
	public Response deleteAllState() {
		// Returns 200 with no body once the client call returns normally; anything the client
		// throws passes through.
		client.deleteAllConfigurations();
		return Response.ok().build();
	}

    @Override
    public DateOfBirth getDateOfBirth(String episodeOfCareId) {
        GetAllConfigurationsByPersonTopicAndClient getBody = new GetAllConfigurationsByPersonTopicAndClient();
        getBody.setClientIdentifier(DATE_OF_BIRTH_IDENTIFIER);
        getBody.setTopic(episodeOfCareId);
        ClientStateListResponse byTopicResponse = client.getByTopicPersonTopicAndClientReference(getBody);
        LOGGER.debug(String.format("getDateOfBirth(%s) -> getByTopicPersonTopicAndClientReference, response was: %s", episodeOfCareId, byTopicResponse.getData()));
        try {
            Configuration[] configurations = unmarshall(byTopicResponse.getData(), Configuration[].class);
            // An empty DateOfBirth is returned instead of null, so callers always get an object.
            if (configurations==null || configurations.length==0){
                LOGGER.debug("getDateOfBirth(%s) -> No previous configurations was found will retun null");
                return new DateOfBirth();
            }
            // Only the first matching record is read.
            DateOfBirth saved = unmarshall(configurations[0].getData(), DateOfBirth.class);
            // Data deleted by deleteAllConfigurations reads as JSON null: nothing saved.
            return saved != null ? saved : new DateOfBirth();
        } catch (JsonProcessingException e) {
            throw handleJsonProcessingException(e);
        }
    }

    @Override
    public DateOfBirth setDateOfBirth(String episodeOfCareId, DateOfBirth dateOfBirth) {
        GetAllConfigurationsByPersonTopicAndClient getBody = new GetAllConfigurationsByPersonTopicAndClient();
        getBody.setClientIdentifier(DATE_OF_BIRTH_IDENTIFIER);
        getBody.setTopic(episodeOfCareId);
        ClientStateListResponse byTopicResponse = client.getByTopicPersonTopicAndClientReference(getBody);

        try {
            LOGGER.debug(String.format("setDateOfBirth(%s) -> getByTopicPersonTopicAndClientReference, response was: %s ", episodeOfCareId, byTopicResponse.getData()));
            Configuration[] configurationsByTopic = unmarshall(byTopicResponse.getData(), Configuration[].class);

            // Same create-or-update flow as the checklist update, keyed by the fixed date of birth
            // reference id.
            if(configurationsByTopic == null || configurationsByTopic.length==0){
                LOGGER.debug("Found no dateOfBirth for" + episodeOfCareId + " will create one");
                PostConfiguration postBody = createPostBody(episodeOfCareId,  DATE_OF_BIRTH_IDENTIFIER, dateOfBirth);
                ClientStateResponse postResponse = client.postConfiguration(postBody);
                LOGGER.debug("Successfully Created: "+ postResponse.getData());
                Configuration configuration = unmarshall(postResponse.getData(), Configuration.class);
                return unmarshall(configuration.getData(), DateOfBirth.class);
            }
            else {
                // The first matching record is overwritten through createPutBody, keeping its id
                // and other fields.
                Configuration pdfConfiguration = configurationsByTopic[0];
                PutConfiguration  putBody = createPutBody(pdfConfiguration, dateOfBirth);
                ClientStateResponse putResponse = client.putConfiguration(putBody);
                LOGGER.debug("Successfully updated: " + putResponse.getData());
                Configuration putConfiguration = unmarshall(putResponse.getData(), Configuration.class);
                return unmarshall(putConfiguration.getData(), DateOfBirth.class);
            }
        }
        catch (JsonProcessingException e){
            throw handleJsonProcessingException(e);
        }

    }
}
