/*
 * Backs a list of organization-member mappings for RPA integration schemes. The page cache holds
 * three ids: the model, the business model and the current integration scheme. The
 * filter-container events set these ids, and every list query, edit form and export reads them.
 * The scheme filter's combo is filled with the current model's schemes. A set-filter listener
 * keeps the grid on the cached scheme. Toolbar clicks open modal edit or import forms, delete rows
 * after a reference check and a confirm dialog, export the scheme's rows to Excel, or refresh the
 * list.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaIntegration;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rpa.constant.RpaEntityRefEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * RPA集成方案组织成员引用列表插件
 *
 */
public class RpaEntityRefListPlugin extends AbstractListPlugin {

    /**
     * Action id that closedCallBack matches to know the edit form was closed, so the list is
     * reloaded.
     */
    private static final String ENTITY_CLOSE_CALLBACK = "entityCloseCallback";
    /**
     * Action id for the import form's close; the list is refreshed only when that form returns
     * Boolean true.
     */
    private static final String IMPORT_CLOSE_CALLBACK = "importCloseCallback";
    /**
     * Callback id that confirmCallBack matches to run the delete the user confirmed.
     */
    private static final String DELETE_RPA_ENTITY_REF_CONFIRM = "deleteRpaEntityRefConfirm";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // region 集成方案默认选择第一个
        Long integrationId = getIntegrationId();
        Long modelId = getModelId();
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("rpainte.name")).findFirst().orElse(null);
        if (filterColumn == null) {
            return;
        }
        // Schemes are loaded by the cached model id, so the combo only offers schemes that belong
        // to this model.
        DynamicObjectCollection col = RpaIntegrationDao.getInstance().loadByModel(modelId);
        // The configured items are cleared first, so only this model's schemes stay, even when the
        // model has none.
        filterColumn.getComboItems().clear();
        if (col.isEmpty()) {
            // With no schemes, "0" is the default, a value that matches no combo item, and the
            // page cache is left as it was.
            filterColumn.setDefaultValue("0");
            getView().showTipNotification(ResManager.loadKDString("\u8be5\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728RPA\u96c6\u6210\u65b9\u6848\uff0c\u8bf7\u65b0\u589eRPA\u96c6\u6210\u65b9\u6848\u3002"
            ,"RpaEntityRefListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> {
            // Label is the scheme name and value is its id as a string; the cached id is compared
            // against these strings below.
            comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });
        filterColumn.setComboItems(comboItems);
        // 如果集成方案不存在，需要重新进行默认取第一个集成方案
        if (RpaIntegrationDao.getInstance().checkRpaIntegrationExisted(integrationId)) {
            // Counts the combo items whose value equals the cached id; e.g. cached "102" with
            // items "101","102" gives 1, so the cached scheme stays selected.
            long count = comboItems.stream().filter(rpaScheme ->rpaScheme != null && integrationId.toString().equals(rpaScheme.getValue())).count();
            // 不存在则取第一个
            if (count == 0) {
                // The cached id no longer belongs to this model's schemes, so the first scheme
                // becomes the default. noIntegration also puts that scheme into the page cache.
                noIntegration(filterColumn, comboItems);
                return;
            }
            // The cached scheme is still valid for this model, so it stays both the default filter
            // value and the cached id.
            filterColumn.setDefaultValue(integrationId.toString());
            // 进页面 默认应该加载 一条数据
            getPageCache().put("integrationId",integrationId.toString());
        }
        else {
            // The cached id did not pass the DAO's existence check, so the first scheme is used
            // instead.
            noIntegration(filterColumn, comboItems);
        }
        // endregion
    }

    /**
     * Falls back to the first combo value, or "0" if the list is null or empty. For a real id it
     * loads that scheme and caches its id and business model id together, so later filters and
     * forms see a matching pair. The tip is shown only for "0".
     */
    private void noIntegration(CommonFilterColumn filterColumn, List<ComboItem> comboItems) {
        String value = comboItems != null && comboItems.size() > 0 ? comboItems.get(0).getValue() : "0";
        filterColumn.setDefaultValue(value);
        // "0" is never loaded; a load that returns null leaves the cache unchanged.
        RpaIntegration data = "0".equals(value) ? null : RpaIntegrationDao.getInstance().load(IDUtils.toLong(value));
        if (data != null) {
            getPageCache().put("integrationId", value);
            getPageCache().put("bizmodel", String.valueOf(data.getBizModelId()));
        }
        if ("0".equals(value)) {
            getView().showTipNotification(ResManager.loadKDString("\u8be5\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728RPA\u96c6\u6210\u65b9\u6848\uff0c\u8bf7\u65b0\u589eRPA\u96c6\u6210\u65b9\u6848\u3002"
             ,"RpaEntityRefListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("rpainte.id".equals(args.getFieldName())) {
            // Restricts the scheme F7 lookup to schemes whose model is the cached model id.
            args.setCustomQFilters(Collections.singletonList(new QFilter("model", "=", this.getModelId())));
            //如果不加此参数，则会影响到基础资料列表的查询过滤数据
            args.getCustomParams().put("callFromRefBillEdit", true);
        }
    }

    /**
     * 将集成方案信息缓存到页面缓存中
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //集成方案id
        if (args.getCurrentCommonFilter() != null) {
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            // Only the first entry of the filter's FieldName and Value lists is read, and only a
            // change to the scheme id field updates the cache.
            if ("rpainte.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                String integrationId = String.valueOf(currentCommonFilter.get("Value").get(0));
                if (StringUtils.isBlank(integrationId)) {
                    return;
                }
                //设置业务模型id
                RpaIntegration data = RpaIntegrationDao.getInstance().load(IDUtils.toLong(integrationId));
                if (data == null) {
                    return;
                }
                // These two keys drive getQFilter, the edit and import forms and the export, so a
                // new search switches all of them to the chosen scheme.
                getPageCache().put("integrationId", integrationId);
                getPageCache().put("bizmodel", String.valueOf(data.getBizModelId()));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ListGridView list = this.getView().getControl("gridview");
        list.addClickListener(this);
        BillList billList = this.getView().getControl("billlistap");
        // Appends the scheme filter to every list query, so the grid only shows rows whose rpainte
        // equals the cached integration id.
        billList.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(getQFilter()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Precondition: the opener must pass KEY_MODEL_ID, bizmodel and integrationId as Long
        // custom parameters; a missing one fails at toString.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodel");
        this.getPageCache().put("bizmodel", bizModelId.toString());
        Long integrationId = (Long) this.getView().getFormShowParameter().getCustomParam("integrationId");
        this.getPageCache().put("integrationId", integrationId.toString());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        // Selected rows are read before the switch; only modify and delete use them.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (key) {
            // 新增
            case "btn_add":
                openEntityPage(null);
                break;
            // 修改
            case "btn_modify":
                // Throws unless exactly one row is selected, so get(0) below always reads that
                // single row.
                checkIsSelectOneData(selectedRows);
                openEntityPage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            // 删除
            case "btn_del":
                // 检查是否有引用
                checkByRpaSchemeRef(selectedRows);
                this.getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u5220\u9664\u6570\u636e\uff1f"
                        , "RpaEntityRefListPlugin_4", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_RPA_ENTITY_REF_CONFIRM, this));
                break;
            // 导入
            case "btn_import":
                openImportPage();
                break;
            // 导出
            case "btn_export":
                exportEntityRef();
                break;
            // 刷新
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ENTITY_CLOSE_CALLBACK.equals(key)) {
            refreshBillList();
        }
        if (IMPORT_CLOSE_CALLBACK.equals(key)) {
            // Import success is signalled only by a Boolean true return value; any other value
            // refreshes nothing and shows no message.
            if (closedCallBackEvent.getReturnData() instanceof Boolean && (Boolean) closedCallBackEvent.getReturnData()) {
                getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f\u3002"
                        , "RpaEntityRefListPlugin_17", "epm-eb-formplugin", new Object[0]));
                refreshBillList();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Deletion runs only when the user chose Yes on this confirm dialog.
        if (callBackId.equals(DELETE_RPA_ENTITY_REF_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = (BillList) this.getControl("billlistap");
            // The selection is read again here, at confirm time, and not taken from itemClick.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Each primary key goes through toString and then IDUtils.toLong, so keys of any type
            // are converted the same way.
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            // Rows are deleted before the log and the notice, and the list is refreshed at once,
            // so deleted rows disappear and the selection is cleared.
            RpaEntityRefDao.getInstance().delete(ids);
            this.refreshBillList();
            // 写业务日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5220\u9664", "RpaEntityRefListPlugin_6", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA\u7ec4\u7ec7\u6210\u5458id:%1$s\u5220\u9664\u6210\u529f\u3002",
                    "RpaEntityRefListPlugin_7", "epm-eb-formplugin");
            // The id list's toString, e.g. "[11, 12]", fills the %1$s slot of the log description.
            writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null,
                    "delete", opName, opDesc, new String[]{ids.toString()});
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002"
                    , "RpaEntityRefListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新列表, 清除选择项
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl("billlistap");
        // Clearing the selection keeps stale rows, such as just-deleted ones, from staying
        // selected after the reload.
        billList.setClearSelection(true);
        // Reapplies the cached scheme filter, so a refresh after a search shows the newly chosen
        // scheme.
        billList.setFilter(getQFilter());
        billList.setOrderBy("id");
        billList.refresh();
    }

    private QFilter getQFilter() {
        // Filters by the cached integration id; both the set-filter listener and refreshBillList
        // use it.
        return new QFilter("rpainte", "=", this.getIntegrationId());
    }

    /**
     * 对组织成员信息进行新增修改操作
     *
     * @param pkId 新增传入为空，修改传入组织成员Id
     */
    private void openEntityPage(Long pkId) {
        // 检查集成方案是否存在
        checkRpaIntegrationExisted();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_rpa_entity_ref");
        CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCustomParam("bizmodel", getBizModelId());
        // The cached ids are passed to the form, which stores them again in its own page cache on
        // creation.
        showParameter.setCustomParam("integrationId", getIntegrationId());
        // 弹出信息为已有的
        if (IDUtils.isNotEmptyLong(pkId)) {
            showParameter.setPkId(pkId);
            showParameter.setCustomParam("id", pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 弹出导入界面
     */
    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rpa_entity_import");
        CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // The import form gets the model and business model ids but no integration id.
        showParameter.setCustomParam("bizmodel", getBizModelId());
        this.getView().showForm(showParameter);
    }

    /**
     * 导出已维护的组织成员映射数据
     */
    private void exportEntityRef() {
        String filePath = "rpa/rpaEntityRef.xlsx";
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath(filePath);
        // The writer is built from the classpath template; the header row is written before the
        // data rows.
        excelWriter.setStarPosition(0, 0);

        buildHead(excelWriter);
        dealExportData(excelWriter);

        String fileName = ResManager.loadResFormat("RPA\u7ec4\u7ec7\u6210\u5458\u6620\u5c04\u6570\u636e_%1"
                , "RpaEntityRefListPlugin_16", "epm-eb-formplugin",DateFormatUtils.format(new Date(),"yyyyMMdd"));
        fileName += ".xlsx";
        String url = excelWriter.getDownloadUrl(fileName);
        // Registers the download URL for temp-file checking under the integration list entity and
        // the BGMD application number.
        ImportAndExportUtil.addTempFileCheck(url, "eb_rpa_integration_list", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        // The client-side "download" action makes the browser fetch the generated file.
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * 构建excel表头
     *
     * @param excelWriter writer
     */
    private void buildHead(BgExcelWriter excelWriter) {
        // Nine header columns, in the same order as each data row built in dealExportData.
        List<String> newHeadLine = new ArrayList<>(8);
        newHeadLine.add(ResManager.loadKDString("\u96c6\u6210\u65b9\u6848\u7f16\u7801*", "RpaEntityRefListPlugin_9", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u96c6\u6210\u65b9\u6848\u540d\u79f0", "RpaEntityRefListPlugin_10", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u7ec4\u7ec7\u89c6\u56fe\u7f16\u7801*", "RpaEntityRefListPlugin_18", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u7ec4\u7ec7\u89c6\u56fe\u540d\u79f0", "RpaEntityRefListPlugin_19", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801*", "RpaEntityRefListPlugin_11", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u7ec4\u7ec7\u540d\u79f0", "RpaEntityRefListPlugin_12", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u4f01\u4e1a\u4ee3\u7801*", "RpaEntityRefListPlugin_13", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u4f01\u4e1a\u540d\u79f0*", "RpaEntityRefListPlugin_14", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("\u62a5\u8868\u7c7b\u578b*", "RpaEntityRefListPlugin_15", "epm-eb-formplugin", new Object[0]));
        // The raw Iterable cast selects the createRow overload that takes no cell style, so only
        // data rows get the text style.
        excelWriter.createRow((Iterable) newHeadLine);
    }

    /**
     * 构建excel内容
     *
     * @param excelWriter writer
     */
    private void dealExportData(BgExcelWriter excelWriter) {
        // Only rows of the cached scheme are exported, matching what the list currently shows.
        DynamicObject[] data = RpaEntityRefDao.getInstance().loadByIntegration(Collections.singletonList(getIntegrationId()));

        // The default view is looked up once, outside the loop, and may be null.
        DynamicObject defaultViewByBizModel = getDefaultViewByBizModel();
        CellStyle cellStyle = POIUtils.get().getTextCellStyle(excelWriter.getWorkbook());
        for (DynamicObject dy : data) {
            // 匹配不上的情况取默认视图
            String viewNumber = dy.getString("view.number");
            String viewName = dy.getString("view.name");
            // The default view replaces both number and name when either is empty; if no default
            // view was found, the empty values are written as they are.
            if ((StringUtils.isEmpty(viewNumber) || StringUtils.isEmpty(viewName))
                    && defaultViewByBizModel != null) {
                viewNumber = defaultViewByBizModel.getString("number");
                viewName = defaultViewByBizModel.getString("name");
            }
            List<String> dataLine = new ArrayList<>(8);
            dataLine.add(dy.getString("rpainte.number")); // 集成方案编码
            dataLine.add(dy.getString("rpainte.name")); // 集成方案名称
            dataLine.add(viewNumber); // 组织视图编码
            dataLine.add(viewName); // 组织视图名称
            dataLine.add(dy.getString("entity.number")); // 组织编码
            dataLine.add(dy.getString("entity.name")); // 组织名称
            dataLine.add(dy.getString("number")); // 报表编码即企业代码
            dataLine.add(dy.getString("name")); // 报表名称即企业名称
            // 用枚举将报表类型转换为展示值
            dataLine.add(RpaEntityRefEnum.getRpaEntityRefByNumber(dy.getString("reporttype")).getName()); // 报表类型
            // Data cells use the workbook's text cell style.
            excelWriter.createRow(cellStyle, dataLine);
        }
    }

    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        // Zero or several selected rows both fail with the same message.
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u4fee\u6539\u3002"
                    , "RpaEntityRefListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkRpaIntegrationExisted() {
        // Checks the currently cached scheme id, so a scheme deleted after the page loaded blocks
        // add and modify.
        if (!RpaIntegrationDao.getInstance().checkRpaIntegrationExisted(getIntegrationId())) {
            throw new KDBizException(ResManager.loadKDString("RPA\u96c6\u6210\u65b9\u6848\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002"
                    , "RpaEntityRefListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkByRpaSchemeRef(ListSelectedRowCollection selectedRows) {
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // An empty selection fails here, before any DAO call.
        if (ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u3002"
                    , "RpaEntityRefListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        // The full mapping records are loaded so the scheme DAO can check them; if any one is
        // referenced, the whole delete is refused.
        DynamicObject[] dys = RpaEntityRefDao.getInstance().load(ids);
        // 检查是否有引用
        if (RpaSchemeDao.getInstance().checkEntityByRpaSchemeRef(dys)) {
            throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u6210\u5458\u88abRPA\u673a\u5668\u4eba\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002"
                    , "RpaEntityRefListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public Long getModelId() {
        // Overrides the base model id with the value cached in afterCreateNewData, and not with
        // any other source.
        return IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
    }

    private Long getBizModelId() {
        return IDUtils.toLong(this.getPageCache().get("bizmodel"));
    }

    private Long getIntegrationId() {
        return IDUtils.toLong(this.getPageCache().get("integrationId"));
    }

    private DynamicObject getDefaultViewByBizModel() {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // Asks the model cache for the business model's view of the Entity dimension; that view is
        // used as the export's default.
        Long defaultView = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), SysDimensionEnum.Entity.getNumber());
        QFilter qFilter = new QFilter("id", "=", defaultView);
        // Returns id, number and name of that view, or null when no row matches; dealExportData
        // checks for null.
        return QueryServiceHelper.queryOne("eb_dimensionview", "id, number, name", qFilter.toArray());
    }
}
