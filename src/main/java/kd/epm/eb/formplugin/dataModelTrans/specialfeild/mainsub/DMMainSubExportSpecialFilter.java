/*
 * Turns the ids in an export's ModelParam into SQL WHERE fragments for each table, then adds
 * sub-model sync and change-date conditions. addSpecialFilter picks a branch by export type:
 * business-model exports and partial main/sub exports each have their own table rules, and every
 * other type gets an empty string. Both branches share the same guards and, past them, end in
 * getSyncFilter. Both use addFilterStr, which turns an empty id set into a condition that matches
 * nothing. Ids are placed into the SQL text as written, without quotes, and the class keeps no
 * state, so one instance is shared.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.ModelParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 导出主子模型数据，设置特殊过滤条件
 */
public class DMMainSubExportSpecialFilter {
    private static final DMMainSubExportSpecialFilter instance = new DMMainSubExportSpecialFilter();

    private DMMainSubExportSpecialFilter() {
    }

    public static DMMainSubExportSpecialFilter getInstance() {
        return instance;
    }

    /**
     * 单据数据特殊过滤
     * @param filterSql 单据原始过滤条件
     * @param table 表名
     * @param dmParam 导出参数
     * @return 处理过的过滤条件，非按业务模型或部分主子导出时返回空串
     */
    public String addSpecialFilter(String filterSql, String table, DataModelExportParam dmParam) {

        if (dmParam.getExportType().getCode() == OutputTypeEnum.BIZMODEL.getCode()) {
            //按业务模型传输
            return addSpecialFilterDataSet(filterSql, table, dmParam);
        } else if (dmParam.getExportType().getCode() == OutputTypeEnum.PARTIAL_MAINSUB.getCode()) {
            //部分全量导出
            return addSpecialFilterPart(filterSql, table, dmParam);
        }

        return "";
    }

     /**
     * 部分传送参数过滤
     *
     * @param filterSql 原始过滤条件
     * @param table 表名
     * @param dmParam 导出参数
     * @return 过滤条件
     */
    private String addSpecialFilterPart(String filterSql, String table, DataModelExportParam dmParam) {

        //表名字为空，直接返回，不做任何处理
        if (StringUtils.isBlank(table)) {
            // A blank table name gets the incoming filter back untouched, with no sync conditions,
            // so a null filterSql stays null.
            return filterSql;
        }

        if (StringUtils.isBlank(filterSql)) {
            // Gives the appended " and ..." clauses a head to attach to.
            filterSql = " 1 = 1 ";
        }
        ModelParam modelParam = dmParam.getModelParam();
        // With either sync flag on, a missing ModelParam skips the id rules below, and the table
        // gets only the sync conditions.
        if (modelParam == null && !(dmParam.getMainSubExportParam().isSyncSpecialFilter() || dmParam.getMainSubExportParam().isSubModelSync())) {
            //无模型参数且非同步，不导出该表数据
            filterSql += " and 1 != 1";
            return filterSql;
        }

        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        // Tables with no matching enum keep their filter and skip the sync conditions too.
        if (transEnum == null) {
            return filterSql;
        }

        if (modelParam != null) {
            switch (transEnum) {
                case customproperty:
                case periodvariable:
                case dimensionvariable:
                    // Example: models {5} and dimension ids {7,8} give " 1 = 1  and <model field>
                    // in (5)  and fdimensionid in (7,8) ". The dimension part is skipped when
                    // epm_dimension has no ids, but getFilterMaps itself must not be null here.
                    filterSql = this.addFilterStr(modelParam.getModels(), transEnum.getFilterModelField(), filterSql);

                    Set<Long> dimenstionids = dmParam.getFilterMaps().get("epm_dimension");
                    if (dimenstionids != null && dimenstionids.size() > 0) {
                        filterSql += String.format(" and fdimensionid in (" + String.join(",", IDUtils.toStringCollection(dimenstionids)) + ") ");
                    }
                    break;
                case dimensionviewgroup:
                case applicationscenario:
                    filterSql = this.addFilterStr(modelParam.getModels(), transEnum.getFilterModelField(), filterSql);
                    break;
                default:
                    break;
            }

        }

        return getSyncFilter(filterSql, table, dmParam, transEnum);
    }



    /**
     * 根据业务模型筛选导出数据
     *
     * @param filterSql 原始过滤条件
     * @param table 表名
     * @param dmParam 导出参数
     * @return 过滤条件
     */
    private String addSpecialFilterDataSet(String filterSql, String table, DataModelExportParam dmParam) {

        //表名字为空，直接返回，不做任何处理
        if (StringUtils.isBlank(table)) {
            return filterSql;
        }

        if (StringUtils.isBlank(filterSql)) {
            filterSql = " 1 = 1 ";
        }
        ModelParam modelParam = dmParam.getModelParam();
        if (modelParam == null && !(dmParam.getMainSubExportParam().isSyncSpecialFilter() || dmParam.getMainSubExportParam().isSubModelSync())) {
            //无模型参数且非同步，不导出该表数据
            filterSql += " and 1 != 1";
            return filterSql;
        }
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        if (transEnum == null) {
            return filterSql;
        }


        if (modelParam != null) {
            switch (transEnum) {
                case customproperty:
                case periodvariable:
                case dimensionvariable:
                case dimensionviewgroup:
                case applicationscenario:
                    // For these five tables the incoming filter is dropped, so only the model
                    // condition applies.
                    filterSql = " 1 = 1 ";
                    filterSql = this.addFilterStr(modelParam.getModels(), transEnum.getFilterModelField(), filterSql);
                    break;
                case bizmodel:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fid", filterSql);
                    break;
                case dataset:
                    // 只过滤业务模型即可
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbizmodelid", filterSql);
                    break;
                case templateentity:
                    // Templates are matched by the dataset ids that supplementBizmodelParam looked
                    // up from the chosen business models.
                    filterSql = this.addFilterStr(modelParam.getDatasets(), "fdatasetid", filterSql);
                    break;
                case examine:
                    // The incoming filter is replaced by a subquery on examine categories. Only
                    // the first model id is used, so getModels must hold at least one. Example:
                    // model 5 and business models 101,102 give " fgroup in (select fid from
                    // t_eb_examinecategory where FMODELID = 5 and fbusinessmodel in (101,102) ) ".
                    StringBuilder str = new StringBuilder("select fid from t_eb_examinecategory where ");
                    Object[] objects = modelParam.getModels().toArray();
                    str.append("FMODELID = ").append(objects[0]);
                    str.append(String.format(StringUtils.join(" and %s in (", String.join(",", modelParam.getBizmodels()), ") "), "fbusinessmodel"));
                    filterSql = String.format(StringUtils.join(" %s in (", str.toString(), ") "), "fgroup");
                    break;
                case examinecategory:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbusinessmodel", filterSql);
                    break;
                case bizruleset:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbizctrlrangeid", filterSql);
                    break;
                case Account:
                    Set<String> accounts = new HashSet<>(16);
                    accounts.addAll(modelParam.getDatasets());
                    // Adding 0 keeps accounts whose fdataset is 0 alongside those of the chosen
                    // datasets; for example, dataset 9 gives " and fdataset in (0,9) ", with the
                    // two ids in no fixed order.
                    accounts.add("0");
                    filterSql = this.addFilterStr(accounts, "fdataset", filterSql);
                    break;
                case offsetrule:
                case offsetentry:
                case offsetrulecatalog:
                    //抵消规则，筛选业务模型
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbusmodelid", filterSql);
                    break;
                case diffanalyzescheme:
                    filterSql = this.addFilterStr(modelParam.getDatasets(), "fdatasetid", filterSql);
                    break;
                case execanalyzescheme:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbizmodelid", filterSql);
                    break;
                default:
                    break;
            }
        }

       return getSyncFilter(filterSql, table, dmParam, transEnum);
    }

    /**
     * Appends the sync conditions after the table rules. When isSubModelSync is on, forms in
     * subModelSyncFormIds first get a sync-status check. When isSyncSpecialFilter is on, the
     * filter then gets a lower bound on the first date column the form's metadata offers.
     */
    private String getSyncFilter(String filterSql, String table, DataModelExportParam dmParam, DataModelTransEnum transEnum) {
        //主子模式同步
        if (dmParam.getMainSubExportParam().isSubModelSync() && DMMainSubConfig.subModelSyncFormIds.contains(transEnum.getFormID())) {
            //编码可编辑的情况下，给已同步到主模型的数据设置标识为 ' ',特殊处理
            if (DMMainSubConfig.subModelCanEditNumberFormIdSet.contains(transEnum.getFormID())) {
                // An empty object of the form is built only to read its field metadata. Rows with
                // fsyncstatus '1' are still exported when their syncmainnumber column is not a
                // single space; a form without that field gets no sync condition at all.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(transEnum.getFormID());
                DynamicProperty syncmainnumber = dynamicObject.getDynamicObjectType().getProperty("syncmainnumber");
                if (syncmainnumber != null) {
                    filterSql += " and (fsyncstatus != '1' or " + syncmainnumber.getAlias() + " != ' ')";
                }
            }else {
                // All other sync forms simply drop rows already marked synced.
                filterSql += " and fsyncstatus != '1'" ;
            }
        }

        //同步部分过滤
        if(dmParam.getMainSubExportParam().isSyncSpecialFilter()){

            // The model table never gets the date bound, though it keeps any sync-status condition
            // added above.
            if (DataModelTransEnum.model.getTableName().equalsIgnoreCase(table)) {
               return filterSql;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(transEnum.getFormID());
            if (dynamicObject == null) {
                return filterSql;
            }
            // Columns are tried in the order createdate, createtime, modifydate, modifytime; a
            // form with none of them is exported without a date bound.
            DynamicProperty createdate = dynamicObject.getDynamicObjectType().getProperty("createdate");
            if(createdate == null){
                createdate = dynamicObject.getDynamicObjectType().getProperty("createtime");
            }
            if(createdate == null){
                createdate = dynamicObject.getDynamicObjectType().getProperty("modifydate");
                if (createdate == null) {
                    createdate = dynamicObject.getDynamicObjectType().getProperty("modifytime");
                }
            }
            if(createdate == null){
                return filterSql;
            }
            // The date goes in as yyyy-MM-dd HH:mm:ss text, which the database compares against
            // the column.
            filterSql += " and " + createdate.getAlias() + " > '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dmParam.getMainSubExportParam().getSyncDate()) + "'";
        }

        return filterSql;
    }


    /**
     * 设置过滤条件
     *
     * @param paramSet 过滤值
     * @param fieldName 字段名
     * @param filterSql 原始过滤条件
     * @return 过滤条件
     */
    private String addFilterStr(Set<String> paramSet, String fieldName, String filterSql) {
        // Example: {"101","102"} with fid gives " and fid in (101,102) ". A null or empty set adds
        // " and 1 != 1", so a missing id list exports nothing for that table rather than
        // everything.
        if (paramSet == null || paramSet.size() == 0) {
            //无过滤值时不导出数据
            filterSql += " and 1 != 1";
        } else {
            filterSql += String.format(" and %s in (" + String.join(",", paramSet) + ") ", fieldName);
        }
        return filterSql;
    }
}
