/*
 * Edits a task transform relation: a header (name, model, org view) plus an entry grid whose rows
 * pair a set of input Entity-dimension members with a set of output members. The model id and org
 * view id come from the form's custom parameters. They supply the defaults for a new record, the
 * member pickers on taskinput/taskoutput, and the import page. Toolbar buttons either open an
 * import page, whose close callback writes the returned rows into the grid, or export the grid. A
 * successful save hands the record id back to the parent and closes the form.
 */
package kd.epm.eb.formplugin.taskflow;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;

import org.apache.commons.collections4.CollectionUtils;

public class TaskTransformRelationPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars are registered so that btn_import and btn_export reach itemClick whichever
        // toolbar holds them.
        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap");

        MulBasedataEdit inputF7 = this.getControl("taskinput");
        MulBasedataEdit outputF7 = this.getControl("taskoutput");
        // Routing both multi-select fields through beforeF7Select replaces their default pick list
        // with the Entity member picker.
        inputF7.addBeforeF7SelectListener(this);
        outputF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String relationName = (String) this.getView().getFormShowParameter().getCustomParam("relationName");
        // A missing or empty relationName falls back to a localized default name, so a new record
        // always has a name.
        if (StringUtils.isEmpty(relationName)) {
            relationName = ResManager.loadKDString("自定义转换关系", "TaskTransformRelationPlugin_1", "epm-eb-formplugin");
        }
        this.getModel().setValue("name", relationName);
        // Both ids are read from custom parameters, so the opener must pass modelId and orgViewId;
        // otherwise these fields, the pickers and the import page all get whatever IDUtils.toLong
        // makes of a missing value.
        this.getModel().setValue("model", this.getModelId());
        this.getModel().setValue("orgviewid", this.getOrgViewId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        String propName = event.getProperty().getName();
        if ("taskinput".equals(propName) || "taskoutput".equals(propName)) {
            Long modelId = this.getModelId();
            // Builds a multi-select picker over the Entity dimension of the current model,
            // returning selections as ListSelectedRow.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());

            f7Param.setViewId(getOrgViewId());
            // The picker is pinned to the caller's org view, selecting a member cannot switch the
            // view, and the root member cannot be picked.
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setCanSelectRoot(false);

            NewF7Utils.openF7(event, f7Param);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_import":
                openImportPage();
                break;
            case "btn_export":
                exportData();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String key = args.getOperateKey();
        // Only a successful save closes the form; failed saves and other operations leave it open
        // for correction.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && "save".equals(key)) {
            this.afterSave();
        }
    }

    private void afterSave() {
        // 保存成功, 关闭并返回
        this.getView().returnDataToParent(this.getModel().getValue("id"));
        // The id is handed to the parent before close, so the parent receives the saved record's
        // id when this form closes.
        this.getView().close();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Only the first row in the event gets the default showname; any further rows added in the
        // same event keep their blank value.
        RowDataEntity newRow = e.getRowDataEntities()[0];
        // 转换关系类型
        this.getModel().setValue("showname", ResManager.loadKDString("转换关系类型", "TaskTransformRelationPlugin_2", "epm-eb-formplugin"), newRow.getRowIndex());
    }

    private void openImportPage() {
        String entityKey = "eb_tasktransrel";
        // 任务转换关系
        String entityName = ResManager.loadKDString("任务转换关系", "TaskTransformRelationPlugin_3", "epm-eb-formplugin");
        // These parameters go to the shared import page: the handler class name selects the parser
        // for this entry grid, and model/orgViewId let it resolve members.
        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("entityKey", entityKey);
        paramMap.put("model", this.getModelId());
        paramMap.put("orgViewId", this.getOrgViewId());
        paramMap.put("importCategory", "TaskTransformRelationEntryEntity");
        paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.taskflow.TaskTransformRelationImportHandler");

        // The action id "importEntryEntity" is what closedCallBack matches to apply the imported
        // rows.
        CloseCallBack callBack = new CloseCallBack(this, "importEntryEntity");
        BillImpExpUtils.openImportPage(getView(), entityKey, entityName, paramMap, callBack);
    }

    private void exportData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TaskTransformRelationPlugin.ENTRY_ENTITY);
        // An empty grid yields only a tip and no export.
        if (CollectionUtils.isEmpty(entryEntity)) {
            getView().showTipNotification(ResManager.loadKDString("无可导出数据", "BaseEbAdjustBillEditPlugin_31", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("exportCategory", "EntryEntity");
        paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.taskflow.TaskTransformRelationExportHandler");
        // The export starter is chosen by the entry key and writes the current view's grid using
        // the handler named above.
        BillExportStart entryExportStart = BillImpExpStarFactory.getExportStart(ENTRY_ENTITY, paramMap);
        entryExportStart.exportData(getView(), paramMap);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        if ("importEntryEntity".equals(actionKey)) {
            Object returnDataObj = closedCallBackEvent.getReturnData();
            // No return data (for example, the import page was closed without importing) leaves
            // the grid untouched.
            if (returnDataObj == null) {
                return;
            }

            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            Object hasErrorStr = returnData.get("hasError");
            // hasError is parsed from its text form, so either a Boolean or the string "true"
            // counts as an error flag.
            boolean hasError = Boolean.parseBoolean(hasErrorStr.toString());
            Object data = returnData.get("data");
            if (data == null) {
                return;
            }
            // Only the map values are used; the map's iteration order decides which new row each
            // imported record lands in.
            Map<Integer, DynamicObject> billDetailMap = (Map<Integer, DynamicObject>) data;
            if (billDetailMap.isEmpty()) {
                return;
            }
            int i = 0;
            // Model events are suppressed while the rows are filled; all rows are created in one
            // call, and rowIndex[i] pairs with the i-th map entry.
            this.getModel().beginInit();
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", billDetailMap.size());
            for (Map.Entry<Integer, DynamicObject> entry : billDetailMap.entrySet()) {
                DynamicObject row = entry.getValue();
                String showName = row.getString("showname");
                String remark = row.getString("remark");
                DynamicObjectCollection inputOrgList = row.getDynamicObjectCollection("taskinput");
                Set<Long> inputOrgIds = new HashSet<>(inputOrgList.size());
                for (DynamicObject inputOrg : inputOrgList) {
                    // Member ids are taken from the fbasedataid_id of each sub-row; the set drops
                    // duplicates, so [5, 5, 7] becomes {5, 7}.
                    Long orgId = inputOrg.getLong("fbasedataid_id");
                    inputOrgIds.add(orgId);
                }
                DynamicObjectCollection outputOrgList = row.getDynamicObjectCollection("taskoutput");
                Set<Long> outputOrgIds = new HashSet<>(outputOrgList.size());
                for (DynamicObject outputOrg : outputOrgList) {
                    Long orgId = outputOrg.getLong("fbasedataid_id");
                    outputOrgIds.add(orgId);
                }

                this.getModel().setValue("showname", showName, rowIndex[i]);
                // A multi-basedata field is set from an array of member ids for the given row.
                this.getModel().setValue("taskinput", inputOrgIds.toArray(), rowIndex[i]);
                this.getModel().setValue("taskoutput", outputOrgIds.toArray(), rowIndex[i]);
                this.getModel().setValue("remark", remark, rowIndex[i]);
                i++;
            }
            this.getModel().endInit();
            // The grid must be refreshed explicitly because the values were written in init mode.
            getView().updateView("entryentity");

            // Rows that did import stay in the grid even when some failed; the error file is then
            // offered for download.
            if (hasError) {
                getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin"));
                AdjustImpExpUtil.downErrorFile(getView(), returnData, Maps.newHashMap(), true);
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseEbAdjustBillEditPlugin_40", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgViewId"));
    }
}
