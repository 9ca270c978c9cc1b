// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.sql;

public class MDResultSet {

    public boolean next() {
        return false;
    }

    public Row getRow() {
        return null;
    }
}
