// Stand-in for the host platform's DateProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
