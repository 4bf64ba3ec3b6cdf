// Stand-in for the host platform's DecimalProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
