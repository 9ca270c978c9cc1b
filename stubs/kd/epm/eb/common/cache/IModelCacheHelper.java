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

    default List<Member> getAllChildrenSort(Member member, boolean includeSelf) {
        return null;
    }

    default List<Member> getParents(Long orgView, Member member, Boolean includeSelf) {
        return null;
    }

    default List<Member> getParents(Object viewId, Member member, boolean includeSelf) {
        return null;
    }

    default Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        return null;
    }

    default Long getBusModelByDataSet(Object datasetId) {
        return null;
    }

    default Object getDataSet(Object datasetId) {
        return null;
    }

    default Map<String, Long> getViewsByBusModel(Object busModelId) {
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

    default Long getViewByDataSetAndDimNumber(Object dataSet, Object dimNumber) {
        return null;
    }

    default Long getDefaultViewIdOnDim(Object dimNumber) {
        return null;
    }

    default List<Member> getMembers(Object viewId, Object selectDimNumber) {
        return null;
    }

    default Map<String, Long> getViewsByDataSet(Object datasetId) {
        return null;
    }

    default Member getRootMember(Object dimNumber, Object viewId) {
        return null;
    }

    default Long getViewByBusModelAndDimNumber(Object busModelId, Object dimNumber) {
        return null;
    }

    default List<Member> getChildren(Object member, boolean includeSelf) {
        return null;
    }

    default List<Member> getNotDetailChildren(Object member) {
        return null;
    }

    default List<Member> getDetailChildren(Object member) {
        return null;
    }

    default Member getMemberByAnyView(Object dimNumber, Object oboMemberNumber) {
        return null;
    }

    default Map<Long, Dimension> getDimensionMapById() {
        return null;
    }

    default List<Member> getMembersByViews(Dimension _dimension, Object views, Object members) {
        return null;
    }

    default Member getMemberOffset(Object dimNumber, String bgStartNumber, int offset) {
        return null;
    }

    default List<Member> getMemberBetween(Object dimNumber, Object startNumber, Object endNumber, boolean flag) {
        return null;
    }

    default List<Member> getMembers(String dimNumber) {
        return null;
    }

    default List<Member> getMemberIncludeCosmic(Object dimNumber, Object viewId, Object number, Object range) {
        return null;
    }

    default String[] getDimensionNums(Object datasetId) {
        return null;
    }

    default List<Dimension> getDimensionListByBusModel(Object busModelId) {
        return null;
    }

    default List<Long> getViewGroupViewsByBusModelAndDimNumber(Object busModelId, Object definedDimNumber) {
        return null;
    }

    default List<Member> getMemberSort(Object dimensionNumber, Object viewId, Object memberNumber, Object range) {
        return null;
    }

    default Member getMember(Object dimNumber, Object memberId) {
        return null;
    }

    default Map<String, List<Long>> getViewGroupViewsByDataSet(long datasetId) {
        return null;
    }

    default Long getViewGroupByDataSetAndDimNumber(long datasetId, String dimNumber) {
        return null;
    }

    default Member getMember(Object dimNumber, Object viewId, Object memberId) {
        return null;
    }

    default Object getParentsByOrder(Object viewId, Member member, boolean includeSelf) {
        return null;
    }

    default Map<String, List<Long>> getViewGroupViewsByBusModel(Object busModelId) {
        return null;
    }

    default Map<String, Long> getViewGroupsByBusModel(Long busModelId) {
        return null;
    }

    default List<Long> getViewGroupViewsByDataSetAndDimNumber(Object id, Object dimNumber) {
        return null;
    }

    default Map<String, Integer> getDimIndexMap(Object datasetId, boolean flag) {
        return null;
    }

    default Map<String, Integer> getDimIndexMap(boolean flag) {
        return null;
    }

    default List<Member> getMember(Object dimensionNum, Object viewId, Object memberNumber, Object index) {
        return null;
    }

    default java.util.Set<String> getLeafOfNumbers(Member member) {
        return null;
    }

    default Member getMemberByAnyView(Object bizModelId, Object entityNumber, Object entityId) {
        return null;
    }

    default Map<String, Dimension> getDimensionMap(Object datasetId) {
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

    default Member getMemberByAnyView(Object dimensionNumber, String... dimNumbers) {
        return null;
    }

    public default Member getMemberByShowNumber(String dimNumber, Long viewId, String showNumber) {
        return null;
    }
}
