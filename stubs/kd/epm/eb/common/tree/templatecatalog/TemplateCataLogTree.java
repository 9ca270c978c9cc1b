// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;

public class TemplateCataLogTree {

    public Long getId() {
        return null;
    }

    public Object getParent() {
        return null;
    }

    public List<Object> getChildren() {
        return null;
    }

    public void setSeq(int seq) {
    }

    public Object getSeq() {
        return null;
    }
}
