// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs {

    public java.util.Map<String, Object> getSourceData() {
        return null;
    }
}
