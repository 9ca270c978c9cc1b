package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin for decomposition tasks: tree expansion, unit conversion of amounts,
 * entry-grid population and business model switching.
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {


    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();


    private IModelCacheHelper modelCacheHelper;
    private String unit;


    /**
     * 展开下一级
     */
    private void expendOneLevel(List<DecomposeTreeNode> decomposeTreeNodes, IModelCacheHelper modelCacheContext, DynamicObject[] dynamicObjects, Long pid, BigDecimal value, String dimNumber, List<Member> members) {
        Map<String, DynamicObject> logMap = getFromPid(dynamicObjects, pid, dimNumber);
        for (Member childMember : members) {
            DynamicObject dynamicObject = logMap.get(childMember.getNumber());
            // A member with no log record under this pid is skipped together with its whole
            // subtree, because recursion only happens inside this branch.
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                String srcdimensionjson = dynamicObject.getString("srcdimensionjson");
                DecomposeTreeNode treeNode = new DecomposeTreeNode();
                // The node is added before its children are expanded, so the list is in pre-order:
                // each parent comes before its descendants.
                decomposeTreeNodes.add(treeNode);
                treeNode.setId(id);
                treeNode.setPid(pid);
                treeNode.setSrcdimensionjson(srcdimensionjson);

                treeNode.setTabDecdim1(childMember.getName());
                BigDecimal change = dynamicObject.getBigDecimal("value");
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("pendingtrial");

                treeNode.setTabChange(getNewAmount(change));



                // Ratio is the raw stored change times 100 over the root amount, at scale 15 with
                // HALF_UP. It is taken before unit conversion, so it does not depend on the
                // display unit. For example, change 250 and value 1000 give 25.000000000000000.
                // The same value is passed down every level, so deeper ratios are shares of the
                // root amount, not of the direct parent.
                treeNode.setTabRatio(change.multiply(new BigDecimal(100)).divide(value, 15, RoundingMode.HALF_UP));

                String schemeType = getSchemeType();
                // Pending and result amounts are filled only for ADJUST schemes. The result is
                // pending plus change, summed in stored units and then converted once.
                if( DecomposeSchemeType.ADJUST.getValue().equals(schemeType)){
                    treeNode.setTabPendingtrial(getNewAmount(pendingtrial));
                    treeNode.setTabResult(getNewAmount(pendingtrial.add(change)));
                }


                treeNode.setExpand(true);
                List<Member> childrenMembers = getChildrenByView(modelCacheContext, dimNumber, childMember.getNumber());
                if (CollectionUtils.isNotEmpty(childrenMembers)) {
                    // Children are looked up under this record's id, which becomes their pid.
                    expendOneLevel(decomposeTreeNodes, modelCacheContext, dynamicObjects, id, value, dimNumber, childrenMembers);
                }
            }
        }
    }


    /**
     * 获取上期数据
     */
    private BigDecimal getLastPeriodAmount(String stringStringMap, IModelCacheHelper modelCacheContext, Map<String, Long> dimViewMap) {
        Map<String, String> hashMap = decomposeTaskService.stringtoMap(stringStringMap);
        Map<String, String> lastMember = decomposeTaskService.getLastMember(hashMap);
        return decomposeTaskService.getValueFromOlap(lastMember, modelCacheContext, dimViewMap);
    }

    private String getUnit() {
        if (unit == null) {
            unit = getPageCache().get("unit");
        }
        return unit;
    }

    /**
     * The field and the page cache are written together so that getUnit returns the same value in
     * both places.
     */
    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
        this.unit = unit;
    }

    /**
     * When the unit is "4", amounts are shown divided by 10000 at scale 15. For example, 123456
     * becomes 12.345600000000000. Any other unit, including null, leaves the amount unchanged.
     */
    private BigDecimal getNewAmount(BigDecimal value) {
        if (StringUtils.equals("4", getUnit())) {
            return value.divide(new BigDecimal(10000), 15, RoundingMode.HALF_UP);
        } else {
            return value;
        }
    }

    /**
     * This is the inverse of getNewAmount, applied before saving: 12.3456 becomes 123456.0000.
     * Null is saved as zero.
     */
    private BigDecimal getNewSaveAmount(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (StringUtils.equals("4", getUnit())) {
            return value.multiply(new BigDecimal(10000));
        } else {
            return value;
        }
    }

    /**
     * Column tab_decdim1 is left to the tree dimension, so numbering starts at tab_decdim2. The
     * skipped dimension does not advance num, so with dimensions A, B, C and dimNumber B, A fills
     * tab_decdim2 and C fills tab_decdim3.
     */
    private void initTabRowDimen(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions, String dimNumber, Map<String, Long> dimViewMap) {
        IDataModel dataModel = this.getModel();
        int num = 1;
        for (DecDimension decDimension : decDimensions) {
            if (StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                continue;
            }
            String decdimKey = "tab_decdim" + (num + 1);
            int rowCount = dataModel.getEntryRowCount("tree_entryentity");
            for (int rowId = 0; rowId < rowCount; rowId++) {
                DynamicObject entryRowEntity = dataModel.getEntryRowEntity("tree_entryentity", rowId);
                // Each row's tab_dimensionjson maps a dimension number to a member number.
                String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
                JSONObject jsonObject = JSON.parseObject(srcdimensionjson);
                String memberNumber = jsonObject.getString(decDimension.getDimNumber());
                Long dimViewId = dimViewMap.get(decDimension.getDimNumber());
                Member member = modelCacheContext.getMember(decDimension.getDimNumber(), dimViewId, memberNumber);
                entryRowEntity.set(decdimKey, member.getName());
            }
            num++;
        }
    }

    private void putTaskByEntryEntityKey(QFilter qFilter,String entryEntityKey) {
        EntryGrid entryGrid = this.getControl(entryEntityKey);

        // For example, "task_entryentity" gives the prefix "task". The id field is prefix + "id"
        // with no underscore, such as "targetid", which saveTargetDecDimension reads.
        String proTitle = entryEntityKey.replace("_entryentity","");
        this.setCustomDimColumnTitle(proTitle, entryGrid);
        String selectProperties = "id,status,srcdimensionjson,decdimensionjson,viewjson,value,entity.name,modifier.id,scheme.type";
        DynamicObject[] tasks;
        // Only the task grid is sorted: by status, then by newest modifydate.
        if("task_entryentity".equals(entryEntityKey)){
            tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray(),"status,modifydate desc");
        }else {
            tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray());
        }
        // Existing rows are cleared so that reloading never duplicates rows.
        this.getModel().deleteEntryData(entryEntityKey);
        IModelCacheHelper modelCacheContext = this.getModelCacheHelper();
        String unit = this.getUnit();
        // The unit defaults to "0", which passes amounts through unchanged, and it is stored so
        // later reads see the same value.
        if (unit == null) {
            unit = "0";
            this.setUnit(unit);
        }
        IDataModel dataModel = this.getModel();
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        // Header fields are refreshed before the empty check, so they update even when no task
        // matches.
        dataModel.setValue(proTitle + "_version", scheme.getDynamicObject("version").getString("name"));
        dataModel.setValue(proTitle + "_datatype", scheme.getDynamicObject("datatype").getString("name"));
        dataModel.setValue(proTitle + "_audittrail", scheme.getDynamicObject("audittrail").getString("name"));
        dataModel.setValue(proTitle + "_currency", scheme.getDynamicObject("currency").getString("name"));
        // With no tasks, this return also skips resetting the change flag, the paging, the view
        // update and the row colours.
        if (tasks.length < 1) return;
        for (DynamicObject row : tasks) {
            String srcdimensionjson = row.getString("srcdimensionjson");
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            Member metricMember = modelCacheContext.getMember(SysDimensionEnum.Metric.getNumber(), null, srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
            // Tasks whose metric fails this check get no row at all.
            if (decomposeTaskService.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                String budgetPeriod = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.BudgetPeriod.getNumber());
                String account = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Account.getNumber());
                String changeType = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.ChangeType.getNumber());

                String decDimensionJson = row.getString("decdimensionjson");
                List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
                int rowId = this.getModel().createNewEntryRow(entryEntityKey);
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryEntityKey, rowId);
                entryRowEntity.set(proTitle + "id",row.getLong("id"));
                entryRowEntity.set(proTitle + "_entity", row.getString("entity.name"));
                entryRowEntity.set(proTitle + "_account", account);
                entryRowEntity.set(proTitle + "_metric", metricMember.getName());
                entryRowEntity.set(proTitle + "_budgetperiod", budgetPeriod);
                entryRowEntity.set(proTitle + "_changetype", changeType);
                entryRowEntity.set(proTitle + "_decdimension", decomposeTaskService.getDecdimensionStr(modelCacheContext, decDimensions));
                entryRowEntity.set(proTitle + "_status", TaskStatus.getTextByValue(row.getInt("status")));
                entryRowEntity.set(proTitle + "_value", getNewAmount(row.getBigDecimal("value")));
                if("task_entryentity".equals(entryEntityKey)){
                    entryRowEntity.set(proTitle + "_decomposer", row.get("modifier"));
                }else {
                    entryRowEntity.set(proTitle + "_decdimensionjson", decDimensionJson);
                    entryRowEntity.set(proTitle + "_viewjson", row.getString("viewjson"));
                }
                Map<String, String> viewMap = JSON.parseObject(row.getString("viewjson"), HashMap.class);
                Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                this.setCustomDimColumn(modelCacheContext, srcdimensionMap, dimViewMap, entryRowEntity,proTitle);
            }
        }
        // Rows filled in code mark the model as changed. The flag is reset so the user is not
        // prompted about unsaved data.
        this.getModel().setDataChanged(false);
        if("task_entryentity".equals(entryEntityKey)){
            entryGrid.setPageIndex(1);
        }
        this.getView().updateView(entryEntityKey);
        this.clearSelection(entryEntityKey);
        // In the target grid the first row starts clicked and selected.
        if("target_entryentity".equals(entryEntityKey)){
            entryGrid.clickCell("target_status",0);
            entryGrid.selectRows(0);
            this.setEntryGridColor(entryEntityKey,"target_status");
        }else {
            this.setEntryGridColor(entryEntityKey,"task_status");
        }
    }

    private void setEntryGridColor(String entryGridKey,String fieldKey){
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryGridKey);
        EntryGrid entryGrid = this.getControl(entryGridKey);
        decomposeTaskService.setEntryGridColor(dynamicObjects, entryGrid,fieldKey);
    }

    private void clearSelection(String entryEntityKey) {
        // Selection is cleared on the other grid, so at most one grid keeps a selected row.
        if("target_entryentity".equals(entryEntityKey)){
            EntryGrid control = this.getControl("task_entryentity");
            control.clearEntryState();
        }else if("task_entryentity".equals(entryEntityKey)){
            EntryGrid control = this.getControl("target_entryentity");
            control.clearEntryState();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Any failure is rethrown as KDBizException carrying only the message.
            super.afterCreateNewData(e);
            Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            if (IDUtils.isNotNull(modelId)) {
                this.getModel().setValue("model", modelId);
                // This is the business model the user last chose for this model. A null or 0 value
                // falls back in setDefaultBusinessModel.
                long businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
                this.modelChanged(businessModelId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DecomposeTaskPlugin_36", "epm-eb-formplugin", new Object[0]));
            }

            List<ComboItem> itemList = new ArrayList<>(10);
            for (DecomposeAgentEnum value : DecomposeAgentEnum.values()) {
                ComboItem item = new ComboItem(new LocaleString(value.getName()), value.getValue());
                itemList.add(item);
            }
            ComboEdit dimCombo = this.getControl("decompose_agent");
            dimCombo.setComboItems(itemList);
            return;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    private void modelChanged(Long bizModelId) {
        this.getPageCache().put("model", String.valueOf(this.getModelId()));
        this.setDefaultBusinessModel(bizModelId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        try{
            String actionId = evt.getActionId();
            if ("bizmodelclick".equals(actionId)) {
                if (!(evt.getReturnData() instanceof ListSelectedRowCollection)) {
                    return;
                }
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData.size() <= 0) {
                    return;
                }
                // Only the first selected row is used.
                Long bizModelId = (Long) returnData.get(0).getPrimaryKeyValue();
                Long bizModelId1 = getBizModelId();
                // Choosing the current business model again does nothing.
                if (Objects.equals(bizModelId, bizModelId1)) {
                    return;
                }
                // The new id is cached before any confirmation, so a later callback can still read
                // it. When showChangeFlagConfirm returns false, the switch is applied here.
                this.getPageCache().put("bizModelId", String.valueOf(bizModelId));
                //业务模型切换后，检查是否需要提示，数据未提交
                if (!this.showChangeFlagConfirm("confirm_bizmodel_change")) {
                    this.businessModelChanged(bizModelId);
                }
            } else if ("dimension_order".equals(actionId)) {
                if (evt.getReturnData() != null) {
                    String returnData = (String) evt.getReturnData();
                    // ASCII commas become full-width '，' to match target_decdimension and the
                    // split in saveTargetDecDimension, so an unchanged order compares equal.
                    returnData = returnData.replace(",", "，");
                    EntryGrid entryGrid = this.getView().getControl("target_entryentity");
                    String dimensionIndex = this.getPageCache().get("dimensionIndex");
                    // The row index comes from the page cache. A missing or non-numeric value
                    // throws, and the catch below wraps it.
                    int index = Integer.parseInt(dimensionIndex);
                    String dimension = (String) entryGrid.getModel().getValue("target_decdimension", index);
                    if (!StringUtils.equals(returnData, dimension)) {
                        // The new order is kept in the page cache until confirm_select is
                        // answered. Nothing happens if the order is unchanged.
                        this.getPageCache().put("newDimension", returnData);
                        this.getView().showConfirm(ResManager.loadKDString("重新设置“分解维度顺序”，将会清空未保存的数据，是否确认重新设置？", "DecomposeTaskPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_select", this));
                    }
                }
            } else if ("close_import".equals(actionId)) {
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功!", "DecomposeTaskPlugin_49", "epm-eb-formplugin", new Object[0]));
                    //刷新当前页签数据
                    Tab tab = this.getView().getControl("tabap");
                    // After an import, the data of the current tab is reloaded.
                    String currentTab = tab.getCurrentTab();
                    this.initTabData(currentTab);
                    this.submitDecLog(false, false);
                }
            }
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * This rebuilds decdimensionjson in the order of the names in target_decdimension. For
     * example, JSON [A, B, C] with a display of "C，A" by name becomes [C, A]. Names that do not
     * match a dimension are dropped. If two dimensions share a name, the later one wins.
     */
    private void saveTargetDecDimension() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
        String dimensionIndex = this.getPageCache().get("dimensionIndex");
        int index = Integer.parseInt(dimensionIndex);
        String dimensionJson = (String) entryGrid.getModel().getValue("target_decdimensionjson", index);
        String dimensionStr = (String) entryGrid.getModel().getValue("target_decdimension", index);
        long targetId = (Long)entryGrid.getModel().getValue("targetid", index);
        List<DecDimension> decDimensions = JSONArray.parseArray(dimensionJson, DecDimension.class);
        Map<String, DecDimension> hashMap = new HashMap<>(16);
        for (DecDimension decDimension : decDimensions) {
            String dimNumber = decDimension.getDimNumber();
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension != null) {
                String name = dimension.getName();
                hashMap.put(name, decDimension);
            }
        }
        String[] split = dimensionStr.split("，");

        List<DecDimension> list = new ArrayList<>(10);
        for (String s : split) {
            DecDimension decDimension = hashMap.get(s);
            if (decDimension != null){
                list.add(decDimension);
            }
        }
        // If no name matches, neither the grid nor the stored task is changed.
        if (CollectionUtils.isNotEmpty(list)) {
            String newDimensionJson  = JSONArray.toJSONString(list);
            entryGrid.getModel().setValue("target_decdimensionjson", newDimensionJson);

            // The task is loaded from the cache and only decdimensionjson is saved back.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetId, "eb_decompose_task", "decdimensionjson");
            dynamicObject.set("decdimensionjson",newDimensionJson);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    private void setDefaultBusinessModel(Long bizModelId) {
        // Null and 0 both mean there is no stored choice. The model's earliest business model by
        // createdate is used instead. If the model has none, nothing is switched.
        if (bizModelId == null || bizModelId == 0L) {
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel", "id,name,number", qFilter.toArray(), "createdate");
            if (businessModelCollection == null || businessModelCollection.size() == 0) {
                return;
            } else {
                bizModelId = businessModelCollection.get(0).getLong("id");
            }
        }
        this.businessModelChanged(bizModelId);
    }

    private void businessModelChanged(Long bizModelId) {
        // The choice is stored first, so the next afterCreateNewData restores this business model.
        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModelId);
        showSchemeTask();
        //更新bizmodel值
        getModel().setValue("bizmodel", bizModelId);
        // 更新cache
        this.setBizModelCache(bizModelId);
        this.updateBizModelLabels();

        this.getView().setVisible(false, "btn_done", "btn_cancel");
        this.buildLeftTreeData(getModelId(), bizModelId, true);
    }

}
