/*
 * Holds the allowed vocabularies and checks for urine dipstick results and edema grades on regular
 * observation requests. The mapper calls it before turning those values into measurements.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InputValidator {

    public static final List<String> AlbuminValues = Arrays.asList(
            "-A",
            "spor A",
            "+A",
            "++A",
            "max A"
    );

    public static final List<String> GlucoseValues = Arrays.asList(
            "-S",
            "+S"
    );

    public static final List<String> LeukocytesValues = Arrays.asList(
            "-L",
            "+L"
    );

    public static final List<String> NitritValues = Arrays.asList(
            "-N",
            "+N"
    );

    /**
     * Union of the four category lists, built once at class load. It is used to reject any value
     * outside all four vocabularies.
     */
    public static final List<String> AllValues = Stream.of(AlbuminValues, GlucoseValues, LeukocytesValues, NitritValues)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

    /**
     * With Pattern.matches the whole input must match one alternative, so exactly "+", "++" or "-"
     * are accepted.
     */
    public static final String EDEMA_REGEX = "^\\+|\\+\\+|-$";

    /**
     * Valid when every value belongs to some category and no category appears more than once. For
     * example, ["+A", "-S"] passes, while ["+A", "spor A"] or ["?"] fails. An empty list passes.
     */
    public static boolean urinASLeuNitIsValid(final List<String> urine) {
        final boolean allLegalValues = AllValues.containsAll(urine);
        final boolean tooManyAlbuminValues = urine.stream().filter(AlbuminValues::contains).count() > 1;
        final boolean tooManyGlucoseValues = urine.stream().filter(GlucoseValues::contains).count() > 1;
        final boolean tooManyLeukocytesValues = urine.stream().filter(LeukocytesValues::contains).count() > 1;
        final boolean tooManyNitritValues = urine.stream().filter(NitritValues::contains).count() > 1;

        return allLegalValues && !tooManyAlbuminValues && !tooManyGlucoseValues && !tooManyLeukocytesValues && !tooManyNitritValues;
    }

    public static final Pattern EDEMA_PATTERN = Pattern.compile(EDEMA_REGEX);

    public static boolean edemaIsValid(final String value) {
        return EDEMA_PATTERN.matcher(value).matches();
    }
}
