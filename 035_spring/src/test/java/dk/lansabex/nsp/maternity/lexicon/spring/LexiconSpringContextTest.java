/*
 * Runs the listener's contextInitialized against a MockServletContext, then takes the
 * LexiconService bean from the context it stored and queries it directly, without the REST
 * resource. The context is built once for all tests, and queries change nothing, so the tests do
 * not depend on their order. Titles are compared as lists, so the order of TestArticles.articles
 * is part of every expected value.
 */
package dk.lansabex.nsp.maternity.lexicon.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dk.lansabex.nsp.maternity.lexicon.exceptions.IllegalParameterValueException;
import dk.lansabex.nsp.maternity.lexicon.model.Post;
import dk.lansabex.nsp.maternity.lexicon.service.LexiconService;
import dk.lansabex.nsp.maternity.lexicon.service.TestArticles;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockServletContext;

/**
 * The lexicon service as a facade deployment starts it (035's SpringContext with the lexicon
 * configuration built, 034's), answering queries from the test articles.
 */
class LexiconSpringContextTest {

    private static LexiconService lexicon;

    @BeforeAll
    static void start() {
        MockServletContext servletContext = new MockServletContext();
        // The listener stores the context in the servlet context, and the cast on the next line
        // expects an ApplicationContext under that attribute.
        new SpringContext().contextInitialized(new ServletContextEvent(servletContext));
        lexicon = ((ApplicationContext) servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_LEXICON_SERVICE"))
                .getBean(LexiconService.class);
    }

    /**
     * Keeps only the titles of the matching posts, in catalogue order.
     */
    private static List<String> titles(Integer version, String query, List<String> codes, List<String> categories, String language)
            throws Exception {
        return lexicon.query(version, query, codes, categories, language).getPosts().stream().map(Post::getTitle).collect(Collectors.toList());
    }

    @Test
    void aQueryWithoutFiltersGivesTheWholeCatalogue() throws Exception {
        assertEquals(List.of("Fosterudvikling", "Fostervandsprøve"), titles(null, null, null, null, null));
        // Categories are the full list whatever the filters keep, here 3, and an explicit version
        // 1 and "da" pass the checks.
        assertEquals(3, lexicon.query(1, null, null, null, "da").getCategories().size());
        assertEquals(3, lexicon.getCategories().size());
    }

    @Test
    void eachFilterKeepsTheArticlesThatMatchIt() throws Exception {
        // Taken by index, so reordering TestArticles.categories changes which categories these
        // tests filter by.
        String birth = TestArticles.categories.get(1).getId();
        String unrest = TestArticles.categories.get(2).getId();

        // The query is upper case, yet it matches, because the stub lowercases both sides with
        // Locale.ROOT.
        assertEquals(List.of("Fostervandsprøve"), titles(null, "NÅL", null, null, null));
        // Finds nothing because the stub replaces HTML tags with spaces before searching, so tag
        // names are not searched.
        assertEquals(List.of(), titles(null, "iframe", null, null, null));
        assertEquals(List.of("Fosterudvikling"), titles(null, null, List.of("Information"), null, null));
        // Both articles are in this category, so the filter keeps them both.
        assertEquals(List.of("Fosterudvikling", "Fostervandsprøve"), titles(null, null, null, List.of(birth), null));
        assertEquals(List.of("Fostervandsprøve"), titles(1, null, List.of("Foster"), List.of(unrest), "da"));
        // Filters combine with AND: the text matches only Fostervandsprøve, and the tag matches
        // only Fosterudvikling, so nothing is left.
        assertEquals(List.of(), titles(null, "nål", List.of("Information"), null, null));
    }

    @Test
    void anUnknownVersionLanguageOrCategoryIsAnIllegalParameterValue() {
        // Each call breaks a single check: version 2 instead of 1, language "en" instead of "da",
        // and a category id absent from TestArticles.
        assertThrows(IllegalParameterValueException.class, () -> lexicon.query(2, null, null, null, null));
        assertThrows(IllegalParameterValueException.class, () -> lexicon.query(null, null, null, null, "en"));
        assertThrows(IllegalParameterValueException.class, () -> lexicon.query(null, null, null, List.of("no-such-category"), null));
    }
}
