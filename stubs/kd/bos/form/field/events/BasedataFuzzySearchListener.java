// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    default void handleData(BasedataFuzzySearchEvent searchEvent) {
    }
}
