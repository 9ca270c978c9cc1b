// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

import kd.epm.eb.formplugin.analysereport.DimensionCombinationEditNewPlugin;
import kd.epm.eb.formplugin.template.templateview.RptSectionPlugin;

public interface AfterF7SelectListener {

    default void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    default void addAfterF7SelectListener(DimensionCombinationEditNewPlugin dimensionCombinationEditNewPlugin, String string) {
    }

    default void addAfterF7SelectListener(RptSectionPlugin rptSectionPlugin, String[] strings) {
    }
}
