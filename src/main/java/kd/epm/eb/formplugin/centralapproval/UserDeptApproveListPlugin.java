/*
 * Shows a list of enabled users filtered by the "user.id" custom parameter. When "btnok" is
 * clicked, it returns the department id and position of the one selected entry row to the parent
 * view as JSON and closes. setFilter builds the user filter each time the list loads.
 * registerListener wires the button so that click reaches returnAndClose.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批流人员选择插件
 *
 */
public class UserDeptApproveListPlugin extends AbstractListPlugin {

    /**
     * Key of the list control whose selected rows returnAndClose reads.
     */
    private static final String BILL_LIST = "billlistap";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never raised for the confirm button.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.returnAndClose();
                break;
            default:
                break;
        }
    }


    /**
     * 设置显示的员工
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object userIdObj = this.getView().getFormShowParameter().getCustomParams().get("user.id");
        // The base filter keeps only enabled users. Each branch below ANDs an id condition onto
        // it, so only the given ids that are also enabled can appear.
        QFilter userIdFilte = new QFilter("enable", QCP.equals, true);
        //为审批节点处理人为发起人
        if(userIdObj == null){
            // With no parameter, the list falls back to the id of the current request's user.
            String userid = RequestContext.get().getUserId();
            userIdFilte.and(new QFilter("id", QCP.equals, userid));
        }else if(userIdObj instanceof List){//为审批节点处理人为动态字段数组
            List<String> userIds = (List<String>)userIdObj;
            // A List parameter is read as string ids and matched with IN, so several users can be
            // offered.
            userIdFilte.and(new QFilter("id", QCP.in, userIds));
        }else{//为审批节点处理人指定人员
            // Any other non-null parameter is taken as one id string.
            String userid = (String)userIdObj;
            userIdFilte.and(new QFilter("id", QCP.equals, userid));
        }
        e.getQFilters().add(userIdFilte);
    }

    private void returnAndClose() {
        BillList billList = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        // Exactly one row must be selected. Zero or several rows show a tip and leave the view
        // open.
        if(selectRows != null && selectRows.size() == 1){
            ListSelectedRow rowKey = selectRows.get(0);
            // The entry primary key identifies a user's entry row, so the query reads the
            // department and position of that row rather than of the user header.
            String entryIds = rowKey.getEntryPrimaryKeyValue().toString();
            QFilter deptFilter = new QFilter("entryentity.id", QCP.equals, entryIds);
            DynamicObject deptDo = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt.id  as deptId,entryentity.position as position", new QFilter[]{deptFilter});
            Map<String, String> data = new HashMap<>(2);
            data.put("dept.id",deptDo.getString("deptId"));
            data.put("position",deptDo.getString("position"));
            // The parent gets a JSON map with the keys "dept.id" and "position"; the data is
            // returned before the view closes.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
            this.getView().close();
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveBillListPlugin_audit_1", "epm-eb-formplugin",
                    new Object[0]));
        }
    }
}
