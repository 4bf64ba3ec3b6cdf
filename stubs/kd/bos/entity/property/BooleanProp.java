// Stand-in for the host platform's BooleanProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
