// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public interface TabCloseListener {

    void tabClose(TabCloseEvent tabCloseEvent);
}
