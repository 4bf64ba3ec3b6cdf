// Stand-in for the host platform's PKFieldProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    private static final long serialVersionUID = 1L;
    private boolean refId;

    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }
}
