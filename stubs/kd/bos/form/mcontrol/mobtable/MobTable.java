// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its column-creation and data-handler
// listeners (the runner raises them as the page binds the table, or updates it, and shows its rows).
package kd.bos.form.mcontrol.mobtable;

import java.util.function.Consumer;

public class MobTable extends kd.bos.form.control.Control {

    public void addBeforeCreateMobTableColumnsListener(Object mobReportDetailPlugin) {
        getRunnerListeners().add(mobReportDetailPlugin);
    }

    public void addMobTablePackageDataHandlerListener(Consumer<kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent> consumer) {
        getRunnerListeners().add(consumer);
    }
}
