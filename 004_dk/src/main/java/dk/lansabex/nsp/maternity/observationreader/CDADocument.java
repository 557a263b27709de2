/*
 * Finds sections in a ClinicalDocument's structured body by template id root and returns them
 * wrapped as CDAComponent, so callers can descend further with its lookups. The search covers only
 * top-level body sections and their direct subsections.
 */
package dk.lansabex.nsp.maternity.observationreader;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component5;

/**
 * The sections of a CDA document's structured body.
 */
public class CDADocument {
    private final ClinicalDocument document;

    public CDADocument(ClinicalDocument document) {
        this.document = document;
    }

    /**
     * The first body section with the template, looking one level into subsections; or null.
     */
    public CDAComponent getComponent(CDAComponentTemplateID templateId) {
        // A document without a component or without a structured body has no sections to search,
        // so the lookup returns null instead of failing.
        if (document.getComponent() == null || document.getComponent().getStructuredBody() == null) {
            return null;
        }
        for (POCDMT000040Component3 component : document.getComponent().getStructuredBody().getComponents()) {
            CDAComponent cdaComponent = new CDAComponent(component);
            if (cdaComponent.getSectionTemplates().contains(templateId.getIdString())) {
                return cdaComponent;
            }
            // Each top-level section is checked before its own subsections, and those before the
            // next top-level section, so the earliest match in body order wins.
            if (component.getSection() != null) {
                for (POCDMT000040Component5 sub : component.getSection().getComponents()) {
                    CDAComponent inner = new CDAComponent(sub);
                    if (inner.getSectionTemplates().contains(templateId.getIdString())) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }
}
