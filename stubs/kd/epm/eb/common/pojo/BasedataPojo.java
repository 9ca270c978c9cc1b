// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class BasedataPojo {

    public BasedataPojo() {
    }

    public BasedataPojo(Object userId, Object string, Object assignee) {
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }
}
