package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;

public class DMMainSubExportJsonService {

    public DMMainSubExportJsonService() {
    }

    public DMMainSubExportJsonService(Object modelEntity) {
    }

    public Map<String, Set<Long>> reDimFilter(DataModelExportParam dmParam) {
        return null;
    }

    public JSONObject getJsonObject(DataModelExportParam dmParam, boolean isRedim) {
        return null;
    }
}
