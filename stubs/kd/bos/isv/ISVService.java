// Stand-in for the host platform's developer (ISV) service (kd.bos.isv), written for this project's callers.
package kd.bos.isv;

/**
 * The developer identity of this installation. It comes from the setting "kd.isv.id" (system
 * property), "isv" when it is not set.
 */
public class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        String id = System.getProperty("kd.isv.id", "isv");
        return new ISVInfo(id, System.getProperty("kd.isv.name", id));
    }
}
