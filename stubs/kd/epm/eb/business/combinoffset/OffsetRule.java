// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.combinoffset;

/**
 * Setters ignore their arguments and getters return null, so nothing set can be read back.
 */
public class OffsetRule {

    public OffsetRule() {
    }

    public void setModelID(Long modelId) {
    }

    public void setBusmodelID(Object busModelId) {
    }

    public void setName(Object name) {
    }

    public void setDescription(Object description) {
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

    public void setCatalogID(Object catalogId) {
    }

    public void setNumber(Object number) {
    }

    public void setEntityViewId(Object entityViewId) {
    }
}
