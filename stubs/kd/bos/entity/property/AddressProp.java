// Stand-in for the host platform's AddressProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class AddressProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
