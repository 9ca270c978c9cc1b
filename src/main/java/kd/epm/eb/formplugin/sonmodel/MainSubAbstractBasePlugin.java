/*
 * Supplies the per-form answers that the main/sub model controller interface asks for, choosing
 * each answer by the base-data form identifier that getBaseNameByView returns. It also hooks the
 * form's toolbar-item, button and operation events so that the inherited canDoOperation check runs
 * with the key of what was clicked or operated. getControlTypeMap says, per button or operation
 * key, whether the record has been saved yet. getControlField compares the saved database row with
 * the on-screen model and names the changed field, while getNumbers and getDataMeta pick the
 * number set and the data model identifier. For user-defined and entity member trees,
 * beforeItemClick copies the fsyncstatus values of the member's property values into the page
 * cache before a save, and afterDoOperation writes that copy back after the save, once
 * updateSubSign has run.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 主子模型继承此类后自动适配各种基础数据处理逻辑
 * 如果有引用界面引用了基础的多个的数据模板，则建议选择最常用的一个数据模板
 * 如果control Type不具备唯一性，则需要在此处添加字段判断，然后继承重写
 */
public abstract class MainSubAbstractBasePlugin extends AbstractBasePlugIn implements BgmdMainSubController {

    /**
     * 是否有其他模块操作的权限
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Forms that the inherited isMainSubPlugin check rejects keep only the base click
        // behaviour; neither the status snapshot nor canDoOperation runs for them.
        if(!isMainSubPlugin(getView())){
            return;
        }
        //判断属性
        String baseName = getBaseNameByView(getView());
        // Only these two member trees snapshot property-value sync status, and only on the
        // bar_save toolbar item, which fires before the save operation whose afterDoOperation
        // restores the snapshot.
        if (StringUtils.equals("epm_userdefinedmembertree", baseName) || StringUtils.equals("epm_entitymembertree", baseName)){
            if (StringUtils.equals(evt.getItemKey(), "bar_save")) {
                // The member id is read as text and is used to tie the snapshot to the record
                // being saved.
                String fid = String.valueOf(getModel().getValue("id"));
                if(StringUtils.isNotEmpty(fid)){
                    Map<Long,String> map = new HashMap<>(16);
                    // Collects each property value of this member whose fsyncstatus is not a
                    // single blank, mapping fpropertyvalueid to its status; e.g. rows (101,'1')
                    // and (102,'2') give {101='1', 102='2'}.
                    String sqlStr = "select fpropertyvalueid,fsyncstatus from t_eb_memberpropertyvalue where fsyncstatus != ' ' and fid = " + getModel().getValue("id");
                    // try-with-resources closes the DataSet even if reading a row fails; the null
                    // check only guards the loop.
                    try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sqlStr, null)){
                        while (ds != null && ds.hasNext()){
                            Row row = ds.next();
                            map.put(row.getLong("fpropertyvalueid"),row.getString("fsyncstatus"));
                        }
                    }
                    // Stored as JSON under mainSubSaveProperty for afterDoOperation to read after
                    // the save; when no row qualifies, nothing is written.
                    if(! map.isEmpty()){
                        getPageCache().put("mainSubSaveProperty", SerializationUtils.toJsonString(map));
                    }
                }
            }
        }
        // The snapshot above is taken before canDoOperation is consulted with the toolbar item
        // key.
        canDoOperation(evt.getItemKey());
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if(!isMainSubPlugin(getView())){
            return;
        }
        // Buttons report their key through the event source, which is cast to Control; the same
        // key-based check as for toolbar items follows.
        canDoOperation(((Control)evt.getSource()).getKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //自定义属性：校验不通过时取消操作并提示
        if(StringUtils.equals(getBaseNameByView(this.getView()),"eb_customproperty")){
            // Custom-property forms are handled before the isMainSubPlugin test, so they get this
            // check whatever that test answers; the key passed is the operation type of the
            // FormOperate source.
            try{
                canDoOperation(((FormOperate) args.getSource()).getType());
            }catch (Exception e){
                // Any exception from the check is turned into a cancelled operation plus a tip
                // showing its message, instead of leaving the event; e.g. a thrown message 'X'
                // shows 'X' and the operation does not run.
                args.setCancel(true);
                this.getView().showTipNotification(e.getMessage());
            }
            // Returning here keeps the check from running a second time for custom properties.
            return;
        }
        if(!isMainSubPlugin(getView())){
            return;
        }
        // On other main/sub forms, anything thrown by canDoOperation is not caught here and leaves
        // this handler.
        canDoOperation(((FormOperate) args.getSource()).getType());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if(!isMainSubPlugin(getView())){
            return;
        }
        //操作后更新同步标志位
        if(StringUtils.isNotEmpty(getMainNumberKey()) && getModel().getDataEntity().containsProperty(getMainNumberKey())){
            // Runs for every operation key once the main-number field exists on the data entity;
            // the number passed is getMainSubModelNumber when that is non-empty, otherwise the
            // model's value under getMainNumberKey, and the third argument is always null.
            updateSubSign(afterDoOperationEventArgs.getOperateKey(),
                    StringUtils.isEmpty(getMainSubModelNumber()) ? (String)getModel().getValue(getMainNumberKey()) : getMainSubModelNumber(),
                    null);
        }
        //判断属性
        String baseName = getBaseNameByView(getView());
        if (StringUtils.equals("epm_userdefinedmembertree", baseName) || StringUtils.equals("epm_entitymembertree", baseName)) {
            // Restores only after the save operation and only when beforeItemClick left a snapshot
            // in the page cache.
            if (StringUtils.equals("save", afterDoOperationEventArgs.getOperateKey()) && StringUtils.isNotEmpty(getPageCache().get("mainSubSaveProperty"))) {
                // The Map<Long,String> type comes only from an unchecked cast of what the JSON
                // parser returns; nothing here converts the keys.
                Map<Long, String> map = (Map)SerializationUtils.fromJsonString(getPageCache().get("mainSubSaveProperty"), Map.class);
                if (map != null && map.size() > 0) {
                    String sqlStr = "update t_eb_memberpropertyvalue set fsyncstatus = ? where fid = ? and fpropertyvalueid = ?";
                    List<Object[]> params = new ArrayList<>(16);
                    // One parameter row per snapshot entry, bound in placeholder order as status,
                    // member id, property value id; e.g. {101='1'} on member 9 binds ('1', 9,
                    // 101).
                    for (Map.Entry<Long, String> entry : map.entrySet()) {
                        Object[] obj = new Object[3];
                        obj[0] = entry.getValue();
                        obj[1] = IDUtils.toLong(getModel().getValue("id"));
                        // Each key is passed through IDUtils.toLong before binding, since the cast
                        // above does not convert the parsed keys.
                        obj[2] = IDUtils.toLong(entry.getKey());
                        params.add(obj);
                    }
                    // A single batch on the epm route writes back every snapshotted status;
                    // entries whose property value id no longer has a row for this member match
                    // nothing and change nothing.
                    DB.executeBatch(BgBaseConstant.epm, sqlStr, params);
                }
            }
        }

    }

    /**
     * 返回当前界面对应的基础资料标识，未适配的界面返回null
     * @return
     */
    @Override
    public String getBaseName(String controlType) {
        String baseName = getBaseNameByView(this.getView());
        // controlType is ignored; each listed form identifier maps to itself, and any other form
        // yields null.
        switch (baseName) {
            case "eb_applicationscenario":
                return "eb_applicationscenario";
            case "epm_accountmembertree":
                return "epm_accountmembertree";
            case "epm_audittrialmembertree":
                return "epm_audittrialmembertree";
            case "epm_changetypemembertree":
                return "epm_changetypemembertree";
            case "epm_currencymembertree":
                return "epm_currencymembertree";
            case "epm_entitymembertree":
                return "epm_entitymembertree";
            case "epm_metricmembertree":
                return "epm_metricmembertree";
            case "epm_userdefinedmembertree":
                return "epm_userdefinedmembertree";
            case "epm_versionmembertree":
                return "epm_versionmembertree";
            case "eb_templateentity":
                return "eb_templateentity";
            case "eb_dataset":
                return "eb_dataset";
            case "eb_customproperty":
                return "eb_customproperty";
            case "eb_datasetcatalog":
                return "eb_datasetcatalog";
            case "eb_templatecatalog":
                return "eb_templatecatalog";
            case "epm_dimension":
                return "epm_dimension";
            case "eb_viewmember":
                return "eb_viewmember";
            case "eb_dimensionview":
                return "eb_dimensionview";
            case "eb_dimensionview_group":
                return "eb_dimensionview_group";
            default:
                return null;
        }
    }

    /**
     * 返回所有存在的controlType对应的信息Map
     * @return
     */
    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        // Keys are button or operation keys; each value carries '0' when the checks below find no
        // saved record and '1' otherwise. An unlisted form gets an empty map.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        String baseName = getBaseNameByView(this.getView());
        switch (baseName){
            case "eb_applicationscenario":
            case "epm_accountmembertree":
            case "epm_audittrialmembertree":
            case "epm_changetypemembertree":
            case "epm_currencymembertree":
            case "epm_entitymembertree":
            case "epm_metricmembertree":
            case "epm_userdefinedmembertree":
            case "epm_versionmembertree":
            case "eb_dataset":
            case "eb_customproperty":
            case "eb_viewmember":{
                // The record counts as unsaved when the model id converts to zero; e.g. an unsaved
                // account member has id 0 and gets '0' under save.
                boolean isSave = IDUtils.toLong(getModel().getValue("id")) == 0;
                controlTypeMap.put("save", new MainSubControlMsg(isSave ? "0" : "1"));
                break;
            }
            case "eb_templateentity":
                String id = String.valueOf(getModel().getValue("id"));
                // Templates compare the id as text, so both an empty string and '0' select '0',
                // under the bar_save key rather than save.
                boolean isSaveTemp = StringUtils.isEmpty(id) || "0".equals(id);
                controlTypeMap.put("bar_save", new MainSubControlMsg(isSaveTemp ? "0" : "1"));
                break;
            case "eb_datasetcatalog":
            case "eb_templatecatalog":{
                // Catalog forms do not use the id at all: a non-empty isSave page-cache entry
                // selects '0'.
                boolean isSaveDataSetCate = StringUtils.isNotEmpty(getPageCache().get("isSave"));
                controlTypeMap.put("save", new MainSubControlMsg(isSaveDataSetCate ? "0" : "1"));
                // btnedit is always registered with '1' for catalogs, whatever isSave holds.
                controlTypeMap.put("btnedit", new MainSubControlMsg("1"));
                break;
            }
            case "epm_dimension":{
                boolean isSaveDimension = IDUtils.toLong(getModel().getValue("id")) == 0;
                controlTypeMap.put("save", new MainSubControlMsg(isSaveDimension ? "0" : "1"));
                // save and bar_confirm share the same flag for dimensions, both derived from the
                // model id.
                controlTypeMap.put("bar_confirm", new MainSubControlMsg(isSaveDimension ? "0" : "1"));
                break;
            }
            case "eb_dimensionview":{
                // The dimension view form takes the record id from the viewId show parameter, not
                // from the model.
                boolean save = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("viewId")) == 0;
                controlTypeMap.put("button_ok", new MainSubControlMsg(save ? "0" : "1"));
                break;
            }
            case "eb_dimensionview_group":{
                // View groups use the model id instead; e.g. id 0 puts '0' under button_ok.
                boolean add = IDUtils.toLong(getModel().getValue("id")) == 0;
                controlTypeMap.put("button_ok", new MainSubControlMsg(add ? "0" : "1"));
                break;
            }
            default:
                break;
        }
        return controlTypeMap;
    }

    /**
     * 返回与已保存数据相比发生变化的字段
     * @param controlType
     * @return
     */
    @Override
    public String getControlField(String controlType) {
        // Returns the changed field names, most followed by ';'; an empty string means the saved
        // row matches the screen, and null means there was nothing to compare (id zero, an
        // unlisted form, or, for some forms, no row found). controlType is not used.
        String baseName = getBaseNameByView(this.getView());
        switch (baseName){
            case "epm_audittrialmembertree": {
                Long idAudittrial = IDUtils.toLong(getModel().getValue("id"));
                if (idAudittrial != 0) {
                    QFilter qFilter = new QFilter("id", "=", idAudittrial);
                    // queryOne reads only the columns that are compared for this record.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_audittrialmembertree", "aggoprt,use,name,simplename,description", qFilter.toArray());
                    if (null != dynamicObject) {
                        StringBuilder result = new StringBuilder();
                        // name, simplename and description each return at the first difference, so
                        // only one of them is ever reported.
                        if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                            result.append("name;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))){
                            result.append("simplename;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                            result.append("description;");
                            return result.toString();
                        }
                        // aggoprt and use are checked without returning, so both can be reported
                        // together; e.g. both changed gives 'aggoprt;use;', only use gives 'use;'.
                        if(!StringUtils.equals(dynamicObject.getString("aggoprt"), String.valueOf(getModel().getValue("aggoprt")))){
                            result.append("aggoprt;");
                        }
                        if(!StringUtils.equals(dynamicObject.getString("use"), String.valueOf(getModel().getValue("use")))){
                            result.append("use;");
                        }
                        return result.toString();
                    }
                    // A missing row falls through to the final null return.
                    break;
                }
                break;
            }
            case "epm_changetypemembertree": {
                Long idChangeType = IDUtils.toLong(getModel().getValue("id"));
                if (idChangeType != 0) {
                    QFilter qFilter = new QFilter("id", "=", idChangeType);
                    // Change types compare name, shownumber and simplename with early returns,
                    // then aggoprt last, so at most one field is reported.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_changetypemembertree", "aggoprt,name,simplename,shownumber", qFilter.toArray());
                    if (null != dynamicObject) {
                        StringBuilder result = new StringBuilder();
                        if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                            result.append("name;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("shownumber"), String.valueOf(getModel().getValue("shownumber")))){
                            result.append("shownumber;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))){
                            result.append("simplename;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("aggoprt"), String.valueOf(getModel().getValue("aggoprt")))){
                            result.append("aggoprt;");
                        }
                        return result.toString();
                    }
                    break;
                }
                break;
            }
            case "epm_entitymembertree": {
                Long idEntity = IDUtils.toLong(getModel().getValue("id"));
                if (idEntity != 0) {
                    QFilter qFilter = new QFilter("id", "=", idEntity);
                    // loadSingle is used because the comparison also walks the propertyentry rows
                    // and their propertyvalue references.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_entitymembertree","name,simplename,currency.id,aggoprt,propertyentry,propertyentry.propertyvalue,propertyentry.propertyvalue.name,shownumber", qFilter.toArray());
                    if (null != dynamicObject) {
                        StringBuilder result = new StringBuilder();
                        if (!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))) {
                            result.append("name;");
                            return result.toString();
                        }
                        if (!StringUtils.equals(dynamicObject.getString("shownumber"), String.valueOf(getModel().getValue("shownumber")))) {
                            result.append("shownumber;");
                            return result.toString();
                        }
                        if (!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))) {
                            result.append("simplename;");
                            return result.toString();
                        }
                        // Compares the stored currency id with the id of the currency object on
                        // screen; the model's currency value must be a DynamicObject, since it is
                        // cast and dereferenced without a check.
                        if (!StringUtils.equals(dynamicObject.getString("currency.id"), String.valueOf(((DynamicObject)(getModel().getValue("currency"))).getString("id")))) {
                            result.append("currency;");
                            return result.toString();
                        }
                        if (!StringUtils.equals(dynamicObject.getString("aggoprt"), String.valueOf(getModel().getValue("aggoprt")))) {
                            result.append("aggoprt;");
                            return result.toString();
                        }
                        //属性比对
                        DynamicObjectCollection propertyEntry = dynamicObject.getDynamicObjectCollection("propertyentry");
                        // Built from the selectedProperties page cache; a saved flagged entry
                        // counts as unchanged only when its 'property name:value name' string
                        // appears in this set.
                        Set<String> mainSubPropertyValue = new HashSet<>(16);
                        String str = getPageCache().get("selectedProperties");
                        if(StringUtils.isNotEmpty(str)){
                            Map<String, List<String>> cache = (Map)SerializationUtils.deSerializeFromBase64(str);
                            if(cache != null && cache.size() > 0){
                                cache.forEach((k, v) -> {
                                    // Each cached list contributes its second element, so every
                                    // list needs at least two elements or get(1) throws.
                                    mainSubPropertyValue.add(v.get(1));
                                });
                            }
                        }
                        // Gathers the entry-row ids of the saved property entries so the query
                        // below can tell which of them carry a sync status.
                        Set<Long> ids = new HashSet<>(16);
                        propertyEntry.forEach(entryObj -> {
                            ids.add(entryObj.getLong("id"));
                        });
                        if(CollectionUtils.isNotEmpty(ids)){
                            Set<Long> targetIds = new HashSet<>(16);
                            SqlBuilder sql = new SqlBuilder();
                            // appendIn adds the IN list over fentryid; only entries whose
                            // fsyncstatus is not a single blank become targetIds.
                            sql.append("select fentryid from t_eb_memberpropertyvalue where fsyncstatus != ' ' and ");
                            sql.appendIn("fentryid", IDUtils.toLongs(ids).toArray());
                            try (DataSet ds = DB.queryDataSet("queryMainSubPropertyEntity", DBRoute.of("epm"), sql)){
                                while (ds != null && ds.hasNext()){
                                    Row row = ds.next();
                                    targetIds.add(row.getLong("fentryid"));
                                }
                            }
                            // More flagged entries than cached selections is reported as a change
                            // without comparing values, and 'propertyvalue' is appended without a
                            // trailing ';'; e.g. 3 flagged rows against 2 cached selections.
                            if(targetIds.size() > mainSubPropertyValue.size()){
                                result.append("propertyvalue");
                                return result.toString();
                            }
                            // Otherwise each flagged entry must find its own string in the cached
                            // set; e.g. flagged 'Region:East' against the cache {'Region:West'}
                            // reports 'propertyvalue'. Entries without a sync status are never
                            // compared.
                            for (DynamicObject object : propertyEntry) {
                                DynamicObject propertyvalue = object.getDynamicObject("propertyvalue");
                                String value = propertyvalue.getString("property.name") + ':' + propertyvalue.getString("name");
                                if(targetIds.contains(object.getLong("id")) && StringUtils.isNotEmpty(value) && !mainSubPropertyValue.contains(value)){
                                    result.append("propertyvalue");
                                    return result.toString();
                                }
                            }
                        }
                        // Reaching here means no difference was found, so the result is the empty
                        // string.
                        return result.toString();
                    }
                    break;
                }
                break;
            }
            case "epm_metricmembertree": {
                Long idMetric = IDUtils.toLong(getModel().getValue("id"));
                if (idMetric != 0) {
                    QFilter qFilter = new QFilter("id", "=", idMetric);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_metricmembertree", "name,simplename,description,datatype,isagg,shownumber", qFilter.toArray());
                    if (null != dynamicObject) {
                        StringBuilder result = new StringBuilder();
                        if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                            result.append("name;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("shownumber"), String.valueOf(getModel().getValue("shownumber")))){
                            result.append("shownumber;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))){
                            result.append("simplename;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                            result.append("description;");
                            return result.toString();
                        }
                        if(!StringUtils.equals(dynamicObject.getString("datatype"), String.valueOf(getModel().getValue("datatype")))){
                            result.append("datatype;");
                        }
                        return result.toString();
                    }
                    break;
                }
                break;
            }
            case "epm_userdefinedmembertree": {
                Long idUserDefined = IDUtils.toLong(getModel().getValue("id"));
                if (idUserDefined != 0) {
                    QFilter qFilter = new QFilter("id", "=", idUserDefined);
                    // Same comparison as the entity tree but without the currency check: header
                    // fields first with early returns, then the flagged property entries against
                    // the selectedProperties cache.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree","name,simplename,aggoprt,propertyentry,propertyentry.propertyvalue,propertyentry.propertyvalue.name,shownumber", qFilter.toArray());
                    if (null != dynamicObject) {
                        StringBuilder result = new StringBuilder();
                        if (!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))) {
                            result.append("name;");
                            return result.toString();
                        }
                        if (!StringUtils.equals(dynamicObject.getString("shownumber"), String.valueOf(getModel().getValue("shownumber")))) {
                            result.append("shownumber;");
                            return result.toString();
                        }
                        if (!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))) {
                            result.append("simplename;");
                            return result.toString();
                        }
                        if (!StringUtils.equals(dynamicObject.getString("aggoprt"), String.valueOf(getModel().getValue("aggoprt")))) {
                            result.append("aggoprt;");
                            return result.toString();
                        }
                        //属性比对
                        DynamicObjectCollection propertyEntry = dynamicObject.getDynamicObjectCollection("propertyentry");
                        Set<String> mainSubPropertyValue = new HashSet<>(16);
                        String str = getPageCache().get("selectedProperties");
                        if(StringUtils.isNotEmpty(str)){
                            Map<String, List<String>> cache = (Map)SerializationUtils.deSerializeFromBase64(str);
                            if(cache != null && cache.size() > 0){
                                cache.forEach((k, v) -> {
                                    mainSubPropertyValue.add(v.get(1));
                                });
                            }
                        }
                        Set<Long> ids = new HashSet<>(16);
                        propertyEntry.forEach(entryObj -> {
                            ids.add(entryObj.getLong("id"));
                        });
                        if(CollectionUtils.isNotEmpty(ids)){
                            Set<Long> targetIds = new HashSet<>(16);
                            SqlBuilder sql = new SqlBuilder();
                            sql.append("select fentryid from t_eb_memberpropertyvalue where fsyncstatus != ' ' and ");
                            sql.appendIn("fentryid", IDUtils.toLongs(ids).toArray());
                            try (DataSet ds = DB.queryDataSet("queryMainSubPropertyEntity", DBRoute.of("epm"), sql)){
                                while (ds != null && ds.hasNext()){
                                    Row row = ds.next();
                                    targetIds.add(row.getLong("fentryid"));
                                }
                            }
                            // Same count test as for entities: more flagged entries than cached
                            // selections is reported straight away.
                            if(targetIds.size() > mainSubPropertyValue.size()){
                                result.append("propertyvalue");
                                return result.toString();
                            }
                            for (DynamicObject object : propertyEntry) {
                                DynamicObject propertyvalue = object.getDynamicObject("propertyvalue");
                                String value = propertyvalue.getString("property.name") + ':' + propertyvalue.getString("name");
                                if(targetIds.contains(object.getLong("id")) && StringUtils.isNotEmpty(value) && !mainSubPropertyValue.contains(value)){
                                    result.append("propertyvalue");
                                    return result.toString();
                                }
                            }
                        }
                        return result.toString();
                    }
                    break;
                }
                break;
            }
            case "epm_versionmembertree": {
                Long idVersion = IDUtils.toLong(getModel().getValue("id"));
                if (idVersion != 0) {
                    QFilter qFilter = new QFilter("id", "=", idVersion);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_versionmembertree", "name,simplename,description,vtype,shownumber", qFilter.toArray());
                    StringBuilder result = new StringBuilder();
                    // Version members check name, shownumber, simplename and description with
                    // early returns, then vtype last, so at most one field is reported.
                    if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                        result.append("name;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("shownumber"), String.valueOf(getModel().getValue("shownumber")))){
                        result.append("shownumber;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))){
                        result.append("simplename;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                        result.append("description;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("vtype"), String.valueOf(getModel().getValue("vtype")))){
                        result.append("vtype;");
                    }
                    return result.toString();
                }
                break;
            }
            case "epm_accountmembertree": {
                Long idAccount = IDUtils.toLong(getModel().getValue("id"));
                if (idAccount != 0) {
                    QFilter qFilter = new QFilter("id", "=", idAccount);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_accountmembertree", "name,simplename,description,aggoprt,accounttype,drcrdirect,shownumber", qFilter.toArray());
                    StringBuilder result = new StringBuilder();
                    if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                        result.append("name;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("shownumber"), String.valueOf(getModel().getValue("shownumber")))){
                        result.append("shownumber;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("simplename"), String.valueOf(getModel().getValue("simplename")))){
                        result.append("simplename;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                        result.append("description;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("aggoprt"), String.valueOf(getModel().getValue("aggoprt")))){
                        result.append("aggoprt;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("accounttype"), String.valueOf(getModel().getValue("accounttype")))){
                        result.append("accounttype;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("drcrdirect"), String.valueOf(getModel().getValue("drcrdirect")))){
                        // drcrdirect is appended without the ';' that the other account fields
                        // carry.
                        result.append("drcrdirect");
                        return result.toString();
                    }
                    return result.toString();
                }
                break;
            }
            case "eb_applicationscenario":{
                Long id = IDUtils.toLong(getModel().getValue("id"));
                if (id != 0) {
                    QFilter qFilter = new QFilter("id", "=", id);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_applicationscenario", "name,description", qFilter.toArray());
                    StringBuilder result = new StringBuilder();
                    if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                        result.append("name;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                        result.append("description;");
                        return result.toString();
                    }
                    return result.toString();
                }
                break;
            }
            case "eb_dataset":{
                Long dtsetid = IDUtils.toLong(getModel().getValue("id"));
                if (dtsetid != 0) {
                    QFilter qFilter = new QFilter("id", "=", dtsetid);
                    // Data sets compare only name and description, in that order.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "name,description", qFilter.toArray());
                    StringBuilder result = new StringBuilder();
                    if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                        result.append("name;");
                        return result.toString();
                    }
                    if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                        result.append("description;");
                        return result.toString();
                    }
                    return result.toString();
                }
                break;
            }
            case "eb_dimensionview":{
                Long viewId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));
                // The view id again comes from the viewId show parameter; when IDUtils.isNotNull
                // rejects it, the switch breaks and null is returned.
                if(!IDUtils.isNotNull(viewId)) {
                    break;
                }
                QFilter qFilter = new QFilter("id", "=", viewId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "name,viewgroup,description", qFilter.toArray());
                StringBuilder result = new StringBuilder();
                if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                    result.append("name;");
                    return result.toString();
                }
                if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                    result.append("description;");
                    return result.toString();
                }
                Object viewgroup = getModel().getValue("viewgroup");
                // viewgroup is compared by id only when the screen holds a DynamicObject, so a
                // cleared group is not reported as a change.
                if((viewgroup instanceof DynamicObject) && !Objects.equals(dynamicObject.getLong("viewgroup"), ((DynamicObject) viewgroup).getLong("id"))){
                    result.append("viewgroup;");
                    return result.toString();
                }
                return result.toString();
            }
            case "eb_dimensionview_group":{
                Long groupId = IDUtils.toLong(getModel().getValue("id"));
                if(!IDUtils.isNotNull(groupId)) {
                    break;
                }
                QFilter qFilter = new QFilter("id", "=", groupId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview_group", "name,defaultview,description", qFilter.toArray());
                StringBuilder result = new StringBuilder();
                if(!StringUtils.equals(dynamicObject.getString("name"), String.valueOf(getModel().getValue("name")))){
                    result.append("name;");
                    return result.toString();
                }
                if(!StringUtils.equals(dynamicObject.getString("description"), String.valueOf(getModel().getValue("description")))){
                    result.append("description;");
                    return result.toString();
                }
                Object defaultView = getModel().getValue("defaultview");
                // The same rule applies to the group's default view: only a present DynamicObject
                // with a different id counts.
                if((defaultView instanceof DynamicObject) && !Objects.equals(dynamicObject.getLong("defaultview"), ((DynamicObject) defaultView).getLong("id"))){
                    result.append("defaultview;");
                    return result.toString();
                }
                return result.toString();
            }
            default:
                break;
        }
        // Records with no saved id, unlisted forms, and the cases that broke out above all end
        // here with null.
        return null;
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        // Templates, both catalog kinds and dimensions contribute just their own number field;
        // e.g. a template numbered T01 yields {'T01'}.
        Set<String> set = new HashSet<>(16);
        String baseName = getBaseNameByView(this.getView());
        if(StringUtils.equals(baseName, "eb_templateentity") || StringUtils.equals(baseName, "eb_datasetcatalog")
                || StringUtils.equals(baseName, "eb_templatecatalog") || StringUtils.equals(baseName, "epm_dimension")){
            set.add(String.valueOf(getModel().getValue("number")));
        }else{
            // Every other form uses the interface's default number set, which replaces the empty
            // set made above.
            set = BgmdMainSubController.super.getNumbers(controlType, otherParams);
        }
        return set;
    }

    /**
     * 返回当前界面对应的数据模型标识
     * @param controlType
     * @return
     */
    @Override
    public String getDataMeta(String controlType){
        String baseName = getBaseNameByView(this.getView());
        OperationStatus status;
        switch (baseName){
            case "eb_customproperty":
                return "eb_customproperty";
            case "epm_dimension":
                // For dimensions the answer depends on the status in the form's show parameter.
                status = this.getView().getFormShowParameter().getStatus();
                if(OperationStatus.ADDNEW.equals(status)){
                    //新增时返回维度本身的标识
                    return "epm_dimension";
                }else if(OperationStatus.EDIT.equals(status)){
                    // When editing, the record's membermodel value is returned as text.
                    return String.valueOf(getModel().getValue("membermodel"));
                }
                // Any other status breaks out to the interface default below.
                break;
            case "eb_viewmember":
                return "eb_viewmember";
            default:
                break;
        }
        // Unlisted forms, and dimension forms in a status other than add or edit, use the
        // interface's default data model.
        return BgmdMainSubController.super.getDataMeta(controlType);
    }

}
