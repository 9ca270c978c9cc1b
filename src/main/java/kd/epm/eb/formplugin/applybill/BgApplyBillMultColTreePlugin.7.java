package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

    /**
     * 金额单位转换
     * @param data
     * @param unitData
     * @param dataColumns
     * @return
     */
    private Map<String, BigDecimal> changeBigDecimalUnit(Map<String, BigDecimal> data, BigDecimal unitData, List<BaseColumn> dataColumns,Set<String> currencyColumnKeys) {
        if(data == null) {
            return null;
        }
        // Only currency columns are scaled, and a null amount there becomes ZERO. For example,
        // 12.5 with unitData 10000 gives 125000. Other columns keep their value. A null map
        // returns null.
        Map<String, BigDecimal> modifiedMap = data.entrySet().stream()
                .collect(Collectors.toMap(s -> s.getKey(), entry-> {
                    if(!(isCurrencyColumn(entry.getKey(),currencyColumnKeys) )){
                         return entry.getValue();
                        }
                    if(entry.getValue() != null) {
                        return entry.getValue().multiply(unitData) ;
                }
                return BigDecimal.ZERO;
        }));
        return modifiedMap;
    }

    /**
     * currencyColumnKeys must not be null.
     */
    private boolean isCurrencyColumn(String key, Set<String>  currencyColumnKeys) {
        if(currencyColumnKeys.contains(key))
            return true;
        return false;
    }

    /**
     * 从统计维度组合中提取当前行的维度数据
     * @param templateConfig
     * @param groupMembsByStats
     * @param detailMembBillData
     * @return
     */
    protected List<Map<String, String>> getAllFirstRow(EntryTemplateConfig templateConfig, Map<String, Map<String, Set<Long>>> groupMembsByStats, DetailMembBillData detailMembBillData) {
        List<Map<String, String>> allFirstRow = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Set<Long>>> entry : groupMembsByStats.entrySet()) {
            Map<String, Set<Long>> dimsMembId = entry.getValue();
            // An empty key means the group has no non-tree dimensions, so dimsMembId is used as it
            // is.
            if(entry.getKey().length() > 0) {
                // The key holds comma-separated member ids matched to getNotTreeDimKeys() by
                // position. For example, "101,205" puts {101} under the first non-tree key and
                // {205} under the second. The map inside groupMembsByStats is changed in place. A
                // non-numeric id throws NumberFormatException, and more ids than keys throws
                // IndexOutOfBoundsException.
                String[] membIds = entry.getKey().split(",");
                for (int i = 0; i < membIds.length; i++) {
                    Set<Long> ids = new HashSet<>(1);
                    ids.add(Long.valueOf(membIds[i]));
                    dimsMembId.put(templateConfig.getNotTreeDimKeys().get(i), ids);
                }
            }
            Map<String, String> sameParentNum = getSameParentNum(templateConfig, dimsMembId);
            replateFirstRowMemb(sameParentNum, templateConfig, dimsMembId);
            // Groups that produce no first-row values are left out, so the result may be shorter
            // than groupMembsByStats.
            if(!sameParentNum.isEmpty()) {
                allFirstRow.add(sameParentNum);
            }
        }
        return allFirstRow;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Breadcrumb controls use their "path_" key as the node key.
        if(key.startsWith("path_")) {
            backToNode(key, false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // Matched by prefix, so operation keys that extend these names take the same path.
        if (opKey.startsWith("viewdata")) {
            doViewData(opKey);
        }else if (opKey.startsWith("queryplan")) {
            doQueryPlan();
        }
    }

    @Override
    protected Boolean beforeEntryEntityExport() {
        BgApplyENtryInfo formParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = formParam.getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<CustomSelectGroup> groups = new ArrayList<>(16);
        Map<Long, String> definedDimensions = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entryKey = entry.getKey();
            // Only budget entries are offered; other configs, such as the biz entries, are
            // skipped.
            if(!entryKey.startsWith("entryentity")) {
                continue;
            }
            CustomSelectGroup group = new CustomSelectGroup();
            List<CustomSelectItem> customSelectItems = new ArrayList<>(16);
            EntryTemplateConfig tempConfig = entry.getValue();
            long templateId = tempConfig.getTemplateID();
            Set<String> dims = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateId);
            List<BaseColumn> entryColumns = tempConfig.getEntryColumns();
            entryColumns.forEach(col -> {
                String colDimNumber = null;
                if (col instanceof DimensionColumn || col instanceof RelationDimensionColumn
                        || col instanceof RowDimensionColumn) {
                    colDimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(col, modelCacheHelper);
                }
                // Offers only visible, non-system dimension columns that are also statistics
                // dimensions of the template.
                if (StringUtils.isNotEmpty(colDimNumber) && col.isFinalVisible()
                        && !SysDimensionEnum.include(colDimNumber, true) && dims.contains(colDimNumber)) {
                    customSelectItems.add(new CustomSelectItem(colDimNumber, col.getTitle()));
                }
            });
            // With two or more candidates the user picks one (single select) in a group keyed by
            // template id. Exactly one candidate is stored directly, and none leaves the template
            // out.
            if(customSelectItems.size() > 1) {
                group.setKey(String.valueOf(templateId));
                group.setName(tempConfig.getName());
                CustomSelectItemSetting setting = new CustomSelectItemSetting();
                setting.setMultiply(false);
                group.setSetting(setting);
                group.setCustomSelectItems(customSelectItems);
                groups.add(group);
            }else if(customSelectItems.size() == 1) {
                definedDimensions.put(templateId, customSelectItems.get(0).getKey());
            }
        }
        // Stored before the dialog opens, even when empty, so the close callback can combine the
        // automatic choices with the user's picks.
        getPageCache().put("userSelCusDimOfExport", SerializationUtils.serializeToBase64(definedDimensions));
        // Returns true only when the selection dialog was opened.
        if(groups.size() != 0) {
            openCustomDimSel(groups);
            return true;
        }
        return false;
    }

    private void openCustomDimSel(List<CustomSelectGroup> groups) {
        CustomSelectUtil instance = CustomSelectUtil.getInstance();
        CustomShowParam customShowParam = instance.createCustomShowParam(groups, ResManager.loadKDString("自定义维度选择", "", "", new Object[0]), null, 10);
        FormShowParameter formShowParameter = instance.getCustomPageParameter(customShowParam);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openCusDimSelForm"));
        this.getView().showForm(formShowParameter);
    }

    private void doQueryPlan() {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // Drops the first three characters of the tab key to get the entry key, e.g.
        // "tabentryentity1" gives "entryentity1"; a key shorter than three characters throws.
        String entryentityname=currentTab.substring(3,currentTab.length());
        EntryGrid entrygrid = this.getView().getControl(entryentityname);
        int focusRow = entrygrid.getEntryState().getFocusRow();
        if (focusRow == -1) {
            getView().showTipNotification(ResManager.loadKDString( "请选择一行数据。" , "BgApplyBillPlugin_53",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        //获取全局参数并校验
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        // The business-plan entry config is keyed with the prefix "biz", e.g. "bizentryentity1".
        // Without both configs nothing opens.
        String bizentityName="biz"+entryentityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        if(entityEntryTemplateConfig==null||bizentityEntryTemplateConfig==null){
            return;
        }
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        Object value = getModel().getValue(busPlanDetailKey, focusRow);
        // The row's business-plan-detail flag must read as true.
        if(value==null||!Boolean.parseBoolean(value.toString())){
            throw new KDBizException(ResManager.loadKDString("请勾选预算申报信息当前行的“业务计划明细”。",
                    "BgApplyBillPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        // The same message is shown when no business-plan tabs apply to the row.
        List<String> bizTableKeys = openBizTableKeys(focusRow,entryentityname);
        if (bizTableKeys == null || bizTableKeys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请勾选预算申报信息当前行的“业务计划明细”。",
                    "BgApplyBillPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        ApplyBillEntityNodeData nodeData = getOrCacheBillEntityNodeData(entryentityname, null);
        ApplyBillEntityData entityNodeData = nodeData.getCurrentNodeData();
        DynamicObject dataentity = getModel().getEntryRowEntity(entryentityname, focusRow);
        FormShowParameter formShowParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1200");
        styleCss.setHeight("600");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setFormId("eb_queryplan");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //组装全场参数
        String paramStr=(String) getView().getFormShowParameter().getCustomParam("bgApplyENtryInfo");
        formShowParameter.setCustomParam("bgApplyENtryInfo", paramStr);
        formShowParameter.setCustomParam("dny", SerializationUtils.serializeToBase64(dataentity));
        formShowParameter.setCustomParam("allApplyBillEntityData", SerializationUtils.serializeToBase64(entityNodeData));
        formShowParameter.setCustomParam("entryentityname", bizentityName);
        formShowParameter.setCustomParam("entryname", entryentityname);
        formShowParameter.setCustomParam("bizCtrlRangeId", String.valueOf(bizCtrlRangeId));
        formShowParameter.setCustomParam("row",focusRow);
        formShowParameter.setCustomParam("bizEntryCache", this.getView().getPageCache().get("bizEntryCache"));
        formShowParameter.setCustomParam("BizPlanRangeSumKeys", SerializationUtils.serializeToBase64(bizTableKeys));
        this.getView().showForm(formShowParameter);
    }

    protected List<String> openBizTableKeys(int row,String entryname) {
        List<String> tabKeys = new ArrayList<>(16);
        // A non-budget entry or no focused row gives an empty list.
        if (!entryname.startsWith("entryentity") || row == -1) {
            return tabKeys;
        }
        DynamicObject dataentity = getModel().getEntryRowEntity(entryname, row);
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entryname);
        long templateID = entryTemplateConfig1.getTemplateID();
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
        // The row's dimension member ids, in column order, are combined with the template id to
        // look up the business-plan range.
        String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
        String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(templateID), dimStr);
        Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, entryname, dataentity);
        // Gives the same key as "biz" + entry key for names that start with "entryentity".
        String bizentityName = entryname.replace("entryentity", "bizentryentity");
        EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
        // With no range keys every biz column's tab key is returned; otherwise only the biz
        // columns named in any range set, in column order, each at most once.
        if (bizPlanRangeSumKeys == null || bizPlanRangeSumKeys.isEmpty()) {
            for (BaseColumn entryColumn : bizEntryCfg.getEntryColumns()) {
                tabKeys.add(entryColumn.getBizPlanTabKey());
            }
        } else {
            List<String> keys = new ArrayList<>(16);
            for (Map.Entry<String, Set<String>> stringSetEntry : bizPlanRangeSumKeys.entrySet()) {
                keys.addAll(stringSetEntry.getValue());
            }
            tabKeys = bizEntryCfg.getEntryColumns().stream().filter(s -> keys.contains(s.getKey()))
                    .map(BaseColumn::getBizPlanTabKey).collect(Collectors.toList());
        }
        return tabKeys;
    }

    private void doViewData(String opKey) {
        String currentEntityKey = getCurrentEntityKey();
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(currentEntityKey);
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        List<String> dimKeysList = templateConfig.getDimKeysList();
        List<Pair<String, String>> dimInfo = new ArrayList<>(16);
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            String columnKey = column.getKey();
            // Offers only tree dimensions: dimension columns not listed as non-tree, in column
            // order.
            if(dimKeysList.contains(columnKey) && !notTreeDimKeys.contains(columnKey)) {
                dimInfo.add(new Pair<>(columnKey, column.getTitle()));
            }
        }
        // Without a tree dimension there is nothing to switch, so no dialog opens.
        if(dimInfo.isEmpty()) {
            return;
        }
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(currentEntityKey, null);
        String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
        // With no column chosen yet, the first tree dimension is preselected.
        if (currentDimColumnKey == null) {
            currentDimColumnKey = dimInfo.get(0).p1;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_viewdataway");
        formShowParameter.setCustomParam("ROWDIMINFO",SerializationUtils.toJsonString(dimInfo));
        formShowParameter.setCustomParam("DEFAULTDIMCOLUMN", currentDimColumnKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewData"));
        getView().showForm(formShowParameter);
    }

    private void backToNode(String nodeKey, boolean fromViewData) {
        String entityKey = getCurrentEntityKey();
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
        ApplyBillEntityData toNodeData = entityNodeData.getNodeDataByKey(nodeKey);
        EntityPathNode nodeByKey = entityNodeData.getNodeByKey(nodeKey);
        // Rows whose id is null or 0 are taken before the entry is cleared, because
        // deleteEntryData drops them; they are appended again at the end, after the target node's
        // rows.
        List<DynamicObject> newRowObjs = cacheNewRowB4ChangeNode(entityKey);
        this.getModel().deleteEntryData(entityKey);
        String nodeDimColumn = nodeByKey.getRefDimColumnKey();
        int[] cacheDataRowIndexs;
        // Init nodes and a rebuild from the view-data dialog choose rows from the node's own data.
        // Any other node shows only the children of the root (-1) in its tree column.
        if(nodeByKey.isInitNode() || fromViewData) {
            boolean isFirstNode = entityNodeData.getNodes().get(0) == nodeByKey;
            if(isFirstNode) {
                int rowSize = toNodeData.getRowIds().size();
                cacheDataRowIndexs = new int[rowSize];
                for (int i = 0; i < rowSize; i++) {
                    cacheDataRowIndexs[i] = i;
                }
            }else {
                List<Integer> cacheDataRowIndexList = new ArrayList<>(16);
                List<EntityCellBaseData> listDataOfColumn = toNodeData.getListDataOfColumn(nodeDimColumn);
                for (int index = 0; index < listDataOfColumn.size(); index++) {
                    EntityCellBaseData entityCellBaseData = listDataOfColumn.get(index);
                    // With open-all, every row is shown and every parent is marked OPEN. Otherwise
                    // only levels 1 and 2 are shown: level-1 parents are OPEN and deeper parents
                    // are CLOSE, so level-2 parents appear collapsed.
                    if(nodeByKey.isOpenAll()) {
                        cacheDataRowIndexList.add(index);
                        if(!entityCellBaseData.isLeaf()) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.OPEN);
                        }
                    }else {
                        int level = entityCellBaseData.getLevel();
                        if(level == 1 || level == 2) {
                            cacheDataRowIndexList.add(index);
                        }
                        if(!entityCellBaseData.isLeaf() && level != 1) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.CLOSE);
                        }else if(!entityCellBaseData.isLeaf() && level == 1) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.OPEN);
                        }
                    }
                }
                cacheDataRowIndexs = new int[cacheDataRowIndexList.size()];
                for (int i = 0; i < cacheDataRowIndexList.size(); i++) {
                    cacheDataRowIndexs[i] = cacheDataRowIndexList.get(i);
                }
            }
        }else {
            cacheDataRowIndexs = getChildCacheRowIndexs(-1, toNodeData, nodeDimColumn);
        }
        // 更新当前实体未持久化参数数据到缓存
        ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
        // Edits are carried into the target node only when the node actually changes.
        if (toNodeData != currentNodeData) {
            boolean hasChangeRow = updateAllEntryModifiedData(entityKey,currentNodeData,toNodeData);
            // 如果更新了数据就重新计算整个分录的聚合参数
            if(hasChangeRow) {
                // Aggregates are recomputed in node order, stopping after the target node is
                // updated; later nodes are left as they are.
                for (ApplyBillEntityData nodeData : entityNodeData.getNodeEntityData()) {
                    updateNowEntryAggData(entityKey, nodeData);
                    if(nodeData == toNodeData) {
                        break;
                    }
                }
            }
        }
        entityNodeData.removeNodeDataByKey(nodeKey);
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        // Property-change handling is off while cached rows are written into the model, so loading
        // rows does not count as user edits. It must be turned back on before any further model
        // changes.
        this.setNeedDealPropchange(false);
        openChildRowFromCache(this.getModel(),toNodeData,-1,-1,cacheDataRowIndexs,entityKey,templateConfig.getColumnIndex(),nodeDimColumn);
        this.setNeedDealPropchange(true);
        updatePathShow(entityKey,entityNodeData.getNodes());
        // Writes the changed node state back, so the next read of this entry's node data sees the
        // new current node.
        getOrCacheBillEntityNodeData(entityKey, entityNodeData);
        backNewRowAfterChangeNode(newRowObjs, entityKey);
    }

    private List<DynamicObject> cacheNewRowB4ChangeNode(String entryKey) {
        DynamicObjectCollection entryRowObjs = getModel().getEntryEntity(entryKey);
        List<DynamicObject> newRowObjs = new ArrayList<>(16);
        entryRowObjs.forEach(row -> {
            Long rowId = row.getLong("id");
            // An id of null or 0 marks a row not yet saved; the same row objects are kept and not
            // copied.
            if(rowId == null || rowId.equals(0L)) {
                newRowObjs.add(row);
            }
        });
        return newRowObjs;
    }

    private void backNewRowAfterChangeNode(List<DynamicObject> newRowObjs, String entryKey) {
        IDataModel dataModel = getModel();
        for (DynamicObject rowObj : newRowObjs) {
            dataModel.createNewEntryRow(entryKey, rowObj);
        }
    }
}
