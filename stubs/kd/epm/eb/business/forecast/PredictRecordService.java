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

    public void deleteCanvasRecord(Long longValue, List ids) {
    }

    public long hasPredicting(Long modelId, Long schemeId, Long processId, Long canvasId) {
        return 0L;
    }

    public void cancel(Long longValue) {
    }

    public PredictRecord load(long recordId) {
        return null;
    }

    public boolean isComplete(Long longValue) {
        return false;
    }

    public PredictRecord load(Long longValue) {
        return null;
    }

    public PredModel queryPrevData(long model, long value, Object schemeId, Object processId, Long canvasId) {
        return null;
    }

    public JSONObject queryCurrDataAndDiff(long value, long value2) {
        return null;
    }

    public boolean isPredict(Long recordId) {
        return false;
    }
}
