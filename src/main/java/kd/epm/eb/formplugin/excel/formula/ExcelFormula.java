package kd.epm.eb.formplugin.excel.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The cell formulas of the Excel add-in: getV reads one cell's value, setV writes one. The answer
 * maps the formula's QueryKey to the value read or to the error text of the check.
 */
public class ExcelFormula {

    public ExcelFormula() {
    }

    public Map<String, Object> getV(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(16);
        // queryValue fills result in place, keyed by the formula's QueryKey.
        ExcelQueryValue.getInstance().queryValue(param, result);
        return result;
    }

    /**
     * Nothing is saved when the check fails or the value is not a number; the reason is in the
     * answer.
     */
    public Map<String, Object> setV(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(16);
        // arrangeParams adds the cell to write to this list; only cells it adds are saved.
        List<IKDCell> cells = new ArrayList<>(1);
        Map<String, String> modelDataSetId = ExcelSetValue.getInstance().arrangeParams(params, result, cells);
        // A null id map means the check failed or the value was not a number; result already holds
        // the reason, so no save is made.
        if (modelDataSetId != null) {
            ExcelSetValue.getInstance().saveOlap(modelDataSetId, cells,
                    ShrekIdCodeUtils.getDefaultIdCodes(new LogStats("budget-log : ")));
        }
        return result;
    }
}
