// Stand-in, not the real class: only what this project calls, with plain defaults; canvases are loaded from, saved to, copied and deleted in the store (entity eb_analysiscanvas).
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;

public class AnalysisCanvasService {

    private static final String ENTITY = "eb_analysiscanvas";

    public static AnalysisCanvasService getInstance() {
        return new AnalysisCanvasService();
    }

    public AnalysisCanvas loadByNum(String canvasNum) {
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("number", "=", canvasNum)}, null);
        return rows.length == 0 ? null : new AnalysisCanvas(rows[0]);
    }

    public AnalysisCanvas load(long canvasId) {
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(canvasId, ENTITY);
        return row == null ? null : new AnalysisCanvas(row);
    }

    public void updateStatus(Object status, List ids) {
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "in", ids)}, null)) {
            row.set("status", ((AnalysisCanvasConstants.Status) status).getValue());
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** The canvas the design page sends ({"item": [...], "page": {...}}): its items and page into the record. */
    public void updateCanvas(long canvasId, String eventArgs) {
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(canvasId, ENTITY);
        com.alibaba.fastjson.JSONObject canvas = com.alibaba.fastjson.JSON.parseObject(eventArgs);
        row.set("item", canvas.getString("item"));
        row.set("page", canvas.getString("page"));
        row.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
        row.set("modifydate", new java.util.Date()); // the fields the list card shows
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public AnalysisCanvas load(Long canvasId) {
        return canvasId == null ? null : load(canvasId.longValue());
    }

    public String queryName(Long canvasId) {
        AnalysisCanvas canvas = load(canvasId);
        return canvas == null ? null : canvas.getName();
    }

    public List<AnalysisCanvas> load(List ids) {
        return java.util.Arrays.stream(kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "in", ids)}, "id"))
                .map(AnalysisCanvas::new).collect(java.util.stream.Collectors.toList());
    }

    public DynamicObjectCollection queryCanvasCreator(List ids) {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, "id, name, creater", new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObjectCollection queryCanvasStatus(List ids) {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, "id, status", new QFilter[]{new QFilter("id", "in", ids)});
    }

    public void delete(List ids) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** A saved, private copy of the canvas for the current user (creator and modifier, modified now), with a new id and number, and copies of its boxes. */
    public void copy(Long id) {
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, ENTITY);
        DynamicObject copy = kd.bos.runner.Store.newObject(ENTITY);
        copy.getValues().putAll(row.getValues());
        copy.set("id", 0L);
        copy.set("number", row.getString("number") + "_" + kd.bos.runner.Store.newId());
        copy.set("status", AnalysisCanvasConstants.Status.SAVE.getValue());
        copy.set("share", "0");
        copy.set("creater", kd.bos.context.RequestContext.get().getCurrUserId());
        copy.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
        copy.set("modifydate", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{copy});
        List<kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox> boxes = AnalysisCanvasBoxService.getInstance().loadByCanvas(id);
        boxes.forEach(box -> box.setCanvasId(copy.getLong("id")));
        AnalysisCanvasBoxService.getInstance().save(boxes);
    }

    public DynamicObject[] queryAllData(QFilter qFilter) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "id", qFilter == null ? null : qFilter.toArray(), "number");
    }

    /** Whether another canvas (not the one of this id) has the number. */
    public boolean numberIsExists(String id, String number) {
        return kd.bos.runner.Store.find(ENTITY, new QFilter("number", "=", number), null, 0).stream().anyMatch(c -> !c.getString("id").equals(id));
    }
}
