/*
 * Keeps the approve-bill list in step with its tabs: registerListener subscribes the plugin to the
 * tabap tab control, and every tab switch then clears the selection on billlistap and refreshes
 * it. getModelId resolves the model from the page cache or, failing that, from the currently
 * selected bill.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 审批单列表界面插件
 */
public class ApproveBillListNewPlugin extends AbstractListPlugin implements TabSelectListener {

    private static final String TABAP = "tabap";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList billList = this.getView().getControl("billlistap");
        // Clearing first stops rows selected under the previous tab from staying selected in the
        // refreshed list.
        billList.setClearSelection(true);
        billList.refresh();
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
}
