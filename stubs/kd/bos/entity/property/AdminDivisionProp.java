// Stand-in for the host platform's AdminDivisionProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
