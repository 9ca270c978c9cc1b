// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class EventExtraPojo {

    public EventExtraPojo() {
    }

    public EventExtraPojo setMethodNameString(String string) {
        return this;
    }

    public String getIdString() {
        return null;
    }
}
