// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.util;

import java.util.List;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;

public class ExamineReportUtils {

    public static List<ExamineCheckMemGroup> getNoPassMemberGroupV1(ExamineCheckReportV1 examineCheckReportV1) {
        return null;
    }
}
