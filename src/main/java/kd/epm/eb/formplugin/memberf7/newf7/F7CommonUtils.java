/*
 * Backs a member selection form with shared helpers. It maps controls to type codes, spots
 * variable nodes, and shows a selected/total counter. It fills or clears the selected-member grid
 * and its page cache, and builds search filters from typed text. addMember turns each id/scope
 * pair into a SelectedMember, writes one grid row per member inside a beginInit/endInit block,
 * then stores the selection through the cache methods inherited from ISelectedF7Cache.
 * clearMemberRange reads that same cache to uncheck tree nodes before emptying it, so the two
 * methods share the cached selection as their state.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields, so each instance behaves the same and only carries the inherited
 * ISelectedF7Cache methods.
 */
public class F7CommonUtils implements ISelectedF7Cache {

    public static final Log log = LogFactory.getLog(F7CommonUtils.class);

    /**
     * Returns a fresh instance on every call; nothing is shared between instances.
     */
    public static F7CommonUtils get(){
        return new F7CommonUtils();
    }
    /**
     * Maps a control to the type code used elsewhere here: the property tree gives "C", the entry
     * grid gives "B", and the left tree or any other key gives "A". The same "C" is what
     * unClearTreeNode and addMember treat as a property node.
     */
    public static String getDataType(@NotNull Control control){
        String controlKey = control.getKey();
        if("lefttree".equals(controlKey)){
            return "A";
        }else if("treeproperty".equals(controlKey)){
            return "C";
        }else if("entryentity".equals(controlKey)){
            return "B";
        }
        return "A";
    }
    /**
     * 判断节点是否是  变量
     */
    public static boolean isVar(final Map<String, Object> node) {
        // A null or empty node is never a variable.
        if (node == null || node.isEmpty()) {
            return false;
        }
        final Long parentId = IDUtils.toLong(node.get("parentid"));

        // A node counts as a variable when its parent id equals any of the three variable group
        // ids.
        if (F7Constant.VAR_TYPE_ID.compareTo(parentId) == 0
                || F7Constant.MULTI_VAR_ID.compareTo(parentId) == 0
                || F7Constant.SINGLE_VAR_ID.compareTo(parentId) == 0) {
            return true;
        }else{
            String text = (String) node.get("text");
            // Otherwise a display text that begins with '@' marks a variable, so "@Year" returns
            // true and "Year" falls through to false.
            if(StringUtils.isNotEmpty(text) && text.charAt(0) == '@'){
                return true;
            }
        }
        return false;
    }

    public void clearMemberRange(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache) {
        //清除选择树的节点
        Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(pageCache);
        // Copies the keys so the list does not depend on the cached map.
        List<String> selectedMemberIds = new ArrayList<>(selectData.keySet());
        unClearTreeNode(view, selectedMemberIds, selectData);

        //清除缓存中的成员缓存
        cacheSelectMember(pageCache, null);

        //清除列表成员
        dataModel.deleteEntryData("entryentity");
    }

    //传入节点平铺处理
    public void unClearTreeNode(@NotNull IFormView view, List<String> nodes
                , Map<String, Map<String, String>> selectData){
        // A null or empty list returns at once and leaves both trees untouched.
        if(nodes == null || nodes.isEmpty()){
            return;
        }
        List<String> memberIds = Lists.newArrayListWithExpectedSize(nodes.size());
        List<String> propIds = Lists.newArrayListWithExpectedSize(nodes.size());
        // Sorts ids by their cached "ty" code. Ids with no cached entry go to both trees because
        // their type is unknown. For ids 1→C, 2→A and 3 with no entry, propIds become [1,3] and
        // memberIds [2,3].
        for(String nodeId : nodes){
            Map<String, String> propValues = selectData.get(nodeId);
            if(propValues != null){
                String type = propValues.get("ty");
                if("C".equals(type)){
                    propIds.add(nodeId);
                }else{
                    memberIds.add(nodeId);
                }
            }else{
                memberIds.add(nodeId);
                propIds.add(nodeId);
            }
        }
        TreeView treeView = (TreeView)view.getControl("lefttree");
        // Unchecking is skipped when the tree control is not on the form or its id list is empty.
        if(treeView != null && !memberIds.isEmpty()){
            treeView.uncheckNodes(memberIds);
        }
        TreeView propView = (TreeView)view.getControl("treeproperty");
        if(propView != null && !propIds.isEmpty()){
            propView.uncheckNodes(propIds);
        }
    }

    // 显示选择的成员数
    public void showSelectedSize(@NotNull IFormView view, @NotNull IPageCache pageCache, int selectedSize) {
        String cacheAllSize = pageCache.get("CACHE_TREE_ALL");
        // The total comes from the CACHE_TREE_ALL page cache entry and is 0 when that entry is
        // missing; a non-numeric value would throw NumberFormatException.
        int allSize = StringUtils.isNotEmpty(cacheAllSize) ? Integer.parseInt(cacheAllSize) : 0;
        Label labSelected = view.getControl("selected");
        if (labSelected != null) {
            // With 3 selected and a cached total of 10, the label reads "(3/10)".
            labSelected.setText(ResManager.loadResFormat("(%1/%2)", "", "epm-eb-formplugin", selectedSize, allSize));
        }
    }

    /**
     * 视图事件
     * 添加成员到列表
     *
     * @param members   key: id    value: scope
     */
    public void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull final Map<Long, Integer> members, @NotNull final Long modelId, @NotNull final Long dimensionId
            , final Long viewId, @NotNull final String controlKey, @NotNull MemberF7Parameter f7Param) {
        // A null or empty map does nothing, and the cache is not written either.
        if (members != null && !members.isEmpty()) {
            boolean isLockRange = f7Param.isLockRangeSelect();
            // 增加仅显示当前层数参数
            boolean isShowLevel = f7Param.isShowLevel();
            int index = 0;
            List<SelectedMember> selMembers = Lists.newArrayListWithExpectedSize(members.size());
            Map<String, Map<String, String>> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(members.size());
            IModelCacheHelper modelCacheHelper = f7Param.getModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(dimensionId);
            View _view = dimension.getView(viewId);
            MemberPropCache propCache = f7Param.getPropCache();

            for(Map.Entry<Long, Integer> entry : members.entrySet()){
                SelectedMember member;
                // Members are resolved through the dimension view when one is found for viewId,
                // otherwise through the dimension itself.
                if(_view != null){
                    member = SelectedMember.of(entry.getKey(), entry.getValue(), _view, propCache);
                }else{
                    member = SelectedMember.of(entry.getKey(), entry.getValue(), dimension, propCache);
                }
                // Ids that cannot be resolved are logged and skipped, so selMembers can be shorter
                // than the input map.
                if(member == null){
                    log.warn("member or propertyValue not find." + JSON.toJSONString(entry));
                    continue;
                }
                selMembers.add(member);
            }
            if(!selMembers.isEmpty()){
                // All row writes happen between beginInit and endInit, and the grid is refreshed
                // once afterwards with updateView.
                dataModel.beginInit();
                int[] rows = dataModel.batchCreateNewEntryRow(controlKey, selMembers.size());
                for(SelectedMember selMember : selMembers){
                    SelectedMember member = selMember;
                    // batchCreateNewEntryRow returns one row index per member; the running index
                    // pairs each member with its own row in list order.
                    int rowIndex = rows[index++];
                    dataModel.setValue("memberid", member.getId(), rowIndex);
                    dataModel.setValue("name", member.getName(), rowIndex);

                    // In EB mode the number column gets the member number; otherwise it gets the
                    // show number, and the member number goes to the interior column further down.
                    if(f7Param.isEb()){
                        dataModel.setValue("number", member.getNumber(), rowIndex);
                    }else{
                        dataModel.setValue("number", member.getShowNumber(), rowIndex);
                    }

                    // 选择的值可能是语言包值
                    RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
                    if(range != null){
                        /* 非预算设置的处理 */
                        if (!isFloatSetting(view)){
                            dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                        }else{
                            /* 预算设置-区间成员范围处理 */
                            if (CollectionUtils.isNotEmpty(f7Param.getCusRange()) &&
                                    !f7Param.getCusRange().contains(String.valueOf(range.getIndex()))) {
                                dataModel.setValue("scope", RangeEnum.getRangeByVal(range.getIndex()).getName(), rowIndex);
                            }else{
                                dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                            }
                        }
                        if(isShowLevel){
                            // The level field is enabled for the whole view rather than per row,
                            // so the last member with a resolved range decides its state.
                            view.setEnable(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE, "level");
                        }
                    }
                    // 锁定范围或属性类型时，范围不可编辑
                    if(isLockRange || "C".equals(member.getType())){
                        view.setEnable(false, rowIndex, "scope");
                    }
                    // 仅显示当前层数
                    if(f7Param.isShowLevel() && f7Param.getRangeLevel() != null){
                        Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                        // A level is written only when the parameter map holds a positive value
                        // for this member id.
                        if(rangeLevel != null && rangeLevel > 0){
                            member.setLevel(rangeLevel);
                            dataModel.setValue("level", member.getLevel(), rowIndex);
                        }
                    }
                    //排斥
                    if(f7Param.isShowExclude() && f7Param.getExcludeMemberIds() != null
                            && f7Param.getExcludeMemberIds().contains(member.getId())
                    ){
                        member.setExclude(true);
                        dataModel.setValue("exclude", Boolean.TRUE, rowIndex);
                    }
                    // 类型
                    RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
                    // The type column is set only when the member type maps to a known category.
                    if(typeEnum != null){
                        dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
                    }
                    if(!f7Param.isEb()){
                        // 字段: 内部编码
                        dataModel.setValue("interior", member.getNumber(), rowIndex);
                    }
                    // The linked map keeps the grid order for the cached selection.
                    putSelectedMember(selectedMembers, member);
                }
                dataModel.endInit();
                view.updateView(controlKey);
            }
            // This runs even when every member was skipped, in which case an empty map is cached.
            cacheSelectMember(pageCache, selectedMembers);
            ModelCacheContext.remove();
            MemberPropCacheService.remove();
        }
    }

    /**
     * 判断是否是预算设置- 区间成员
     */
    private static boolean isFloatSetting(IFormView formView){
        // Detects the float setting case by the entity id of the parent view, not of this form.
        IFormView view = CommonServiceHelper.getParentView(formView);
        return  "eb_floatsetting".equals(view.getEntityId());
    }

    public static QFilter getSearchFilter(String searchText, boolean isShowShowNumber) {
        // Empty text gives null, meaning no search condition.
        if (StringUtils.isEmpty(searchText)) {
            return null;
        }
        String _searchText = searchText.trim();
        _searchText = filterIllegality(_searchText);
        // Spaces are tried first and joined with OR; each part may hold &-joined terms joined with
        // AND. For "a b&c" the result is a OR (b AND c).
        QFilter searchFilter = getSearchFilter(_searchText, " ", true, isShowShowNumber); // 优先空格，默认或关系
        if (searchFilter == null) {
            searchFilter = getSearchFilter(_searchText, "&", false, isShowShowNumber); //多个条件先and后or
        }
        // With no separator, one term matches number or name, plus show number when
        // isShowShowNumber is set, using like %text%.
        if (searchFilter == null) { // 如果没有空格或者&
            if (isShowShowNumber) {
                searchFilter = new QFilter("number", "like", "%" + _searchText + "%").or("shownumber", "like", "%" + _searchText + "%")
                        .or("name", "like", "%" + _searchText + "%");
            } else {
                searchFilter = new QFilter("number", "like", "%" + _searchText + "%").or("name", "like", "%" + _searchText + "%");
            }
        }
        return searchFilter;
    }

    /**
     * Key-to-replacement pairs used by filterIllegality. They turn the full-width space and
     * ampersand into ASCII, drop %, and drop the words and/or between spaces.
     */
    private final static HashMap<String, String> replaceArgs = new HashMap<>();

    static {
        replaceArgs.put("　", " "); // 特殊空格
        replaceArgs.put("＆", "&"); // 特殊&
        replaceArgs.put("%", "");
        replaceArgs.put("(?i) and ", "");
        replaceArgs.put("(?i) or ", "");
    }

    public static String filterIllegality(String searchText) {
        // Null or empty text is returned unchanged.
        if (StringUtils.isEmpty(searchText)) {
            return searchText;
        }
        searchText = StringUtils.replace(searchText, replaceArgs);
        return searchText;
    }

    // sepMark 分割符号，isOr 组装之后的条件关系
    private static QFilter getSearchFilter(String searchText, String sepMark, boolean isOr, boolean isShowShowNumber) {
        QFilter searchFilter = null;
        // The separator only counts after position 0, so text that starts with & is not split on
        // &.
        if (searchText.indexOf(sepMark) > 0) { // 包含分割符号
            // split takes a regular expression, where a space and & are both literal characters.
            String[] tmpStr = searchText.split(sepMark);
            int partCount = tmpStr.length;
            for (int i = 0; i < partCount; i++) {
                String _tmpStr = tmpStr[i].trim();
                // Each part is split again on & so that AND groups nest inside the OR parts.
                QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false, isShowShowNumber);
                if (tmpFilter == null) {
                    if (isShowShowNumber) {
                        tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%").or("shownumber", "like", "%" + _tmpStr + "%")
                                .or("name", "like", "%" + _tmpStr + "%");
                    } else {
                        tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%").or("name", "like", "%" + _tmpStr + "%");
                    }
                }
                // The first part seeds the result and later parts are joined onto it in place with
                // or/and. The return value is null when the text has no separator.
                if (searchFilter == null) {
                    searchFilter = tmpFilter;
                } else {
                    if (isOr) {
                        searchFilter.or(tmpFilter);
                    } else {
                        searchFilter.and(tmpFilter);
                    }
                }
            }
        }
        return searchFilter;
    }

    public static Map<String, List<String>> getSelectedDataByCurrPage(IPageCache pageCache, BillList billList, boolean isSelected, String memberType) {
        // Without a page cache or list there is nothing to read, so an empty map is returned.
        if (pageCache == null || billList == null) {
            return Collections.emptyMap();
        }

        int[] rows = billList.getEntryState().getSelectedRows();
        // When selected rows are requested but none are selected, the result is empty. When
        // unselected rows are requested, a null row array counts as no selection, so every row is
        // returned.
        if (isSelected && (rows == null || rows.length == 0)) {
            return Collections.emptyMap();
        }
        if (rows == null) {
            rows = new int[0];
        }

        Map<String, List<String>> selectedData = Maps.newLinkedHashMap();
        String cacheData = pageCache.get("CACHE_VIRTUAL_PAGE_DATA");
        if (StringUtils.isNotEmpty(cacheData)) {
            // The current page rows are kept compressed under CACHE_VIRTUAL_PAGE_DATA, and list
            // position i is matched against the grid's selected row indexes.
            List<Map<String, Object>> pageData = (List<Map<String, Object>>) CompressUtils.get().unCompress(cacheData, List.class);
            if (pageData != null) {
                Set<Integer> rowIndex = new HashSet<>(rows.length);
                for (int i = 0, rowCount = rows.length; i < rowCount; i++) {
                    rowIndex.add(rows[i]);
                }
                for (int i = 0, pageSize = pageData.size(); i < pageSize; i++) {
                    Map<String, Object> data = pageData.get(i);
                    String id = IDUtils.toString(data.get("id"));
                    String number = (String) data.get("number");
                    String name = (String) data.get("name");
                    // With selected rows [0,2] on a three-row page, isSelected returns rows 0 and
                    // 2, and the opposite returns only row 1.
                    if (isSelected) {
                        if (rowIndex.contains(i)) {
                            // Each entry is keyed by id and holds id, number, name, an empty slot
                            // and memberType. A repeated id keeps its first position but takes the
                            // later values.
                            selectedData.put(id, CollectionUtils.asList(id, number, name, null, memberType));
                        }
                    } else {
                        if (!rowIndex.contains(i)) {
                            selectedData.put(id, CollectionUtils.asList(id, number, name, null, memberType));
                        }
                    }
                }
            }
        }
        return selectedData;
    }

}
