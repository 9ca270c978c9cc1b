// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class SchemeAssignDimGroup {

    public SchemeAssignDimGroup() {
    }

    public SchemeAssignDimGroup(Object modelId, Object reportScheme, Object year, Object version, Object datatype) {
    }

    public Object getSchemeId() {
        return null;
    }

    public Object getYearId() {
        return null;
    }

    public Object getVersionId() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }
}
