package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Saves the report open in the report preparation workbench: the workbench has already checked
 * that the report may be edited, so the save click goes to the report's own plug-in, which
 * handles "btn_save".
 */
public class SaveCommand {

    public SaveCommand() {
    }

    public void execute(ReportPreparationListPlugin reportPreparationListPlugin) {
        AbstractReportPlugin reportPlugin = reportPreparationListPlugin.getReportProcessPlugin();
        // When no report plug-in is open, the save click is dropped without notice.
        if (reportPlugin == null) {
            return;
        }
        // The event's source is the workbench plug-in, not the report plug-in that receives it.
        reportPlugin.itemClick(new ItemClickEvent(reportPreparationListPlugin, "btn_save", ""));
    }
}
