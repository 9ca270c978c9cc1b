// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.qinganalysis;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVarModel;

public class QingAnalysisDSVarModelService {

    public static QingAnalysisDSVarModelService getInstance() {
        return new QingAnalysisDSVarModelService();
    }

    public List<QingAnalysisDSVarModel> queryByVariable(long modelId, List varIdList) {
        return null;
    }

    public List<QingAnalysisDSVarModel> queryByModel(long modelId) {
        return null;
    }

    public void update(Long modelId, DynamicObjectCollection varConfList) {
    }

    public DynamicObject getVariableObj(Long modelId, String dimNumber, String memNumber) {
        return null;
    }
}
