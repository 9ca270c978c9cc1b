// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

public class DecDimension {

    public String getDimNumber() {
        return null;
    }

    public void setStatus(Object value) {
    }

    public Object getStatus() {
        return null;
    }

    public void setAgent(Object agent) {
    }

    public String getDimMember() {
        return null;
    }

    public String getAgent() {
        return null;
    }
}
