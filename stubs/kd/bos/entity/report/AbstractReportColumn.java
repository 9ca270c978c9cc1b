// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractReportColumn {

    public LocaleString getCaption() {
        return null;
    }
}
