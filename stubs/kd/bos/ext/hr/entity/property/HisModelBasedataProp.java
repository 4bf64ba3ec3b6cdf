// Stand-in for the host platform's HR history-model base data property (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

/**
 * A reference to base data kept with history versions (a base data field of an HR history model).
 */
public class HisModelBasedataProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
