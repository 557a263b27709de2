package dk.lansabex.nsp.maternity.feedback.model;

/**
 * The problem body of the feedback API's error answers, as the API documents it: the facade's
 * problem details.
 */
public class ProblemDetails extends dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails {
}
