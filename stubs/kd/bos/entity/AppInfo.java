// Stand-in, not the real class: an app with its number, its id ("<number>_id") and cloud "epm".
package kd.bos.entity;

public class AppInfo {
    private String number;

    public AppInfo() {
    }

    public AppInfo(String number) {
        this.number = number;
    }

    public String getId() {
        return number == null ? null : number + "_id";
    }

    public String getCloudId() {
        return "epm";
    }

    public String getAppId() {
        return getId();
    }

    public Object getNumber() {
        return number;
    }
}
