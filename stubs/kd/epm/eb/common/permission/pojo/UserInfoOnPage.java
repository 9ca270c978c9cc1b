// Stand-in, not the real class: only what this project calls; a user (or user group) of the permission page's user
// entry (a UserInfo, as the page passes it) and its row.
package kd.epm.eb.common.permission.pojo;

public class UserInfoOnPage extends UserInfo {

    private int rowIndex;

    public UserInfoOnPage() {
    }

    public UserInfoOnPage(Object id, Object number, Object name, boolean isUserGroup, int index) {
        super(id, number, name, isUserGroup);
        this.rowIndex = index;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
