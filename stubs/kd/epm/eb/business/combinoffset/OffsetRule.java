// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.combinoffset;

public class OffsetRule {

    public OffsetRule() {
    }

    public void setModelID(Long longValue) {
    }

    public void setBusmodelID(Object longValue) {
    }

    public void setName(Object object) {
    }

    public void setDescription(Object object) {
    }

    public Long getEntityViewId() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getDescription() {
        return null;
    }

    public Object getCatalogID() {
        return null;
    }

    public Object getModelID() {
        return null;
    }

    public Object getBusmodelID() {
        return null;
    }

    public void setId(Object value) {
    }

    public void setCatalogID(Object object) {
    }

    public void setNumber(Object object) {
    }

    public void setEntityViewId(Object longValue) {
    }
}
