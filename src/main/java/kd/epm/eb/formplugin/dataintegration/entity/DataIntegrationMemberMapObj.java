package kd.epm.eb.formplugin.dataintegration.entity;

public class DataIntegrationMemberMapObj {

    private String sNum;

    private String sName;

    private String aNum;

    private String aName;

    private String tNum;

    private String tName;

    private Boolean state;

    public DataIntegrationMemberMapObj() {
    }

    public void setsNum(String string) {
        this.sNum = string;
    }

    public void setsName(String object) {
        this.sName = object;
    }

    public void setaNum(String string) {
        this.aNum = string;
    }

    public void setaName(String memberName) {
        this.aName = memberName;
    }

    public void settNum(String string) {
        this.tNum = string;
    }

    public void settName(String object) {
        this.tName = object;
    }

    public void setState(Boolean booleanValue) {
        this.state = booleanValue;
    }
}
