/*
 * Indexes a CDA body's components at construction. Each top-level component, and each section
 * component directly inside it, is stored under every section template id it carries. Observations
 * from entry organizers are stored under the code of their enclosing section. Queries look up
 * these multi-valued maps by the string of a template-id or section-code constant.
 */
package dk.lansabex.nsp.maternity.observationreader;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASectionCode;
import dk.lansabex.nsp.maternity.collections.MapWrapper;

import java.util.Collection;
import java.util.List;

import org.hl7.v3.CE;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Component5;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Organizer;

/**
 * Contains the observations of a CDA document
 */
public class CDAObservationReader
{
  /**
   * One template id can map to several components; getOptionalSingleComponent treats that case as
   * an error.
   */
  private final MapWrapper<String, CDAComponent>   templateId2CDAComponentMap = MapWrapper.stringToComponentMapWrapper();
  private       MapWrapper<String, CDAObservation> code2EntriesMap            = MapWrapper.stringToObservationMapWrapper();


  public CDAObservationReader(List<POCDMT000040Component3> components) {
    for (POCDMT000040Component3 component : components)
    {
      final CDAComponent cdaComponent = new CDAComponent(component);
      for (String sectionTemplate : cdaComponent.getSectionTemplates()) {
        templateId2CDAComponentMap.put(sectionTemplate, cdaComponent);
      }


      // Only entries holding an organizer feed code2EntriesMap; an entry's direct observation is
      // not indexed by code.
      for (POCDMT000040Entry entry : component.getSection().getEntries()) {
        POCDMT000040Organizer organizer = entry.getOrganizer();
        if (organizer != null && organizer.getComponents() != null) {
          List<POCDMT000040Component4> organizerComponents = organizer.getComponents();

          // Every component of the organizer is filed under the enclosing section's code; when the
          // section has no code, nothing from it is indexed.
          CE sectionCode = component.getSection().getCode();
          for (POCDMT000040Component4 c : organizerComponents) {
            if (sectionCode != null) {
              // Wraps whatever getObservation returns for each component, whether or not that
              // component carries an observation.
              CDAObservation observation = new CDAObservation(c.getObservation());
              code2EntriesMap.put(sectionCode.getCode(), observation);
            }
          }
        }
      }

      // The section may also contain components with specific sections
      for (POCDMT000040Component5 sc : component.getSection().getComponents()) {
        // Only one level of nesting is indexed, and the inner sections' entries are not added to
        // code2EntriesMap.
        CDAComponent innerCdaComponent = new CDAComponent(sc);
        for (String sectionTemplate : innerCdaComponent.getSectionTemplates()) {
          templateId2CDAComponentMap.put(sectionTemplate, innerCdaComponent);
        }
      }
    }
  }

  /**
   * Returns null when no component has the id and the component when exactly one does; two or more
   * raise IllegalStateException.
   */
  public CDAComponent getOptionalSingleComponent(CDAComponentTemplateID cdaComponentTemplateID) {
    Collection<CDAComponent> cdaComponents = templateId2CDAComponentMap.get(cdaComponentTemplateID.getIdString());
    if (cdaComponents.isEmpty())
    {
      return null;
    }
    if (cdaComponents.size() == 1)
    {
      return cdaComponents.iterator().next();
    }
    throw new IllegalStateException("CDA document contained multiple components with the template id " + cdaComponentTemplateID.getIdString());
  }

  public Collection<CDAComponent> getComponents(CDAComponentTemplateID cdaComponentTemplateID) {
    return templateId2CDAComponentMap.get(cdaComponentTemplateID.getIdString());
  }

  public List<CDAObservation> getEntriesByCode(CDASectionCode measurementResults)
  {
    // Gathers organizer observations from all sections carrying the given code, across every
    // component.
    return code2EntriesMap.get(measurementResults.getCode());
  }

}
