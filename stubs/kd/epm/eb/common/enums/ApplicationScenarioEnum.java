// Stand-in, not the real class: only what this project calls; TARGETMEASURE is the preset target-measure scenario, code
// "Target_sys" (the code that decompose/plugin/target/TargetSchemeListPlugin looks for).
package kd.epm.eb.common.enums;

public enum ApplicationScenarioEnum {
    TARGETMEASURE("Target_sys");

    private final String number;

    ApplicationScenarioEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
