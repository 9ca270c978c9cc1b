// Stand-in, not the real class: only what this project calls; fills a `treeentryentity` row of the parameter page from an
// organisation node: orgid, name, orgnumber, longnumber, parent and the org's flags in the maps given (by org number).
package kd.epm.eb.common.lazytree.paramterControl;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;

public class ParamterControlLazyTreeHandler {

    private Map balanceMap = new HashMap<>();
    private Map checkMemPermissionMap = new HashMap<>();
    private Map beyondMessageMap = new HashMap<>();

    public ParamterControlLazyTreeHandler() {
    }

    public ParamterControlLazyTreeHandler(Object name) {
    }

    public ParamterControlLazyTreeHandler setBalanceMap(Map ebBalanceMap) {
        this.balanceMap = ebBalanceMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setCheckMemPermissionMap(Map checkMemPermissionMap) {
        this.checkMemPermissionMap = checkMemPermissionMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setBeyondMessageMap(Map beyondMessageMap) {
        this.beyondMessageMap = beyondMessageMap;
        return this;
    }

    public Object getEntryKey() {
        return "treeentryentity";
    }

    public void doFillEntryRow(DynamicObject currRow, AuthorOrgTreeNode node) {
        currRow.set("orgid", node.getId());
        currRow.set("name", node.getName());
        currRow.set("orgnumber", node.getNumber());
        currRow.set("longnumber", node.getLongNumber());
        currRow.set("parent", node.getParent() == null ? 0L : node.getParent().getId());
        currRow.set("showebbalance", Boolean.TRUE.equals(balanceMap.get(node.getNumber())));
        currRow.set("showcheckmempermission", Boolean.TRUE.equals(checkMemPermissionMap.get(node.getNumber())));
        currRow.set("showbeyondmessage", Boolean.TRUE.equals(beyondMessageMap.get(node.getNumber())));
    }
}
