// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;

public class AnalysisCanvasService {

    public static AnalysisCanvasService getInstance() {
        return null;
    }

    public AnalysisCanvas loadByNum(String canvasNum) {
        return null;
    }

    public AnalysisCanvas load(long canvasId) {
        return null;
    }

    public void updateStatus(Object object, List list) {
    }

    public void updateCanvas(long canvasId, String eventArgs) {
    }

    public AnalysisCanvas load(Long longValue) {
        return null;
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
        return null;
    }

    public boolean numberIsExists(String id, String number) {
        return false;
    }
}
