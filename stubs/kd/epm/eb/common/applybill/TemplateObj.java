// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class TemplateObj {

    public TemplateObj() {
    }

    public TemplateObj(Object entryKey, Object templateID, Object number, Object name) {
    }

    public Long getTemplateId() {
        return null;
    }
}
