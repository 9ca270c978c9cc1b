/*
 * Keeps and edits one default adjustment-dimension scheme per model: the model id comes from the
 * form's "model" custom parameter, and the scheme is the stored eb_adjustdimension record with
 * isdefaulte = "1". When the form opens, the stored scheme is created if missing, otherwise
 * matched to the dimensions that isAdjDim accepts, and its entries are loaded into the grid.
 * Clicking the adjustment field opens the eb_centraladjdim_e2 modal for the current row, and its
 * close callback writes the chosen range back into that row. The "donothing" operation rebuilds
 * the scheme from the grid, replaces the stored default record, logs and closes the form.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.ApprovalPlanAdjustmentDimensionPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 默认调整维度方案插件
 */

public class ApproveDimensionDefautPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(AbstractListPlugin.class);

    /**
     * Used both as the custom-parameter key that carries the model id and as the model field name
     * in getqFilters.
     */
    private static final String SYSTEM_MODEL = "model"; //模型

    private static final String ENTITY_MODEL= "eb_adjustdimension"; //调整维度实体

    /**
     * Records whose flag equals "1" make up the default scheme; the shared filter in getqFilters
     * matches on this flag and on the model.
     */
    private static final String IS_DEFAULT= "isdefaulte"; //默认方案字段

    /**
     * Key of the grid entry on this form, not of the stored entity's entry, which is
     * eb_adjustdimensionentity.
     */
    private static final String SYSTEM_ENTRYENTITY = "entryentity"; //分录

    /**
     * Text field whose click opens the range picker and which shows the range text for each row.
     */
    private final static String ADJUSTMENT = "adjustment";  //调整范围文本框

    /**
     * Form id of the modal range picker that click opens.
     */
    private final static String EB_CENTRALADJDIM_E2 = "eb_centraladjdim_e2";

    /**
     * Custom-parameter key that passes the clicked grid row's entity to the picker.
     */
    private final static String CURRENTLYSELECTDE = "currentlyselected"; //选中的分录行数据key

    /**
     * Action id that links the picker's close callback to closedCallBack.
     */
    private final static String RETURN = "return"; //弹窗回调标识


    private static final String RANGETYPE_ONE = "1";
    private static final String RANGETYPE_TWO = "2";

    // 页面初始化
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //获取模型
        initialization();
    }

    /**
     * Reads the model id, gets the default scheme's entries (creating or updating them as needed)
     * and fills the grid with them; the cast to Long needs the opener to pass the id as a Long.
     */
    private void initialization() {
        //获取表单标识
        getView().getFormShowParameter().getFormId();

        //获取modelid
        Object modelId = this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);

        //按是否默认进行
        DynamicObjectCollection Defautdimensions = queryDefautdimension((Long)modelId);

        //显示
        dataShowform(Defautdimensions);
    }


    //保存页面上的默认调整维度
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);
        String str = formOperate.getOperateKey();
        // Only the "donothing" operation saves; it builds a whole new scheme from the grid instead
        // of patching the stored record.
        if (StringUtils.equals(str, "donothing")) {

            // The header's adjustingdimensions gets the model's full cached dimension list, with
            // no isAdjDim filter applied.
            IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
            List<kd.epm.eb.common.cache.impl.Dimension> dimensionList= modelcache.getDimensionList();

            //模型下新增默认方案
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_MODEL);
            dynamicObject.set("number","defaut");
            dynamicObject.set("name",ResManager.loadKDString("默认方案","ApproveDimensionDefautPlugin_2", "epm-eb-formplugin"));
            dynamicObject.set("model",modelId);
            dynamicObject.set("adjustingdimensions",dimensionList);
            dynamicObject.set("illustrate", ResManager.loadKDString("预置默认调整维度","ApproveDimensionDefautPlugin_3", "epm-eb-formplugin"));
            dynamicObject.set("isdefaulte","1");

            //分录数据
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("eb_adjustdimensionentity");

            //获取页面数据
            DynamicObjectCollection entryentity1 = this.getModel().getDataEntity(true).getDynamicObjectCollection(SYSTEM_ENTRYENTITY);
            // Each grid row becomes one stored entry: grid field dimens goes to dimension and
            // adjustment goes to adjustmentrange; the other fields keep their names.
            for (DynamicObject object : entryentity1) {
                DynamicObject dynamicObject1 = new DynamicObject(entryentity.getDynamicObjectType());
                dynamicObject1.set("dimension",object.get("dimens"));
                dynamicObject1.set("type",object.get("type"));
                // An empty range text stops the operation with a business exception before the
                // delete below runs, so the stored scheme is left as it was.
                if (object.get("adjustment").equals("")) {
                    throw  new KDBizException(ResManager.loadKDString("请勿置空字段。","ApproveDimensionDefautPlugin_8", "epm-eb-formplugin"));
                }
                dynamicObject1.set("adjustmentrange",object.get("adjustment"));
                dynamicObject1.set("dimmemlevel",object.get("dimmemlevel"));
                dynamicObject1.set("basedataid",object.get("basedataid"));
                dynamicObject1.set("orgreferencefield",object.get("orgreferencefield"));
                dynamicObject1.set("dimsid", object.get("dimsid"));


                entryentity.add(dynamicObject1);
            }

            //删除老数据
            DeleteServiceHelper.delete(ENTITY_MODEL,getqFilters(modelId));

            //保存数据
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

            //日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存默认调整维度", "ApproveDimensionDefautPlugin_13", "epm-eb-formplugin");
            // Reached only after every default record for the model was deleted and the new one
            // saved, so the model is left with just this one default scheme.
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "AbstractBasePlugin_11", "epm-eb-formplugin");
            // The model id fills the %1$s placeholder in the log description.
            this.writeLog(null, "save", opName, opDesc, new String[]{modelId.toString()});

            getView().close();
        }
    }


    /**
     * 系统默认调整维度没有匹配进行逻辑
     *
     * @param modelid modelid
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection defreturn(Long modelid) {
        //查询所有的维度数据
        DynamicObjectCollection querydimension = querydimension(modelid);
        // The query is flattened, one row per stored entry, so allIds holds every dimension
        // already in the default scheme, for example [A, B, C].
        List<Long> allIds = querydimension.stream().map(e->e.getLong("eb_adjustdimensionentity.dimension")).collect(Collectors.toList());

        //获取模型下的所有维度id
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelid);
        // Compares stored dimensions with those isAdjDim accepts: newlistid gets accepted ones not
        // yet stored and deleteListSet gets stored ones no longer accepted. With stored [A, B, C]
        // and accepted [A, C, D], D is added and B removed.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions= modelcache.getDimensionList();

        //系统中预置的维度
        List<Long> defDimensionListIds = dimensions.stream()
                .filter(dimension -> ApprovalPlanAdjustmentDimensionPlugin.isAdjDim(dimension.getNumber()))
                .map(BaseCache::getId)
                .collect(Collectors.toList());
        //需新增的维度id
        List<Long> newlistid = defDimensionListIds.stream()
                .filter(e -> !allIds.contains(e))
                .collect(Collectors.toList());
        Set<Long> deleteListSet = allIds.stream()
                .filter(e -> !defDimensionListIds.contains(e))
                .collect(Collectors.toSet());
        // Converts the dimensions to remove into entry primary keys, because the removal loop
        // below matches on the entry id.
        List<Long> deletePkIds = querydimension.stream().filter(dynamicObject -> {
            long aLong = dynamicObject.getLong("eb_adjustdimensionentity.dimension");
            return deleteListSet.contains(aLong);
        }).map(dynamicObject -> dynamicObject.getLong("eb_adjustdimensionentity.id"))
                .collect(Collectors.toList());
        // queryDefautdimension calls this only after querydimension found rows, so a default
        // header exists for the model at this point.
        DynamicObject id = QueryServiceHelper.queryOne(ENTITY_MODEL, "id", new QFilter[] { new QFilter("model.id", "=", modelid),
                new QFilter(IS_DEFAULT, "=", "1") });

        // Loads the full record because the flattened query rows cannot be edited and saved back.
        DynamicObject dateobject = BusinessDataServiceHelper.loadSingle(id.getLong("id"), ENTITY_MODEL);
        DynamicObjectCollection ebAdjustdimensionentity = dateobject.getDynamicObjectCollection("eb_adjustdimensionentity");

        // Each added entry gets type "1", the detail-members-only range text and level "-1";
        // unlike the first-time seeding, there is no special handling for Entity or type-two
        // dimensions.
        for (Long newid : newlistid) {
            DynamicObject dynamicObject = new DynamicObject(ebAdjustdimensionentity.getDynamicObjectType());
            dynamicObject.set("dimension",newid);
            dynamicObject.set("type","1");
            dynamicObject.set("adjustmentrange",ResManager.loadKDString("仅明细成员","ApproveDimensionDefautPlugin_4", "epm-eb-formplugin"));
            dynamicObject.set("dimmemlevel","-1");
            ebAdjustdimensionentity.add(dynamicObject);
        }
        // Removal goes through the iterator so rows can be dropped while the collection is being
        // traversed without a ConcurrentModificationException.
        Iterator<DynamicObject> iterator = ebAdjustdimensionentity.iterator();
        while(iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            long aLong = dynamicObject.getLong("id");
            if(deletePkIds.contains(aLong)) {
                iterator.remove();
            }

        }
        // Saves the changes and then queries again, so the returned rows already show the added
        // and removed entries.
        SaveServiceHelper.save(new DynamicObject[] { dateobject });
        return querydimension(modelid);
    }


    /**
     * Returns the default scheme's flattened entries. If the model has none, it seeds a new
     * default scheme from the adjustable dimensions; otherwise defreturn matches the stored scheme
     * to those dimensions.
     */
    private DynamicObjectCollection queryDefautdimension(Long modelid) {

        //查询所有的维度数据
        DynamicObjectCollection querydimension = querydimension(modelid);

        //获取模型下的所有维度id
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelid);
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions= modelcache.getDimensionList();
        //获取可调整的维度
        List<Dimension> dimensionList = new ArrayList<>(); //维度集合
        for (Dimension dimension : dimensions) {
            if (ApprovalPlanAdjustmentDimensionPlugin.isAdjDim(dimension.getNumber())) {
                dimensionList.add(dimension);
            }
        }

        //模型下新增默认方案
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_MODEL);
        // An empty result means no default scheme with entries exists for this model yet.
        if (querydimension.size() == 0) {
            dynamicObject.set("number","default");
            dynamicObject.set("name",ResManager.loadKDString("默认方案","ApproveDimensionDefautPlugin_2", "epm-eb-formplugin"));
            dynamicObject.set("model",modelid);
            dynamicObject.set("adjustingdimensions",dimensionList);
            dynamicObject.set("illustrate", ResManager.loadKDString("预置默认调整维度","ApproveDimensionDefautPlugin_3", "epm-eb-formplugin"));
            dynamicObject.set("isdefaulte","1");

            //分录数据
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("eb_adjustdimensionentity");
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
                DynamicObject dynamicObject1 = new DynamicObject(entryentity.getDynamicObjectType());
                dynamicObject1.set("dimension", dimension.getId());
                dynamicObject1.set("type", "1");
                // The Entity dimension's range text refers to the approval bill's budget
                // organization; all other dimensions get the detail-members-only text.
                if (dimension.getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                    dynamicObject1.set("adjustmentrange",ResManager.loadKDString("审批单据:预算组织_仅明细成员","ApproveDimensionDefautPlugin_9", "epm-eb-formplugin"));
                } else {
                    dynamicObject1.set("adjustmentrange", ResManager.loadKDString("仅明细成员", "ApproveDimensionDefautPlugin_4", "epm-eb-formplugin"));
                }

                //类型二的维度需要填充默认层级和参考字段
                ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(dimension.getNumber());
                // Type-two dimensions start at level "4" with reference field "entity", which
                // setdimmenlevel later uses to look up the bill field.
                if (typeByDimNumber == ApproveAdjDimTypeEnum.TYPE_TWO) {
                    dynamicObject1.set("dimmemlevel", "4");
                    dynamicObject1.set("orgreferencefield", "entity");
                } else {
                    //其他类型都设置为-1
                    dynamicObject1.set("dimmemlevel", "-1");
                }


                entryentity.add(dynamicObject1);
            }
            //保存
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // Records that the preset default scheme was written for this model.
            writeLog("update", new MultiLangEnumBridge("预置该体系默认调整维度数据","ApproveDimensionDefautPlugin_10", "epm-eb-formplugin"), new MultiLangEnumBridge("数据保存成功","ApproveDimensionDefautPlugin_14", "epm-eb-formplugin") );

            //再次查询
            DynamicObjectCollection newquerydimension = querydimension(modelid);
            // Returns the stored data in the flattened column form that dataShowform reads by
            // index.
            return newquerydimension;
        }
        return defreturn(modelid);
    }

    /**
     * 维度查询
     * @param modelid 模型id
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection querydimension(Long modelid) {
        //过滤条件
        QFilter[] qFilter = getqFilters(modelid);
        // The field order matters: dataShowform reads columns 0 to 6 by position (dimension, type,
        // range, level, basedataid, reference field, dimsid), while id comes last and is read by
        // name only in defreturn.
        DynamicObjectCollection dimensions = QueryServiceHelper.query(ENTITY_MODEL,
                "eb_adjustdimensionentity.dimension,eb_adjustdimensionentity.type,eb_adjustdimensionentity.adjustmentrange,eb_adjustdimensionentity.dimmemlevel,eb_adjustdimensionentity.basedataid," +
                        "eb_adjustdimensionentity.orgreferencefield,eb_adjustdimensionentity.dimsid,eb_adjustdimensionentity.id",qFilter);
        return dimensions;
    }

    /**
     * The same model-plus-flag filter is used for the entry query and for the delete before
     * saving, so both act on the same default records.
     */
    private static QFilter[] getqFilters(Long modelid) {
        QFilter[] qFilter = {new QFilter(SYSTEM_MODEL, "=", modelid),
                new QFilter(IS_DEFAULT, "=", "1")};
        return qFilter;
    }

    //查询表显示
    private void dataShowform(DynamicObjectCollection data) {
        // Only size - 1 rows are added, but the loop writes indexes 0 to size - 1, so the entry
        // must already hold one row; with 5 results, 4 rows are added to the existing one.
        this.getModel().batchCreateNewEntryRow(SYSTEM_ENTRYENTITY,data.size() - 1);
        //加载分录赋值
        for (int i = 0; i <data.size() ; i++) {
            // Column 0 is the dimension id, cast to Long to set the dimension field.
            this.getModel().setValue("dimens",  (Long) data.get(i).get(0),i);
            this.getModel().setValue("type",data.get(i).get(1),i);
            this.getModel().setValue("adjustment",data.get(i).get(2),i);
            this.getModel().setValue("dimmemlevel",data.get(i).get(3),i);
            this.getModel().setValue("basedataid",data.get(i).get(4),i);
            this.getModel().setValue("orgreferencefield",data.get(i).get(5),i);
            this.getModel().setValue("dimsid",data.get(i).get(6),i);
        }
        // Refreshes the grid so the values set in the loop are shown.
        this.getView().updateView(SYSTEM_ENTRYENTITY);
    }

    // 注册事件
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);

        //调整范围添加编辑插件
        TextEdit tEdit = this.getView().getControl(ADJUSTMENT);
        // Without this listener, clicks on the adjustment field would not reach click and the
        // picker could not be opened.
        tEdit.addClickListener(this);

    }

    //弹窗返回查询事件
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only callbacks from the range picker, tagged RETURN, are handled here.
        if (actionId.equals(RETURN)) {
            handleModifyDimensionAction(closedCallBackEvent);
        }
    }

    /**
     * 接收穿透eb_adjustdimension到eb_centraladjdim_e2返回值
     * @param event event
     */
    private void handleModifyDimensionAction(final ClosedCallBackEvent event) {
        //获取返回数据
        final Object returnData = event.getReturnData();
        // When the picker returns nothing, the row is left unchanged.
        if (returnData == null) { //没有返回数据
            return;
        }

        // The picker returns a JSONObject. For the level range type, the member fields are
        // cleared; otherwise the level and reference fields are cleared, so the row keeps no
        // values left over from the other range kind.
        JSONObject returndata = (JSONObject)returnData;
        // 处理范围类型和维度编码关联信息
        if (StringUtils.equals(returndata.getString("radiogroup"), ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue())){
            //清空成员信息
            this.getModel().setValue("basedataid", "");
            this.getModel().setValue("dimsid", "");
        }else {
            //清空层级和参考字段信息
            this.getModel().setValue("dimmemlevel", "");
            this.getModel().setValue("orgreferencefield", "");
        }
        //需要获取到行索引
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // The row whose adjustment box was clicked, which is the current entry row, is updated.
        setAdjDimEntryEntity(returndata, this.getModel().getEntryCurrentRowIndex(SYSTEM_ENTRYENTITY));
    }

    //穿透返回
    private void setAdjDimEntryEntity(JSONObject returndata, int selectRow) {
        //维度
        DynamicObject dimension = (DynamicObject) returndata.get("dimension");
        //范围选择
        String radiogroup = returndata.getString("radiogroup");
        // Dimension and range type are always written to the target row, whatever the range kind.
        this.getModel().setValue("dimens", dimension, selectRow);
        this.getModel().setValue("type", radiogroup, selectRow);
        // Level range: the level is stored and the range text is built from it. For the Entity
        // dimension, the reference field is stored first and then used by setdimmenlevel.
        if (StringUtils.equals(radiogroup, ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue())){
            String dimmemlevel = returndata.getString("dimmemlevel");
            this.getModel().setValue("dimmemlevel", dimmemlevel, selectRow);

            if (StringUtils.equals(dimension.getString("number"), SysDimensionEnum.Entity.getNumber())) {
                //组织
                //将参考字段赋值
                this.getModel().setValue("orgreferencefield", returndata.getString("referencefield"), selectRow);
                //赋值等级
                setdimmenlevel(returndata,selectRow);
            }else {
                //赋值等级
                setdimmenlevel(returndata,selectRow);
            }
        }else {
            // Member range: the members become an id-to-name map, which is stored as dimsid.
            JSONObject returnbasedataid = returnbasedataid(returndata);
            //basedataid
            this.getModel().setValue("basedataid", returndata.get("basedataid"), selectRow);
            // dimsid is written only when members came back; otherwise it stays empty from the
            // clearing in handleModifyDimensionAction.
            if (returnbasedataid != null) {
                this.getModel().setValue("dimsid", returnbasedataid, selectRow);
            }

            //按维度取对应的成员名称拼接到调整范围
            if (StringUtils.equals(kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber(), dimension.getString("number"))) {
                // The member list key depends on the dimension number: entity, account and audit
                // trail each have their own key, and every other dimension uses userdefinemember.
                MulBasedataDynamicObjectCollection entitymember = (MulBasedataDynamicObjectCollection) returndata.get("entitymember");
                // The range text becomes the comma-joined member names.
                String accountmemberstr = getString(entitymember);
                this.getModel().setValue("adjustment", accountmemberstr, selectRow);
            } else if (StringUtils.equals(kd.epm.eb.common.enums.SysDimensionEnum.Account.getNumber(), dimension.getString("number"))) {
                MulBasedataDynamicObjectCollection accountmember = (MulBasedataDynamicObjectCollection) returndata.get("accountmember");
                String accountmemberstr = getString(accountmember);
                this.getModel().setValue("adjustment", accountmemberstr, selectRow);
            } else if (StringUtils.equals(kd.epm.eb.common.enums.SysDimensionEnum.AuditTrail.getNumber(), dimension.getString("number"))) {
                MulBasedataDynamicObjectCollection audittrialmember = (MulBasedataDynamicObjectCollection) returndata.get("audittrialmember");
                String accountmemberstr = getString(audittrialmember);
                this.getModel().setValue("adjustment", accountmemberstr, selectRow);
            } else{
                MulBasedataDynamicObjectCollection userdefinemember = (MulBasedataDynamicObjectCollection) returndata.get("userdefinemember");
                String accountmemberstr = getString(userdefinemember);
                this.getModel().setValue("adjustment", accountmemberstr, selectRow);
            }
        }
    }

    /**
     * Parses the member JSON array, adds basedataid to each map and returns an id-to-name object.
     * For example, [{"id":"11","name":"X"}] gives {"11":"X"}. A null or empty member value returns
     * null.
     */
    private static JSONObject returnbasedataid(JSONObject returndata) {
        Object basedataid = returndata.get("basedataid");
        Object member = returndata.get("member");
        if (member==null || StringUtils.isEmpty(member.toString())){
            return null;
        }
        List<Map<String,String>> members = (List<Map<String,String>>) SerializationUtils.fromJsonString(member.toString(), List.class);

        for (Map<String, String> map : members) {
            map.put("basedataid",basedataid.toString());
        }
        JSONObject jsonObject = new JSONObject();
        for (Map<String, String> stringStringMap : members) {
            jsonObject.put(stringStringMap.get("id"),stringStringMap.get("name"));
        }
        return jsonObject;
    }

    @NotNull
    private static String getString(MulBasedataDynamicObjectCollection dynamicObjects) {
        // Takes property index 1 of each multi-basedata element as the referenced member and joins
        // the names with commas; members A and B give "A,B", and an empty collection gives an
        // empty string.
        String accountmemberstr = dynamicObjects.stream()
                .map(dynamicObject -> (DynamicObject)dynamicObject.get(1) )
                .map(dynamicObjectdate ->dynamicObjectdate.getString("name"))
                .collect(Collectors.joining(","));
        return accountmemberstr;
    }



    //赋值等级
    private void setdimmenlevel(JSONObject returndata,int selectRow) {
        //维度
        DynamicObject dimension = (DynamicObject) returndata.get("dimension");
        //三级用参考字段链接实体，获取实体所有数据
        if (StringUtils.equals(dimension.getString("number"), SysDimensionEnum.Entity.getNumber())) {
            //查询实体中所有数据
            List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData("eb_centralappbill");
            // Scans every field map of the approval bill entity data. Where a key equals the
            // lower-cased reference field, the range text is set to that value combined with the
            // level description from chack; if several keys match, the last one wins.
            for (Map<String, String> budgetEntityBaseEntityDatum : budgetEntityBaseEntityData) {
                for (Map.Entry<String, String> stringStringEntry : budgetEntityBaseEntityDatum.entrySet()) {
                    if (stringStringEntry.getKey().equals(returndata.getString("referencefield").toLowerCase())) {
                        ApproveAdjDimTypeEnum.TypeTwoLevelEnum levelByValue = ApproveAdjDimTypeEnum.TypeTwoLevelEnum.getLevelByValue(returndata.getString("dimmemlevel"));
                        // The assert is checked only when assertions are enabled at runtime.
                        assert levelByValue != null;
                        this.getModel().setValue("adjustment",ResManager.loadResFormat("审批单据:%1_%2", "ApproveDimensionDefautPlugin_5", "epm-eb-formplugin",stringStringEntry.getValue(), chack(levelByValue)),selectRow);
                    }
                }
            }
        }else {
            String adjust = "";
            // For other dimensions, the SPECIAL value maps to its description; any other non-empty
            // level is the level followed by the COMMON description, for example "3" plus that
            // description.
            if (returndata.getString("dimmemlevel").equals(ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getValue())) {
                adjust = ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getDesc();
            } else {
                // An empty level returns early and leaves the range text unchanged.
                if (returndata.getString("dimmemlevel").equals("")) {
                    return;
                }
                adjust = returndata.getString("dimmemlevel") + ApproveAdjDimTypeEnum.TypeOneLevelEnum.COMMON.getDesc();
            }
            this.getModel().setValue("adjustment", adjust, selectRow);
        }
    }

    /**
     * Maps each of the four level constants to its description; any other constant gives null.
     */
    private String chack(ApproveAdjDimTypeEnum.TypeTwoLevelEnum levelByValue) {
        switch (levelByValue) {
            case ONE:
                return ApproveAdjDimTypeEnum.TypeTwoLevelEnum.ONE.getDesc();
            case TWO:
                return ApproveAdjDimTypeEnum.TypeTwoLevelEnum.TWO.getDesc();
            case THREE:
                return  ApproveAdjDimTypeEnum.TypeTwoLevelEnum.THREE.getDesc();
            case FOUR:
                return  ApproveAdjDimTypeEnum.TypeTwoLevelEnum.FOUR.getDesc();
        }
        return null;
    }


    //穿透查询
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control source = (Control) evt.getSource();
        //获取modelid
        Object modelId = this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);

        // Only the adjustment field opens the picker, and it works on the grid's current row and
        // that row's dimension.
        if (source.getKey().equals(ADJUSTMENT)){
            //获取选中分录行索引
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(SYSTEM_ENTRYENTITY);
            //根据行索引获取整行数据
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(SYSTEM_ENTRYENTITY, entryCurrentRowIndex);
            //维度
            DynamicObject entryentity = (DynamicObject) entryRowEntity.get("dimens");
            //维度name,id
            entryentity.getString("name");
            entryentity.getLong("id");

            FormShowParameter formShowParameter = new FormShowParameter();
            // The billtype parameter carries the approval bill form key and its label joined by
            // "#", as one localized string.
            formShowParameter.setCustomParam("billtype", ResManager.loadKDString("eb_centralappbill#审批单据", "ApproveDimensionDefautPlugin_6", "epm-eb-formplugin"));
            formShowParameter.setFormId(EB_CENTRALADJDIM_E2);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam(SYSTEM_MODEL, modelId);
            // Passes the whole clicked row entity to the picker under CURRENTLYSELECTDE, together
            // with the model id.
            formShowParameter.setCustomParam(CURRENTLYSELECTDE, entryRowEntity);
            // The RETURN callback sends the picker's result to closedCallBack, which writes it
            // into the current entry row.
            formShowParameter.setCloseCallBack(new CloseCallBack(this,RETURN));
            this.getView().showForm(formShowParameter);

        }
    }
}
