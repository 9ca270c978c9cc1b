// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.report.excel;

import java.util.Set;

public class ExportExceptionHelper {

    public static ExportExceptionHelper getInstance() {
        return new ExportExceptionHelper();
    }

    public void setTimeout(String exportLogId, int exportTimeout) {
    }

    public void judgeMaxExportSize(int totalValueSize, int maxExportSize) {
    }

    public void judgeExportCancel(Long exportLogId) {
    }

    public void removeCancelExportLogIdCache(Long exportLogId) {
    }

    public void cacheCancelExportLogIds(Set exportLogIds) {
    }
}
