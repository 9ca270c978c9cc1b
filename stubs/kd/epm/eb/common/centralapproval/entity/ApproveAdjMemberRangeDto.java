// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

import java.util.List;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;

public class ApproveAdjMemberRangeDto {

    public ApproveAdjMemberRangeDto() {
    }

    /**
     * setRowIndex ignores its value here, so getRowIndex gives null.
     */
    public void setRowIndex(int i) {
    }

    public void setMembers(List members) {
    }

    public void setRangeType(ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue) {
    }

    public void setDimType(ApproveAdjDimTypeEnum dimTypeEnum) {
    }

    public void setBillType(String billType) {
    }

    public void setBillTypeName(String billTypeName) {
    }

    public void setBudgetEntityBaseEntityData(List budgetEntityBaseEntityData) {
    }

    public Object getRowIndex() {
        return null;
    }

    public void setOrgReferenceField(Object referenceField) {
    }

    public void setDimMemLevel(Object dimMemLevel) {
    }

    public void setDimName(String dimName) {
    }

    public void setDimNum(String dimNumber) {
    }
}
