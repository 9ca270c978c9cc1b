// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AnalysisCanvasShareService {

    public static AnalysisCanvasShareService getInstance() {
        return new AnalysisCanvasShareService();
    }

    public void updateLookStatus(Long id) {
    }

    public void delete(Object[] pkArray) {
    }

    public Long queryCanvasId(Long longValue) {
        return null;
    }

    public List<Long> querySuccessShareIds() {
        return null;
    }

    public DynamicObjectCollection querySuccessReceiver(List canvasIds) {
        return null;
    }

    public void save(List dataList) {
    }
}
