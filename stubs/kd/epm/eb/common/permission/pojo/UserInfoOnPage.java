// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

public class UserInfoOnPage {

    public UserInfoOnPage() {
    }

    public UserInfoOnPage(Object longValue, Object string, Object string2, boolean isUserGroup, int index) {
    }

    public int getRowIndex() {
        return 0;
    }

    public Long getId() {

        return null;
    }

    public Object isUserGroup() {
        return null;
    }
}
