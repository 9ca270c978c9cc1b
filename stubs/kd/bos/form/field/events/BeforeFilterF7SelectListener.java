// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    default void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
    }
}
