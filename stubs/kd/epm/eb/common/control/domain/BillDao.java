// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.control.domain;

public class BillDao {

    public BillDao() {
    }

    public BillDao(Object object, Object text, String entityNumber) {
    }

    public String getName() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
