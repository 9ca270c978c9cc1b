// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.controller;

public interface IShrekSave extends AutoCloseable {

    default void close() {
    }

    default void addValues(Object keys) {
    }

    default void add(Object strings, Object object) {
    }
}
