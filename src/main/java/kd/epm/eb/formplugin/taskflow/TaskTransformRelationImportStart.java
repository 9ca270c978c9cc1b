/*
 * Imports task transform relations as entry rows rather than whole bills, and hands the result
 * back to the calling form instead of saving it. initBillColsInfo narrows the column set to the
 * "entryentity" entry and switches the entity key to it. doBuildObj creates bare rows of that
 * entry type, and finishImport either returns the rows to the parent form or reports errors on the
 * sheet.
 */
package kd.epm.eb.formplugin.taskflow;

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
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TaskTransformRelationImportStart extends BillImportStart {

    public TaskTransformRelationImportStart(String entityKey) {
        super(entityKey);
    }

    /**
     * Handlers adjust the entry columns before the sheet header is checked, so hidden columns are
     * already removed and required ones flagged when the file is matched against them. Without a
     * sheet, column indexes are assigned in order starting at 0.
     */
    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        Map<String, BillColGroup> childEntrys = billColGroup.getChildEntrys();
        BillColGroup entryGroup = childEntrys.get("entryentity");
        // From here on the import works on the entry key instead of the passed entity key.
        this.setEntityKey("entryentity");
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
       // A throwaway parent object is created only to reach the row type of the entry collection;
       // the returned row is not added to it.
       DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
        return (DynamicObject) dynamicObject.getDynamicObjectCollection(billColGroup.getGroupKey()).getDynamicObjectType().createInstance();
    }

    @Override
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {

    }

    /**
     * 导入成功时将数据回传到父页面；有错误时写入错误信息，有可用数据则回传并关闭表单，否则下载错误文件
     */
    @Override
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets, Sheet sheet, int errorBillSize) {
        boolean result = false;
        // An empty log means no row failed, so all rows go back to the parent with hasError false,
        // and the page cache records that data was returned. This is the only path that returns
        // true.
        if (getLogger().getLogInfos().isEmpty()) {
            IFormView parentView = formView.getParentView();
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            returnData.put("hasError", "false");
            formView.returnDataToParent(returnData);
            formView.sendFormAction(parentView);
            formView.getPageCache().put("hasReturnData", "true");
            result = true;
        } else {
            // Error messages are written into the sheet first, so whichever branch runs below
            // carries them, in the returned workbook or in the downloaded file.
            getLogger().writeLog2Sheet(sheet);
            // Some rows remain despite the errors: they are still returned, flagged with hasError
            // true, and the form closes.
            if(dynamicObjects.size() > 0) {
                Map<String, Object> returnData = new HashMap<>(3);
                returnData.put("data", dynamicObjects);
                returnData.put("sheets", sheets);
                returnData.put("hasError", "true");
                formView.returnDataToParent(returnData);
                formView.close();
            } else {
                // Nothing usable is left, so the form stays open and the annotated workbook is
                // downloaded for the user.
                formView.showTipNotification(ResManager.loadKDString("导入失败，请查看失败详情。", "BillImportStart_18", "epm-eb-formplugin"));
                WriteExcelUtil.downFile(formView,sheets,ResManager.loadKDString("任务转换关系导入错误信息.xlsx","TaskTransformRelationImportStart_1","epm-eb-formplugin"));
            }
        }
      return result;
    }
}
