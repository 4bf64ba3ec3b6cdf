package kd.hr.hrptmc.common.constant.anobj;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the virtual entities that analysis objects are built on.
 */
public interface VirtualEntityConstants {

    /**
     * The scenes a virtual entity can support. Each name is a boolean property of the virtual
     * entity config (scene "xxx" is switched on by its setter setXxx(true)).
     */
    List<String> virtualScene = Collections.unmodifiableList(
            Arrays.asList("totalRow", "fieldSort", "customSort", "orgTree", "hisDateQuery"));
}
