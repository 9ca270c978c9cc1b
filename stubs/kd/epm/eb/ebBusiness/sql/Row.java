// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.sql;

public class Row {

    public String getString(String dimNumber) {
        return null;
    }
}
