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

    public BasedataPojo setId(Object longValue) {
        return this;
    }

    public BasedataPojo setNumber(Object string) {
        return this;
    }

    public BasedataPojo setName(Object string) {
        return this;
    }
}
