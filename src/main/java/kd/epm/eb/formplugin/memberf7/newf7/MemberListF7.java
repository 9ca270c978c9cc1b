/*
 * Runs a member-picker page that lists one model dimension's members, view members or period
 * variables, and returns the ticked ids to the parent page or enables or disables them. Only one
 * of three controls is active at a time: the base member list "basemembers", the view-member list
 * "billlistap", or the variable grid "entryentity". The tree node clicked picks the control, and
 * the choice is recorded in the page cache. Member lists are filtered in setFilter from the cached
 * node, the include-children box, the search text, header filters and permission ids, while
 * refreshVars queries variables and fills the grid rows itself. The parameter object is rebuilt
 * from the page cache whenever its cached version changes, and the model cache is evicted after
 * enable or disable saves.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class MemberListF7 extends AbstractListF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache, IF7Base {

    /**
     * Held per plugin instance; read it through getF7Parameter, which discards it when the page
     * cache carries a different version.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Keeps the held parameter only while the version string in the page cache is absent or parses
     * to the same number as the held version, otherwise reloads it from the view and page cache.
     * For example, a cached "5" against a held version 4 forces a reload. A non-numeric cached
     * version makes Long.valueOf throw.
     */
    public MemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = loadF7Parameter(getView(), getPageCache());
        }
        return f7Parameter;
    }

    /**
     * Filled on first use by getModelCache and reused for later calls.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Once a helper is held, later calls return it whatever modelId they pass; only reBuilder true
     * fetches again from ModelCacheContext for the given model.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /**
     * Page-cache flag set by setStorePageRow once the pager on the view-member list changes;
     * pageRelease persists the row count only when it is "true".
     */
    private static final String PAGE_CACHE_VIEW_SHOW_ROWS = "PAGE_CACHE_VIEW_SHOW_ROWS";

    /**
     * Page-cache key holding that row count as a decimal string, read back by getStorePageRow.
     */
    private static final String PAGE_CACHE_VIEW_SHOW_ROWS_SIZE = "PAGE_CACHE_VIEW_SHOW_ROWS_SIZE";

    @Override
    public void initialize() {
        super.initialize();
        MemberF7Parameter _f7Param = getF7Parameter();

        // Both lists are configured here, before data loads, because the page has both controls
        // and the visible one is chosen later.
        BillList _viewList = getControl("billlistap");
        if (_viewList != null && _f7Param != null) {
            _viewList.setOrderBy(_f7Param.orderBy());
        }

        BillList _memberList = getControl("basemembers");
        if (_memberList != null && _f7Param != null) {
            // Binds the base member list to the parameter's base entity as a lookup list, so the
            // list's entity, form id and list id all follow the parameter rather than the page
            // design.
            _memberList.setEntityId(_f7Param.baseEntityNumber());
            _memberList.getContext().setBillFormId(_f7Param.baseEntityNumber());
            _memberList.getContext().setLookup(true);
            _memberList.getContext().setBillListId(_memberList.getKey());
            if(getView().getFormShowParameter() instanceof ListShowParameter){
                _memberList.getContext().setIsolationOrg(((ListShowParameter)getView().getFormShowParameter()).isIsolationOrg());
            }
            _memberList.setOrderBy(_f7Param.orderBy());

            // Page size comes from the user list config stored for the base entity, falling back
            // to 1000 rows. pageRelease stores its config under "eb_viewmember", so that saved
            // size reaches this list only when the base entity number is the same.
            ListUserConfig listUserConfig = ListUserConfig.retrieve(_f7Param.baseEntityNumber());
            if (listUserConfig != null) {
                _memberList.setPageRow(listUserConfig.getPageRows());
            } else {
                _memberList.setPageRow(1000);
            }
        }
    }


    @Override
    protected void initData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        // Seeds the include-children box from the parameter; isIncludeChildren later drives both
        // setFilter and refreshVars.
        getModel().setValue("cbchildren", _f7Param.isIncludeChildren());
        // 视图成员的功能
        if (_f7Param.isView()) {
            BillList _viewList = getControl("billlistap");
            if (_viewList != null) {
                _viewList.setMulti(_f7Param.isMultiSelect());
                // The parameter's list filter is applied only when the list has no query filters
                // yet, so filters already on the list are kept.
                if (_viewList.getQueryFilterParameter().getQFilters().isEmpty()) {
                    _viewList.setFilter(_f7Param.listFilter().toFilter());
                }
                _viewList.setOrderBy(_f7Param.orderBy());

            }

        } else {
            BillList _memberList = getControl("basemembers");
            if (_memberList != null) {
                // Pre-ticks the rows passed in by the caller; only the base member list gets them,
                // the view list does not.
                _memberList.putSelectedRows(_f7Param.selectedListRows());

                _memberList.setMulti(_f7Param.isMultiSelect());
                if (_memberList.getQueryFilterParameter().getQFilters().isEmpty()) {
                    _memberList.setFilter(_f7Param.listFilter().toFilter());
                }
                _memberList.setOrderBy(_f7Param.orderBy());
            }
        }
        // Pushes the multi-select flag into the variable grid metadata so the grid follows the
        // same single or multi choice as the lists.
        Map<String, Object> isMul = new HashMap<>();
        isMul.put("ismul", _f7Param.isMultiSelect());
        getView().updateControlMetadata("entryentity", isMul);

    }

    @Override
    protected void initUI(EventObject e) {
        // The include-children box is both hidden and disabled unless the parameter allows it, so
        // a hidden box cannot still change the filter.
        MemberF7Parameter _f7Param = getF7Parameter();
        getView().setVisible(_f7Param.isShowChildren(), new String[]{"cbchildren"});
        getView().setEnable(_f7Param.isShowChildren(), new String[]{"cbchildren"});
        // With metrics the aggregation columns are hidden, while beforeCreateListColumns adds its
        // own "isagg" and "storagenodetail" columns in that case.
        if(_f7Param.hasMetric()){
            getView().setVisible(false, new String[]{"aggoprt","aggoprt1"});
        }

        if (!_f7Param.isShowShowNumber(_f7Param.baseEntityNumber())) // 维度成员列表是否显示编码
            getView().setVisible(Boolean.FALSE, new String[]{"number", "number1"});
    }

    @Override
    protected void showData() {
        // Caption uses the parameter title, or else the localized pattern with the dimension name
        // filled in.
        MemberF7Parameter _f7Param = getF7Parameter();
        Label caption = (Label) getControl("caption");
        if (caption != null) {
            if (StringUtils.isNotEmpty(_f7Param.getTitle())) {
                caption.setText(_f7Param.getTitle());
            } else {
                caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", _f7Param.getDimensionName()));
            }
        }
        String _dataType = getPageCache().get("NODE_MEMBER_CACHE_SELECT_DT");
        // Marker "v" means the variable grid was the active control; it is refreshed with
        // showSelected true so variables pre-selected in the parameter come up ticked. In view
        // mode nothing is switched here, so the view list stays as the page shows it.
        if (StringUtils.equals(_dataType, "v")) {
            showVars();
            refreshVars(true);
        } else {
            if (!_f7Param.isView()) {
                showMembers();
            }
        }
    }



    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Extra list columns are added only when the parameter flags ask for them; each column's
        // key doubles as its field name.
        MemberF7Parameter _f7Param = getF7Parameter();
        if (_f7Param.isView()) {
            // 必要字段，用来标识 成员id
            IListColumn column = createListColumn("memberid", "memberid");
            column.setVisible(0);
            args.addListColumn(column);
        }
        if (_f7Param.showLongName()) {
            // Dynamic column whose cell text packageData replaces with the member's long name.
            IListColumn column = createDynamicColumn("lna", ResManager.loadKDString("长名称", "MemberDisplayTypeEnum_6", "epm-eb-common"), "200px");
            column.setTextAlign("leaf");
            args.addListColumn(column);
        }
        if (_f7Param.showSimpleName()) {
            IListColumn column = createListColumn("simplename", ResManager.loadKDString("简称", "MemberListF7_2", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
        if (_f7Param.showDebitAndCredit()) {
            IListColumn column = createComboColumn("drcrdirect", ResManager.loadKDString("借贷方向", "MemberListF7_1", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
        if (_f7Param.hasMetric()) {
            IListColumn column = createComboColumn("isagg", ResManager.loadKDString("是否聚合", "MemberListF7_5", "epm-eb-formplugin"));
            args.addListColumn(column);
            column = createComboColumn("storagenodetail", ResManager.loadKDString("是否非明细存储", "MemberListF7_11", "epm-eb-formplugin"));
            args.addListColumn(column);
        }

    }

    /**
     * Same as the three-argument form with a fixed width of 120px.
     */
    protected DynamicTextListColumn createDynamicColumn(String fieldKey, String caption) {
        return createDynamicColumn(fieldKey, caption, "120px");
    }

    protected DynamicTextListColumn createDynamicColumn(@NotNull String fieldKey, @NotNull String caption, @NotNull String width) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        // The field key is also the format expression, so the column shows that field's raw value
        // until packageData rewrites it.
        column.setFormatExpression(fieldKey);
        setCommonColumn(column, fieldKey, caption, width);
        return column;
    }

    /**
     * Combo column at 120px, showing the field's enum text.
     */
    protected ComboListColumn createComboColumn(@NotNull String fieldKey, @NotNull String caption) {
        ComboListColumn column = new ComboListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    protected ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption) {
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    /**
     * Key, field name and list field key are all set to the same field key, so the added column
     * binds by that one name; header sorting and filtering are switched off.
     */
    protected void setCommonColumn(@NotNull AbstractListColumn column, @NotNull String fieldKey, @NotNull String caption, @NotNull String width) {
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(false);
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        // Only pages of the "eb_viewmember" list are touched; the base member list keeps its own
        // ids.
        if (evt.getSource() instanceof ListModel) {
            ListModel listModel = (ListModel) evt.getSource();
            if ("eb_viewmember".equals(listModel.getEntityId())) {
                DynamicObjectCollection data = evt.getPageData();
                // The first row's type decides whether "memberid" was loaded; if it was, every
                // row's id is overwritten with the member id, so selections and later lookups see
                // member ids rather than view-member row ids. An empty page is left as is.
                if (!data.isEmpty()) {
                    DynamicObject tmpObj = data.get(0);
                    if (tmpObj != null && tmpObj.getDataEntityType().getProperties().containsKey("memberid")) {
                        for (DynamicObject _member : data) {
                            _member.set("id", _member.get("memberid"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Cells with no formatted value are skipped, so empty long-name cells stay empty.
        if (e.getFormatValue() == null) {
            return;
        }
        if (e.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc column = (DynamicTextColumnDesc) e.getSource();
            if ("lna".equals(column.getKey())) {
                MemberF7Parameter f7Param = getF7Parameter();
                if (f7Param.showLongName()) {
                    // The member is found by dimension number, view id and the row's "number"; its
                    // long name is built from its parents in view order. When the model cache has
                    // no such member, the original cell text stays.
                    IModelCacheHelper modelCacheHelper = this.getModelCache(f7Param.getModelId());
                    DynamicObject object = (DynamicObject) e.getRowData();
                    Member member = modelCacheHelper.getMember(f7Param.getDimensionNumber(),
                            f7Param.getViewId(), object.getString("number"));
                    if (member != null) {
                        e.setFormatValue(member.getLongName(modelCacheHelper.getParentsByOrder(f7Param.getViewId(), member, false)));
                    }
                }
            }
        }
    }

    @Override
    protected void propertyChanged_children(PropertyChangedArgs evt) {
        super.propertyChanged_children(evt);
        // After the include-children box changes, only the member list is reloaded; when the
        // cached node is a variable node, hasVarType blocks the reload and the variable grid is
        // left as it is.
        String nodeId = getCacheNodeId(getPageCache());
        if (!hasVarType(IDUtils.toLong(nodeId))) {
            refreshList(getF7Parameter());
        }
    }

    /**
     * 启用、禁用成员
     */
    @Override
    protected void clickDisableOrEnable(EventObject evt) {

        // Acts only when the parameter opens the page for enable or disable. It validates the
        // selection, writes the disable flag to the dimension's member entity, updates view
        // members, bumps the dimension version and evicts the model cache. It then notifies and
        // logs on the parent page and closes this one.
        IFormView view = getView();
        MemberF7Parameter f7Param = getF7Parameter();
        Long modelId = f7Param.getModelId();
        String dimensionNumber = f7Param.getDimensionNumber();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        Long viewId = f7Param.getViewId() ;
        if (f7Param.isForEnable() || f7Param.isForDisable()) {
            List<String> numberNumbers = new ArrayList<>(16);

            // Keys of the cached selection are member ids as strings; Long.parseLong throws on any
            // key that is not numeric.
            Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(getPageCache());
            if (selectData.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择数据。",
                        "OrganizationViewEditPlugin_53", "epm-eb-formplugin"));
                return;
            }
            Set<Long> ids = selectData.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
            List<Member> members = dimension.getMembers(ids, viewId);
            boolean disable;
            StringBuilder errorMsg = new StringBuilder();
            Set<Member> memberSet = new HashSet<>(members);

            // Enable is refused when a selected member's direct parent is disabled and the parent
            // is not selected too. For example, selecting member 12 whose parent 10 is disabled
            // reports 12's number, while selecting both 10 and 12 passes. Only the direct parent
            // is checked.
            if (f7Param.isForEnable()) {
                disable = false;
                //上级为禁用状态且未一并选中时，不允许启用
                for(Member member : members){
                    Member parent = modelCache.getMember(dimensionNumber,viewId,member.getParentId());
                    if(parent!=null&&parent.isDisable()&&!ids.contains(parent.getId())) {
                        errorMsg.append(member.getNumber()).append(",");
                    }
                }
                if(StringUtils.isNotEmpty(errorMsg.toString())){
                    view.showTipNotification(ResManager.loadResFormat(
                            "%1的上级成员为禁用状态，不允许启用。","MemberListF7_6",
                            "epm-eb-formplugin",errorMsg.toString()));
                    return;
                }
            } else {
                // Disable also applies to the children that getChildren returns for each non-leaf
                // selection, and ids is rebuilt from that larger set. The database save, the
                // view-member update and the cache eviction therefore cover the children too.
                disable = true;
                //禁用时，包含所有的children
                for (Member member : members) {
                    if (!member.isLeaf()) {
                        List<Member> children = modelCache.getChildren(member,false);
                        memberSet.addAll(children);
                    }
                }
                ids  = memberSet.stream().map(BaseCache::getId).collect(Collectors.toSet());
            }

            // Rows are loaded from the dimension's member entity restricted to this model, so ids
            // from another model are not changed.
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("id", "in", ids));
            String entityNumber = dimension.getMemberModel();
            DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber,
                    "id,number,disable,disabledate,disabler", qFilter.toArray());
            for (DynamicObject dy : dys) {
                dy.set("disable", disable);
                // Disable date and user are stamped only when disabling; enabling leaves the
                // earlier stamp on the row.
                if (disable) {
                    dy.set("disabledate", TimeServiceHelper.now());
                    dy.set("disabler", UserUtils.getUserId());
                }
                // Numbers are collected only from rows actually loaded, and they go into the
                // operation log text.
                numberNumbers.add(dy.getString("number"));
            }
            SaveServiceHelper.save(dys);
            // 批量禁用和启用成员
            ViewMemberManager.getInstance().updateViewMemberDisableOrEnable(ids, disable, modelId, dimensionNumber, IDUtils.toLong(viewId));

            // Runs after the save: the dimension version is bumped and the whole model cache is
            // dropped, so the next getOrCreate rebuilds it with the new disable flags.
            CubeUtils.updateDimensionVersion(modelId, dimension.getId());

            ModelCacheContext.removeModel(modelId);

            // 在父页面提示结果并记录操作日志
            IFormView parentView = view.getParentView();
            // The success tip and the operation log go to the parent page's form and app; with no
            // parent view neither happens, but this page still closes.
            if (parentView != null) {
                FormShowParameter formShowParameter = parentView.getFormShowParameter();
                String formId = formShowParameter.getFormId();
                String appId = formShowParameter.getAppId();
                String successMsg;
                if (f7Param.isForEnable()) {
                    successMsg = ResManager.loadKDString("启用成功。",
                            "OrganizationViewEditPlugin_51", "epm-eb-formplugin");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("启用",
                            "MemberListF7_8", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("启用成功，编码：%1$s",
                            "MemberListF7_10", "epm-eb-formplugin");
                    OperationLogUtil.log(appId, formId, "", "enable", opName, opDescription, new String[]{numberNumbers.toString()});
                } else {
                    successMsg = ResManager.loadKDString("禁用成功。",
                            "OrganizationViewEditPlugin_52", "epm-eb-formplugin");

                    MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用",
                            "MemberListF7_7", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("禁用成功，编码：%1$s",
                            "MemberListF7_9", "epm-eb-formplugin");
                    OperationLogUtil.log(appId, formId, "", "disable", opName, opDescription, new String[]{numberNumbers.toString()});
                }
                parentView.showSuccessNotification(successMsg);
            }
            view.close();
        }
    }

    @Override
    protected void click_submit(EventObject evt) {
        // Hands the cached selection and the extra parameters from getDataParams to
        // returnSelectedData for delivery to the parent page.
        returnSelectedData(getView(), getF7Parameter(), getSelectedIdsFromCache(getPageCache()), getDataParams());
    }

    /**
     * Returns a new empty map each call; subclasses can override it to send extra entries with the
     * submitted selection.
     */
    protected Map<String, Object> getDataParams(){
        return Maps.newHashMap();
    }

    @Override
    protected void click_cancel(EventObject evt) {
        // Returning null lets the parent tell a cancel apart from a submit.
        getView().returnDataToParent(null);
        getView().close();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        // The node id is cached first because setFilter, search and propertyChanged_children all
        // read it back from the page cache.
        cacheNodeId(getPageCache(), nodeId);
        // Variable nodes refresh the grid with showSelected false, so the parameter's
        // pre-selection is not merged in again. Other nodes switch to the list that fits the mode
        // and reload it, which calls setFilter.
        if (hasVarType(IDUtils.toLong(nodeId))) {
            showVars();
            refreshVars(false);
        } else {
            MemberF7Parameter f7Param = getF7Parameter();
            if (f7Param.isView()) {
                showViewMember();
            } else {
                showMembers();
            }
            refreshList(getF7Parameter());
        }
    }


    /**
     * Each show method makes exactly one of the three controls visible and enabled and disables
     * the other two. This one and showViewMember clear the "v" marker that setFilter and showData
     * test.
     */
    protected void showMembers() {
        getView().setVisible(Boolean.TRUE, new String[]{"basemembers"});
        getView().setEnable(Boolean.TRUE, new String[]{"basemembers"});
        getView().setVisible(Boolean.FALSE, new String[]{"billlistap", "entryentity"});
        getView().setEnable(Boolean.FALSE, new String[]{"billlistap", "entryentity"});
        getPageCache().remove("NODE_MEMBER_CACHE_SELECT_DT");
    }

    protected void showViewMember() {
        getView().setVisible(Boolean.TRUE, new String[]{"billlistap"});
        getView().setEnable(Boolean.TRUE, new String[]{"billlistap"});
        getView().setVisible(Boolean.FALSE, new String[]{"basemembers", "entryentity"});
        getView().setEnable(Boolean.FALSE, new String[]{"basemembers", "entryentity"});
        getPageCache().remove("NODE_MEMBER_CACHE_SELECT_DT");
    }

    /**
     * Sets the "v" marker; while it is set, setFilter gives both member lists a filter on id 0.
     */
    protected void showVars() {
        getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
        getView().setEnable(Boolean.TRUE, new String[]{"entryentity"});
        getView().setVisible(Boolean.FALSE, new String[]{"basemembers", "billlistap"});
        getView().setEnable(Boolean.FALSE, new String[]{"basemembers", "billlistap"});
        getPageCache().put("NODE_MEMBER_CACHE_SELECT_DT", "v");
    }

    /**
     * Builds the query for rows of "eb_periodvariable" and rebuilds the grid from the result. It
     * filters by model and dimension, then by the selected node, the parameter's variable filters
     * and the search text. Rows whose id is in the selection come up ticked.
     */
    protected void refreshVars(boolean showSelected) {
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-refreshVars");
        MemberF7Parameter _f7Param = getF7Parameter();
        // 获取当前选中的节点
        String nodeId = getPageCache().get("NODE_MEMBER_CACHE_SELECT");
        Map<String, Map<String, String>> selectedData = getSelectedIdsFromCache(getPageCache());
        // With showSelected the parameter's selected variable ids are merged into the selection
        // map with null values, so only the keys matter when rows are ticked.
        if (showSelected) {
            Map<Long, Integer> _selected = _f7Param.getSelectedData();
            if (_selected != null && !_selected.isEmpty()) {
                _selected.keySet().forEach(_id -> {
                    selectedData.put(IDUtils.toString(_id), null);
                });
            }
        }
        List<Integer> selRows = Lists.newLinkedList();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        // The multi-variable node shows group type 2 and the single-variable node shows every
        // other group type. Without include-children, both keep only top-level variables whose
        // parentid is "0".
        if (F7Constant.MULTI_VAR_ID.toString().equals(nodeId)) {
            builder.add("grouptype", "=", "2");
            if (!isIncludeChildren()) {
                builder.add("parentid", "=", "0");
            }
        } else if (F7Constant.SINGLE_VAR_ID.toString().equals(nodeId)) {
            builder.add("grouptype", "!=", "2");
            if (!isIncludeChildren()) {
                builder.add("parentid", "=", "0");
            }
        } else {
            // 将获取的 nodeId（分类的id）对应的数据显示出来
            if (StringUtils.isNotEmpty(nodeId)) {
                // Any other non-empty node is a category id: variable type 1 excludes group type
                // 2, type 2 keeps only group type 2, and other types add no group filter.
                if (_f7Param.getVariableType() == 1) { // 单维变量
                    builder.add("grouptype", "!=", "2");
                } else if (_f7Param.getVariableType() == 2) { // 多维变量
                    builder.add("grouptype", "=", "2");
                }
                // With children, the node and all its descendants from the cached variable tree
                // form the parentid set, and the node's own row is matched through the id clause.
                // For the variable-type root, parentids "0" and " " are added as well, so
                // top-level variables appear. Long.valueOf needs a numeric node id.
                if (isIncludeChildren()) {
                    Set<String> parentIds = new HashSet<>(16);
                    parentIds.add(nodeId);
                    TreeNode varRoot = F7TreeUtils.getCacheTreeNodeData(getPageCache(), "CACHE_F7_TREE_VAR_NODE_DATA", stats);
                    if (varRoot != null) {
                        TreeNode currNode = varRoot.getTreeNode(nodeId, 10);
                        getChildIds(parentIds, currNode.getChildren());
                        if (F7Constant.VAR_TYPE_ID.toString().equals(nodeId)) {
                            parentIds.add("0");
                            parentIds.add(" ");
                        }
                    }
                    builder.add(new QFilter("parentid", "in", parentIds).or(new QFilter("id", "=", Long.valueOf(nodeId))));
                } else {
                    builder.add(new QFilter("parentid", "=", nodeId).or(new QFilter("id", "=", Long.valueOf(nodeId))));
                }
            }
        }
        // 限定范围
        QFilter _varFilters = _f7Param.varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }
        Search search = getControl("searchlist");
        if (search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                // The second argument is false here, while setFilter passes whether the number
                // column is shown.
                QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText, false);
                builder.add(searchFilter);
            }
        }
        // 获取选中及过滤对应的变量
        Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                "id,name,number", builder.toArray(), "number asc");
        // The grid is cleared even when no variables match, so rows from an earlier node or search
        // do not remain.
        getModel().deleteEntryData("entryentity");
        // 构建界面数据
        if (!vars.isEmpty()) {
            int rowIndex = 0;
            // Rows are created in one batch and then filled by position; rowIndex is used both as
            // the row to fill and as the index recorded when the variable is selected.
            getModel().batchCreateNewEntryRow("entryentity", vars.size());
            for (DynamicObject var : vars.values()) {
                getModel().setValue("var_id", var.getLong("id"), rowIndex);
                getModel().setValue("var_name", var.getString("name"), rowIndex);
                getModel().setValue("var_number", var.getString("number"), rowIndex);
                if (selectedData.containsKey(var.getString("id"))) {
                    selRows.add(rowIndex);
                }
                rowIndex++;
            }

        }
        // 设置选中行
        EntryGrid grid = getControl("entryentity");
        // Selects all matched rows and puts focus on the first; no rows are selected when nothing
        // matched.
        if (grid != null && !selRows.isEmpty()) {
            int[] _selRows = new int[selRows.size()];
            for (int i = 0, in = selRows.size(); i < in; i++) {
                _selRows[i] = selRows.get(i);
            }
            grid.selectRows(_selRows, _selRows[0]);
        }
        stats.addInfo("end-refreshVars");
        log.info(stats.toString());
    }

    /**
     * Adds every descendant id depth-first; a null or empty child list ends that branch.
     */
    private void getChildIds(Set<String> parentIds, List<TreeNode> children) {
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                parentIds.add(child.getId());
                getChildIds(parentIds, child.getChildren());
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-setFilter.");
        String _dataType = getPageCache().get("NODE_MEMBER_CACHE_SELECT_DT");
        // In variable mode both member lists get a filter on id 0, so they query no rows while the
        // grid is shown.
        if (StringUtils.equals(_dataType, "v")) {
            evt.getQFilters().clear();
            evt.getQFilters().add(new QFilter("id", "=", 0L));
        } else {
            MemberF7Parameter _f7Param = getF7Parameter();
            BillList billList = null;
            if(evt.getSource() instanceof BillList){
                billList = (BillList)evt.getSource();
            }
            // Only the list that fits the mode is filtered normally: view mode blanks
            // "basemembers", the other mode blanks "billlistap", each with id 0.
            if (_f7Param.isView()) {
                if(billList != null && "basemembers".equals(billList.getKey())){
                    evt.getQFilters().clear();
                    evt.getQFilters().add(new QFilter("id", "=", 0L));
                    return;
                }
            } else {
                // 单基础资料 维度 的过滤
                if(billList != null && "billlistap".equals(billList.getKey())){
                    evt.getQFilters().clear();
                    evt.getQFilters().add(new QFilter("id", "=", 0L));
                    return;
                }
            }
            // 选中树的 节点配置
            String selectNodeId = getCacheNodeId(getPageCache());
            Long _selectNodeId;
            // With no cached node the filter starts at the parameter's root member.
            if (StringUtils.isEmpty(selectNodeId)) {
                _selectNodeId = _f7Param.getRootMemberId();
            } else {
                _selectNodeId = IDUtils.toLong(selectNodeId);
            }
            QFBuilder cusBuilder = new QFBuilder();
            // For the account dimension, a node id that is a dataset row filters members by
            // dataset instead of by tree position.
            if (hasAccount() && hasDatasetId(_selectNodeId)) {
                cusBuilder.add("dataset", "=", _selectNodeId);
            } else {
                //是否包含子项
                DynamicObject currMember = null;
                // In view mode the tree node is a member id, so the matching view-member row is
                // looked up and its id replaces _selectNodeId. The lookup uses model, dimension
                // and memberid, within this view or, when analyse members are shown, among the
                // view's analyse member ids. Without a match the member id is used unchanged.
                if (_f7Param.isView()) {
                    // 视图成员，需要根据 当前维度和模型，以及选择节点，查询成员主键
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", _f7Param.getModelId());
                    builder.add("dimension", "=", _f7Param.getDimensionId());
                    builder.add("memberid", "=", _selectNodeId);
                    QFilter analyseFilter = new QFilter("view", "=", _f7Param.getViewId());
                    if (_f7Param.isShowAnalyseMember()) {
                        Set<Long> analyseMemberIds = MemberF7Utils.queryViewMemberId(_f7Param.getModelId(), _f7Param.getViewId());
                        if (analyseMemberIds != null && !analyseMemberIds.isEmpty()) {
                            analyseFilter.or("id", "in", analyseMemberIds);
                        }
                    }
                    builder.add(analyseFilter);
                    currMember = BusinessDataServiceHelper.loadSingleFromCache(_f7Param.entityNumber(), "id,longnumber", builder.toArray());
                    if (currMember != null) {
                        _selectNodeId = currMember.getLong("id");
                    }
                } else {
                    // 非视图成员
                    currMember = BusinessDataServiceHelper.loadSingleFromCache(_selectNodeId, _f7Param.entityNumber(), "id,longnumber");
                }
                // With children, the node plus every row whose longnumber starts with the node's
                // longnumber followed by "!" is kept. For example "A!B" matches "A!B!C" and deeper
                // rows, but not "A!BC". When the node row was not found, only the id clause
                // remains. Without children, the node and its direct children by parent are kept.
                if (isIncludeChildren()) {
                    QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                    if (currMember != null) {
                        includeFilter.or("longnumber", "like", currMember.getString("longnumber") + "!%");
                    }
                    cusBuilder.add(includeFilter);
                } else {
                    QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                    includeFilter.or("parent", "=", _selectNodeId);
                    cusBuilder.add(includeFilter);
                }
            }
            // 搜索信息
            Search search = getControl("searchlist");
            if (search != null) {
                String _searchText = search.getSearchKey();
                if (StringUtils.isNotEmpty(_searchText)) {
                    // The search filter is built with the number-shown flag as its second
                    // argument; a null result adds nothing.
                    QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText, _f7Param.isShowShowNumber(_f7Param.baseEntityNumber()));
                    if (searchFilter != null) {
                        cusBuilder.add(searchFilter);
                    }
                }
            }
            // Base filters are replaced by the parameter's list filter, while node, search and
            // header filters go into the custom filters.
            evt.getQFilters().clear();
            evt.getQFilters().addAll(_f7Param.listFilter().toList());
            evt.getCustomQFilters().addAll(cusBuilder.toList());

            // 保留列表列头上的过滤条件
            if(billList != null){
                // Header filters are stored on the grid state as Base64-serialized QFilters; they
                // are appended so header filtering survives this rebuild.
                AbstractGrid.GridState state = billList.getEntryState();
                if (state.getColumnQFilter() != null) {
                    evt.getCustomQFilters().addAll( (Collection<? extends QFilter>) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter()));
                }
            }

            // 增加 数据权限控制
            if (_f7Param.isVerifyPermission()) {
                Set<Long> permissionIds =  _f7Param.getPermissionIds();
                if(permissionIds!=null){
                    QFilter filter;
                    if (permissionIds.isEmpty()) {
                        filter = new QFilter(_f7Param.pkField(), "=", 0L);
                    } else {
                        filter = new QFilter(_f7Param.pkField(), "in", permissionIds);
                    }
                    evt.setDataPermQFilters(Collections.singletonList(filter));
                }
            }
        }
        stats.add("begin-setFilter.");
        log.info(stats.toString());
    }


    /**
     * True only when the parameter's dimension number equals the system account dimension's
     * number.
     */
    protected boolean hasAccount() {
        return SysDimensionEnum.Account.getNumber().equals(getF7Parameter().getDimensionNumber());
    }

    protected boolean hasDatasetId(Long selectNodeId) {
        if (selectNodeId == null) {
            return false;
        }
        // True when a row of "eb_dataset" with this id is found in the cache; a null id returns
        // false before any lookup.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache(selectNodeId, "eb_dataset", "id");
        return dataset != null;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Only the base behaviour runs on a single click.
        super.listRowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Cancelled after the base handler, so the default double-click action does not go on.
        evt.setCancel(true);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        // Search follows the same split as a tree click: variable nodes rebuild the grid without
        // merging the parameter's selection, and other nodes reload the list, whose setFilter
        // reads the search text.
        String nodeId = getCacheNodeId(getPageCache());
        if (hasVarType(IDUtils.toLong(nodeId))) {
            refreshVars(false);
        } else {
            refreshList(getF7Parameter());
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The row count is read into a local int before the task is queued, and the lambda
        // captures that number.
        int storePageRow = getStorePageRow();

        // Saving runs only after the pager changed on the view-member list. The rows are written
        // to the "eb_viewmember" user list config, which is created when none exists. The task
        // runs on a pool with the request context, keyed by this class's simple name.
        if (isStorePageRow()) {
            ThreadPools.executeOnceIncludeRequestContext(this.getClass().getSimpleName(), () -> {
                ListUserConfig listUserConfig = ListUserConfig.retrieve("eb_viewmember");
                if (listUserConfig == null) {
                    listUserConfig = new ListUserConfig();
                }
                listUserConfig.setPageRows(storePageRow);
                listUserConfig.store("eb_viewmember");
            });
        }

    }



    @Override
    protected void pagerClick(PagerClickEvent evt) {
        super.pagerClick(evt);
        // Only lists bound to "eb_viewmember" record their page size; the base member list's pager
        // changes are not stored.
        if (evt.getSource() instanceof BillList) {
            BillList _billList = (BillList) evt.getSource();
            if(StringUtils.equals("eb_viewmember", _billList.getEntityId())) {
                setStorePageRow(evt.getPageRows());
            }
        }
    }

    protected boolean isStorePageRow() {
        // Missing or non-"true" values parse as false.
        return Boolean.parseBoolean(this.getPageCache().get(PAGE_CACHE_VIEW_SHOW_ROWS));
    }

    protected void setStorePageRow(int storePageRow) {
        this.getPageCache().put(PAGE_CACHE_VIEW_SHOW_ROWS, Boolean.TRUE.toString());
        this.getPageCache().put(PAGE_CACHE_VIEW_SHOW_ROWS_SIZE, String.valueOf(storePageRow));
    }

    /**
     * Falls back to 1000 when nothing was stored or the stored text is not a number; a parse
     * failure is logged and the default is returned.
     */
    protected int getStorePageRow() {
        int pageRow = 1000;
        try {
            String value = this.getPageCache().get(PAGE_CACHE_VIEW_SHOW_ROWS_SIZE);
            if (value != null) {
                pageRow = Integer.parseInt(value);
            }
        } catch (Exception ex) {
            log.error("getStorePageRow", ex);
        }
        return pageRow;
    }

}
