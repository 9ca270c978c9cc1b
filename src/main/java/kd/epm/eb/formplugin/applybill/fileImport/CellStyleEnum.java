package kd.epm.eb.formplugin.applybill.fileImport;

public enum CellStyleEnum {
    MUST_INPUT, MERGE, MUST_INPUT_TITLE, TITLE, TOP, TEXT;

    public Object getNumber() {
        return null;
    }
}
