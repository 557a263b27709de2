/*
 * Wraps one CDA entry and flattens its content at construction into lists of CDAObservation,
 * CDAEncounter and CDAOrganizer wrappers, plus one CDAAct. Observations are gathered in a fixed
 * order: the direct observation, then each organizer component's observation and procedure, then a
 * direct procedure, then the direct observation's entry relationships. Lookups scan that list by
 * template id and return the first match. The unique-value getters build on that lookup and throw
 * when a mandatory observation is absent.
 */
package dk.lansabex.nsp.maternity.observationreader;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAActTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;

import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040EntryRelationship;
import org.hl7.v3.POCDMT000040Observation;

/**
 *  CDA entry representation that handles both direct observations, observations in organizers and encounters
 */
public class CDAEntry
{
  private final POCDMT000040Entry            entry;
  private final List<CDAObservation>         observations  = new ArrayList<>();
  private final List<CDAEncounter>           encounters    = new ArrayList<>();
  private final List<CDAOrganizer>           organizers    = new ArrayList<>();
  private       CDAAct                       cdaAct        = null;

  public CDAEntry(POCDMT000040Entry entry)
  {
    this.entry    = entry;
    
    // Added first, so getObservation prefers the direct observation over an organizer or
    // relationship observation with the same template.
    if (entry.getObservation() != null)
    {
      this.observations.add(new CDAObservation(entry.getObservation()));
    }
    
    if (entry.getOrganizer() != null)
    {
      for (POCDMT000040Component4 component : entry.getOrganizer().getComponents())
      {
        POCDMT000040Observation observation = component.getObservation();
        if (observation != null)
        {
          this.observations.add(new CDAObservation(observation));
        }

        // Procedures are wrapped as observations so that the same template matching finds them.
        if (component.getProcedure() != null) {
          this.observations.add(new CDAObservation(component.getProcedure()));
        }
        if (component.getEncounter() != null)
        {
          this.encounters.add(new CDAEncounter(component.getEncounter()));
        }

        // Nested organizers are kept whole; their observations are not added to this entry's
        // observation list.
        if (component.getOrganizer() != null) {
          this.organizers.add(new CDAOrganizer(component.getOrganizer()));
        }
      }
    }

    if (entry.getProcedure() != null)
    {
      this.observations.add(new CDAObservation(entry.getProcedure()));
    }

    if (entry.getObservation() != null) {
      List<POCDMT000040EntryRelationship> er = entry.getObservation().getEntryRelationships();
      // Relationship observations are appended last, so for a shared template they lose to the
      // direct, organizer and procedure observations.
      for (POCDMT000040EntryRelationship r : er) {
        this.observations.add(new CDAObservation(r.getObservation()));
      }
    }

    // The act is wrapped whatever getAct returns, and getCdaAct later filters it by template id.
    this.cdaAct = new CDAAct(entry.getAct());
  }

  public POCDMT000040Entry getEntry()
  {
    return entry;
  }

  public List<CDAObservation> getObservations()
  {
    return observations;
  }

  public List<CDAEncounter> getEncounters()
  {
    return encounters;
  }

  public List<CDAOrganizer> getOrganizers()
  {
    return organizers;
  }

  /**
   * Linear scan that keeps only the first match and ignores later ones. For example, if positions
   * 1 and 3 both match, position 1 is returned; if nothing matches, the result is null.
   */
  public CDAObservation getObservation(CDAObservationTemplateID templateId)
  {
    CDAObservation cdaObservation = null;
    for (CDAObservation observation : observations)
    {
      if (cdaObservation == null && observation.matches(templateId))
      {
        cdaObservation = observation;
      }
    }
    return cdaObservation;
  }

  /**
   * With mandatory set, a missing observation becomes an IllegalArgumentException; otherwise null
   * is returned. The two value getters below follow the same rule.
   */
  public String getUniqueUnit(CDAObservationTemplateID templateId,
      boolean mandatory)
  {
    CDAObservation obs = getObservation(templateId);
    if (mandatory && obs == null)
    {
      throw new IllegalArgumentException(
          "Could not find mandatory observation " + templateId);
    }
    return obs == null ? null : obs.getUniqueUnit();
  }

  public String getUniqueValueString(CDAObservationTemplateID templateId,
      boolean mandatory)
  {
    CDAObservation obs = getObservation(templateId);
    if (mandatory && obs == null)
    {
      throw new IllegalArgumentException(
          "Could not find mandatory observation " + templateId);
    }
    return obs == null ? null : obs.getUniqueValueString();
  }


  public Boolean getUniqueValueBoolean(CDAObservationTemplateID templateId,
                                       boolean mandatory)
  {
    CDAObservation obs = getObservation(templateId);
    if (mandatory && obs == null)
    {
      throw new IllegalArgumentException(
              "Could not find mandatory observation " + templateId);
    }
    return obs == null ? null : obs.getUniqueValueBoolean();
  }


  /**
   * Returns the act only when its template id equals the requested id string; otherwise null.
   * Because equals is called on the requested id, an act without a template id simply gives null.
   */
  public CDAAct getCdaAct(CDAActTemplateID actTemplateID) {
    if (cdaAct != null) {
      if (actTemplateID.getIdString().equals(cdaAct.getTemplateId())) {
        return cdaAct;
      }
    }
    return null;
  }

}
