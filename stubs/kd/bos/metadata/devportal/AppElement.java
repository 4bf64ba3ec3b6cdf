// Stand-in for the host platform's app element of app metadata (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.devportal;

import java.io.Serializable;

public class AppElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
