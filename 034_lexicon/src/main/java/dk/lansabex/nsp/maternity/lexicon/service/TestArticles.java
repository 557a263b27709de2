/*
 * Holds a fixed in-memory set of sample lexicon data: a list of categories, a list of tag names
 * and a list of posts, each built with fluent setters. Posts link to categories only by copying
 * the id string of an entry in the categories list. Java runs static initializers in textual
 * order, so categories must be declared above articles for those lookups to succeed. Every id
 * comes from UUID.randomUUID() and every date from LocalDateTime.now() when the class is
 * initialized, so the values change on each JVM start but stay the same within one run. Every list
 * comes from Arrays.asList, so each one is fixed-size.
 */
package dk.lansabex.nsp.maternity.lexicon.service;

import dk.lansabex.nsp.maternity.lexicon.model.Category;
import dk.lansabex.nsp.maternity.lexicon.model.Post;
import dk.lansabex.nsp.maternity.lexicon.model.PostContent;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Has only public static fields and no methods, so all of its data is built once, when the class
 * is first used.
 */
public class TestArticles {

  /**
   * Three categories sit at index 0 (Amning), 1 (Fødsel) and 2 (Uro), and the articles refer to
   * them by these positions. Reordering the entries silently moves posts to other categories, and
   * leaving fewer than three makes categories.get(2) throw IndexOutOfBoundsException during class
   * initialization. count is the literal 4 on each entry and is not computed from articles, which
   * refer only to indices 1 and 2. The field is not final, so reassigning it later does not change
   * the category ids already copied into the posts.
   */
  public static List<Category> categories = Arrays.asList(
      new Category().id(UUID.randomUUID().toString()).count(4)
          .imageUrl("https://files.example/index.php/s/category-1/download").name("Amning")
          .description("Videoer og guides til hvordan man ammer og sådan..."),
      new Category().id(UUID.randomUUID().toString()).count(4)
          .imageUrl("https://files.example/index.php/s/category-2/download").name("Fødsel")
          .description("Har du nogensidne set en fødsel? Hvis ikke, så kig med her!"),
      new Category().id(UUID.randomUUID().toString()).count(4)
          .imageUrl("https://files.example/index.php/s/category-3/download").name("Uro")
          .description("Denne beskrivelse er meget langt fordi du kan have uro, og det at læse lange beskrivelse kan hjælpe. Det kan også bare være irriterende, men ingen ved det"));
  /**
   * Plain tag names with no link to the posts: each post carries its own tag strings added through
   * addTagsItem, and nothing here checks them against this list. Being fixed-size, the list throws
   * UnsupportedOperationException on add or remove, though set works.
   */
  public static List<String> tags = Arrays.asList("Bækken", "Foster", "Mavemuskler", "Amning", "Information", "Fis og ballade", "Tag");

  /**
   * Two posts, each with a title, an ordered list of PostContent sections whose content is raw
   * HTML (including embedded video iframes), an excerpt and a random id. The last-update and
   * publication dates come from separate LocalDateTime.now() calls, so they can differ very
   * slightly. This field must stay below categories: if it came first, categories would still be
   * null here, and categories.get(1) would throw NullPointerException, surfacing as
   * ExceptionInInitializerError. The first post belongs to category index 1. The second belongs to
   * indices 1 and 2, so its category list holds those two ids in that order.
   */
  public static List<Post> articles = Arrays.asList(
      new Post().addTagsItem("Information").addTagsItem("Foster")
          .addCategoriesItem(categories.get(1).getId()).title("Fosterudvikling")
          .content(Arrays.asList(
              new PostContent().title("Video").content("<div class=\"embed-responsive embed-responsive-16by9 ng-isolate-scope\" embedlink=\"162975293\">\n" +
                  "<iframe src=\"https://player.vimeo.com/video/162975293\" frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>\n" +
                  "</div>"),
              new PostContent().title("Videotekst").content("<p>Efter at et æg har løsnet sig fra æggestokken og er blevet befrugtet, glider det langsomt gennem æggelederen til livmoderen. Undervejs deler ægget sig i 2, 4, 8 osv. - indtil det er blevet til ca. 100 celler. Ægget, eller embryonet, kaldes nu en blastocyst og implanterer sig i slimhinden i livmoderen. Fostret vil vokse og udvikle sig i livmoderen over de følgende 9 måneder, indtil barnet fødes.</p>" +
                  "<p>En graviditet involverer hele det kvindelige forplantningssystem, inklusive æggestokke, æggeledere, livmoder og skede.</p>" +
                  "<p>Når fostret er færdigudviklet, og fødslen nærmer sig, vil barnet gennemgå en række bevægelser, som forbereder det til at komme gennem fødselskanalen. Når livmoderen begynder at trække sig sammen, og veerne bliver regelmæssige, åbner livmoderhalsen sig gradvist. Barnets hoved, der normalt er forrest, vil til sidst passere og bevæge sig videre gennem skeden, mens veerne fortsætter, indtil babyen kommer ud i verden – i de fleste tilfælde med ansigtet vendt bagud.</p>" +
                  "<p>Babyen rengøres og man tjekker, om den er sund og rask, hvorefter barnet placeres på morens bryst for at hvile og styrke båndet imellem mor og barn.&nbsp;</p>"))
          )
          .excerpt("Efter at et æg har løsnet sig fra æggestokken og er blevet befrugtet, glider det langsomt gennem æggelederen til livmoderen. Undervejs deler ægget sig i 2, 4, 8 osv...")
          .id(UUID.randomUUID().toString()).lastUpdateDate(LocalDateTime.now()).publicationDate(LocalDateTime.now()),
      new Post().addTagsItem("Foster").addTagsItem("Prøve")
          .addCategoriesItem(categories.get(1).getId()).addCategoriesItem(categories.get(2).getId())
          .title("Fostervandsprøve").content(Arrays.asList(
          new PostContent().title("Hvad er en fostervandsprøve?")
              .content("<p>Inde i livmoderhulen ligger fosteret omsluttet af fostervand. Yderst er fosterhinderne, der danner en beskyttende barriere.&nbsp;" +
                  "Ved en fostervandsprøve hentes en lille mængde fostervand ud, så den kan analyseres. </p>" +
                  "<p>Prøven tages ved, at man fører en tynd nål gennem moderens hud på maven og ind gennem væggen i livmoderen, så nålens spids når hulrummet med fostervand. " +
                  "Indgrebet foretages altid med hjælp fra ultralyd. </p>"),
          new PostContent().title("Hvad bruges en fostervandsprøve til?")
              .content("<p>I fostervandet ligger afstødte celler fra fostret.&nbsp;" +
                  "De kan undersøges for kromosomsygdomme, som fx&nbsp;Downs syndrom. Også genetiske sygdomme kan findes. " +
                  "Man kan også undersøge for fx virus, hvis der er en særlig mistanke om infektion.</p>"),
          new PostContent().title("Hvornår laver man fostervandsprøve?")
              .content("<p>Kun nogle gravide får tilbudt en fostervandsprøve. Fostervandsprøven er et tilbud til gravide med særlige risikofaktorer. " +
                  "Følgende tilbydes fostervandsprøve: </p>" +
                  "<ul >\n" +
                  "    <li>Gravide, som har en høj risikoberegning ved nakkefoldskanning og doubletest, og som ikke allerede har fået lavet en moderkageprøve tidligere i graviditeten</li>\n" +
                  "    <li>Gravide, som tidligere har født børn med en kromosomafvigelse, og som ikke allerede har fået lavet en moderkageprøve tidligere i graviditeten</li>\n" +
                  "    <li>Gravide, hvor faren til barnet eller den gravide selv er bærer af en kromosomafvigelse eller genetisk sygdom, og hvor der ikke allerede er lavet en moderkageprøve tidligere i graviditeten</li>\n" +
                  "    <li>Gravide, hvor der ved NIPT (blodprøve) er påvist høj risiko for, at fosteret har en kromosomafvigelse</li>\n" +
                  "    <li>Gravide, hvor en ultralydundersøgelse har vist tegn på mulig kromosomafvigelse hos fosteret, fx hvis der er fundet en eller flere misdannelser hos fosteret</li>\n" +
                  "    <li>Gravide, hvor der er en særlig mistanke om en infektion, som kan påvirke fosteret</li>\n" +
                  "</ul>" +
                  "<p>Man kan også udtage fostervand, hvis man ønsker at lette trykgenerne hos gravide med for stor mængde fostervand.</p>" +
                  "<p>Det tager oftest under 5-10 dage at få det endelige svar på fostervandsprøven. Hvis undersøgelsen viser en afvigelse hos fosteret, vil forældrene snarest blive indkaldt til samtale.</p>" +
                  "<p>Da en fostervandsprøve først kan udføres efter graviditetsuge 16, vil de fleste gravide med særlige risikofaktorer for genetisk sygdom få foretaget en moderkageprøve, som kan foretages allerede fra graviditetsuge 10.</p>"),
          new PostContent().title("Hvordan forbereder jeg mig?")
              .content("<p>Det kræver som regel ingen forberedelse at få foretaget en fostervandsprøve, men det er en god ide at tage den med ro resten af dagen. " +
                  "Hvis der bagefter er vedvarende smerter eller tydelig siven af vand fra skeden, skal du kontakte lægen.</p>"),
          new PostContent().title("Hvad kan fostervandsprøve vise?")
              .content("<p>I fostervandet findes der celler fra fosteret. Disse celler indeholder de samme kromosomer (arvemateriale) som i fostrets celler og kan dermed vise, om der er kromosomafvigelse (bl.a. Downs syndrom). Flere sjældne arvelige sygdomme kan også påvises ved undersøgelse af fostervandet.</p>" +
                  "<p>Det er vigtigt at gøre sig klart, at et normalt svar efter undersøgelsen ikke er nogen garanti for at føde et raskt barn. De vigtigste svar, en fostervandsprøve kan give dig, er, om fostret har kromosomafvigelser, visse arvelige sygdomme eller særlige infektioner.</p>" +
                  "<p><strong>Se animation om fostervandsprøve (amniocentese)</strong></p>" +
                  "<p><div class=\"embed-responsive embed-responsive-16by9 ng-isolate-scope\" embedlink=\"162975179\">\n" +
                  "    <iframe src=\"https://player.vimeo.com/video/162975179\" frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>\n" +
                  "</div></p>"),
          new PostContent().title("Hvor farlig er en fostervandsprøve?")
              .content("<p>Prøven er lidt smertefuld, men selve prøven tager kun få minutter. " +
                  "Det er ikke nødvendigt med bedøvelse for at lave prøven.&nbsp;Lægen benytter et ultralydapparat for at sikre sig, at der bliver stukket rigtigt i god afstand af barnet. " +
                  "Der er en lille risiko for abort som følge af indgrebet. Under 1 af 200, som gennemgår prøven, aborterer.</p>"))
          ).excerpt("Efter at et æg har løsnet sig fra æggestokken og er blevet befrugtet, glider det langsomt gennem æggelederen til livmoderen. Undervejs deler ægget sig i 2, 4, 8 osv...")
          .id(UUID.randomUUID().toString()).lastUpdateDate(LocalDateTime.now()).publicationDate(LocalDateTime.now())
  );

}
