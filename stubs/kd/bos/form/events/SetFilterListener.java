// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
