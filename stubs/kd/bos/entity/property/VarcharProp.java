// Stand-in for the host platform's VarcharProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
