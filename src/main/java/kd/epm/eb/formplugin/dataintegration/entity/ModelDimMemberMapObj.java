/*
 * A plain bean with a getter and setter for each field and no validation or conversion, so numbers
 * and names on both sides are kept exactly as given.
 */
package kd.epm.eb.formplugin.dataintegration.entity;

/**
 * One row of an uploaded model dimension member map: source member, target member and whether
 * the mapping is enabled.
 */
public class ModelDimMemberMapObj {

    /**
     * A primitive, so a new row reads as disabled (false) until setState is called. Its getter is
     * named getState, not isState.
     */
    private boolean state;

    /**
     * Numbers and names start as null, and nothing here checks that a source member has a matching
     * target.
     */
    private String srcmembernumber;

    private String tarmembernumber;

    private String srcmembername;

    private String tarmembername;

    public void setState(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }

    public String getSrcmembernumber() {
        return srcmembernumber;
    }

    public void setSrcmembernumber(String srcmembernumber) {
        this.srcmembernumber = srcmembernumber;
    }

    public String getTarmembernumber() {
        return tarmembernumber;
    }

    public void setTarmembernumber(String tarmembernumber) {
        this.tarmembernumber = tarmembernumber;
    }

    public String getSrcmembername() {
        return srcmembername;
    }

    public void setSrcmembername(String srcmembername) {
        this.srcmembername = srcmembername;
    }

    public String getTarmembername() {
        return tarmembername;
    }

    public void setTarmembername(String tarmembername) {
        this.tarmembername = tarmembername;
    }
}
