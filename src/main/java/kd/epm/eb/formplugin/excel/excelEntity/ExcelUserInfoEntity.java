package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelUserInfoEntity {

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

    public void setNumber(String string) {
        this.number = string;
    }

    public void setName(String string) {
        this.name = string;
    }

    public void setUsername(String string) {
        this.username = string;
    }

    public void setGender(String string) {
        this.gender = string;
    }

    public void setPhone(String string) {
        this.phone = string;
    }

    public void setEmail(String string) {
        this.email = string;
    }

    public void setAvatar(String string) {
        this.avatar = string;
    }
}
