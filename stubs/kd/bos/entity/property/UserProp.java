// Stand-in for the host platform's UserProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
