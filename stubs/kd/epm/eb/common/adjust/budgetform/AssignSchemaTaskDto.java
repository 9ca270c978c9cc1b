// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjust.budgetform;

/**
 * Every getter gives null in this stub.
 */
public class AssignSchemaTaskDto {

    public java.util.Date getAssignTime() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }

    public Long getPeriodId() {
        return null;
    }

    public Object getAssignName() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public Object getOrgViewId() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }

    public Object getVersionId() {
        return null;
    }
}
