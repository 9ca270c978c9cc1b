// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportRowSeqDto {

    public Object getSeqcol() {
        return null;
    }

    public boolean isTotalRowNeedSeq() {
        return false;
    }
}
