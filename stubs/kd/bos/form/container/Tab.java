// Stand-in, not the real class: only what this project calls, with plain defaults; the current tab is the one last activated,
// and activating a tab fires tabSelected on the tab's select listeners, as the host does (not again from that page's own tabSelected).
package kd.bos.form.container;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends kd.bos.form.control.Control {

    private String currentTab;
    private final List<Object> selectListeners = new java.util.ArrayList<>();

    /** The listeners added by addTabSelectListener (stand-in: activeTab gives them tabSelected). */
    public List<Object> getRunnerSelectListeners() {
        return selectListeners;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public List<Control> getItems() {
        return null;
    }

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener reportSchemeEditPlugin) {
        selectListeners.add(reportSchemeEditPlugin);
    }

    public String getKey() {
        return super.getKey();
    }

    public void addTabSelectListener(Function function) {
        selectListeners.add(function);
    }

    public void selectTab(String tabKey) {
    }

    public void deleteControls(String[] keys) {
    }

    public void activeTab(Object number) {
        currentTab = number == null ? null : number.toString();
        if (!selecting.add(currentTab)) {
            return; // activated again by its own tabSelected: the page is already the one selected, no second tabSelected
        }
        kd.bos.form.control.events.TabSelectEvent selected = new kd.bos.form.control.events.TabSelectEvent(this, currentTab);
        try {
            for (Object l : new java.util.ArrayList<>(selectListeners)) {
                if (l instanceof TabSelectListener) {
                    ((TabSelectListener) l).tabSelected(selected);
                } else if (l instanceof Consumer) {
                    ((Consumer<kd.bos.form.control.events.TabSelectEvent>) l).accept(selected);
                } else if (l instanceof Function) {
                    ((Function) l).apply(selected);
                }
            }
        } finally {
            selecting.remove(selected.getTabKey());
        }
    }

    /** The pages whose tabSelected is being delivered. */
    private final java.util.Set<String> selecting = new java.util.HashSet<>();

    public void addTabCloseListener(kd.bos.form.control.events.TabCloseListener listener) {
    }

    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener reportQueryListPagePlugin) {
        getRunnerListeners().add(reportQueryListPagePlugin);
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener decomposeTaskPlugin) {
        getRunnerListeners().add(decomposeTaskPlugin);
    }

    public void addTabSelectListener(Consumer<kd.bos.form.control.events.TabSelectEvent> consumer) {
        selectListeners.add(consumer);
    }

}
