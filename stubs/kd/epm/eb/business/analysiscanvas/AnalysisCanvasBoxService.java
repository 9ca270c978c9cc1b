// Stand-in, not the real class: only what this project calls, with plain defaults; boxes are read from the store (entity eb_analysiscanvas_box), new boxes saved there.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

public class AnalysisCanvasBoxService {

    public static AnalysisCanvasBoxService getInstance() {
        return new AnalysisCanvasBoxService();
    }

    public AnalysisCanvasBox loadActivated(long canvasId) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_analysiscanvas_box", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("canvasid", "=", canvasId),
                new kd.bos.orm.query.QFilter("status", "=", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue())}, "bseq");
        return rows.length == 0 ? null : box(rows[0]);
    }

    /** A box of its store record. */
    private static AnalysisCanvasBox box(kd.bos.dataentity.entity.DynamicObject row) {
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setId(row.getLong("id"));
        box.setCanvasId(row.getLong("canvasid"));
        box.setName(row.getString("name"));
        box.setType(row.getString("type"));
        box.setStatus(row.getString("status"));
        box.setSeq(row.getInt("bseq"));
        return box;
    }

    /** The box of the id becomes the canvas's activated box, its other boxes unactivated. */
    public void updateActivatedBox(Long boxId, long canvasId) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_analysiscanvas_box", "id, status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("canvasid", "=", canvasId)}, null);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("status", (boxId.equals(row.getLong("id")) ? AnalysisCanvasConstants.BoxStatus.ACTIVATED : AnalysisCanvasConstants.BoxStatus.UNACTIVATED).getValue());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }

    public AnalysisCanvasBox load(long usedBoxId) {
        return load(Long.valueOf(usedBoxId));
    }

    public List<Object> loadCompareCanvas(Long canvasId) {
        return null;
    }

    public AnalysisCanvasBox load(Long id) {
        kd.bos.dataentity.entity.DynamicObject row = id == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "eb_analysiscanvas_box");
        return row == null ? null : box(row);
    }

    public void delete(List ids) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eb_analysiscanvas_box", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)});
    }

    public List<AnalysisCanvasBox> loadByCanvas(Long canvasId) {
        return java.util.Arrays.stream(kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_analysiscanvas_box", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("canvasid", "=", canvasId)}, "bseq")).map(AnalysisCanvasBoxService::box).collect(java.util.stream.Collectors.toList());
    }

    /** Each box as a store record of its canvas. */
    public void save(List boxes) {
        for (Object o : boxes) {
            AnalysisCanvasBox box = (AnalysisCanvasBox) o;
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.runner.Store.newObject("eb_analysiscanvas_box");
            row.set("canvasid", box.getCanvasId());
            row.set("name", box.getName());
            row.set("type", box.getType());
            row.set("status", box.getStatus());
            row.set("bseq", box.getSeq());
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{row});
        }
    }

    /** The sequence of a new box of the canvas: after its boxes'. */
    public int getSeq(Long canvasId) {
        return loadByCanvas(canvasId).stream().mapToInt(AnalysisCanvasBox::getSeq).max().orElse(0) + 1;
    }
}
