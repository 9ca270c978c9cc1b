/*
 * Serializable bean for one application bill row with its organization and summary organization;
 * fields are set and read one by one, with no logic tying them together.
 */
package kd.epm.eb.formplugin.centralapproval;

public class ApproveSelAppBillEntity implements java.io.Serializable {


    /**
     * A fixed serialVersionUID keeps the serialized form's version unchanged when compatible
     * fields are added, instead of a value computed from the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a boxed or String value that stays null until its setter is called; no
     * defaults are applied.
     */
    private String appBillStatus;
    private Long sumOrgId;
    private String sumOrgNumber;
    private String sourceBillno;
    private String appBillNo;
    private String sumOrgName;
    private Long appBillId;
    /**
     * pkID is held apart from appBillId and orgId; no method here derives one from another.
     */
    private Long pkID;
    private Long orgId;
    private String orgNumber;
    private String orgName;
    private String sumOrgLongNumber;
    private Long parentId;

    /**
     * Without equals and hashCode, two instances with the same values are still distinct as map
     * keys or set members.
     */
    public ApproveSelAppBillEntity() {
    }

    public String getAppBillStatus() {
        return appBillStatus;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public String getSumOrgNumber() {
        return sumOrgNumber;
    }

    public String getSourceBillno() {
        return sourceBillno;
    }

    public String getAppBillNo() {
        return appBillNo;
    }

    public void setAppBillStatus(String appBillStatus) {
        this.appBillStatus = appBillStatus;
    }

    public void setSumOrgNumber(String sumOrgNumber) {
        this.sumOrgNumber = sumOrgNumber;
    }

    public void setSumOrgName(String sumOrgName) {
        this.sumOrgName = sumOrgName;
    }

    public void setAppBillId(Long appBillId) {
        this.appBillId = appBillId;
    }

    public Long getAppBillId() {
        return appBillId;
    }

    public void setAppBillNo(String appBillNo) {
        this.appBillNo = appBillNo;
    }

    public void setPkID(Long pkID) {
        this.pkID = pkID;
    }

    public String getSumOrgName() {
        return sumOrgName;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgName() {
        return orgName;
    }

    public Long getPkID() {
        return pkID;
    }

    public String getSumOrgLongNumber() {
        return sumOrgLongNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setSourceBillno(String applybillno) {
        this.sourceBillno = applybillno;
    }

    /**
     * Takes a value named reportEntityId and stores it as the summary organization id; setParentId
     * and setSumOrgLongNumber likewise store their arguments as they are.
     */
    public void setSumOrgId(Long reportEntityId) {
        this.sumOrgId = reportEntityId;
    }

    public void setParentId(Long parentOrgId) {
        this.parentId = parentOrgId;
    }

    public void setSumOrgLongNumber(String longNumber) {
        this.sumOrgLongNumber = longNumber;
    }
}
