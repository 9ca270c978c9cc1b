/*
 * Carries one user's profile for the Excel add-in: id, admin mark, number, name, username, gender,
 * phone, email and avatar, each set through its own setter with the value stored unchanged.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelUserInfoEntity {

    /**
     * The id is a primitive long and admin is a primitive boolean, so an object never given them
     * reads id 0 and admin false, not null.
     */
    private long id;

    private boolean admin;

    private String number;

    private String name;

    private String username;

    private String gender;

    private String phone;

    private String email;

    private String avatar;

    public ExcelUserInfoEntity() {
    }

    public void setId(long userId) {
        this.id = userId;
    }

    public void setAdmin(boolean adminUserBol) {
        this.admin = adminUserBol;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
