/*
 * Declares a catalogue lookup filtered by optional parameters, plus a plain category listing.
 */
package dk.lansabex.nsp.maternity.lexicon.service;

import dk.lansabex.nsp.maternity.lexicon.exceptions.IllegalParameterValueException;
import dk.lansabex.nsp.maternity.lexicon.exceptions.NoConnectionToServiceException;
import dk.lansabex.nsp.maternity.lexicon.model.Catalogue;
import dk.lansabex.nsp.maternity.lexicon.model.Category;

import java.util.List;

import org.springframework.lang.Nullable;

public interface LexiconService {

    /**
     * Any argument may be null; callers must handle both checked exceptions, one for an
     * unreachable service and one for a rejected parameter value.
     */
    Catalogue query(@Nullable Integer version, @Nullable String query, @Nullable List<String> codes, @Nullable List<String> categories, @Nullable String language) throws NoConnectionToServiceException, IllegalParameterValueException;

    /**
     * Unlike query, declares no checked exceptions.
     */
    List<Category> getCategories();
}
