// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public interface IModelCacheHelper {

    default Map<String, Long> getViewsByBusModelIncludeBase(long businessModelId) {
        return null;
    }

    default List<Member> getLeaf(Member member) {
        return null;
    }

    default Model getModelobj() {
        return null;
    }

    default List<Dimension> getDimensionList() {
        return null;
    }

    default Map<String, Dimension> getDimensionMap() {
        return null;
    }

    default Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        return null;
    }

    default List<Member> getAllChildrenSort(Member member, boolean flag) {
        return null;
    }

    default List<Member> getParents(Long orgView, Member member, Boolean booleanValue) {
        return null;
    }

    default List<Member> getParents(Object object, Member member, boolean flag) {
        return null;
    }

    default Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        return null;
    }

    default Long getBusModelByDataSet(Object object) {
        return null;
    }

    default Object getDataSet(Object datasetId) {
        return null;
    }

    default Map<String, Long> getViewsByBusModel(Object longValue) {
        return null;
    }

    default String[] getDimensionNums() {
        return null;
    }

    default Dimension getDimension(Object dimensionId) {
        return null;
    }

    default Map<Long, Dimension> getDimensions() {
        return null;
    }

    default Long getViewByDataSetAndDimNumber(Object dataSet, Object number) {
        return null;
    }

    default Long getDefaultViewIdOnDim(Object number) {
        return null;
    }

    default List<Member> getMembers(Object object, Object selectDimNumber) {
        return null;
    }

    default Map<String, Long> getViewsByDataSet(Object datasetId) {
        return null;
    }

    default Member getRootMember(Object number, Object viewId) {
        return null;
    }

    default Long getViewByBusModelAndDimNumber(Object object, Object dimNumber) {
        return null;
    }

    default List<Member> getChildren(Object member, boolean flag) {
        return null;
    }

    default List<Member> getNotDetailChildren(Object member) {
        return null;
    }

    default List<Member> getDetailChildren(Object member) {
        return null;
    }

    default Member getMemberByAnyView(Object number, Object oboMemberNumber) {
        return null;
    }

    default Map<Long, Dimension> getDimensionMapById() {
        return null;
    }

    default List<Member> getMembersByViews(Dimension _dimension, Object views, Object value) {
        return null;
    }

    default Member getMemberOffset(Object number, String bgStartNumber, int value) {
        return null;
    }

    default List<Member> getMemberBetween(Object number, Object startNumber, Object endNumber, boolean flag) {
        return null;
    }

    default List<Member> getMembers(String dimNumber) {
        return null;
    }

    default List<Member> getMemberIncludeCosmic(Object dimNumber, Object viewId, Object number, Object object) {
        return null;
    }

    default String[] getDimensionNums(Object datasetId) {
        return null;
    }

    default List<Dimension> getDimensionListByBusModel(Object longValue) {
        return null;
    }

    default List<Long> getViewGroupViewsByBusModelAndDimNumber(Object longValue, Object definedDimNumber) {
        return null;
    }

    default List<Member> getMemberSort(Object dimensionNumber, Object viewId, Object memberNumber, Object range) {
        return null;
    }

    default Member getMember(Object key, Object longValue) {
        return null;
    }

    default Map<String, List<Long>> getViewGroupViewsByDataSet(long datasetId) {
        return null;
    }

    default Long getViewGroupByDataSetAndDimNumber(long datasetId, String dimNumber) {
        return null;
    }

    default Member getMember(Object dimNumber, Object value, Object memberId) {
        return null;
    }

    default Object getParentsByOrder(Object viewId, Member member, boolean flag) {
        return null;
    }

    default Map<String, List<Long>> getViewGroupViewsByBusModel(Object busModelId) {
        return null;
    }

    default Map<String, Long> getViewGroupsByBusModel(Long aLong) {
        return null;
    }

    default List<Long> getViewGroupViewsByDataSetAndDimNumber(Object id, Object dimNumber) {
        return null;
    }

    default Map<String, Integer> getDimIndexMap(Object object, boolean flag) {
        return null;
    }

    default Map<String, Integer> getDimIndexMap(boolean flag) {
        return null;
    }

    default List<Member> getMember(Object dimensionNum, Object object, Object dimensionNum2, Object index) {
        return null;
    }

    default java.util.Set<String> getLeafOfNumbers(Member member) {
        return null;
    }

    default Member getMemberByAnyView(Object bizModelId, Object entityNumber, Object entityId) {
        return null;
    }

    default Map<String, Dimension> getDimensionMap(Object strings) {
        return null;
    }

    default List<Dimension> getDimensionList(Object rangeDimArr) {
        return null;
    }

    default Long getViewGroupByBusModelAndDimNumber(Object bizModel, Object rowdim) {
        return null;
    }

    default Map<String, Long> getViewsByDataSetIncludeBase(Object datasetID) {
        return null;
    }

    default List<Member> getDirectSort(Member member) {
        return null;
    }

    default List<Member> getMembers(Object dimensionNumber, Object viewId, Object optionalNumber) {
        return null;
    }

    default Member getMemberByAnyView(Object object, String... dimNumbers) {
        return null;
    }

    public default Member getMemberByShowNumber(String p0, Long p1, String p2) {
        return null;
    }
}
