/*
 * Holds a scheme assignment filter as five Long ids, set once through the constructor and read
 * through getters; the no-argument constructor leaves all of them null.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

public class ReportPreparationSchemeAssignFilter {

    private Long periodId;

    private Long versionId;

    private Long dataTypeId;

    private Long schemeId;

    private Long schemeAssignId;

    public ReportPreparationSchemeAssignFilter() {
    }

    /** The scheme assignment's id, scheme, year, data type and version (as the workbench reads them). */
    public ReportPreparationSchemeAssignFilter(Long schemeAssignId, Long schemeId, Long periodId, Long dataTypeId, Long versionId) {
        // Arguments come in the order assignment, scheme, period, data type, version; all are
        // Long, so swapping data type and version still compiles and silently fills the wrong
        // fields.
        this.schemeAssignId = schemeAssignId;
        this.schemeId = schemeId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }
}
