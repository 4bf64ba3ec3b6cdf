// Stand-in for the host platform's LargeTextProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
