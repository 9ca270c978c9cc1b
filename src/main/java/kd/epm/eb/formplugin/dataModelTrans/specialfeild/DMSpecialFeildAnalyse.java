package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildAnalyse {

    public static DMSpecialFeildAnalyse getInstance() {
        return null;
    }

    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return null;
    }

    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpecialFieldStatus_Import(DataModelInnerParam innerParam) {
    }
}
