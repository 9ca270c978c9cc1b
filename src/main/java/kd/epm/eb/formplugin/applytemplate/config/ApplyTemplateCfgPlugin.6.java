package kd.epm.eb.formplugin.applytemplate.config;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin for the template configuration page. It narrows the audit trail F7 lists, refreshes
 * the column configuration entry when the tab changes, and runs the property change handlers in a
 * fixed order.
 */
public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener, TabSelectListener, CellClickListener, RowClickEventListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        FormTypeEnum currentTabType = getCurrentTabType();
        if ("leaf_audittrail".equals(name)) {
            // Every audit trail branch records the dimension number in the page cache before the
            // selector is switched.
            this.getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            Long currentAuditTrailMemId = IDUtils.toLong(this.getModel().getValue("audittrailid"));
            List<Long> ids = new ArrayList<>(16);
            Member leafAuditTrailMem = getLeafAuditTrailMem(currentAuditTrailMemId);
            if (leafAuditTrailMem != null) {
                ids.add(leafAuditTrailMem.getId());
            }
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Outside the split tab, the list is narrowed to the single resolved member. When none
            // is found, the id list is empty and the filter carries no ids.
            if (currentTabType != FormTypeEnum.SPLIT) {
                qFilter.and("id", "in", ids);
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            leftTreeF7Parameter.setQueryDecompose(true);
            switchF7(beforeF7SelectEvent, getBusModelId(), leftTreeF7Parameter);
        }
        else if (StringUtils.equals(name, "non_leaf_audittrail")) {
            this.getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            Long currentAuditTrailMemId = IDUtils.toLong(this.getModel().getValue("audittrailid"));
            List<Long> ids = new ArrayList<>(16);
            Member nonLeafAuditTrailMem = getNonLeafAuditTrailMem(currentAuditTrailMemId);
            if (nonLeafAuditTrailMem != null) {
                ids.add(nonLeafAuditTrailMem.getId());
            }
            QFilter qFilter = new QFilter("model", "=", getModelId());
            if (currentTabType != FormTypeEnum.SPLIT) {
                qFilter.and("id", "in", ids);
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            leftTreeF7Parameter.setQueryDecompose(true);
            switchF7(beforeF7SelectEvent, getBusModelId(), leftTreeF7Parameter);
        }
        else if (StringUtils.equals(name, "split_audittrail")) {
            this.getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            QFilter qFilter = new QFilter("model", "=", getModelId());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            leftTreeF7Parameter.setQueryDecompose(true);
            switchF7(beforeF7SelectEvent, getBusModelId(), leftTreeF7Parameter);
        }
    }

    /**
     * Leaf member: returns the member itself. Non-leaf: returns the first direct child, in load
     * order, whose tree row has use value "40". Grandchildren are not searched. Returns null when
     * the id is not in the cache or no child matches.
     */
    private Member getLeafAuditTrailMem(Long currentColMemId) {
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,currentColMemId);
        if (member != null && member.isLeaf()) {
            return member;
        } else if (member != null && !member.isLeaf()) {
            List<Long> ids = new ArrayList<>(16);
            for (Member child : member.getChildren()) {
                ids.add(child.getId());
            }

            // Only "use" and "id" are read from the loaded tree rows; the cached Member is then
            // fetched again by id.
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
                if (StringUtils.equals(useStr, "40")) {
                    return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,id);
                }
            }
        }
        return null;
    }

    /**
     * Leaf member: returns the member itself. Non-leaf: looks among the member's siblings, not its
     * children, for a tree row with use value "40". If the parent is not in the cache, the member
     * itself is returned.
     */
    private Member getNonLeafAuditTrailMem(Long currentColMemId) {
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,currentColMemId);
        List<Long> ids = new ArrayList<>(16);
        if (member != null && member.isLeaf()) {
            return member;
        } else if (member != null && !member.isLeaf()) {
            Long parentId = member.getParentId();
            Member parentMember = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,parentId);
            if(parentMember == null){
                return member;
            }
            List<Member> memberChildren = parentMember.getChildren();
            for (Member memberChild : memberChildren) {
                // The member itself is excluded so that only siblings are candidates.
                if (member.getId().equals(memberChild.getId())){
                    continue;
                }
                ids.add(memberChild.getId());
            }

            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
                if (StringUtils.equals(useStr, "40")) {
                    return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,id);
                }
            }
        }
        return null;
    }

    /**
     * Leaf member: returns the member itself. Non-leaf: searches all descendants, at any depth,
     * for tree rows with use value "10", and picks one only when exactly one matches. Zero or
     * several matches give null; for example, two matching descendants give a count of 2 and a
     * null result. As a side effect, the chosen id (or 0 when null) is cached for the current tab.
     */
    private Member getSplitProportionAuditTrailMem(Long currentColMemId) {
        Member result = null;
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, currentColMemId);
        if (member != null && member.isLeaf()) {
            result = member;
        } else if (member != null && !member.isLeaf()) {
            List<Long> ids = new ArrayList<>(16);
            getMemberAllChildren(member, ids);

            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            int count = 0;
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
                if (StringUtils.equals(useStr, "10")) {
                    count++;
                    result = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, id);
                }
            }
            // Several candidates mean no unique choice, so the last one assigned in the loop is
            // discarded.
            if (count > 1) {
                result = null;
            }
        }

        if (result == null) {
            cacheSplitAuditTrailId(getCurrentTabType(), 0L);
        } else {
            cacheSplitAuditTrailId(getCurrentTabType(), result.getId());
        }
        return result;
    }

    /**
     * Post-order walk that appends only descendants, never the starting member. Example: A has
     * child B, and B has child C; the call on A yields [C, B].
     */
    private void getMemberAllChildren(Member member, List<Long> memberIds) {
        if (member == null) {
            return;
        }
        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }
        for (Member memberChild : memberChildren) {
            getMemberAllChildren(memberChild, memberIds);
            memberIds.add(memberChild.getId());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The flag lives in the page cache only while the tab switch is handled. It is removed
        // after setEnable, so setEnable still sees it, and removed before setComboList runs.
        this.setTabSelectedFlag();
        // The audit trail panel is shown by default and hidden only on the apply tab.
        this.getView().setVisible(true, new String[]{"audittrailpanel"});
        if (StringUtils.equals(tabKey, FormTypeEnum.APPLY.getTabCode())) {
            // 填报页签
            this.getView().setVisible(false, new String[]{"audittrailpanel"});
            this.handleApplyTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.COLLECT.getTabCode())) {
            // 汇总页签
            this.handleCollectTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.APPROVE.getTabCode())) {
            // 审批页签
            this.handleApproveTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.SPLIT.getTabCode())) {
            // 拆分页签
            this.handleSplitTabSelected(tabSelectEvent);
        }else if(StringUtils.equals(tabKey, "tab_businessplan")){
            // 业务计划页签
            this.getPageCache().put("tabBusinessPlan", "yes");
            int rowCount = this.getModel().getEntryRowCount("entryentity_businessplan");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_businessplan");
            // Dynamic fields are created only when the entry has exactly one row and that row has
            // no modifier value yet.
            if (rowCount == 1 && entryEntity.get(0).get("entryentity_businessplan_modifier") == null) {
                // 分录尚无动态字段时动态创建
                dynamicCreateEntryField();
            }
            // 业务计划页签数据初始化
            initBusinessPlanEntry();
        }

        this.setEnable();
        this.removeTabSelectedFlag();
        // 动态下拉框控制
        this.setComboList();
    }

    private void setTabSelectedFlag() {
        this.getPageCache().put("isTabSelected", "yes");
    }

    private void removeTabSelectedFlag() {
        this.getPageCache().remove("isTabSelected");
    }

    private boolean isTabSelected() {
        return StringUtils.equals("yes", this.getPageCache().get("isTabSelected"));
    }

    private void handleSplitTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.SPLIT);
    }

    /**
     * The key is "currentTab" plus the tab code. A null id is stored as "0", the same value used
     * when no member is chosen.
     */
    private void cacheSplitAuditTrailId(FormTypeEnum currentTabType, Long auditMemId) {
        if (currentTabType != null) {
            getPageCache().put("currentTab" + currentTabType.getCode(), auditMemId == null ? "0" : auditMemId+"");
        }
    }


    /**
     * 刷新列配置分录
     * 非填报页签：移除“汇总列显示”行；
     * 填报页签：缺少“汇总列显示”行时补充该行；
     * 然后从缓存取对应表单的列配置，按“编辑方式”、“聚合汇总”、“汇总列显示”更新勾选框数据
     * @param formTypeEnum
     */
    private void refreshColCfgEntry(FormTypeEnum formTypeEnum) {
        // lockRow is a zero-based index derived from the one-based seq; for example, seq 4 gives
        // index 3. If several rows match, the last one wins.
        Integer lockRow = null;
        if (!formTypeEnum.getTabCode().equals(FormTypeEnum.APPLY.getTabCode())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_apply");
            for (DynamicObject dynamicObject : entryEntity) {
                Object editValue = dynamicObject.get(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey());
                if (editValue.equals(ColCfgPropTypeEnum.SUMMARYDISPLAY.getName())) {
                    lockRow = dynamicObject.getInt("seq") - 1;// 锁定行索引
                }
            }
            // 非填报页签移除汇总列显示行
            if(lockRow!=null) {
                this.getModel().deleteEntryRow("entryentity_apply", lockRow );
            }
        } else {
            // 动态补充汇总列显示行
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_apply");
            HashSet<String> strings = new HashSet<>(5);
            for (DynamicObject dynamicObject : entryEntity) {
                String editValue = dynamicObject.getString(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey());
                strings.add(editValue);
                if (editValue.equals(ColCfgPropTypeEnum.SUMMARYDISPLAY.getName())) {
                    lockRow = dynamicObject.getInt("seq") - 1;
                }
            }

            int rowCount =  entryEntity.getRowCount();
            // 判断是否需要补充汇总列显示行
            if (!strings.contains(ColCfgPropTypeEnum.SUMMARYDISPLAY.getName()) && rowCount < ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex()) {
                int newEntryRow = getModel().createNewEntryRow("entryentity_apply");
                getModel().setValue(ColCfgPropEnum.SUMMARYDISPLAY.getKey(), ColCfgPropEnum.SUMMARYDISPLAY.getDesc(), newEntryRow);
                // 按填报配置勾选新行
                Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = this.getCacheColCfg();
                List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = cacheColCfg.get(FormTypeEnum.APPLY.getCode());
                // The new row is ticked for every column whose apply-form config carries the
                // summary display value.
                applyTemplateColCfgEntities.forEach(e->{
                    if (ColCfgPropEnum.SUMMARYDISPLAY.getValue().equals(e.getSummarydisplay())) {
                        getModel().setValue(e.getColkey(), true, newEntryRow);
                    }
                });
            }
        }

        // Rows are read again after the delete or insert above, so rowCount reflects the current
        // entry.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("entryentity_apply");
        int rowCount = dynamicObjects.size();
        List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = this.getCacheColCfgByFormType(formTypeEnum);
        //以缓存中的列配置设置对应字段的勾选框数据
        for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : cacheColCfgByFormType) {
            String editType = applyTemplateColCfgEntity.getEdittype();// 编辑方式
            String aggregate = applyTemplateColCfgEntity.getAggregate();// 聚合汇总
            String summaryDisplay = applyTemplateColCfgEntity.getSummarydisplay();// 汇总列显示
            // Row bands: indexes below AGGREGATE's row index minus 1 are edit type rows, the index
            // SUMMARYDISPLAY minus 1 is the summary row, and everything else is treated as
            // aggregate. Row indexes in ColCfgPropEnum are therefore one-based.
            for(int i = 0; i < rowCount; i++) {
                Object o = this.getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), i);
                if (o != null) {
                    String propDesc = o.toString();
                    String valueByDesc = ColCfgPropEnum.getValueByDesc(propDesc);
                    if (i < ColCfgPropEnum.AGGREGATE.getRowIndex()-1) {// 编辑方式行
                        // An empty edit type clears the box. A non-matching value leaves the box
                        // as it was, because only matches are set to true.
                        if (StringUtils.isEmpty(editType)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                        } else {
                            if (StringUtils.equals(editType, valueByDesc)) {
                                this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                            }
                        }
                    } else if (i == ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex()-1) {// 处理汇总列显示
                        if (StringUtils.isEmpty(summaryDisplay)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                        } else if (StringUtils.equals(summaryDisplay, valueByDesc)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                        }
                    } else { // 聚合汇总行
                        if (StringUtils.isEmpty(aggregate)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                        } else {
                            // Only the row whose description equals the aggregate description is
                            // set; other rows in this band are left alone unless the aggregate
                            // value is empty.
                            if (StringUtils.equals(propDesc, ColCfgPropEnum.AGGREGATE.getDesc())) {
                                if (StringUtils.equals(aggregate, valueByDesc)) {
                                    this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                                } else {
                                    this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void handleApproveTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.APPROVE);
    }

    private void handleCollectTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.COLLECT);
    }

    private void handleApplyTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.APPLY);
    }

    /**
     * Shows a tip and returns false when the template record no longer exists.
     */
    private boolean templateIsExit(){

        boolean exists = QueryServiceHelper.exists("eb_applytemplate", getTemplateId());

        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("模板不存在。", "ApplyTemplateCfgPlugin_other_06", "epm-eb-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 业务计划面板维度修改校验：分录已有数据时不允许修改
     * @param e
     */
    private void handleBusinessPlanPanelDimBeforePropChange(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if(name.startsWith("flexpanel_businessplan")) {
            int rowCount = this.getModel().getEntryRowCount("entryentity_businessplan");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_businessplan");
            // Without the dynamic modifier property, the entry has no generated fields yet, so the
            // change is allowed.
            DynamicProperty entryentity_businessplan_modifier = entryEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
            if (entryentity_businessplan_modifier == null) {
                return;
            }
            // Throwing here aborts propertyChanged, so none of the later handlers run for this
            // change.
            if (rowCount > 0) {
                throw new KDBizException(ResManager.loadKDString("维度成员范围已存在数据，" +
                                "不允许修改关联业务计划维度。", "ApplyTemplateCfgPlugin_14",
                        "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the template is missing, even super.propertyChanged is skipped.
        boolean exists = this.templateIsExit();
        if(!exists)return;
        super.propertyChanged(e);
        // This check runs first so that its exception stops the remaining handlers before they act
        // on the change.
        this.handleBusinessPlanPanelDimBeforePropChange(e);
        this.handleCheckCols();
        this.handleColCheckPropChange(e);
        this.handleSummaryColPropChange(e);
        this.handleTemplateColPropChange(e);
        this.handlePanelDimPropChange(e);
        this.handleAuditTrailProportionChange(e);
        this.updateDimRangeModifyDate(e);
        this.handleMainBudgetInfoPropChange(e);
        this.handleBusinessPlanSheet(e);
        this.handSetQueryViewXsPlan(e);
        this.handleXsQueryClick(e);
    }

    /**
     * h_ 字段变化时刷新下拉列表
     * @param args
     */
    private void handSetQueryViewXsPlan(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        FormTypeEnum formTypeEnum = this.getCurrentTabType();
        // The combo list is refreshed only for "h_" fields, on a known tab other than apply.
        if (property.getName().startsWith("h_")) {
            if (formTypeEnum != null && !formTypeEnum.getCode().equals(FormTypeEnum.APPLY.getCode())) {
                // 填报时不需要
                this.setComboList();
            }
        }

    }


}
