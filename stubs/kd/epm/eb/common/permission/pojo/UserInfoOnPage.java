// Stand-in, not the real class: only what this project calls; a user (or user group) of the permission page's user
// entry and its row.
package kd.epm.eb.common.permission.pojo;

public class UserInfoOnPage {

    private Long id;
    private boolean userGroup;
    private int rowIndex;

    public UserInfoOnPage() {
    }

    public UserInfoOnPage(Object longValue, Object string, Object string2, boolean isUserGroup, int index) {
        this.id = longValue == null ? null : Long.valueOf(longValue.toString());
        this.userGroup = isUserGroup;
        this.rowIndex = index;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Long getId() {
        return id;
    }

    public Object isUserGroup() {
        return userGroup;
    }
}
