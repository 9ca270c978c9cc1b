// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

import java.util.List;

public class FloatRows {

    public FloatRows() {
    }

    public FloatRows(String areaIndex, Integer floatIndex, List tempDim) {
    }

    public List<FloatRows.FloatRow> getFloatRows() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public List<String> getFloatDims() {
        return null;
    }

    public int getSeq() {
        return 0;
    }

    public void setFormatDtos(Object totalRowFormatInfos) {
    }

    public int getRangeType() {
        return 0;
    }

    public void setFloatRows(List floatRows1) {
    }

    public static class FloatRow {

        public FloatRow() {
        }

        public List<String> getColItems() {
            return null;
        }

        public void setIndexInArea(Integer indexInArea) {
        }

        public void setColItems(List tempMember) {
        }

        public List<String> getColItemNames() {
            return null;
        }

        public void setColItemNames(List colItemNames) {
        }

        public Integer[] getSortSeq() {
            return null;
        }
    }
}
