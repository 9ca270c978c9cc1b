// Stand-in, not the real class: only what this project calls, with plain defaults; a catalog node (id, name, parent and
// children) when the builder makes one from catalog rows.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;

public class TemplateCataLogTree implements kd.epm.eb.common.tree.ITreeNode<Object>, java.io.Serializable {

    Long id;
    String name;
    TemplateCataLogTree parent;
    List<TemplateCataLogTree> children;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TemplateCataLogTree getParent() {
        return parent;
    }

    public List<TemplateCataLogTree> getChildren() {
        return children;
    }

    public void setSeq(int seq) {
    }

    public Object getSeq() {
        return null;
    }
}
