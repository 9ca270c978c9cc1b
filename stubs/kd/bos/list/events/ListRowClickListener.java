// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }
}
