// Stand-in for the host platform's RefObject (kd.bos), written for this project's callers.
package kd.bos.dataentity;

/** A holder an out-parameter is written to. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
