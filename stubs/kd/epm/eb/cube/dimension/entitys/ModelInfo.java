// Stand-in, not the real class: the id, number and report type (eb, bgmd) of an epm_model record; no period status.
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
        return "eb".equalsIgnoreCase(reportType);
    }

    public boolean isBgmd() {
        return "bgmd".equalsIgnoreCase(reportType);
    }

    public String getNumber() {
        return number;
    }
}
