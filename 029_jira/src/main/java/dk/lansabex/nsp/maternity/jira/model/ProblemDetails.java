package dk.lansabex.nsp.maternity.jira.model;

/**
 * The problem body of the feedback and support APIs' error answers, as the APIs document it: the
 * facade's problem details.
 */
public class ProblemDetails extends dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails {
}
