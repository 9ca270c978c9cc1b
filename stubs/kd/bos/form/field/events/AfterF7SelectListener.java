// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;


public interface AfterF7SelectListener {

    default void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    default void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener dimensionCombinationEditNewPlugin, String key) {
    }

    default void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener rptSectionPlugin, String[] keys) {
    }
}
