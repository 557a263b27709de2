package dk.lansabex.nsp.maternity.lexicon.service;

import dk.lansabex.nsp.maternity.lexicon.exceptions.IllegalParameterValueException;
import dk.lansabex.nsp.maternity.lexicon.model.Catalogue;
import dk.lansabex.nsp.maternity.lexicon.model.Category;
import dk.lansabex.nsp.maternity.lexicon.model.Post;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The lexicon answered from the articles of {@link TestArticles}: one catalogue version (1) in one
 * language (Danish, "da"). A query keeps the articles that match every filter given: the text
 * (found in the title, excerpt or the sections' titles and text, ignoring case and HTML), the codes
 * (the article has one of these tags) and the categories (the article is in one of these category
 * ids). Another version or language, or an unknown category id, is an illegal parameter value.
 */
public class LexiconServiceStub implements LexiconService {

  public static final int VERSION = 1;
  public static final String LANGUAGE = "da";

  @Override
  public Catalogue query(Integer version, String query, List<String> codes, List<String> categories, String language)
      throws IllegalParameterValueException {
    if (version != null && version != VERSION) {
      throw new IllegalParameterValueException("version " + version + " does not exist");
    }
    if (language != null && !LANGUAGE.equalsIgnoreCase(language)) {
      throw new IllegalParameterValueException("language " + language + " is not offered");
    }
    if (categories != null) {
      for (String category : categories) {
        if (TestArticles.categories.stream().noneMatch(c -> c.getId().equals(category))) {
          throw new IllegalParameterValueException("category " + category + " does not exist");
        }
      }
    }
    List<Post> posts = TestArticles.articles.stream()
        .filter(post -> query == null || query.isBlank() || text(post).contains(query.toLowerCase(Locale.ROOT)))
        .filter(post -> codes == null || codes.isEmpty() || post.getTags().stream().anyMatch(codes::contains))
        .filter(post -> categories == null || categories.isEmpty() || post.getCategories().stream().anyMatch(categories::contains))
        .collect(Collectors.toList());
    return new Catalogue().version(VERSION).categories(TestArticles.categories).tags(TestArticles.tags).posts(posts);
  }

  @Override
  public List<Category> getCategories() {
    return TestArticles.categories;
  }

  private static String text(Post post) {
    StringBuilder text = new StringBuilder(post.getTitle()).append('\n').append(post.getExcerpt());
    post.getContent().forEach(c -> text.append('\n').append(c.getTitle()).append('\n').append(c.getContent().replaceAll("<[^>]*>", " ")));
    return text.toString().toLowerCase(Locale.ROOT);
  }
}
