// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.enums;

public enum TemplateCatalogTypeEnum {
    TEMPLATECATALOG;

    public Object getType() {
        return null;
    }
}
