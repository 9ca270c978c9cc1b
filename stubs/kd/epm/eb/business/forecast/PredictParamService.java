// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import kd.bos.dataentity.entity.DynamicObject;

public class PredictParamService {

    public static PredictParamService getInstance() {
        return new PredictParamService();
    }

    public boolean isShow(Long id) {
        return false;
    }

    public DynamicObject loadSingle(long modelId) {
        return null;
    }

    public Long save(Long modelId, Long longValue, Long longValue2, Integer sampleLen, String useModel, String reqType, boolean showFlag) {
        return null;
    }

    public DynamicObject query(Long modelId) {
        return null;
    }
}
