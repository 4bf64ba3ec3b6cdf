// Stand-in for the host platform's LongProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
