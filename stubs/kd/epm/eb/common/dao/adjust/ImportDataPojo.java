// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the id, number and name set.
package kd.epm.eb.common.dao.adjust;

public class ImportDataPojo {

    private Object bizid;
    private Object biznumber;
    private Object bizname;

    public ImportDataPojo() {
    }

    public String getBizname() {
        return bizname == null ? null : String.valueOf(bizname);
    }

    public void setBizid(Object longValue) {
        bizid = longValue;
    }

    public void setBiznumber(Object string) {
        biznumber = string;
    }

    public void setBizname(Object string) {
        bizname = string;
    }
}
