/*
 * Checks how JsonContext matches the keys pushed onto it against a dot-separated path. A path
 * matches only when it has exactly the pushed keys, in the same order; a longer path, a shorter
 * path, or the same keys in reverse order all fail. An empty context matches only the empty
 * string.
 */
package dk.lansabex.nsp.accesshandler.json;

import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class JsonContextTest {

    @Test
    public void testEquals() {
        JsonContext context = new JsonContext();
        // range(1, 9) yields 1 to 8, so the path is "1.2.3.4.5.6.7.8".
        String jsonPath = IntStream.range(1, 9).mapToObj(String::valueOf).collect(Collectors.joining("."));
        IntStream.range(1, 9).forEach(i -> context.pushKey(String.valueOf(i)));
        Assertions.assertTrue(context.matches(jsonPath));
    }

    @Test
    public void testReversed() {
        JsonContext context = new JsonContext();
        // The digits are single characters, so sorting them in reverse string order gives
        // "8.7.6.5.4.3.2.1".
        String jsonPath = IntStream.range(1, 9).mapToObj(String::valueOf).sorted(Collections.reverseOrder()).collect(Collectors.joining("."));
        IntStream.range(1, 9).forEach(i -> context.pushKey(String.valueOf(i)));
        Assertions.assertFalse(context.matches(jsonPath));
    }

    @Test
    public void testLonger() {
        JsonContext context = new JsonContext();
        // The path "1.2.3" is a prefix of the eight pushed keys, and a prefix alone must not
        // match.
        String jsonPath = IntStream.range(1, 4).mapToObj(String::valueOf).collect(Collectors.joining("."));
        IntStream.range(1, 9).forEach(i -> context.pushKey(String.valueOf(i)));
        Assertions.assertFalse(context.matches(jsonPath));
    }

    @Test
    public void testShorter() {
        JsonContext context = new JsonContext();
        String jsonPath = IntStream.range(1, 9).mapToObj(String::valueOf).collect(Collectors.joining("."));
        // Only three keys are pushed, against an eight-key path.
        IntStream.range(1, 4).forEach(i -> context.pushKey(String.valueOf(i)));
        Assertions.assertFalse(context.matches(jsonPath));
    }

    @Test
    public void testEmpty() {
        JsonContext context = new JsonContext();
        Assertions.assertTrue(context.matches(""));
        Assertions.assertFalse(context.matches("a"));
    }

    @Test
    public void testGrowing() {
        JsonContext context = new JsonContext();
        Assertions.assertTrue(context.matches(""));
        Assertions.assertFalse(context.matches("a"));
        context.pushKey("a");
        // After one push the empty path no longer matches; each push moves the single matching
        // path one key deeper.
        Assertions.assertFalse(context.matches(""));
        Assertions.assertTrue(context.matches("a"));
        context.pushKey("b");
        Assertions.assertFalse(context.matches("a"));
        Assertions.assertTrue(context.matches("a.b"));
        Assertions.assertFalse(context.matches("a.b.c"));
    }

}
