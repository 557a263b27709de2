/*
 * Wraps either a CDA body section or a single entry observation found in one, and at most one of
 * the two is set. The public constructors take the section from a body component or a nested
 * component. getComponent builds the observation-only form through the private constructor.
 * Lookups by template id root check direct subsections first and then entries via CDAEntry. The
 * section accessors return an empty list or null when no section is present.
 */
package dk.lansabex.nsp.maternity.observationreader;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component5;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Section;

/**
 * A section of a CDA body, or an observation found in one.
 */
public class CDAComponent {
    private final POCDMT000040Section section;
    private final CDAObservation observation;

    public CDAComponent(POCDMT000040Component3 component) {
        this(component.getSection(), null);
    }

    public CDAComponent(POCDMT000040Component5 component) {
        this(component.getSection(), null);
    }

    private CDAComponent(POCDMT000040Section section, CDAObservation observation) {
        this.section = section;
        this.observation = observation;
    }

    public POCDMT000040Section getSection() {
        return section;
    }

    public CDAObservation getObservation() {
        return observation;
    }

    /**
     * Roots of the section's template ids, in document order; an empty list when there is no
     * section, as in an observation-only wrapper.
     */
    public List<String> getSectionTemplates() {
        if (section == null) {
            return new ArrayList<>();
        }
        return section.getTemplateIds().stream().map(II::getRoot).collect(Collectors.toList());
    }

    /**
     * The first subsection with the template, else the first entry observation with it, or null.
     */
    public CDAComponent getComponent(CDAObservationTemplateID templateId) {
        if (section == null) {
            return null;
        }
        // Only direct subsections are searched, not deeper levels, and entry observations are
        // tried only after no subsection matched.
        for (POCDMT000040Component5 sub : section.getComponents()) {
            CDAComponent component = new CDAComponent(sub);
            if (component.getSectionTemplates().contains(templateId.getIdString())) {
                return component;
            }
        }
        for (POCDMT000040Entry entry : section.getEntries()) {
            // CDAEntry chooses the matching observation within one entry, and the first entry
            // giving a non-null result wins.
            CDAObservation found = new CDAEntry(entry).getObservation(templateId);
            if (found != null) {
                // The result has no section, so its section accessors give empty lists or null,
                // while getStringValue reads the observation.
                return new CDAComponent(null, found);
            }
        }
        return null;
    }

    /**
     * The entries of the section, each read as a CDAEntry.
     */
    public List<CDAEntry> getEntries() {
        if (section == null) {
            return new ArrayList<>();
        }
        return section.getEntries().stream().map(CDAEntry::new).collect(Collectors.toList());
    }

    public String getTitle() {
        if (section == null || section.getTitle() == null) {
            return null;
        }
        // Only the plain text pieces of the title's mixed content are joined, and other content is
        // skipped; a title with no text yields null rather than an empty string.
        StringBuilder sb = new StringBuilder();
        for (Serializable s : section.getTitle().getContent()) {
            if (s instanceof String) {
                sb.append((String) s);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * The string value of a wrapped observation; null for a section.
     */
    public String getStringValue() {
        return observation != null ? observation.getStringValue() : null;
    }
}
