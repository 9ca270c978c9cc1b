/*
 * Backs the approve-bill list: toolbar clicks submit or withdraw the selected eb_approvebill
 * records through the platform operation service, and the list filter limits rows to organizations
 * the user may read. itemClick turns the selected rows into a set of bill ids and hands it to
 * doSubmit or doUnSubmit. Both of those use getErrorMsg to turn a failed result into a thrown
 * business exception. setFilter reads getModelId, then getBizModelOrgGroup, and merges its own
 * organization filter with the platform's data-permission filters.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ApproveBillListManagePlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> approveBillIds = new HashSet<>(16);
        // The set drops duplicate keys; with no rows selected it is empty, and the chosen
        // operation is still called with an empty id array.
        selectedRows.forEach(e -> approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue())));
        // Any other item key is left to the superclass call above.
        switch (itemKey) {
            case "btn_submit":
                doSubmit(approveBillIds);
                break;
            case "btn_cancel":
                doUnSubmit(approveBillIds);
                break;
            default:
                break;
        }
    }

    private void doSubmit(Set<Long> approveBillIds) {
        OperateOption option = OperateOption.create();
        // The fromApprove variable is passed to the submit operation only; the withdraw call below
        // uses a bare option.
        option.setVariableValue("fromApprove", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", approveBillIds.toArray(), option);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BgApplybillListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // A failed submit surfaces as an exception carrying the most specific message getErrorMsg
        // can find, not as a notification.
        String errorMsg = getErrorMsg(operationResult);

        throw new KDBizException(errorMsg);
    }

    private void doUnSubmit(Set<Long> approveBillIds) {
        // Uses the unsubmit01 operation key; success and failure are reported the same way as in
        // doSubmit.
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", approveBillIds.toArray(), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "BgApplybillListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String errorMsg = getErrorMsg(operationResult);

        throw new KDBizException(errorMsg);
    }

    /**
     * Starts from the operation's general message and replaces it with the first error info of the
     * first validation error when both lists are non-empty, so later errors are not reported; with
     * no validate result or no errors the general message is returned unchanged.
     */
    private String getErrorMsg(OperationResult operationResult) {
        String errorMsg = operationResult.getMessage();
        ValidateResultCollection resultCollection = operationResult.getValidateResult();
        if (resultCollection != null) {
            List<ValidateResult> validateResults = resultCollection.getValidateErrors();
            if (CollectionUtils.isNotEmpty(validateResults)) {
                List<OperateErrorInfo> errorInfoList = validateResults.get(0).getAllErrorInfo();
                if (CollectionUtils.isNotEmpty(errorInfoList)) {
                    errorMsg = errorInfoList.get(0).getMessage();
                }
            }
        }
        return errorMsg;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 数据权限检测
        Long modelId = getModelId();
        // Users for whom the model appears in MemberPermHelper's limited model list get no extra
        // filter, and the platform's own data-permission filters on the event stay as they are.
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (isModelManage) return;

        Set<Long> permOrgIds = new HashSet<>(16);
        // Each key is a bizModelId!orgViewId pair; read permission on Entity members is resolved
        // per pair and the results are unioned.
        Set<String> bizModelOrgGroup = getBizModelOrgGroup(modelId);
        if (CollectionUtils.isNotEmpty(bizModelOrgGroup)) {
            for (String bizModelOrg : bizModelOrgGroup) {
                // Example: the key "101!7" splits into business model 101 and org view 7.
                String[] bizModelOrgArr = bizModelOrg.split("!");
                Long bizModelId = IDUtils.toLong(bizModelOrgArr[0]);
                Long orgViewId = IDUtils.toLong(bizModelOrgArr[1]);
                Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId, true);
                if (CollectionUtils.isNotEmpty(permIds)) {
                    permOrgIds.addAll(permIds);
                }
            }
        }

        // Rows must belong to one of the organizations collected above.
        QFilter qFilter = new QFilter("eborgid.id", "in", permOrgIds);

        List<QFilter> dataPermQFilters = e.getDataPermQFilters();
        // The platform data-permission filters are taken off the event and re-added below as part
        // of the organization filter, so they no longer apply on their own.
        e.setDataPermQFilters(new ArrayList<>(16));
        if (CollectionUtils.isNotEmpty(dataPermQFilters)) {
            QFilter dataFilter = null;
            for (QFilter dataPermQFilter : dataPermQFilters) {
                if (dataPermQFilter == null) {
                    continue;
                }
                if (dataFilter == null) {
                    // Only the first non-null filter's own property, operator and value are
                    // copied; from every non-null filter only its nested conditions are joined by
                    // AND.
                    dataFilter = new QFilter(dataPermQFilter.getProperty(), dataPermQFilter.getCP(), dataPermQFilter.getValue());
                }
                List<QFilter.QFilterNest> qFilterNestList = dataPermQFilter.getNests(true);
                for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                    String property = qFilterNest.getFilter().getProperty();
                    String cp = qFilterNest.getFilter().getCP();
                    // Nested conditions of the form modelid not in are dropped, so the rebuilt
                    // filter never excludes rows by model.
                    if ("modelid".equals(property) && "not in".equals(cp)) {
                        continue;
                    }
                    dataFilter.and(qFilterNest.getFilter());
                }
            }
            if (dataFilter != null) {
                qFilter.and(dataFilter);
            }
        }
        // The combined filter goes into the ordinary query filters.
        e.getQFilters().add(qFilter);
    }

    @Override
    public Long getModelId() {
        //数据表模型
        String modelCache =  getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelCache)) {
            BillList billlist =  getControl("billlistap");

            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();

            if (row != null) {
                DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), (DynamicObjectType) BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                return load.getLong("modelid.id");
            }

            return 0L;
        }
        return ConvertUtils.toLong(modelCache);
    }

    private Set<String> getBizModelOrgGroup(Long modelId) {
        // Discarded bills are excluded, so they contribute no business model and org view pairs.
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,bizmodelid.id,orgviewid.id,eborgid.id", qFilter.toArray());
        Set<String> bizModelOrgGroup = new HashSet<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long bizModelId = approveBill.getLong("bizmodelid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            // Joining with ! lets the set drop repeated pairs; setFilter splits on the same
            // character.
            bizModelOrgGroup.add(bizModelId + "!" + orgViewId);
        }
        return bizModelOrgGroup;
    }
}
