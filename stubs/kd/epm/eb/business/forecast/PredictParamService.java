// Stand-in, not the real class: only what this project calls; getInstance gives an instance. A model's forecast parameters are
// its eb_predict_param store record (model, datatype, version, samplelen, usemodel, reqtype, show): save writes it (one a
// model) and gives its id, query and loadSingle read it (null without), isShow its show flag.
package kd.epm.eb.business.forecast;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class PredictParamService {

    public static PredictParamService getInstance() {
        return new PredictParamService();
    }

    public boolean isShow(Long id) {
        DynamicObject param = query(id);
        return param != null && param.getBoolean("show");
    }

    public DynamicObject loadSingle(long modelId) {
        return query(modelId);
    }

    public Long save(Long modelId, Long dataTypeId, Long versionId, Integer sampleLen, String useModel, String reqType, boolean showFlag) {
        DynamicObject param = query(modelId);
        if (param == null) {
            param = Store.newObject("eb_predict_param");
            param.set("model", modelId);
        }
        param.set("datatype", dataTypeId);
        param.set("version", versionId);
        param.set("samplelen", sampleLen);
        param.set("usemodel", useModel);
        param.set("reqtype", reqType);
        param.set("show", showFlag);
        Store.save(param);
        return ((Number) param.getPkValue()).longValue();
    }

    public DynamicObject query(Long modelId) {
        List<DynamicObject> found = Store.find("eb_predict_param", new QFilter("model", "=", modelId), null, 1);
        return found.isEmpty() ? null : found.get(0);
    }
}
