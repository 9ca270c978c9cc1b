// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.adjust;

public class ImportDataPojo {

    public ImportDataPojo() {
    }

    public String getBizname() {
        return null;
    }

    public void setBizid(Object longValue) {
    }

    public void setBiznumber(Object string) {
    }

    public void setBizname(Object string) {
    }
}
