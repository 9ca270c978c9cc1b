// Stand-in, not the real class: only what this project calls; the grid and its rows selected now and before.
package kd.bos.form.control.events;

import java.util.List;

public class SelectRowsEvent {

    private Object source;
    private List<Integer> newRows;
    private List<Integer> oldRows;

    public SelectRowsEvent() {
    }

    /** The grid's rows selected now and before (the runner's rows: event). */
    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        this.source = source;
        this.newRows = newRows;
        this.oldRows = oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public Object getSource() {
        return source;
    }
}
