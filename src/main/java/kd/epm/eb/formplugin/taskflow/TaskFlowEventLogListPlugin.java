/*
 * Handles the btn_activate toolbar click on an event-log list. It collects the primary keys of the
 * rows selected in billlistap and passes them to BizFlowEventUtil.activateEvent, then shows a
 * success tip. With no rows selected, it warns the user and activates nothing.
 */
package kd.epm.eb.formplugin.taskflow;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;

public class TaskFlowEventLogListPlugin extends AbstractListPlugin {
	
	@Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("btn_activate".equals(itemKey)) {
        	activateEvent();
        }
    }
    
    private void activateEvent() {
    	BillList billList = this.getControl("billlistap");
    	// Without a billlistap control the click does nothing and shows no message.
    	if(billList != null) {
    		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    		if (selectedRows.size() == 0) {
    			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。", "BgTaskDispatchPlugin_62", "epm-eb-formplugin"));
    			return;
    		}
    		
    		Set<Long> rowIds = new HashSet<>(16);
    		// The cast expects Long primary keys; the set drops repeated ids.
    		selectedRows.forEach(row -> rowIds.add((Long) row.getPrimaryKeyValue()));
    		BizFlowEventUtil.activateEvent(rowIds);
    		// Shown only after activateEvent returns normally.
    		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DataDelete_7", "epm-eb-formplugin"));
    	}
    }

}
