// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

public class AppInfo {

    public String getId() {
        return null;
    }

    public String getCloudId() {
        return null;
    }

    public String getAppId() {
        return null;
    }

    public Object getNumber() {
        return null;
    }
}
