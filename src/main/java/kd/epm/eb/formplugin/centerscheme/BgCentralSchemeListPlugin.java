/*
 * Shows and manages the schemes of form eb_centralscheme that belong to one selected model,
 * through an entry grid and a toolbar. Every load goes through
 * BusinessDataServiceHelper.loadFromCache and buildCentralSchemeEntity, which turns each scheme
 * into a map. refreshEntry writes these maps into grid rows, and createBillSheet writes them into
 * Excel rows. A model must be chosen first: modelChanged caches its id in the page cache and
 * reloads the grid, openSchemeEditPage reads that cache, and the other actions read the model
 * field through getModelId. The edit and import pages report back through closedCallBack, which
 * reloads the grid.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can extend the model F7 list;
 * registerListener registers this instance for the model field.
 */
public class BgCentralSchemeListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 常量区 */
    // 公共
    private static final String MODEL = "model";
    // 公共组件按钮
    private static final String TOOLBARAP = "toolbarap";
    // 新增、删除、启用、关闭、刷新、导出、导入
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_DEL = "btn_del";
    private static final String BTN_UNABLE = "btn_unable";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_IMPORT = "btn_import";
    // 归口方案单据体
    private static final String ENTRYENTITY = "entryentity";
    // 归口方案单据体字段
    private static final String STATUS = "status";
    private static final String SCHEME_NUMBER = "schemenumber";
    private static final String SCHEME_NAME = "schemename";
    private static final String ORG_NUMBER = "orgnumber";
    private static final String ORG_NAME = "orgname";
    private static final String MODIFIER = "modifier";
    private static final String MODIFIDATE = "modifydate";
    private static final String APPROVE_ACCOUNT = "approveaccount";
    private static final String APPROVE_ORG = "approveorg";
    // 关闭回调
    private static final String ADD_CLOSECALLBACK = "addcloseback";
    /**
     * Action id of the import page's close callback; closedCallBack matches it to reload the grid
     * after an import.
     */
    private static final String EXCEL_IMPORT = "export_import";
    /**
     * Used both as a grid field key and as a key in the maps built by buildCentralSchemeEntity, so
     * refreshEntry copies the value across under the same name.
     */
    private static final String BIZRANGE = "bizrange";
    private static final String APPROVERS = "approvers";
    private static final String COLLECTENTITY_NUMBER = "collectentitynumber";
    private static final String COLLECTENTITY_NAME = "collectentityname";
    private static final String CREATER = "creater";
    private static final String CREATEDATE = "createdate";

    /**
     * initModel runs before setModelFilter because setModelFilter builds its filter from
     * getModelId, which reads the model value that initModel sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载用户上次选中的体系
        initModel();
        // 设置体系过滤
        setModelFilter();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the model field is handled. Its list gets the control's own QFilters (those set by
        // setModelFilter, or an empty list when none are set) plus the filters ModelUtil derives
        // from this view.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals(MODEL)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null)
                qFilterList = new ArrayList<>();
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to itemClick, hyperlink clicks in the grid go to hyperLinkClick, and
        // F7 opening of the model field goes to beforeF7Select.
        this.addItemClickListeners(TOOLBARAP);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        this.addF7SelectListener(this, MODEL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // "新增"
            case BTN_ADD:
                openSchemeEditPage(null);
                break;
            // "启用"、"关闭"
            case BTN_ENABLE:
            case BTN_UNABLE:
                enableAndUnable(key);
                break;
            // "删除"
            case BTN_DEL:
                // getSelectScheme returns null after showing its own tip when no row is checked.
                // It returns an empty list when every checked row has status "1" and is skipped
                // for deletion, which is the case handled next.
                List<Long> list = getSelectScheme(key);
                if (list == null) {
                    return;
                }
                if (list.size() == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("\u4e0d\u5141\u8bb8\u5220\u9664\u5df2\u542f\u7528\u7684\u5ba1\u6279\u7ec4\u7ec7\u3002", "BgCenterSchemeListPlugin_0",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The count in the confirm box is the number of deletable rows, not the number of
                // checked rows. For example, 3 checked rows of which 1 has status "1" give 2.
                // Deletion itself waits for the "confirmDel" answer in confirmCallBack.
                this.getView()
                    .showConfirm(
                        ResManager.loadResFormat("\u786e\u8ba4\u5220\u9664%1\u4e2a\u5173\u95ed\u7684\u65b9\u6848\uff1f", "BgCenterSchemeListPlugin_1", "epm-eb-formplugin",
                            list.size()),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDel", this));
                break;
            // "刷新"
            case BTN_REFRESH:
                refreshEntry();
                break;
            // 导出
            case BTN_EXPORT:
                exportExcel();
                break;
            // 导入
            case BTN_IMPORT:
                importExcel();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Both the edit page and the import page can change the schemes of the model, so the grid
        // is reloaded from storage when either one closes.
        if (ADD_CLOSECALLBACK.equals(key) || EXCEL_IMPORT.equals(key)) {
            refreshEntry();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // deleteScheme reads the checked rows again at confirm time instead of reusing the list
        // built in itemClick. The grid is reloaded afterwards so the deleted rows disappear.
        if ("confirmDel".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                deleteScheme();
                refreshEntry();
            }
        }
    }

    /**
     * Exports only the checked rows. It fills a copy of the classpath template, adds the dimension
     * sheet, and sends the client a download action for the result.
     */
    private void exportExcel() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002",
                "BgCenterSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 导出模板文件
        BgExcelWriter excelWriter =
            BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme.xlsx");
        createBillSheet(excelWriter, selectRows);
        // 创建维度说明sheet页
        CentralSchemeImportExportUtils.getInstance().createDimExplain(excelWriter);

        // The file name gets the current date as an eight-digit yyyyMMdd stamp, substituted for %1
        // in the resource pattern.
        String fileName = ResManager.loadResFormat("\u5f52\u53e3\u65b9\u6848%1.xlsx", "BgCenterSchemeListPlugin_17",
            "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * @param excelWriter excel操作对象
     * @param selectRows 选中行索引
     * @describe excel writer根据页面方案数据构建sheet页
     */
    private void createBillSheet(BgExcelWriter excelWriter, int[] selectRows) {
        String enableMsg = ResManager.loadKDString("\u542f\u7528", "BgCenterSchemeListPlugin_4", "epm-eb-formplugin", new Object[0]);
        String unableMag = ResManager.loadKDString("\u5173\u95ed", "BgCenterSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]);
        // 方案id
        Set<Long> selectRowIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            // The ids come from the hidden "id" field of each checked grid row, which refreshEntry
            // fills.
            selectRowIds.add(IDUtils.toLong(this.getModel().getValue("id", selectRow)));
        }
        // 查询所有的方案数据集
        Map<Object, DynamicObject> dynamicObjects =
            BusinessDataServiceHelper.loadFromCache("eb_centralscheme", new QFilter[] {
                new QFilter("model", "=", getModelId()), new QFilter("id", "in", selectRowIds)});
        if (dynamicObjects == null) {
            return;
        }

        // 遍历构建方案的数据
        List<Map<String, Object>> schemes = buildCentralSchemeEntity(dynamicObjects);
        // 设置起始写入位置
        excelWriter.setStarPosition(3, 0);
        // 修改标题样式
        CentralSchemeImportExportUtils.getInstance().modifyTitleRow(excelWriter, false);
        // 创建导出数据
        for (Map<String, Object> scheme : schemes) {
            // These casts depend on buildCentralSchemeEntity storing ArrayList values for both
            // member lists and a HashSet for approvers. HashSet iteration order is unspecified, so
            // approver order in the sheet may differ from entry order.
            ArrayList<SimpleMemberDto> accountMemberList = (ArrayList<SimpleMemberDto>)scheme.get("accountMembers");
            ArrayList<SimpleMemberDto> entityMemberList = (ArrayList<SimpleMemberDto>)scheme.get("entityMembers");
            Set<SimpleMemberDto> approverMemberSet = (Set<SimpleMemberDto>)scheme.get("approverMembers");
            Iterator<SimpleMemberDto> accountMembers = accountMemberList.iterator();
            Iterator<SimpleMemberDto> entityMembers = entityMemberList.iterator();
            Iterator<SimpleMemberDto> approverMembers = approverMemberSet.iterator();

            // An empty account, entity or approver list leaves its cells in the first row blank.
            SimpleMemberDto account0 = accountMembers.hasNext() ? accountMembers.next() : null;
            SimpleMemberDto entity0 = entityMembers.hasNext() ? entityMembers.next() : null;
            SimpleMemberDto approver0 = approverMembers.hasNext() ? approverMembers.next() : null;
            // The first row carries the scheme columns, the first entity, account and approver,
            // and the status text. The Boolean cast expects the status that
            // buildCentralSchemeEntity stores with getBoolean.
            excelWriter.createRow(new Object[] {scheme.get("number"), scheme.get("name"),
                scheme.get("bizrangenumber"), scheme.get("bizrange"), scheme.get("entitynumber"),
                scheme.get("entityname"), entity0 == null ? "" : entity0.getNumber(),
                entity0 == null ? "" : entity0.getName(), entity0 == null ? "" : entity0.getRange().getName(),
                account0 == null ? "" : account0.getNumber(), account0 == null ? "" : account0.getName(),
                account0 == null ? "" : account0.getRange().getName(), approver0 == null ? "" : approver0.getNumber(),
                approver0 == null ? "" : approver0.getName(),
                (Boolean)scheme.get(STATUS) ? enableMsg : unableMag});

            // 跳过第一组数据，找到最大的那个，对应行要创建对应数量的空行
            int entityAndAccountSize = Math.max(accountMemberList.size(), entityMemberList.size());
            // Example: 3 accounts, 1 entity and 2 approvers give size 3, so the loop runs for i =
            // 1 and 2. The second row gets account 2 and approver 2 with a blank entity, and the
            // third row gets only account 3.
            int size = Math.max(entityAndAccountSize, approverMemberSet.size());
            // 不够的单元格补空行
            for (int i = 1; i < size; i++) {
                // Each padding row starts all member cells empty and fills only those whose
                // iterator still has a member. This is how shorter lists end in blank cells.
                String entityNumber = "";
                String entityName = "";
                String entityScope = "";
                String accountNumber = "";
                String accountName = "";
                String accountScope = "";
                String approverNumber = "";
                String approveName = "";
                if (entityMembers.hasNext()) {
                    SimpleMemberDto next = entityMembers.next();
                    entityNumber = next.getNumber();
                    entityName = next.getName();
                    entityScope = next.getRange().getName();
                }
                if (accountMembers.hasNext()) {
                    SimpleMemberDto next = accountMembers.next();
                    accountNumber = next.getNumber();
                    accountName = next.getName();
                    accountScope = next.getRange().getName();
                }
                if (approverMembers.hasNext()) {
                    SimpleMemberDto next = approverMembers.next();
                    approverNumber = next.getNumber();
                    approveName = next.getName();
                }
                // Padding rows hold 14 cells. The six scheme columns are blank and the status
                // column is not written, so scheme data appears only on the first row of each
                // group.
                excelWriter.createRow(
                    new Object[] {"", "", "", "", "", "", entityNumber, entityName, entityScope, accountNumber,
                        accountName, accountScope, approverNumber, approveName});
            }
        }
    }

    private void importExcel() {
        // getModelId returns 0 when no model is chosen. The import page needs a model id, so it is
        // not opened then.
        if (this.getModelId() == 0) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "BgCenterSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        openImportPage();
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCaption(ResManager.loadKDString("\u5f52\u53e3\u65b9\u6848\u5bfc\u5165", "BgCenterSchemeListPlugin_7",
            "epm-eb-formplugin", new Object[0]));
        // The plugin list of the shared epm_import form config is cleared and
        // CentralSchemeImportPlugin is added, so the import page runs only that plugin for this
        // scheme import.
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.centerscheme.CentralSchemeImportPlugin");
        // When the modal import page closes, the EXCEL_IMPORT callback returns to closedCallBack,
        // which reloads the grid.
        CloseCallBack callBack = new CloseCallBack(this, EXCEL_IMPORT);
        showParameter.setCloseCallBack(callBack);

        this.getView().showForm(showParameter);
        // The log entry is written when the import page opens, before any file is imported.
        writeLog("import", new MultiLangEnumBridge("\u5bfc\u5165", "BgCenterSchemeListPlugin_20",
            "epm-eb-formplugin"), new MultiLangEnumBridge("\u5f52\u53e3\u65b9\u6848\u5bfc\u5165", "BgCenterSchemeListPlugin_7",
                "epm-eb-formplugin"));
    }

    /**
     * 提示并删除当前勾选的方案
     *
     */
    private void deleteScheme() {
        // Applies the same delete filtering as itemClick, so rows with status "1" are skipped here
        // too. A null result means no row is checked any more, so nothing is deleted.
        List<Long> ids = getSelectScheme(BTN_DEL);
        if (ids == null) {
            return;
        }
        // Deletion goes through ApprovePlanUtil by id. The caller, confirmCallBack, reloads the
        // grid afterwards.
        ApprovePlanUtil.getInstance().deleteSchemes(ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002",
            "BgCenterSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
        writeLog("delete", new MultiLangEnumBridge("\u5220\u9664", "BgCenterSchemeListPlugin_19",
            "epm-eb-formplugin"), new MultiLangEnumBridge("\u5220\u9664\u6210\u529f\u3002", "BgCenterSchemeListPlugin_8",
                "epm-eb-formplugin"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only changes to the model field matter. A new model is cached and loaded through
        // modelChanged, and a cleared model removes the cached id and empties the grid.
        if (MODEL.equals(name)) {
            // 体系发生变化
            Object obj = this.getModel().getValue(MODEL);
            if (obj != null) {
                Long modelId = ((DynamicObject)obj).getLong("id");
                modelChanged(modelId);
            } else {
                this.getPageCache().remove(MODEL);
                this.getModel().deleteEntryData(ENTRYENTITY);
                // With the field empty, getModelId yields 0, so refreshEntry returns at once and
                // the grid keeps only the empty state left by deleteEntryData.
                refreshEntry();
            }
        }
    }

    /**
     * 启用、关闭后，提示并刷新单据体
     * 
     * @param key 键值，对应不同的操作
     */
    private void enableAndUnable(String key) {
        // Tips for unchecked or skipped rows are shown inside getSelectScheme. Here an empty or
        // null result just ends the action without calling the service.
        List<Long> ids = getSelectScheme(key);
        if (ids == null || ids.size() == 0) {
            return;
        }
        boolean enable = BTN_ENABLE.equals(key);
        // The enable or close state is written for all ids at once. The grid is reloaded before
        // the success tip so the new status shows at the same time.
        ApprovePlanUtil.getInstance().updateStatus(enable, ids);
        refreshEntry();
        String opKey;
        MultiLangEnumBridge opName;
        MultiLangEnumBridge msg;
        if (enable) {
            opKey = "enable";
            opName = new MultiLangEnumBridge("\u542f\u7528", "BgCenterSchemeListPlugin_4", "epm-eb-formplugin");
            msg = new MultiLangEnumBridge("\u542f\u7528\u6210\u529f\u3002", "BgCenterSchemeListPlugin_9",
                "epm-eb-formplugin");
        } else {
            opKey = "disable";
            opName = new MultiLangEnumBridge("\u5173\u95ed", "BgCenterSchemeListPlugin_5", "epm-eb-formplugin");
            msg = new MultiLangEnumBridge("\u5173\u95ed\u6210\u529f\u3002", "BgCenterSchemeListPlugin_10",
                "epm-eb-formplugin");
        }
        this.getView().showSuccessNotification(msg.loadKDString());
        writeLog(opKey, opName, msg);
    }

    /**
     * 获取勾选的方案，按当前操作跳过不可处理的方案
     * 
     * @param key 当前触发的事件
     * @return 返回勾选的方案
     */
    private List<Long> getSelectScheme(String key) {
        // Returns null after a tip when nothing is checked, and otherwise returns the ids to act
        // on. Closing skips schemes in the quoted map, deleting skips rows with status "1", and
        // enabling keeps every checked row.
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u65b9\u6848\u3002", "BgCenterSchemeListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // 查询已被审批方案引用的归口方案
        Map<Long, Set<String>> quotedCentralSchemeIdInfo =
            CentralApprovePlanService.getInstance().getQuotedCentralSchemeIds(this.getModelId());
        List<Long> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            Long schemeId = IDUtils.toLong(this.getModel().getValue("id", row));
            String schemeName = (String)this.getModel().getValue(SCHEME_NAME, row);
            // 关闭操作
            if (BTN_UNABLE.equals(key)) {
                // Each skipped scheme shows its own tip naming the scheme, and the loop goes on
                // with the remaining rows instead of stopping.
                if (quotedCentralSchemeIdInfo.containsKey(schemeId)) {
                    this.getView().showTipNotification(ResManager.loadResFormat(
                        "\u5f52\u53e3\u65b9\u6848\u201c%1\u201d\u5df2\u88ab\u5ba1\u6279\u65b9\u6848\u201c%2\u201d\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u7981\u7528\u3002",
                        "BgCenterSchemeListPlugin_11",
                        "epm-eb-formplugin", schemeName,
                        StringUtils.join(quotedCentralSchemeIdInfo.get(schemeId).toArray(), ",")));
                    continue;
                }
            } else {
                // 删除操作
                if (BTN_DEL.equals(key)) {
                    // Status is kept as the string "1" or "0" because refreshEntry writes it that
                    // way from the stored boolean. Example: checked rows A with "1" and B with "0"
                    // return only B's id for deletion.
                    String value = (String)this.getModel().getValue(STATUS, row);
                    // 跳过已启用的方案
                    if ("1".equals(value))
                        continue;
                }
            }
            ids.add(schemeId);
        }
        return ids;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String key = hyperLinkClickEvent.getFieldName();
        // Only a click on the scheme name column opens the editor. A row without an id is ignored.
        if (SCHEME_NAME.equals(key)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            Object id = this.getModel().getValue("id", rowIndex);
            // 打开编辑页面
            if (id != null) {
                openSchemeEditPage(id.toString());
            }
        }
    }

    /**
     * 点击"新增"打开新增界面，点击编辑打开修改界面 新增与修改方案的不同点：修改要携带方案Id对象
     * 
     * @param id 为空说明是新增界面，否则是编辑界面
     */
    private void openSchemeEditPage(String id) {
        // The model id is checked in the page cache filled by modelChanged, not in the field, so a
        // model must have gone through modelChanged first.
        String model = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "BgCenterSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id joins this list page's id with the scheme id. When adding, the id is null,
        // and string concatenation turns it into "null".
        showParameter.setPageId("centralScheme_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_centralscheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        // The chosen model id is always passed, and in edit mode the scheme id is passed as pkId
        // and also as a custom parameter. The close callback lets closedCallBack reload the grid
        // afterwards.
        showParameter.setCustomParam(MODEL, this.getModelId());
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            // EDIT status with a pkId opens the stored scheme. The else branch opens an empty
            // ADDNEW form instead, and each branch writes its own log entry when the page opens.
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("\u5f52\u53e3\u65b9\u6848\u4fee\u6539", "BgCenterSchemeListPlugin_14",
                "epm-eb-formplugin", new Object[0]));
            writeLog("update", new MultiLangEnumBridge("\u4fee\u6539", "BgCenterSchemeListPlugin_23",
                "epm-eb-formplugin"), new MultiLangEnumBridge("\u5f52\u53e3\u65b9\u6848\u4fee\u6539", "BgCenterSchemeListPlugin_14",
                    "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("\u5f52\u53e3\u65b9\u6848\u65b0\u589e", "BgCenterSchemeListPlugin_15",
                "epm-eb-formplugin", new Object[0]));
            writeLog("addnew", new MultiLangEnumBridge("\u65b0\u589e", "BgCenterSchemeListPlugin_18",
                "epm-eb-formplugin"),
                new MultiLangEnumBridge("\u5f52\u53e3\u65b9\u6848\u65b0\u589e", "BgCenterSchemeListPlugin_15",
                    "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取体系的值并给与设置
     */
    private void initModel() {
        // Gets the model the user last selected. When none is found, only a tip is shown, so the
        // grid stays empty and getModelId keeps returning 0.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8bf7\u65b0\u589e\u4f53\u7cfb\u3002", "BgCenterSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
        } else {
            // After the field value is set, modelChanged caches the id, saves the user selection
            // and loads the grid.
            this.getModel().setValue(MODEL, modelId);
            modelChanged(modelId);
        }
    }

    private void refreshEntry() {
        // A model id of 0 means no model is chosen, so the grid is left as it is.
        long modelId = getModelId();
        if (modelId == 0) {
            return;
        }
        // The old rows are removed before loading so that a reload does not add the schemes a
        // second time.
        this.getModel().deleteEntryData(ENTRYENTITY);

        // 查询所有的方案数据集
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("eb_centralscheme",
            new QFilter[] {new QFilter("model", "=", modelId)});
        if (dynamicObjects == null) {
            return;
        }

        // 遍历构建方案的数据
        List<Map<String, Object>> centralSchemes = buildCentralSchemeEntity(dynamicObjects);
        // 单据体新增行赋值
        if (centralSchemes.size() > 0) {
            // Rows are created in one batch and filled between beginInit and endInit, so the
            // values are written as loaded data rather than as field edits.
            this.getModel().beginInit();
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, centralSchemes.size());
            for (int i = 0; i < centralSchemes.size(); i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex[i]);
                rowEntity.set("id", centralSchemes.get(i).get("id"));
                rowEntity.set(SCHEME_NUMBER, centralSchemes.get(i).get("number"));
                rowEntity.set(SCHEME_NAME, centralSchemes.get(i).get("name"));
                rowEntity.set(ORG_NUMBER, centralSchemes.get(i).get("entitynumber"));
                rowEntity.set(ORG_NAME, centralSchemes.get(i).get("entityname"));
                rowEntity.set(BIZRANGE, centralSchemes.get(i).get(BIZRANGE));

                boolean status = (boolean)centralSchemes.get(i).get(STATUS);
                // The boolean status becomes "1" or "0", which is the form getSelectScheme
                // compares against when skipping rows for deletion.
                rowEntity.set(STATUS, status ? "1" : "0");

                // The display lists are joined with ";". For example, accounts ["A_r1", "B_r2"]
                // become the cell text "A_r1;B_r2".
                rowEntity.set(APPROVE_ACCOUNT, String.join(";", (List<String>)centralSchemes.get(i).get("accounts")));
                rowEntity.set(APPROVE_ORG, String.join(";", (List<String>)centralSchemes.get(i).get("entities")));
                rowEntity.set(APPROVERS, String.join(";", (List<String>)centralSchemes.get(i).get("approvers")));
                rowEntity.set(COLLECTENTITY_NUMBER, centralSchemes.get(i).get("collectEntityNumber"));
                rowEntity.set(COLLECTENTITY_NAME, centralSchemes.get(i).get("collectEntityName"));

                rowEntity.set(MODIFIER, centralSchemes.get(i).get(MODIFIER));
                rowEntity.set(MODIFIDATE, centralSchemes.get(i).get(MODIFIDATE));
                rowEntity.set(CREATER, centralSchemes.get(i).get(CREATER));
                rowEntity.set(CREATEDATE, centralSchemes.get(i).get(CREATEDATE));
            }
            this.getModel().endInit();
        }
        // Sends the refreshed grid to the client once all rows are filled.
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Flattens each loaded scheme into a map. It holds scalar display fields, joined-ready string
     * lists for the grid, and SimpleMemberDto collections that createBillSheet uses for the
     * export.
     */
    private List<Map<String, Object>> buildCentralSchemeEntity(Map<Object, DynamicObject> dynamicObjects) {
        List<Map<String, Object>> centralSchemes = new ArrayList<>(10);
        for (DynamicObject object : dynamicObjects.values()) {
            Map<String, Object> centralScheme = new HashMap<>(16);
            centralScheme.put("id", object.getLong("id"));
            centralScheme.put("number", object.getString("number"));
            centralScheme.put("name", object.getString("name"));
            centralScheme.put("entitynumber", object.getString("entitynumber.number"));
            centralScheme.put("entityname", object.getString("entitynumber.name"));
            centralScheme.put(CREATER, object.getString("creater.name"));
            centralScheme.put(CREATEDATE, object.getDate(CREATEDATE));
            centralScheme.put(MODIFIDATE, object.getDate(MODIFIDATE));
            centralScheme.put(MODIFIER, object.getString(MODIFIER + ".name"));
            centralScheme.put(STATUS, object.getBoolean("status"));
            // 业务组织范围
            centralScheme.put("bizrangenumber", object.getString("bizrange.number"));
            centralScheme.put(BIZRANGE, object.getString("bizrange.name"));
            // 体系
            centralScheme.put(MODEL, object.getLong("model.id"));

            // 根据表把对应数据解析出合适的存储形式：科目；范围；数组
            DynamicObjectCollection entryEntity1 = object.getDynamicObjectCollection("entryentity1");
            List<String> accountSet = new ArrayList<>(16);
            List<SimpleMemberDto> accountMember = new ArrayList<>(16);
            if (entryEntity1 != null && entryEntity1.size() > 0) {
                for (DynamicObject entryRow : entryEntity1) {
                    SimpleMemberDto member = new SimpleMemberDto();
                    member.setId(entryRow.getLong("accountnumber.id"));
                    member.setNumber(entryRow.getString("accountnumber.number"));
                    member.setName(entryRow.getString("accountnumber.name"));
                    // The stored scope integer is mapped to a RangeEnum, whose name is used in the
                    // display string and in the export.
                    member.setRange(RangeEnum.getRangeByVal(entryRow.getInt("accountscope")));
                    accountMember.add(member);
                    accountSet.add(entryRow.getString("accountnumber.name")
                        + "_" + RangeEnum.getRangeByVal(entryRow.getInt("accountscope")).getName());
                }
            }

            // 审批人员只取第一行有审批人员的归口主体
            List<String> approver = new ArrayList<>(16);
            Set<SimpleMemberDto> approverMembers = new HashSet<>(16);
            String collectEntityNumber = null;
            String collectEntityName = null;
            // Each row of entryentity2 is one entity member. The approvers and the collect
            // organisation are also read from these rows.
            DynamicObjectCollection entryentity2 = object.getDynamicObjectCollection("entryentity2");
            List<String> orgSet = new ArrayList<>(16);
            List<SimpleMemberDto> orgMember = new ArrayList<>(16);
            if (entryentity2 != null && entryentity2.size() > 0) {
                for (DynamicObject entryRow : entryentity2) {
                    SimpleMemberDto member = new SimpleMemberDto();
                    member.setId(entryRow.getLong("entitynumber1.id"));
                    member.setNumber(entryRow.getString("entitynumber1.number"));
                    member.setName(entryRow.getString("entitynumber1.name"));
                    member.setRange(RangeEnum.getRangeByVal(entryRow.getInt("orgscope")));
                    orgMember.add(member);
                    // Unlike the account strings, the entity name and range name are joined here
                    // with no separator, for example "Org" and "R" become "OrgR".
                    orgSet.add(entryRow.getString("entitynumber1.name")
                        + RangeEnum.getRangeByVal(entryRow.getInt("orgscope")).getName());
                    // 尚未取到审批人员时解析当前行的审批人员
                    if (approver.size() == 0) {
                        // 审批人员
                        DynamicObjectCollection dynamicObjectCollection = entryRow.getDynamicObjectCollection("checker");
                        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
                            for (DynamicObject checkerObject : dynamicObjectCollection) {
                                SimpleMemberDto userDto = new SimpleMemberDto();
                                // The DTO id is the checker row's primary key, while the number
                                // and name are read through FBasedataId.
                                userDto.setId((Long)checkerObject.getPkValue());
                                userDto.setNumber(checkerObject.getString("FBasedataId.number"));
                                userDto.setName(checkerObject.getString("FBasedataId.name"));
                                approverMembers.add(userDto);
                                approver.add(checkerObject.getString("FBasedataId.name"));
                            }
                        }
                    }
                    // 汇总组织只取第一行
                    if (collectEntityNumber == null) {
                        DynamicObject collectOrgObject = entryRow.getDynamicObject("collectorg");
                        collectEntityNumber = collectOrgObject.getString("number");
                        collectEntityName = collectOrgObject.getString("name");
                    }
                }
            }
            // 科目
            centralScheme.put("accounts", accountSet);
            // The string lists go to the grid and the DTO collections go to the export, and both
            // keep the same entry order for accounts and entities.
            centralScheme.put("accountMembers", accountMember);
            // 审批组织，按单据体顺序保存
            centralScheme.put("entities", orgSet);
            centralScheme.put("entityMembers", orgMember);
            // 审批人员
            centralScheme.put("approvers", approver);
            centralScheme.put("approverMembers", approverMembers);
            // 汇总组织
            centralScheme.put(COLLECTENTITY_NUMBER, collectEntityNumber);
            centralScheme.put(COLLECTENTITY_NAME, collectEntityName);
            centralSchemes.add(centralScheme);
        }
        return centralSchemes;
    }

    private void modelChanged(Long modelId) {
        // The id is cached first so openSchemeEditPage can find it. The selection is then saved so
        // initModel can restore it next time, and only then is the grid reloaded.
        this.getPageCache().put(MODEL, modelId.toString());
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        refreshEntry();
    }

    /**
     * 设置体系F7的过滤，当前已选体系始终可选
     */
    private void setModelFilter() {
        // 已选体系放过滤
        QFilter modelFilter = new QFilter("id", "=", getModelId());
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(MODEL);
        // The app id "bgm" is set on the show parameter before ModelUtil.getModelFilter reads this
        // view.
        this.getView().getFormShowParameter().setAppId("bgm");
        List<QFilter> modelFilters = ModelUtil.getModelFilter(this.getView());
        List<QFilter> filters = new ArrayList<>(modelFilters.size());
        for (QFilter filter : modelFilters) {
            // QFilter.or changes the filter object it is called on, and that same object is added
            // to the list set on the control.
            filter.or(modelFilter);
            filters.add(filter);
        }
        basedataEdit.setQFilters(filters);
    }

    @Override
    public Long getModelId() {
        // Reads the id of the model field and turns both null and 0 into 0L, so callers can test
        // for a missing model with a single comparison to 0.
        Long modelId = (Long)this.getValue(MODEL, "id");
        if (modelId == null || modelId == 0L) {
            return 0L;
        } else {
            return modelId;
        }
    }
}
