// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives the plan status code (wait "1" and executing
// "2", the active ones BgmdModelList looks for; end "3", cancel "4"); the title is the constant's name (no texts here).
package kd.epm.eb.common.enums.adminmode;

public enum PlanStatusEnum {
    CANCEL("4"), END("3"), WAIT("1"), EXECUTING("2");

    private final String code;

    PlanStatusEnum(String code) {
        this.code = code;
    }

    public Object getIndex() {
        return code;
    }

    public String getTitle() {
        return name();
    }
}
