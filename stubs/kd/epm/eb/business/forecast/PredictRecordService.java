// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.model.PredModel;

public class PredictRecordService {

    public static PredictRecordService getInstance() {
        return new PredictRecordService();
    }

    public void deleteCanvasRecord(Long canvasId, List ids) {
    }

    public long hasPredicting(Long modelId, Long schemeId, Long processId, Long canvasId) {
        return 0L;
    }

    public void cancel(Long recordId) {
    }

    public PredictRecord load(long recordId) {
        return null;
    }

    public boolean isComplete(Long recordId) {
        return false;
    }

    public PredictRecord load(Long recordId) {
        return null;
    }

    public PredModel queryPrevData(long model, long dimHashId, Object schemeId, Object processId, Long canvasId) {
        return null;
    }

    public JSONObject queryCurrDataAndDiff(long recordId, long dimHashId) {
        return null;
    }

    public boolean isPredict(Long recordId) {
        return false;
    }
}
