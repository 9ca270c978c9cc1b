// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.metadata;

public class DataRow implements kd.epm.eb.olap.api.metadata.IDataRow {

    public DataRow() {
    }
}
