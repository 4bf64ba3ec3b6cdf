// Stand-in for the host platform's app reader (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.devportal;

public class AppReader {

    private AppReader() {
    }

    /** The number of the app with an id, or null. */
    public static String getAppNumberById(String appId) {
        return AppStore.appNumberOfId(appId);
    }
}
