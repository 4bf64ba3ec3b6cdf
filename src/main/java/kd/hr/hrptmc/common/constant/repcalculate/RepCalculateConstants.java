package kd.hr.hrptmc.common.constant.repcalculate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the report calculation.
 */
public interface RepCalculateConstants {

    /**
     * Alias suffixes (the part after the first "α") that stay on a column alias when index
     * suffixes are removed: the helper columns of an average.
     */
    Set<String> NOT_NEED_REMOVE_SUFFIX_SET = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("avgsum", "avgcount")));
}
