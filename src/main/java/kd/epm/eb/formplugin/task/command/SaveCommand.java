/*
 * Guards a save request before handing it to the plugin's own save button handling. When a report
 * process id is cached and an approval bill exists for it, the save is refused unless the view was
 * opened with an approveBill parameter. A task that is not enabled is also refused. Otherwise a
 * btn_save item click is raised on the plugin.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 保存
 */
public class SaveCommand extends BgTaskExecuteCommand{

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // The approval check runs only when curReportProcessId is cached. Any nonzero result
        // blocks the save unless the approveBill custom parameter is non-empty.
        if (StringUtils.isNotEmpty(this.pageCache.get("curReportProcessId"))) {
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(this.pageCache.get("curReportProcessId")));
            String idstr = (String) formView.getFormShowParameter().getCustomParam("approveBill");
            if (existApproveBill != 0 && kd.epm.eb.common.utils.StringUtils.isEmpty(idstr)) {
                this.formView.showErrorNotification(ResManager.loadKDString("报表已提交，无法进行此操作。", "SaveCommand_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.pageCache.get("current_task")))) {
            this.formView.showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Builds a synthetic click with this command as source so the save runs the same path as
        // pressing btn_save.
        ItemClickEvent evt = new ItemClickEvent(this, "btn_save", "");
        formPlugin.itemClick(evt);

    }

}
