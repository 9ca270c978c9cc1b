package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildBizruleSet {

    public static DMSpecialFeildBizruleSet getInstance() {
        return null;
    }

    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return null;
    }

    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpeicalFieldMemberId_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpeicalLeftmemberid_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void getSpeicalBizmodels_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }
}
