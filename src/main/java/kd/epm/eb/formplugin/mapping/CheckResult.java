package kd.epm.eb.formplugin.mapping;

public class CheckResult {

    public String validateStr;

    public Object rowIndexes;

    public CheckResult() {
    }

    public void append(Object check, int value) {
    }
}
