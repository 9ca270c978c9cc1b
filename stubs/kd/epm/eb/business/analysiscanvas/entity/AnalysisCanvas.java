// Stand-in, not the real class: only what this project calls; a canvas read from its stored record (eb_analysiscanvas).
package kd.epm.eb.business.analysiscanvas.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class AnalysisCanvas {

    private final DynamicObject record;

    public AnalysisCanvas(DynamicObject record) {
        this.record = record;
    }

    public Long getId() {
        return record.getLong("id");
    }

    public String getStatus() {
        return record.getString("status");
    }

    public String getItem() {
        return record.getString("item");
    }

    public String getPage() {
        return record.getString("page");
    }

    public String getName() {
        return record.getString("name");
    }

    public String getShare() {
        return record.getString("share");
    }
}
