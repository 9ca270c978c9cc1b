// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent evt);

}
