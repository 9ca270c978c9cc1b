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

    /** Read back from the page cache, its id is again the Long that DynamicObject.getLong gives (callers compare the two with ==). */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (id != null) {
            kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.newObject("eb_applytemplatelog");
            o.set("id", id);
            id = o.getLong("id");
        }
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

    int seq;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Object getSeq() {
        return seq;
    }
}
