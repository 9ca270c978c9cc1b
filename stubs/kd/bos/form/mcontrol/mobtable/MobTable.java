// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable;

import java.util.function.Consumer;
import kd.epm.eb.formplugin.report.mob.MobReportDetailPlugin;

public class MobTable {

    public void addBeforeCreateMobTableColumnsListener(MobReportDetailPlugin mobReportDetailPlugin) {
    }

    public void addMobTablePackageDataHandlerListener(Consumer consumer) {
    }
}
