// Stand-in for the host API: app metadata; an app's inner id is its number here.
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
