// Stand-in, not the real class: only what this project calls, with plain defaults; type, bill number, model and
// template keep what is set (e.g. from the JSON of a page's recordSearchEntry param).
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.applybill.AdjustShowTypeEnum;

public class RecordSearchEntry {

    private AdjustShowTypeEnum type;
    private String billNo;
    private Long model;
    private Long template;

    public AdjustShowTypeEnum getType() {
        return type;
    }

    public void setType(AdjustShowTypeEnum type) {
        this.type = type;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    public Object getReportSchemeId() {
        return null;
    }

    public Object getYearId() {
        return null;
    }

    public Object getVersionId() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }

    public Object getDataSetId() {
        return null;
    }
}
