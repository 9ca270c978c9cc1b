// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives a code of its own
// (the status kept in records and the page cache).
package kd.epm.eb.common.enums;

public enum OffsetEntryStatusEnum {
    INPUT, SYSGEN;

    public Object getIndex() {
        return String.valueOf(ordinal() + 1);
    }
}
