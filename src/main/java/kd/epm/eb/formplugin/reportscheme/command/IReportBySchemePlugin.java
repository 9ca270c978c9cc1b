package kd.epm.eb.formplugin.reportscheme.command;

import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * A report-filling page that works by report scheme (the report preparation workbench): the task
 * commands act on it as on a task execution page.
 */
public interface IReportBySchemePlugin extends IBgTaskExecutePlugin {
}
