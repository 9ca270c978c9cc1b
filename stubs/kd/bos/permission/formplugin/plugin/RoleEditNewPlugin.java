// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;

public class RoleEditNewPlugin {

    public Object permPageCacheUtil;

    public Object allFuncPermTreeUtil;

    public Object allFuncPermTreeView;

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

    public IFormView getView() {
        return null;
    }

    public void registerListener(EventObject e) {
    }

    public void addClickListeners(String string) {
    }

    public Map getPageCache() {
        return null;
    }

    public void beforeClick(BeforeClickEvent evt) {
    }
}
