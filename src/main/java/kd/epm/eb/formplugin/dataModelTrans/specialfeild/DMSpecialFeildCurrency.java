/*
 * Handles the serialized field of currency-conversion records during model transfer. On import,
 * the current line's value is parsed as a JSON list of maps. Keys named id or pid are remapped
 * through the t_eb_structofent member table, viewId through t_eb_dimensionview, and the list is
 * written back as JSON. prepareSpecialMapFromJson builds a map from FID to FNUMBER out of the
 * exported t_eb_currencyconvertschem rows.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;

/**
 * packageName kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildCurrency
 *
 */
public class DMSpecialFeildCurrency {

    /**
     * Holder class that creates the single instance the first time getInstance is called.
     */
    private static class InnerClass{
        private static DMSpecialFeildCurrency instance = new DMSpecialFeildCurrency();
    }

    public static DMSpecialFeildCurrency getInstance(){
        return DMSpecialFeildCurrency.InnerClass.instance;
    }

    private DMSpecialFeildCurrency(){

    }
    public void getSpeicalFieldString_Import( DataModelInnerParam innerParam, DataModelGlobalParam globlaParams ){
        Object value = innerParam.getCurrentLine().getValue();
        if(null ==value || StringUtils.isEmpty(value.toString() )){
            return;
        }

        List<Map<String, String>> tagList = SerializationUtils.fromJsonStringToList(value.toString(),Map.class);
        if(tagList==null || tagList.size()==0){
            return;
        }
        // id、pid 替换为组织成员id，viewId 替换为视图id
        for(Map<String, String> tag : tagList){
            for(Map.Entry<String, String> entry : tag.entrySet()){
                // Keys are matched ignoring case, so "ID" and "Pid" are remapped as well.
                if(StringUtils.equalsIgnoreCase(entry.getKey(), "id") ||StringUtils.equalsIgnoreCase(entry.getKey(), "pid")){
                    // An empty id or pid is left as it is, whereas viewId is always passed to the
                    // lookup.
                    if(StringUtils.isNotEmpty( entry.getValue())){
                        entry.setValue(DataModelImportGetNewValue.getInstance()
                                .getTargetValue(entry.getValue(), "t_eb_structofent", globlaParams, innerParam).toString());
                    }
                }else if(StringUtils.equalsIgnoreCase(entry.getKey(), "viewId")){
                    entry.setValue(DataModelImportGetNewValue.getInstance()
                            .getTargetValue(entry.getValue(), "t_eb_dimensionview", globlaParams, innerParam).toString());
                }
            }
        }
        // The whole list is written back, including entries whose keys were not remapped.
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(tagList));
    }


    /**
     * Always returns a one-element list. Its map is empty unless the current line's main table is
     * t_eb_currencyconvertschem.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject){
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        {
            if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_currencyconvertschem")){
                // The rows are looked up first by the current form id and then by the main table
                // name.
                JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
                JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_currencyconvertschem");
                for(Object obj : jsonArr) {
                    JSONObject jo = (JSONObject)obj ;
                    String fid = jo.getString("FID");
                    // If two rows share an FID, the later row's FNUMBER replaces the earlier one.
                    specialMap.put(fid, jo.getString("FNUMBER"));
                }
            }
        }
        returns.add(specialMap);
        return returns;
    }

}
