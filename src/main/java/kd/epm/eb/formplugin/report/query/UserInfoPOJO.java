/*
 * Carries a user's id as Long and name as an untyped Object, exposed only through getters.
 */
package kd.epm.eb.formplugin.report.query;

public class UserInfoPOJO {

    private Long id;

    private Object name;

    public UserInfoPOJO() {
    }

    public UserInfoPOJO(Object id, Object number, Object name) {
    }

    public Long getId() {
        return id;
    }

    public Object getName() {
        return name;
    }
}
