// Stand-in for the host platform's RefEntityType (kd.bos), written for this project's callers.
package kd.bos.entity;

/** A type that other entities reference by id (its properties live in its own table). */
public class RefEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }
}
