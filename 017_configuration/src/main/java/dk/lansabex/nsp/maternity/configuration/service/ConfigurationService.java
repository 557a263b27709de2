/*
 * Declares a contract of per-patient operations, each keyed by a patient identifier string, over
 * checklist items and a date of birth, plus a parameterless call returning a JAX-RS Response.
 */
package dk.lansabex.nsp.maternity.configuration.service;

import dk.lansabex.nsp.maternity.configuration.model.v1.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.v1.DateOfBirth;

import java.util.List;

import javax.ws.rs.core.Response;

public interface ConfigurationService {

    List<String> getCheckedCheckListEntities(String patientId);

    CheckListItem updateOrCreateCheckListItem(String patientId, String itemId, CheckListItem item);

    Response deleteAllState();

    DateOfBirth getDateOfBirth(String patientId);

    DateOfBirth setDateOfBirth(String patientId, DateOfBirth dateOfBirth);

}
