// Stand-in, not the real class: only what this project calls; the search of approval records (type, bill number, model,
// template), read from its JSON form.
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.applybill.AdjustShowTypeEnum;

public class RecordSearchEntry {
    private AdjustShowTypeEnum type;
    private String billNo;
    private Long model;
    private Long template;

    public void setType(AdjustShowTypeEnum type) {
        this.type = type;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public AdjustShowTypeEnum getType() {
        return type;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getModel() {
        return model;
    }

    public Long getTemplate() {
        return template;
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
