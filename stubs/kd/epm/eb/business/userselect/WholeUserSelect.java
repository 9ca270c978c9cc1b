// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.userselect;

public class WholeUserSelect {

    public WholeUserSelect() {
    }

    public Long getYear() {
        return null;
    }

    public Long getCurrency() {
        return null;
    }

    public Long getVersion() {
        return null;
    }

    public Object getByPropertyName(String key) {
        return null;
    }

    public void putByPropertyName(String string, Object object) {
    }

    public void setModel(Long longValue) {
    }
}
