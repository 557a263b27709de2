/*
 * Feedback carrying a UUID identifier, with chainable setters for building one in a single
 * expression.
 */
package dk.lansabex.nsp.maternity.jira.model;

import java.util.UUID;

public class FeedbackResponse extends Feedback {

    private UUID identifier;

    public UUID getIdentifier() {
        return identifier;
    }
    public void setIdentifier(UUID identifier) {
        this.identifier = identifier;
    }

    /**
     * Each fluent method changes this instance and returns it rather than a copy.
     */
    public FeedbackResponse rating(Integer rating){
        super.setRating(rating);
        return this;
    }

    public FeedbackResponse comment(String comment){
        super.setComment(comment);
        return this;
    }

    /**
     * Has the same effect as setIdentifier, and a null is stored as given.
     */
    public FeedbackResponse id(UUID id){
        this.identifier= id;
        return this;
    }
}
