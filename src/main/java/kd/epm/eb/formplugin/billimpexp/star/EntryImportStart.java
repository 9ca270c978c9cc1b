package kd.epm.eb.formplugin.billimpexp.star;

public class EntryImportStart {

    public EntryImportStart() {
    }

    public EntryImportStart(String billKey) {
    }
}
