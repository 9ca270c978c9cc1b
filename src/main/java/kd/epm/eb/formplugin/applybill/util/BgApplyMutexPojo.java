package kd.epm.eb.formplugin.applybill.util;

import java.io.Serializable;

/**
 * Who holds an approval bill open for approving: user id, login IP, user name and the approval
 * bill id (all as text).
 */
public class BgApplyMutexPojo implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field stays null until its setter is called; nothing here checks or trims the text.
     */
    private String userId;
    private String userIP;
    private String approvalId;
    private String userName;

    public BgApplyMutexPojo() {
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIP() {
        return userIP;
    }

    public String getApprovalId() {
        return approvalId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserIP(String userIP) {
        this.userIP = userIP;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
