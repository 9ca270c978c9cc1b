/*
 * Manages the decompose scheme list: it blocks deletion of schemes whose generated decompose bills
 * are already split, and after a successful delete it removes the decompose bills tied to those
 * schemes. It copies selected schemes under new numbers that are unique within each model, toggles
 * the ishide flag, opens a modal import form, and exports selected schemes. The current model id
 * is shared through the page cache under KEY_MODEL_ID: filter searches write it, and getModelId
 * reads it for opened bills. Copy and hide actions save directly and write an operation log entry,
 * then refresh the list.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class DecomposeSchemeListPlugin extends DecomposefilterContainerModelListPlugin {
    /**
     * Serves both as the suffix appended to copied scheme numbers and as the operation key passed
     * to OperationLogUtil for copy, hide and unhide entries.
     */
    private static final String COPYSIGN = "copy";

    @Override
    public void initialize() {
        super.initialize();
        // Assigned after super.initialize() so this value replaces whatever the parent set for the
        // business control range filter.
        bizctrlrangeFilterKey = "bizctrlrange.number";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        ListSelectedRowCollection rows = args.getListSelectedData();
        if ("delete".equals(opType)) {
            List<String> billNos = new ArrayList<>(16);
            for (ListSelectedRow row : rows) {
                // The primary key is cast straight to long, and each selected row runs its own
                // query against eb_bgdecompose.
                long pk = (long) row.getPrimaryKeyValue();
                Boolean existsFlag = checkSplitStatus(pk);
                if (existsFlag) {
                    billNos.add(row.getNumber());
                }
            }
            // All blocked numbers are gathered first, so one exception lists every offending
            // scheme and the whole delete is rejected, not just those rows.
            if (billNos.size() > 0) {
                // 编号%1生成分解单已分解，不能删除。
                throw new KDBizException(ResManager.loadResFormat("编号%1生成分解单已分解，不能删除。", "DecomposeSchemeListPlugin_3_repair", "epm-eb-formplugin", billNos));
            }
        } else if ("copy".equals(opType)) {
            copyScheme();
            // The copy is done by copyScheme above, so the operation is cancelled and the
            // platform's own copy does not also run.
            args.setCancel(true);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // Gives the opened bill the list's model; the value is 0 when no model has been cached
        // yet.
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
    }

    private void copyScheme() {
        BillList billListControl = getBillListControl();
        Map<Object, DynamicObject> dynas = billListControl.getModel().loadReferenceDataBatch(billListControl.getEntityType(),
                billListControl.getSelectedRows().getPrimaryKeyValues());
        if (dynas.size() == 0) {
            return;
        }
        // Existing numbers are loaded once before the loop, grouped by model, so each clone's
        // suffix is computed against every stored scheme in its model.
        Map<Long, Set<String>> allSchemeNumber = getAllSchemeNumber();
        Date now = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject[] newObjs = new DynamicObject[dynas.size()];
        int count = 0;
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject obj : dynas.values()) {
            DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(obj, true, true );
            String sourceNum = obj.getString("number");
            Long modelId = obj.getLong("model.id");
            String newNumber = getCopySchemeNum(allSchemeNumber, modelId, sourceNum);
            // The length check runs before anything is saved, so one over-long number aborts the
            // copy of every selected scheme.
            if (newNumber.length() > 50) {
                // 复制后编码长度超过50个字符，%1。
                throw new KDBizException(ResManager.loadResFormat("复制后编码长度超过50个字符，%1。", "DecomposeSchemeListPlugin_24_repair", "epm-eb-formplugin", newNumber));
            }
            // The clone gets the new number, the current user as creator and modifier, the current
            // time, and ishide '0', so a copy is visible even when its source was hidden.
            cloneobj.set("number", newNumber);
            cloneobj.set("modifier", userObj);
            cloneobj.set("creator", userObj);
            cloneobj.set("createtime", now);
            cloneobj.set("modifytime", now);
            cloneobj.set("ishide", '0');
            newObjs[count] = cloneobj;
            numbers.add(newNumber);
            count++;
        }
        // All clones are saved in one call after the loop; the log then records the set of new
        // numbers.
        SaveServiceHelper.save(newObjs);
        getView().showSuccessNotification(ResManager.loadKDString("复制成功", "DecomposeSchemeListPlugin_23", "epm-eb-formplugin"));
        OperationLogUtil.log(this.getBizAppId(), this.getView().getEntityId(), null, COPYSIGN,
                new MultiLangEnumBridge("复制", "DecomposeSchemeListPlugin_31", "epm-eb-formplugin"),
                new MultiLangEnumBridge("编号%1$s，复制成功。", "DecomposeSchemeListPlugin_59", "epm-eb-formplugin"),
                new String[]{numbers.toString()});
        billListControl.refresh();
    }

    /**
     * Picks one more than the highest existing numeric suffix, not the first gap: for source "A01"
     * with "A01copy1" and "A01copy3" in the model, the result is "A01copy4"; with neither present,
     * it is "A01copy1".
     */
    private String getCopySchemeNum(Map<Long, Set<String>> allSchemeNumber, Long modelId, String sourceNum) {
        sourceNum = sourceNum + COPYSIGN;
        Set<String> existNums = allSchemeNumber.get(modelId);
        int beginIndex = 1;
        // Pattern.quote makes regex characters in the source number match literally, and
        // [1-9][0-9]* skips suffixes with a leading zero, so "A01copy0" and "A01copy01" are
        // ignored.
        String matchRegex = Pattern.quote(sourceNum) + "[1-9][0-9]*";
        if (existNums != null) {
            for (String num : existNums) {
                if (num.matches(matchRegex)) {
                    // A match starts with sourceNum and ends in digits only, so removing sourceNum
                    // leaves just the numeric suffix.
                    int index = Integer.parseInt(num.replace(sourceNum, ""));
                    if (index >= beginIndex) {
                        beginIndex = index + 1; // 直接取大值
                    }
                }
            }
        }
        sourceNum += beginIndex;
        return sourceNum;
    }

    private Map<Long, Set<String>> getAllSchemeNumber() {
        Map<Long, Set<String>> result = new HashMap<>();
        // Loads every eb_decomposescheme record with no filter, keeping only model id and number.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_decomposescheme",
                "model.id,number", null);
        for (DynamicObject dy : dynamicObjects) {
            Long modelId = dy.getLong("model.id");
            String number = dy.getString("number");
            Set<String> numbers = result.computeIfAbsent(modelId, key -> new HashSet<>(16));
            numbers.add(number);
        }
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar keys not listed here are left to the parent's itemClick.
        if (key.equals("tblimport")) {
            showImportForm();
        } else if (key.equals("tblexport")) {
            exportSchemes();
        } else if (key.equals("ishide")) {
            hideSchemes(true);
        } else if (key.equals("isvisible")) {
            hideSchemes(false);
        }
    }

    /**
     * Sets ishide to the char '1' to hide or '0' to show on each selected scheme, saves them,
     * refreshes, and logs under the copy operation key with the hide or unhide name.
     */
    private void hideSchemes(boolean isHide) {
        BillList billList = getBillListControl();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            // 请先选择行
            throw new KDBizException(ResManager.loadKDString("请先选择行", "DecomposeSchemeListPlugin_21", "epm-eb-formplugin"));
        }
        List<Object> schemeIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The selected rows carry only keys, so the full records are reloaded by primary key
        // before being changed and saved.
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeIds.toArray(), billList.getEntityType());
        Set<String> numbers = new HashSet<>(load.length);
        for (DynamicObject object : load) {
            object.set("ishide", isHide ? '1' : '0');
            numbers.add(object.getString("number"));
        }
        SaveServiceHelper.save(load);
        billList.refresh();
        // 操作名称
        MultiLangEnumBridge opName = isHide ? new MultiLangEnumBridge("隐藏", "DecomposeSchemeListPlugin_28", "epm-eb-formplugin") :
                new MultiLangEnumBridge("取消隐藏", "DecomposeSchemeListPlugin_29", "epm-eb-formplugin");
        // 操作描述
        MultiLangEnumBridge opDesc = isHide ? new MultiLangEnumBridge("编号%1$s，隐藏成功。", "DecomposeSchemeListPlugin_60", "epm-eb-formplugin") :
                new MultiLangEnumBridge("编号%1$s，取消隐藏成功。", "DecomposeSchemeListPlugin_61", "epm-eb-formplugin");
        OperationLogUtil.log(this.getBizAppId(), this.getView().getEntityId(), null, COPYSIGN,
                opName, opDesc, new String[]{numbers.toString()});
    }

    private void showImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_splitscheme_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "SchemeImport" is the one closedCallBack checks for.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "SchemeImport"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("SchemeImport")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Success is reported and the list refreshed only when the import form returns the
            // string "ok"; closing it in any other way changes nothing.
            if (returnData != null && returnData.equals("ok")) {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功", "DecomposeSchemeListPlugin_22", "epm-eb-formplugin"));
                BillList billList = getBillListControl();
                billList.refresh();
            }
        }
    }

    /**
     * 导出
     */
    private void exportSchemes() {
        // Reads the list control by its key "billlistap" rather than through getBillListControl.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            // 请先选择行
            throw new KDBizException(ResManager.loadKDString("请先选择行", "DecomposeSchemeListPlugin_21", "epm-eb-formplugin"));
        }
        List<Object> schemeIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeIds.toArray(), billList.getEntityType());
        // Producing the export output from the loaded schemes and the view is left to
        // BgSplitSchemeUtil.exportSchemes.
        BgSplitSchemeUtil.exportSchemes(load, getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Uses the operate key here, while beforeDoOperation compares the operation type.
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("delete")) {
            // Only keys that were actually deleted are used, so schemes that the delete failed on
            // keep their decompose bills.
            List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
            if (pkIds != null && pkIds.size() > 0) {
                // Keys are turned into Long through their string form so any numeric key type fits
                // the in filter on decomposescheme.
                List<Long> ids = pkIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
                List<QFilter> filters = new ArrayList<>(16);
                filters.add(new QFilter("decomposescheme", "in", ids));
                DeleteServiceHelper.delete("eb_bgdecompose", filters.toArray(new QFilter[filters.size()]));
            }
        }
    }

    /**
     * Returns the distinct org ids of decompose bills built from this scheme whose split status is
     * SPLITEND; an id of 0 returns an empty set without a query.
     */
    private Set<Long> getSplitOrgByScheme(long schemeId) {
        Set<Long> orgIds = new HashSet<>(16);
        if (schemeId == 0L) {
            return orgIds;
        }
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("decomposescheme", "=", schemeId));
        filters.add(new QFilter("splitstatus", "=", SplitStatus.SPLITEND.getValue()));
        DynamicObjectCollection orgDys = QueryServiceHelper.query("eb_bgdecompose",
                "org", filters.toArray(new QFilter[filters.size()]));
        if (orgDys != null && orgDys.size() > 0) {
            orgIds = orgDys.stream().map(dy -> dy.getLong("org")).collect(Collectors.toSet());
        }
        return orgIds;
    }

    /**
     * True when at least one split-end decompose bill exists for the scheme, which is what blocks
     * its deletion.
     */
    private Boolean checkSplitStatus(long schemeId) {
        Set<Long> orgIds = getSplitOrgByScheme(schemeId);
        Boolean isSplite = false;
        if (orgIds.size() > 0) {
            isSplite = true;
        }
        return isSplite;
    }

    @Override
    public Long getModelId() {
        // Falls back to 0L when the cached value is absent or IDUtils.isNotNull rejects it.
        Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        if (IDUtils.isNotNull(modelId)) {
            return modelId;
        }
        return 0L;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The first selected main org id is taken as the model id; the user selection is saved and
        // the cache updated only when it differs from the cached value.
        List<Long> modelIds = args.getSelectMainOrgIds();
        if (modelIds != null && modelIds.size() > 0) {
            Long newModelid = modelIds.get(0);
            String oldModelCache = getPageCache().get("KEY_MODEL_ID");
            if (newModelid != null && !newModelid.toString().equals(oldModelCache)) {
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), newModelid);
                getPageCache().put("KEY_MODEL_ID", newModelid.toString());
            }
        }
    }

    /**
     * These keys tell the parent filter container which field holds the model id, which page cache
     * key holds it, and which field shows the model name.
     */
    @Override
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    @Override
    protected String getModelCacheKey() {
        return "KEY_MODEL_ID";
    }

    @Override
    protected String getModelFilterKey() {
        return "model.name";
    }
}
