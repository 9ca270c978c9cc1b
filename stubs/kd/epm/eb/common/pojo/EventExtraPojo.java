// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class EventExtraPojo {

    public EventExtraPojo() {
    }

    public void setMethodNameString(String string) {
    }

    public Object getIdString() {
        return null;
    }
}
