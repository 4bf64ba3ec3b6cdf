// Stand-in for the host platform's app metadata cache (kd.bos.entity), written for this project's callers.
package kd.bos.entity;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppStore;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app with an id, or null. */
    public static AppInfo getAppInfo(String appId) {
        AppMetadata app = AppStore.load(appId);
        return app == null ? null : new AppInfo(app.getId(), app.getNumber(), app.getCloudId());
    }

    /** The app with a number, or null. */
    public static AppInfo getAppInfoByNumber(String number) {
        return getAppInfo(AppStore.appIdOfNumber(number));
    }
}
