/*
 * Lists and deletes registrations of business base data entities, stored in eb_registmappingbill
 * as an entity number (basedatafield) and display name (basename), and adds new ones. The toolbar
 * add button opens a modal lookup of entity objects; when it closes, the callback keyed
 * "MappingReigs" hands the chosen row to saveData. saveData rejects an entity that is already
 * registered, one whose data cannot be queried and one that has no rows, then saves and logs
 * inside a transaction. Deletion is intercepted in beforeDoOperation so that records still
 * referenced by dimension member mappings are kept while the rest are removed. writeLog records
 * each outcome in the operation log.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度成员映射注册列表插件
 *
 */
public class MappingReigstListPlugin extends AbstractBaseListPlugin {
    private static final String BTN_ADD = "btn_add";
    private static final String CLOSE = "close";
    /**
     * Action id of the lookup's close callback; closedCallBack matches on it, and
     * openReigstBaseData registers the same literal string.
     */
    private static final String MAPPING = "MappingReigs";
    private static final String SUCCESS = "success";

    public MappingReigstListPlugin() {
    }

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the "toolbarap" toolbar reach itemClick only after this registration.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = null;
        QFilter qf = null;
        DynamicObject numberDoj = null;
        ListSelectedRowCollection del_data = args.getListSelectedData();
        Set<String> delSet = new HashSet();
        Set<String> removeSet = new HashSet();
        // Only the Delete operation is handled here; every other operation passes through
        // unchanged.
        if (args.getSource() instanceof Delete) {
            // Cancelling the platform delete lets this method delete rows itself, so referenced
            // records are skipped instead of failing the whole batch.
            args.setCancel(true);
            for (ListSelectedRow row : del_data) {
                key = row.getPrimaryKeyValue().toString();
                qf = new QFilter("id", "=", IDUtils.toLong(key));
                // Reads each selected record's entity number, used for the reference check, and
                // its name, used in the message.
                numberDoj = QueryServiceHelper.queryOne("eb_registmappingbill", "basedatafield,basename", new QFilter[]{qf});
                // A record is kept when any dimension member mapping still points at its entity
                // number through businessbasedata; e.g. deleting three records where one is
                // referenced removes two and names the third in the tip.
                if (QueryServiceHelper.exists("eb_dimmembermapping", new QFilter[]{new QFilter("businessbasedata", "=", numberDoj.getString("basedatafield"))})) {
                    removeSet.add(numberDoj.getString("basename"));
                } else {
                    delSet.add(key);
                }
            }
            // Only the unreferenced ids are deleted, in one call with an "in" filter.
            DeleteServiceHelper.delete("eb_registmappingbill", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(delSet))});
            // 操作界面
            BillList billList = (BillList) this.getControl("billlistap");
            // Clearing the selection before the refresh keeps removed rows from staying selected.
            billList.setClearSelection(true);
            billList.refresh();
            if (removeSet != null && removeSet.size() > 0) {
                String errInfo = "";
                for (String removeData : removeSet) {
                    // Each kept name is appended in quotes followed by a space, so names A and B
                    // give “A” “B” ahead of the message, in HashSet order.
                    errInfo = StringUtils.join(new String[]{errInfo,"“",removeData,"” "});
                }
                  getView().showTipNotification(StringUtils.join(new String[]{errInfo, ResManager.loadKDString("存在引用，无法删除。", "MappingReigstListPlugin_0", "epm-eb-formplugin")}));
            } else {
                // The success message and log entry appear only when nothing was kept; a partial
                // deletion shows only the tip and writes no log.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "MappingReigstListPlugin_1", "epm-eb-formplugin"));
                writeLog(new MultiLangEnumBridge("删除","AbstractMultiReportPlugin_60","epm-eb-budget"),
                        new MultiLangEnumBridge("删除业务基础资料成功","AbstractMultiReportPlugin_139","epm-eb-budget"));
            }

        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                this.openReigstBaseData();
                return;
            case "close":
                this.getView().returnDataToParent("success");
                this.getView().close();
            case "refresh":
                refreshData();
                return;
            default:
        }
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the callback of the lookup opened by openReigstBaseData is handled here.
        if (actionId.equals(MAPPING)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // Null return data means the lookup closed without a choice, so nothing is saved; an
            // empty selection is raised as an error instead.
            if (returnData == null) {
                return;
            }

            if (returnData.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择数据", "MappingReigstListPlugin_2", "epm-eb-formplugin"));
            }

            // The lookup is single-select, so only the first row is used.
            ListSelectedRow selectedRow = returnData.get(0);
            this.saveData(selectedRow);
            this.getView().updateView();
        }

    }

    protected void refreshData() {
        BillList list = (BillList) this.getControl("billlistap");
        if (list != null) {
            // The selection is cleared before the reload so that no stale rows stay selected.
            list.clearSelection();
            list.refreshData();
        }
    }

    private void saveData(ListSelectedRow selectedRow) {
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        // The selected row's number is the entity number stored as basedatafield; its name is
        // stored as basename.
        String number = selectedRow.getNumber();
        String name = selectedRow.getName();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
        dynamicObject.set("basedatafield", number);
        dynamicObject.set("basename", name);
        // A row with no primary key saves nothing.
        if (primaryKeyValue != null) {
            // Registration is unique per entity number; a second registration of the same entity
            // is rejected.
            if (QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", number)})) {
                throw new KDBizException(ResManager.loadKDString("该单据已存在", "MappingReigstListPlugin_3", "epm-eb-formplugin"));
            }

            try {
                // Probes the entity by querying at most one id with the always-true filter 1 = 1;
                // an empty result means the entity has no data.
                DynamicObjectCollection dy = QueryServiceHelper.query(number, "id", new QFilter[]{new QFilter("1", "=", 1)}, "", 1);
                if (dy == null || dy.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("基础资料无数据，请重新选择。", "MappingReigstListPlugin_4", "epm-eb-formplugin"));
                }
            } catch (KDBizException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("不存在表或视图，请联系管理员修改。", "MappingReigstListPlugin_5", "epm-eb-formplugin"));
            }

            // The save runs in a required transaction; if saving, logging or the view calls throw,
            // the transaction is marked for rollback, the failure is logged and a KDBizException
            // is raised.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    writeLog(new MultiLangEnumBridge("保存", "MappingReigstListPlugin_6", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("保存注册业务基础资料成功", "MappingReigstListPlugin_7", "epm-eb-formplugin"));
                    // On success, "save" is returned to the parent, the parent view is refreshed
                    // and this view closes.
                    this.getView().returnDataToParent("save");
                    this.getView().getParentView().updateView();
                    this.getView().close();
                } catch (Exception ex) {
                    tx.markRollback();
                    writeLog(new MultiLangEnumBridge("保存", "MappingReigstListPlugin_6", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("保存失败", "MappingReigstListPlugin_8", "epm-eb-formplugin"));
                    throw new KDBizException(ResManager.loadKDString("保存注册业务基础资料失败", "MappingReigstListPlugin_9", "epm-eb-formplugin"));
                }
            }
        }

    }

    private void openReigstBaseData() {
        // Shows the bos_treelistf7 lookup over bos_entityobject as a 960 by 580 modal, with single
        // selection and the filter modeltype = BaseFormModel, so only base data entities can be
        // picked.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setBillFormId("bos_entityobject");
        formShowParameter.setFormId("bos_treelistf7");
        List<QFilter> qFilterList = new ArrayList(16);
        QFilter qcf = new QFilter("modeltype", "=", "BaseFormModel");
        List<QFilter> modelQFilters = new ArrayList(16);
        modelQFilters.add(qcf);
        qFilterList.addAll(modelQFilters);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("580");
        css.setWidth("960");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setMultiSelect(false);
        formShowParameter.setLookUp(true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "MappingReigs"));
        formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public Long getModelId() {
        return 0l;
    }

    public void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        // The two fields between the entity number and the operation name are passed as null, and
        // no description arguments are given.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, null, opName, opDescription, null);
    }
}
