// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.container;

import java.util.List;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.analyze.AnalyzeWayPlugin;
import kd.epm.eb.formplugin.control.ControlOperLogDetailNewPlugin;
import kd.epm.eb.formplugin.task.BgTaskPersonRemindPlugin;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastPlugin;

public class Container extends Control {

    public Container() {
    }

    public List<Control> getItems() {
        return null;
    }

    public void addClickListener(VersionConstrastPlugin versionConstrastPlugin) {
    }

    public void setKey(String key) {
    }

    public void addClickListener(BgTaskPersonRemindPlugin bgTaskPersonRemindPlugin) {
    }

    public Object getKey() {
        return null;
    }

    public void setCollapse(boolean flag) {
    }

    public Object getModel() {
        return null;
    }

    public Object getView() {
        return null;
    }

    public void addClickListener(ControlOperLogDetailNewPlugin controlOperLogDetailNewPlugin) {
    }

    public void addClickListener(AnalyzeWayPlugin analyzeWayPlugin) {
    }
}
