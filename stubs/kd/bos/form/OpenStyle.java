// Stand-in for the host platform's form open style (kd.bos.form), written for this project's callers.
package kd.bos.form;

import java.io.Serializable;

/**
 * How a form opens.
 */
public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
