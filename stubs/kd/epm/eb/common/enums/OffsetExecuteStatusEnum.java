// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives a code of its own
// (the status kept in records and the page cache).
package kd.epm.eb.common.enums;

public enum OffsetExecuteStatusEnum {
    SUCCESS;

    public Object getIndex() {
        return "1";
    }
}
