// Stand-in, not the real class: only what this project calls, with plain defaults; the stored status: published "1", interim "0".
package kd.epm.eb.common.enums;

public enum TemplateStatus {
    PUBLISH, INTERIM;

    public Object getValue() {
        return this == PUBLISH ? "1" : "0";
    }
}
