/*
 * JAX-RS resource under /configuration/v1 that passes each checklist, date-of-birth and
 * state-reset call straight to a ConfigurationService. The JAX-RS runtime creates the instance, so
 * the Spring-managed service is wired in afterwards from a Spring context that the web application
 * stores in the servlet context.
 */
package dk.lansabex.nsp.maternity.configuration.api;

import dk.lansabex.nsp.maternity.configuration.api.v1.ConfigurationApi;
import dk.lansabex.nsp.maternity.configuration.model.v1.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.v1.DateOfBirth;
import dk.lansabex.nsp.maternity.configuration.service.ConfigurationService;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Path("/configuration/v1")
public class ConfigurationApiImpl implements ConfigurationApi {
    private final static Logger LOGGER = Logger.getLogger(ConfigurationApiImpl.class);

    /**
     * Injected by JAX-RS before the PostConstruct method runs, which reads the Spring context from
     * it.
     */
    @Context
    ServletContext servletContext;

    /**
     * Filled only by the explicit autowireBean call below, after construction.
     */
    @Autowired
    private ConfigurationService service;

    @PostConstruct
    private void injectSpringDependencies() {
        Object o = servletContext.getAttribute("APPLICATION_CONTEXT_WEB_FACADE");
        // instanceof is false for null too, so a missing attribute skips injection and leaves
        // service unset.
        if (o instanceof ClassPathXmlApplicationContext)
            ((ClassPathXmlApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
    }

    @Override
    public void deleteAllState() {
        service.deleteAllState();
    }

    @Override
    public List<String> getCheckedCheckListEntities(String xEpisodeOfCareIdentifier) {
        return service.getCheckedCheckListEntities(xEpisodeOfCareIdentifier);
    }

    @Override
    public CheckListItem updateOrCreateCheckListItem(String xEpisodeOfCareIdentifier, String checklistId, CheckListItem checkListItem) {
        return service.updateOrCreateCheckListItem(xEpisodeOfCareIdentifier, checklistId, checkListItem);
    }

    @Override
    public DateOfBirth getDateOfBirth(String xEpisodeOfCareIdentifier) {
        return service.getDateOfBirth(xEpisodeOfCareIdentifier);
    }

    @Override
    public DateOfBirth updateDateOfBirth(String xEpisodeOfCareIdentifier, DateOfBirth dateOfBirth) {
        // Update maps to the service's setter, and the service's result is returned unchanged.
        return service.setDateOfBirth(xEpisodeOfCareIdentifier, dateOfBirth);
    }
}
