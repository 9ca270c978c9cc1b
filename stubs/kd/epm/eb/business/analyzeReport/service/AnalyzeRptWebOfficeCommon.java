// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analyzeReport.service;

import kd.bos.logging.Log;

public class AnalyzeRptWebOfficeCommon {

    public static void doLog(String info, Log log) {
    }
}
