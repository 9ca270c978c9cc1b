// Stand-in, not the real class: a user whom rows of an approval bill can be rejected to (the proposer of a reported bill), with
// that bill's number and approval date; serializable, as the audit bill passes the list to its user dialog.
package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;

public class RejectUserDto implements java.io.Serializable {

    private Long userId;
    private String billNo;
    private Date approveDate;

    public RejectUserDto() {
    }

    public RejectUserDto(Long userId, String billNo, Date approveDate) {
        this.userId = userId;
        this.billNo = billNo;
        this.approveDate = approveDate;
    }

    public Long getUserId() {
        return userId;
    }

    public Object getBillNo() {
        return billNo;
    }

    public Object getPlanCodeSet() {
        return null;
    }

    public Date getApproveDate() {
        return approveDate;
    }
}
