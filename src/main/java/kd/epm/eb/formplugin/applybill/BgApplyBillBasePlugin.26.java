package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
    TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
    AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    /**
     * 默认精度常量
     */
    private static final BigDecimal zero = BigDecimal.ZERO.setScale(2);

    /**
     * 业务数据导入回调，将导入数据写入当前分录对应的业务数据缓存并刷新
     *
     * @param data 导入的数据
     */
    private void bizImportBack(List<Map<String, Object>> data) {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // The first three characters of the current tab key are dropped to get the entry key, and
        // "biz" is prefixed to that for the biz entry key. A tab key shorter than three characters
        // throws.
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;
        EntryTemplateConfig bizEntryTempCfg = getEntryInfoFromFormParam().getEntryTemplateConfig().get(bizEntryEntityKey);
        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entryEntityKey);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizEntryEntityKey);
        DynamicObjectCollection entrys = new DynamicObjectCollection(entryEntity.getDynamicObjectType(),
            entryEntity.getParent());
        Long modelId = bizEntryTempCfg.getModelId();
        // With no combined-dimension info cached for this entry, the import is silently dropped.
        if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
            Map<String, BaseColumn> baseColumnMap = bizEntryTempCfg.selectColumnMap();
            for (Map<String, Object> datum : data) {
                DynamicObject dynamicObject = entrys.addNew();
                for (Map.Entry<String, Object> entry : datum.entrySet()) {
                    String key = entry.getKey();
                    BaseColumn column = baseColumnMap.get(key);
                    //维度列按编码查询基础资料
                    if (column instanceof RowDimensionColumn) {
                        // A dimension value is kept only when the column is a base-data field and
                        // a record with that number exists in the model. Otherwise the field stays
                        // unset. Dimension columns of other field types are skipped entirely.
                        if (entry.getValue() != null && FieldTypeEnum.BaseDataField == column.getFieldtype()) {
                            QFilter filter = new QFilter("model", "=", modelId);
                            filter.and(new QFilter("number", "=", entry.getValue()));
                            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(column.getBaseEntityId(),
                                filter.toArray());
                            if (baseData != null) {
                                dynamicObject.set(key, baseData);
                            }
                        }
                        continue;
                    }
                    // The import key "biztabkey" is stored under the template's configured tab-key
                    // field.
                    if (key.equals("biztabkey")) {
                        dynamicObject.set(bizEntryTempCfg.getBizPlanTabKey(), entry.getValue());
                        continue;
                    }
                    dynamicObject.set(key, entry.getValue());
                }
                // Set after the column loop, so these values overwrite any imported column with
                // the same key. Every imported row gets a new global id as its detail key.
                dynamicObject.set(bizEntryTempCfg.getCombineDimensionKey(), busPlanDetailRowInfo);
                dynamicObject.set(bizEntryTempCfg.getBizDetailKey(), String.valueOf(DBServiceHelper.genGlobalLongId()));
            }
            // The rows are built in a detached collection and stored in the biz entry cache keyed
            // by the detail key. They are not added to the grid model directly.
            addBizEntryCacheData(bizEntryEntityKey, bizEntryTempCfg.getBizDetailKey(), entrys);
            BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
            Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = bizEntryCacheData.getBizEntryDynamicObjCol(bizEntryEntityKey);
            // If the cache holds nothing for this biz entry, the page cache is not rewritten and
            // the grid is not refreshed.
            if (stringSimpleDynamicObjectMap != null) {
                Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
                replaceBizMeasureFromOlapBeforeSave(bizEntryTempCfg, values, false);
                // Serialised only after the measure replacement, so the page cache holds the
                // replaced values.
                this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
                reCalcSummaryField(bizEntryEntityKey);
                EntryGrid entrygrid = this.getView().getControl(entryEntityKey);
                int selectRow = entrygrid.getEntryState().getFocusRow();
                // -1 means no focused main-entry row, so there is no biz entry to refresh.
                if (selectRow != -1) {
                    entryentityRowClickToRefreshBizEntry(selectRow, entryEntityKey);
                }
            }
        }
    }

    /**
     * 提交、撤销提交时校验对应的权限项
     *
     * @param operation 操作
     */
    private void checkItemPerm(String operation) {
        // Only submit and unsubmit are permission-checked here. Every other operation returns
        // without a check.
        if (operation.equals("submit")) {
            operation = "btn_submit";
        } else {
            if (!operation.equals("unsubmit")) {
                return;
            }
            operation = "btn_unsubmit";
        }
        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get("eb_bgapplyhome");
        if (entityItems != null) {
            String permItem = entityItems.get(operation);
            if (permItem != null) {
                //权限项配置以@分隔
                String[] items = permItem.split("@");
                // The item must have at least three "@"-separated parts. For example, "a@b@c"
                // checks ("a", "b", "c"). Extra parts are ignored, and fewer than three skips the
                // check without error.
                if (items != null && items.length >= 3) {
                    doEBCheckPermission(items[0], items[1], items[2]);
                }
            }
        }
    }

    protected ApplyBillModel getApplyBillInfo() {
        return SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter()
            .getCustomParam("billInfos"), ApplyBillModel.class);
    }

    private void cacheColConfig(FormShowParameter formShowParameter, Map<String, Map<String, ColCfgPropEnum>> colConfig) {
        // A null or empty config sets no parameter, and getColConfig then returns an empty map.
        if (colConfig != null && colConfig.size() != 0) {
            formShowParameter.setCustomParam("colConfig", ObjectSerialUtil.toByteSerialized(colConfig));
            return;
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, ColCfgPropEnum>> getColConfig() {
        Map<String, Map<String, ColCfgPropEnum>> colCfgPropEnumMap = new HashMap<>(16);
        String colConfig = (String) this.getView().getFormShowParameter().getCustomParam("colConfig");
        // Returns an empty mutable map when the parameter is absent or empty.
        if (StringUtils.isNotEmpty(colConfig)) {
            colCfgPropEnumMap = (Map<String, Map<String, ColCfgPropEnum>>) ObjectSerialUtil.deSerializedBytes(colConfig);
        }
        return colCfgPropEnumMap;
    }

    protected List<String> getEnableEditCols(String entityNum) {
        Map<String, Map<String, ColCfgPropEnum>> colConfigs = getColConfig();
        Map<String, ColCfgPropEnum> colConfig = colConfigs.get(entityNum);
        return BgApplyBillUtils.getInstance().getEnableViewCols(colConfig);
    }

    /**
     * Results are keyed by template id. Two entries with the same id keep only the last one's
     * columns.
     */
    protected Map<Long, List<String>> getEnableEditCols(Map<String, Long> templates) {
        Map<Long, List<String>> colInfos = new HashMap<>(16);
        for (Map.Entry<String, Long> template : templates.entrySet()) {
            String key = template.getKey();
            List<String> enableEditCols = getEnableEditCols(key);
            colInfos.put(template.getValue(), enableEditCols);
        }
        return colInfos;
    }

    protected Map<String, List<Object[]>> getAuditBillData(BgApplyENtryInfo bgApplyENtryInfo, boolean needBizEnitiyData) {
        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
        String billNumber = (String) getValue("billnumber", null);
        return BgApplyBillUtils.getInstance().getAuditBillDataNew(showInfo, billNumber,
            bgApplyENtryInfo.getEntryTemplateConfig(), needBizEnitiyData, needClearNotDetail());
    }

    protected boolean needClearNotDetail() {
        return false;
    }

    @Override
    public Log getLog() {
        return log;
    }

    protected BigDecimal getZero() {
        return zero;
    }

    /**
     * 从主分录key中取出序号，如 entryentity1 返回 1
     */
    protected int getEntrySeqByMainEntryKey(String mainEntryKey) {
        // For example, "entryentity12" gives 12. Any text left after removing "entryentity" makes
        // parseInt throw NumberFormatException.
        String index = mainEntryKey.replace("entryentity", "");
        return Integer.parseInt(index);
    }

    private void collectAuditSubmit(BeforeDoOperationEventArgs args) {
        // Does nothing if an earlier handler already cancelled the operation.
        if (args.cancel) {
            return;
        }
        String billType = getBillType();
        if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.COLLECYAUDIT.getNumber()
            .equals(billType)) {
            //集团层申请审核、汇总审核直接调用集团层提交

            //更新集团的申请单
            String spbillno = getBillNumber();
            Long modelId = getModelId();
            QFilter filter = new QFilter("billno", "=", spbillno);
            filter.and(new QFilter("model", "=", modelId));
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill",
                "id,centralapprptentity.sumbillno,centralapprptentity.reportbillno", filter.toArray());
            // If no group-level bill matches this bill number and model, nothing below runs and
            // the operation is not cancelled, so the normal submit goes ahead.
            if (data != null) {
                //执行集团层提交
                OperateOption op = OperateOption.create();
                op.setVariableValue("currbizappid", "bgmd");
                OperationServiceHelper.executeOperate("submit", "eb_centralappbill",
                    new Object[]{data.getLong("id")}, op);

                //更新下游编制层申请单状态
                DynamicObjectCollection centralapprptentity = data.getDynamicObjectCollection(
                    "centralapprptentity");
                if (centralapprptentity != null && !centralapprptentity.isEmpty()) {
                    // Only the first report row is read. Its summary bill number wins over the
                    // report bill number unless it is empty or only whitespace.
                    DynamicObject entry = centralapprptentity.get(0);
                    String sumbillno = entry.getString("sumbillno");
                    String reportbillno = entry.getString("reportbillno");
                    String applybillno = reportbillno;
                    if (StringUtils.isNotEmpty(sumbillno) && StringUtils.isNotEmpty(sumbillno.trim())) {
                        applybillno = sumbillno;
                    }
                    QFilter applyFilter = new QFilter("billnumber", "=", applybillno);
                    applyFilter.and(new QFilter("model", "=", modelId));
                    //只能更新申请、审核中的
                    applyFilter.and(new QFilter("billstatus", "in", new String[]{"E", "A"}));
                    DynamicObject[] updatas = BusinessDataServiceHelper.load("eb_bgapplybill", "id,billstatus",
                        applyFilter.toArray());
                    if (updatas.length > 0) {
                        for (DynamicObject updata : updatas) {
                            updata.set("billstatus", "C");
                        }
                        SaveServiceHelper.save(updatas);
                    }
                }

                //审核被驳回，更新下游申请单状态,下游申请单状态由审核中转换为已提交
                QFilter rejectFilter = new QFilter("srcbillnumber", "=", spbillno);
                rejectFilter.and(new QFilter("model", "=", modelId));
                //只能更新审核中的
                rejectFilter.and(new QFilter("billstatus", "=", "A"));
                DynamicObject[] updatas = BusinessDataServiceHelper.load("eb_bgapplybill", "id,billstatus",
                    rejectFilter.toArray());
                if (updatas.length > 0) {
                    for (DynamicObject updata : updatas) {
                        updata.set("billstatus", "C");
                    }
                    SaveServiceHelper.save(updatas);
                }

                // The submit has already run against the group-level bill above, so the form's own
                // submit is cancelled here to keep it from running a second time on this bill.
                args.setCancel(true);
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
                //隐藏提交、保存等按钮，禁用表头字段和分录
                BillFieldStatus status = new BillFieldStatus();
                status.addHideKeys(
                    new String[]{"submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport"});
                status.addDisableKeys(
                    new String[]{"applydate", "datetimefield", "proposer", "attachmentpanelap"});
                status.addDisableKeys(ApplyBillConstant.entry_entryentity);
                status.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
                this.batchSetItemVisable(false, status);
                this.handleFieldUpdate(status);
                // Clears the dirty flag so the locked-down form does not prompt about unsaved
                // changes.
                this.getModel().setDataChanged(false);
            }
        } else if (billType.equals(ApplyBillType.APPLY.getNumber()) || billType.equals(ApplyBillType.COLLECY.getNumber())) {
            //申请提交时，需要先保存
            DynamicObject[] datas = BusinessDataServiceHelper.load(new Object[]{getBillId()}, MetadataServiceHelper.getDataEntityType("eb_bgapplybill"));
            //新增时获取不到值
            if (datas == null || datas.length == 0) {
                getView().invokeOperation("save");
                MutexHelper.release(getModel().getDataEntityType().getName(), "modify", getModel().getDataEntity().getPkValue().toString());
            }
            // 基本提交校验
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getBillId(), "eb_bgapplybill");
            // A failed check marks the offending cells and cancels the submit. Only a passing
            // check reaches the colour reset below.
            if (!new CommitExaminCheck().examineCheck(Lists.newArrayList(dynamicObject), this.getView(), true)) {
                //校验不通过时标记对应单元格颜色
                examineCheckMarkerColor();
                args.setCancel(true);
                return;
            }
            restoreCellColor();
        }
    }

    private void buildBusPlanTab(Long templateId, List<String> tabkeys, boolean isshow) {

        //有业务数据填报的页签才处理
        Map<String, Boolean> hasBizPlan = getHasBizPlan();
        String entityName = getCurrentEntityKey();
        Boolean exist = hasBizPlan.get(entityName);
        if (!exist) {
            this.setAdvconapVisible(false);
            return;
        }
        List<TemplateBizPlan> templateBizPlans = getTemplateBizPlans();
        // With no biz plans configured at all, this returns before the container visibility or the
        // tab control is touched.
        if (templateBizPlans.isEmpty()) {
            return;
        }
        List<TemplateBizPlan.BizPlan> bizplans = getBizplansBytemplateId(templateBizPlans, templateId);
        //判断公共页签是否显示
        if(!isshow)
        {
            bizplans = new ArrayList<>(16);
        }

        Tab tabEdit = this.getControl("tabapbusplan");
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        //当前行没有选择或者当前行的查看业务数据填报页签没有勾选，则不构造页签
        EntryGrid entrygrid = this.getView().getControl(entityName);
        int selectRow = entrygrid.getEntryState().getFocusRow();
        // Pages are built only for a focused row whose view-biz-data flag is set. With no focus or
        // no flag, the tab is rebuilt empty.
        if (selectRow != -1) {
            Map<String, EntryTemplateConfig> entryTemplateConfigMap = getEntryInfoFromFormParam().getEntryTemplateConfig();
            EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
            String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();//查看公共页签

            DynamicObject dataentity = this.getModel().getEntryRowEntity(entityName, selectRow);//当前行

            boolean isopen = dataentity.getBoolean(busPlanDetailKey);
            if (!isopen) {
                bizplans = new ArrayList<>(16);
            }
        } else {
            bizplans = new ArrayList<>(16);
        }
        //默认停在第一个页签，先用一个空字符串代替
        String defaultSelectTabkey = "";

        int i = 0;

        //根据tabkey过滤一些不需要显示的页签
        if (tabkeys != null && !tabkeys.isEmpty()) {
            // A null or empty tabkeys list means no filtering.
            bizplans = bizplans.stream().filter(s -> tabkeys.contains(s.getTabkey())).collect(Collectors.toList());
        }
        boolean showadvconap = false;
        if (!bizplans.isEmpty()) {
            showadvconap = true;
        }
        this.setAdvconapVisible(showadvconap);
        for (TemplateBizPlan.BizPlan bizplan : bizplans) {
            //构造页签

            TabPageAp page = new TabPageAp();

            page.setKey("tab_page_busplan_" + bizplan.getTabkey());
            // The first page in configuration order becomes the selected tab.
            if (i == 0) {
                //标记第一个页签
                defaultSelectTabkey = "tab_page_busplan_" + bizplan.getTabkey();
            }

            // The page key carries the "tab_page_busplan_" prefix while the id is the bare tabkey.
            // filterBusPlanData strips that prefix back off.
            page.setId(bizplan.getTabkey());
            page.setName(new LocaleString(bizplan.getTabName()));
            tabap.getItems().add(page);
            i++;
        }
        // The rebuilt metadata replaces the tab's existing pages.
        Map<String, Object> features = tabap.createControl();
        this.getView().updateControlMetadata(tabap.getKey(), features);

        //默认回到第一个页签，页签顺序和后台获取顺序一致
        tabEdit.selectTab(defaultSelectTabkey);
        tabEdit.activeTab(defaultSelectTabkey);
    }

    /**
     * 根据tabkey获取业务数据字段
     *
     * @param templateBizPlans 业务数据模板配置
     * @param templateId       模板id
     * @param tabkey           要过滤的业务数子模板key
     * @param iscontain        true 返回tabkey下的字段，false 返回排除tabkey下的字段
     * @return 业务数据字段
     */
    private List<String> getBizFieldsByTabkey(List<TemplateBizPlan> templateBizPlans, Long templateId, String tabkey, boolean iscontain) {
        List<String> fields = new ArrayList<>(16);
        if (templateBizPlans.isEmpty()) {
            return fields;
        }
        List<TemplateBizPlan> tbizPlans = templateBizPlans.stream().filter(s -> s.getTemplateId().equals(templateId)).collect(Collectors.toList());
        for (TemplateBizPlan tbizPlan : tbizPlans) {
            List<TemplateBizPlan.BizPlan> bizPlansBytabkey = null;

            List<TemplateBizPlan.BizPlan> bizPlans = tbizPlan.getBizPlans();//所有页签配置

            // With iscontain false, this collects the fields of every other tab. Fields are
            // appended without removing duplicates across templates.
            if (iscontain) {
                bizPlansBytabkey = bizPlans.stream().filter(s -> s.getTabkey().equals(tabkey)).collect(Collectors.toList());
            } else {
                bizPlansBytabkey = bizPlans.stream().filter(s -> !s.getTabkey().equals(tabkey)).collect(Collectors.toList());
            }

            for (TemplateBizPlan.BizPlan bizPlan : bizPlansBytabkey) {
                fields.addAll(bizPlan.getFields());
            }
        }

        return fields;
    }

    /**
     * 根据模板获取业务模板配置
     *
     * @param templateBizPlans 所有模板的业务模板配置
     * @param templateId       模板id
     * @return 业务模板配置
     */
    private List<TemplateBizPlan.BizPlan> getBizplansBytemplateId(List<TemplateBizPlan> templateBizPlans, Long templateId) {
        List<TemplateBizPlan.BizPlan> bizPlans = new ArrayList<>(16);
        if (templateBizPlans.isEmpty()) {
            return bizPlans;
        }
        List<TemplateBizPlan> tbizPlans = templateBizPlans.stream().filter(s -> s.getTemplateId().equals(templateId)).collect(Collectors.toList());
        for (TemplateBizPlan tbizPlan : tbizPlans) {
            bizPlans.addAll(tbizPlan.getBizPlans());
        }

        return bizPlans;
    }

    /**
     * 按页签过滤业务字段的显隐性，并刷新当前分录对应的业务数据填报
     *
     * @param tabkey 页签key (tab_page_busplan_ycje  tab_page_busplan_bplj)
     */
    private void filterBusPlanData(String tabkey) {
        List<TemplateBizPlan> templateBizPlans = getTemplateBizPlans();
        if (templateBizPlans.isEmpty()) {
            return;
        }
        //切换到对应的页签把对应页签的字段显示
        String realtabkey = tabkey.replace("tab_page_busplan_", "");
        List<String> showkeys = getBizFieldsByTabkey(templateBizPlans, getCurrentTemplate(), realtabkey, true);
        List<String> hidekeys = getBizFieldsByTabkey(templateBizPlans, getCurrentTemplate(), realtabkey, false);
        String currentBizEntityKey = getCurrentBizEntityKey();
        //设置可见性
        getView().setVisible(true, showkeys.toArray(new String[0]));
        getView().setVisible(false, hidekeys.toArray(new String[0]));
        //刷新当前分录对应的业务数据填报
        String bizentityName = currentBizEntityKey;
        // The biz grid is cleared before being refilled from the cache for the focused row, so
        // rows from the previous tab do not linger.
        getModel().deleteEntryData(bizentityName);

        String entityName = getCurrentEntityKey();
        EntryGrid entryGrid = this.getView().getControl(entityName);
        int indexRow = entryGrid.getEntryState().getFocusRow();

        this.entryentityRowClickToRefreshBizEntry(indexRow, entityName);
    }

    /**
     * 将业务模板配置保存在formshow参数
     *
     * @param plans               模板
     * @param formShowParameter 表单
     */
    private void setTemplateBizPlans(List<TemplateBizPlan> plans, FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("templatebizplans", SerializationUtils.toJsonString(plans));
    }

    /**
     * 获取formshow参数中保存的业务模板配置
     *
     * @return 各个模板的配置
     */
    private List<TemplateBizPlan> getTemplateBizPlans() {
        List<TemplateBizPlan> plans = new ArrayList<>(16);
        String plansjson = (String) this.getView().getFormShowParameter().getCustomParam("templatebizplans");
        if (StringUtils.isNotEmpty(plansjson)) {
            plans = SerializationUtils.fromJsonStringToList(plansjson, TemplateBizPlan.class);
        }
        return plans;
    }

    /**
     * 获取业务实体key
     *
     * @return 当前分录对应的业务实体名字
     */
    private String getCurrentBizEntityKey() {
        String currentEntityKey = this.getCurrentEntityKey();
        // For example, "entryentity1" becomes "bizentryentity1". The pattern has no regex
        // metacharacters, so replaceAll behaves like a plain replace.
        return currentEntityKey.replaceAll("entryentity", "bizentryentity");
    }

    /**
     * 获取当前业务数据页签
     *
     * @return 当前业务数据页签（带前缀）tab_page_busplan_bplj
     */
    private String getCurrentBizPlanTabkey() {
        Tab tab = this.getView().getControl("tabapbusplan");
        String key = tab.getCurrentTab();
        return key;
    }

    /**
     * 获取当前业务数据页签不带前缀
     *
     * @return 当前业务数据页签（不带前缀）
     */
    private String getCurrnetBizPlanTabKeyNotPrefix() {
        String key = this.getCurrentBizPlanTabkey();
        // A null current tab yields an empty string.
        return key == null ? "" : key.replace("tab_page_busplan_", "");
    }
}
