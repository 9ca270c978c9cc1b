// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlSetting;

public interface IBudgetBalance {

    default BigDecimal getBalance() {
        return null;
    }

    default BgControlSetting getSetting() {
        return null;
    }

    default BizModel getBizModel() {
        return null;
    }

    default Map<String, Object> toMap() {
        return null;
    }

    default BigDecimal getBudget() {
        return null;
    }

    default Member getPeriod(boolean isBudget) {
        return null;
    }

    default Member getMember(boolean isBudget, Object number) {
        return null;
    }

    default BgControlSetting getControlScheme() {
        return null;
    }

    default String getMemberKey(boolean isBudget, Object dimensions) {
        return null;
    }

    default boolean isCheckPermission() {
        return false;
    }

    default Member getOrgUnit(boolean isBudget) {
        return null;
    }

    default Member getAccount(boolean isBudget) {
        return null;
    }

    default Map<String, BgData> getExtAcData() {
        return null;
    }

    default Member getVersion(boolean isBudget) {
        return null;
    }

    default Member getCurrency(boolean isBudget) {
        return null;
    }

    default kd.epm.eb.common.cache.impl.Member getAuditTrail(boolean isBudget) {
        return null;
    }

    default Member getYear(boolean isBudget) {
        return null;
    }

    default Object getRealBudget() {
        return null;
    }

    default Object getActual() {
        return null;
    }

    default BigDecimal getBudgetOccupation() {
        return null;
    }

    default BigDecimal getActualChanges() {
        return null;
    }

    default BigDecimal getOccupation() {
        return null;
    }

    default BigDecimal getExecute() {
        return null;
    }

    default List<List<String>> getAcPeriod() {
        return null;
    }

    default void setCheckPermission(boolean checkPermission) {
    }

    default boolean hasMappingData() {
        return false;
    }

    default BigDecimal getOccAmount() {
        return null;
    }

    default BigDecimal getExeAmount() {
        return null;
    }

    default boolean isOccMatch() {
        return false;
    }

    default boolean isExeMatch() {
        return false;
    }

    default void setOccMatch(boolean occMatch) {
    }

    default void setExeMatch(boolean exeMatch) {
    }

    default Map<String, String> getMappingData(Object number) {
        return null;
    }
}
