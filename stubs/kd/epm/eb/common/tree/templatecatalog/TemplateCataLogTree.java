// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;

public class TemplateCataLogTree implements kd.epm.eb.common.tree.ITreeNode<Object> {

    public Long getId() {
        return null;
    }

    public TemplateCataLogTree getParent() {
        return null;
    }

    public List<TemplateCataLogTree> getChildren() {
        return null;
    }

    public void setSeq(int seq) {
    }

    public Object getSeq() {
        return null;
    }
}
