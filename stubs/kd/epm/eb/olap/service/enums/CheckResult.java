// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.enums;

public enum CheckResult {
    OlapCalc, AlgoCalc;
}
