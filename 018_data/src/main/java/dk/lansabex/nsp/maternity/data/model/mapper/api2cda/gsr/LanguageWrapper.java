/*
 * Converts a LanguageSection into a CDA language component carrying the translator need,
 * translation language, nationality and additional information, then hands it to the inherited
 * replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class LanguageWrapper extends VersionedComponentWrapper {

    public LanguageWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardLanguageSection.getIdString());
    }

    public void insertComponent(final LanguageSection language, final Instant editedTime, final ServiceActor newAuthor) {
        // Both stay null when no translation requirements exist; the language is derived after the
        // need because it depends on it.
        Boolean needsTranslator = null;
        String translationLanguage = null;
        if (language.getTranslationRequirements() != null) {
            needsTranslator = getNeedsTranslator(language);
            translationLanguage = getTranslatorLanguage(needsTranslator, language);
        }

        final POCDMT000040Component3 refComponent = mapper.createLanguageComponent(editedTime,
                newAuthor,
                needsTranslator,
                translationLanguage, language.getNationality(),
                language.getAdditionalInformations()
        );
        replaceComponent(refComponent);
    }

    private Boolean getNeedsTranslator(final LanguageSection language) {
        // Three-valued: a missing answer stays null, TRUE gives true and any other value gives
        // false.
        return language.getTranslationRequirements().getNeedsTranslation() == null ? null : YesNoEnum.TRUE.equals(language.getTranslationRequirements().getNeedsTranslation());
    }

    private String getTranslatorLanguage(final Boolean needsTranslator, final LanguageSection language) {
        // The language is kept only when a translator is needed, so a language given alongside a
        // false or unknown need is dropped.
        if (needsTranslator != null && needsTranslator) {
            return language.getTranslationRequirements().getLanguage();
        }
        return null;
    }
}
