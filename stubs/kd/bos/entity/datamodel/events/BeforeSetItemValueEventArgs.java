// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

public class BeforeSetItemValueEventArgs {

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return null;
    }

    public Object getValue() {
        return null;
    }
}
