/*
 * Joins every non-blank line of a class-path resource that does not start with '#' into one
 * regular expression with '|', compiled once at construction; matches then tests a whole value
 * against it. Subclasses only choose the resource name and whether it must exist.
 */
package dk.lansabex.nsp.accesshandler.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * An abstract pattern matcher. Reads regular expressions, one per line, from a
 * rule resource and matches values against any of them.
 *
 */
abstract class PatternMatcher {
	/**
	 * Stays null when an optional resource is missing or has no rule lines, and then matches
	 * always returns false.
	 */
	private Pattern pattern;

	/**
	 * The constructor reads the named rule resource using the class loader of Configuration
	 *
	 * @param ruleFilename A filename to read the rules from
	 * @throws IllegalStateException if the file is missing or an IO error occurs
	 */
	public PatternMatcher(final String ruleFilename) {
		this(ruleFilename, true);
	}

	/**
	 * The constructor reads the named rule resource using the class loader of Configuration
	 *
	 * @param ruleFilename A filename to read the rules from
	 * @param fileRequired true if the file must exist
	 * @throws IllegalStateException if a required file is missing or an IO error occurs
	 */
	public PatternMatcher(final String ruleFilename, boolean fileRequired) {
		BufferedReader rules = null;
		try {
			final InputStream rulesStream = Configuration.class.getClassLoader().getResourceAsStream(ruleFilename);
			if (rulesStream == null) {
				if (fileRequired) {
					throw new IllegalStateException("NSP Access Handler rule file '" + ruleFilename + "' not found in module");
				}
				return;
			}
			rules = new BufferedReader(new InputStreamReader(rulesStream, "utf-8"));

			final StringBuilder regex = new StringBuilder();
			for (String line = rules.readLine(); line != null; line = rules.readLine()) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					if (regex.length() > 0) {
						regex.append('|');
					}
					// Lines are joined without grouping; e.g. lines '/a/.*' and '/b' become
					// '/a/.*|/b', which matches '/a/x' or exactly '/b'.
					regex.append(line);
				}
			}
			if (regex.length() > 0) {
				// An invalid expression in any line makes Pattern.compile throw
				// PatternSyntaxException from the constructor.
				pattern = Pattern.compile(regex.toString());
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			if (rules != null) {
				try {
					rules.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean matches(final String value) {
		// Matcher.matches requires the entire value to match, not a substring, and a null value is
		// never matched.
		return pattern != null && value != null && pattern.matcher(value).matches();
	}
}
