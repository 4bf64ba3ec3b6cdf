// Stand-in for the host platform's BigIntProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
