/*
 * Reads and replaces the care plan of an episode of care, with each call carrying loginSor and
 * patientId. Only update takes a version, and it also declares MergeConflictException besides the
 * not-found and blocked cases.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.MergeConflictException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;

/**
 * The care plan of an episode of care.
 */
public interface CarePlanService {

    CarePlan get(String episodeOfCareId, String loginSor, String patientId)
            throws ResourceNotFoundException, DataBlockedException;

    CarePlan update(String id, String version, CarePlan carePlan, String loginSor, String patientId)
            throws ResourceNotFoundException, DataBlockedException, MergeConflictException;
}
