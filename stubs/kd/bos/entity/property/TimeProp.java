// Stand-in for the host platform's TimeProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
