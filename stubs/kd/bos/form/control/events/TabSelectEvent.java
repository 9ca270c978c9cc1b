// Stand-in, not the real class: only what this project calls; the event keeps its tab and the key of the tab page selected.
package kd.bos.form.control.events;

public class TabSelectEvent {

    private Object source;
    private String tabKey;

    public TabSelectEvent() {
    }

    public TabSelectEvent(Object tab, Object currentTab) {
        this.source = tab;
        this.tabKey = currentTab == null ? null : currentTab.toString();
    }

    public String getTabKey() {
        return tabKey;
    }

    public Object getSource() {
        return source;
    }
}
