// Stand-in, not the real class: only what this project calls, with plain defaults; initTree with the lock page's handler
// fills its entry with the whole tree, node by node (each row below its parent), and shows the grid; so with the parameter
// page's handler the organisations below the root, and with the data lock page's handler the nodes below the root (the tree
// then kept in the page cache as "cacheRoot").
package kd.epm.eb.common.lazytree;

import java.util.Map;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;

/**
 * initTree acts only when the handler is one of three handler types and a root was given. The
 * default constructor leaves all fields null, so initTree then does nothing, and the other methods
 * do nothing at all. Each branch deletes the entry's rows and walks the tree with a stack, pushing
 * children in reverse so rows come out parent first, in order. It adds one row per node through
 * the handler's doFillEntryRow and then refreshes the entry. The bgmd branch writes the root's own
 * row; the other two start below it.
 */
public class LazyTreeContainer {

    public LazyTreeContainer() {
    }

    private Object model;
    private Object view;
    private Object handler;
    private Object root;

    public LazyTreeContainer(Object model, Object view, Object handler, Object treeRoot) {
        this.model = model;
        this.view = view;
        this.handler = handler;
        this.root = treeRoot;
    }

    public void initTree() {
        if (handler instanceof kd.epm.eb.common.lazytree.datalock.DataLockLazyTreeHandler && root != null) {
            kd.epm.eb.common.lazytree.datalock.DataLockLazyTreeHandler h = (kd.epm.eb.common.lazytree.datalock.DataLockLazyTreeHandler) handler;
            String entryKey = (String) h.getEntryKey();
            kd.bos.entity.datamodel.IDataModel m = (kd.bos.entity.datamodel.IDataModel) model;
            m.deleteEntryData(entryKey);
            java.util.Deque<ITreeNode> next = new java.util.ArrayDeque<>(((kd.epm.eb.common.lazytree.datalock.EntityTree) root).getChildren());
            while (!next.isEmpty()) {
                kd.epm.eb.common.lazytree.datalock.EntityTree node = (kd.epm.eb.common.lazytree.datalock.EntityTree) next.pop();
                h.doFillEntryRow(m.getEntryEntity(entryKey).addNew(), node);
                for (int i = node.getChildren().size() - 1; i >= 0; i--) {
                    next.push(node.getChildren().get(i));
                }
            }
            ((kd.bos.form.IFormView) view).getPageCache().put("cacheRoot", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(root));
            ((kd.bos.form.IFormView) view).updateView(entryKey);
        }
        if (handler instanceof kd.epm.eb.common.lazytree.bgmdDatalock.BgmdDataLockLazyTreeHandler && root != null) {
            kd.epm.eb.common.lazytree.bgmdDatalock.BgmdDataLockLazyTreeHandler h = (kd.epm.eb.common.lazytree.bgmdDatalock.BgmdDataLockLazyTreeHandler) handler;
            String entryKey = (String) h.getEntryKey();
            kd.bos.entity.datamodel.IDataModel m = (kd.bos.entity.datamodel.IDataModel) model;
            m.deleteEntryData(entryKey);
            java.util.Deque<kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree> next = new java.util.ArrayDeque<>();
            next.push((kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree) root);
            while (!next.isEmpty()) {
                kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree node = next.pop();
                h.doFillEntryRow(m.getEntryEntity(entryKey).addNew(), node);
                for (int i = node.getChildren().size() - 1; i >= 0; i--) {
                    next.push(node.getChildren().get(i));
                }
            }
            ((kd.bos.form.IFormView) view).updateView(entryKey);
        }
        if (handler instanceof kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler && root != null) {
            kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler h = (kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler) handler;
            String entryKey = (String) h.getEntryKey();
            kd.bos.entity.datamodel.IDataModel m = (kd.bos.entity.datamodel.IDataModel) model;
            m.deleteEntryData(entryKey);
            java.util.Deque<kd.epm.eb.common.tree.model.AuthorOrgTreeNode> next = new java.util.ArrayDeque<>(((kd.epm.eb.common.tree.model.AuthorOrgTreeNode) root).getChildren());
            while (!next.isEmpty()) {
                kd.epm.eb.common.tree.model.AuthorOrgTreeNode node = next.pop();
                h.doFillEntryRow(m.getEntryEntity(entryKey).addNew(), node);
                for (int i = node.getChildren().size() - 1; i >= 0; i--) {
                    next.push(node.getChildren().get(i));
                }
            }
            ((kd.bos.form.IFormView) view).updateView(entryKey);
        }
    }

    public void searchBefore() {
    }

    public void searchNext() {
    }

    public void queryPageTreeNodeChildren(ITreeNode parentNode, int rowIndex, Map dataLockData, String modelId, QFilter qFilter, boolean isSearch) {
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    public void search(Object event) {
    }

    public void clearTree() {
    }
}
