/*
 * Read-only helpers for analysis-report templates and reports. One gathers the variables of every
 * variable type into plain string maps. Another reads a template's shared user ids with SQL, and
 * two more turn a template or report record into a bean or a map. Each method loads its own data,
 * and none of them write.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class AnalyseRptTemplateService {

    /**
     * Default-locale number format, created once in the static block.
     */
    private static NumberFormat decimalFormat;

    static {
        decimalFormat=DecimalFormat.getInstance();
    }

    /**
     * 查询所有变量
     * @param modelId
     * @param bizmodelId
     * @param filterRefFunction true 时组合、条件变量只取 reffunctiondimnums 为空的
     * @return
     */
    public static List<Map<String, String>> queryAllVariables(long modelId,long bizmodelId,boolean filterRefFunction){
        List<Map<String, String>>lists=new ArrayList<>(10);
        // If bizmodelId is empty by IDUtils, the whole model is queried and each map also carries
        // the variable's business-model number. Otherwise results are limited to that business
        // model.
        boolean filterBizModel = IDUtils.isNotEmptyLong(bizmodelId);
        String selectProperties="id,number,name";
        if(!filterBizModel){
            selectProperties+=",bizmodel.number";
        }
        QFilter qModel =new QFilter("model",QCP.equals,modelId);
        if(filterBizModel){
            qModel.and("bizmodel",QCP.equals,bizmodelId);
        }
        // This filter is applied only to combination and condition types when filterRefFunction is
        // true, keeping variables whose reffunctiondimnums is empty.
        QFilter qRefFunction=new QFilter("reffunctiondimnums",QCP.equals,"");
        // Each variable type gets one cached load from its own metadata entity. Each map is tagged
        // with the type number, so the single flat list still tells types apart.
        for(VariableTypeEnum value:VariableTypeEnum.values()){
            boolean qRefFunctionType=filterRefFunction&&(value==VariableTypeEnum.Combination||value==VariableTypeEnum.Condition);
            Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(value.getMetadata()
                    , selectProperties, qRefFunctionType?new QFilter[]{qModel,qRefFunction}:new QFilter[]{qModel});
            for (DynamicObject object:objectMap.values()) {
                Map<String, String> map=new HashMap<>(8);
                map.put("id",object.getString("id"));
                map.put("number",object.getString("number"));
                map.put("name",object.getString("name"));
                map.put("type",value.getNumber());
                if(!filterBizModel){
                    map.put("bizmodel",object.getString("bizmodel.number"));
                }
                lists.add(map);
            }
        }
        return lists;
    }

    public static Set<Long> queryShareUserIdsFromTemp(Long tempid) {
        Set<Long> userids=new HashSet<>(16);
        // One fbasedataid is collected per row for the template id. The set is empty when no row
        // matches.
        String sql="select fbasedataid from t_eb_rpttemplate_user where fid = ?";
        try (DataSet rows = DB.queryDataSet("getShareUserIdsFromRpt", DBRoute.of("epm"), sql, new Object[]{tempid})) {
            if(rows!=null && !rows.isEmpty()){
                while (rows.hasNext()){
                    userids.add(rows.next().getLong("fbasedataid"));
                }
            }
        }
        return userids;
    }

    public static AnalyseReportTemplate getTempData(Long pkid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereporttemplate");
        // A missing template returns null instead of throwing.
        if(object==null){
            return null;
        }else {
            AnalyseReportTemplate template=new AnalyseReportTemplate();
            template.setId(object.getLong("id"));
            template.setNumber(object.getString("number"));
            template.setName(object.getString("name"));
            template.setDescription(object.getString("description"));
            template.setModelid(object.getLong("model.id"));
            // The record's status field becomes the bean's enable flag.
            template.setEnable(object.getBoolean("status"));
            template.setBizModelid(object.getLong("bizmodel.id"));
            return template;
        }
    }

    public static Map<String,Object> getReportData(Long pkid){
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereport");
        if(object==null){
            return null;
        }else {
            Map<String,Object> returns=new HashMap<>(16);
            // All values are strings except the name, which is a locale string. dimsjson is
            // exposed as json and the template id as tempid. A missing report returns null.
            returns.put("id",object.getString("id"));
            returns.put("rptnumber",object.getString("number"));
            returns.put("rptname",object.getLocaleString("name"));
            returns.put("json",object.getString("dimsjson"));
            returns.put("tempid",object.getString("rpttemp.id"));
            returns.put("status",object.getString("status"));
            return returns;
        }
    }

}
