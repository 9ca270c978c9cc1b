// Stand-in, not the real class: only what this project calls, with plain defaults; getExecProgress gives the share of an action's `eb_integration_log` store records that have run (100 when it has none left to run); getFieldGroupInfoByScheme a scheme type's map column group.
package kd.epm.eb.business.easupgrade.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class EASDataIntegrationUtil {

    public static int getExecProgress(Long actionId) {
        java.util.List<DynamicObject> logs = kd.bos.runner.Store.find("eb_integration_log", new QFilter("actionid", "=", String.valueOf(actionId)), null, 0);
        long done = logs.stream().filter(l -> "success".equals(l.getString("status"))).count();
        return logs.isEmpty() ? 100 : (int) (done * 100 / logs.size());
    }

    public static boolean showRangeCol(DataIntegrationType type, IntegrationSchemeType schemeType) {
        return false;
    }

    /** The map columns' group of a scheme type: its name (the stand-in: the type's constant) and whether the number is picked. */
    public static Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType) {
        return Pair.onePair(schemeType.name(), schemeType != IntegrationSchemeType.CUSTOM);
    }


    public static String serSysSetting(SysSettingInfo sourceSysSetting) {
        return null;
    }

    public static QFilter getBcmDimMemberMapFilter(Object integrationType, Long sourceModelId, Long sourceDimId, Long sourceOrgViewId, Long modelId, long datasetId, Long dimensionId, List viewIds) {
        return null;
    }

    public static DataIntegrationDimMapBaseInfo getOrSelMapInfo(boolean isSelect, Object view) {
        return null;
    }

    public static Long getDefaultMapCat(Long modelId) {
        return null;
    }

    public static Long getDefaultMemberMapIfEAS(IModelCacheHelper modelCacheHelper, String dimtarget, Long defaultMapCat) {
        return null;
    }

    public static QFilter getEasDimMemberMapFilter(Object integrationType, Long sourceObjectId, Long modelId, long datasetId, Long dimensionId, List viewId, String[] fields) {
        return null;
    }

    public static QFilter getGlDimMemberMapFilter(Object integrationType, GlBizFieldType fieldType, Long glObjId, Long calViewId, Long modelId, long datasetId, Long dimensionId, List viewId) {
        return null;
    }

    public static void setF7PermParam(MemberF7Parameter f7Param, Object modelId, boolean input) {
    }

    public static void setF7PermParam(RangeF7Param rangeF7Param, Object id, boolean inputType) {
    }

    public static List<Long> getConditionIdsBySchemes(Set integrationSchemeIds) {
        return null;
    }

    public static List<DataIntegrationQuery> changeRangeByPerm(List dataIntegrationQueryList, IModelCacheHelper modelCacheHelper, boolean isOutput, Long bizModelId) {
        return null;
    }

    public static void openMemberMapBaseForm(Object view, Object dataIntegrationMapListPlugin, Object mapInfo, Object nodeId, Long modelid, Object lockType) {
    }

    public static SysSettingInfo desSysSetting(String settingJson, IntegrationSchemeType typeByVal) {
        return null;
    }

    public static List<ComboItem> buildCombListOfSourceObj(DynamicObject newSourceObj, Object easDbId) {
        return null;
    }

    public static Map<String, List<String>> queryGlAllChildNumber(Set prentNumber, Set prentIds, GlBizFieldType fieldType, Long glObjId, Long viewId) {
        return null;
    }

    public static Pair<String, QFilter> getGlBaseDataAndFilters(DynamicObject asstactType) {
        return null;
    }

    public static List<Long> getSchemeIdsByCondition(Long conditionId) {
        return null;
    }

    public static List<Long> getConditionIdsBySchemes(List schemeIdsByCondition) {
        return null;
    }

    public static String parserRange2Show(List queryList, Object iModelCacheHelper, boolean output, boolean filterPerm, Long bizModelId) {
        return null;
    }

    public static void showExecuteRangeInfo(String scopeString, Object view) {
    }

    public static QFilter getEbDimMemberMapFilter(Long modelId, Long datasetId, Long dimensionId, List viewId) {
        return null;
    }
}
