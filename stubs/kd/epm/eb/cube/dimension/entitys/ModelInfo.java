// Stand-in, not the real class: the id, number and report type (the EB or BGMD app's index) of an epm_model record; no period status.
package kd.epm.eb.cube.dimension.entitys;

import java.util.List;

public class ModelInfo implements java.io.Serializable {

    private long id;
    private String number;
    private String reportType;

    public ModelInfo() {
    }

    ModelInfo(kd.bos.dataentity.entity.DynamicObject model) {
        this.id = model.getLong("id");
        this.number = model.getString("number");
        this.reportType = model.getString("reporttype");
    }

    public long getId() {
        return id;
    }

    public List<String> getPeriodStatus() {
        return null;
    }

    public boolean isEb() {
        return kd.epm.eb.common.enums.ApplicationTypeEnum.isEB(reportType);
    }

    public boolean isBgmd() {
        return kd.epm.eb.common.enums.ApplicationTypeEnum.isBGMD(reportType);
    }

    public String getNumber() {
        return number;
    }
}
