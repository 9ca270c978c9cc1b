// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

public enum ApproveAdTypeEnum {
    TYPE_ONE, TYPE_THREE, TYPE_TWO;
}
