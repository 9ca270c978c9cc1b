// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.template;

public enum TitleSplitTypeEnum {
    LEFT, RIGHT, NONE;

    public Object getType() {
        return null;
    }
}
