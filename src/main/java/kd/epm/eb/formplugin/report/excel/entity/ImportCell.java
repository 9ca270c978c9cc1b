package kd.epm.eb.formplugin.report.excel.entity;

public class ImportCell {

    public String getValue() {
        return null;
    }
}
