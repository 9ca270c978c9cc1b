/*
 * Rewrites the serialized fields of business rule sets when a model is transferred. Each *_Import
 * method reads the current line's value and parses it as condition JSON, a period-offset map, a
 * comma list of rule set ids or a dynamic member collection. It then swaps each source id for the
 * target id that DataModelImportGetNewValue finds for the given table, and writes the
 * re-serialized text back to the same line. A null or empty value leaves the line untouched. On
 * export, the usescope conditions are expanded through the model cache into member numbers keyed
 * by dimension number, and the formula references are added by DataModelExportService. The
 * transCondition2NumberSet overloads chain from JSON text, to parsed conditions, to cache lookups.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

/**
 * packageName kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildBizruleSetOld
 *
 */
public class DMSpecialFeildBizruleSetOld {

    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);
    /**
     * Holder class that creates the single instance the first time getInstance is called.
     */
    private static class InnerClass{
        private static DMSpecialFeildBizruleSetOld instance = new DMSpecialFeildBizruleSetOld();
    }


    public static DMSpecialFeildBizruleSetOld getInstance(){
        return DMSpecialFeildBizruleSetOld.InnerClass.instance;
    }

    private DMSpecialFeildBizruleSetOld(){

    }


    //查询出对应id
    public void getSpeicalFieldString_Import( DataModelInnerParam innerParam, DataModelGlobalParam globlaParams ){
        // The current line's value is both the input and the place where the rewritten result is
        // stored.
        Object value = innerParam.getCurrentLine().getValue();
        if(null ==value || StringUtils.isEmpty(value.toString() )){
            return;
        }
        //FormulaCondition  usescope里面维度id改变
        List<FormulaCondition> list = RuleManageJsonUtil.getConditions2(value.toString());
        if(list==null || list.size()==0){
            return;
        }
        // Only each condition's dimension id is remapped, through "t_eb_dimension". It is passed
        // to the lookup as text.
        for(FormulaCondition formula :list){
            formula.setDimension(DataModelImportGetNewValue.getInstance()
                    .getTargetValue(formula.getDimension().toString(), "t_eb_dimension", globlaParams, innerParam));
        }

        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeValueAsString(list));
    }
    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams ){
        Object value = innerParam.getCurrentLine().getValue();
        if(null ==value || StringUtils.isEmpty(value.toString() )){
            return;
        }

        // The keys stay as they are and only the values are remapped. For example, {"a":101}
        // becomes {"a":x}, where x is the target id found for 101 in t_eb_periodvariable.
        Map<String,Long> periodoffsetMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
       
        if(periodoffsetMap!=null) {
            for(Map.Entry<String,Long> entry   : periodoffsetMap.entrySet()) {
            	 // Calling setValue on an entry while iterating does not change the map's
            	 // structure, so the loop can continue.
            	 entry.setValue(DataModelImportGetNewValue.getInstance()
                         .getTargetValue(entry.getValue().toString(), "t_eb_periodvariable", globlaParams, innerParam));
            }
            innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(periodoffsetMap));
        }
    }
    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams ){
        Object value = innerParam.getCurrentLine().getValue();
        if(null ==value || StringUtils.isEmpty(value.toString() )){
            return;
        }

        // For example, "11,12" becomes the target ids of 11 and 12 in t_eb_bizruleset, rejoined
        // with commas in the same order.
        String[]split = value.toString().split(",");

        if (split!=null && split.length!=0) {
            for (int i = 0; i < split.length; i++) {
                split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i], "t_eb_bizruleset", globlaParams, innerParam).toString();

            }
            innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));
        }
    }
    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams ){
        Object value = innerParam.getCurrentLine().getValue();
        if(null ==value || StringUtils.isEmpty(value.toString() )){
            return;
        }

        DynamicInfoCollection dynamicInfo = RuleManageJsonUtil.getDyInfoCollection(value.toString());
       if(dynamicInfo==null){
            return;
        }
        String memberTableName = "";
        // 按维度编码确定成员表，替换成员id
        for (DynamicInfoCollection.InfoObject memb : dynamicInfo.getValues()) {
        	 // A dimension number that DataModelTransEnum does not know falls back to the
        	 // t_eb_structofdefined member table. A known one uses its enum's table.
        	 if (null == DataModelTransEnum.getEnumByNumber((String) memb.getValueByPropName("dimNum"))   ) {
        		 memberTableName =  "t_eb_structofdefined";
        	 }
        	 else {
        		 memberTableName =  DataModelTransEnum.getEnumByNumber((String) memb.getValueByPropName("dimNum")).getTableName();
        	 }
             // Only each entry's "id" is replaced; dimNum and the other properties keep their
             // values.
             memb.setValueByPropName("id", DataModelImportGetNewValue.getInstance()
             .getTargetValue((String) memb.getValueByPropName("id"), memberTableName, globlaParams, innerParam));
        }

        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeInfoAsString(dynamicInfo));
    }

    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj ){
        Map<String, Set<String>> dimMap = null;
        dimMap = new HashMap<>(16);
        // usescope holds the rule set's condition JSON, which is expanded into member numbers.
        String scopeString = obj.getString("usescope");
        transCondition2NumberSet(scopeString,dimMap,modelId,ModelCacheContext.getOrCreate(modelId));
        //参数化公式引用的维度、成员 dimFormula
        DataModelExportService.getInstance().getFormulaAcc(dimMap,obj.getLong("id"),modelId);
        // dimMap is assigned just above and never set to null, so dimMap itself is returned.
        return null==dimMap?new HashMap<>(16):dimMap;
    }

    /**
     * 解析条件表达式，输出各维度中的成员范围
     *
     * @param conditonseri 条件的json化
     * @param outRef_memberMap key 为维度编码，值为成员编码
     */
    public static void transCondition2NumberSet(String conditonseri, Map<String, Set<String>> outRef_memberMap, long modelid,IModelCacheHelper modelCache) {
        // Uses LeafFeature.ALL, so leaf and non-leaf members are both output.
        transCondition2NumberSet(conditonseri,  outRef_memberMap,  modelid,modelCache, LeafFeature.ALL);
    }

    /**
     * 解析条件表达式，输出各维度中的成员范围
     *
     * @param conditonseri 条件的json化
     * @param outRef_memberMap key 为维度编码，值为成员编码
     * @param leafFeature 输出成员属性，LEAF 时仅输出叶子成员
     */
    public static void transCondition2NumberSet(String conditonseri,
                                                Map<String, Set<String>> outRef_memberMap, long modelid,
                                                IModelCacheHelper modelCache,
                                                LeafFeature leafFeature) {
        // Empty text, a null map or model id 0 adds nothing to the map.
        if (conditonseri == null || conditonseri.isEmpty() || outRef_memberMap == null || modelid == 0) {
            return;
        }
        List<FormulaCondition> lists = RuleManageJsonUtil.getConditions2(conditonseri);
        // includeLeaf is false, so each member condition's own range decides which members are
        // taken.
        transCondition2NumberSet(lists, outRef_memberMap,  modelid,
                 modelCache,leafFeature, false);
    }

    /**
     * 解析条件表达式，输出各维度中的成员范围
     *
     * @param conditons 条件
     * @param outRef_memberMap key 为维度编码，值为成员编码
     * @param leafFeature 输出成员属性，LEAF 时仅输出叶子成员
     * @param includeLeaf true 时按范围 50 取成员
     */
    public static void transCondition2NumberSet(List<FormulaCondition> conditons,
                                                Map<String, Set<String>> outRef_memberMap,long modelid,
                                                IModelCacheHelper modelCache,LeafFeature leafFeature,
                                                boolean includeLeaf) {
        if (conditons == null || conditons.isEmpty() || outRef_memberMap == null) {
            return;
        }

        // The model cache is fetched from modelid only when the caller passes none.
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(modelid);
        }
        if (modelCache == null) {
            return;
        }

        for (FormulaCondition condition : conditons) {
            String dimensionNumber = condition.getDimensionNumber();

            // A condition with no members does not even create a key for its dimension.
            if (condition.getMemberList() == null || condition.getMemberList().isEmpty()) {
                continue;
            }

            // Results merge into the dimension's existing set, so several conditions on the same
            // dimension add up.
            Set<String> members = outRef_memberMap.computeIfAbsent(dimensionNumber, k -> new HashSet<>(16));
            for (MemberCondition memberCondition : condition.getMemberList()) {
            	
            	
                // The range text is parsed as an int. When includeLeaf is true it is forced to
                // "50"; text that is not a number makes parseInt throw NumberFormatException.
                String range = includeLeaf ? "50" : memberCondition.getRange();

                    List<Member> member = modelCache.getMember(dimensionNumber, memberCondition.getViewIdLong(), memberCondition.getNumber(), Integer.parseInt(range));
                    Set<String> collect;
                    // With LEAF, members that are not leaves are dropped before their numbers are
                    // collected.
                    if(leafFeature == LeafFeature.LEAF) {
                        collect = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                    }else{
                        collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    }
                    members.addAll(collect);

            }
        }
    }


}
