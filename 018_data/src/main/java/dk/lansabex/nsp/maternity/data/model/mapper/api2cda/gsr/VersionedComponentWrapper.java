/*
 * Base for the section wrappers. It holds the target clinical document, the template ID that
 * identifies the wrapper's section, and an optional parent template ID. It offers
 * replace-or-append operations that edit the document's structured body in place. Subclasses build
 * a component through the protected mapper and then call a replaceComponent overload, chosen by
 * the type of component passed.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.gsr.GSRClinicalDocumentMapper;

import java.util.List;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component5;

public class VersionedComponentWrapper {

    private final ClinicalDocument clinicalDocument;
    private final String templateId;
    /**
     * Null when the two-argument constructor is used; only the Component5 overload reads it.
     */
    private final String parentTemplateId;
    /**
     * Each wrapper instance creates its own mapper, and subclasses use it to build their
     * components.
     */
    protected GSRClinicalDocumentMapper mapper = new GSRClinicalDocumentMapper();

    public VersionedComponentWrapper(ClinicalDocument clinicalDocument, String templateId) {
        this.clinicalDocument = clinicalDocument;
        this.templateId = templateId;
        this.parentTemplateId = null;
    }

    public VersionedComponentWrapper(ClinicalDocument clinicalDocument, String templateId, String parentTemplateId) {
        this.clinicalDocument = clinicalDocument;
        this.templateId = templateId;
        this.parentTemplateId = parentTemplateId;
    }

    /**
     * Scans top-level sections in order and replaces the first one whose section carries a
     * template ID with a root equal to templateId. Later matches are left as they are. If none
     * match, the new component is appended at the end, so two calls with the same template yield
     * one section, not two.
     */
    protected void replaceComponent(POCDMT000040Component3 newComponent) {
        // The list is changed in place, so the caller's document object is updated directly.
        List<POCDMT000040Component3> components = clinicalDocument.getComponent().getStructuredBody().getComponents();
        boolean foundExisting = false;
        for (int i = 0; i < components.size(); i++) {
            POCDMT000040Component3 oldComponent = components.get(i);
            boolean match = oldComponent.getSection().getTemplateIds().stream().anyMatch(id -> id.getRoot().equals(templateId));
            if (match) {
                components.set(i, newComponent);
                foundExisting = true;
                break;
            }
        }
        if (!foundExisting) {
            components.add(newComponent);
        }
    }

    // Replaces or appends the subsection inside the first section matching parentTemplateId
    protected void replaceComponent(POCDMT000040Component5 newComponent) {
        List<POCDMT000040Component3> components = clinicalDocument.getComponent().getStructuredBody().getComponents();
        boolean foundExisting = false;
        for (int i = 0; i < components.size(); i++) {
            POCDMT000040Component3 oldComponent = components.get(i);
            // Matches the enclosing section by parentTemplateId rather than templateId. The inner
            // loop below then applies the same first-match-replace rule to its subsections.
            boolean match = oldComponent.getSection().getTemplateIds().stream().anyMatch(id -> id.getRoot().equals(parentTemplateId));
            if (match) {
                List<POCDMT000040Component5> innerComponents = oldComponent.getSection().getComponents();
                for (int j = 0; j < innerComponents.size(); j++) {
                    POCDMT000040Component5 oldInnerComponent = innerComponents.get(j);
                    boolean innerMatch = oldInnerComponent.getSection().getTemplateIds().stream().anyMatch(id -> id.getRoot().equals(templateId));
                    if (innerMatch) {
                        innerComponents.set(j, newComponent);
                        foundExisting = true;
                        break;
                    }
                }
                // Only the first matching parent is changed. When no parent section matches, the
                // new subsection is added nowhere and the document is left as it was.
                if (!foundExisting) {
                    innerComponents.add(newComponent);
                }
                break;
            }
        }
    }
}
