package kd.epm.eb.formplugin.billimpexp.star;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Imports rows of the entry "entryentity" of a bill ("EntryEntity" import): the rows are not
 * saved, they go back to the form that opened the import, which adds them to its entry.
 */
public class EntryImportStart extends BillImportStart {

    private static final String ENTRY_ENTITY = "entryentity";

    public EntryImportStart() {
        this(null);
    }

    public EntryImportStart(String billKey) {
        super(billKey);
    }

    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        BillColGroup entryGroup = billColGroup.getChildEntrys().get(ENTRY_ENTITY);
        this.setEntityKey(ENTRY_ENTITY);
        impHandlerList.forEach(handler -> handler.addBillColsInfo(entryGroup));
        if (sheet != null) {
            Map<String, BillColGroup> billColGroupMap = readBillColGroupOnFile(sheet);
            checkBillColGroup(billColGroupMap, entryGroup);
        } else {
            BillImpExpUtils.updateColIndex(entryGroup, new Count(0));
        }
        return entryGroup;
    }

    @Override
    protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> args) {
        String entityKey = (String) args.get("entityKey");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
        return (DynamicObject) dynamicObject.getDynamicObjectCollection(billColGroup.getGroupKey())
                .getDynamicObjectType().createInstance();
    }

    /**
     * Nothing is saved; the rows go back to the parent form in finishImport.
     */
    @Override
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
    }

    @Override
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets,
                                Sheet sheet, int errorBillSize) {
        if (getLogger().getLogInfos().isEmpty()) {
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            returnData.put("hasError", "false");
            formView.returnDataToParent(returnData);
            formView.sendFormAction(formView.getParentView());
            formView.getPageCache().put("hasReturnData", "true");
            return true;
        }
        getLogger().writeLog2Sheet(sheet);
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
