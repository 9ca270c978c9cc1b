// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.List;
import java.util.function.Function;

public class F7SelectedList {

    public void addF7SelectedListRemoveListener(kd.bos.list.events.F7SelectedListRemoveListener dimensionMemberBaseEdit) {
    }

    public void addF7SelectedListRemoveAllListener(Object dimensionMemberBaseEdit) {
    }

    public void removeAllItems() {
    }

    public void addItems(List valueTextItems) {
    }

    public void addF7SelectedListRemoveAllListener(Function function) {
    }

    public void addF7SelectedListRemoveListener(Function function) {
    }

}
