// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public BasedataField() {
    }

    public void setViewDetail(boolean viewDetail) {
    }

    public Object getBaseEntityId() {
        return null;
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setBaseEntityNumber(Object memberModel) {
    }

    public void setBaseEntityId(Object baseEntityId) {
    }
}
