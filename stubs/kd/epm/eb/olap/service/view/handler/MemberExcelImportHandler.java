// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.handler;

import java.util.List;
import kd.epm.eb.common.utils.LogStats;

public class MemberExcelImportHandler {

    public MemberExcelImportHandler() {
    }

    public MemberExcelImportHandler(Object saveCtx) {
    }

    public void execute(List workbooks, List workBookValid, LogStats stats) {
    }

    public Object getSaveMemberNumbers() {
        return null;
    }
}
