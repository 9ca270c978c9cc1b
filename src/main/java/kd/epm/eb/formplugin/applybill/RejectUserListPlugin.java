/*
 * Serves a list page of reject-adjustment configuration records (entity eb_billrejectconfig),
 * scoped to one model chosen in the page's model field. That model id drives almost everything:
 * setFilter limits the rows to it, beforeShowBill passes it to new bills, the "new" operation is
 * blocked without it, and the import dialog gets it as a parameter. Export loads the selected
 * rows, fills a classpath Excel template and hands the bytes to the client as a download. Import
 * opens a modal import form whose close callback reports the outcome and refreshes the list.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.rejectbill.entity.RejectMember;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * List plugin whose shared state is the model field value on the page model; changing that field
 * re-queries the list through refrushBillList and setFilter.
 */
public class RejectUserListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {


    private final static String MODEL_KEY = "model";
    private final static String BILLLIST_KEY = "billlistap";
    /**
     * Holds the FileImportUtils instance used for the export's cell tips, row and cell creation,
     * and text-length reset.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        // Binds the filter container to the config entity, so its filter fields come from
        // eb_billrejectconfig.
        fc.setBillFormId("eb_billrejectconfig");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model the user last picked; propertyChanged saves that choice whenever the
        // field changes. If none is found, the error is shown and the field stays empty, which
        // makes getModelId return 0.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY, false);
        if (IDUtils.isNull(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "请选择体系。", "RejectUserEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue(MODEL_KEY, model);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(MODEL_KEY.equals(key)){
            // Reads the same field as MODEL_KEY. When the field has been cleared, nothing is
            // saved, but the list is still refreshed so its filter follows the empty model.
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                //切换体系记住上次选择体系
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), model.getLong("id"));
            }
            //切换体系刷新列表数据
            this.refrushBillList();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the "new" operation is checked here; a KDBizException aborts the operation before
        // any bill form opens.
        if (StringUtils.equals(operateKey,"new")) {
            // 已选体系
            Long modelId = this.getModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "RejectUserEditPlugin_0", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // Only bills opened in add-new status get the modelId custom parameter; existing bills are
        // opened without it.
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                billShowParameter.setCustomParam("modelId", getModelId());
            }
        }
    }


    private void refrushBillList() {
        BillList billList = this.getControl(BILLLIST_KEY);
        // Selection is cleared before refresh so rows of the previous model cannot stay selected
        // for export.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs on every list load; with no model selected getModelId returns 0, so rows are
        // matched against model = 0.
        e.getQFilters().add(new QFilter(MODEL_KEY, "=", getModelId()));
    }

    @Override
    public Long getModelId(){
        // Returns the id of the model object in MODEL_KEY, or 0L when the field is empty; callers
        // treat 0 as "no model".
        DynamicObject modelObj;
        modelObj = (DynamicObject)this.getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        } else {
            return 0L;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("import".equals(itemKey)) { // 导入
            openImportPage();
        } else if ("export".equals(itemKey)) { // 导出
            exportSelectData();
        }
    }

    /**
     * 导出选中的驳回调整配置
     */
    private void exportSelectData() {
        BillList control = this.getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        // An empty selection only shows a tip; nothing is loaded or downloaded.
        if (selectedRows.size() < 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "RejectUserListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        doExportSelectData(selectedRows);
    }

    private void doExportSelectData(ListSelectedRowCollection selectedRows) {
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_billrejectconfig").getDynamicObjectType();
        // Primary keys are de-duplicated so a record selected more than once is loaded and written
        // only once. The type comes from a fresh eb_billrejectconfig object, so the full record is
        // loaded, including rejectuser and memberjson.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .distinct().toArray(), dynamicObjectType);
        Workbook workbook = fillRejectUserData(loaded);
        // A null workbook means the template resource was not found; in that case the export ends
        // with no download and no message.
        if (workbook != null) {
            try {
                downloadExportFile(xssToInputSteam(workbook));
            } catch (IOException ex) {
                throw new KDException(ex, BosErrorCode.systemError);
            }
        }
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The current model id travels to the import form as a custom parameter; it may be 0 if no
        // model is chosen.
        showParameter.setCustomParam(MODEL_KEY, getModelId());
        showParameter.setCaption(ResManager.loadKDString("驳回调整配置","RejectUserListPlugin_2","epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        // Clears the import form's configured plugins, so only the custom plugin added below
        // handles this import.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.applybill.fileImport.RejectUserImportPlugin");
        // The "import" action id ties this dialog to the branch in closedCallBack.
        CloseCallBack callBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("import".equals(actionId)) {
            String returnData = (String) evt.getReturnData();
            String msg = ResManager.loadKDString("导入成功。", "RejectUserListPlugin_3", "epm-eb-formplugin");
            // The import form's return string is compared with the localized success text. If they
            // are equal, a success notice is shown; any other non-empty text is shown as a tip. In
            // both cases the list is refreshed. A null or empty return shows nothing and does not
            // refresh.
            if (StringUtils.equals(msg, String.valueOf(returnData))) {
                this.getView().showSuccessNotification(msg);
                refrushBillList();
            } else if (StringUtils.isNotEmpty(returnData)) {
                this.getView().showTipNotification(returnData);
                refrushBillList();
            }
        }
    }

    private Workbook fillRejectUserData(DynamicObject[] dynamicObjects) {
        String path = "rejectuser/rejectuser_template.xlsx";
        // The template is read from the classpath; try-with-resources closes the stream after the
        // workbook has been built from it.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
            if (inputStream != null) {
                XSSFWorkbook templateBook = new XSSFWorkbook(inputStream);
                // 重置单元格最大文本长度
                fileImportUtils.resetCellMaxTextLength();
                // sheet页标题
                transSheetName(templateBook);
                return doFillRejectUserData(templateBook, dynamicObjects);
            }
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
        return null;
    }

    private void transSheetName(XSSFWorkbook workbook) {
        // Row 0 holds the import instructions; row 1 holds six header cells in the order org code,
        // org name, account code, account name, reject-user code and reject-user name. The
        // template must already contain these cells, since getRow and getCell are used without
        // creating them.
        XSSFSheet sheetAt = workbook.getSheetAt(0);
        XSSFRow row = sheetAt.getRow(0);
        XSSFCell cell = row.getCell(0);
        cell.setCellValue(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\n" + "2、红色的字段为必录字段", "RejectUserListPlugin_4", "epm-eb-formplugin"));

        XSSFRow row1 = sheetAt.getRow(1);
        XSSFCell cell1 = row1.getCell(0);
        XSSFCell cell2 = row1.getCell(1);
        XSSFCell cell3 = row1.getCell(2);
        XSSFCell cell4 = row1.getCell(3);
        XSSFCell cell5 = row1.getCell(4);
        XSSFCell cell6 = row1.getCell(5);
        cell2.setCellValue(ResManager.loadKDString("组织名称", "RejectUserListPlugin_5", "epm-eb-formplugin"));
        cell4.setCellValue(ResManager.loadKDString("科目名称", "RejectUserListPlugin_6", "epm-eb-formplugin"));
        cell6.setCellValue(ResManager.loadKDString("驳回调整人名称", "RejectUserListPlugin_7", "epm-eb-formplugin"));
        cell1.setCellValue(ResManager.loadKDString("组织编码", "RejectUserListPlugin_8", "epm-eb-formplugin"));
        // The code columns get tips describing the member[range] syntax that getMemberNumberText
        // writes on export.
        fileImportUtils.setCellTips(cell1, ResManager
            .loadKDString("组织维度成员编码后紧跟范围，范围用[]包裹，可选范围有仅自己、直接下级_不含自己、直接下级_含自己、所有下级_不含自己、所有下级_含自己、所有平级_不含自己、所有平级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开", "RejectUserListPlugin_9", "epm-eb-formplugin"));
        cell3.setCellValue(ResManager.loadKDString("科目编码", "RejectUserListPlugin_10", "epm-eb-formplugin"));
        cell5.setCellValue(ResManager.loadKDString("驳回调整人编码", "RejectUserListPlugin_11", "epm-eb-formplugin"));
        fileImportUtils.setCellTips(cell3, ResManager
            .loadKDString("科目维度成员编码后紧跟范围，范围用[]包裹，可选范围有仅自己、直接下级_不含自己、直接下级_含自己、所有下级_不含自己、所有下级_含自己、所有平级_不含自己、所有平级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开", "RejectUserListPlugin_12", "epm-eb-formplugin"));

    }

    private Workbook doFillRejectUserData(Workbook workbook, DynamicObject[] dynamicObjects){
        Sheet sheetAt = workbook.getSheetAt(0);
        DynamicObject dynamicObject;
        String userNumber;
        String userName;
        for(int i = 0; i < dynamicObjects.length; i++) {
            // Data starts at sheet index 2, below the note and header rows, so record i=0 goes to
            // the third row, i=1 to the fourth, and so on.
            Row row = fileImportUtils.getRow(sheetAt, i + 2);
            Cell entityNumberCell = fileImportUtils.getCell(row, 0);
            Cell entityNameCell = fileImportUtils.getCell(row, 1);
            Cell accountNumberCell = fileImportUtils.getCell(row, 2);
            Cell accountNameCell = fileImportUtils.getCell(row, 3);
            Cell rejectUserNumberCell = fileImportUtils.getCell(row, 4);
            Cell rejectUserNameCell = fileImportUtils.getCell(row, 5);

            dynamicObject = dynamicObjects[i];
            String entitiytext = dynamicObject.getString("entitiytext");
            entityNameCell.setCellValue(entitiytext);
            String accounttext = dynamicObject.getString("accounttext");
            accountNameCell.setCellValue(accounttext);

            userNumber = dynamicObject.getString("rejectuser.number");
            userName = dynamicObject.getString("rejectuser.name");
            rejectUserNameCell.setCellValue(userName);
            rejectUserNumberCell.setCellValue(userNumber);

            String memberjson = dynamicObject.getString("memberjson");
            // memberjson holds the record's dimension members as a JSON array of RejectMember.
            // Each member is sorted by dimension number: account members go to the account column,
            // members matched to the entity dimension go to the org column, and members of any
            // other dimension are not exported.
            List<RejectMember> members = JSON.parseArray(memberjson, RejectMember.class);
            List<RejectMember> entityList = new ArrayList<>(10);
            List<RejectMember> accountList = new ArrayList<>(10);
            for (RejectMember member : members) {
                String dimNumber = member.getDimNumber();
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    accountList.add(member);
                } else if(SysDimensionEnum.Entity.getNumber().endsWith(dimNumber)) {
                    entityList.add(member);
                }
            }
            // Entity members go to column 0 and account members to column 2, each as comma-joined
            // "number[range]" text.
            String memberNumberText = getMemberNumberText(entityList);
            entityNumberCell.setCellValue(memberNumberText);

            String memberNumberText1 = getMemberNumberText(accountList);
            accountNumberCell.setCellValue(memberNumberText1);

        }
        return workbook;
    }

    private String getMemberNumberText(List<RejectMember> rejectMembers) {
        List<String> txtList = new ArrayList<>(10);
        for (RejectMember rejectMember : rejectMembers) {
            // The stored range value is turned into its RangeEnum display name. For example,
            // members X and Y with range names N and M give "X[N],Y[M]". An empty list gives an
            // empty string.
            String memberText = rejectMember.getMemberNumber() + "[" + RangeEnum.getRangeByVal(rejectMember.getMemberRange()).getName() + "]";
            txtList.add(memberText);
        }
        return StringUtils.join(txtList,",");
    }

    private InputStream xssToInputSteam(Workbook workbook) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        workbook.write(bos);
        // The whole workbook is serialized in memory and wrapped as a stream for the temp-file
        // cache.
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    private void downloadExportFile(InputStream inputStream) {
        String fileName = ResManager.loadKDString("驳回调整配置导出信息.xlsx", "", "epm-eb-formplugin");
        // The file is stored in the common temporary file cache, which returns a URL. Only a
        // non-empty URL triggers the client "download" action; otherwise the export ends silently.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
        // The stream is closed after the cache call whether or not a URL was returned; a close
        // failure is rethrown as a system error.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

}
