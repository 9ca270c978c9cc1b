package kd.epm.eb.formplugin.dataintegration.entity;

public class DataIntegrationMemberMapObj {

    public DataIntegrationMemberMapObj() {
    }

    public void setsNum(String string) {
    }

    public void setsName(Object object) {
    }

    public void setaNum(String string) {
    }

    public void setaName(String memberName) {
    }

    public void settNum(String string) {
    }

    public void settName(Object object) {
    }

    public void setState(Boolean booleanValue) {
    }
}
