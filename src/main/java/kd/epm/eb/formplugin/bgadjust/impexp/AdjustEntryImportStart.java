/*
 * Imports adjustment detail rows from an Excel sheet, working on the adjdetailentity child entry
 * instead of the bill header. Column setup takes the child group from the bill's column config and
 * lets each import handler change it. It then checks that group against the file's columns, or
 * numbers the group's columns when no sheet is given. Each row becomes a new entry instance rather
 * than a full bill, nothing is saved here, and finishImport hands the rows and workbook back to
 * the parent view in a way that depends on whether the import logger recorded anything.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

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

/**
 * 调整明细分录 入口
 *    调整明细分录需要特殊处理
 */
public class AdjustEntryImportStart extends BillImportStart {

    public AdjustEntryImportStart(String entityKey) {
        super(entityKey);
    }

    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, dt, true);
        Map<String, BillColGroup> childEntrys = billColGroup.getChildEntrys();
        BillColGroup adjdetailentity = childEntrys.get("adjdetailentity");

        this.setEntityKey("adjdetailentity");     // 这里是给父类使用，后续父类需要用到分录实体
        // 处理额外的列、新增或者移除column
        impHandlerList.forEach(impHandler -> {
            // Handlers receive only the entry group, so they add or remove detail columns, not
            // header columns.
            impHandler.addBillColsInfo(adjdetailentity);
        });

        if (sheet != null) {
            //根据文件读取Column
            Map<String, BillColGroup> billColGroupMap = readBillColGroupOnFile(sheet);
            //校验文件列与保存列信息
            checkBillColGroup(billColGroupMap, adjdetailentity);
        } else {
            //保存列信息colIndex赋值为列名
            BillImpExpUtils.updateColIndex(adjdetailentity, new Count(0));
        }

        // Only the detail entry group is returned, so the rest of the import treats entry columns
        // as the bill's columns.
        return adjdetailentity;
    }

    @Override
    protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> args) {
        String entityKey = (String) args.get("entityKey");
        // A bill object of the args' entityKey is created only to reach the entry collection named
        // by the group key and build an instance of its element type, and the new entry is not
        // added to that collection.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
        DynamicObject adjustEntry = (DynamicObject) dynamicObject
                .getDynamicObjectCollection(billColGroup.getGroupKey()).getDynamicObjectType()
                .createInstance();
        return adjustEntry;
    }

    /**
     * The empty body means no rows are stored during import, and the rows reach the parent through
     * finishImport instead.
     */
    @Override
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
    }

    @Override
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets,
                                Sheet sheet, int errorBillSize) {
        boolean result = false;

        // Any logged message sends the import down an error branch, and the log is written into
        // the sheet before either error branch uses the workbook.
        if (!getLogger().getLogInfos().isEmpty()) {
            getLogger().writeLog2Sheet(sheet);
            // If some rows are still valid, they go to the parent with hasError "true" and this
            // dialog closes; if none are, the user gets a tip and downloads the workbook with the
            // error log.
            if (dynamicObjects.size() > 0) {
                Map<String, Object> returnData = new HashMap<>(3);
                returnData.put("data", dynamicObjects);
                returnData.put("sheets", sheets);
                returnData.put("hasError", "true");
                formView.returnDataToParent(returnData);
                formView.close();
            } else {
                formView.showTipNotification(ResManager.loadKDString("导入失败，请查看失败详情。", "BillImportStart_18", "epm-eb-formplugin", new Object[0]));
                WriteExcelUtil.downFile(formView, sheets, ResManager.loadKDString("调整明细分录导入错误信息.xlsx", "OverallBudgetAdjustEntryImportHandler_4", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            IFormView parentView = formView.getParentView();

            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            returnData.put("hasError", "false");

            formView.returnDataToParent(returnData);
            // After returnDataToParent, sendFormAction pushes the parent view's pending actions,
            // and the hasReturnData flag is set in this view's page cache.
            formView.sendFormAction(parentView);

            formView.getPageCache().put("hasReturnData", "true");

            // Only an empty log yields true, so the partial-error branch returns false even though
            // it returned rows to the parent.
            result = true;
        }

        return result;
    }

}
