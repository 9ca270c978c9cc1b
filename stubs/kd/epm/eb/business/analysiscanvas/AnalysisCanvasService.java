// Stand-in, not the real class: only what this project calls, with plain defaults; canvases are loaded from the store (entity eb_analysiscanvas).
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

    public void updateStatus(Object object, List list) {
    }

    public void updateCanvas(long canvasId, String eventArgs) {
    }

    public AnalysisCanvas load(Long longValue) {
        return longValue == null ? null : load(longValue.longValue());
    }

    public String queryName(Long canvasId) {
        return null;
    }

    public List<AnalysisCanvas> load(List ids) {
        return null;
    }

    public DynamicObjectCollection queryCanvasCreator(List ids) {
        return null;
    }

    public DynamicObjectCollection queryCanvasStatus(List ids) {
        return null;
    }

    public void delete(List ids) {
    }

    public void copy(Long id) {
    }

    public DynamicObject[] queryAllData(QFilter qFilter) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "id", qFilter == null ? null : qFilter.toArray(), "number");
    }

    public boolean numberIsExists(String id, String number) {
        return false;
    }
}
