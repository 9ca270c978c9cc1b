/*
 * Holds one member mapping row for data integration: a number and a name for each of the s, a and
 * t sides, plus a state flag. It has setters only.
 */
package kd.epm.eb.formplugin.dataintegration.entity;

public class DataIntegrationMemberMapObj {

    private String sNum;

    private String sName;

    private String aNum;

    private String aName;

    private String tNum;

    private String tName;

    /**
     * Boxed, so it stays null until setState is called.
     */
    private Boolean state;

    public DataIntegrationMemberMapObj() {
    }

    public void setsNum(String sNum) {
        this.sNum = sNum;
    }

    public void setsName(String sName) {
        this.sName = sName;
    }

    public void setaNum(String aNum) {
        this.aNum = aNum;
    }

    /**
     * The name passed in is stored as aName.
     */
    public void setaName(String memberName) {
        this.aName = memberName;
    }

    public void settNum(String tNum) {
        this.tNum = tNum;
    }

    public void settName(String tName) {
        this.tName = tName;
    }

    public void setState(Boolean state) {
        this.state = state;
    }
}
