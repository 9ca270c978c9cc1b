package kd.epm.eb.formplugin.bgadjust.impexp;

public class AdjustEntryExportStart {

    public AdjustEntryExportStart() {
    }

    public AdjustEntryExportStart(String billKey, Object dataModel) {
    }
}
