// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import kd.epm.eb.formplugin.mapping.WhiteListListPlugin;
import kd.epm.eb.formplugin.model.permission.ModelDistributeListPlugin;
import kd.epm.eb.formplugin.rpa.RpaEntityRefListPlugin;
import kd.epm.eb.formplugin.rpa.RpaTaskLogListPlugin;

public class ListGridView {

    public void addClickListener(ModelDistributeListPlugin modelDistributeListPlugin) {
    }

    public void addClickListener(WhiteListListPlugin whiteListListPlugin) {
    }

    public void setOrderAndFilter(int value) {
    }

    public void addClickListener(RpaTaskLogListPlugin rpaTaskLogListPlugin) {
    }

    public void addClickListener(RpaEntityRefListPlugin rpaEntityRefListPlugin) {
    }
}
