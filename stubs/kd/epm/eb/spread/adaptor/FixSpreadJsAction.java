// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.adaptor;

import kd.bos.form.spread.event.SpreadEvent;

public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction() {
    }



    public FixSpreadJsAction(Object abstractReportPlugin, String spreadKey) {
    }

    public void cellValueUpdate(SpreadEvent spreadEvent) {
    }
}
