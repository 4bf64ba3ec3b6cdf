// Stand-in for the host platform's CreaterProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
    private static final long serialVersionUID = 1L;
}
