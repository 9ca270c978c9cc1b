/*
 * Creates or edits one dimension view of a model, with the model, dimension, view and view group
 * ids coming in as custom show parameters. afterCreateNewData fills the form from the stored
 * eb_dimensionview record when a view id is given, or builds a fresh DimensionView otherwise, and
 * keeps that bean Base64-serialized in the page cache. click on the OK button reads the bean back,
 * copies the form fields into it and saves it in one transaction; a new view also gets a root
 * member and preset members copied from a base view through saveMember, getPersetMembers,
 * handInitMember, transDimensionViewMember and replaceId. beforeF7Select narrows the view group
 * picker, and saving needs afterCreateNewData to have cached the bean first.
 */
package kd.epm.eb.formplugin.dimension.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class DimensionViewPlugin extends AbstractBasePlugin implements DimensionViewConstant, BeforeF7SelectListener {

    /**
     * Key of the confirm control; registerListener subscribes to it and click dispatches on it.
     */
    private static final String BUTTON_OK = "button_ok";

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_OK);
        // The view group picker may be absent from the form, so the listener is added only when
        // the control exists; this plugin itself answers beforeF7Select.
        BasedataEdit f7View = (BasedataEdit) this.getView().getControl("viewgroup");
        if (f7View != null) {
            f7View.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        try {

            IFormView view = this.getView();
            // The checks below treat 0 as "not supplied" for these ids.
            Long model = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
            Long dimensionId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("dimensionId"));
            Long viewId = getViewId();
            Long groupViewId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("viewGroup"));
            // Returning here leaves nothing in the page cache, so a later OK click finds an empty
            // cache and does not save.
            if (model == 0) {
                view.showTipNotification(ResManager.loadKDString("\u52a0\u8f7d\u4f53\u7cfb\u5931\u8d25", "OrganizationViewEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (dimensionId == 0) {
                view.showTipNotification(ResManager.loadKDString("\u52a0\u8f7d\u7ef4\u5ea6\u5931\u8d25", "OrganizationViewEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Model and dimension are set before branching because beforeF7Select later reads
            // "dimension" from the data model to filter view groups.
            this.getModel().setValue("model", model);
            this.getModel().setValue("dimension", dimensionId);

            IDataModel dataModel = this.getModel();
            DimensionView dimensionView;

            if (viewId != 0) {//修改
                // A non-zero viewId means an existing view is edited, so its stored record is
                // loaded to fill the form.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
                if (dynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u89c6\u56fe\u4e0d\u5b58\u5728\u3002", "OrganizationViewEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The group picker is shown only when editing, and number and usage are locked
                // below so the stored view keeps its key.
                this.getView().setVisible(true, "viewgroup");
                dataModel.setValue("number", dynamicObject.getString("number"));
                dataModel.setValue("name", dynamicObject.getLocaleString("name"));
                dataModel.setValue("description", dynamicObject.getLocaleString("description"));
                DynamicObject viewGroup = dynamicObject.getDynamicObject("viewgroup");
                if (viewGroup != null) {
                    dataModel.setValue("viewgroup", viewGroup.get("id"));
                }

                // The bean built from the stored record carries the view's existing id, which
                // click hands to saveView.
                dimensionView = DimensionView.of(dynamicObject);
                this.getView().setEnable(false, "number", "usage");
            } else {
                // A new view hides the group picker, so its group comes from the viewGroup
                // parameter unless a group is picked later.
                this.getView().setVisible(false, "viewgroup");
                //初始化
                dimensionView = new DimensionView();
                // Name, number and description read here are overwritten from the form again in
                // click; the dimension, model and group ids set here are what persist from this
                // step.
                dimensionView.setName((ILocaleString) dataModel.getValue("name"));
                dimensionView.setNumber((String) dataModel.getValue("number"));
                dimensionView.setDimensionId(dimensionId);
                dimensionView.setDescription((ILocaleString) dataModel.getValue("description"));
                dimensionView.setViewGroupId(groupViewId);
                dimensionView.setModelId(model);

            }
            // The page cache holds strings, so the bean is Base64-serialized to survive until the
            // OK click on a later request.
            this.getPageCache().put("dimensionView", SerializationUtils.serializeToBase64(dimensionView));

        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }



    /**
     * Returns the view id passed by the caller; 0 marks a new view here, and beforeF7Select uses
     * it to find this view's groups.
     */
    private Long getViewId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));
    }


    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case BUTTON_OK: {
                    // In view-only status the form closes without saving anything.
                    OperationStatus status = super.getView().getFormShowParameter().getStatus();
                    if (Objects.equals(OperationStatus.VIEW, status)) {
                        this.getView().close();
                        return;
                    }
                    String dimensionViewJson = this.getPageCache().get("dimensionView");
                    // An empty cache means afterCreateNewData stopped early, so the form stays
                    // open and nothing is saved.
                    if (StringUtils.isEmpty(dimensionViewJson)) {
                        break;
                    }
                    DimensionView dimensionView = (DimensionView) SerializationUtils.deSerializeFromBase64(dimensionViewJson);
                    dimensionView.setNumber((String) this.getModel().getValue("number"));
                    dimensionView.setName((ILocaleString) this.getModel().getValue("name"));
                    dimensionView.setDescription((ILocaleString) this.getModel().getValue("description"));

                    // The cached group id is replaced only when a group is picked, otherwise the
                    // group from the parameter or stored record is kept.
                    DynamicObject viewgroup = (DynamicObject) this.getModel().getValue("viewgroup");
                    if (viewgroup != null) {
                        dimensionView.setViewGroupId(viewgroup.getLong("id"));
                    }

                    // saveView, saveMember and initDefaultView share this transaction, so a
                    // failure in any of them rolls back all three.
                    try (TXHandle th = TX.required("saveView")) {
                        try {
                            ViewGroupManager.getInstance().saveView(dimensionView);
                            // Only a new view gets members and a default view; an edit updates the
                            // view header alone.
                            if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                                saveMember(dimensionView);
                                ViewGroupManager.getInstance().initDefaultView(dimensionView);
                            }
                        } catch (Exception e) {
                            // On failure a failed-save log entry is written, the transaction is
                            // marked for rollback and the exception is rethrown to the outer
                            // handler.
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4fdd\u5b58", "ExamineCategoryAddPlugin_0", "epm-eb-formplugin");
                            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u5206\u7c7b\u4fdd\u5b58\u5931\u8d25", "ExamineCategoryAddPlugin_1", "epm-eb-formplugin");
                            this.writeLog(dimensionView.getNumber(), "save", opName, opDesc, null, false);

                            th.markRollback();//手动标记回滚
                            throw e;
                        }
                    }
                    // Uses the status read before saving; EDIT logs an update, and every other
                    // status reaching this point logs an add.
                    if (Objects.equals(OperationStatus.EDIT, status)) {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u89c6\u56fe\u4fee\u6539", "DimensionViewPlugin_1", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u89c6\u56fe\u4fee\u6539\u6210\u529f", "DimensionViewPlugin_2", "epm-eb-formplugin");
                        this.writeLog(dimensionView.getNumber(), "update", opName, opDesc, null);
                    } else {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u89c6\u56fe\u65b0\u589e", "DimensionViewPlugin_3", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u89c6\u56fe\u65b0\u589e\u6210\u529f", "DimensionViewPlugin_4", "epm-eb-formplugin");
                        this.writeLog(dimensionView.getNumber(), "addnew", opName, opDesc, null);
                    }
                    // Clearing the changed flag lets close() run without a prompt, and "success"
                    // tells the calling form to refresh.
                    this.getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "DimensionViewGroupEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                    this.getView().setReturnData("success");
                    this.getView().close();
                }
                break;
            }

        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Builds the new view's member tree: it loads the level-1 member whose number equals the
     * dimension number from the dimension's member tree entity, turns it into the root view
     * member, adds the preset members below it and inserts all of them in one call.
     */
    private void saveMember(DimensionView dimensionView) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = orCreate.getDimension(dimensionView.getDimensionId());

        QFilter qFilter = new QFilter("model", "=", dimensionView.getModelId())
                .and("level", "=", 1)
                .and("dimension", "=", dimensionView.getDimensionId())
                .and("number", "=", dimension.getNumber());
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(memberTreemodelByNumber, qFilter.toArray());
        DimensionViewMember dimensionViewMember = ViewMemberManager.getInstance().buildViewMemberByOldMember(dynamicObject, dimensionView.getId(), 0L, true);
        // Because the member id is cleared before getPersetMembers runs, the preset members
        // receive null as their parent member id.
        dimensionViewMember.setMemberId(null);
        dimensionViewMember.setIsLeaf(true);
        dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
        ArrayList<DimensionViewMember> dimensionViewMembers = Lists.newArrayList(dimensionViewMember);

        dimensionViewMembers.addAll(getPersetMembers(dimension, dimensionView.getId(), dimensionViewMember.getNumber(), dimensionViewMember.getViewMemberId(), dimensionViewMember.getMemberId()));
        ViewMemberManager.getInstance().insertViewAndDimMember(dimensionView.getModelId(), dimension.getNumber(), dimensionView.getId(), dimensionViewMembers);
    }


    /**
     * Copies preset members from a source view into the current view under the given parent. The
     * base view is found by number, for example a short number "AB" matches "AB001". It throws
     * when the base view is missing and returns an empty list for dimensions that are neither
     * ChangeType, InternalCompany nor based on epm_userdefinedmembertree.
     */
    protected List<DimensionViewMember> getPersetMembers(Dimension dimension, Long currViewId, String parentNumber, Long parentId, Long parentMemberId) {
        QFilter baseViewFilter = new QFilter("model", "=", this.getModelId()).and("dimension", "=", dimension.getId());
        // InternalCompany uses one fixed base view number; other dimensions match either the short
        // number or the full number followed by "001".
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
            baseViewFilter.and("number", "=", "IC_E001");
        } else {
            baseViewFilter.and(new QFilter("number", "=", dimension.getShortNumber() + "001")
                    .or("number", "=", dimension.getNumber() + "001"));
        }
        DynamicObject baseView = QueryServiceHelper.queryOne("eb_dimensionview", "id", baseViewFilter.toArray());
        if (baseView == null) {
            throw new KDBizException(ResManager.loadKDString("\u89c6\u56fe\u4e0d\u5b58\u5728", "BailOrgImportFormPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        Long baseViewId = baseView.getLong("id");
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.add(new QFilter("dimension", "=", dimension.getId()));
        boolean icInner = false;
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
            // For InternalCompany the source is another view in the same group as the current
            // view; the current view is removed so only the other views remain.
            Set<Long> groupViews = ViewGroupManager.getInstance().getViewsByViewId(currViewId);
            groupViews.removeIf(e -> e.equals(currViewId));
            if (groupViews.isEmpty()) {
                qfBuilder.add(new QFilter("view.id", "=", baseViewId));
            } else {
                icInner = true;
                // With several other views in the group, only the one the set's iterator returns
                // first is used, and icInner marks that the source is in the same group.
                Long luckViewId = groupViews.iterator().next();//只取第一个视图
                qfBuilder.add(new QFilter("view.id", "=", luckViewId));
            }
        } else {
            qfBuilder.add(new QFilter("view.id", "=", baseViewId));
        }
        String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level,view,refview,shownumber,dimension,memberid,aggoprt";
        List<DimensionViewMember> initMember = new ArrayList<>(16);
        // isCross compares the base view with the current view's group and decides both the number
        // restriction and whether members become outer or inner references.
        boolean isCross = ViewGroupManager.getInstance().isCrossGroup(baseViewId.toString(), currViewId);
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
            if (isCross) {
                // Across groups only the numbers in the ChangeType preset list are copied.
                qfBuilder.add("number", "in", DimensionManagerList.CHANGETYPE_VIEW_ALL_PRESET);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", selectFields, qfBuilder.toArray(), "number,level");
            if (CollectionUtils.isEmpty(query))
                return new ArrayList<>(16);
            // Rows are grouped by parent id so handInitMember can look up each member's children
            // by its row id.
            Map<Long, List<DynamicObject>> parentMap = query.stream().collect(Collectors.groupingBy(x -> x.getLong("parentid")));
            handInitMember(initMember, parentMap, query, parentNumber, parentId, parentMemberId, false, isCross);
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {

            // When the source view is inside the group, all its members are copied and they are
            // marked as inner references even if the base view is across groups.
            if (isCross & !icInner) {
                qfBuilder.add("number", "in", DimensionManagerList.INTERNALCOMPANY_VIEW_ALL_PRESET);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", selectFields, qfBuilder.toArray(), "number,level");
            if (CollectionUtils.isEmpty(query))
                return new ArrayList<>(16);
            Map<Long, List<DynamicObject>> parentMap = query.stream().collect(Collectors.groupingBy(x -> x.getLong("parentid")));
            handInitMember(initMember, parentMap, query, parentNumber,
                    parentId, parentMemberId, false, isCross & !icInner);
        } else if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            // Only the single member numbered with the short number plus "None" is copied, and it
            // becomes a leaf directly under the parent.
            qfBuilder.add(new QFilter("number", "=", dimension.getShortNumber() + "None"));
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", selectFields, qfBuilder.toArray(), "number,level");
            if (CollectionUtils.isEmpty(query))
                return initMember;
            for (DynamicObject dynamicObject : query) {
                DimensionViewMember dimensionViewMember = transDimensionViewMember(dynamicObject, parentNumber, parentId, parentMemberId, isCross, true);
                initMember.add(dimensionViewMember);
            }

        }
        // replaceId reads the first and last level from the list, so it is skipped when nothing
        // was collected.
        if (!initMember.isEmpty()) {
            this.replaceId(initMember);
        }
        return initMember;
    }

    /**
     * Gives every member a new view member id and rewrites parent ids to match, then refills the
     * list ordered by level. Levels are handled in ascending order so a parent's new id is mapped
     * before its children are read. For example, level-2 members with old ids 11 and 12 get new
     * ids A and B; a level-3 member whose parent was 11 then gets parent A. A parent id not in the
     * list, such as the root from saveMember, is left as it is.
     */
    protected void replaceId(List<DimensionViewMember> dimensionViewMembers) {
        List<DimensionViewMember> tempObjs = new ArrayList<>(dimensionViewMembers);
        dimensionViewMembers.clear();
        // LinkedHashMap with LinkedList values keeps the original order of members within each
        // level.
        Map<Integer, List<DimensionViewMember>> levelDynamicObjectMap = new LinkedHashMap<>();
        for (DimensionViewMember toSaveObj : tempObjs) {
            List<DimensionViewMember> objs = levelDynamicObjectMap.computeIfAbsent(toSaveObj.getLevel(), k -> new LinkedList<>());
            objs.add(toSaveObj);
        }
        Map<Long, Long> idsMap = new LinkedHashMap<>();
        List<Integer> levels = levelDynamicObjectMap.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        // Every integer level from the lowest to the highest is looked up, so each level in that
        // range must have at least one member.
        int i = levels.get(0);
        int last = levels.get(levels.size() - 1);
        for (; i <= last; i++) {
            List<DimensionViewMember> dimensionViewMembers1 = levelDynamicObjectMap.get(i);
            // One batch of ids is generated per level, matched to members by position.
            long[] newIds = DBServiceHelper.genLongIds(null, dimensionViewMembers1.size());
            int jn = dimensionViewMembers1.size();
            for (int j = 0; j < jn; ++j) {
                DimensionViewMember dimensionViewMember = dimensionViewMembers1.get(j);
                // putIfAbsent keeps the first mapping if two members share an old id.
                idsMap.putIfAbsent(dimensionViewMember.getViewMemberId(), newIds[j]);
                dimensionViewMember.setViewMemberId(newIds[j]);
                Long parentId = idsMap.get(dimensionViewMember.getParentId());
                if (parentId != null) {
                    dimensionViewMember.setParentId(parentId);
                }
            }

            dimensionViewMembers.addAll(dimensionViewMembers1);
        }
    }


    /**
     * @param ischild          是否作为下级
     */
    private void handInitMember(List<DimensionViewMember> initMember, Map<Long, List<DynamicObject>> parentMap, List<DynamicObject> dataList
            , String parentLongNumber, Long parentId, Long parentMemberId, Boolean ischild, Boolean isCross) {
        for (DynamicObject dynamicObject : dataList) {
            if (!DimensionManagerList.CHANGETYPE_VIEW_PRESET_LEVEL_ONE.contains(dynamicObject.getString("number"))
                    && !DimensionManagerList.INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE.contains(dynamicObject.getString("number"))
                    && !ischild) {
                continue;
            }
            // Children are found by the source row id, while the new member's id and long number
            // are passed down as the children's parent values.
            List<DynamicObject> childList = parentMap.get(dynamicObject.getLong("id"));
            Boolean isleaf;
            if (CollectionUtils.isNotEmpty(childList)) {
                isleaf = false;
            } else {
                isleaf = true;
            }

            DimensionViewMember dimensionViewMember = transDimensionViewMember(dynamicObject, parentLongNumber, parentId, parentMemberId, isCross, isleaf);
            initMember.add(dimensionViewMember);
            if (CollectionUtils.isNotEmpty(childList)) {
                // The recursion passes ischild as true so the level-one filter no longer applies
                // below the first level.
                handInitMember(initMember, parentMap, childList, dimensionViewMember.getLongNumber()
                        , dimensionViewMember.getViewMemberId(), dimensionViewMember.getMemberId(), true, isCross);
            }
        }
    }

    /**
     * Creates one new view member from a source view member row under the given parent. It sets
     * the status, enable flag, a temporary id, the reference source and the parent's links, and
     * copies the remaining fields from the row; replaceId later swaps the id for one from a batch.
     */
    protected DimensionViewMember transDimensionViewMember(DynamicObject dynamicObject, String parentLongNumber, Long parentId, Long parentMemberId, Boolean isCross, Boolean isleaf) {
        try {
            long modelId = this.getModelId();
            DimensionViewMember dimensionViewMember = new DimensionViewMember();
            dimensionViewMember.setStatus("C");
            dimensionViewMember.setEnable("1");
            dimensionViewMember.setViewMemberId(ID.genLongId());
            dimensionViewMember.setName(dynamicObject.getString("name"));
            dimensionViewMember.setMemberId(dynamicObject.getLong("memberid"));
            // Cross-group copies are recorded as outer references, same-group copies as inner
            // references.
            if (isCross) {
                dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.OUTER_REF.getIndex());
            } else {
                dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
            }
            dimensionViewMember.setNumber(dynamicObject.getString("number"));
            dimensionViewMember.setAggoprt(dynamicObject.getString("aggoprt"));
            long dbRefView = dynamicObject.getLong("refview");
            // A positive stored refview is kept; otherwise the row's own view becomes the
            // reference, for example refview 0 with view 500 gives 500.
            dimensionViewMember.setRefview(dbRefView > 0 ? dbRefView : dynamicObject.getLong("view"));

            dimensionViewMember.setShowNumber(dynamicObject.getString("shownumber"));
            dimensionViewMember.setMembersource(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
            dimensionViewMember.setLevel(dynamicObject.getInt("level"));
            // The long number is the parent's long number and this number joined by "!", for
            // example parent "P" and number "M1" give "P!M1".
            String currLongNumber = parentLongNumber + "!" + dimensionViewMember.getNumber();
            dimensionViewMember.setLongNumber(currLongNumber);
            dimensionViewMember.setParentId(parentId);
            dimensionViewMember.setParentMemberId(parentMemberId);
            dimensionViewMember.setModel(modelId);
            dimensionViewMember.setDimension(dynamicObject.getLong("dimension"));
            dimensionViewMember.setDseq(dynamicObject.getInt("dseq"));
            dimensionViewMember.setIsLeaf(isleaf);
            return dimensionViewMember;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String f7Key = event.getProperty().getName();
        // 模型过滤
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        // The list's own filter collection is extended in place, so the added filters apply to the
        // list that opens.
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        Long modelId = this.getModelId();
        qs.add(new QFilter("model", "=", modelId));

        switch (f7Key) {

            case "viewgroup": {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("dimension");
                if (dynamicObject != null) {
                    qs.add(new QFilter("dimension", "=", dynamicObject.getLong("id")));
                }
                // When no group ids come back for this view, the picker is not narrowed by id.
                Set<Long> viewsGroupId = ViewGroupManager.getInstance().getViewGroupIdByViewId(getViewId());
                if (CollectionUtils.isNotEmpty(viewsGroupId)) {
                    qs.add(new QFilter("id", "in", viewsGroupId));
                }
                break;
            }
            default:

                break;
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }


}
