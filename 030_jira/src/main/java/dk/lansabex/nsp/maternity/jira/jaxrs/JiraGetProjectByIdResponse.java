/*
 * Deserializes a project lookup response, ignoring unknown JSON properties. It keeps the project's
 * issue types along with the subset that shouldBeShownInApp accepts.
 */
package dk.lansabex.nsp.maternity.jira.jaxrs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.lansabex.nsp.maternity.jira.model.IssueType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraGetProjectByIdResponse {
    private List<IssueType> issueTypes = new ArrayList<>();
    private List<IssueType> toBeDisplayed = new ArrayList<>();

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }

    /**
     * The subset is computed only here. Later changes to the list returned by getIssueTypes do not
     * update getSupportCategories, and before this setter runs that list stays empty.
     */
    public void setIssueTypes(List<IssueType> issueTypes) {
        this.issueTypes = issueTypes;
        // Keep only the issue types meant to be offered as support categories in the app
        toBeDisplayed = issueTypes.stream().filter(IssueType::shouldBeShownInApp).collect(Collectors.toList());
    }

    public List<IssueType> getSupportCategories() {
        return toBeDisplayed;
    }
}
