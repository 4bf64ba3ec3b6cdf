// Stand-in for the host platform's BasedataEntityType (kd.bos), written for this project's callers.
package kd.bos.entity;

/** The type of a base-data entity (schema "type": "basedata"). */
public class BasedataEntityType extends RefEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
