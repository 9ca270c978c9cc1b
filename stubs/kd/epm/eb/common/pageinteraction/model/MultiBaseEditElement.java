// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction.model;

public class MultiBaseEditElement {

    public MultiBaseEditElement() {
    }

    public MultiBaseEditElement(String name, String sign, String memberForm) {
    }

    public void addUserObject(String key, String id) {
    }

    public void setLabelDirection(String labelDirection) {
    }
}
