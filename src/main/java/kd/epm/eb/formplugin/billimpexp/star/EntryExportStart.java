package kd.epm.eb.formplugin.billimpexp.star;

public class EntryExportStart {

    public EntryExportStart() {
    }

    public EntryExportStart(String billKey) {
    }
}
