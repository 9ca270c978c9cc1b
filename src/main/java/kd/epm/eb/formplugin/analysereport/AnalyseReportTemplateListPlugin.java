/*
 * Runs the list page of analysis report templates for one selected model. Each toolbar action
 * first requires a model, then reads the checked rows of the list control and either opens a form,
 * changes stored templates or asks for confirmation. Forms opened here carry a close callback
 * tagged with the button key, and closedCallBack and confirmCallBack use that key to pick the
 * follow-up step, such as opening a new template in the web office editor or saving share users.
 * The chosen model is held in the page's model field, remembered per user, and added as a filter
 * to every list query, so only that model's templates are listed. Share users pass through the
 * page's shareusers field: a picker or a share scheme fills it, and shareOperation copies it onto
 * the selected templates.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.ARptExportService;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.business.quote.QuoteDelete;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseTmpCopy;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * Listens to list filter events to limit rows to the current model, and to the opening of the
 * shareusers picker so the picker's result comes back under the share-range key.
 */
public class AnalyseReportTemplateListPlugin extends AbstractListPlugin implements SetFilterListener, BeforeF7SelectListener {

    /**
     * Key of the model field; the same text is the list column filtered in refresh and setFilter
     * and the custom parameter handed to child forms.
     */
    private static final String MODEL="model";

    //【新增】
    private static final String BTN_ADD = "btn_add";

    //【复制】
    private static final String BTN_COPY = "btn_copy";

    //【启用】
    private static final String BTN_ENABLE = "btn_enable";

    //【禁用】
    private static final String BTN_DISABLE = "btn_disable";

    //【删除】
    private static final String BTN_DELETE = "btn_delete";

    // 刷新
    private static final String BTN_REFRESH = "btn_refresh";

    // 报表变量设置
    private static final String BTN_VARIABLESET = "btn_variableset";

    //【分享方案】
    private static final String BTN_SHARE_SCHEME = "btn_sharescheme";

    //【设置分享范围】
    private static final String BTN_SHARE_RANGE = "btn_sharerange";

    //【导入】
    private static final String BTN_IMPORT = "btn_import";

    //【导入】日志
    private static final String BTN_IMPORT_LOG = "btn_importlog";

    //【导出】
    private static final String BTN_EXPORT = "btn_export";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // Lets setFilter add the model condition whenever the list builds its query.
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("toolbarap"); //工具栏点击
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);  // 点击超链接
        // Hooks beforeF7Select for the shareusers field, where the picker is tagged with the
        // share-range callback key.
        this.addF7SelectListener(this, "shareusers");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model this user last chose, which propertyChanged saves; 0 means nothing
        // was saved and the field stays empty.
        long userSelectModelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (userSelectModelId != 0) {
            this.getModel().setValue(MODEL, userSelectModelId);
        }
        BasedataEdit model = this.getControl(MODEL);
        // Limits the models offered in the model picker to those allowed by the ModelUtil filter
        // for this view.
        model.setQFilters(ModelUtil.getModelFilter(this.getView()));
    }

    /**
     * 根据id获取模板
     * @param pkId id
     * @return AnalyseReportTemplate
     */
    private AnalyseReportTemplate getTempData(Long pkId){
        // Returns null after showing a tip when the id has no template; showTemplateEdit treats
        // null as a no-op, so clicking a row whose template is gone only shows the tip.
        AnalyseReportTemplate rptObj = AnalyseRptTemplateService.getTempData(pkId);
        if(rptObj == null){
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "AnalyseReportTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return rptObj;
    }

    /**
     * 超链接单击事件
     * @param arg HyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg){
        super.hyperLinkClick(arg);
        if(arg.getFieldName().equals("number")){
            // The focused row is the one whose number link was clicked, so its key selects the
            // template to open.
            BillList control = this.getControl("billlistap");
            //打开模板页面
            showTemplateEdit(getTempData((Long) control.getFocusRowPkId()), false );
        }
    }

    /**
     * 绑定按钮事件
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Without a selected model getModelId returns 0 and every toolbar button is ignored
        // silently, since each action below is scoped to a model.
        if(this.getModelId() == 0L){
            return;
        }
        switch(key){
            case BTN_ADD://新增
                addNew(key);
                break;
            case BTN_COPY://复制
                copyOne();
                break;
            case BTN_ENABLE: //启用
            // Both keys share changeStatus, which derives the stored status value from the key.
            case BTN_DISABLE: //禁用
                changeStatus(key);
                break;
            case BTN_DELETE: //删除
                beforeDelete(key);
                break;
            case BTN_REFRESH: // 刷新
                refresh(getModelId());
                break;
            case BTN_VARIABLESET: //报表变量设置
                openVariableSetPage(key);
                break;
            case BTN_SHARE_SCHEME: //分享方案
                openShareSchemeListPage(key);
                break;
            case BTN_SHARE_RANGE: //设置分享范围
                selectShareUsers();
                break;
            case BTN_IMPORT: //导入
                importTemplate();
                break;
            case BTN_EXPORT: //导出
                export();
                break;
            case BTN_IMPORT_LOG: //导入日志
                importTemplateLog();
                break;
            default: break;
        }
    }

    /**
     * 模板导入
     */
    private void importTemplate(){
        // The close callback tagged btn_import makes closedCallBack reload the list once the
        // import page closes, whether or not it returns data.
        AnalyseReportUtil.getInstance().openImportPage(this.getView(), true, this.getModelId(),
                0L, new CloseCallBack(this, BTN_IMPORT));
    }

    /**
     * 模板导入日志
     */
    private void importTemplateLog(){
        ListShowParameter parameter = new ListShowParameter();
        // The page id embeds the model id, so each model gets its own log tab and reopening for
        // the same model reuses the same id.
        parameter.setPageId(this.getView().getPageId()+"_importlog_"+this.getModelId());
        parameter.setBillFormId("eb_analysetempimportlog");
        parameter.setCustomParam("model",this.getModelId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 模板导出
     */
    private void export(){
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if(isEmpty(selectRowPkIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请选中数据。","AnalyseReportTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Exports all checked templates of the current model in one call; the log entry records
        // success once exportTemp returns.
        ARptExportService.getInstance().exportTemp(this.getView(), this.getModelId(), selectRowPkIds);
        writeLog("export",
                new MultiLangEnumBridge("导出", "AnalyseReportTemplateListPlugin_18", "epm-eb-formplugin"),
                new MultiLangEnumBridge("导出成功", "AnalyseReportTemplateListPlugin_19", "epm-eb-formplugin"));
    }

    /**
     * 新增
     * @param key btn_add
     */
    private void addNew(String key){
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId","eb_analysereporttemplate");
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        // The add form's return data is an AnalyseReportTemplate; closedCallBack gives it a new id
        // and opens the editor, so nothing is saved here.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("model",getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 模板复制
     */
    private void copyOne(){
        List<Long> selectRowPkIds = getSelectRowPkIds();
        // Copying works from the list control inside copyTempData; this check only stops an empty
        // selection.
        if(selectRowPkIds.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选中数据。", "AnalyseReportTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //数据复制
        copyTempData(selectRowPkIds);
        // Reloads so the copies show up and the old selection is cleared.
        refresh(getModelId());
    }

    /**
     * 修改状态
     * @param key btn_enable/btn_disable
     */
    private void changeStatus(String key){
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if(selectRowPkIds.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选中数据。", "AnalyseReportTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Status is stored as a character, '1' for enabled and '0' for disabled; beforeDelete
        // refuses any row whose status is '1'.
        char enable = key.equals(BTN_ENABLE) ? '1' : '0';
        List<String> numbers = new ArrayList<>(16);
        // Loads only status and number for the checked rows; ids that no longer exist are absent
        // from the result.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_analysereporttemplate", "status,number",
                new QFilter[]{new QFilter("id", "in", selectRowPkIds)});
        for(DynamicObject object : load){
            object.set("status", enable);
            numbers.add(object.getString("number"));
        }
        // Skips the save when none of the selected ids were found, although the success tip is
        // still shown.
        if(load.length > 0){
            SaveServiceHelper.save(load);
        }

        // opName is the loaded text used in the tip and log, while the bridge holds the same
        // resource key and default text; both go to addObjOpLog.
        String opName; MultiLangEnumBridge opNameBridge;
        if(enable == '1'){
            opName = ResManager.loadKDString("启用", "AnalyseReportTemplateListPlugin_15", "epm-eb-formplugin", new Object[0]);
            opNameBridge = new MultiLangEnumBridge("启用", "AnalyseReportTemplateListPlugin_15", "epm-eb-formplugin");
        } else{
            opName = ResManager.loadKDString("禁用", "AnalyseReportTemplateListPlugin_16", "epm-eb-formplugin", new Object[0]);
            opNameBridge = new MultiLangEnumBridge("禁用", "AnalyseReportTemplateListPlugin_16", "epm-eb-formplugin");
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("%s成功。", "AnalyseReportTemplateListPlugin_2",
                "epm-eb-formplugin", new Object[]{opName}));
        this.addObjOpLog(opName, opNameBridge, numbers);
        refresh(getModelId());
    }

    /**
     * 删除前事件
     * @param key btn_delete
     */
    private void beforeDelete(String key){
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if(selectRowPkIds.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "AnalyseReportTemplateListPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        //判断模板是否已启用
        QFBuilder qf = new QFBuilder("id", "in", selectRowPkIds);
        // Combined with the id condition this finds enabled templates within the selection; a
        // single enabled one blocks the whole delete.
        qf.add("status", "=", "1");
        if(QueryServiceHelper.exists("eb_analysereporttemplate", qf.toArrays())){
            this.getView().showTipNotification(ResManager.loadKDString( "所选数据存在启用模板，请重新选择。", "AnalyseReportTemplateListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //判断是否存在报告
        DynamicObjectCollection reports = QueryServiceHelper.query("eb_analysereport",
                "rpttemp.name", new QFilter("rpttemp.id", "in", selectRowPkIds).toArray());
        if(reports.size() > 0){
            Set<String> collect = reports.stream().map(r -> r.getString("rpttemp.name"))
                    .collect(Collectors.toSet());
            this.getView().showTipNotification(ResManager.loadResFormat("模板：%1已存在报告，不允许删除。",
                    "AnalyseReportTemplateListPlugin_10", "epm-eb-formplugin", String.join("、", collect)));
            return;
        }

        // Deletion waits for the Yes answer; the callback id btn_delete leads confirmCallBack to
        // deleteRows.
        this.getView().showConfirm(ResManager.loadKDString("是否要删除所选数据？", "AnalyseReportTemplateListPlugin_4",
                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(key));
    }

    /**
     * 删除数据
     */
    private void deleteRows(){

        // Reads the selection again at confirmation time, so it acts on the rows still checked
        // when Yes is clicked.
        List<Long> selectRowPkIds = getSelectRowPkIds();
        QFBuilder qf = new QFBuilder("id", "in", selectRowPkIds);
        // Numbers are captured before anything is deleted because the operation log at the end
        // needs them.
        List<String> tempNumbers = QueryServiceHelper.query("eb_analysereporttemplate", "number", qf.toArrays()).stream()
                .map(obj -> obj.getString("number")).collect(Collectors.toList());

        //删除附件数据
        AttachmentHelper.deleteAttachmentData(new QFilter("finterid", "in", Long2Str(selectRowPkIds)));

        // Dependent data goes in this order: variable selections pointing at the templates, the
        // templates themselves, member quote records, then per-user variable values keyed by the
        // same ids.
        DeleteServiceHelper.delete("eb_analysevarsel", new QFilter[]{new QFilter("rpttemp.id", "in", selectRowPkIds)});

        DeleteServiceHelper.delete("eb_analysereporttemplate", qf.toArray());
        QuoteDelete.get().delete(MemberQuoteResourceEnum.RPTTEMPLATE.getType(), selectRowPkIds);

        AnalyseRptTmpUtil.getInstance().delVarValUserRecord(selectRowPkIds);

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyseReportTemplateListPlugin_5",
                "epm-eb-formplugin", new Object[0]));
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "AnalyseReportTemplateListPlugin_14", "epm-eb-formplugin");
        this.addObjOpLog(ResManager.loadKDString("删除", "AnalyseReportTemplateListPlugin_14",
                "epm-eb-formplugin", new Object[0]), opNameBridge, tempNumbers);
        refresh(getModelId());
    }

    /**
     * Turns ids into their decimal text and drops duplicates; for [101, 101, 202] the result is
     * {"101", "202"}.
     */
    private Set<String> Long2Str(List<Long> selectRowPkIds){
        Set<String> returns = new HashSet<>(16);
        selectRowPkIds.forEach(e -> returns.add(e.toString()));
        return returns;
    }

    /**
     * 确认删除弹框
     * @param evt MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        // Only Yes continues. Only the delete confirm is acted on.
        if(result != MessageBoxResult.Yes){
            return;
        }
        String callBackId = evt.getCallBackId();
        if(BTN_DELETE.equals(callBackId)){
            deleteRows();
        }
    }

    /**
     * 选择分享用户，选择分享方案回调
     * @param evt ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The import reload runs before the null check, so the list refreshes even when the import
        // page closes without data.
        if(BTN_IMPORT.equals(actionId)){
            refresh(getModelId());
        }
        Object returnData = evt.getReturnData();
        if(returnData == null){
            return;
        }
        if(BTN_ADD.equals(actionId)){
            ((AnalyseReportTemplate)returnData).setId(DBServiceHelper.genGlobalLongId());
            showTemplateEdit(returnData, true);
        }else if(BTN_SHARE_SCHEME.equals(actionId)){
            // A share scheme supplies its user rows; their ids replace the shareusers value, then
            // shareOperation writes them to the selected templates.
            DynamicObject object = (DynamicObject)returnData;
            DynamicObjectCollection user = object.getDynamicObjectCollection("user");
            Object[] ids = user.stream().map(d -> d.getLong("fbasedataid.id")).toArray();
            this.getModel().setValue("shareusers", ids);
            shareOperation();
        } else if(BTN_SHARE_RANGE.equals(actionId)){
            //数据分享属性
            ListSelectedRowCollection data = (ListSelectedRowCollection)returnData;
            // An empty picker result leaves the field and the stored templates unchanged.
            if((data.size()) == 0){
                return;
            }
            Object[] ids = data.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            this.getModel().setValue("shareusers", ids);
            shareOperation();
        }
    }

    /**
     * 报表模板编辑
     * @param returnData 模板数据
     * @param isNew 是否为新增
     */
    private void showTemplateEdit(Object returnData, boolean isNew) {
        if(returnData == null){
            return;
        }
        // The editor receives the calling page id, the template serialized as JSON, an edit flag
        // of "1" and whether the template is new.
        Map<String,Object> paramMap = new HashMap<String,Object>(16);
        paramMap.put("pageID",this.getView().getPageId());
        paramMap.put("data", SerializationUtils.toJsonString(returnData));
        paramMap.put("edit", "1");
        paramMap.put("isnew", isNew);
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("eb_analyserpttempsetting");
        webOfficeBrowserParam.setParams(paramMap);
        webOfficeBrowserParam.setHideAddressBar(true);
        // The template editor is opened as a web office browser URL for eb_analyserpttempsetting
        // with the address bar hidden, not as a normal form.
        this.getView().openUrl(WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam));
    }

    /**
     * 数据刷新
     * @param evt 属性改变事件 PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String key = evt.getProperty().getName();
        // Only the first change entry is read; a cleared model gives null and the list reloads
        // with model id 0, while a chosen model is also saved as this user's choice for
        // afterCreateNewData.
        Object newValue = evt.getChangeSet()[0].getNewValue();
        if (MODEL.equals(key)) {
            long modelid = 0L;
            if(newValue != null){
                modelid = ((DynamicObject)newValue).getLong("id");
                UserSelectUtils.saveUserSelectModelId(this.getView(), modelid);
            }
            refresh(modelid);
        }
    }

    /**
     * Adds model = modelid to the list's filter parameters, drops the checked rows so later
     * actions cannot use rows from before the reload, then reloads.
     */
    private void refresh(Long modelid){
        BillList control = this.getControl("billlistap");
        control.getFilterParameter().getQFilters().add(new QFilter(MODEL, "=", modelid));
        control.clearSelection();
        control.refresh();
    }

    /**
     * 过滤数据
     * @param e SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if(e.getSource() instanceof BillList){
            // Every query the list builds is limited to the current model; with no model the
            // condition becomes model = 0, which getModelId returns for an empty field.
            e.getQFilters().add(new QFilter(MODEL, "=", getModelId()));
        }
    }

    /**
     * 模板变量设置
     * @param key btn_variableset
     */
    private void openVariableSetPage(String key){
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_analyserptvariablelist");
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("model",getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView parentView = this.getView().getParentView();
        IFormView mainView = this.getView().getMainView();
        // Without both a parent and a main view the variable list is simply shown as a new tab
        // with no fixed page id.
        if(parentView==null || mainView==null){
            this.getView().showForm(formShowParameter);
            return ;
        }
        // The page id joins the form id with the main view's page id, so one variable list tab
        // exists per main view and a second click activates it instead of opening another.
        String menuPageID = "eb_analyserptvariablelist"+mainView.getPageId();
        if(mainView.getView(menuPageID) != null){
            IFormView childFormView = mainView.getView(menuPageID);
            childFormView.activate();//定位子页面
            this.getView().sendFormAction(childFormView);
        }else {
            formShowParameter.setPageId(menuPageID);
            // A new tab is opened from the parent view's page, and sendFormAction is called on the
            // view that received the show request.
            IFormView appPageView  = this.getView().getView(parentView.getPageId());
            appPageView.showForm(formShowParameter);
            this.getView().sendFormAction(appPageView);
        }
    }

    @Override
    public Long getModelId() {
        // Reads this page's model field; 0 stands for no model and is what itemClick checks before
        // any action.
        Object value = this.getModel().getValue(MODEL);
        if(value == null){
            return 0L;
        }
        return ((DynamicObject)value).getLong("id");
    }

    /**
     * 获取选中行主键
     * @return List<Long>
     */
    private List<Long> getSelectRowPkIds(){
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        // Casts each primary key to Long, keeping the order of the selection collection.
        return selectedRows.stream().map(s -> (Long)s.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    /**
     * 复制分析报表模板数据
     */
    private void copyTempData(List<Long> selectRowPkIds) {
        // copyData works from the list control itself, so the ids passed here only decide whether
        // anything is copied.
        if(selectRowPkIds==null || selectRowPkIds.size() ==0){
            return;
        }

        BillList list = (BillList) this.getControl("billlistap");
        //封装复制业务参数
        Map<String, String > paras = new HashMap<>(16);
        paras.put("model",getModelId().toString());
        paras.put("formId","eb_analysereporttemplate");

        //复制调出复制
        new AnalyseTmpCopy().copyData(list, paras);

        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("复制", "AnalyseReportTemplateListPlugin_12", "epm-eb-formplugin");
        // The numbers logged are whatever copyData leaves in paras under cloneObjNumbers; this
        // method itself sets only model and formId, both as strings.
        this.addObjOpLog(ResManager.loadKDString("复制", "AnalyseReportTemplateListPlugin_12",
                "epm-eb-formplugin", new Object[0]), opNameBridge, paras.get("cloneObjNumbers"));
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalyseReportTemplateListPlugin_6",
                "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 分享方案
     * @param key 按钮key
     */
    private void openShareSchemeListPage(String key) {
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_rptshareschemelist");
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The btn_sharescheme callback hands the chosen scheme object to closedCallBack, which
        // reads its user rows.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置分享范围
     */
    private void selectShareUsers() {
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if(selectRowPkIds.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "AnalyseReportTemplateListPlugin_9",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // With one template its current share users are preloaded so the picker starts from them;
        // with several the field is emptied, because shareOperation then merges new users into
        // each template's own list.
        if(selectRowPkIds.size() == 1){
            Set<Long> userids = AnalyseRptTemplateService.queryShareUserIdsFromTemp(selectRowPkIds.get(0));
            this.getModel().setValue("shareusers",userids.toArray());
        } else{
            this.getModel().setValue("shareusers",null);
        }
        BasedataEdit shareusers = this.getControl("shareusers");
        // Opens the picker from code; its result arrives in closedCallBack under btn_sharerange,
        // which beforeF7Select sets.
        shareusers.click();
    }

    /**
     * 自定义F7界面
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if("shareusers".equals(name)){
            // Tagging the picker with the share-range key sends its return data to the branch that
            // saves share users.
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "btn_sharerange"));
        }
    }

    /**
     * 数据分享操作
     */
    private void shareOperation() {
        // 选中的报表模板
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_analysereporttemplate",
                "shareusers", new QFilter("id", "in", getSelectRowPkIds()).toArray());
        //分享的用户
        Set<Long> userids = ((DynamicObjectCollection)this.getModel().getValue("shareusers")).stream()
                .map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // Users chosen in the field replace a single template's share list but are added to each
        // list when several templates are selected. Example: template A shares with users {1, 2}
        // and {3} is chosen; with A alone it becomes {3}, with A and B selected A becomes {1, 2,
        // 3}.
        if(load != null && load.length > 0)
        {
            boolean isBat = load.length > 1;
            for (DynamicObject dy : load)
            {
                DynamicObjectCollection shareusers = dy.getDynamicObjectCollection("shareusers");
                Set<Long> newUserIds = new HashSet<>(userids);
                if(isBat){
                    //批量数据需合并
                    shareusers.forEach(row -> newUserIds.add(row.getLong("fbasedataid_id")));
                }
                // Rebuilding the collection from a set keeps each user once per template.
                shareusers.clear();
                for(Long userid : newUserIds){
                    shareusers.addNew().set("fbasedataid_id", userid);
                }
            }
            // All loaded templates are saved in one call after the loop.
            SaveServiceHelper.save(load);
        }
        // The success tip and the reload run even when no template was loaded.
        this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "AnalyseReportTemplateListPlugin_11",
                "epm-eb-formplugin", new Object[0]));
        refresh(getModelId());
    }

}
