/*
 * Manager-permission variant of the dimension member permission form. It limits permission types
 * to the MANAGER group, hides the dimensions listed in noCheckDimsOnManPerm, and adds a
 * viewgroupname column. Each row's view group is resolved from its view id through a per-instance
 * cache filled lazily by getViewGroupByView. The same lookup fills the column on new rows and
 * appends the group id to row keys. It also decides duplicates: two rows count as the same when
 * their view groups match.
 */
package kd.epm.eb.formplugin.perm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MultiDim.DimViewInfo;

public class DimManagerPermPlugin extends DimMembPermBasePlugin {

    /**
     * Keyed by view id and never cleared, so a view's group is fetched at most once per plugin
     * instance. Placeholders for views without a group are cached too.
     */
    private final Map<Long, BasedataPojo> viewIdMapGroupName = new HashMap<>();


    @Override
    public List<DimMembPermType> getPermTypeList() {
        return  DimMembPermType.getPermTypeListByGroup(PermGroupEnum.MANAGER);
    }

    @Override
    protected void dealModelChange() {
        super.dealModelChange();
    }

    @Override
    protected List<BasedataPojo> getDimListToShow() {

        List<BasedataPojo> dimListToShow = super.getDimListToShow();

        // This mutates the list returned by the parent, so that list must be modifiable.
        dimListToShow.removeIf(dimensionInfo ->
                DimMembPermHelper.noCheckDimsOnManPerm.contains(dimensionInfo.getNumber()));

        return dimListToShow;
    }

    @Override
    protected List<IMembPermSaveCheck> getChecktorList() {
        return super.getChecktorList();
    }

    @Override
    public String getFormType() {
        return "manage";
    }

    @Override
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit) {
        // Both initial and added rows get their view group name filled; only added rows get the
        // manager box ticked.
        if(!isInit){  //初始化的结构 不需要设置 是否
            newRow.set(DimMembPermType.MANAGER.getBoxKey(), true);
        }

        fillBackViewGroupName(newRow);
    }

    private void fillBackViewGroupName(DynamicObject newRow) {
        //根据 视图ID 反查视图ID的分组名称
        Long viewId = newRow.getLong("viewid0");
        String groupName = getViewGroupName(viewId);
        newRow.set("viewgroupname", groupName);
    }

    public String getViewGroupName(Long viewId) {
        // Never null: a view without a group yields an empty name.
        return getViewGroupByView(viewId).getName();
    }

    /**
     * 通过 viewId 反查 所在的视图分组信息
     * @param viewId 视图ID
     * @return 视图分组信息
     */
    public BasedataPojo getViewGroupByView(Long viewId) {

        // Loads the view from the cache and takes its view group, replacing it with the group's
        // parent if there is one, one level only. For example, a view in group B under A yields A,
        // while a group without a parent yields itself. A missing view or group yields the
        // placeholder (0, "", "").
        return viewIdMapGroupName.computeIfAbsent(viewId, key -> {
            BasedataPojo group = null;
            try {
                DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(key, "eb_dimensionview");
                if (viewObj != null) {
                    DynamicObject groupObj = viewObj.getDynamicObject("viewgroup");
                    if (groupObj != null) {
                        DynamicObject parentObj = groupObj.getDynamicObject("parent");
                        if (parentObj != null) {
                            groupObj = parentObj;
                        }
                        group = new BasedataPojo(groupObj.getLong("id"), groupObj.getString("name"), groupObj.getString("number"));
                    }
                }
            }catch (NullPointerException e)  {
                //视图没有视图组时
            }
            if (group == null) {
                group = new BasedataPojo(0L, "", "");
            }
            return group;
        });
    }

    @Override
    protected void afterDelMember(int rowIndex, int memberSeq) {
        // Only the view group name of the deleted row is cleared; memberSeq is not used.
        getModel().setValue("viewgroupname", null, rowIndex);
    }

    @Override
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {
        Long viewId = currentRowObj.getLong("viewid0");
        String groupName = getViewGroupName(viewId);
        // This uses the two-argument setValue, unlike afterDelMember, which passes the row index.
        getModel().setValue("viewgroupname", groupName);
    }

    @Override
    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq) {
            // && binds tighter than ||, so the column shows when the dimension has views, it is
            // the first dimension, and either the model is BGMD or the form is new EB and the
            // dimension is Entity. For example, Entity first on a new EB form shows it, while a
            // non-Entity dimension on a non-BGMD model hides it.
            getView().setVisible(
                    SysDimensionEnum.dimHasView(dimension.getNumber())  //需要有视图的维度
                            && (currentModelIsBGMD() || isNewEbForm() && SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()))
                            && (dimSeq == 0), "viewgroupname");
    }


    @Override
    protected void selRowOtherInfo(StringBuilder rowStr, Object rowObj, List<DimViewInfo> dimViewInfos) {
        //获取该行的 视图 ID
        Long viewId = null;
        if(rowObj instanceof DynamicObject){
            viewId = ((DynamicObject)rowObj).getLong("viewid0");
        }else if(notEmpty(dimViewInfos)){
            viewId = dimViewInfos.get(0).getViewId();
        }

        // Rows without a view id all share the cache key 0.
        viewId = viewId == null ? 0L : viewId;

        BasedataPojo group = getViewGroupByView(viewId);

        // This appends ",<group id>", so members of different views in the same group build the
        // same key, such as ",5"; rows without a group append ",0".
        rowStr.append(',').append(group.getId());
    }

    /**
     * 通过相关字段 校验行数据是重复的
     * @param selRow 选中的行
     * @param targetRowObj 目标行
     * @return 同一个维度下，视图组相同时，会认为行重复 不能添加，否则 认为同一个维度下视图组不同 认为不重复
     */
    @Override
    protected boolean checkRowRepByOtherInfo(ListSelectedRow selRow, DynamicObject targetRowObj) {

        // The selected row's data map must hold a Long under viewid; any other type throws
        // ClassCastException.
        Long sourceViewId = (Long) selRow.getDataMap().get("viewid");
        Long targetViewId = targetRowObj.getLong("viewid0");

        //两个视图ID都为空时 按相同处理
        if (isEmpty(sourceViewId) && isEmpty(targetViewId)) {
            return true;
        }
        // Group ids are compared by value. For example, views 11 and 12 that are both in group 5
        // count as duplicates, but views in groups 5 and 6 do not.
        return getViewGroupByView(sourceViewId).getId().equals(getViewGroupByView(targetViewId).getId());
    }
}
