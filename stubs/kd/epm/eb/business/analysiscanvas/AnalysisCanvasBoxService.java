// Stand-in, not the real class: only what this project calls, with plain defaults; the activated box is read from the store (entity eb_analysiscanvas_box), new boxes saved there.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

public class AnalysisCanvasBoxService {

    public static AnalysisCanvasBoxService getInstance() {
        return new AnalysisCanvasBoxService();
    }

    public AnalysisCanvasBox loadActivated(long canvasId) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_analysiscanvas_box", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("canvas", "=", canvasId),
                new kd.bos.orm.query.QFilter("status", "=", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue())}, "seq");
        if (rows.length == 0) {
            return null;
        }
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setId(rows[0].getLong("id"));
        box.setCanvasId(canvasId);
        box.setName(rows[0].getString("name"));
        box.setType(rows[0].getString("type"));
        return box;
    }

    /** The box of the id becomes the canvas's activated box, its other boxes unactivated. */
    public void updateActivatedBox(Long longValue, long canvasId) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_analysiscanvas_box", "id, status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("canvas", "=", canvasId)}, null);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("status", (longValue.equals(row.getLong("id")) ? AnalysisCanvasConstants.BoxStatus.ACTIVATED : AnalysisCanvasConstants.BoxStatus.UNACTIVATED).getValue());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }

    public AnalysisCanvasBox load(long usedBoxId) {
        return null;
    }

    public List<Object> loadCompareCanvas(Long canvasId) {
        return null;
    }

    public AnalysisCanvasBox load(Long id) {
        return null;
    }

    public void delete(List ids) {
    }

    public List<AnalysisCanvasBox> loadByCanvas(Long canvasId) {
        return null;
    }

    /** Each box as a store record of its canvas. */
    public void save(List list) {
        for (Object o : list) {
            AnalysisCanvasBox box = (AnalysisCanvasBox) o;
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.runner.Store.newObject("eb_analysiscanvas_box");
            row.set("canvas", box.getCanvasId());
            row.set("name", box.getName());
            row.set("type", box.getType());
            row.set("status", box.getStatus());
            row.set("seq", box.getSeq());
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{row});
        }
    }

    public int getSeq(Long longValue) {
        return 0;
    }
}
