/*
 * Drives the list page of version-copy run records for one model: it keeps the chosen model id in
 * the page cache, filters the record list by that id, and reshapes each loaded page before
 * display. On open, on each model change and on refresh, it first marks the newest record failed
 * if it has stayed executing too long, then reapplies the filter and reloads the list. The data
 * provider joins in entity names, blanks the org view for some rows and turns stored
 * dimension-member JSON into readable text. The toolbar cancel action flips an executing record to
 * cancelled, and hyperlinks on a row open detail forms for its members or its message.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 描述：版本数据复制，记录列表页面
 */
public class VersionCopyRecordListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        CreateListColumnsListener, CreateListDataProviderListener {
    private static final String TOOLBARAP = "toolbarap";
    private static final String MODEL = "model";
    /**
     * Control key of the bill list; every list listener, filter and refresh goes through this key.
     */
    private static final String BILLLIST = "billlistap";
    private static final String REFRESH = "refresh";
    private static final String CANCEL = "cancel";

    @Override
    public void initialize() {
        //调整列表插件
        BillList billList = (BillList) this.getControl(BILLLIST);
        // Column and data-provider listeners are added here so they are in place before the list
        // builds its columns and provider; registerListener adds the remaining listeners.
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addRegisterListener();
    }

    /**
     * Wires toolbar clicks, the model field's F7 filter, and the list's row-packaging, filter and
     * hyperlink events; afterCreateNewData calls it a second time.
     */
    private void addRegisterListener() {
        this.addItemClickListeners(TOOLBARAP);
        BasedataEdit modelBaseDate = (BasedataEdit) this.getView().getControl(MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
        BillList billList = (BillList) this.getControl(BILLLIST);
        //给单据列表添加行数据包事件
        billList.addPackageDataListener(this::packageData);
        //应用过滤器
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter1 = getqFilter();
                setFilterEvent.getQFilters().add(qFilter1);
            }
        });
        billList.addHyperClickListener(this);
    }

    /** 非失败状态的记录，消息字段不显示超链接 */
    private void packageData(PackageDataEvent packageDataEvent) {
        // Only rows whose status equals the FAILED index keep a clickable message; for any other
        // status the msg field goes into the no-link set, so a msg click can only come from a
        // failed row.
        DynamicObject rowData = packageDataEvent.getRowData();
        String status = rowData.getString("status");
        if (!CopyDataEnum.FAILED.getIndex().equals(status)) {
            packageDataEvent.getNoLinkKey().add("msg");
        }
    }

    /**
     * 【模型条件】的过滤条件
     *
     * @return QFilter
     */
    protected QFilter getqFilter() {
        // With no cached model, the filter compares model to -1 rather than 0, and getModelId is
        // not called, so there is no fallback to the field value here.
        Long modelIdLong = -1L;
        if (StringUtils.isNotEmpty(this.getPageCache().get(MODEL))) {
            modelIdLong = this.getModelId();
        }
        return new QFilter("model", QCP.equals, modelIdLong);
    }
    
    /**
     * 新建数据后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The model comes first from the caller's custom parameter, then from the selection saved
        // for the parent view; either may yield a null id.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(MODEL));
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView().getParentView());
        }

        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            // updateStatus runs here and again inside modelChanged, so the newest record is
            // checked twice on open.
            updateStatus();
            modelChanged(modelId);
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择体系。", "VersionCopyRecordListPlugin_1", "epm-eb-formplugin"));
        }
        // Listeners are added and the list is refreshed whether or not a model was found; without
        // one, the filter falls back to -1.
        this.addRegisterListener();
        this.refreshBillList();
    }

    /**
     * 模型条件发生变化
     *
     * @param modelId 新模型
     */
    public void modelChanged(Long modelId) {
        // The cache must be written before updateStatus and refreshBillList, since both read the
        // model id from it.
        this.getPageCache().put(MODEL, modelId.toString());
        this.updateStatus();
        this.refreshBillList();
    }
    
    /**
     * 更新执行中过长未完成的执行为失败
     */
    private void updateStatus() {
        // Only the newest record of the model by executetime is fetched, so older records left
        // executing are not touched here.
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1",
                "eb_versioncopyrecord",
                "id,lasttime,status",
                new QFilter[]{new QFilter("model", QCP.equals, this.getModelId())}, "executetime desc",
                1);

        if (ds != null && ds.size() > 0) {
            // 最近一次执行状态
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
                Date now = TimeServiceHelper.now();
                // An executing record without lasttime is failed at once and gets lasttime set to
                // now; the method then returns, so the elapsed-time check never reads a null date.
                if (d.getDate("lasttime") == null) {
                    Long id = d.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id,
                            "eb_versioncopyrecord");
                    record.set("msg", ResManager.loadKDString("版本复制执行失败。",
                                    "VersionCopyRecordListPlugin_2",
                                    "epm-eb-formplugin"));
                    record.set("lasttime", TimeServiceHelper.now());
                    record.set("status", CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    return;
                }

                // Elapsed seconds since lasttime. For example, lasttime 10:00:00 and now 10:25:00
                // give 1500 seconds, which is at least 1200 (20 minutes), so the record is failed;
                // 10:15:00 gives 900 and the record stays executing. This branch does not change
                // lasttime.
                Date begin = d.getDate("lasttime");
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second >= 60 * 20) {
                    Long id = d.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id,
                            "eb_versioncopyrecord");
                    record.set("msg", ResManager.loadKDString("版本复制执行失败。",
                            "VersionCopyRecordListPlugin_2", "epm-eb-formplugin"));
                    record.set("status", CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                }
            }
        }
    }
    
    /**
     * 刷新单据列表数据结果
     */
    private void refreshBillList() {
        // The filter is set explicitly and the selection cleared, so a row focused under the
        // previous model is not kept after the reload.
        QFilter qFilter1 = getqFilter();
        BillList billList = (BillList) this.getView().getControl(BILLLIST);
        billList.setFilter(qFilter1);

        billList.setClearSelection(true);
        billList.refresh();
    }
    
    /**
     * 值类型字段变更事件监听
     *
     * @param e 事件参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取变更的属性名称
        String key = e.getProperty().getName();

        switch (key) {
            case "model":
                DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
                if (model != null) {
                    // 用户选择的体系id
                    Long modelId = model.getLong("id");
                    UserSelectUtils.saveUserSelectModelId(this.getView().getParentView(), modelId);
                    // 体系变化时触发
                    this.modelChanged(modelId);
                } else {
                    // Clearing the cache makes getqFilter fall back to -1; the user's saved model
                    // selection is left unchanged.
                    this.getPageCache().put(MODEL,null);
                    this.refreshBillList();
                }
                break;
            default:
                break;

        }
    }
    
    /**
     * 获取模型的id
     *
     * @return 获取pagecache缓存中的模型id
     */
    @Override
    public Long getModelId() {
        // The page cache wins over the field value. On a miss, the field's id is read and cached,
        // and a missing model gives 0.
        String modelId = this.getPageCache().get(MODEL);

        if (StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model == null) {
                return 0L;
            }
            modelId = model.getString("id");
            this.getPageCache().put(MODEL, modelId);
        }
        // Long.valueOf throws NumberFormatException if the cached string is not numeric.
        return Long.valueOf(modelId);
    }
    
    /**
     * 监听工具条点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取操作编码
        String key = evt.getItemKey();

        if (CANCEL.equals(key)) {
            // 取消执行
            BillList billList = (BillList) this.getControl(BILLLIST);

            // The action works on the focused row, not on checked rows.
            Object pkid = billList.getFocusRowPkId();
            if (pkid == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择一条数据。",
                                "VersionCopyRecordListPlugin_3",
                                "epm-eb-formplugin"));
                return;
            }
            // The cast assumes the list's primary key is a Long.
            Long id = (Long) pkid;
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id,
                    "eb_versioncopyrecord");
            if (record != null) {
                // Only executing records can be cancelled; a record in any other status gets a tip
                // and is left as it is.
                if (!CopyDataEnum.EXECUTING.getIndex().equals(record.getString("status"))) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("已执行的任务无法取消。",
                                    "VersionCopyRecordListPlugin_4",
                                    "epm-eb-formplugin"));
                    return;
                }

                record.set("status", CopyDataEnum.CANCEL.getIndex());
                record.set("msg", ResManager
                        .loadKDString("已取消执行", "VersionCopyRecordListPlugin_5",
                                "epm-eb-formplugin"));
                // Besides the status and message, iscancel is set to true on the record.
                record.set("iscancel", true);
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
            // The operation log and the list refresh run once a row is focused, even when the
            // record could not be loaded.
            MultiLangEnumBridge opName = new MultiLangEnumBridge("版本复制取消", "VersionCopyRecordListPlugin_6", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("取消执行成功", "VersionCopyRecordListPlugin_7", "epm-eb-formplugin");

            OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), null, "delete",
                     opName, opDescription, null);
            this.refreshBillList();
        } else if (REFRESH.equals(key)) {
            // 刷新
            this.updateStatus();
            this.refreshBillList();
        }
    }
    
    /**
     * F7基础资料字段加载前设置过滤条件
     *
     * @param evt 事件参数对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取变更的属性名称
        String key = evt.getProperty().getName();

        switch (key) {
            case MODEL:
                // The model F7 choices are filtered by PluginUtils using the parent view.
                PluginUtils.setModelFilter(evt, this.getView().getParentView());
                break;
            default:
                break;
        }
    }
    
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        //非老合并，去除【业务模型】【组织视图】字段
        if (isNewEbForm() || ModelUtil.isBGModel(this.getModelId())) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(iListColumn -> "businessmodel.name".equals(iListColumn.getListFieldKey()));
            listColumns.removeIf(iListColumn -> "orgview.name".equals(iListColumn.getListFieldKey()));
        }
    }
    
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        boolean newEbOrBG = isNewEbForm() || ModelUtil.isBGModel(this.getModelId());
        // With no model, the default provider is kept, so rows get no entity text and no
        // formatting.
        if (IDUtils.isNull(this.getModelId()))
            return;
        // The model cache helper is fetched once here and captured by getData to resolve dimension
        // names.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        //调整业务体
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Runs for each page load: the base rows for start and limit are fetched, then
                // their records are reloaded by id to read the ent_entity entries.
                DynamicObjectCollection allRows = super.getData(start, limit);
                /* 获取其他字段值，用于设置数据包数据 */
                List<Long> ids = allRows.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

                DynamicObject[] entValueByIds = getEntityInfoByIds(ids);
                for (DynamicObject allRow : allRows) {
                    for (DynamicObject entValueById : entValueByIds) {
                        // Rows are matched to the loaded records by id in a nested scan; the
                        // entity names of the matching record are joined with commas into
                        // entitytext, e.g. entries A and B give "A,B".
                        if(allRow.getLong("id") == entValueById.getLong("id")){
                            List<String> ent_entity = entValueById.getDynamicObjectCollection("ent_entity").stream().map(x -> x.getString("entity.name")).collect(Collectors.toList());
                            allRow.set("entitytext", String.join(",",ent_entity));
                        }
                    }
                    //老合并的复制方案，清空组织视图
                    if(!newEbOrBG && SchemeTypeEnum.COPY_SCHEME.getValue().equals(allRow.getString("schemetype"))){
                        allRow.set("orgview", null);
                    }
                    //格式化处理
                    String dimmemberjson = (String) allRow.get("dimmemberjson");
                    // Empty or missing JSON leaves the field as it is; otherwise it is parsed into
                    // condition DTOs and replaced by a readable summary.
                    if(StringUtils.isNotEmpty(dimmemberjson)){
                        List<VersionCopyConditionDto> versionCopyConditionDtos =
                                SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                        if(CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                            List<String> infoList = new ArrayList<>(16);
                            List<Long> viewIDs = versionCopyConditionDtos.stream().map(x -> x.getViewId()).collect(Collectors.toList());
                            // View info for all conditions is loaded in one call and looked up by
                            // view id below.
                            Map<Long, DynamicObject> viewInfoById = DimensionViewServiceHelper.getInstance().getViewInfoById(viewIDs);
                            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                StringBuilder stringBuilder = new StringBuilder();
                                // Each part is the dimension name, then the view name if one is
                                // set and found, a colon, then the member names joined by commas,
                                // each followed by its range name when RangeEnum knows the range.
                                // For example, view V on dimension D1 and no view on D2 give
                                // "D1V:M1,M2;D2:M3".
                                Dimension dimension = (Dimension)orCreate.getDimension(versionCopyConditionDto.getDimNumber());
                                stringBuilder.append(dimension.getName());
                                Long viewId = versionCopyConditionDto.getViewId();
                                if (IDUtils.isNotNull(viewId)) {
                                    DynamicObject dynamicObject = viewInfoById.get(viewId);
                                    if (dynamicObject != null) {
                                        String name = dynamicObject.getString("name");
                                        stringBuilder.append(name);
                                    }
                                }
                                stringBuilder.append(":");
                                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                                if(CollectionUtils.isNotEmpty(conditions)) {
                                    List<String> memberInfo = new ArrayList<>(16);
                                    for (MemberCondition condition : conditions) {
                                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                                        if (rangeByVal != null) {
                                            memberInfo.add(condition.getName() + rangeByVal.getName());
                                        }else {
                                            memberInfo.add(condition.getName());
                                        }
                                    }
                                    stringBuilder.append(String.join(",", memberInfo));
                                }
                                infoList.add(stringBuilder.toString());
                            }
                            allRow.set("dimmemberjson", String.join(";", infoList));
                        }
                    }
                }
                return allRows;
            }
        });
    }
    
    /**
     * 按主键加载复制记录及其业务体分录
     *
     * @param ids the ids
     * @return the dynamic object [ ]
     */
    private DynamicObject[] getEntityInfoByIds(List<Long> ids) {
        // Loads full records for the given ids, with the ent_entity entries and their entity
        // reference, so getData can read entity names.
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "eb_versioncopyrecord",
                "id,ent_entity,ent_entity.entity", qFilter.toArray());
        return dynamicObjects;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        BillList billList = (BillList)this.getControl(BILLLIST);
        // The row is reloaded from the entity type by its focused key, so dimmemberjson here is
        // the stored JSON, not the text built in getData.
        DynamicObject dyna = billList.getModel().loadReferenceData(billList.getEntityType(), billList.getFocusRowPkId());
        // A click on dimmemberjson opens the member info form as a modal; any other linked field
        // opens the message form in a new main tab.
        if(fieldName.equals("dimmemberjson")){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_copyscheme_membinfo");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            showParameter.setCustomParam("model", IDUtils.toString(this.getModelId()));
            showParameter.setCustomParam("dimmemberjson", dyna.getString("dimmemberjson"));
            // The close callback is registered to this plugin with an empty action id.
            CloseCallBack closeCallBack = new CloseCallBack(this, "");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }else{
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_copymsg_info");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The model id is passed as a string, and pkid as the record's Long id.
            showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
            showParameter.setShowTitle(true);
            Object pkid = dyna.getLong("id");
            showParameter.setCustomParam("pkid", pkid);
            showParameter.setCustomParam("dimmemberjson",dyna.getString("dimmemberjson"));
            this.getView().showForm(showParameter);
        }
    }
}
