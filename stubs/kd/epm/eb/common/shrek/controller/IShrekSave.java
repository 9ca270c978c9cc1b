// Stand-in, not the real class: a save session of the OLAP stand-in; ShrekOlapServiceHelper.saveData gives one that
// writes each cell at once (a null value clears it).
package kd.epm.eb.common.shrek.controller;

public interface IShrekSave extends AutoCloseable {

    default void close() {
    }

    /** A row: the value first, then the members in the order of the session's dimensions. */
    default void addValues(Object keys) {
    }

    /** The members (String[] in the order of the session's dimensions) and the value. */
    default void add(Object dimMembers, Object value) {
    }
}
