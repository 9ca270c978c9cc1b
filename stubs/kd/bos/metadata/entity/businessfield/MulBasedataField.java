// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends kd.bos.metadata.entity.commonfield.Field<Object> {

    public MulBasedataField() {
    }

    public Object getBaseEntityId() {
        return null;
    }

    public void setBaseEntityId(Object baseEntityId) {
    }
}
