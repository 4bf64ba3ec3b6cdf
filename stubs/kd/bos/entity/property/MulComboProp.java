// Stand-in for the host platform's MulComboProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    private static final long serialVersionUID = 1L;
}
