// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable;

import java.util.function.Consumer;

public class MobTable extends kd.bos.form.control.Control {

    public void addBeforeCreateMobTableColumnsListener(Object mobReportDetailPlugin) {
    }

    public void addMobTablePackageDataHandlerListener(Consumer<kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent> consumer) {
    }
}
