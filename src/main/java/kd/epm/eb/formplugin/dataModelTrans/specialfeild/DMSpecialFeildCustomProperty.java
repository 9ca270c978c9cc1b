package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildCustomProperty {

    public static DMSpecialFeildCustomProperty getInstance() {
        return null;
    }

    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return null;
    }
}
