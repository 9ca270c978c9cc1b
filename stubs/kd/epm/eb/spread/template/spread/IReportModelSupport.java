// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spread;

public interface IReportModelSupport {

    default kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager getSpreadManager() {
        return null;
    }
}
