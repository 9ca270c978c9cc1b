/*
 * Handles the special fields of examine (check) records during model transfer. On export, the
 * member references are pulled out of the formula text and resolved by ExamineServiceHelper into
 * member numbers keyed by dimension. When the record is linked to a template, the template's
 * members are added by DataModelExportService. prepareSpecialMapFromJson maps each exported
 * t_eb_examine row's FID to its FNUMBER.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;

/**
 * packageName kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildExamine
 *
 */
public class DMSpecialFeildExamine {
    private static Log log = LogFactory.getLog(DMSpecialFeildExamine.class);
    /**
     * Holder class that creates the single instance the first time getInstance is called.
     */
    private static class InnerClass{
        private static DMSpecialFeildExamine instance = new DMSpecialFeildExamine();
    }

    public static DMSpecialFeildExamine getInstance(){
        return DMSpecialFeildExamine.InnerClass.instance;
    }

    private DMSpecialFeildExamine(){

    }

    /**
     * 返回  维度各成员
     * @param modelId
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj ){
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        // 公式
        String formulaStr = obj.getString("formula");
        List<String> membInfoStrList = new ArrayList<>(16);
        // Fills membInfoStrList with the member reference strings found in the formula.
        ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
        // 取得成员
        List<ExamineFormulaInfo> formulaMembInfos = new ArrayList<>(16);
        // An empty formulaMembInfos list and two nulls are passed in. The result is keyed by
        // dimension.
        Map<String, Set<ExamineViewMember>> stringSetMap = ExamineServiceHelper.mapDimMembNums(formulaMembInfos, membInfoStrList, null, null);
        // 成员转为编码
        for(Map.Entry<String, Set<ExamineViewMember>> stringSetEntry : stringSetMap.entrySet()){
            // put replaces any earlier set, but each key comes only once from stringSetMap.
            Set<String> memberNumbers = stringSetEntry.getValue().stream().map(x -> x.getMemberNum()).collect(Collectors.toSet());
            dimMap.put(stringSetEntry.getKey(), memberNumbers);
        }
        // 取得部件关联模板部件的维度成员
        if (obj.getBoolean("isconntemp")) {
            // Runs only when isconntemp is true, and adds the template's dimension members into
            // the same dimMap.
            DataModelExportService.getInstance().getExamineRelationTemplate( dimMap, obj.getLong("id") , modelId);
        }


        return dimMap;
    }

    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject){
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        {
            // Rows are read only when the current line's main table is t_eb_examine; otherwise an
            // empty map is returned.
            if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_examine")){
                JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
                JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_examine");
                for(Object obj : jsonArr) {
                    JSONObject jo = (JSONObject)obj ;
                    String ruleId = jo.getString("FID");
                    // If two rows share an FID, the later row's FNUMBER replaces the earlier one.
                    specialMap.put(ruleId, jo.getString("FNUMBER"));
                }
            }
        }
        returns.add(specialMap);
        return returns;
    }
}
