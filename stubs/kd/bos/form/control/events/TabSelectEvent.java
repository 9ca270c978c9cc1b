// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class TabSelectEvent {

    public TabSelectEvent() {
    }

    public TabSelectEvent(Object tab, Object currentTab) {
    }

    public String getTabKey() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
