/*
 * Drives a list page of dimension member mappings, all scoped to one model. afterCreateNewData
 * takes the model id from the user's saved selection or from the show parameters and caches it
 * under KEY_MODEL_ID. getModelId reads that id back, setFilter uses it to limit the list, and
 * propertyChanged rewrites it when the user switches model. Toolbar clicks go through itemClick to
 * add, edit, confirm-then-delete, import, Excel export, refresh and history. Delete, edit, export
 * and import compare the mapping's model against a union of three permission sets, with
 * strategic-budget and BG models let through. Child forms report back through closedCallBack,
 * which refreshes the list.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * desc: 维度成员映射列表插件, 包含了维度成员映射的增删改查
 */
public class DimMemberMappingListPlugin extends AbstractListPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener, CreateListDataProviderListener {

    /**
     * 菜单标识
     */
    // 新增
    private static final String ADDNEW = "tblnew";
    // 修改
    private static final String MODIFY = "tblmod";
    // 删除
    private static final String DEL = "tbldel";
    // 单据列表
    private static final String BILLLISTAP = "billlistap";
    // 行分录
    private static final String ENTRYENTITY = "entryentity";
    // 子分录
    private static final String SUBENTRYENTITY = "subentryentity";
    // 导入
    private static final String IMPORT = "import";
    // 刷新
    private static final String REFRESH = "tblrefresh";
    // 导出
    private static final String EXPORT = "export";
    // 历史
    private static final String HISTORY = "tblhistory";

    /**
     * Runs before the list builds its data. Registering this plugin here means
     * createListDataProvider is called when the bill list creates its provider.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Adds "model" as a custom control, so this plugin can handle that field on the list page.
        getView().addCustomControls("model"); // 模型名称条件
        BillList billList = getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(this); // 给列表注册创建数据提供器监听

    }

    /**
     * itemClick only receives clicks from the "toolbarap" toolbar once this listener is
     * registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 初始化数据后确定当前体系并刷新列表
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取userselect和formShowParameter中的模型id
        Long modelId = null;
        // If the list has a model field, the id comes from the user's saved selection and is
        // written into the field. Otherwise the page was opened with KEY_MODEL_ID among its custom
        // parameters.
        if (((FormDataModel) e.getSource()).getProperty("model") != null) {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            // With no selected model the method returns before anything is cached. getModelId then
            // falls back to the empty model field and yields 0, which blocks adding.
            if (!IDUtils.isNotNull(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMemberMappingListPlugin_32", "epm-eb-formplugin"));
                return;
            }
            // Setting the field here also fires propertyChanged, which caches the id and refreshes
            // the list.
            getModel().setValue("model", modelId);
        } else {
            modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }
        // Every later action reads this page cache entry first through getModelId, including the
        // list filter in setFilter.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // The business model column starts hidden. On refresh, setDTAndATVisible may set it again
        // according to the model's report type.
        if (this.getView().getControl("bussmodel") != null){
            ((ListColumn)this.getView().getControl("bussmodel")).setVisible(0);
        }
        // Refreshing re-runs setFilter, so the list shows only mappings of the model just cached.
        this.refreshData();
    }

    

    /**
     * 工具栏按钮：新增、修改、删除、导入、导出、刷新和历史
     *
     * @param evt 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each toolbar key maps to one action. Unknown keys fall through to default and do
        // nothing.
        String key = evt.getItemKey();
        switch (key) {
            case ADDNEW:
                // 判断是否有体系
                long modelId = getModelId();
                if (modelId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimMemberMappingListPlugin_0", "epm-eb-formplugin"));
                    break;
                }

                // Passes the model id to the new-mapping form as KEY_MODEL_ID, so the new record
                // belongs to the model shown in this list.
                Map<String, Object> params = new HashMap(16);
                params.put("KEY_MODEL_ID", modelId);
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("eb_dimmembermapping");// 维度映射表单id
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("维度成员映射新增", "DimMemberMappingListPlugin_1", "epm-eb-formplugin"));
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 以主页签打开
                // The "addnew" action id makes closedCallBack refresh the list when the
                // new-mapping tab closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                break;

            case MODIFY:
                BillList bl = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Editing needs exactly one selected row. The KDBizException stops the click and
                // shows its message, unlike the other branches, which show a tip and break.
                if (sRows.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择一行记录进行修改。", "DimMemberMappingListPlugin_33", "epm-eb-formplugin"));
                }
                // Reads the primary key of the single selected row and hands it to modify, which
                // runs the permission check before opening the form.
                Object pkId = ((BillList)this.getView().getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue();
                this.modify(pkId);
                break;

            // 删除映射
            case DEL:
                BillList billList = getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // 检查删除条件
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DimMemberMappingListPlugin_2"
                        , "epm-eb-formplugin"));
                    break;
                }
                // Nothing is deleted here. The rows are deleted in confirmCallBack, and only if
                // the user answers Yes to this "del" prompt.
                this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？", "DimMemberMappingListPlugin_34",
                        "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("del"));
                break;

            case IMPORT:
                openImportPage();
                break;

            case EXPORT:
                export();
                break;

            // 刷新列表
            case REFRESH:
                refreshData();
                break;

            case HISTORY:
                history();
                break;

            default:
                break;
        }
    }

    /**
     * 体系字段F7选择前设置过滤条件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the model field gets a filter. The F7 choices for it are set up by
        // PluginUtils.setModelFilter against the current view.
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    /**
     * 用户切换体系后刷新列表,
     * 并在pageCache中更新模型id, 避免动态切换出现错误
     *
     * @param e:事件源
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Compares the name ignoring case, so this branch runs for the property "model".
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = getModel().getValue("model");
            // When the field is cleared the cached id is cleared too. getModelId then reads the
            // empty field and returns 0, so the refreshed list filters on model 0.
            if (obj == null) {
                this.getPageCache().put("KEY_MODEL_ID", null);
            }
            // Stores the new id in the page cache before the refresh below, because setFilter
            // reads the cache during that refresh. The choice is also saved as the user's model
            // selection.
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

            }
            refreshData();
            
            // After the list refresh, the change event is passed on to the inherited
            // dealModelChanged4Bg handler.
            dealModelChanged4Bg(e);
        }

    }

    /**
     * Returns the model field value only when the page sits inside a parent view that is neither
     * "eb_dimmaterule" nor "eb_adddimmaterule". With no parent view, or inside those two forms, it
     * returns null and refreshData skips the column visibility step.
     */
    public DynamicObject getSelModel() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && !("eb_dimmaterule").equals(this.getView().getParentView().getEntityId())
                && !("eb_adddimmaterule").equals(this.getView().getParentView().getEntityId())) {
            Object obj = getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                return (DynamicObject) obj;
            }
        }

        return null;
    }


    protected void refreshData() {
        if (null != getSelModel()) {

            // Sets the business model column's visibility from the current model's report type
            // before the rows are reloaded.
            setDTAndATVisible();
        }
        BillList list = (BillList)getControl("billlistap");
        if (list != null) {
            // Clears the selection before reloading, so later toolbar actions do not act on rows
            // selected before the refresh.
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * 从pageCache或者体系字段获取模型id
     * @return
     */
    @Override
    public Long getModelId() {
        // Lookup order is the page cache first, then the model field, and 0 when neither has a
        // value. For example, after the user switches to model 123 the cache holds "123" and the
        // method returns 123L.
        Long modelId = 0L;
        String cachedModelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(cachedModelId)) {
            modelId = Long.valueOf(cachedModelId);
        } else if (getModel().getProperty("model") != null) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    /**
     * 子页面关闭回调
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles three close cases. The "addnew" action refreshes, return data "updata" refreshes
        // again, and return data "success" shows the import-success notice. These checks are
        // independent, so one close can trigger more than one.
        super.closedCallBack(e);
        String key = e.getActionId();
        if("addnew".equals(key)){
            this.refreshData();
        }

        //关闭界面前更新列表
        if(e.getReturnData()!=null&&e.getReturnData().equals("updata"))
        {
            this.refreshData();
        }

        if (e.getReturnData()!=null && e.getReturnData().equals("success")){
            // 导入成功提示
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "DimMemberMappingListPlugin_3"
                , "epm-eb-formplugin"));
        }
    }

    /**
     * 导出选中映射的分录数据
     */
    private void export(){
        // Export works on exactly one mapping. Selecting several rows or none only shows a tip.
        BillList billlist = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if(selectedRows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行导出。", "DimMemberMappingListPlugin_4","epm-eb-formplugin"));
            return ;
        }
        if(selectedRows.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条记录再进行导出。", "DimMemberMappingListPlugin_5","epm-eb-formplugin"));
            return ;
        }
        ListSelectedRow listSelectedRow=selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        String selectField="model,number,name,useassistdata,usemorebussdata,usemoreassistdata,assistmorebussdata,businessbasedata,dimnumber," +
                "entryentity.morebussdata," +
                "entryentity.biznumber,entryentity.dimmemnumber,entryentity.showbizmember,entryentity.range,entryentity.showdimmember,entryentity.biznumberext,entryentity.showbizmemberext,entryentity.budimmemnumber,entryentity.bushowdimmember," +
                "entryentity.iscontain,entryentity.remark";

        // Loads the selected mapping's head flags and entry rows in one query by primary key.
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_dimmembermapping",
                selectField,
                new QFilter[]{new QFilter("id","=",primaryKeyValue)});
        long id = ((DynamicObject)doc.get("model")).getLong("id");
        // Strategic-budget (BGMD) models skip the permission check. Any other model must be a BG
        // model or be in the user's permission union from isLimit.
        boolean bgmdModel = CommonUtils.isBgmdModel(id);
        if (!bgmdModel){
            if (!(ModelUtil.isBGModel(id) || isLimit(id))) {
                this.getView().showTipNotification(ResManager.loadKDString("没有该体系的权限。", "DimMemberMappingListPlugin_6","epm-eb-formplugin"));
                return ;
            }
        }
        DynamicObjectCollection docs = doc.getDynamicObjectCollection("entryentity");
        boolean useassistData=doc.getBoolean("useassistdata");
        boolean usemorebussdata=doc.getBoolean("usemorebussdata");
        boolean usemoreassistdata=doc.getBoolean("usemoreassistdata");
        // The three head flags decide which optional column groups the sheet contains. Each entry
        // row is laid out in the same order.
        String url = handleExportData(docs,useassistData,usemorebussdata,usemoreassistdata);
        // A null URL means there were no entries to export, so no download action is sent. The
        // export log below is still written.
        if(StringUtils.isNotEmpty(url)){
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }
        writeLog(EXPORT, new MultiLangEnumBridge("导出", "EbDimMemberMapListPlugin_51", "epm-eb-formplugin"),new MultiLangEnumBridge("导出成功", "DimMemberMappingListPlugin_35", "epm-eb-formplugin"));

    }

    /**
     * 删除Confirm回调
     * @param evt:确定删除事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the "del" confirmation with the result "Yes" deletes anything. Any other answer
        // just closes the box.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("del".equals(callBackId) && "Yes".equals(evt.getResultValue())) {
            this.delMapping();
        }

    }

    /**
     * 导出数据处理
     * @param docs:eb_dimmembermapping
     * @param useassistData:辅助业务是否勾选
     * @return
     */
    private String handleExportData(DynamicObjectCollection docs,boolean useassistData,boolean usemorebussdata,
                                    boolean usemoreassistdata){
        // With no entry rows, a tip is shown and no workbook is built. The caller then gets null.
        if(docs == null || docs.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据。", "DimMemberMappingListPlugin_14",
                "epm-eb-formplugin"));
            return null;
        }
        //创建工作簿
        XSSFWorkbook workBook = new XSSFWorkbook();
        // This left-aligned, vertically centred style is applied to the two hint rows and to the
        // header cells.
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        //创建sheet
        XSSFSheet xssfSheet = workBook.createSheet();
        // Column 0 is given a wide width of 10000, so the long hint texts in rows 0 and 1 fit. The
        // other columns get 5000 in the header loop.
        xssfSheet.setColumnWidth(0, 10000);


        //设置表头
        List<String> headerList = new ArrayList<>(16);

        // Column index used for the range drop-down. It is right only when the range column
        // exists: biz name at 0, biz code at 1, range at 2.
        int range = 2;

        // Headers must be added in exactly the order each data row is built below, because cells
        // are filled by list position. With no flags set the sheet has 9 columns. With all three
        // flags set it has 14.
        if (usemorebussdata) {
            headerList.add(ResManager.loadKDString("多类别业务基础资料名称", "DimMemberMappingListPlugin_36",
                    "epm-eb-formplugin"));
            headerList.add(ResManager.loadKDString("多类别业务基础资料编码*", "DimMemberMappingListPlugin_37",
                    "epm-eb-formplugin"));
        }

        headerList.add(ResManager.loadKDString("业务基础资料名称", "DimMemberMappingListPlugin_7",
            "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("业务基础资料编码*", "DimMemberMappingListPlugin_8",
            "epm-eb-formplugin"));
        // The range column appears only without multi-category business data. This is why the
        // drop-down below is guarded by the same flag.
        if (!usemorebussdata) {
            headerList.add(ResManager.loadKDString("范围", "DimMemberMappingListPlugin_47",
                    "epm-eb-formplugin"));
        }

            headerList.add(ResManager.loadKDString("实际数维度成员名称", "DimMemberMappingListPlugin_38",
                    "epm-eb-formplugin"));
            headerList.add(ResManager.loadKDString("实际数维度成员内码", "DimMemberMappingListPlugin_39",
                    "epm-eb-formplugin"));
            headerList.add(ResManager.loadKDString("预算数维度成员名称", "DimMemberMappingListPlugin_40",
                    "epm-eb-formplugin"));
            headerList.add(ResManager.loadKDString("预算数维度成员内码", "DimMemberMappingListPlugin_41",
                    "epm-eb-formplugin"));

        // The multi-category assist columns need both flags. With useassistData alone, only the
        // plain assist name and code columns are added.
        if (useassistData && usemoreassistdata) {
            headerList.add(ResManager.loadKDString("多类别辅助业务基础资料名称", "DimMappingImportUtils_7",
                            "epm-eb-formplugin"));
            headerList.add(ResManager.loadKDString("多类别辅助业务基础资料编码", "DimMappingImportUtils_8",
                            "epm-eb-formplugin"));
        }

        if (useassistData) {
            headerList.add(ResManager.loadKDString("辅助业务基础资料名称", "DimMemberMappingListPlugin_43",
                    "epm-eb-formplugin"));
            headerList.add(ResManager.loadKDString("辅助业务基础资料编码", "DimMemberMappingListPlugin_44",
                    "epm-eb-formplugin"));
        }
        headerList.add(ResManager.loadKDString("预实映射成员关系", "DimMemberMappingListPlugin_42",
            "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("备注", "DimMemberMappingListPlugin_51",
            "epm-eb-formplugin"));

        //设置前两行提示内容
        for(int i = 0; i < 2; i ++){
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            XSSFCell cell0 = headerRow1.createCell(0, CellType.STRING);
            if(i == 0){
                cell0.setCellValue(ResManager.loadKDString("维度成员映射 # eb_dimmembermapping",
                    "DimMemberMappingListPlugin_11", "epm-eb-formplugin"));
            }
            if(i == 1){
                cell0.setCellValue(ResManager.loadKDString("带*号的为必填项，不带*号的为非必填项。",
                    "DimMemberMappingListPlugin_12", "epm-eb-formplugin"));
            }
            cell0.setCellStyle(style);
        }
        //设置headRow
        XSSFRow headerRow1 = xssfSheet.createRow(2);
        // Widths are set from column i+1 onward, so column 0 keeps the wider width set earlier.
        for(int i = 0; i < headerList.size(); i++) {
            xssfSheet.setColumnWidth(i + 1, 5000);
            XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(style);

        }

        // The range column becomes a drop-down listing the name of every RangeMappingEnum
        // constant. The data cells below are written with the same names, so exported values match
        // the drop-down choices.
        if (!usemorebussdata) {
            //范围列设置为下拉框
            FileImportUtils fileImportUtils = FileImportUtils.getInstance();
            List<String> rangeStr = new ArrayList<>(RangeMappingEnum.values().length);
            for (RangeMappingEnum r : RangeMappingEnum.values()) {
                rangeStr.add(r.getName());
            }
            fileImportUtils.setColumnFormatAsCombo(xssfSheet, range, rangeStr.toArray(new String[0]));
        }
        //查询业务基础资料类别编码对应的名称
        Map<String, String> bizTypeMap = new HashMap<>(16);
        // Loads every registered mapping bill, because the filter "1" = 1 matches all rows, to map
        // a basedatafield code to its basename. A code with no registration gives a null name, and
        // POI writes a null string as a blank cell.
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("eb_registmappingbill",
                "basedatafield,basename",
                new QFilter[]{new QFilter("1", "=", 1)});
        for (DynamicObject bizType : bizTypes) {
            bizTypeMap.put(bizType.getString("basedatafield"), bizType.getString("basename"));
        }
        //设置数据，从表头行之后（索引3）开始设置
        for(int i = 0; i < docs.size(); i++){
            List<Object> row = new ArrayList<>(16);
            DynamicObject d = (DynamicObject)docs.get(i);

            if (usemorebussdata) {
                String bizTypeNumber = d.getString("morebussdata");
                row.add(bizTypeMap.get(bizTypeNumber));
                row.add(bizTypeNumber);
            }
            row.add(d.getString("showbizmember"));
            row.add(d.getString("biznumber"));
            if (!usemorebussdata) {
                // Turns the stored range value into its enum name through getRangeByVal. An empty
                // value stays an empty cell, so the following columns are not shifted.
                row.add(StringUtils.isEmpty(d.getString("range")) ? "" : RangeMappingEnum.getRangeByVal(d.getString("range")).getName());
            }

            row.add(d.getString("showdimmember"));
            row.add(d.getString("dimmemnumber"));
            row.add(d.getString("bushowdimmember"));
            row.add(d.getString("budimmemnumber"));

            if (useassistData && usemoreassistdata) {
                String bizTypeNumber = d.getString("assistmorebussdata");
                row.add(bizTypeMap.get(bizTypeNumber));
                row.add(bizTypeNumber);
            }

                if (useassistData){
                    row.add(d.getString("showbizmemberext"));
                    row.add(d.getString("biznumberext"));
                }

                // An iscontain value of "0" exports as the up-down (parent-child) structure, any
                // other non-blank value as the parallel structure, and a blank value as an empty
                // cell.
                if (StringUtils.isNotBlank(d.getString("iscontain"))){
                    if("0".equals(d.getString("iscontain"))){
                        row.add(ResManager.loadKDString("上下结构", "DimMemberMappingListPlugin_45",
                            "epm-eb-formplugin"));
                    }else {
                        row.add(ResManager.loadKDString("平行结构", "DimMemberMappingListPlugin_46",
                            "epm-eb-formplugin"));
                    }
                }else {
                    row.add("");
                }
                // Both branches add a cell, so every row has exactly as many cells as there are
                // headers.
                if (StringUtils.isNotBlank(d.getString("remark"))){
                    row.add(d.getString("remark"));
                }else {
                    row.add("");
                }

            //创建每一行
            XSSFRow xssfRow = xssfSheet.createRow(3 + i);
            // Every value in the row is a String or null, so the cast holds. Cells are created
            // left to right matching headerList.
            for(int j = 0; j < row.size(); j++) {
                XSSFCell cell = xssfRow.createCell(j);
                cell.setCellValue((String) row.get(j));
            }
        }
        String url;
        try {
            // Writes the workbook to a file and returns its download URL. An IOException is
            // wrapped as a system-error KDException.
            url = ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("维度成员映射-导出数据",
                "DimMemberMappingListPlugin_13","epm-eb-formplugin"));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
        return url;
    }

    /**
     * 根据选中删除映射
     */
    private void delMapping(){
        //准备映射id
        Set<Long> mappingIds = new HashSet<>(16);
        // Sorts the selected mappings into three groups: deletable, referenced by a dimension
        // match rule, and outside the user's model permissions. Each group collects codes for the
        // result message.
        Set<Object> delete = new HashSet<>(16);
        List<String> noDelNumber = new ArrayList<>(16);//无权删除映射
        List<String> DelNumber = new ArrayList<>(16);//删除成功映射
        List<String> noDelByMappingNumber = new ArrayList<>(16);
        Set<Long> queryId = new HashSet<>(16);
        String message = null;
        // 准备选中行
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        application = ApplicationTypeEnum.EB;
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        //拿到具有删除当前体系数据的所有模型数据集合
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);

        //有当前单据审批权限可删除该体系数据
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);

        //有当前单据审批权限可删除该体系数据,用户角色存在单据权限
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application,this.getView().getEntityId(), "47150e89000000ac");

        // Permission is the union of the user's limited models, the models with effective approval
        // permission on this list entity, and the models where the user's roles hold the given
        // permission item on this entity.
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        //查询当前体系下被维度匹配规则引用的映射id
        Set<Long> longs = queryDimrule(getModelId());
        // This empty object is created only to supply the entity type that
        // DeleteServiceHelper.delete needs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimmembermapping");
        // The list primary keys are cast to Long. Both the IN filter and the reference check rely
        // on Long ids.
        for (int i=0; i < primaryKeyValues.length; i++){
            queryId.add((Long) primaryKeyValues[i]);
        }
        Set<Long> bussModelIds = new HashSet<>();
        // The try-with-resources block closes the DataSet even if row handling throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mapping",
            "eb_dimmembermapping", "id,model,number,dimnumber,bussmodel", new QFilter[]{new QFilter("id", "in", queryId)}, null))
        {
            if (ds != null) {
                //返回需要删除的数据id
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long id = row.getLong("model");
                    // A row is allowed when its model is in the permission union, has report type
                    // "7" (see isBgmdModel), or is a BG model.
                    if (permIdSet.contains(id) || isBgmdModel(id) ||
                            ModelUtil.isBGModel(id)
                    ) {
                        // row.get("id") returns the boxed id, so contains matches the Long values
                        // gathered by queryDimrule.
                        if (!longs.contains(row.get("id"))){
                            delete.add(row.get("id"));
                            mappingIds.add(row.getLong("id"));
                            // Only mappings for the Entity dimension record their business model.
                            // Those business models get their lock cache reloaded after the
                            // delete.
                            if (SysDimensionEnum.Entity.getNumber().equals(row.getString("dimnumber"))){
                                bussModelIds.add(row.getLong("bussmodel"));
                            }
                            DelNumber.add(row.getString("number"));
                        }
                        else {
                            noDelByMappingNumber.add(row.getString("number"));
                        }
                    } else {
                        //无权删除
                        noDelNumber.add(row.getString("number"));
                    }
                }
            }
        }
        // Deletes all allowed ids in one call, clears the mapping cache for the same ids, reloads
        // the lock cache once per distinct business model, and writes one delete log.
        if (delete.size() != 0) {
            //删除
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            // 删除缓存
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            // 同步战略预算维度级取数缓存
            for (Long bussModelId : bussModelIds) {
                BgLockCacheServiceHelper.reloadCache(getModelId(), bussModelId);
            }
            writeLog("delete", new MultiLangEnumBridge("删除", "DimMemberMappingListPlugin_15",
                "epm-eb-formplugin"), new MultiLangEnumBridge("删除成功", "DimMemberMappingListPlugin_16"
                , "epm-eb-formplugin"));
        }
        // Joins the deleted codes with commas. For example, codes A and B give "A,B" in the
        // success text.
        if (DelNumber.size()!=0) {
            String row = null;
            for (String k : DelNumber) {
                if (row == null) {
                    row = k;
                } else {
                    row = row + "," + k;
                }
            }

            message = ResManager.loadResFormat("编码为“%1”删除成功。", "DimMemberMappingListPlugin_18", "epm-eb-formplugin",row);
        }
        // If some rows were deleted, the success text is placed into this failure message as %1.
        // The tip stays up for 5000 ms.
        if (noDelByMappingNumber.size()!=0){
            String row=null;
            for(String k:noDelByMappingNumber){
                if(row==null) {
                    row=k;
                }else {
                    row=row+","+k;
                }
            }
            if (message != null){

                message = ResManager.loadResFormat("“%1”编码为“%2”的数据删除失败，原因：该行已被维度匹配规则引用。",
                        "DimMemberMappingListPlugin_19", "epm-eb-formplugin",message,row);
            }else {

                message = ResManager.loadResFormat("编码为“%1”的数据删除失败，该行已被维度匹配规则引用。",
                        "DimMemberMappingListPlugin_27", "epm-eb-formplugin",row);
            }
            getView().showTipNotification(message,5000);

        }
        // This message can wrap the earlier one, which may already contain the referenced-row
        // failure, so a second, longer tip can follow the first.
        if (noDelNumber.size()!=0) {
            String row = null;

            //所有无权删除的编码
            for (String k : noDelNumber) {
                if (row == null) {
                    row = k;
                } else {
                    row = row + "," + k;
                }
            }
            if (message != null) {
                //存在有权删除编码
                message = ResManager.loadResFormat("“%1”编码为“%2”的数据删除失败，原因：您没有该条内体系的权限。", "DimMemberMappingListPlugin_20",
                        "epm-eb-formplugin", message, row);
            } else {
                message = ResManager.loadResFormat("编码为“%1”的数据删除失败，原因:没有该数据的体系权限。",
                    "DimMemberMappingListPlugin_21", "epm-eb-formplugin", row);
            }
            getView().showTipNotification(message,5000);
        }
        // The success notice appears only when no row failed for either reason.
        if (noDelNumber.size() == 0 && noDelByMappingNumber.size()==0) {
            //全部编码有权删除
            message = ResManager.loadKDString("删除成功", "DimMemberMappingListPlugin_16",
                "epm-eb-formplugin");
            getView().showSuccessNotification(message);
        }
        // Refreshes after the delete, which also clears the selection.
        this.refreshData();

    }



    /**
     * 单击超链接修改
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the platform from opening its default detail view. This plugin opens
        // its own edit form through modify instead.
        args.setCancel(true);  // 阻止跳转到默认的详情
        BillList bl = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection sRows = bl.getSelectedRows();
        // Takes the last row in the selection collection. For example, with rows a and b selected,
        // b is opened.
        Object pkId = ((BillList)this.getView().getControl("billlistap")).getSelectedRows().get(sRows.size() - 1).getPrimaryKeyValue();
        this.modify(pkId);
    }

    /**
     * 打开修改界面前的权限校验
     * @param pkId
     */
    private void modify(Object pkId) {
        //列表有体系字段时校验权限
        DynamicProperty modelProperty =  getModel().getDataEntityType().getProperty("model");
        // The permission check runs only when the list entity has a model property. Otherwise the
        // edit form opens directly in the else branch.
        if(modelProperty!=null){
            ApplicationTypeEnum application = ApplicationTypeEnum.EB;
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            //拿到用户有权限的体系集合
            Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
            //有当前单据审批权限的体系
            Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);

            //用户角色存在单据权限的体系
            Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, this.getView().getEntityId(), "47150e89000000ac");


            permIdSet.addAll(haspermids);
            permIdSet.addAll(perRoleids);

            // Reads the model of the clicked mapping itself. That model, the selected model
            // field's report type and the cached model id are then tested in that order.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimmembermapping", "model",
                new QFilter[]{new QFilter("id", "=", pkId)});
            if (!( permIdSet.contains(dynamicObject.getLong("model")) || isBgmdModel(model.getLong("id")) ||
                    ModelUtil.isBGModel(getModelId())
            )){
                //非建模管理员、超管、审批管理权限
                this.getView().showTipNotification(ResManager.loadKDString("你没有修改该条记录的权限。",
                    "DimMemberMappingListPlugin_22", "epm-eb-formplugin"));
            }else {
                // Opens the mapping form in EDIT status in a main tab. Its "close" callback is
                // handled by closedCallBack only through the return data values.
                Map<String, Object> openParameter = new HashMap(16);
                openParameter.put("formId", "eb_dimmembermapping");
                openParameter.put("pkId", String.valueOf(pkId));
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
                // 页面标识唯一
                IFormView parentView = this.getView().getParentView();
                if (null != parentView) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    // Builds the page id from the primary key, "DIMMEM" and the parent page id.
                    // Opening the same mapping again activates the existing tab instead of
                    // creating a second one.
                    String menuPageID = pkId + "DIMMEM" + parentView.getPageId();
                    IFormView childFormView = parentView.getView(menuPageID);
                    if (null != childFormView) {
                        childFormView.activate();
                        this.getView().sendFormAction(childFormView);
                    } else {
                        formShowParameter.setPageId(menuPageID);
                        this.getView().showForm(formShowParameter);
                    }
                }
            }
        }else {
            Map<String, Object> openParameter = new HashMap(16);
            openParameter.put("formId", "eb_dimmembermapping");
            openParameter.put("pkId", String.valueOf(pkId));
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            // 页面标识唯一
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                formShowParameter.setParentPageId(parentView.getPageId());
            }
            // Without a model field, an existing view is looked up by the page id the show
            // parameter already carries. If it is found it is activated, otherwise the form is
            // shown.
            IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
            if (null != childFormView) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Used by delMapping and modify together with ModelUtil.isBGModel. Export and import use
     * CommonUtils.isBgmdModel instead.
     */
    private boolean isBgmdModel(Long id) {
        DynamicObject modelObj = ModelUtils.getModel(id);
        String reporttype = modelObj.getString("reporttype");
        if (reporttype.equals("7")) {
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the main "billlistap" list is filtered. Other bill lists on the page keep their own
        // filters.
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            if (BILLLISTAP.equals(billList.getKey())) {
                // 维度成员映射列表

                e.getQFilters().add(new QFilter("model", "=", getModelId())
                        .and("isfreetype", "=", Boolean.FALSE)
                );
            }
        }
    }
    /**
     * Collects the ids of mappings referenced from subentries of the match rules for the given
     * model. It checks ten map fields: entity, account, year, currency and userdefined1 to
     * userdefined6. It returns an empty set when no rule references any mapping.
     */
    private  Set<Long>  queryDimrule(Long id){
        Set<Long> Dimmatarule=new HashSet<>(16);
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_dimmaterule", "subentryentity.entrydimsionmap," +
                "subentryentity.accountdimsionmap,subentryentity.yeardimsionmap,subentryentity.currencydimsionmap," +
                "subentryentity.userdefined1dimsionmap,subentryentity.userdefined2dimsionmap,subentryentity.userdefined3dimsionmap," +
                "subentryentity.userdefined4dimsionmap,subentryentity.userdefined5dimsionmap,subentryentity.userdefined6dimsionmap",
                new QFilter[]{new QFilter("model", "=", id)});
        for (DynamicObject dynamicObject : query) {
            // Subentries are reached through each rule's entryentity rows, and each map field is
            // read as a referenced object.
            DynamicObjectCollection entryentityCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentityCollection) {
                DynamicObjectCollection subentryentityCollection = entryentity.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentryentity : subentryentityCollection) {
                    if ((DynamicObject) subentryentity.get("entrydimsionmap") != null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("entrydimsionmap")).getLong("id"));
                    }
                    if ((DynamicObject) subentryentity.get("accountdimsionmap") != null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("accountdimsionmap")).getLong("id"));
                    }
                    if ((DynamicObject) subentryentity.get("yeardimsionmap") != null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("yeardimsionmap")).getLong("id"));
                    }
                    if ((DynamicObject) subentryentity.get("currencydimsionmap") != null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("currencydimsionmap")).getLong("id"));
                    }
                    // The six user-defined map fields follow the naming pattern "userdefined" + i
                    // + "dimsionmap" for i from 1 to 6.
                    for (int i=1;i<=6;i++){
                        if ((DynamicObject) subentryentity.get("userdefined"+i+"dimsionmap") != null){
                            Dimmatarule.add(((DynamicObject)subentryentity.get("userdefined"+i+"dimsionmap")).getLong("id"));
                        }
                    }
                }
            }
        }
        return Dimmatarule;
    }
    /**
     * 导入页面
     */
    private void openImportPage(){
        // Fills two maps from the selected mapping and returns early if the check fails. Both maps
        // are then serialized to Base64 strings and passed as custom parameters to the modal
        // import form.
        Map<String,String> importMessageMap = new HashMap<>(16);
        Map<List<String>,String> entryentityMap = new HashMap<>(16);
        if(!isSelectRowAndGetImportMessage(importMessageMap,entryentityMap)){
            return;
        }
        String serImportMessageMap = SerializationUtils.serializeToBase64(importMessageMap);
        String serEntryentityMap = SerializationUtils.serializeToBase64(entryentityMap);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimmappingimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("importMessageMap",serImportMessageMap);
        showParameter.setCustomParam("entryentityMap",serEntryentityMap);
        // When the import form closes with return data "success", closedCallBack shows the success
        // notice.
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验是否选择一条数据
     * @param importMessageMap:eb_dimmembermapping基本信息封装
     * @param entryentityMap:eb_dimmembermapping分录信息封装
     * @return
     */
    private boolean isSelectRowAndGetImportMessage(Map<String,String> importMessageMap,Map<List<String>,String> entryentityMap){
        BillList billlist = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Import needs exactly one selected mapping. Selecting several rows or none shows a tip
        // and returns false.
        if(selectedRows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行导入。", "DimMemberMappingListPlugin_23",
                "epm-eb-formplugin"));
            return false;
        }
        if(selectedRows.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个映射方案。",
                "DimMemberMappingListPlugin_24", "epm-eb-formplugin"));
            return false;
        }
        ListSelectedRow listSelectedRow=selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        try {
            String selectField = "model,number,name,useassistdata,bussmodel,businessbasedata,businessbasedataext,dimnumber," +
                    "entryentity.biznumber,entryentity.dimmemnumber,entryentity.biznumberext,usemorebussdata,usemoreassistdata,entryentity.assistmorebussdata";
            DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_dimmembermapping",
                    selectField,
                    new QFilter[]{new QFilter("id","=",primaryKeyValue)});
            // 校验导入权限
            long id = ((DynamicObject)doc.get("model")).getLong("id");
            // The model passes if it is in the user's permission union, is a strategic-budget
            // model, or is a BG model.
            if (!(isLimit(id) ||
                    CommonUtils.isBgmdModel(id) ||
                    ModelUtil.isBGModel(id)
            )) {
                this.getView().showTipNotification(ResManager.loadKDString("没有该体系的权限。", "DimMemberMappingListPlugin_6","epm-eb-formplugin"));
                return false;
            }
            // 业务模型
            Object bussmodel = doc.get("bussmodel");
            // "viewId" is added only when the business model's view entries include the mapping's
            // dimension and the model cache returns a non-zero view id. Otherwise the key is left
            // out.
            if (bussmodel != null) {
                // 从模型缓存获取对应维度的视图
                String busModelId = ((DynamicObject) bussmodel).getString("id");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(busModelId, "eb_businessmodel");
                DynamicObjectCollection viewentry = dynamicObject.getDynamicObjectCollection("viewentry");
                for (DynamicObject object : viewentry) {
                    DynamicObject dimension = object.getDynamicObject("dimension");
                    if (dimension == null) continue;
                    String dimNumber = dimension.getString("number");
                    // 匹配到对应维度
                    if (StringUtils.equals(dimNumber, doc.getString("dimnumber"))) {
                        // The model cache resolves the view id for this business model and
                        // dimension number.
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(id);
                        Long viewId = modelCache.getViewByBusModelAndDimNumber(IDUtils.toLong(busModelId), dimNumber);
                        if (null == viewId || 0L == viewId) {
                            break;
                        }
                        importMessageMap.put("viewId", String.valueOf(viewId));
                        break;
                    }
                }
            }
            // The head information is passed as strings, because the map is typed String to
            // String.
            importMessageMap.put("modelNumber", ((DynamicObject)doc.get("model")).getString("shownumber"));
            importMessageMap.put("modelId", ((DynamicObject)doc.get("model")).getString("id"));
            importMessageMap.put("busModelId",doc.getString("bussmodel.id"));
            importMessageMap.put("number",doc.getString("number"));
            importMessageMap.put("name",doc.getString("name"));
            importMessageMap.put("businessbasedata",doc.getString("businessbasedata"));
            importMessageMap.put("dimnumber",doc.getString("dimnumber"));
            importMessageMap.put("primaryKeyValue",primaryKeyValue.toString());
            importMessageMap.put("businessbasedataext",doc.getString("businessbasedataext"));
            importMessageMap.put("useassistdata",doc.getString("useassistdata"));
            importMessageMap.put("usemorebussdata",doc.getString("usemorebussdata"));
            importMessageMap.put("usemoreassistdata",doc.getString("usemoreassistdata"));
            DynamicObjectCollection docs = doc.getDynamicObjectCollection("entryentity");
            // Each key is the pair [biznumber, biznumberext] and maps to dimmemnumber. If two
            // entries share the same pair, the later one overwrites the earlier.
            for(DynamicObject doj:docs){
                List<String> bizList = new ArrayList<>(16);
                bizList.add(doj.getString("biznumber"));
                bizList.add(doj.getString("biznumberext"));
                entryentityMap.put(bizList,doj.getString("dimmemnumber"));
            }
            return true;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
    /*
    判断是否有体系权限
     */
    public boolean isLimit(Long id){
        // Returns true only when the id is in the union of the user's limited models, the models
        // with approval permission on this entity, and the role-granted models. delMapping and
        // modify build the same union.
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        application = ApplicationTypeEnum.EB;
        //模型管理员
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        //有当前单据审批权限的体系
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);
        //用户角色存在单据权限的体系
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application,this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        if(!permIdSet.contains(id)){
            return false;
        }
        return true;
    }

    /**
     * 维度成员映射->历史
     */
    public void history() {
        BillList billList = this.getView().getControl(BILLLISTAP);

        // History uses the focused row, not the selected rows. With no list or no focused row,
        // only a tip is shown.
        if (null == billList || billList.getFocusRowPkId() == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择一条映射关系记录。", "DimMemberMappingListPlugin_26", "epm-eb-formplugin"));
            return;
        }

        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(billList.getFocusRowPkId(), "eb_dimmembermapping");

        if (mapping != null ) {
            // Passes the mapping id, the model object, the business base data and the dimension
            // number to the history list form.
            Map<String, Object> params = new HashMap<>(16);
            params.put("MAPPING_ID", mapping.getString("id"));
            params.put("MODEL", mapping.getDynamicObject("model"));
            params.put("BUSINESSDATABASE", mapping.getString("businessbasedata"));
            params.put("DIMENSION", mapping.getString("dimnumber"));

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_dimmemberhistorylist");
            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("预算成员映射记录", "DimMemberMappingListPlugin_25", "epm-eb-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(parameter);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        //体系字段替换为支持模糊搜索的控件
        String key = e.getKey();
        // Replaces the model field with a base data editor that supports fuzzy search. Registering
        // this plugin on it sends F7 selection to beforeF7Select and search results to handleData.
        if ("model".equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    /**
     * Lets the shared fuzzy-search helper rewrite the search results shown for the model field.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        //重写模糊搜索结果
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    private void setDTAndATVisible(){
        // Reads the report type of the current model to decide whether the business model column
        // is shown.
        DynamicObject model = ModelUtils.getModel(getModelId());
        String reportType = model.getString("reporttype");

        // When the page was opened with a bussmodel parameter, the column is left as it is.
        Long bussmodel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bussmodel"));
        //未传入业务模型参数时, 按体系类型控制业务模型列的显示
        if (IDUtils.isEmptyLong(bussmodel)) {
            //固定列表
            if (this.getView().getControl("bussmodel") != null) {

                //战略预算体系才显示业务模型列
                if (ApplicationTypeEnum.isBGMD(reportType)) {
                    ((ListColumn) this.getView().getControl("bussmodel")).setVisible(11);
                } else {
                    ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);
                }
            } else {//动态列表
                // In a dynamic list the column is found by its list field key "bussmodel.name"
                // among the shown columns.
                BillList list = getControl("billlistap");
                IListColumn column = list.getShowListColumns().stream()
                    .filter(item -> "bussmodel.name".equals(item.getListFieldKey()))
                    .findFirst().get();
                if (ApplicationTypeEnum.isBGMD(reportType)) {
                    column.setVisible(11);
                } else {
                    column.setVisible(0);
                }
            }
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {

        // getData passes the requested page window (start, limit) to the standard provider and
        // returns its rows as they are.
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                return allRows;
            }

        });
    }


    /**
     * Returns "model" as the key of the list's model field.
     */
    public String getModelFieldKey() {
        return "model";
    }

    /**
     * 隐藏列：按体系类型隐藏业务模型名称
     * @param colsToHide
     */
    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        // Adds the business model name column to the hidden set according to the current model's
        // type. getModelId may be 0 when no model is chosen.
        super.addColumnKeysToHide(colsToHide);
        Long modelId = getModelId();
        ModelUtil.hideBussModelNameByEbOrBgModel(colsToHide, modelId);
    }
}
