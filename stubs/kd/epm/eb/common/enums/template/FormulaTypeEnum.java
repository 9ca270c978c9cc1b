// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.template;

public enum FormulaTypeEnum {
    ENTITY_PAGEVIEW;

    public String getNumber() {
        return null;
    }
}
