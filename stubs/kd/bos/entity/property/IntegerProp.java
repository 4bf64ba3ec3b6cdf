// Stand-in for the host platform's IntegerProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
