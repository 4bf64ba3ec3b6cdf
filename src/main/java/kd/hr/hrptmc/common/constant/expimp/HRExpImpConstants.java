package kd.hr.hrptmc.common.constant.expimp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the export and import of report configurations.
 */
public interface HRExpImpConstants {

    /**
     * Head of the analysis object sheet: its base fields; the first column is "id".
     */
    List<String> sheet_hrptmc_analyseobject_head = Collections.unmodifiableList(Arrays.asList(
            "id", "number", "name", "description", "datafilter", "isv", "enable", "isvirtualentity", "sidebar",
            "objecttype"));
}
