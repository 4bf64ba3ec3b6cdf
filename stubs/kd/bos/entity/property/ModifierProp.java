// Stand-in for the host platform's ModifierProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
    private static final long serialVersionUID = 1L;
}
