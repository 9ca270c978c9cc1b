// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class PagerClickEvent {

    public Object getSource() {
        return null;
    }

    public int getPageRows() {
        return 0;
    }
}
