/*
 * Builds and runs a sub-page of page-dimension selectors and member-filter boxes, using mappings
 * and serialized state that the opening page passes as custom form parameters. Keys starting with
 * "ebf7_" become single-select base data F7 fields bound to a dimension's member tree, and keys
 * starting with "filter_" become text boxes that open a multi-select member picker. initialize
 * rebuilds the entity properties from these mappings, afterCreateNewData lays out the panel and
 * fills the values, and onGetControl supplies the runtime control for each dynamic key. Changed
 * selections are sent to the parent view as "f7ChangeValue" or "filterValueChange" commands.
 * Filter picks persist in the page cache under processId + "filterMemberCache" as a serialized map
 * from dimension number to MemberCondition lists.
 */
package kd.epm.eb.formplugin.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表中页维度筛选模板的分页
 *
 */
public class ReportPageDimFloatFormPlugin extends AbstractFormPlugin implements SubPage, BeforeF7SelectListener, DynamicPage {

    /**
     * Runtime entity metadata of this form, read once per plugin instance in bindCtrlMapping; text
     * fields for the filter keys are appended to its item list.
     */
    private EntityMetadata entityMeta = null;

    @Override
    public void initialize() {
        super.initialize();
        // Runs on every initialize so the entity type gets the dynamic properties before any data
        // is bound or any control is asked for.
        bindCtrlMapping();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // One metadata patch with a filter icon and an edit button, reused unchanged for every
        // filter text box.
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("fontClass", "kdfont kdfont-guolv_mian");
        itemMap.put("showEditButton", Boolean.TRUE);
        fieldMap.put("item", itemMap);
        for (Map.Entry<String, String> entry : getFilterDimMap().entrySet()) {
            getView().updateControlMetadata(entry.getKey(), fieldMap);
        }
    }

    /**
     * 绑定特定映射关系，便于后续数据绑定
     */
    private void bindCtrlMapping() {
        // 主实体
        MainEntityType mainEntityType = (MainEntityType) getModel().getDataEntityType();
        // The live property collection of this page's entity type (see getEntityType), which is
        // emptied below and refilled from the mappings.
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        // Resolves form number to form id, then the form's runtime metadata, then its entity
        // metadata; this costs metadata reads, so it runs only while entityMeta is still null.
        if (entityMeta == null) {
            String formpageid = mainEntityType.getName();
            String formId = MetadataDao.getIdByNumber(formpageid, MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }

        props.clear();
        //清除下，从模板的页维度重新设置，防止有些删除的情况
        //设置F7属性
        Map<String, String> dimF7KeyMapping = getDimF7KeyMapping();

        // Each entry maps an F7 key to a dimension number, and the base data entity of the added
        // field is that dimension's member tree model.
        dimF7KeyMapping.forEach((f7Key, dimNumber) -> {
            if (!props.containsKey(f7Key)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("pagedimpanel"), mainEntityType, f7Key, SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), getModel(), getView());
            }
        });
        //设置文本筛选框属性
        Map<String, String> filterDimMap = getFilterDimMap();//维度过滤款
        // Each filter key gets a text property on the entity type, a TextField in entityMeta, and
        // a runtime control added to the pagedimpanel container, before the helper registers the
        // field on the main entity.
        filterDimMap.forEach((filterKey, dimnumber) -> {
            if (!props.containsKey(filterKey)) {
                TextProp fieldprop = new TextProp();
                fieldprop.setName(filterKey);
                Container pagedimpanel = (Container) getControl("pagedimpanel");
                mainEntityType.addProperty(fieldprop);
                FieldAp field = new FieldAp();
                field.setName(new LocaleString(filterKey));
                field.setKey(filterKey);
                TextField textFiled = new TextField();
                textFiled.setKey(filterKey);
                textFiled.setEntityMetadata(entityMeta);
                //设置元数据
                entityMeta.getItems().add(textFiled);
                field.setField(textFiled);
                Control control = field.buildRuntimeControl();
                control.setModel(getModel());
                control.setView(getView());
                pagedimpanel.getItems().add(control);
                DataEntityUtils.addTextFieldToMainEntity(pagedimpanel, mainEntityType, entityMeta, filterKey, getModel(), getView());
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Copies the passed filter selections into the page cache before loadPageData, because
        // loadFilterMemberData and later clicks read them from there.
        Object customFormParam = getCustomFormParam("filterMemberCache");
        if (customFormParam != null) {
            getPageCache().put(getCustomFormParam("processId") + "filterMemberCache", customFormParam.toString());
        }
        loadPageData();
        // Stores processId only after loading; the cache-writing buildFilterMemShowname reads it
        // back from the page cache, while the readers use the form parameter. The processId
        // parameter must be present, since toString is called on it.
        getPageCache().put("processId", getCustomFormParam("processId").toString());
    }

    /**
     * Order matters: the layout must exist before values are written into its fields, and filter
     * texts come last.
     */
    private void loadPageData() {
        // 加载页维度F7
        Map<String, String> dimF7KeyMapping = getDimF7KeyMapping();
        Set<String> needLockDimF7Keys = getNeedLockDimF7Keys();//dataset版本类型维度
        Map<String, String> filterDimMap = getFilterDimMap();//维度过滤款
        loadPageDimF7Control(dimF7KeyMapping, needLockDimF7Keys, filterDimMap);//维度控件构造
        loadPageDimF7Data(dimF7KeyMapping, needLockDimF7Keys);// 加载页维度成员数据
        loadFilterMemberData();
    }

    /**
     * For each dimension with a non-empty condition list, writes the joined display text into that
     * dimension's filter box; dimensions without a filter box are skipped.
     */
    private void loadFilterMemberData() {
        Map<String, List<MemberCondition>> filterMemberMap = getFilterMemberMap();
        if (filterMemberMap != null && filterMemberMap.size() > 0) {
            for (Map.Entry<String, List<MemberCondition>> entry : filterMemberMap.entrySet()) {

                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    String filterKey = this.getFilterKey(entry.getKey());
                    if (StringUtils.isNotEmpty(filterKey)) {
                        getModel().setValue(filterKey, buildFilterMemShowname(entry.getValue()));
                    }
                }
            }
        }
        getView().updateView();
    }

    /**
     * Reverse lookup from dimension number to filter key. Because getFilterDimMap sorts by key,
     * the smallest key wins if several keys map to the same dimension; returns null when none
     * does.
     */
    private String getFilterKey(String dimNumber) {

        Map<String, String> filterDimMap = getFilterDimMap();//维度过滤款
        String filterKey = null;
        for (Map.Entry<String, String> entry : filterDimMap.entrySet()) {
            if (dimNumber.equals(entry.getValue())) {
                filterKey = entry.getKey();
                break;
            }
        }
        return filterKey;
    }

    /**
     * Sets each F7 to the member id stored for its dimension in pageDimValues, or null when the
     * dimension has no entry there.
     */
    private void loadPageDimF7Data(Map<String, String> dimF7KeyMapping, Set<String> needLockDimF7Keys) {
        Map<String, Long> pageDimValues = getPageDimValues();
        for (Map.Entry<String, String> entry : dimF7KeyMapping.entrySet()) {
            String f7Key = entry.getKey();
            String dimNumber = entry.getValue();
            getModel().setValue(f7Key, pageDimValues.get(dimNumber));
            //是否锁定
            if (needLockDimF7Keys.contains(f7Key) //配置，锁定
                    || "DataType".equals(dimNumber)
                    || "Version".equals(dimNumber)) {
                //数据类型\版本必须锁定
                getView().setEnable(false, new String[]{f7Key});
            }
        }
        // Refreshes the view once after all values and enable states have been set.
        getView().updateView();
    }

    /**
     * Unlocked F7s are inserted at the front, so they end up in reverse of the map's order, and
     * locked ones are appended. Filters go right after the unlocked ones. Example: A unlocked, B
     * locked, C unlocked, filters F1 and F2 give [A], [A,B], [C,A,B] with index 2, then [C,A,F1,B]
     * and [C,A,F1,F2,B].
     */
    private void loadPageDimF7Control(Map<String, String> dimF7KeyMapping, Set<String> needLockDimF7Keys, Map<String, String> filterDimMap) {
        List<String> orderDimF7Keys = new LinkedList<>();
        int canSelectIndex = 0;
        for (Map.Entry<String, String> entry : dimF7KeyMapping.entrySet()) {
            if (needLockDimF7Keys.contains(entry.getKey())) {//被锁定的向后排位
                orderDimF7Keys.add(entry.getKey());
            } else {
                canSelectIndex++;
                orderDimF7Keys.add(0, entry.getKey());
            }
        }
        for (Map.Entry<String, String> entry : filterDimMap.entrySet()) {
            orderDimF7Keys.add(canSelectIndex++, entry.getKey());
        }
        //生成布局
        Page page = new Page();
        Area area = new Area("pagedimpanel");
        // Dimension names come from the model cache; a dimension missing there gets the label
        // "name".
        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        for (String controlKey : orderDimF7Keys) {
            // Only the "ebf7_" and "filter_" prefixes produce elements; any other key in the order
            // list is skipped.
            if (controlKey.startsWith("ebf7_")) {
                String dimNumber = dimF7KeyMapping.get(controlKey);
                Dimension dimension = iModelCacheHelper.getDimension(dimNumber);
                String dimName = dimension != null ? dimension.getName() : "name";
                Element f7 = new BaseEditElement(dimName, controlKey, SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
                ((BaseEditElement) f7).setDisplayProp("name");
                f7.setHeight(new LocaleString("45px"));
                f7.setStyle(getStyle());
                f7.setWidth(new LocaleString("220px"));
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setLabelDirection("v");// v是垂直（默认），h是水平布局
                area.addElement(f7);
            } else if (controlKey.startsWith("filter_")) {
                String dimNumber = filterDimMap.get(controlKey);
                Dimension dimension = iModelCacheHelper.getDimension(dimNumber);
                String dimName = dimension != null ? dimension.getName() : "name";
                TextEditElement textEditElement = new TextEditElement(dimName, controlKey, SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
                //这里为了隐藏标签，要单独使用一个字段Edit，貌似直接用BaseEditElement 不起作用，还是显示标签的
                //此处用到了Edit的标签内置清空按钮的功能
                textEditElement.setHeight(new LocaleString("45px"));
                textEditElement.setStyle(getStyle());
                textEditElement.setEditStyle(1);
                textEditElement.setFieldStyle(3);
                textEditElement.setWidth(new LocaleString("220px"));
                textEditElement.setFontSize(12);
                textEditElement.setFieldTextAlign("left");
                textEditElement.setLabelDirection("v");// v是垂直（默认），h是水平布局
                area.addElement(textEditElement);
            }


        }
        page.addArea(area);
        // Hands the layout to the view through the DynamicPage helpers and then pushes it to the
        // client.
        this.setPage(getView(), page);
        page.updatePage(getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only keys present in dimF7KeyMapping may open a picker; any other property cancels the
        // F7.
        String key = e.getProperty().getName();
        String dimNumber = getDimF7KeyMapping().get(key);
        if (dimNumber == null) {
            e.setCancel(true);
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Long modelId = getModelId();

        // Single-select member F7 on the model's dimension, using the template's view for that
        // dimension, its business model and its dataset.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setViewId((Long) templateModel.getDimemsionViews().get(dimNumber));
        f7Param.setBusModelId(templateBaseInfo.getBizModel());
        f7Param.setDatasetId(templateBaseInfo.getDatasetID());
        // The entity dimension is narrowed only when a current entity number was passed; without
        // one the F7 keeps just the view, business-model and dataset settings.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            String curOrgNum = getCurrentEntityNumber();
            if (StringUtils.isNotEmpty(curOrgNum)) {
                // 当前页的实体
                IFormView parentView = null;
                if (getView().getParentView() != null) {
                    // Budget forms are detected on the grandparent view, the view that opened this
                    // sub-page's parent.
                    parentView = getView().getParentView().getParentView();
                }
                Long viewId = (Long) templateModel.getDimemsionViews().get(dimNumber);
                if (parentView != null && BudgetFormHelper.isBudgetForm(parentView)) {
                    // 预算编制单使用
                    String orgViewIdCache = parentView.getPageCache().get("orgViewIdCache");
                    if (StringUtils.isNotEmpty(orgViewIdCache)) {
                        viewId = IDUtils.toLong(orgViewIdCache);
                        f7Param.setViewId(viewId);
                    }
                    Set<String> orgNumbers = new HashSet<>(16);
                    String orgIdCache = parentView.getPageCache().get("orgIdsCache");
                    if (StringUtils.isNotEmpty(orgIdCache)) {
                        // 默认为当前用户可编辑的成员集合
                        List<Long> orgIds = (List<Long>) SerializationUtils.deSerializeFromBase64(orgIdCache);
                        for (Long orgId : orgIds) {
                            if (BudgetFormHelper.isEntityPageDim(templateModel)) {
                                // 组织维度做为页维度
                                Member orgMember = modelCacheHelper.getMember(dimNumber, viewId, orgId);
                                List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, orgMember.getNumber(), RangeEnum.ALL.getIndex());
                                Set<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                                orgNumbers.addAll(memberNumbers);
                            } else {
                                // 组织维度不是页维度
                                Member orgMember = modelCacheHelper.getMember(dimNumber, viewId, orgId);
                                String orgNumber = orgMember.getNumber();
                                orgNumbers.add(orgNumber);
                            }
                        }
                    }
                    // 可选成员过滤
                    QFilter qFilter = new QFilter("number", "in", orgNumbers);
                    f7Param.addCustomFilter(qFilter);
                } else {
                    // Outside a budget form, the select range is the current organisation with
                    // RangeEnum.ALL; if the member is not found in the cache, no range is added.
                    Member dimMember = modelCacheHelper.getMember(dimNumber, viewId, curOrgNum);
                    if (dimMember != null) {
                        // 默认为当前组织单位
                        if (dimMember.getId() != null) {
                            //兼容旧数据有的member_table上没有值会报错，这种情况下使用number赋值
                            f7Param.addSelectRange(dimMember.getId(), RangeEnum.ALL.getIndex());
                        } else {
                            f7Param.addSelectRange(dimMember.getNumber(), RangeEnum.ALL.getIndex(), modelCacheHelper);
                        }
                    }
                }
            }
        } else {
            // 展示成员；默认取页维当前成员（可选多个）
            List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
            if (pageDims != null) {
                IPageDimensionEntry pageDim = null;
                for (IPageDimensionEntry entry : pageDims) {
                    if (dimNumber.equals(entry.getDimension().getNumber())) {
                        pageDim = entry;
                        break;
                    }
                }
                if (pageDim != null) {
                    for (IDimensionMember member : pageDim.getMembers()) {
                        if (member.getId() != null) {
                            //兼容旧数据有的member_table上没有值会报错，这种情况下使用number赋值
                            f7Param.addSelectRange(member.getId(), member.getScope());
                        } else {
                            f7Param.addSelectRange(member.getNumber(), member.getScope(), modelCacheHelper);
                        }
                    }
                }
            }
        }
        // 添加页维度成员过滤控制
        List<String> relationMembers = getRelationMembers(dimNumber);
        if (relationMembers != null) {
            f7Param.addCustomFilter(new QFilter("number", "in", relationMembers));
        }
        if ("ebf7_audittrail".equals(key)) {
            f7Param.setHideDecompose(false);
        }
        // Opens the picker with the parameters built above.
        NewF7Utils.openF7(e, f7Param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads only the first entry of the change set.
        String f7Key = e.getProperty().getName();
        Object ob = e.getChangeSet()[0].getNewValue();
        if (f7Key.startsWith("filter_")) {
            // An empty filter box counts as a clear: the model value is nulled, the dimension's
            // entry is removed from the filter cache, and the parent gets an empty selection.
            if (ob == null || "".equals(ob)) {
                //相当于直接执行了清空按钮的逻辑
                Map<String, String> filterDimMap = getFilterDimMap();
                String key = filterDimMap.get(f7Key);
                getModel().setValue(f7Key, null);
                buildFilterMemShowname(key, new DynamicObjectCollection());
                // Needs a parent view, since its entity id is the command's target.
                CommandParam commandParam = new CommandParam(getView().getEntityId(), getView().getParentView().getEntityId(), "filterValueChange", new Object[]{key, new DynamicObjectCollection()});
                sendMsg(getView(), commandParam);
            }
        }
        // F7 fields yield DynamicObject values, which are forwarded as f7ChangeValue; filter boxes
        // hold strings and never reach this branch.
        if (ob instanceof DynamicObject) {
            CommandParam commandParam = new CommandParam(getView().getEntityId(), getView().getParentView().getEntityId(), "f7ChangeValue", new Object[]{f7Key, ob});
            sendMsg(getView(), commandParam);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Hands the framework a clone of the original entity type, which bindCtrlMapping then
            // clears and extends for this page.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Dynamic keys are not in the form's static layout, so their controls are built here. F7
        // fields register this plugin for beforeF7Select, and filter boxes register it for click.
        if (key.startsWith("ebf7_")) {
            BasedataEdit edit = new BasedataEdit();
            edit.setKey(e.getKey());
            edit.setModel(getModel());
            edit.setView(getView());
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        } else if (key.startsWith("filter_")) {
            Map<String, String> filterDimMap = getFilterDimMap();
            String dimNumber = filterDimMap.get(key);
            // A filter key with no mapped dimension is left to the default control lookup.
            if (dimNumber == null) {
                return;
            }
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setView(getView());
            textEdit.setModel(getModel());
            textEdit.setEntryKey(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
            textEdit.addClickListener(this);
            e.setControl(textEdit);
        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Opens a multi-select picker for the clicked filter box's dimension, preloaded with
        // earlier picks; the CloseCallBack action id is the filter key, which closedCallBack uses
        // for routing.
        if (key.startsWith("filter_")) {
            Map<String, String> filterDimMap = getFilterDimMap();
            String dimNumber = filterDimMap.get(key);
            if (StringUtils.isEmpty(dimNumber)) return;
            ITemplateModel templateModel = getTemplateModel();
            BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
            Long modelId = getModelId();
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
            f8Param.setBusModelId(templateBaseInfo.getBizModel());
            f8Param.setDatasetId(templateBaseInfo.getDatasetID());
            f8Param.setReturnAllData(true);
            f8Param.setRangeType(F7RangeTypeEnum.MINI);
            f8Param.setEnableView(true);
            f8Param.setShowCustomProperty(true);
            f8Param.setShowDisableVisible(true);
            f8Param.setMustSelected(false);
            f8Param.setHideDecompose(false);

            // Starts from the spread manager's view for the dimension, or 0 when there is no
            // spread manager.
            Long viewId = getSpreadManager() == null ? Long.valueOf(0L) : (Long) this.getSpreadManager().getDimemsionViews().get(dimNumber);
            //预选过滤的内容
            String memberCacheStr = getPageCache().get(getCustomFormParam("processId") + "filterMemberCache");
            // With cached picks, they are preselected. The entity dimension then uses the
            // currentEntityViewId parameter, and other dimensions use the view of the first cached
            // condition when it has one.
            if (StringUtils.isNotEmpty(memberCacheStr)) {
                Map<String, List<MemberCondition>> memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
                List<MemberCondition> conditionList = memberCacheMap.get(dimNumber);
                if (conditionList != null) {
                    IModelCacheHelper modelCache = this.getTemplateModel().getModelCache(modelId);
                    CustomF7utils.loadSelectedData(conditionList, f8Param, modelCache.getDimension(dimNumber));
                }
                if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                    viewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("currentEntityViewId"));
                } else if (conditionList != null && conditionList.size() > 0) {
                    String conditionViewId = conditionList.get(0).getViewId();
                    if (StringUtils.isNotEmpty(conditionViewId)) {
                        viewId = IDUtils.toLong(conditionViewId);
                    }
                }
            }
            // Selectable ids are worked out from the view, the default members, template, spread
            // manager, task id and process type.
            f8Param.setSelectRangeIds(ReportDimFilterUtils.getFilterId(viewId, dimNumber, this.getDefaultDimMember(), this.getTemplateModel(), getSpreadManager(), IDUtils.toLong(getCustomFormParam("taskId")), (String) getCustomFormParam("processType")));
            f8Param.setViewId(viewId);
            f8Param.setCutTree(true);//是否需要裁剪树形
            NewF7Utils.openF8(getView(), f8Param, new CloseCallBack(this, key));
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        // Filter pickers return here under their filter key. The parent is told about the
        // dimension's new selection even when the return data is not a collection, for example
        // null.
        if (actionId.startsWith("filter_")) {
            handleFilterF7Return(actionId, closedCallBackEvent.getReturnData());
            Map<String, String> filterDimMap = getFilterDimMap();
            String key = filterDimMap.get(actionId);
            CommandParam commandParam = new CommandParam(getView().getEntityId(), getView().getParentView().getEntityId(), "filterValueChange", new Object[]{key, closedCallBackEvent.getReturnData()});
            sendMsg(getView(), commandParam);
        }
    }

    private void handleFilterF7Return(String key, Object returnData) {
        // Only a DynamicObjectCollection updates the cache and the box text; any other return data
        // leaves both as they were.
        if (returnData instanceof DynamicObjectCollection) {
            Map<String, String> filterDimMap = this.getFilterDimMap();
            String dimNumber = filterDimMap.get(key);
            if (StringUtils.isEmpty(dimNumber)) return;
            String showText = buildFilterMemShowname(dimNumber, (DynamicObjectCollection) returnData);
            getView().getModel().setValue(key, showText);
            getView().updateView(key);
        }
    }

    /**
     * Turns picker rows into MemberConditions and a display text, and saves the conditions in the
     * page cache. A row whose scope maps to VALUE_10 shows its bare name, and any other scope
     * appends that range's name. Two rows of which only the second has another scope give
     * "name1;name2" plus that range's name at the end.
     */
    private String buildFilterMemShowname(String key, DynamicObjectCollection returnData) {
        List<String> list = new ArrayList<>(returnData.size());
        List<MemberCondition> conditionList = new ArrayList<>(16);
        for (DynamicObject dyna : returnData) {
            String name = dyna.getString("name");
            int scope = dyna.getInt("scope");
            String showtext;
            if (kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope)
                    == kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10) {
                showtext = name;
            } else {
                showtext = name + kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope).getName();
            }
            MemberCondition memberCondition = new MemberCondition(dyna.getString("number"), dyna.getString("name"), "", dyna.getString("scope"));
            memberCondition.setId(dyna.getString("id"));
            // Type "2" marks the condition as a property member.
            memberCondition.setProp("2".equals(dyna.getString("type")));
            memberCondition.setViewId(dyna.getString("viewId"));
            memberCondition.setRange(scope + "");
            conditionList.add(memberCondition);
            list.add(showtext);
        }
        // Read-modify-write of the whole cached map, so other dimensions' picks survive while this
        // dimension's list is replaced.
        String memberCacheStr = getPageCache().get(getPageCache().get("processId") + "filterMemberCache");
        Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);

        if (StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        memberCacheMap.put(key, conditionList);
        // An empty pick removes the dimension's entry, and an empty map removes the cache key
        // entirely, so readers see no selection.
        if (CollectionUtils.isEmpty(conditionList)) {//值为空
            memberCacheMap.remove(key);
        }
        if (memberCacheMap.size() > 0) {
            this.getPageCache().put(getPageCache().get("processId") + "filterMemberCache", (ObjectSerialUtil.toByteSerialized(memberCacheMap)));

        } else {
            this.getPageCache().remove(getPageCache().get("processId") + "filterMemberCache");
        }

        return String.join(";", list);
    }

    /**
     * Builds the same display text from cached conditions, parsing each stored range string back
     * to an int. It leaves the cache untouched.
     */
    private String buildFilterMemShowname(List<MemberCondition> returnData) {
        List<String> list = new ArrayList<>(returnData.size());
        for (MemberCondition memberCondition : returnData) {
            String name = memberCondition.getName();
            int scope = Integer.parseInt(memberCondition.getRange());
            String showtext;
            if (kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope)
                    == kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10) {
                showtext = name;
            } else {
                showtext = name + kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope).getName();
            }
            list.add(showtext);
        }
        return String.join(";", list);
    }

    /**
     * Base64-serialized set of F7 keys that the caller wants disabled; empty when not passed.
     */
    private Set<String> getNeedLockDimF7Keys() {
        Object param = getCustomFormParam("needLockDimF7Keys");
        if (param != null) {
            return (Set<String>) SerializationUtils.deSerializeFromBase64(param.toString());
        }
        return new HashSet<>(0);
    }

    /**
     * Per-dimension allowed member numbers; null when the parameter is absent or the dimension has
     * no entry, and then no filter is added.
     */
    private List<String> getRelationMembers(String dimNumber) {
        Object param = getCustomFormParam("relationMembers");
        if (param != null) {
            Map<String, List<String>> relationMembers = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(param.toString());
            return relationMembers.get(dimNumber);
        }
        return null;
    }

    private String getCurrentEntityNumber() {
        return (String) getCustomFormParam("currentEntityNumber");
    }

    /**
     * Unlike the other parameters, this one is used as passed, without deserialization; absent
     * means an empty map.
     */
    private Map<String, Long> getDefaultDimMember() {
        Object defaultDimMember = getCustomFormParam("defaultDimMember");
        if (defaultDimMember == null) {
            return new HashMap<>(2);
        }
        return (Map<String, Long>) defaultDimMember;
    }

    /**
     * Maps F7 key to dimension number; the iteration order of this map drives the layout order in
     * loadPageDimF7Control.
     */
    private Map<String, String> getDimF7KeyMapping() {
        Object param = getCustomFormParam("dimF7KeyMapping");
        if (param != null) {
            return (Map<String, String>) SerializationUtils.deSerializeFromBase64(param.toString());
        }
        return new HashMap<>();
    }

    /**
     * Maps dimension number to the member id shown in its F7.
     */
    private Map<String, Long> getPageDimValues() {
        Object param = getCustomFormParam("pageDimValues");
        if (param != null) {
            return (Map<String, Long>) SerializationUtils.deSerializeFromBase64(param.toString());
        }
        return new HashMap<>();
    }

    public ITemplateModel getTemplateModel() {
        // Deserializes the parameter again on each call, so methods that call it repeatedly
        // rebuild the model each time.
        return (ITemplateModel) SerializationUtils.deSerializeFromBase64((String) getCustomFormParam("templateModel"));
    }

    @Override
    public Long getModelId() {
        // The model id is read as passed, without deserialization.
        return (Long) getCustomFormParam("model");
    }

    private Style getStyle() {
        // A new Style on each call, shared in form by F7 and filter elements: 10px left and bottom
        // margins, none on top or right.
        Style sl = new Style();//样式1
        Margin mg = new Margin();//控件的边距
        mg.setTop("0");
        mg.setBottom("10px");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
    }

    private Map<String, String> getFilterDimMap() {
        Object param = getCustomFormParam("filterToDimCache");
        if (param != null) {
            // Byte-serialized, unlike the Base64 F7 mappings. The key-sorted copy makes the layout
            // and afterBindData follow a fixed order; an absent parameter gives an empty unsorted
            // map.
            Map<String, String> map = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(param.toString());
            return sortMapByKey(map);
        }
        return new HashMap<>();
    }

    private Map<String, List<MemberCondition>> getFilterMemberMap() {
        // Reads the cache under the processId form parameter, the same value that
        // afterCreateNewData stores for the writer; empty map when nothing is cached.
        Object param = getPageCache().get(getCustomFormParam("processId") + "filterMemberCache");
        if (param != null) {
            Map<String, List<MemberCondition>> map = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(param.toString());
            return map;
        }
        return new HashMap<>();
    }

    /**
     * 使用 Map按key进行排序
     */
    @SuppressWarnings("unchecked")
    public Map sortMapByKey(Map map) {
        // A null or empty input yields a new empty TreeMap.
        if (map == null || map.isEmpty()) {
            return new TreeMap<String, String>();
        }

        // Keys are cast to String and compared by natural order, so "filter_b" and "filter_a" come
        // out as filter_a, filter_b; a non-String key would throw ClassCastException.
        Map sortMap = new TreeMap<String, String>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareTo((String) o2);
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }

    private IEbSpreadManager getSpreadManager() {
        Object param = getCustomFormParam("spreadManager");
        // Template type 1 is read with the generic spread manager serializer, and every other type
        // with the fixed-template serializer.
        if (1 == getTemplateType()) {
            return EbSpreadManagerSerializerUtil.read(param.toString());
        }
        return FixSpreadManagerSerializerUtil.read(param.toString());
    }

    private int getTemplateType() {
        // Deserializes the template model from its parameter on every call.
        return getTemplateModel().getTemplateBaseInfo().getTemplatetype();
    }
}
