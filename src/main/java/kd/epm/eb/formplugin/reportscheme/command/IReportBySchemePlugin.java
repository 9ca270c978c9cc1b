package kd.epm.eb.formplugin.reportscheme.command;

public interface IReportBySchemePlugin {

    default Object getReportProcessPlugin() {
        return null;
    }

    default Object getView() {
        return null;
    }
}
