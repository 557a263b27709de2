package dk.lansabex.nsp.maternity.jira.jaxrs.resources;

import dk.lansabex.nsp.maternity.jira.jaxrs.model.requests.CreateIssueBody;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.responses.GetCommentsById;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.responses.GetProjectById;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.responses.SearchByQuery;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 This interface represents passing information to the Jira API
 */

@Path("/rest/api/2") //this path is used by both queries and POST requests
public interface JiraResource {
    //creating an issue requires:
    //It has to be POST method
    //It has to be on an /issue endpoint
    // It has to Produce & consume json
    @POST
    @Path("/issue")
    @Produces("application/json")
    @Consumes("application/json")
    CreateResponse createJiraIssue(CreateIssueBody body);

    @PUT
    @Path("/issue/{issueId}")
    @Consumes("application/json")
    Response markAllCommentsAsRead(@PathParam("issueId") String issueId, CreateIssueBody createSupportIssueBody);

    @GET
    @Path("/project/{projectId}")
    @Produces("application/json")
    @Consumes("application/json")
    GetProjectById getIssueTypes(@PathParam("projectId") String projectId);

    @GET
    @Path("/search")
    @Produces("application/json")
    @Consumes("application/json")
    SearchByQuery getByQuery(@QueryParam("jql") String jql);

    @GET
    @Path("/issue/{issueId}/comment")
    @Produces("application/json")
    @Consumes("application/json")
    GetCommentsById getCommentsById(@PathParam("issueId") String issueId);


}
