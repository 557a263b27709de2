/*
 * Declares the JAX-RS contract for creating an issue: a POST of a JSON body to /rest/api/2/issue
 * whose JSON reply is read into a CreateResponse. A client proxy built from this interface makes
 * the call.
 */
package dk.lansabex.nsp.maternity.feedback.jaxrs.resources;

import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.jira.CreateIssueBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/rest/api/2")
public interface JiraResource {

    
    @POST
    @Path("/issue")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    CreateResponse createJiraIssue(CreateIssueBody payload);

}
