// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

public class AutoFloatHelper {

    public AutoFloatHelper() {
    }

    public AutoFloatHelper(Object view, Object spreadManager, Object spreadContainer, Object templateModel) {
    }

    public AutoFloatHelper(Object formView, Object currentEbSpreadManager, Object spreadContainer, Object currentTemplateModel, Object flag) {
    }

    public String checkRowColOverlap() {
        return null;
    }

    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager areaManager) {
        return null;
    }

    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager areaManager) {
        return null;
    }

    public void setMemberDisplayType(Object memberDisplayType) {
    }

    public void setAreaOverLap(String areaOverLap) {
    }

    public void setCurrentEntityMember(Object currentEntityNumber) {
    }

    public void setFilterMemberList(List filterWithFilterAndCentralized) {
    }

    public Set<Integer> getInsertedRowCols() {
        return null;
    }

    public Set<Integer> getUpdatedRowCols() {
        return null;
    }

    public static UserObject getFloatCellUserObject(MultiAreaManager multiAreaManager, Object relativerow, Object relativecol) {
        return null;
    }

    public void setValueIntoSpreadManager(List insertMembers, Object multiAreaManager, Object startRow, Object startCol, boolean flag, List updateMembers) {
    }

    public void setActionType(String actionType) {
    }

    public void setValueIntoSpreadManager(List members, Object multiAreaManager, Object startRow, Object startCol, boolean flag, boolean flag2, Object object) {
    }

    public void autoFloatByMember(List floatRows, Object rows, boolean refreshAllAreas) {
    }

    public void setValueIntoSpreadManager(List insertMembers, MultiAreaManager areaManager, int realBeginRow, int maCol, boolean flag, boolean flag2, boolean flag3, Object object, Object object2) {
    }
}
