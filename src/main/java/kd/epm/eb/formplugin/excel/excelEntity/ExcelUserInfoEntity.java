package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelUserInfoEntity {

    public ExcelUserInfoEntity() {
    }

    public void setId(long userId) {
    }

    public void setAdmin(boolean adminUserBol) {
    }

    public void setNumber(String string) {
    }

    public void setName(String string) {
    }

    public void setUsername(String string) {
    }

    public void setGender(String string) {
    }

    public void setPhone(String string) {
    }

    public void setEmail(String string) {
    }

    public void setAvatar(String string) {
    }
}
