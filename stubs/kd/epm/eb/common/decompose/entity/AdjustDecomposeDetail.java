// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

import java.util.List;

public class AdjustDecomposeDetail {

    public AdjustDecomposeDetail() {
    }

    public void setModifyOperator(Object userId) {
    }

    public void setApproveBillId(Long approveBillId) {
    }

    public void setModifytime(Object date) {
    }

    public void setId(long detailId) {
    }

    public void setType(Object number) {
    }

    public void setAdjustExplain(Object adjRemark) {
    }

    public void setAttachmentIds(List attachmentIds) {
    }

    public void setNode(Object node) {
    }

    public void setReportProcessId(Object longValue) {
    }

    public void setAdjustTrial(Object adjustTrial) {
    }

    public void setPendingTrial(Object bigDecimal) {
    }

    public void setFixTrial(Object bigDecimal) {
    }

    public void setEntityViewId(Object viewId) {
    }

    public void setViewMap(Object object) {
    }

    public void setStatus(Object value) {
    }

    public void setDecomposeTaskId(Long logId) {
    }
}
