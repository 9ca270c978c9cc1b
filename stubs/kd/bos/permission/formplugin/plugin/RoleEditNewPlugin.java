// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;

public class RoleEditNewPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    public kd.bos.permission.formplugin.util.PermPageCacheUtil permPageCacheUtil;

    public kd.bos.permission.formplugin.util.AllFuncPermTreeUtil allFuncPermTreeUtil;

    public kd.bos.form.control.TreeView allFuncPermTreeView;

    public RoleEditNewPlugin() {
    }

    public void initialize() {
    }

    public void initialVariable() {
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }

}
