// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportTotalTitleFormatDto {

    public FixReportTotalTitleFormatDto() {
    }

    public FixReportTotalTitleFormatDto(Object dimNumber, Object format, Object suffix, Object prefix) {
    }

    public Object getDimNumber() {
        return null;
    }

    public Object getFormat() {
        return null;
    }

    public Object getSuffix() {
        return null;
    }

    public Object getPrefix() {
        return null;
    }
}
