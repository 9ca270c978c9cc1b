// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void beforeSingleMemberF7Select(BeforeF7SelectEvent e) {
    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
    }

    default boolean checkIsBusPlanDetailKey(EntryTemplateConfig entryTemplateConfig, int row, Object column) {
        return false;
    }
}
