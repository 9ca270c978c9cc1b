// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateAtAllCfgEntity {

    public String getRatioMembNum() {
        return null;
    }

    public Object getAdjustMembNum() {
        return null;
    }
}
