// Stand-in, not the real class: only what this project calls, with plain defaults; toBGCell gives the cell's members by the
// dimensions given (in their order) and its value.
package kd.epm.eb.olap.service;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class AlgoCalcUtils {

    public static String getCubeNumber(Object datasetid) {
        return null;
    }

    public static kd.epm.eb.common.olapdao.BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List dimensionList) {
        java.util.Map<String, String> members = new java.util.LinkedHashMap<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            members.put(((kd.epm.eb.common.cache.impl.Dimension) dimensionList.get(i)).getNumber(), kdCell.getMeta().getNumber()[i]);
        }
        return new kd.epm.eb.common.olapdao.BGCell(members, kdCell.getValue() == null ? null : kdCell.getValue().getDecimal());
    }
}
