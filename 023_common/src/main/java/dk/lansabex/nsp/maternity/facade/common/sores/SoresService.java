/*
 * Calls the SOR web service over HTTP for three kinds of lookup: by SOR id, by entity name and by
 * provider identifier. Each public method builds a request object and serializes it to a UTF-8
 * JSON body. It then posts the body to the configured SORES URL through getHttpPost and
 * httpExecute and hands the response text to the matching SoresDTOMapper method. One HttpClient,
 * built in the constructor, serves every call.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.core.JsonProcessingException;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class SoresService {

    private static final Logger LOGGER = Logger.getLogger(SoresService.class);
    private final SlaLogger slaLogger = new SlaLogger(SoresService.class.getName());
    HttpClient httpClient;
    private final AppConfiguration appConfiguration;

    public SoresService(AppConfiguration appConfiguration) throws IOException {
        this.appConfiguration = appConfiguration;

        // useSystemProperties makes the client honour JVM settings such as proxy and TLS
        // properties.
        httpClient = HttpClientBuilder.create().useSystemProperties().build();
    }

    public SorEntity GetSorEntity(String sorId) throws IOException {
        // A null id returns early, before any HTTP call.
        if (sorId == null) {
            LOGGER.debug("Lookup SOR entity for null code");
            return null;
        }
        List<SorEntity> sorEntities = GetSorEntity(Collections.singletonList(sorId));
        // Returns the first mapped entity, or null when the response held none; any extra entities
        // are ignored.
        return sorEntities != null && !sorEntities.isEmpty() ? sorEntities.get(0) : null;
    }

    /**
     * Looks up SOR entities by their SOR ids.
     *
     * @param sorIds List of SOR ids
     * @return the SOR entities found, or null if sorIds is null
     */
    public List<SorEntity> GetSorEntity(List<String> sorIds) throws IOException {

        LOGGER.debug("BRSGetSorEntity(" + sorIds + ")");
        // Null ids return null without contacting the service; an empty list is still sent.
        if (sorIds == null) {
            return null;
        }

        StringEntity stringEntity;
        stringEntity = generateGetSorEntityRequest(sorIds);
        HttpPost postMethod = getHttpPost(stringEntity);
        String jsonResponse = httpExecute(postMethod);
        List<SorEntity> sorEntities = SoresDTOMapper.mapGetSorEntityResponse(jsonResponse);

        LOGGER.debug("Found SOR entities " + sorEntities);

        return sorEntities;
    }

    private StringEntity generateGetSorEntityRequest(List<String> sorIds) throws JsonProcessingException {
        if (sorIds == null) {
            return null;
        }
        RequestGetSorEntity postBody = new RequestGetSorEntity(sorIds);

        return new StringEntity(postBody.toJsonString(), StandardCharsets.UTF_8);
    }

    private HttpPost getHttpPost(StringEntity postBody) {
        // Every operation posts to the same URL; only the JSON body tells the requests apart.
        HttpPost postMethod = new HttpPost(appConfiguration.getSoresUrl());
        postMethod.addHeader("Content-Type", "application/json; charset=utf-8");

        postMethod.addHeader("Accept", "application/json");

        postMethod.setEntity(postBody);
        return postMethod;
    }

    private String httpExecute(HttpPost postMethod) throws IOException {
        // Start times are taken just before execute and handed to the SLA logger right after it
        // returns, before the body is read.
        long nanos = System.nanoTime();
        long millis = System.currentTimeMillis();
        HttpResponse response = httpClient.execute(postMethod);
        slaLogger.addSlaLog(RequestContext.getServletRequest(), nanos, millis, null, RequestContext.getLogId(), "httpExecute");
        String statusCode = Integer.toString(response.getStatusLine().getStatusCode());
        // Any status outside 2xx, e.g. 404 or 500, fails the call. The body is consumed first so
        // the connection can go back to the client's pool.
        if (!statusCode.startsWith("2")) {
            EntityUtils.consume(response.getEntity());
            // This is unchecked, so it is not one of the IOExceptions the callers declare.
            throw new RuntimeException("SoresService lookup failed with status " + statusCode);
        }
        HttpEntity entity = response.getEntity();
        // UTF-8 is used only when the response declares no charset.
        return EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    public ReponseLookUp sorLookupGet(String entityName, String cvr) throws IOException {

        LOGGER.debug("sorLookupGet(" + entityName + ", " + cvr + ")");

        // No entity type names are added, so the request carries an empty entityTypeNames array.
        StringEntity postBody = generateEntityNameLookUpRequest(entityName, cvr);

        HttpPost postMethod = getHttpPost(postBody);
        String jsonResponse = httpExecute(postMethod);

        ReponseLookUp reponseLookUp = SoresDTOMapper.mapEntityNameLookUpResponse(entityName, jsonResponse);

        LOGGER.debug("Found SOR entities " + (reponseLookUp.entities == null ? null : reponseLookUp.entities));

        return reponseLookUp;
    }

    private StringEntity generateEntityNameLookUpRequest(String entityName, String cvr) throws JsonProcessingException {
        RequestEntityNameLookup postBody = generateEntityNameLookupRequest(entityName, cvr);
        return new StringEntity(postBody.toJsonString(), StandardCharsets.UTF_8);
    }

    private RequestEntityNameLookup generateEntityNameLookupRequest(String entityName, String cvr) {
        RequestEntityNameLookup postBody = new RequestEntityNameLookup();
        postBody.setMatchEntityName(entityName);
        postBody.setCvr(cvr);
        return postBody;
    }


    public List<SorEntity> lookupByYdernummer(String generalPractitionerIdentifier) throws IOException {

        LOGGER.debug("lookupByYdernummer(" + generalPractitionerIdentifier + ")");
        // The single identifier is wrapped in a one-element list, since the request type takes a
        // list of provider ids.
        RequestGetSorEntityByProvider requestGetSorEntityByProvider = new RequestGetSorEntityByProvider(Collections.singletonList(generalPractitionerIdentifier));
        StringEntity stringEntity = new StringEntity(requestGetSorEntityByProvider.toJsonString(), StandardCharsets.UTF_8);
        HttpPost postMethod = getHttpPost(stringEntity);
        String jsonResponse = httpExecute(postMethod);
        // Entities from all returned lists are merged, so one identifier can yield several
        // entities, or none.
        List<SorEntity> sorEntities = SoresDTOMapper.mapGetSorEntityByProviderResponse(jsonResponse);

        LOGGER.debug("Found SOR entities " + sorEntities);

        return sorEntities;
    }
}
