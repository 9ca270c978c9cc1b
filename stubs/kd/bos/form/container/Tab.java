// Stand-in, not the real class: only what this project calls, with plain defaults; the current tab is the one last activated.
package kd.bos.form.container;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends kd.bos.form.control.Control {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public List<Control> getItems() {
        return null;
    }

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener reportSchemeEditPlugin) {
    }

    public String getKey() {
        return null;
    }

    public void addTabSelectListener(Function function) {
    }

    public void selectTab(String string) {
    }

    public void deleteControls(String[] strings) {
    }

    public void activeTab(Object number) {
        currentTab = number == null ? null : number.toString();
    }

    public void addTabCloseListener(kd.bos.form.control.events.TabCloseListener listener) {
    }

    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener reportQueryListPagePlugin) {
        getRunnerListeners().add(reportQueryListPagePlugin);
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener decomposeTaskPlugin) {
        getRunnerListeners().add(decomposeTaskPlugin);
    }

    public void addTabSelectListener(Consumer<kd.bos.form.control.events.TabSelectEvent> consumer) {
    }

}
