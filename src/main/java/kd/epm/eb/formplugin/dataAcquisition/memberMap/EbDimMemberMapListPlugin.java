/*
 * Runs the list page of dimension member mappings for one chosen model. It keeps the model id in
 * the page cache under KEY_MODEL_ID, filters the bill list by that id and routes toolbar clicks to
 * add, edit, delete, import, export, refresh and history actions. The id enters the cache from
 * afterCreateNewData or propertyChanged, and getModelId reads it back for setFilter and for the
 * new-mapping form. Deletion runs in two stages: itemClick checks references from collection
 * configs and asks for confirmation, then confirmCallBack calls delMapping. Export writes an XLSX
 * workbook with Apache POI, and import serializes the selected mapping into parameters for a modal
 * import form.
 */
package kd.epm.eb.formplugin.dataAcquisition.memberMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.EbRangeMappingEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description eb模型对接 维度成员映射-- listPlugin
 */
public class EbDimMemberMapListPlugin extends AbstractListPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Toolbar item keys compared against the clicked key in itemClick; BILLLISTAP is also matched
     * against the list control key in setFilter.
     */
    private static final String ADDNEW = "tblnew";
    private static final String MODIFY = "tblmod";
    private static final String DEL = "tbldel";
    private static final String BILLLISTAP = "billlistap";

    /**
     * Property names of the entry and sub-entry collections that queryDimrule walks inside each
     * dimension match rule.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String SUBENTRYENTITY = "subentryentity";

    private static final String IMPORT = "import";
    private static final String REFRESH = "tblrefresh";
    private static final String EXPORT = "export";
    private static final String HISTORY = "tblhistory";

    @Override
    public void initialize() {
        super.initialize();

        // Declares the model field as a custom control; onGetControl supplies the replacement
        // control for the same key.
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the toolbar named "toolbarap" reach itemClick below, which dispatches on the
        // item key.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id has two sources. When the form has a model property, the user's saved
        // choice comes from UserSelectUtil. Otherwise it comes from a KEY_MODEL_ID custom
        // parameter passed by the opener. It stays 0 when neither yields a value.
        super.afterCreateNewData(e);
        Long modelId = 0L;
        if (((FormDataModel) e.getSource()).getProperty("model") != null) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
            // With no resolvable model the method returns before the cache write and the refresh,
            // so nothing is stored under KEY_MODEL_ID and getModelId falls back to the model
            // field.
            if (!IDUtils.isNotNull(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbDimMemberMapListPlugin_32", "epm-eb-formplugin", new Object[0]));
                return;
            }
            getModel().setValue("model", modelId);
        } else {
            // The custom parameter is cast to String, so the opener must pass the id as text for
            // this branch to work.
            String model = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            if (model != null) {
                modelId = IDUtils.toLong(model);
            }
        }
        // The id is cached as text for getModelId and, through it, setFilter; with no custom
        // parameter, modelId stays 0 and "0" is cached, so the list filters on model = 0.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // Refreshing makes setFilter run again with the newly cached model id.
        refreshData();
    }

    /**
     * 工具栏单击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case ADDNEW:
                // getModelId returns 0 when neither the page cache nor the model field yields an
                // id, so adding a mapping is refused until a model is chosen.
                long modelId = this.getModelId();
                if (modelId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbDimMemberMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    Map<String, Object> params = new HashMap<>(16);
                    // The chosen model travels to the new mapping form as the KEY_MODEL_ID custom
                    // parameter.
                    params.put("KEY_MODEL_ID", modelId);
                    BaseShowParameter parameter = new BaseShowParameter();
                    parameter.setFormId("eb_ebdimmembermap");
                    parameter.setCustomParams(params);
                    parameter.setCaption(ResManager.loadKDString("维度成员映射新增", "EbDimMemberMapListPlugin_1", "epm-eb-formplugin", new Object[0]));
                    parameter.setBillStatus(BillOperationStatus.ADDNEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The "addnew" action id is matched in closedCallBack, which updates this view
                    // once the new form closes.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
                    parameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(parameter);
                }
                break;
            case MODIFY:
                BillList bl = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Unlike the other actions, editing reports a bad selection by throwing
                // KDBizException, which aborts the click; exactly one selected row is required.
                if (sRows.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择需要修改的数据。", "EbDimMemberMapListPlugin_47", "epm-eb-formplugin", new Object[0]));
                }

                if (sRows.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择一行记录进行修改。", "EbDimMemberMapListPlugin_33", "epm-eb-formplugin", new Object[0]));
                }
                // Reads the selection again from the control; with exactly one row this is the
                // same row as sRows.get(0).
                Object pkId = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue();
                modify(pkId);
                break;
            case DEL:
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The reference check runs before the empty-selection check; when any selected
                // mapping is used by a collection config, checkAllowedDel has already shown its
                // tip and no confirmation appears.
                if (checkAllowedDel(selectedRows)) {
                    break;
                }
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "EbDimMemberMapListPlugin_2", "epm-eb-formplugin", new Object[0]));
                } else {
                    // The "del" callback id is matched in confirmCallBack, and only a "Yes" answer
                    // goes on to delMapping.
                    this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？", "EbDimMemberMapListPlugin_34", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("del"));
                }
                break;
            case IMPORT:
                openImportPage();
                break;
            case EXPORT:
                export();
                break;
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
     * 校验当前要删除的维度映射是否被采集配置方案捆绑
     *
     * @param selectedRows
     * @return
     */
    private boolean checkAllowedDel(ListSelectedRowCollection selectedRows) {
        // Each selected primary key is cast to Long, so the list holds the mapping ids to look up.
        List<Long> idList = selectedRows.stream().map(row -> ((Long) row.getPrimaryKeyValue())).collect(Collectors.toList());
        Long modelId = getModelId();
        // Limits the search to collection configs of the current model whose entitydimmap entries
        // point at any of the selected mappings.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("entitydimmap.dimmap.id", "in", idList));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionconfig", "entitydimmap.dimmap.name", qFilter.toArray());
        if (query.size() > 0) {
            // 「维度映射成员[项目1,项目2]已被采集配置方案引用，不允许删除。」
            String join = String.join(",", query.stream().map(dynamicObject -> dynamicObject.getString("entitydimmap.dimmap.name")).collect(Collectors.toSet()));
            String msg = ResManager.loadResFormat("维度映射成员[%1]已被采集配置方案引用，不允许删除。", "EbDimMemberMapListPlugin_48", "epm-eb-formplugin", join);
            this.getView().showTipNotification(msg);
            // True means deletion is blocked; itemClick then stops without asking for
            // confirmation.
            return true;
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field gets the model filter from PluginUtils; NewF7Utils then applies its
        // handling of selected rows to the list form about to open.
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, getView());
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter, e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The property name is compared without case, so "model" and "MODEL" both trigger the
        // model switch.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            // An emptied model field clears the cached id. A chosen model replaces it with the new
            // id and records the choice through UserSelectUtil.
            if (obj == null) {
                this.getPageCache().put("KEY_MODEL_ID", null);
            }
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            }
            // The list is refreshed both when a model is chosen and when it is cleared, so
            // setFilter always reflects the current field.
            refreshData();
        }
    }

    /**
     * 当前选择的模型
     *
     * @return
     */
    public DynamicObject getSelModel() {
        // Returns null when the field is empty or holds something other than a DynamicObject.
        Object obj = getModel().getValue("model");
        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }

    protected void refreshData() {
        // The null check covers forms without the list control. Clearing the selection first means
        // the refreshed rows start unselected.
        BillList list = (BillList) getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    @Override
    public Long getModelId() {
        // The cached id wins over the model field; with "123" in the cache the method returns 123
        // whatever the field shows, and it reads the field only when the cache entry is empty.
        Long modelId = 0L;
        String _modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(_modelId)) {
            // Long.valueOf throws NumberFormatException if the cached text is not a number.
            modelId = Long.valueOf(_modelId);
        } else if (this.getModel().getProperty("model") != null) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // "addnew" comes from the add action; the "close" and "importPage" action ids have no
        // branch of their own and act only through the return-data checks below.
        if ("addnew".equals(key)) {
            this.getView().updateView();
        }

        // A child form that returns the string "updata" also triggers a view update.
        if (e.getReturnData() != null && "updata".equals(e.getReturnData())) {
            this.getView().updateView();
        }

        // A return value of "success" produces the import success notification.
        if (e.getReturnData() != null && "success".equals(e.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "EbDimMemberMapListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void export() {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Export works on exactly one mapping; both more than one row and no selected row stop
        // with a tip.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行导出。", "EbDimMemberMapListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录，再进行导出。", "EbDimMemberMapListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        // The field list covers the header flags and every entry column that handleExportData
        // writes, including range and the assist and multi-category columns.
        String selectField = "model,number,name,useassistdata,usemorebussdata,businessbasedata,dimnumber,entryentity.morebussdata,entryentity.biznumber,entryentity.dimmemnumber,entryentity.showbizmember,entryentity.showdimmember,entryentity.biznumberext,entryentity.showbizmemberext,entryentity.range";
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_ebdimmembermap", selectField, new QFilter[]{new QFilter("id", "=", IDUtils.toLong(primaryKeyValue))});

        long id = ((DynamicObject) doc.get("model")).getLong("id");
        boolean bgmdModel = CommonUtils.isBgmdModel(id);
        // Export is allowed when CommonUtils.isBgmdModel accepts the mapping's model or when the
        // model is in the user's permitted set from isLimit.
        if (bgmdModel || isLimit(id)) {
            DynamicObjectCollection docs = (DynamicObjectCollection) doc.get("entryentity");
            boolean useassistData = doc.getBoolean("useassistdata");
            boolean usemorebussdata = doc.getBoolean("usemorebussdata");
            String url = handleExportData(docs, useassistData, usemorebussdata);
            // handleExportData returns null after its own tip when there are no entries, so the
            // download is skipped; the export log entry is still written in that case.
            if (StringUtils.isNotEmpty(url)) {
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
            }
            writeLog("export", new MultiLangEnumBridge("导出", "EbDimMemberMapListPlugin_51", "epm-eb-formplugin"), new MultiLangEnumBridge("导出成功", "EbDimMemberMapListPlugin_35", "epm-eb-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("您没有操作体系的功能权限。", "EbDimMemberMapListPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only the "del" confirmation answered "Yes" deletes; any other callback id or a "No"
        // answer does nothing here.
        if ("del".equals(callBackId) && "Yes".equals(evt.getResultValue())) {
            delMapping();
        }
    }

    /**
     * 处理导出明细
     *
     * @param docs          单据sheet分录体数据集合
     * @param useassistData 是否启用辅助业务基础资料
     * @param usemorebussdata 是否启用多类别业务基础资料
     * @return 导出文件的下载地址
     */
    private String handleExportData(DynamicObjectCollection docs, boolean useassistData, boolean usemorebussdata) {
        // No entries means nothing to export; the tip is shown and null tells export to skip the
        // download.
        if (docs == null || docs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "EbDimMemberMapListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFSheet xssfSheet = workBook.createSheet();
        // Column 0 is 10000 units wide for the title and note text; the header loop later sets the
        // width of each following column to 5000.
        xssfSheet.setColumnWidth(0, 10000);
        List<String> headerList = new ArrayList<>(16);
        XSSFRow xssfRow;
        Cell cell;
        // Column order is: the optional pair for the multi-category type, then business name and
        // code, range, then dimension member name and code, then the optional assist pair. That
        // gives 5 columns with neither flag and 9 with both.
        if (usemorebussdata) {
            headerList.add(ResManager.loadKDString("多类别业务基础资料名称*", "DimMemberMappingListPlugin_50", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("多类别业务基础资料编码*", "DimMemberMappingListPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
        headerList.add(ResManager.loadKDString("业务基础资料名称*", "EbDimMemberMapListPlugin_7", "epm-eb-formplugin", new Object[0]));
        headerList.add(ResManager.loadKDString("业务基础资料编码*", "EbDimMemberMapListPlugin_8", "epm-eb-formplugin", new Object[0]));
        // 范围列
        headerList.add(ResManager.loadKDString("范围", "DimMemberMappingListPlugin_47", "epm-eb-formplugin", new Object[0]));
        headerList.add(ResManager.loadKDString("实际数维度成员名称*", "EbDimMemberMapListPlugin_40", "epm-eb-formplugin", new Object[0]));
        headerList.add(ResManager.loadKDString("实际数维度成员内码*", "EbDimMemberMapListPlugin_41", "epm-eb-formplugin", new Object[0]));
        if (useassistData) {
            headerList.add(ResManager.loadKDString("辅助业务基础资料名称*", "EbDimMemberMapListPlugin_43", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("辅助业务基础资料编码*", "EbDimMemberMapListPlugin_44", "epm-eb-formplugin", new Object[0]));
        }
        // Rows 0 and 1 hold a title and a required-field note in column 0. The header goes in row
        // 2 and data starts at row 3.
        for (int i = 0; i < 2; i++) {
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            cell = headerRow1.createCell(0, CellType.STRING);
            if (i == 0) {
                cell.setCellValue(ResManager.loadKDString("维度成员映射#eb_ebdimmembermapping", "EbDimMemberMapListPlugin_11", "epm-eb-formplugin", new Object[0]));
            }
            if (i == 1) {
                cell.setCellValue(ResManager.loadKDString("带*号的为必填项，不带*号的为选填项。", "EbDimMemberMapListPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            cell.setCellStyle(style);
        }
        XSSFRow headerRow1 = xssfSheet.createRow(2);
        for (int i = 0; i < headerList.size(); i++) {
            // Sets the width of column i + 1, so with n headers columns 1 through n get 5000 and
            // column 0 keeps 10000.
            xssfSheet.setColumnWidth(i + 1, 5000);
            cell = headerRow1.createCell(i, CellType.STRING);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(style);
        }

        // 查询注册登记配置中的业务类型
        Map<String, String> bizTypeMap = new HashMap<>(16);
        // The filter "1" = 1 matches every registration row, so all business data types are loaded
        // to map each basedatafield to its basename as a fallback display name.
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("eb_registmappingbill", "basedatafield,basename", new QFilter[]{new QFilter("1", "=", 1)});
        // Caches one display name per business type, so the metadata lookup runs once per distinct
        // type rather than once per row.
        Map<String, String> dataTypeMap = new HashMap<>(16);
        for (DynamicObject bizType : bizTypes) {
            bizTypeMap.put(bizType.getString("basedatafield"), bizType.getString("basename"));
        }
        for (int i = 0; i < docs.size(); i++) {
            List<Object> row = new ArrayList<>(16);
            DynamicObject d = (DynamicObject) docs.get(i);
            if (usemorebussdata) {
                String bizTypeNumber = d.getString("morebussdata");
                // The type gl_org is rewritten to bos_org before the lookup, and the rewritten
                // code is also what the exported code column shows.
                if ("gl_org".equals(bizTypeNumber)) {
                    bizTypeNumber = "bos_org";
                }
                if (!dataTypeMap.containsKey(bizTypeNumber)) {
                    // The registered name is stored first, then replaced by the metadata display
                    // name. If the metadata lookup throws, the registered name stays, and it is
                    // null when the type was never registered.
                    dataTypeMap.put(bizTypeNumber, bizTypeMap.get(bizTypeNumber));
                    try {
                        dataTypeMap.put(bizTypeNumber, EntityMetadataCache.getDataEntityType(bizTypeNumber).getDisplayName().getLocaleValue());
                    } catch (Throwable ignore) {
                    }
                }
                row.add(dataTypeMap.get(bizTypeNumber));
                row.add(bizTypeNumber);
            }
            row.add(d.getString("showbizmember"));
            row.add(d.getString("biznumber"));
            // The stored range value is turned into its enum name; a value the enum does not
            // recognize gives an empty cell.
            EbRangeMappingEnum _range = EbRangeMappingEnum.getRangeByVal(d.getString("range"));
            row.add(_range == null ? "" : _range.getName());
            row.add(d.getString("showdimmember"));
            row.add(d.getString("dimmemnumber"));
            if (useassistData) {
                row.add(d.getString("showbizmemberext"));
                row.add(d.getString("biznumberext"));
            }
            // Data rows are offset by the three title, note and header rows, so entry i lands on
            // sheet row 3 + i.
            xssfRow = xssfSheet.createRow(3 + i);
            for (int j = 0; j < row.size(); j++) {
                cell = xssfRow.createCell(j);
                // Every cell value is a String, taken from getString or from the enum name, so the
                // cast holds for each column.
                cell.setCellValue((String) row.get(j));
            }
        }

        try {
            // writeFile returns the download address; an IOException is rethrown as KDException
            // with a system error code.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("维度成员映射-导出数据", "EbDimMemberMapListPlugin_13", "epm-eb-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }

    }

    /**
     * 删除选中记录
     */
    private void delMapping() {
        // delete holds the raw ids passed to DeleteServiceHelper and mappingIds the same ids as
        // Longs for the cache clear. The three number lists collect codes for the deleted,
        // rule-referenced and no-permission messages.
        Set<Long> mappingIds = new HashSet<>(16);
        Set<Object> delete = new HashSet<>(16);
        List<String> noDelNumber = new ArrayList<>(16);
        List<String> delNumber = new ArrayList<>(16);
        List<String> noDelByMappingNumber = new ArrayList<>(16);
        Set<Long> queryId = new HashSet<>(16);
        String message = null;
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        application= ApplicationTypeEnum.EB;
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The permitted model set is the union of three sources: limited models for the user,
        // models with effective function permission and models from the user's roles. modify and
        // isLimit build the same set.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        // Ids of mappings used by dimension match rules in the permitted models; these are kept
        // rather than deleted.
        Set<Long> longs = queryDimrule(permIdSet);
        // This blank object exists only to supply the entity type that DeleteServiceHelper needs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_ebdimmembermap");
        for (Object primaryKeyValue : primaryKeyValues) {
            queryId.add((Long) primaryKeyValue);
        }
        // Try-with-resources closes the DataSet after the rows are classified.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mapping", "eb_ebdimmembermap", "id,model,number"
                , new QFilter[]{new QFilter("id", "in", queryId)}, null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long id = row.getLong("model");
                    // Each row goes into one of three groups. Example: for selected ids 1, 2 and
                    // 3, where 2 belongs to a model without permission and 3 is used by a match
                    // rule, only 1 is deleted, 2's code is reported as a permission failure and
                    // 3's as a rule reference.
                    if (permIdSet.contains(id) || isBgmdModel(id)) {
                        if (!longs.contains(row.get("id"))) {
                            delete.add(row.get("id"));
                            mappingIds.add(row.getLong("id"));
                            delNumber.add(row.getString("number"));
                        } else {
                            noDelByMappingNumber.add(row.getString("number"));
                        }
                    } else {
                        noDelNumber.add(row.getString("number"));
                    }
                }
            }
        }
        if (delete.size() != 0) {
            // The deleted mappings are also cleared from BgMemMappingServiceHelper's cache by id,
            // and a delete log entry is written only when something was removed.
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            //清空缓存
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            writeLog("delete", new MultiLangEnumBridge("删除", "EbDimMemberMapListPlugin_15", "epm-eb-formplugin"), new MultiLangEnumBridge("删除成功", "EbDimMemberMapListPlugin_16", "epm-eb-formplugin"));
        }
        StringBuilder row;
        // Codes are joined with commas, so deleted codes M1 and M2 become "M1,M2" in the success
        // text.
        if (delNumber.size() != 0) {
            row = null;
            for (String k : delNumber) {
                if (row == null) {
                    row = new StringBuilder(k);
                } else {
                    row.append(",").append(k);
                }
            }
            message = ResManager.loadResFormat("编码：%1删除成功。", "EbDimMemberMapListPlugin_17", "epm-eb-formplugin", row);
        }
        if (noDelByMappingNumber.size() != 0) {
            row = null;
            for (String k : noDelByMappingNumber) {
                if (row == null) {
                    row = new StringBuilder(k);
                } else {
                    row.append(",").append(k);
                }
            }
            // The message builds up: any earlier success text is embedded as the first argument,
            // so one tip can report both deleted and kept codes.
            if (message != null) {
                message = ResManager.loadResFormat("%1编码为“%2”的数据删除失败，原因：该行已被维度匹配规则引用。", "EbDimMemberMapListPlugin_18", "epm-eb-formplugin", message, row);
            } else {
                message = ResManager.loadResFormat("编码为%1的数据删除失败，原因：该行已被维度匹配规则引用。", "EbDimMemberMapListPlugin_19", "epm-eb-formplugin", row);
            }
            this.getView().showTipNotification(message, 5000);
        }


        if (noDelNumber.size() != 0) {
            row = null;
            for (String k : noDelNumber) {
                if (row == null) {
                    row = new StringBuilder(k);
                } else {
                    row.append(",").append(k);
                }
            }
            // Permission failures are appended in the same way, after any success or
            // rule-reference text already in message.
            if (message != null) {
                message = ResManager.loadResFormat("%1编码为“%2”的数据删除失败，原因：无体系权限。", "EbDimMemberMapListPlugin_20", "epm-eb-formplugin", message, row);
            } else {
                message = ResManager.loadResFormat("编码为“%1”的数据删除失败，原因:您没有该数据内体系的权限。", "EbDimMemberMapListPlugin_21", "epm-eb-formplugin", row);
            }
            this.getView().showTipNotification(message, 5000);
        }
        // The plain success notification appears only when no row failed; otherwise the tips above
        // carry the outcome.
        if (noDelNumber.size() == 0 && noDelByMappingNumber.size() == 0) {
            message = ResManager.loadKDString("删除成功", "EbDimMemberMapListPlugin_16", "epm-eb-formplugin", new Object[0]);
            this.getView().showSuccessNotification(message);
        }

        // Clearing the selection and updating the view drop the deleted rows from the list.
        BillList control = (BillList) getControl("billlistap");
        control.clearSelection();
        getView().updateView();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink behaviour is cancelled so the edit goes through modify and its
        // permission check.
        args.setCancel(true);

        BillList bl = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection sRows = bl.getSelectedRows();
        // The edit opens the last row in the selection.
        Object pkId = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().get(sRows.size() - 1).getPrimaryKeyValue();
        modify(pkId);
    }

    private void modify(Object pkId) {
        // Behaviour depends on whether this list's entity has a model property: with one, a
        // permission check and a per-mapping tab id apply; without one, the form opens directly.
        DynamicProperty modelProp = this.getModel().getDataEntityType().getProperty("model");
        if (modelProp != null) {
            ApplicationTypeEnum application = ApplicationTypeEnum.EB;
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
            Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);
            Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, this.getView().getEntityId(), "47150e89000000ac");
            permIdSet.addAll(haspermids);
            permIdSet.addAll(perRoleids);
            // The permission check uses the mapping's own stored model; a missing record returns
            // silently.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_ebdimmembermap", "model", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(pkId))});
            if (dynamicObject == null) {
                return;
            }
            // Editing is allowed when the mapping's model is in the permitted set, or when
            // isBgmdModel accepts the model currently chosen in this list.
            if (permIdSet.contains(dynamicObject.getLong("model")) || isBgmdModel(model.getLong("id"))) {
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_ebdimmembermap");
                openParameter.put("pkId", String.valueOf(pkId));
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
                IFormView parentView = this.getView().getParentView();
                // Without a parent view this branch opens nothing.
                if (parentView != null) {
                    // The tab id is the primary key plus "DIMMEM" plus the parent page id; key 100
                    // under parent page P1 gives "100DIMMEMP1", so a mapping already open is
                    // activated instead of opened twice.
                    String menuPageID = pkId + "DIMMEM" + parentView.getPageId();
                    IFormView mainView = this.getView().getMainView();

                    if (mainView.getView(menuPageID) != null) {
                        IFormView childFormView = mainView.getView(menuPageID);
                        childFormView.activate();
                        this.getView().sendFormAction(childFormView);
                    } else {
                        formShowParameter.setPageId(menuPageID);
                        IFormView appPageView = this.getView().getView(parentView.getPageId());
                        appPageView.showForm(formShowParameter);
                        this.getView().sendFormAction(appPageView);
                    }
                }

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您没有修改此记录的功能权限。", "EbDimMemberMapListPlugin_22", "epm-eb-formplugin", new Object[0]));

            }
        } else {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_ebdimmembermap");
            openParameter.put("pkId", String.valueOf(pkId));
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            IFormView parentView = this.getView().getParentView();
            // This branch has no permission check and only links the new page to this list as its
            // parent page.
            if (parentView != null) {
                formShowParameter.setParentPageId(this.getView().getPageId());
            }
            // An already open view with the same page id is activated instead of opened again.
            IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private boolean isBgmdModel(Long id) {
        // Returns true only when the model's reporttype text equals "7".
        DynamicObject dynModel = ModelUtils.getModel(id);
        String reporttype = dynModel.getString("reporttype");
        if ("7".equals(reporttype)) {
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the main bill list is filtered, on the current getModelId value, so with no model
        // chosen the filter is model = 0.
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            if (BILLLISTAP.equals(billList.getKey())) {
                e.getQFilters().add(new QFilter("model", "=", getModelId()));
            }
        }
    }

    // 维度匹配规则引用的维度映射 id
    private Set<Long> queryDimrule(Set<Long> permIdSet) {
        // Loads match rules in the permitted models and collects the id of every non-null
        // dimension map in each sub-entry: entity, account, year, currency and user-defined 1 to
        // 6.
        Set<Long> Dimmatarule = new HashSet<>(16);
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_dimmaterule", "subentryentity.entrydimsionmap,subentryentity.accountdimsionmap,subentryentity.yeardimsionmap,subentryentity.currencydimsionmap,subentryentity.userdefined1dimsionmap,subentryentity.userdefined2dimsionmap,subentryentity.userdefined3dimsionmap,subentryentity.userdefined4dimsionmap,subentryentity.userdefined5dimsionmap,subentryentity.userdefined6dimsionmap", new QFilter[]{new QFilter("model", "in", permIdSet)});
        for (DynamicObject dynamicObject : query) {
            DynamicObjectCollection entryentityCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject entryentity : entryentityCollection) {
                DynamicObjectCollection subentryentityCollection = entryentity.getDynamicObjectCollection(SUBENTRYENTITY);
                for (DynamicObject subentryentity : subentryentityCollection) {
                    if (((DynamicObject) subentryentity.get("entrydimsionmap")) != null) {
                        Dimmatarule.add(((DynamicObject) subentryentity.get("entrydimsionmap")).getLong("id"));
                    }
                    if (((DynamicObject) subentryentity.get("accountdimsionmap")) != null) {
                        Dimmatarule.add(((DynamicObject) subentryentity.get("accountdimsionmap")).getLong("id"));
                    }
                    if (((DynamicObject) subentryentity.get("yeardimsionmap")) != null) {
                        Dimmatarule.add(((DynamicObject) subentryentity.get("yeardimsionmap")).getLong("id"));
                    }
                    if (((DynamicObject) subentryentity.get("currencydimsionmap")) != null) {
                        Dimmatarule.add(((DynamicObject) subentryentity.get("currencydimsionmap")).getLong("id"));
                    }
                    // The six user-defined map fields share one name pattern, so they are read in
                    // a loop from userdefined1dimsionmap to userdefined6dimsionmap.
                    for (int i = 1; i <= 6; i++) {
                        if (((DynamicObject) subentryentity.get("userdefined" + i + "dimsionmap")) != null) {
                            Dimmatarule.add(((DynamicObject) subentryentity.get("userdefined" + i + "dimsionmap")).getLong("id"));
                        }
                    }
                }
            }
        }
        return Dimmatarule;
    }

    private void openImportPage() {
        Map<String, String> importMessageMap = new HashMap<>(16);
        Map<List<String>, String> entryentityMap = new HashMap<>(16);
        // Both maps are filled by the check; false means a bad selection or no model permission,
        // and the tip has already been shown.
        if (!isSelectRowAndGetImportMessage(importMessageMap, entryentityMap)) { //校验选择记录
            return;
        }
        // 序列化传参
        String serImportMessageMap = SerializationUtils.serializeToBase64(importMessageMap);
        String serEntryentityMap = SerializationUtils.serializeToBase64(entryentityMap);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_ebdimmappingimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("importMessageMap", serImportMessageMap);
        showParameter.setCustomParam("entryentityMap", serEntryentityMap);
        showParameter.setCustomParam("fromType", "eb");
        // The "importPage" action id has no branch of its own in closedCallBack; a "success"
        // return value from the import form triggers the notification there.
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }

    /**
     * @param importMessageMap
     * @param entryentityMap   List<String>：业务和资料编码，值为分录里面的映射值，导入时可据此判断是否是导入新的映射。
     * @return
     */
    private boolean isSelectRowAndGetImportMessage(Map<String, String> importMessageMap, Map<List<String>, String> entryentityMap) {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Import targets exactly one existing mapping, like export.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行导入。", "EbDimMemberMapListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录或新建一行记录，再进行导入。", "EbDimMemberMapListPlugin_24", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        try {
            String selectField = "model,number,name,useassistdata,businessbasedata,businessbasedataext,dimnumber,entryentity.biznumber,entryentity.dimmemnumber,entryentity.biznumberext,usemorebussdata";
            DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_ebdimmembermap", selectField, new QFilter[]{new QFilter("id", "=", IDUtils.toLong(primaryKeyValue))});
            long id = ((DynamicObject) doc.get("model")).getLong("id");
            // Uses the same permission rule as export: the model must be in the permitted set or
            // be accepted by CommonUtils.isBgmdModel.
            if (!isLimit(id) && !CommonUtils.isBgmdModel(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有操作体系的功能权限。", "EbDimMemberMapListPlugin_6", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            // The header fields of the selected mapping, its model and the flag values are passed
            // as text for the import form.
            importMessageMap.put("modelNumber", ((DynamicObject) doc.get("model")).getString("shownumber"));
            importMessageMap.put("modelId", ((DynamicObject) doc.get("model")).getString("id"));
            importMessageMap.put("number", doc.getString("number"));
            importMessageMap.put("name", doc.getString("name"));
            importMessageMap.put("businessbasedata", doc.getString("businessbasedata"));
            importMessageMap.put("dimnumber", doc.getString("dimnumber"));
            importMessageMap.put("primaryKeyValue", primaryKeyValue.toString());
            importMessageMap.put("businessbasedataext", doc.getString("businessbasedataext"));
            importMessageMap.put("useassistdata", doc.getString("useassistdata"));
            importMessageMap.put("usemorebussdata", doc.getString("usemorebussdata"));
            DynamicObjectCollection docs = (DynamicObjectCollection) doc.get("entryentity");
            // Each entry is keyed by the pair [biznumber, biznumberext] and maps to its
            // dimmemnumber. When two entries share a pair, the later entry's value replaces the
            // earlier one.
            for (DynamicObject doj : docs) {
                List<String> bizList = new ArrayList<>(16);
                bizList.add(doj.getString("biznumber"));
                bizList.add(doj.getString("biznumberext"));
                entryentityMap.put(bizList, doj.getString("dimmemnumber"));
            }
            return true;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public boolean isLimit(Long id) {
        // Builds the same union of permitted model ids as delMapping and modify, then tests the
        // given id against it.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), ApplicationTypeEnum.EB);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ApplicationTypeEnum.EB, this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        return permIdSet.contains(id);
    }

    public void history() {
        BillList billList = (BillList) getView().getControl("billlistap");
        // History uses the list's focused row rather than the selected rows, and shows a tip when
        // there is no focused row.
        if (billList != null && billList.getFocusRowPkId() != null) {
            DynamicObject mapping = BusinessDataServiceHelper.loadSingle(billList.getFocusRowPkId(), "eb_ebdimmembermap");
            if (mapping != null) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("MAPPING_ID", mapping.getString("id"));
                // The model is passed as a DynamicObject, while the mapping id, business data and
                // dimension are passed as strings.
                params.put("MODEL", mapping.getDynamicObject("model"));
                params.put("BUSINESSDATABASE", mapping.getString("businessbasedata"));
                params.put("DIMENSION", mapping.getString("dimnumber"));
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eb_dimmemberhistorylist");
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("预算成员映射记录", "EbDimMemberMapListPlugin_25", "epm-eb-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一条映射关系记录。", "EbDimMemberMapListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * @param e the event argument of {component.OnGetControl}
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        // For the model field the control is rebuilt through ControlModelFuzzySearchCommon, bound
        // to this view and model, and this plugin is registered as both its F7 and fuzzy-search
        // listener.
        if ("model".equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(getView());
            b.setModel(getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    /**
     * 处理数据
     *
     * @param sourceEvent {@link BasedataFuzzySearchEvent}
     */
    public void handleData(BasedataFuzzySearchEvent sourceEvent) {
        // Result handling for the model fuzzy search is delegated entirely to
        // ControlModelFuzzySearchCommon.reWriteData.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(sourceEvent);
    }
}
