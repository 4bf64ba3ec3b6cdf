// Stand-in for the host platform's developer (ISV) info (kd.bos.isv), written for this project's callers.
package kd.bos.isv;

public class ISVInfo {

    private final String id;
    private final String name;

    public ISVInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
