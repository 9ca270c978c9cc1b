package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteCase {

    public Object getNumber() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getRuleAmount() {
        return null;
    }
}
