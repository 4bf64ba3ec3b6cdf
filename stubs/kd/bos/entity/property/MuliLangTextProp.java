// Stand-in for the host platform's MuliLangTextProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
