// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.headerarea;

public class DefaultHeaderAreaSetting implements kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting {

    public DefaultHeaderAreaSetting() {
    }
}
