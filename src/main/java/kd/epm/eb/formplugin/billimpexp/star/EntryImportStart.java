/*
 * Reads sheet rows into the entry of the bill that the parent form has open. initContext first
 * takes the bill key from the parent view's model. initBillColsInfo then builds that bill's column
 * config, keeps the entry's group in entryGroup and lets the handlers adjust it. It next checks
 * the group against the sheet's columns, or numbers them when there is no sheet. doBuildObj makes
 * rows of the entry's type. finishImport copies the rows into the parent model only when the
 * logger holds nothing; otherwise it writes the log into the sheet.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Imports rows of the entry "entryentity" of a bill ("EntryEntity" import): the bill is the one of
 * the form that opened the import; the rows are not saved, they are added to that form's entry.
 */
public class EntryImportStart extends BillImportStart {

    private static final String ENTRY_ENTITY = "entryentity";

    /** The bill of the form that opened the import. */
    private String billKey;

    /**
     * Set by initBillColsInfo and read again by finishImport to choose which fields to copy, so it
     * must be filled before rows are copied.
     */
    private BillColGroup entryGroup;

    public EntryImportStart() {
        this(null);
    }

    /**
     * The argument goes to the base class only; the billKey field is set later, in initContext.
     */
    public EntryImportStart(String billKey) {
        super(billKey);
    }

    @Override
    public boolean initContext(IFormView formView, Map<String, Object> params) {
        // Needs a parent view with a model; initBillColsInfo and doBuildObj both read billKey, so
        // it must be set first.
        billKey = formView.getParentView().getModel().getDataEntityType().getName();
        return super.initContext(formView, params);
    }

    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(billKey, entityType, true);
        // The entityKey argument is not used; the group always comes from the parent bill's
        // config.
        entryGroup = billColGroup.getChildEntrys().get(ENTRY_ENTITY);
        // From here on, the import's entity key is the entry key, not the bill's.
        this.setEntityKey(ENTRY_ENTITY);
        // Handlers change the group before it is checked, so any column they remove is not
        // expected in the sheet.
        impHandlerList.forEach(handler -> handler.addBillColsInfo(entryGroup));
        if (sheet != null) {
            Map<String, BillColGroup> billColGroupMap = readBillColGroupOnFile(sheet);
            checkBillColGroup(billColGroupMap, entryGroup);
        } else {
            // With no sheet, the columns get consecutive indexes starting from zero.
            BillImpExpUtils.updateColIndex(entryGroup, new Count(0));
        }
        return entryGroup;
    }

    @Override
    protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> args) {
        // A new bill object is made only to reach the entry collection's row type; the created row
        // is not added to it, and parentObj is not used.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(billKey);
        return (DynamicObject) dynamicObject.getDynamicObjectCollection(billColGroup.getGroupKey())
                .getDynamicObjectType().createInstance();
    }

    /**
     * Nothing is saved; the rows go to the parent form in finishImport.
     */
    @Override
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
    }

    @Override
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets,
                                Sheet sheet, int errorBillSize) {
        // An empty log means no error was recorded, and then every read row is copied.
        if (getLogger().getLogInfos().isEmpty()) {
            IDataModel parentModel = formView.getParentView().getModel();
            for (DynamicObject row : dynamicObjects.values()) {
                // Each imported row appends one new row to the parent's entry, in the map's value
                // order.
                int rowIndex = parentModel.createNewEntryRow(ENTRY_ENTITY);
                for (ExcelCol col : entryGroup.getBaseCols().values()) {
                    // A key such as "customdim1.number" gives the field "customdim1"; a key
                    // without a dot is used as it is.
                    String field = col.getKey().contains(".") ? col.getKey().substring(0, col.getKey().indexOf('.')) : col.getKey();
                    // Columns marked noDB and null values are skipped, so the new row keeps its
                    // own value there.
                    if (!col.isNoDB() && row.get(field) != null) {
                        parentModel.setValue(field, row.get(field), rowIndex);
                    }
                }
            }
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            // The flag is passed as the text "false" or "true", not as a boolean.
            returnData.put("hasError", "false");
            formView.returnDataToParent(returnData);
            formView.sendFormAction(formView.getParentView());
            formView.getPageCache().put("hasReturnData", "true");
            return true;
        }
        // Both error branches get the log written into the sheet.
        getLogger().writeLog2Sheet(sheet);
        // When some rows were read despite errors, the rows and the sheets go back to the parent
        // with hasError "true", and nothing is added to its entry here.
        if (dynamicObjects.size() > 0) {
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            returnData.put("hasError", "true");
            formView.returnDataToParent(returnData);
            formView.close();
        } else {
            formView.showTipNotification(ResManager.loadKDString("导入失败，请查看失败详情。", "BillImportStart_18", "epm-eb-formplugin"));
            WriteExcelUtil.downFile(formView, sheets, ResManager.loadKDString("分录导入错误信息.xlsx", "EntryImportStart_0", "epm-eb-formplugin"));
        }
        return false;
    }
}
