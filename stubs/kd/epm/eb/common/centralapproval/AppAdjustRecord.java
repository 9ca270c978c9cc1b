// Stand-in, not the real class: only what this project calls; an adjust record of a central approval bill (an
// eb_centralappadjrecord row read by ApproveRecordUtil) keeping what is set: its dimension members by dimension number, its
// adjusted columns, bill, approve time, node, model, template, reject bill, organisation, approver and adjust type.
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;

public class AppAdjustRecord implements java.io.Serializable {

    private Map<String, Long> dimMemberMap = new java.util.HashMap<>();
    private List<AdjustRecordColInfo> colDataInfos = new java.util.ArrayList<>();
    private String approveBill;
    private Object approveTime;
    private Object nodeNumber;
    private Object nodeName;
    private Long model;
    private Long template;
    private String rejectBillNo;
    private Object org;
    private Object approver;
    private Object adjustType;

    public Map<String, Long> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Long> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public List<AdjustRecordColInfo> getColDataInfos() {
        return colDataInfos;
    }

    public void setColDataInfos(List<AdjustRecordColInfo> colDataInfos) {
        this.colDataInfos = colDataInfos;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public Object getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Object approveTime) {
        this.approveTime = approveTime;
    }

    public Object getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(Object nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public void setRejectBillNo(String rejectBillNo) {
        this.rejectBillNo = rejectBillNo;
    }

    public Object getOrg() {
        return org;
    }

    public void setOrg(Object org) {
        this.org = org;
    }

    public Object getApprover() {
        return approver;
    }

    public void setApprover(Object approver) {
        this.approver = approver;
    }

    public Object getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(Object adjustType) {
        this.adjustType = adjustType;
    }

    public Object getNodeName() {
        return nodeName;
    }

    public void setNodeName(Object nodeName) {
        this.nodeName = nodeName;
    }
}
