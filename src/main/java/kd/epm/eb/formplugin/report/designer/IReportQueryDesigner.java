package kd.epm.eb.formplugin.report.designer;

public interface IReportQueryDesigner {
}
