package kd.epm.eb.formplugin.applytemplate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * desc: 申报模板列的表单插件
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener, BeforeF7SelectListener {

    private static final Map<String, String> operationCharacter = new HashMap<>();

    private String columnCategory = "";

    private boolean isEdit = false;

    private String columnKey = "";

    /**
     * 业务模型对应的数据集id
     */
    private long fromParentBussinessId = 0L;

    private Long getTemplateId() {
        // The template id is read from the model two views up. This form must be opened from a
        // page whose parent holds the template with an "id" field.
        return (Long) getView().getParentView().getParentView().getModel().getValue("id");
    }

    private void setIsSummaryDisable() {
        //issummary:是否启用合计
        String hcolumnKey = (String) getModel().getValue("hcolumnkey");
        //主预算信息对应的列禁用合计及列标识
        List<Map<String, Object>> dimRangeRecords = ApplyTemplateDimRangeService.getInstance().getDimRangeRecords(getTemplateId(),null);
        if (dimRangeRecords != null) {
            // Records without a main-budget-info value are skipped. A column named by any of these
            // values cannot be summed or have its key changed.
            Set<String> mainBudgetInfos = dimRangeRecords.stream().filter(item -> item.get(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey())!=null)
                    .map(item -> item.get(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey()).toString()).collect(Collectors.toSet());
            if (mainBudgetInfos.contains(hcolumnKey)) {
                getView().setEnable(false, new String[]{"issummary"});
                getView().setEnable(false, new String[]{"hcolumnkey"});
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("columncategory",columnCategory);
        getCacheColumnsByParentPage();
        loadEcolumns();
        setIsSummaryDisable();
        setTypeValue();
        // Type defaults are loaded only for a new column, so an edited column keeps its saved
        // values.
        if (!this.isEdit) {
            loadDefaultValueByType();
        }
        //根据类型设置可见性
        String type = (String) getModel().getValue("type");
        if (StringUtils.equals(String.valueOf(ColumnEnum.RelationDimension.getValue()), type)) {
            Object value = getModel().getValue("dimensionrelationidtype");
            //判断是否为多维关系
            if (StringUtils.equals("epm_multidimrelation", value.toString())) {
                getView().setVisible(true, new String[]{"dimensionrelationid"});
                getView().setVisible(false, new String[]{"relationdimensionid"});
            } else {
                getView().setVisible(true, new String[]{"relationdimensionid"});
            }
        } else if (StringUtils.equals(String.valueOf(ColumnEnum.Dimension.getValue()), type)) {
            getView().setEnable(false, new String[]{"bussinessmodelid"});
        } else {
            getView().setEnable(true, new String[]{"bussinessmodelid"});
        }
        // Placed after the type chain, this check overrides the enable that the else branch above
        // applies to row-dimension columns. Both the business model and the dimension stay locked.
        if (StringUtils.equals(String.valueOf(ColumnEnum.RowDimension.getValue()), type)) {
            getView().setEnable(false, new String[]{"bussinessmodelid"});
            getView().setEnable(false, new String[]{"dimensionid"});
        }
        // The readonly switch is shown only for row-dimension columns of a business form.
        if ((isBizFormColumn() && StringUtils.equals(String.valueOf(ColumnEnum.RowDimension.getValue()), type))) {
            getView().setVisible(true, new String[]{"readonly"});
        } else {
            getView().setVisible(false, new String[]{"readonly"});
        }

        // Runs after the type-based enabling so the range lock below, when requested, has the last
        // word on those fields.
        lockPageForNoEdit();
        //需要锁定维度成员范围时,禁用维度值相关字段
        boolean isLockDimMemberRange=isLockDimMemberRange();
        if(isLockDimMemberRange){
            getView().setEnable(false, new String[]{"dimensionmemberrangeid","isdimensionrelationid","dimensionrelationschema"});
        }
        setDefaultData();
        pullModelChanged();
        setCalFormulaVisibleAndEnable(type);
    }

    private boolean isBizFormColumn() {
        Object isBizColumn = getView().getFormShowParameter().getCustomParams().get("isBizFormColumn");
        if (isBizColumn!=null) {
            // The parameter must be a Boolean when present. Absent means not a business-form
            // column.
            return (Boolean)isBizColumn;
        }
        return false;
    }
    private DimFlexInfo getBizDimFlexInfo() {
        String flexInfo = (String)getView().getFormShowParameter().getCustomParams().get("bizPanelDimInfo");
        if (StringUtils.isNotEmpty(flexInfo)) {
            DimFlexInfo bizDim = (DimFlexInfo)SerializationUtils.fromJsonString(flexInfo,DimFlexInfo.class);
            return bizDim;
        }
        return null;
    }
    private String getBizTabKey() {
        return (String)getView().getFormShowParameter().getCustomParams().get("bizTabKey");
    }
    private boolean isLockDimMemberRange() {
        Object isLockDimMemberRange = getView().getFormShowParameter().getCustomParams().get("isLockDimMemberRange");
        // Only the string "true" locks the range. A Boolean true parameter does not match.
        return "true".equals(isLockDimMemberRange);
    }
    @Override
    public Long getModelId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return IDUtils.toLong(customParams.get("modelId"));
    }

    /**
     * 根据"是否不可编辑"参数设置页面的可编辑状态,
     * 并根据"是否不可切换类型"参数锁定"类型"字段
     */
    private void lockPageForNoEdit() {
        Object canNotEdit = getView().getFormShowParameter().getCustomParam("canNotEdit");
        // cannotedit is "1" only when the parameter is Boolean true. A business-form dimension
        // data column drops back to "0" when its business table has no rows for the current tab.
        if (canNotEdit!=null && ((Boolean)canNotEdit)) {
            getModel().setValue("cannotedit","1");
            //业务表单去获取纵向维度数据列数据并判断逻辑
            if (isBizFormColumn())  {
                ColumnList columnList = getColumnList();
                if (columnList == null) {
                    return;
                }
                //纵向维度列
                Optional<BaseColumn> first = columnList.getColumns().stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
                if (first.isPresent()) {
                    BaseColumn column = first.get();
                    //业务表单编辑状态下 是否有数据,如果没有则可以改回编辑状态
                    DataSet dataSet = isHaveData(columnList);
                    // A null result keeps the column locked. Only an empty result unlocks it.
                    if (column instanceof DimensionDataColumn && (dataSet != null && !dataSet.hasNext())) {
                        getModel().setValue("cannotedit","0");
                    }
                }
            }
        } else {
            getModel().setValue("cannotedit","0");
        }

        Boolean canNotEditType = (Boolean) getView().getFormShowParameter().getCustomParam("canNotChangeType");
        if (canNotEditType!=null && canNotEditType) {
            getView().setEnable(false, new String[]{"type"});
        }

    }

    private ColumnList getColumnList() {
        Long templateId = getTemplateId();
        // A missing or zero template id, or a template without entry config JSON, yields null, and
        // callers then skip the checks.
        if (templateId !=null && templateId != 0l) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate");
            if (dynamicObject == null) {
                return null;
            }
            String entrycfgjsonTag = dynamicObject.getString("entrycfgjson_tag");
            if (entrycfgjsonTag == null) {
                return null;
            }
            ColumnList columnList = (ColumnList) SerializationUtils.fromJsonString(entrycfgjsonTag, ColumnList.class);
            if (columnList == null) {
                return null;
            }
            return columnList;
        }
        return null;
    }
    /**
     * 纵向维度列的判断是否有数据
     */
    private DataSet isHaveData(ColumnList columnList) {
        Map<String, String> entityInfoMap = columnList.getEntityinfomap();
        String bizTabName = entityInfoMap.get("bizentryentity");
        // Only rows of the current business tab count when deciding whether the column already
        // holds data.
        QFilter qFilter = new QFilter("fbizplantabkey", "=", getBizTabKey());
        String fielList = "fid,fbillnumber";
        return sqlQueryData(fielList, bizTabName, qFilter);
    }
    private DataSet sqlQueryData(String fielList, String tableName, QFilter filter) {
        // The QFilter's string form is placed directly as the where clause.
        String sql = "select " + fielList + " from  " + tableName + " where " + filter;
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql);
        return dataSet;
    }
    /**
     * 根据filed设置type值
     */
    private void setTypeValue() {
        Object filed = getView().getFormShowParameter().getCustomParam("filed");
        if (filed != null && ("biz_addcol".equals(filed.toString()) || "biz_editcol".equals(filed.toString()))) {
            ComboEdit control = (ComboEdit) getControl("type");
            List<String> finds = Lists.newArrayList(ResManager.loadKDString("度量值!!2", "FormColumnSettingPlugin_80", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("文本!!3", "FormColumnSettingPlugin_81", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("计算值!!6", "FormColumnSettingPlugin_82", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("数值!!7", "FormColumnSettingPlugin_83", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("固定值!!10", "FormColumnSettingPlugin_84", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("关联维度!!4", "FormColumnSettingPlugin_85", "epm-eb-formplugin", new Object[0]));

            List<ComboItem> data = new ArrayList<>(finds.size());

            for (String baseColumn : finds) {
                // Each entry is "title!!key", split at the last "!!". For example, "度量值!!2" gives
                // the title "度量值" and the combo value "2", so a title may itself contain "!!".
                String key = baseColumn.substring(baseColumn.lastIndexOf("!!") + 2);
                String title = baseColumn.substring(0, baseColumn.lastIndexOf("!!"));
                data.add(new ComboItem(new LocaleString(title), key));
            }
            control.setComboItems(data);
            // A new business-form column defaults to type "3", the "文本" entry above. The value is
            // set first so the reset, field visibility and entry loading that follow all act on
            // type "3".
            if ("biz_addcol".equals(filed.toString())) {
                getModel().setValue("type", "3");
                clearValue();
                showhideFieldsBytype("3");
                loadEntrysByType("3");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        if (operationCharacter.containsKey(key)) {
            dealToolClick(key);
        }
        if (key.equals("dimensionmemberrangeid")) {
            //维度
            DynamicObject dissModel = (DynamicObject) getModel().getValue("dimensionid");
            if (dissModel == null) {
                // The validation cache is updated before throwing, so the error does not leave it
                // stale.
                updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("请选择维度。", "FormColumnSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            String number = dissModel.getString("number");
            long dimId = dissModel.getLong("id");
            Long modelId = dissModel.getLong("model.id");
            // Stays 0 unless a view is found on the business model's entry for this dimension.
            long viewId = 0;
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            qFilters.add(new QFilter("dimension", "=", dimId));
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            RangeF7Param param = new RangeF7Param();

            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign("dimensionmemberrangeid_V");
            param.setEnableView(true);
            param.setIsNeedVar("isNeedVar");
            param.setSingleVariable(true);
            //需要根据选择的业务模型过滤维度成员范围
            Object datasetObj = getModel().getValue("bussinessmodelid");
            if (datasetObj != null) {
                DynamicObject dataset = (DynamicObject) datasetObj;
                // The range F7 takes the business model from the chosen dataset, not from the
                // template.
                long businessmodelid = dataset.getDynamicObject("businessmodel").getLong("id");
                param.setBizModelId(businessmodelid);
                param.setDatasetId(dataset.getLong("id"));

                DynamicObject[] businessModelArray = BusinessDataServiceHelper.load("eb_businessmodel",
                        "view, dimension",
                        new QFilter("id", "=", businessmodelid).toArray());
                for (DynamicObject businessModelObj : businessModelArray) {
                    DynamicObjectCollection viewentry = businessModelObj.getDynamicObjectCollection("viewentry");
                    for (DynamicObject dynamicObject : viewentry) {
                        String dimNumber = dynamicObject.getDynamicObject("dimension").getString("number");
                        if (!StringUtils.equals(number, dimNumber)) {
                            continue;
                        }
                        // 当前维度为科目时
                        if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimNumber)) {
                            QFilter filter = new QFilter("dataset", "=", dataset.getLong("id"));
                            param.getqFilters().add(filter);
                        }
                        DynamicObject viewObj = dynamicObject.getDynamicObject("view");
                        if (viewObj != null) {
                            // Only the Entity dimension keeps the view enabled in the F7. viewId
                            // is still taken from the view of any matching dimension.
                            if(!"Entity".equals(dimNumber)){
                                //非组织维度不启用视图
                                param.setEnableView(false);
                            }
                            viewId = viewObj.getLong("id");
                        }
                        // Only the first view entry whose dimension matches the selected one is
                        // used.
                        break;
                    }
                }
            }
            CustomF7utils.openCustomF7Range(modelId, number, viewId, this.getView(), param);
        }
        //选择维度成员
        if (key.equals("e_dimensionmembertext")) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dimenModel = (DynamicObject) getModel().getValue("e_dimensionid");
            if (dimenModel != null) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", rowIndex);
                String number = dimenModel.getString("number");
                DynamicObject fromParentBussinessModel = getBussinessModelById();
                if (fromParentBussinessModel == null) {
                    updateValidateCache();
                    // A member cannot be picked for an entry row until a business model is chosen.
                    throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
                }
                Long businessManageRangeId = fromParentBussinessModel.getLong("businessmodel.id");
                CloseCallBack closeCallBack = new CloseCallBack(this, "datatoDiss");
                //不为空则弹出子页面
                Long modelId = fromParentBussinessModel.getLong("model.id");
                Long bussnessModel = businessManageRangeId;
                //单选成员F7
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, number), ListSelectedRow.class.getName());
                // A business model id of 0 means none is set, so neither the business model nor
                // the dataset is passed to the F7.
                if (bussnessModel != 0) {
                    f7Param.setBusModelId(bussnessModel);
                    //如果是科目的需要传数据集
                    if (number.equals("Account")) {
                        // For Account the dataset id comes from fromParentBussinessId and is
                        // passed only when it is non-null.
                        Long dataSet = fromParentBussinessId;
                        if (IDUtils.isNotNull(dataSet)) {
                            f7Param.setDatasetId(dataSet);
                        }
                    }
                }
                Object memberId = entry.get("e_dimensionmemberid");
                // Only an existing Long member id is used to preselect a member in the F7.
                if (memberId instanceof Long) {
                    f7Param.setSelectId(IDUtils.toLong(memberId));
                }
                f7Param.setShowVariable(true);
                f7Param.setVariableType(1);
                NewF7Utils.openF7(getView(), f7Param, closeCallBack);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A dialog closed without a selection returns null, so no field or cache is touched.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // With no business model the map stays empty, so every view lookup yields null.
        Map<String, Long> viewIds = Collections.emptyMap();
        DynamicObject busModel = getBussinessModelById();
        if (busModel != null) {
            viewIds = modelCacheHelper.getViewsByBusModel(busModel.getLong("id"));
        }
        if (actionId.equals("dimensionmemberrangeid")) {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>();
            List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>();
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                // All returned rows are resolved against the dimension chosen on the form, not one
                // per row.
                String dimNum = (String) getValue("dimensionid", "number");
                for (int i = 0; i < rows.size(); i++) {
                    Map<String, String> map = new HashMap<>(16);
                    DimensionMemberRange model = new DimensionMemberRange();
                    String memberid = rows.get(i).getString("memberid");
                    String dimnumber = rows.get(i).getString("number");
                    // The id is looked up in the model cache by the selected dimension's number
                    // and that dimension's view. If the member is not cached, the id returned by
                    // the F7 is kept.
                    map.put("id", String.valueOf(getMembId(modelCacheHelper, dimNum, viewIds.get(dimNum), dimnumber, IDUtils.toLong(memberid))));
                    model.setId(String.valueOf(getMembId(modelCacheHelper, dimNum, viewIds.get(dimNum), dimnumber, IDUtils.toLong(memberid))));
                    map.put("scope", rows.get(i).getString("scope"));
                    model.setScope(rows.get(i).getString("scope"));
                    map.put("number", rows.get(i).getString("number"));
                    model.setNumber(rows.get(i).getString("number"));
                    map.put("name", rows.get(i).getString("name"));
                    model.setName(rows.get(i).getString("name"));
                    map.put("pid", rows.get(i).getString("pid"));
                    model.setPid(rows.get(i).getString("pid"));
                    // Marks the member as a variable when its number is a variable of this
                    // dimension. The flag is also cached as the text "true" or "false".
                    model.setVar(TemplateVarCommonUtil.checkIsVar(model.getNumber(), dimNum));
                    map.put("isVar", String.valueOf(model.isVar()));
                    // Each member adds its name and a trailing comma. RangeEnum.ONLY adds the bare
                    // name; any other scope adds name + "的" + range name.
                    buildMultiSelectF7ReturnValue(sb, rows.get(i).getString("name"), rows.get(i).getInt("scope"));
                    dimensionMemberRanges.add(model);
                    list.add(map);

                }
                getModel().setValue("dimensionmemberrangeid", getMultiSelectF7ReturnValue(sb));
                // The key matches the sign given to the range F7 in click. It holds the plain
                // string maps, while CACHE_DIMENRANGE holds the same rows as DimensionMemberRange
                // objects.
                getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(list));
                getPageCache().put("CACHE_DIMENRANGE", SerializationUtils.toJsonString(dimensionMemberRanges));
            }
        }
        if (actionId.equals("datatoDiss")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // The F7 is opened as single select, so only the first row is read.
            ListSelectedRow selectedRow = rows.get(0);
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String membName = selectedRow.getName();
            String membNum = selectedRow.getNumber();
            //需要读取缓存转换成本地的id
            Long membId = getModelCacheData(modelCacheHelper, selectedRow, viewIds);
            getModel().setValue("e_dimensionmemberid", membId, rowIndex);
            getModel().setValue("e_dimensionmembertext", membName, rowIndex);
            getModel().setValue("e_dimensionmembernum", membNum, rowIndex);
        }
        if (actionId.equals("selectTemplate")) {
            Object[] returnData = (Object[]) closedCallBackEvent.getReturnData();
            getModel().setValue("reporttemplates", returnData);
        }
    }

    /**
     * 根据模型缓存获取所选成员的id,缓存中找不到时返回所选行的主键
     */
    private Long getModelCacheData(IModelCacheHelper modelCacheHelper, ListSelectedRow selectedRow, Map<String, Long> viewIds) {
        // Without a data map or a dimNumber entry there is no way to query the cache, so the row's
        // primary key is returned as is.
        Map<String, Object> dataMap = selectedRow.getDataMap();
        if (dataMap == null) {
            return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        }
        Object dimNumber = dataMap.get("dimNumber");
        if (dimNumber == null) {
            return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        }
        String membNum = selectedRow.getNumber();
        Long membId = getMembId(modelCacheHelper, dimNumber, viewIds.get(dimNumber), membNum, IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
        return membId;
    }

    /**
     * 获取成员的id,缓存中找不到成员时返回传入的memberid
     */
    private Long getMembId(IModelCacheHelper modelCacheHelper, Object dimNumber, Long viewId, String membNum, Long memberid) {
        Member member = modelCacheHelper.getMember(String.valueOf(dimNumber), viewId, membNum);
        if (member != null) {
            return member.getId();
        }
        return memberid;
    }

    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY)
            sb.append(name).append(',');
        else
            sb.append(name).append(ResManager.loadKDString("的", "FormColumnSettingPlugin_3", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
    }

}
