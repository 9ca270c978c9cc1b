// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjMemberRangeDto;

public enum ApproveAdjDimTypeEnum {
    TYPE_TWO, TYPE_ONE;

    public static Map<String, String> getLevelsByDimNumber(String dimNumber, Set levels) {
        return null;
    }

    public static Map<String, String> getTypeOneLevels(Set<Integer> levels) {
        return null;
    }

    public String getValue() {
        return null;
    }

    public static ApproveAdjDimTypeEnum getTypeByValue(String dimtype) {
        return null;
    }

    public static String getDimMemberRange(ApproveAdjMemberRangeDto approveAdjMemberRangeDto, boolean flag) {
        return null;
    }

    public static boolean isAdjDim(String number) {
        return false;
    }

    public static ApproveAdjDimTypeEnum getTypeByDimNumber(Object dimNumber) {
        return null;
    }

    public enum RangeTypeEnum {
        RANGE_LEVEL, RANGE_MEMBER;

        public String getValue() { // the position from 0 as text (stand-in value)
            return String.valueOf(ordinal());
        }

        public String getDesc() { // the constant's name (no texts here)
            return name();
        }

        public static ApproveAdjDimTypeEnum.RangeTypeEnum getTypeByValue(Object rangeType) {
            for (RangeTypeEnum type : values()) {
                if (type.getValue().equals(String.valueOf(rangeType))) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum TypeTwoLevelEnum {
        ONE, TWO, THREE, FOUR;

        public static ApproveAdjDimTypeEnum.TypeTwoLevelEnum getLevelByValue(String value) {
            return null;
        }

        public String getValue() {
            return null;
        }

        public String getDesc() {
            return null;
        }
    }

    public enum TypeOneLevelEnum {
        SPECIAL, COMMON;

        public Object getValue() {
            return null;
        }

        public String getDesc() {
            return null;
        }
    }
}
