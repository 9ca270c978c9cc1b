// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bailorg.entity;

public class SimpleObject {

    public SimpleObject() {
    }

    public SimpleObject(String pointSrcMemName, String pointSrcMemNum) {
    }

    public SimpleObject(Object bailOrgId, Object string, Object string2) {
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Long getId() {
        return null;
    }
}
