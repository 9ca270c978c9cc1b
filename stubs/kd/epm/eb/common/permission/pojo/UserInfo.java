// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

public class UserInfo {

    public UserInfo() {
    }

    public UserInfo(Object id, Object number, Object name, boolean flag) {
    }

    public String getName() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public boolean isUserGroup() {
        return false;
    }

    public String getNumber() {
        return null;
    }
}
