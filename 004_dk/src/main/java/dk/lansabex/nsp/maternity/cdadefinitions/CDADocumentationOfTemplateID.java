/*
 * Holds the template id that getEpisodeOfCareIdentifier compares with the roots of each service
 * event's template ids.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDADocumentationOfTemplateID {
    
     EpisodeOfCare ("1.2.208.184.10.1.12")
    ;

    
    private CDADocumentationOfTemplateID(String templateId) {
        this.templateId = templateId;
    }
    
    private final String templateId;

    
    public String getTemplateId() {
		return templateId;
	}
}
