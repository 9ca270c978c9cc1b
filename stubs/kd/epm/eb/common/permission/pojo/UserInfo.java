// Stand-in, not the real class: only what this project calls; keeps a user's (or user group's) id, number and name.
package kd.epm.eb.common.permission.pojo;

public class UserInfo {

    private Long id;
    private String number;
    private String name;
    private boolean userGroup;

    public UserInfo() {
    }

    public UserInfo(Object id, Object number, Object name, boolean isUserGroup) {
        this.id = id == null ? null : Long.valueOf(id.toString());
        this.number = number == null ? null : number.toString();
        this.name = name == null ? null : name.toString();
        this.userGroup = isUserGroup;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public boolean isUserGroup() {
        return userGroup;
    }

    public String getNumber() {
        return number;
    }
}
