package kd.epm.eb.formplugin.report.query;

public class UserInfoPOJO {

    public UserInfoPOJO() {
    }

    public UserInfoPOJO(Object object, Object number, Object name) {
    }

    public Long getId() {
        return null;
    }

    public Object getName() {
        return null;
    }
}
