// Stand-in, not the real class: only what this project calls; the model, scheme, year, version and data type a scheme is
// assigned for, as given (serializable, as pages pass it).
package kd.epm.eb.common.applybill;

public class SchemeAssignDimGroup implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Object modelId;
    private Object schemeId;
    private Object yearId;
    private Object versionId;
    private Object dataTypeId;

    public SchemeAssignDimGroup() {
    }

    public SchemeAssignDimGroup(Object modelId, Object reportScheme, Object year, Object version, Object datatype) {
        this.modelId = modelId;
        this.schemeId = reportScheme;
        this.yearId = year;
        this.versionId = version;
        this.dataTypeId = datatype;
    }

    public Object getSchemeId() {
        return schemeId;
    }

    public Object getYearId() {
        return yearId;
    }

    public Object getVersionId() {
        return versionId;
    }

    public Object getDataTypeId() {
        return dataTypeId;
    }
}
