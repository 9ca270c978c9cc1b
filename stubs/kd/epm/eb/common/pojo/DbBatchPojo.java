// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class DbBatchPojo {

    public Object field(String... strings) {
        return null;
    }

    public Object whereEqual(String string, Long modelIdLong) {
        return null;
    }

}
