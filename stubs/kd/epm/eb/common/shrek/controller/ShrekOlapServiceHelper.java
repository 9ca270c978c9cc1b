// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.controller;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.LogStats;

public class ShrekOlapServiceHelper {

    public static boolean isStartShrek() {
        return false;
    }

    public static void dropCubeMembers(Model model, List daList, String dimNumber, List list) {
    }

    public static boolean existNoDetailData(Object iModelCacheHelper, List datasets, String string) {
        return false;
    }

    public static void updateCubeMember(Object object, List dataset, Object number, Object member, Object defaultConfig) {
    }

    public static boolean existCube(Model model, Dataset dataset) {
        return false;
    }

    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
    }

    public static void deleteData(Long modelId, Long dataSetId, Map deleteRange, String metricNumber) {
    }

    public static boolean existCubeData(Object model, List datasets, Object dimNumber, Set collect) {
        return false;
    }

    public static Set<String> getExistDataMember(Object modelobj, List datasets, Object colDimKey, Set amountPeriods) {
        return null;
    }

    public static Set<String> getExistDataMember(Model model, List datasets, String rowDimKey, HashSet hashSet) {
        return null;
    }

    public static IShrekSave saveData(Model model, String[] dimNumbers, Object defaultIdCodes) {
        return null;
    }

    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo query, LogStats stats) {
        return null;
    }

    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Object _model, Dataset dataset, SelectCommandInfo query, LogStats stats) {
        return null;
    }

    public static ShrekOlapReader queryReader(Object modelobj, Dataset dataset, SelectCommandInfo query, boolean flag, LogStats stats) {
        return null;
    }

    public static File backupCube(Long modelId, Long datasetId) throws java.io.IOException {
        return null;
    }

    public static void deleteData(long modelId, long datasetId, Map deleteRange, Object number, String string) {
    }

    public static OlapConnection getConnection(Object modelobj, Dataset dataset) {
        return null;
    }

    public static Set<String> getExistDataMemberByNotNull(Model model, List datasets, String dimensionNumber, Set shareMemberNumbers, boolean isIgnoreZero) {
        return null;
    }

    public static void deleteData(long model, long dataset, Map memberMap, String metricMember) {
    }

    public static File backupCube(long model, long dataset) throws java.io.IOException {
        return null;
    }

    public static void addCubeDimension(Object object, Dataset dataset, List list, IModelCacheHelper modelCacheHelper, Object bgMDConfig) {
    }

    public static void clearParentDataNullForEb(Object parentId, Object membermodel) {
    }

    public static void updateCubeMember(Model model, Dataset dataset, String dimNum, Object object, ShrekConfig config) {
    }

    public static void dropCubeDimension(Object modelobj, Dataset dataset, Object number) {
    }

    public static boolean needDMLOlap(Object dynamicObject) {
        return false;
    }

    public static List<MembersKey> queryData(Model model, Dataset dataset, SelectCommandInfo query) {
        return null;
    }

    public static MembersKey queryOne(Object modelobj, Dataset dataset, SelectCommandInfo queryInfo) {
        return null;
    }

    public static IShrekSave saveData(Object modelobj, Object object, Object dimensionNum, Object shrekProperties) {
        return null;
    }

    public static void dropCube(Model cubeModel, List list) {
    }

    public static void createCube(Object object, Object object2, IModelCacheHelper modelCache, Object bgMDConfig) {
    }

    public static void updateDimension(Object object, Object object2, String dimNumber, Object object3, Object bgMDConfig) {
    }

    public static void dropCubeDimensions(Object object, Dataset dataset) {
    }

    public static void addCubeMembers(Object modelObj, List datasets, Object number, Object object, Object config) {
    }

    public static boolean olapConnectTest(String... connects) {
        return false;
    }
}
