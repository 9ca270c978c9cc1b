/*
 * Builds a lookup for the import from each t_eb_diffanalyzescheme row's FID to its FNUMBER, taken
 * from the parsed file JSON under the current line's form id. The lookup is filled only when the
 * current line's main table is that table; otherwise it is returned empty.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildAnalyse {

    private static final DMSpecialFeildAnalyse INSTANCE = new DMSpecialFeildAnalyse();

    public static DMSpecialFeildAnalyse getInstance() {
        return INSTANCE;
    }

    /** The FID to FNUMBER map of the t_eb_diffanalyzescheme rows of the file, as the template, currency and examine handlers build theirs. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        // The table name is compared ignoring case, so an upper-case main table name also matches.
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_diffanalyzescheme")) {
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_diffanalyzescheme");
            // A repeated FID keeps the last row's number, and a row without FNUMBER maps its FID
            // to null.
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                specialMap.put(jo.getString("FID"), jo.getString("FNUMBER"));
            }
        }
        // The list always holds exactly one map, empty when the table did not match, so index 0
        // always exists.
        returns.add(specialMap);
        return returns;
    }

    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpecialFieldStatus_Import(DataModelInnerParam innerParam) {
    }
}
