package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The fields of a support issue as Jira answers them: the fields it was created with plus its
 * creation time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueFields extends IssueFieldsGetSupport {
}
