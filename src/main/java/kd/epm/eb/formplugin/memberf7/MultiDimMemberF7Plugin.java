/*
 * Drives a multi-dimension member picker dialog that can show up to six dimensions, which the
 * caller supplies. For each dimension it builds a left tree of either members or property values.
 * The user checks nodes in those trees, and the checked nodes become the Cartesian product of rows
 * in the right-hand entry grid, which is returned to the parent form on confirm. Dimension info,
 * the built trees (as gzip-compressed JSON) and search cursors are kept in the page cache and
 * reloaded lazily, so later handlers work from that cached state rather than from fields. Control
 * keys are a base name plus a slot index, and a dimension's slot is recovered from the key's last
 * character. initDimInfo, run from afterCreateNewData, caches the dimension map that every other
 * handler reads back; before that the map is empty.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.pojo.MultiDim.DimViewInfo;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMemberVal;
import kd.epm.eb.common.pojo.TreeActionType;
import kd.epm.eb.common.pojo.serch.EntrySearchInfo;
import kd.epm.eb.common.pojo.serch.SearchType;
import kd.epm.eb.common.pojo.serch.TreeSearchInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * @Description 多维成员F7
 */
public class MultiDimMemberF7Plugin extends AbstractFormPlugin implements SearchEnterListener, BeforeF7SelectListener {

    // 最多维度个数
    private static final int preDimSize = 6;
    //根节点id
    private static final String T_RootNodeId = "0";
    //树根节点名字
    private static final String T_RootNodeTEXT = "root";

    //左树多选获取key, 相关联维度key
    private static final String T_flexApKey = "leftchoosemembers";
    /**
     * Base key of the per-slot title label above each left tree; like most keys here it gets the
     * slot index appended, e.g. labelleftchoose0 for the first dimension.
     */
    private static final String T_dimTitleKey = "labelleftchoose";
    /**
     * Base key of the per-slot radio field that switches a tree between members and property
     * values; isMemberTree compares its value with the Member category index, and moveRight
     * compares it with "2".
     */
    private static final String T_memberTypeKey = "membertype";

    private static final String T_allChooseKey = "allchoose";
    private static final String T_allClearKey = "allclear";

    /**
     * Expand-all and collapse-all buttons per slot; handleTreeAction applies them only below the
     * nodes that are currently checked.
     */
    private static final String T_allExpandKey = "allexpand";

    private static final String T_allShrinkKey = "allshrink";

    /**
     * Left search box per slot; search() sends any key starting with this base to searchMemberTree
     * for that slot.
     */
    private static final String T_searchKey = "searchapleft";

    /**
     * Previous and next buttons per slot step through the TreeSearchInfo cached by the last search
     * of that tree.
     */
    private static final String T_searchBKey = "searchleftbefore";

    private static final String T_searchNKey = "searchleftnext";

    //维度树节点
    private static final String T_memberTreeKey = "treeleft";

    //右侧搜索条
    private static final String M_searchKey = "searchapright";
    /**
     * Right-hand previous/next buttons step through the cached EntrySearchInfo row indexes instead
     * of tree nodes.
     */
    private static final String M_searchBKey = "searchbefore";

    private static final String M_searchNKey = "searchnext";

    //分录key
    private static final String M_entityKey = "selentryentity";
    // 成员类型
    private static final String M_membTypeKey = "ismember";
    // 成员id
    private static final String M_membIdKey = "membid";
    //成员显示文本
    private static final String M_membTextKey = "membtext";

    //主要维度附加视图
    private static final String M_viewKey = "view";

    //添加按钮
    private static final String BUTTONADDKEY = "buttonadd";
    //删除按钮
    private static final String BUTTONDELETE = "buttondelete";
    //确认按钮
    private static final String BTN_SURE = "BTN_SURE";

    // 维度信息
    private Map<Integer, BasedataPojo> dimIndexMap;

    // 成员过滤信息
    private Map<String, Set<Long>> memberFilters;
    // 维度属性值过滤信息
    private Map<String, Set<Long>> propFilters;

    /**
     * 页面初始化
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 作用：创建数据模型后触发，初始化维度、左树和右侧分录。
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Order matters: the dimension map must be cached before initTreeAndEntry reads it back.
        super.afterCreateNewData(e);
        //初始化维度相关信息
        initDimInfo();
        //初始化左树 右边分录的信息
        initTreeAndEntry();

    }

    /**
     * 初始化维度信息及默认视图
     */
    private void initDimInfo() {
        // Dimension numbers arrive in display order; list position i becomes the dimension's slot
        // and the suffix of its controls and entry columns.
        List<String> dimNums = (List<String>) this.getFormCustomParam("mutildimf7_dimNums");
        Map<Integer, BasedataPojo> dimIndexMap = new HashMap<>(16);
        IFormView formView = this.getView();

        // With no numbers passed, an empty map is still cached below, so later reads find an empty
        // configuration instead of nothing.
        if (dimNums != null && dimNums.size() > 0) {
            Long bizModelId = getBizModelId();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            for (int i = 0; i < dimNums.size(); i++) {
                String dimNum = dimNums.get(i);
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (dimension == null) {
                    // The whole form fails when any requested dimension number is not in the model
                    // cache.
                    throw new KDBizException(ResManager.loadResFormat("获取维度%1失败", "MultiDimMemberF7Plugin_1", "epm-eb-formplugin", dimNum));
                }

                String viewKey = M_viewKey + i;
                boolean canEditView = false;
                // Only dimensions that support views get a default view written into viewN; the
                // others leave that field unset.
                if (SysDimensionEnum.dimHasView(dimension.getNumber())) {
                    Long defaultViewId = null;
                    // Without a business model, the dimension's default view is used. With one,
                    // the first view of that business model's view group for the dimension is
                    // used.
                    if (isEmpty(bizModelId)) {
                        defaultViewId = modelCacheHelper.getDefaultViewIdOnDim(dimNum);
                    } else {
                        List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNum);
                        if (viewIds != null) {
                            defaultViewId = viewIds.get(0);
                        }
                    }
                    getModel().setValue(viewKey, defaultViewId);
                    // Evaluates as BGMD model OR (new EB form AND Entity dimension), because &&
                    // binds tighter than ||; in every other case the view field stays read-only.
                    canEditView = modelCacheHelper.getModelobj().isModelByBGMD() || isNewEbForm() && SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber());
                }
                // EB维度默认只显示缺省视图，不支持视图改选
                formView.setEnable(canEditView, viewKey);

                // Stores id, name and number so later requests can fill titles and dimension
                // numbers without looking up the Dimension again.
                dimIndexMap.put(i, new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
            }
        }
        getOrCacheDimInfo(dimIndexMap);

        // A single dimension keeps the designed panel widths; two dimensions get 63% left and 32%
        // right, and three or more get 52.5% and 42.5%.
        if (dimIndexMap.size() > 1) {
            Map<String, Object> leftCtlParams = new HashMap<>(16);
            leftCtlParams.put("id", "flexpanelapleftchoose");
            leftCtlParams.put("type", "flexpanel");
            Map<String, Object> rightCtlParams = new HashMap<>(16);
            rightCtlParams.put("id", "flexpanelaprightselect");
            rightCtlParams.put("type", "flexpanel");

            if (dimIndexMap.size() == 2) {
                leftCtlParams.put("w", new LocaleString("63%"));
                rightCtlParams.put("w", new LocaleString("32%"));
            } else {
                leftCtlParams.put("w", new LocaleString("52.5%"));
                rightCtlParams.put("w", new LocaleString("42.5%"));
            }
            formView.updateControlMetadata("flexpanelapleftchoose", leftCtlParams);
            formView.updateControlMetadata("flexpanelaprightselect", rightCtlParams);
        }

    }

    /**
     * Lazily parsed map from dimension number to the member ids the caller allows. A dimension
     * with no entry is unrestricted, because buildMemberTree and buildTree treat a null set as no
     * filter.
     */
    public Map<String, Set<Long>> getMemberFilters() {
        if (memberFilters == null) {
            memberFilters = loadFilterInfo("mutildimf7_memberfilter");
        }
        return memberFilters;
    }

    /**
     * Same shape as the member filters, keyed by dimension number, and read by buildPropTree to
     * limit which property values appear.
     */
    public Map<String, Set<Long>> getPropFilters() {
        if (propFilters == null) {
            propFilters = loadFilterInfo("mutildimf7_propvalfilter");
        }
        return propFilters;
    }

    /**
     * Both filter parameters are Base64-serialized maps; a missing or empty parameter yields an
     * empty map, which filters nothing.
     */
    private Map<String, Set<Long>> loadFilterInfo(String paramKey) {
        String paramStr = (String) this.getFormCustomParam(paramKey);
        if (notEmpty(paramStr)) {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(paramStr);
        }
        return new HashMap<>(16);
    }

    /**
     * 初始化左树和右侧分录信息
     */
    private void initTreeAndEntry() {
        // Slots run 0..preDimSize-1; every slot without a dimension gets its left panel and its
        // right text column hidden.
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        List<String> toHideKeys = new ArrayList<>(1 << 4), toShowKeys = new ArrayList<>(1 << 4);
        EntryGrid entryGrid = this.getControl(M_entityKey);
        //是不是老eb
        Long modelId = getModelId();
        // Old EB models always use member trees, so the member/property radio is hidden for every
        // dimension there.
        boolean isOldEb = ModelServiceHelper.isOldEbModel(modelId);
        for (int i = 0; i < preDimSize; i++) {
            BasedataPojo dimObj = dimInfo.get(i);
            if (dimObj == null) {
                toHideKeys.add(T_flexApKey + i);
                toHideKeys.add(M_membTextKey + i);
            } else {

                Label dimTitleCtrl = this.getControl(T_dimTitleKey + i);
                //左树标题
                dimTitleCtrl.setText(ResManager.loadResFormat("选择%1成员", "MultiDimMemberF7Plugin_2", "epm-eb-formplugin", dimObj.getName()));
                //右侧分录标题
                entryGrid.setColumnProperty(M_membTextKey + i, "header", new LocaleString(dimObj.getName()));

                // A null enum means a custom dimension. Together with Entity and dimensions that
                // share Project's tree model, these are the ones offered property values.
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimObj.getNumber());

                //如果不是老eb
                //自定义维度、实体及项目类维度需要显示基础资料和属性值
                if (!isOldEb && (enumByNumber == null
                        || enumByNumber == SysDimensionEnum.Entity
                        || enumByNumber.getMemberTreemodel().equals(SysDimensionEnum.Project.getMemberTreemodel()))) {
                    // 显示基础资料和属性值单选按钮
                    toShowKeys.add(T_memberTypeKey + i);
                } else {
                    // 默认显示基础资料，并隐藏基础资料和属性值单选按钮
                    toHideKeys.add(T_memberTypeKey + i);
                }
                // Every configured slot starts with a member tree built for its current view.
                initLeftTree(dimObj, i, false);
            }
        }
        // Visibility is applied only after the loop, so each control is toggled once per call.
        this.getView().setVisible(false, toHideKeys.toArray(new String[0]));
        this.getView().setVisible(true, toShowKeys.toArray(new String[0]));
    }

    /**
     * 作用：当数据模型加载数据后，绑定到页面前触发，该方法中提供加载过的数据，开发者可以自行修改。
     * 执行：在获取完取得数据模型中的数据时执行，之后触发UI数据绑定
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 作用：注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加事件的监听
        this.addClickListeners(new String[]{BUTTONADDKEY, BUTTONDELETE,
                BTN_SURE, "allclearright"
                , M_searchNKey, M_searchBKey
        });

        // The count comes from the cached map, so listeners are only registered for slots that
        // hold a dimension.
        int dimCount = getOrCacheDimInfo(null).size();
        batAddTreeItemListener(dimCount);

        for (int seq = 0; seq < dimCount; seq++) {
            // Each view F7 is routed to beforeF7Select, where addViewFilter narrows the selectable
            // views to those of that slot's dimension.
            this.addF7SelectListener(this, M_viewKey + seq);
        }

    }

    /**
     * Registers the right search box once and, per slot, the left search box plus its previous,
     * next, expand-all and collapse-all buttons.
     */
    private void batAddTreeItemListener(int dimCount) {
        List<String> toSearchKeys = new LinkedList<>(), clickKeys = new LinkedList<>();

        //右侧搜索
        toSearchKeys.add(M_searchKey);

        for (int seq = 0; seq < dimCount; seq++) {
            //左树搜索
            toSearchKeys.add(T_searchKey + seq);

            clickKeys.add(T_searchBKey + seq);
            clickKeys.add(T_searchNKey + seq);

            //全部展开，收缩
            clickKeys.add(T_allExpandKey + seq);
            clickKeys.add(T_allShrinkKey + seq);
        }
        this.addSearchListener(this, toSearchKeys.toArray(new String[1]));
        this.addClickListeners(clickKeys.toArray(new String[1]));
    }

    /**
     * 控件属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Show-type changes only re-render text. A membertype change rebuilds one slot's tree,
        // showdisable rebuilds every member tree, and a view change goes through dealViewChange.
        String propName = e.getProperty().getName();
        if ("showtypeleft".equals(propName)) {
            upLeftTreeShowType();
        } else if ("showtyperight".equals(propName)) {
            upRightEntryShowType();
        } else if (propName.startsWith(T_memberTypeKey)) {
            upLeftTree(propName);
        } else if ("showdisable".equals(propName)) {
            // Stops at the first empty slot because slots are filled contiguously from 0.
            // Property-value trees are left as they are, since buildPropTree does not read
            // showdisable.
            Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
            for (int i = 0; i < preDimSize; i++) {
                BasedataPojo dimObj = dimInfo.get(i);
                if (dimObj == null) {
                    return;
                }
                if (isMemberTree(i)) {
                    initLeftTree(dimObj, i, false);
                }
            }
        } else if (notEmpty(propName) && propName.startsWith(M_viewKey)) {
            dealViewChange(propName, e);
        }
    }

    /**
     * Clearing a view is not accepted: the old value is written back. The doNotDealViewChange flag
     * is held around that setValue so the propertyChanged it raises is ignored instead of being
     * handled again.
     */
    private void dealViewChange(String viewKey, PropertyChangedArgs e) {
        if (isEmpty(getPageCache().get("doNotDealViewChange"))) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (isEmpty(newValue)) {
                getPageCache().put("doNotDealViewChange", "true");
                getModel().setValue(viewKey, e.getChangeSet()[0].getOldValue());
                getPageCache().remove("doNotDealViewChange");
            } else {
                // A different view can change the member set, so the slot's tree is rebuilt for it
                // and every right-hand row is deleted along with the entry search state.
                upLeftTree(viewKey);
                delAllEntryRow();
            }
        }
    }

    //更新左树
    private void upLeftTree(String itemKey) {
        // itemKey is either membertypeN or viewN; its trailing digit picks the slot.
        int dimSeq = getDimIndexByItemKey(itemKey);

        boolean isMember = isMemberTree(dimSeq);
        BasedataPojo dimObj = getOrCacheDimInfo(null).get(dimSeq);

        // initLeftTree takes an isProp flag, hence the negation of isMember.
        initLeftTree(dimObj, dimSeq, !isMember);

        // The view selector only matters for member trees, so it is hidden while the slot shows
        // property values.
        getView().setVisible(isMember, M_viewKey + dimSeq);
    }

    //构建左侧树相应的显示内容
    private void upLeftTreeShowType() {
        // Rebuilds each slot's tree from its cached SimpleTreeNode with the new left show type.
        // Either the member Dimension or the property-value cache is passed as the text source,
        // depending on the slot's membertype.
        ShowTypeEnum showTypeEnum = getShowType(false);

        Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());

        dimInfo.forEach((dimSeq, dimObj) -> {
            SimpleTreeNode treeInfo = getOrCacheTreeInfo(null, dimSeq);
            Dimension dimension = modelCacheHelper.getDimension(dimObj.getNumber());
            String treeType = (String) this.getValue(T_memberTypeKey + dimSeq, null);

            // The view id is read per slot so member text is taken from the view the tree was
            // built for.
            Long viewId = getCDimViewId(dimSeq);
            if (treeInfo != null && dimension != null) {
                boolean isMember = RangeF7PropertyCataEnum.Member.getIndex().equals(treeType);
                Map<String, Dataset> datasetMap = null;
                // Account trees of non-EB/BG models hold dataset nodes under the root member, so a
                // dataset map keyed by string id is passed for them. upTree2Form is then told to
                // auto-expand a lone dataset.
                if (dimObj.getNumber().equals(SysDimensionEnum.Account.getNumber()) && !ModelUtil.isEbOrBgModel(getModelId())) {
                    //科目维度根节点下展示数据集
                    datasetMap = DatasetServiceHelper.getInstance()
                            .getDataSetObjByBizModelId(getBizModelId())
                            .stream().collect(Collectors.toMap(dataset -> String.valueOf(dataset.getId()), dataset -> dataset));
                }
                TreeNode rootNode = SimpleTreeNodeUtil.buildTree(treeInfo,
                        isMember ? dimension : memberPropCache,
                        viewId, datasetMap, showTypeEnum);
                upTree2Form(dimSeq, rootNode, datasetMap != null && datasetMap.size() > 0);
            }
        });
    }

    /**
     * Recomputes every row's display text for each dimension from its stored id and member flag
     * using the right-hand show type; an empty grid is left untouched.
     */
    private void upRightEntryShowType() {
        ShowTypeEnum showTypeEnum = getShowType(true);
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(M_entityKey);
        if (entryRows.isEmpty()) {
            return;
        }
        Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

        dimInfo.forEach((dimSeq, dimObj) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimObj.getNumber());
            if (dimension != null) {
                String showText = null;
                Long viewId = getCDimViewId(dimSeq);
                for (DynamicObject row : entryRows) {
                    Long membId = row.getLong(M_membIdKey + dimSeq);
                    // ismemberN true means the id is a member looked up in the slot's current
                    // view; false means it is a property-value id of that dimension.
                    if (row.getBoolean(M_membTypeKey + dimSeq)) {
                        Member member = dimension.getMember(viewId, membId);
                        if (member != null) {
                            showText = CommonServiceHelper.buildShowText(member.getNumber(), member.getName(), showTypeEnum);
                        }
                    } else {
                        CustomPropertyValue propVal = memberPropCache.getPropertyValue(dimension.getNumber(), membId);
                        if (propVal != null) {
                            showText = CommonServiceHelper.buildShowText(propVal.getNumber(), propVal.getName(), showTypeEnum);
                        }
                    }
                    row.set(M_membTextKey + dimSeq, showText);
                }
            }
        });
        // A single updateView after all rows are changed refreshes the grid once.
        this.getView().updateView(M_entityKey);
    }

    /**
     * The grid and the trees have separate show-type fields: showtyperight for the entry grid and
     * showtypeleft for the trees.
     */
    private ShowTypeEnum getShowType(boolean isEntry) {
        String typeVal = (String) this.getValue(isEntry ? "showtyperight" : "showtypeleft", null);

        ShowTypeEnum showTypeEnum = ShowTypeEnum.getShowTypeByValue(typeVal);
        return showTypeEnum;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        evt.getItemKey();

    }

    //维度成员的信息构造成tree对象，也是存缓存
    private SimpleTreeNode getOrCacheTreeInfo(TreeNode rootNode, int treeSeq) {
        // One cache entry per slot, e.g. MemberTreeInfo2 for the third dimension.
        String cacheKey = "MemberTreeInfo" + treeSeq;

        SimpleTreeNode treeNodeInfo = null;
        // A null rootNode means read: the cached tree is returned, or null when nothing was
        // stored. A non-null rootNode is converted to SimpleTreeNode and overwrites the cache.
        if (rootNode == null) {
            String cacheStr = getPageCache().getBigObject(cacheKey);
            if (notEmpty(cacheStr)) {
                //解压缩
                cacheStr = (String) NewGzipUtils.unCompress(cacheStr);
                treeNodeInfo = SerializationUtils.fromJsonString(cacheStr, SimpleTreeNode.class);
            }
        } else {
            treeNodeInfo = SimpleTreeNodeUtil.buildTree(rootNode);
            //压缩后存缓存
            getPageCache().putBigObject(cacheKey, NewGzipUtils.compress(SerializationUtils.toJsonString(treeNodeInfo, false)));
        }
        return treeNodeInfo;
    }

    /**
     * Row indexes held by the entry search state no longer apply once rows are gone, so that state
     * is dropped as well.
     */
    private void delAllEntryRow() {
        this.getModel().deleteEntryData(M_entityKey);
        clearAllEntrySearchInfo();
    }

    /**
     * Collects the checked nodes of each configured slot in order and resolves them to Member or
     * CustomPropertyValue objects. The per-slot lists go to addSelRow2Entry, which forms their
     * Cartesian product.
     */
    private void moveRight() {
        Map<Integer, BasedataPojo> dimInfos = getOrCacheDimInfo(null);
        List<List<Object>> selMembers = new ArrayList<>(dimInfos.size());

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        for (int i = 0; i < preDimSize; i++) {
            BasedataPojo dimInfo = dimInfos.get(i);
            if (dimInfo == null) {
                break;
            }
            TreeView memberTree = this.getView().getControl(T_memberTreeKey + i);

            // Value "2" selects property values; any other value resolves the checked ids as
            // members of the slot's current view.
            boolean isProp = "2".equals(this.getValue(T_memberTypeKey + i, null));

            List<String> checkedNodeIds = memberTree.getTreeState().getCheckedNodeIds();
            // Every dimension needs at least one checked node. Otherwise nothing is added and the
            // existing checks stay in place.
            if (checkedNodeIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadResFormat("还未选择%1成员", "MultiDimMemberF7Plugin_3", "epm-eb-formplugin", dimInfo.getName()));
                return;
            }
            List<Object> members = new ArrayList<>(1 << 4);
            if (isProp) {

                for (String nodeId : checkedNodeIds) {
                    // Tree node ids are numeric ids as strings, so Long.valueOf turns them back.
                    // Any id that does not resolve stops the whole move with a tip naming the
                    // dimension and id.
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimInfo.getNumber(), Long.valueOf(nodeId));
                    if (propertyValue != null) {
                        members.add(propertyValue);
                    } else {
                        this.getView().showTipNotification(ResManager.loadResFormat("%1维度的属性值%2不存在", "MultiDimMemberF7Plugin_4", "epm-eb-formplugin", dimInfo.getName(), nodeId));
                        return;
                    }
                }
            } else {
                Dimension dimension = modelCacheHelper.getDimension(dimInfo.getNumber());
                Long viewId = getCDimViewId(i);
                for (String nodeId : checkedNodeIds) {
                    Member member = dimension.getMember(viewId, Long.valueOf(nodeId));
                    if (member != null) {
                        members.add(member);
                    } else {
                        this.getView().showTipNotification(ResManager.loadResFormat("%1维度的成员%2不存在", "MultiDimMemberF7Plugin_5", "epm-eb-formplugin", dimInfo.getName(), nodeId));
                        return;
                    }
                }
            }
            // List position equals slot index, which addSelRow2Entry relies on when reading each
            // combination by index.
            selMembers.add(members);
        }
        addSelRow2Entry(selMembers);

        //加完数据之后清除左树的勾选
        for (int i = 0; i < preDimSize; i++) {
            TreeView treeView = this.getControl(T_memberTreeKey + i);
            if (treeView != null) {
                treeView.uncheckNode(T_RootNodeId);
            }
        }
        // New rows invalidate cached row-index search results, so they are discarded.
        clearAllEntrySearchInfo();
    }

    /**
     * Expands selMembers into every combination, e.g. 2 checked accounts by 3 checked entities
     * give 6 candidate rows. Combinations without give permission and ones already in the grid are
     * dropped, and the grid is capped at 10000 rows in total.
     */
    private void addSelRow2Entry(List<List<Object>> selMembers) {
        BasedataPojo[] dimInfoArray = getDimInfoArray();

        DynamicObjectCollection entryRow = this.getModel().getEntryEntity(M_entityKey);
        // leastSize is the remaining room: with 9995 rows already present, at most 5 more are
        // added.
        int leastSize = 10000 - entryRow.size();
        if (leastSize <= 0) {
            this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1，已跳过多余的维度组合。", "MultiDimMemberF7Plugin_6", "epm-eb-formplugin", 10000));
            return;
        }

        int dimSize = dimInfoArray.length;
        // Existing rows are keyed by their ids joined with trailing commas; e.g. ids 101 and 205
        // give "101,205,". Each new combination builds the same key so duplicates can be detected.
        Set<String> rowMemberIdsStr = new HashSet<>(entryRow.size());
        List<String> membIdColKeys = new ArrayList<>(dimSize);
        for (int i = 0; i < dimSize; i++) {
            membIdColKeys.add(M_membIdKey + i);
        }
        StringBuilder sb = new StringBuilder();
        entryRow.forEach(row -> {
            for (String dimColKey : membIdColKeys) {
                sb.append(row.getLong(dimColKey)).append(',');
            }
            rowMemberIdsStr.add(sb.toString());
            // sb is shared with the product callback, so it is reset after each existing row and
            // again at the start of each combination.
            sb.setLength(0);
        });
        ShowTypeEnum showType = getShowType(true);

        BooleanObj removed = new BooleanObj(), repetitive = new BooleanObj();

        final List<String> dimNums = getDimNums();
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(this.getModelId(), this.getBizModelId(), dimNums, true, getUserId(), DimMembPermType.GIVE);
        // True whenever at least one dimension is configured, or whenever the checker lacks full
        // permission.
        final boolean filterGivePerm = !permChecker.hasAllPerm() || dimNums.size() > 0;

        // Reused for each combination; every dimension's entry is overwritten before check, so no
        // value carries over from the previous combination.
        Map<String, MemberItem> memberItemMap = new HashMap<>(dimNums.size());
        List<MemberItem[]> newRows = new ArrayList<>(1 << 4);

        CommonServiceHelper.buildDescartes(selMembers, membreGroup -> {
            sb.setLength(0);
            for (int index = 0; index < dimNums.size(); index++) {

                Object member = membreGroup.get(index);

                if (member instanceof Member) {
                    sb.append(((Member) member).getId()).append(',');
                    if (filterGivePerm) {
                        memberItemMap.put(dimNums.get(index), new MemberItem(true, ((Member) member).getId()));
                    }
                } else if (member instanceof CustomPropertyValue) {
                    sb.append(((CustomPropertyValue) member).getId()).append(',');
                    if (filterGivePerm) {
                        memberItemMap.put(dimNums.get(index), new MemberItem(false, ((CustomPropertyValue) member).getId()));
                    }
                }
            }
            // A combination that fails the give-permission check is skipped and only flagged, so a
            // single tip is shown at the end.
            if (filterGivePerm && !permChecker.check(memberItemMap)) {
                removed.mark(true);
                return false;
            }
            // Only combinations whose id key is not yet in the grid become new rows. A key
            // repeated within this same product is not caught here, because rowMemberIdsStr holds
            // only pre-existing rows.
            if (!rowMemberIdsStr.contains(sb.toString())) {
                MemberItem[] row = new MemberItem[dimSize];
                for (int col = 0; col < dimSize; col++) {
                    Object member = membreGroup.get(col);
                    String name = null;
                    boolean isMember = true;
                    Long id = null;

                    if (member instanceof Member) {
                        Member memberValue = (Member) member;
                        name = CommonServiceHelper.buildShowText(memberValue.getShowNumber(), memberValue.getName(), showType);
                        id = memberValue.getId();
                    } else if (member instanceof CustomPropertyValue) {
                        CustomPropertyValue propertyValue = (CustomPropertyValue) member;
                        name = CommonServiceHelper.buildShowText(propertyValue.getNumber(), propertyValue.getName(), showType);
                        isMember = false;
                        id = propertyValue.getId();
                    }
                    // Each MemberItem carries the display text built with the right-hand show
                    // type, which is later written to membtextN.
                    row[col] = new MemberItem(isMember, id, name);
                }
                newRows.add(row);
            } else {
                repetitive.mark(true);
                return false;
            }
            // Returns false for skipped combinations and true once newRows holds leastSize rows.
            return newRows.size() >= leastSize;
        });

        if (newRows.size() > 0) {
            IDataModel dataModel = this.getModel();
            // Rows are created in one batch between beginInit and endInit, then filled slot by
            // slot with text, member flag and id.
            dataModel.beginInit();
            int[] newRowIndex = this.getModel().batchCreateNewEntryRow(M_entityKey, newRows.size());
            dataModel.endInit();

            for (int i = 0; i < newRowIndex.length; i++) {
                if (i >= newRows.size()) {
                    break;
                }
                DynamicObject newRow = dataModel.getEntryRowEntity(M_entityKey, newRowIndex[i]);

                MemberItem[] rowMembers = newRows.get(i);
                for (int j = 0; j < dimSize; j++) {
                    newRow.set(M_membTextKey + j, rowMembers[j].getMemberNum());
                    newRow.set(M_membTypeKey + j, rowMembers[j].isMember());
                    newRow.set(M_membIdKey + j, rowMembers[j].getMemberId());
                }
            }
            this.getView().updateView(M_entityKey);
        }
        if (removed.marked()) {
            this.getView().showTipNotification(ResManager.loadKDString("已跳过无授权权的成员/组合", "MultiDimMemberF7Plugin_7", "epm-eb-formplugin"));
        }
        if (repetitive.marked()) {
            this.getView().showTipNotification(ResManager.loadKDString("维度组合存在重复选择记录，已跳过。", "MultiDimMemberF7Plugin_10", "epm-eb-formplugin"));
        }
        // Reaching the cap shows the limit tip even when the product had no further combinations
        // left.
        if (newRows.size() >= leastSize) {
            this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1，已跳过多余的维度组合。", "MultiDimMemberF7Plugin_6", "epm-eb-formplugin", 10000));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Buttons are matched by exact key and per-slot controls by prefix; their slot index comes
        // from getDimIndexByItemKey.
        String itemKey = ((Control) evt.getSource()).getKey();
        if (isEmpty(itemKey)) {
            return;
        }
        if (BUTTONADDKEY.equals(itemKey)) {
            moveRight();
        } else if ("btn_sure".equals(itemKey)) {
            returnData();
        } else if ("allclearright".equals(itemKey)) {
            delAllEntryRow();
        } else if (itemKey.startsWith(T_searchBKey)) {
            searchMemberTreeUp(getDimIndexByItemKey(itemKey));
        } else if (itemKey.startsWith(T_searchNKey)) {
            searchMemberTreeDown(getDimIndexByItemKey(itemKey));
        } else if (itemKey.startsWith(M_searchNKey)) {
            //搜索下一个
            searchEntryDown();
        } else if (itemKey.startsWith(M_searchBKey)) {
            //搜索前一个
            searchEntryUp();
        } else if (itemKey.startsWith(T_allShrinkKey)) {
            handleTreeAction(getDimIndexByItemKey(itemKey), TreeActionType.CLOSEALL);
        } else if (itemKey.startsWith(T_allExpandKey)) {
            handleTreeAction(getDimIndexByItemKey(itemKey), TreeActionType.EXPALL);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //删除右侧分录
        if ("deleteentry".equals(operateKey)) {
            if (operationResult == null || operationResult.isSuccess()) {
                clearAllEntrySearchInfo();
            }
        }
    }

    /**
     * Builds a MultiDimMembResult with one MultiDimMemberVal per dimension per row, in slot order.
     * It also holds one DimViewInfo per dimension, carrying the selected view or none when the
     * slot has no view.
     */
    private void returnData() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(M_entityKey);
        // An empty grid returns nothing and keeps the dialog open with a tip.
        if (isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行数据。", "MultiDimMemberF7Plugin_8", "epm-eb-formplugin"));
            return;
        }
        List<List<MultiDimMemberVal>> vals = new ArrayList<>(rows.size());

        List<String> dimNums = getDimNums();

        List<DimViewInfo> viewInfo = new ArrayList<>(16);
        for (int i = 0; i < dimNums.size(); i++) {
            Long viewId = getCDimViewId(i);
            if (notEmpty(viewId)) {
                viewInfo.add(new DimViewInfo(dimNums.get(i), viewId));
            } else {// 若未选择视图
                viewInfo.add(new DimViewInfo(dimNums.get(i)));
            }
        }

        for (DynamicObject row : rows) {
            List<MultiDimMemberVal> rowVal = new ArrayList<>(dimNums.size());

            for (int i = 0; i < dimNums.size(); i++) {
                MultiDimMemberVal val = new MultiDimMemberVal();
                val.setMember(row.getBoolean(M_membTypeKey + i));
                val.setMemberId(row.getLong(M_membIdKey + i));
                rowVal.add(val);
            }
            vals.add(rowVal);
        }
        MultiDimMembResult result = new MultiDimMembResult();
        result.setMemberRows(vals);
        result.setDimViewInfos(viewInfo);
        // The result reaches the parent before the dialog closes.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Slot order, stopping at the first empty slot; this order matches the column suffixes and
     * permission-check positions used elsewhere.
     */
    private List<String> getDimNums() {
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);

        List<String> dimNums = new ArrayList<>(dimInfo.size());
        for (int i = 0; i < preDimSize; i++) {
            BasedataPojo pojo = dimInfo.get(i);
            if (pojo == null) {
                break;
            }
            dimNums.add(pojo.getNumber());
        }
        return dimNums;
    }

    /**
     * 左树初始化数据
     */
    private void initLeftTree(BasedataPojo dimInfo, int itemIndex, boolean isProp) {
        // Property trees group values under their properties; member trees follow the slot's
        // current view.
        TreeNode rootNode = isProp ? buildPropTree(dimInfo) : buildMemberTree(dimInfo, itemIndex);
        // Builders store each node's sequence as Integer data. Children are sorted by it and their
        // data is then cleared, so every child must still carry an Integer when its parent is
        // visited.
        rootNode.iterate(20, child -> {
            List<TreeNode> children = child.getChildren();
            if (children != null) {
                children.sort(Comparator.comparing(o -> (Integer) o.getData()));
                children.forEach(childNode -> childNode.setData(null));
            }
        });
        // Same condition under which buildMemberTree groups top-level members under dataset nodes.
        boolean hasDatasetNode = dimInfo.getNumber().equals(SysDimensionEnum.Account.getNumber()) && !ModelUtil.isEbOrBgModel(getModelId());
        upTree2Form(itemIndex, rootNode, hasDatasetNode);

        // The rendered tree is cached as SimpleTreeNode so search, expand/collapse and show-type
        // rebuilds can use it later.
        getOrCacheTreeInfo(rootNode, itemIndex);

        // An empty TreeSearchInfo replaces the previous search state of this slot, because node
        // ids may have changed.
        getOrCacheTreeSearchInfo(new TreeSearchInfo(), itemIndex);
    }

    /**
     * Replaces all nodes of the slot's tree control, then expands the root and each child that has
     * children. With dataset nodes, a child having exactly one child also gets that child
     * expanded, so a single dataset opens by default.
     */
    private void upTree2Form(int itemIndex, TreeNode treeNode, boolean hasDatasetNode) {
        if (treeNode != null) {
            TreeView treeView = this.getControl(T_memberTreeKey + itemIndex);
            if (treeView != null) {
                //使用TreeNode替换旧有节点
                treeView.deleteAllNodes();
                treeView.addNode(treeNode);

                treeView.expand(treeNode.getId());
                if (treeNode.getChildren() != null) {
                    for (TreeNode child : treeNode.getChildren()) {
                        if (child.getChildren() != null) {
                            treeView.expand(child.getId());
                            if (child.getChildren().size() == 1 && hasDatasetNode) {
                                treeView.expand(child.getChildren().get(0).getId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups the dimension's property values under one disabled node per property, created when
     * its first value is met. Root children are properties and their children are values.
     */
    private TreeNode buildPropTree(BasedataPojo dimInfo) {
        //附加属性分组
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        List<CustomPropertyValue> propVals = memberPropCache.getPropertyValuesByDim(dimInfo.getId());

        Map<Long, TreeNode> propNodes = new HashMap<>();
        ShowTypeEnum showType = getShowType(false);
        TreeNode rootNode = SimpleTreeNodeUtil.getRootNode();

        // 所有该维度下的属性值，与页面传入的属性值过滤取交集
        Set<Long> propValFilters = getPropFilters().get(dimInfo.getNumber());
        for (CustomPropertyValue propVal : propVals) {
            // When the caller filters this dimension, only listed values are kept; a property
            // whose values are all filtered out gets no node.
            if (propValFilters != null && !propValFilters.contains(propVal.getId())) {
                continue;
            }
            CustomProperty prop = propVal.getProp();
            TreeNode propNode = propNodes.get(prop.getId());

            if (propNode == null) {
                propNode = new TreeNode("", prop.getId().toString(), CommonServiceHelper.buildShowText(prop.getNumber(), prop.getName(), showType));
                propNodes.put(prop.getId(), propNode);
                rootNode.addChild(propNode);
                propNode.setDisabled(true);
                // dseq becomes the Integer sort key consumed in initLeftTree, for both properties
                // and values.
                propNode.setData(prop.getDseq());
            }
            TreeNode propValNode = new TreeNode("", propVal.getId().toString(), CommonServiceHelper.buildShowText(propVal.getNumber(), propVal.getName(), showType));
            propValNode.setData(propVal.getDseq());
            propNode.addChild(propValNode);
        }
        return rootNode;
    }

    private TreeNode buildMemberTree(BasedataPojo dimInfo, int dimIndex) {
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // The root member and its children come from the view currently set in viewN.
        Long viewId = getCDimViewId(dimIndex);
        //成员
        Set<Long> existMembers = getMemberFilters().get(dimInfo.getNumber());
        Member rootMember = modelCacheHelper.getRootMember(dimInfo.getNumber(), viewId);
        List<Member> childMembers = rootMember.getChildren();

        ShowTypeEnum showType = getShowType(false);

        TreeNode rootMemberNode = buildTreeNode(rootMember, showType);
        // The root member is always shown. When a member filter exists and omits it, it is only
        // disabled, so allowed descendants still hang below it.
        if (existMembers != null && !existMembers.contains(rootMember.getId())) {
            // 无权限，该节点置灰
            rootMemberNode.setDisabled(true);
        }
        buildMemberTree(showType, rootMemberNode, existMembers, childMembers, bizModelId, dimInfo.getNumber());

        // The member root hangs under a synthetic root node, the same top shape buildPropTree
        // returns.
        TreeNode root = SimpleTreeNodeUtil.getRootNode();
        root.addChild(rootMemberNode);
        return root;
    }

    /**
     * Attaches the top-level members under rootMemberNode, either directly or grouped under
     * dataset nodes for Account trees.
     */
    private void buildMemberTree(ShowTypeEnum showType, TreeNode rootMemberNode, Set<Long> existMembers, List<Member> childMembers, Long bizModelId, String dimNum) {
        if (childMembers == null) {
            return;
        }
        // showdisable decides whether disabled members and their subtrees appear at all.
        boolean showDisable = (boolean) this.getValue("showdisable", null);

        List<Dataset> datasetObjs = null;
        // Dataset grouping applies only to the Account dimension with a business model and outside
        // EB/BG models. The datasets are narrowed to those matched by the ids of the other
        // selected dimensions.
        if (SysDimensionEnum.Account.getNumber().equals(dimNum) && notEmpty(bizModelId) && !ModelUtil.isEbOrBgModel(getModelId())) {
            datasetObjs = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(bizModelId);

            Set<Long> allDimIds = getOrCacheDimInfo(null).values().stream().filter(dim -> !dim.getNumber().equals(dimNum))
                    .map(BasedataPojo::getId).collect(Collectors.toSet());

            Set<Long> filterDataSetIds = new HashSet<>(DatasetServiceHelper.getDatasetByDimFilter(bizModelId, allDimIds));
            datasetObjs.removeIf(obj -> !filterDataSetIds.contains(obj.getId()));
        }
        //如果数据集为空表示当前维度不包含科目维度或当前模型非业务模型
        if (datasetObjs == null) {
            // Queue of pending top-level members. buildTree appends descendants of members outside
            // the filter here, so they are attached at this level.
            LinkedList<Member> secondLevelMembers = new LinkedList<>(childMembers);
            while (!secondLevelMembers.isEmpty()) {
                buildTree(showDisable, secondLevelMembers.pollFirst(), rootMemberNode, existMembers, secondLevelMembers, showType);
            }
        } else {
            //数据集下没有可展示的成员时不展示
            //成员并不一定在数据集中
            Map<Long, LinkedList<Member>> datasetChildMap = new HashMap<>(1 << 4);

            // 数据集id:数据集
            Map<Long, Dataset> datasetMap = datasetObjs.stream().collect(Collectors.toMap(Dataset::getId, obj2 -> obj2));
            // A dataset's position in the filtered list becomes its sort sequence.
            Map<Long, Integer> datasetSeq = new HashMap<>(datasetObjs.size());
            for (int seq = 0; seq < datasetObjs.size(); seq++) {
                datasetSeq.put(datasetObjs.get(seq).getId(), seq);
            }

            // Top-level members whose dataset is not in the filtered list are left out of the
            // tree.
            for (Member child : childMembers) {
                if (datasetMap.containsKey(child.getDatasetId())) {
                    datasetChildMap.computeIfAbsent(child.getDatasetId(), key -> new LinkedList<>()).add(child);
                }
            }
            datasetChildMap.forEach((datasetId, refMembers) -> {
                Dataset dataset = datasetMap.get(datasetId);
                TreeNode datasetNode = buildTreeNode(dataset.getId(), dataset.getNumber(), dataset.getName(), datasetSeq.get(datasetId), showType);
                datasetNode.setDisabled(true);

                while (!refMembers.isEmpty()) {
                    buildTree(showDisable, refMembers.pollFirst(), datasetNode, existMembers, refMembers, showType);
                }
                // A dataset node that received no member is not added.
                if (datasetNode.getChildren() != null) {
                    rootMemberNode.addChild(datasetNode);
                }
            });
        }
    }

    /**
     * Adds the member and its subtree under parentNode. A member outside the filter or not enabled
     * gets no node, but its children are queued to be attached to the top-level parent. E.g. with
     * filter {A1} and A1 under A, A gets no node and A1 shows directly under the root member. With
     * showDisable false, a disabled member drops its whole subtree.
     */
    private void buildTree(boolean showDisable, Member member, TreeNode parentNode, Set<Long> existMembers, LinkedList<Member> secondLevelMembers, ShowTypeEnum showType) {
        if (member == null || !showDisable && member.isDisable()) {
            return;
        }
        if ((existMembers == null || existMembers.contains(member.getId())) && member.isEnable()) {
            TreeNode childNode = buildTreeNode(member, showType);
            parentNode.addChild(childNode);
            if (member.getChildren() != null) {
                for (Member child : member.getChildren()) {
                    buildTree(showDisable, child, childNode, existMembers, secondLevelMembers, showType);
                }
            }
        } else if (member.getChildren() != null) {
            secondLevelMembers.addAll(member.getChildren());
        }
    }

    private TreeNode buildTreeNode(Member member, ShowTypeEnum showType) {
        return buildTreeNode(member.getId(), member.getShowNumber(), member.getName(), member.getSeq(), showType);
    }

    /**
     * The text uses the given show type; seq stays in data only until initLeftTree has sorted the
     * siblings.
     */
    private TreeNode buildTreeNode(Long id, String number, String name, int seq, ShowTypeEnum showType) {
        TreeNode treeNode = new TreeNode();
        treeNode.setText(CommonServiceHelper.buildShowText(number, name, showType));
        treeNode.setId(String.valueOf(id));
        treeNode.setData(seq);//左树数据构建的时候，把节点的序号暂存起来，排序后再去除
        return treeNode;
    }

    /**
     * Reads only the last character, e.g. treeleft3 gives 3; a key not ending in a digit gives 0,
     * and only slots 0..9 can be expressed.
     */
    private int getDimIndexByItemKey(String itemKey) {
        int index = 0;
        if (itemKey != null && itemKey.length() > 0) {
            char c = itemKey.charAt(itemKey.length() - 1);
            if (c <= '9' && c >= '0') {
                index = c - '0';
            }
        }
        return index;
    }

    /**
     * Null for a slot without a dimension.
     */
    private String getDimByIndex(int itemIndex) {
        BasedataPojo dimObj = getOrCacheDimInfo(null).get(itemIndex);
        return dimObj == null ? null : dimObj.getNumber();
    }

    /**
     * Returns 0L when the caller passed no business model id.
     */
    public Long getBizModelId() {
        Long bizModelId = (Long) this.getFormCustomParam("KEY_BUSMODEL_ID");
        //未传业务模型id时返回0
        if (bizModelId == null) {
            return 0L;
        }
        return bizModelId;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getFormCustomParam("KEY_MODEL_ID");
    }

    /**
     * Array positions follow the map keys, so the keys must be 0..size-1, as initDimInfo produces;
     * any other key set would index outside the array.
     */
    public BasedataPojo[] getDimInfoArray() {
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        BasedataPojo[] dimInfoArray = new BasedataPojo[dimInfo.size()];
        dimInfo.forEach((index, dimObj) -> {
            dimInfoArray[index] = dimObj;
        });
        return dimInfoArray;
    }

    /**
     * A null argument means read: the field is used if set, else the Base64 page-cache copy, else
     * an empty map. A non-null map replaces both the field and the cache.
     */
    public Map<Integer, BasedataPojo> getOrCacheDimInfo(Map<Integer, BasedataPojo> dimIndexMap) {
        if (dimIndexMap == null) {
            if (this.dimIndexMap == null) {
                String cacheStr = getPageCache().get("dimIndexMap");
                if (isEmpty(cacheStr)) {
                    this.dimIndexMap = new HashMap<>(1 << 4);
                } else {
                    this.dimIndexMap = (Map<Integer, BasedataPojo>) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
            }
        } else {
            this.dimIndexMap = dimIndexMap;
            getPageCache().put("dimIndexMap", SerializationUtils.serializeToBase64(dimIndexMap));
        }
        return this.dimIndexMap;
    }

    //是否显示vr成员
    private boolean showVrMember() {
        return (boolean) this.getFormCustomParam("mutildimf7_showVr");
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Control control = (Control) searchEnterEvent.getSource();
        String treeKey = control.getKey();
        String text = searchEnterEvent.getText();
        // Empty input only shows a tip; previous search state is kept.
        if (isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入要搜索的内容", "MultiDimMemberF7Plugin_9", "epm-eb-formplugin"));
            return;
        }
        if (treeKey.startsWith(T_searchKey)) {
            searchMemberTree(text, getDimIndexByItemKey(treeKey));
        } else if (treeKey.startsWith(M_searchKey)) {
            searchEntry(text);
        }
    }

    /**
     * 搜索成员树
     */
    private void searchMemberTree(String text, int dimSeq) {
        // Collects the ids of nodes in the cached tree whose number or name contains the text, as
        // chosen by the left show type. Nodes whose id does not resolve to a member or property
        // value are skipped.
        SimpleTreeNode treeInfo = getOrCacheTreeInfo(null, dimSeq);
        TreeSearchInfo searchInfo = new TreeSearchInfo();

        if (treeInfo != null) {
            ShowTypeEnum showType = getShowType(false);
            Long modelId = this.getModelId();

            //维度编码
            String dimNum = getDimByIndex(dimSeq);
            if (isMemberTree(dimSeq)) {
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

                Long viewId = getCDimViewId(dimSeq);
                treeInfo.iterate(memberNode -> {
                    Member member = modelCacheHelper.getMember(dimNum, viewId, Long.valueOf(memberNode.getId()));
                    if (member != null && match(member.getNumber(), member.getName(), showType, text)) {
                        searchInfo.getNodeIds().add(memberNode.getId());
                    }
                });
            } else {
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                treeInfo.iterate(prop -> {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, Long.valueOf(prop.getId()));
                    if (propertyValue != null && match(propertyValue.getNumber(), propertyValue.getName(), showType, text)) {
                        searchInfo.getNodeIds().add(prop.getId());
                    }
                });
            }
        }
        // alwaysCache true stores even an empty result, so prev/next afterwards act on this search
        // rather than on an older one.
        handleSearch(searchInfo, treeInfo, SearchType.ENT, dimSeq, true);
    }

    /**
     * Null arguments are loaded from the page cache. With no hits it shows the empty tip;
     * otherwise it picks the current, previous or next hit, expands its ancestors, focuses it and
     * saves the state.
     */
    private void handleSearch(TreeSearchInfo searchInfo, SimpleTreeNode treeInfo, SearchType searchType, int dimSeq, boolean alwaysCache) {
        if (searchInfo == null) {
            searchInfo = getOrCacheTreeSearchInfo(null, dimSeq);
        }
        if (treeInfo == null) {
            treeInfo = getOrCacheTreeInfo(null, dimSeq);
        }
        if (searchInfo == null || searchInfo.getNodeIds().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
            if (alwaysCache) {
                getOrCacheTreeSearchInfo(searchInfo, dimSeq);
            }
            return;
        }
        String targetNodeId = null;
        if (searchType == SearchType.ENT) {
            targetNodeId = searchInfo.getCurrentId();
        } else if (searchType == SearchType.PRE) {
            targetNodeId = searchInfo.getNodeId(true);
        } else if (searchType == SearchType.NEXT) {
            targetNodeId = searchInfo.getNodeId(false);
        }
        if (targetNodeId == null) {
            this.getView().showTipNotification(searchType.getErrorTip());
        } else {
            if (treeInfo == null) {
                return;
            }
            TreeView treeView = this.getControl(T_memberTreeKey + dimSeq);
            // Every ancestor is expanded before focusing; otherwise the target would stay inside a
            // collapsed branch.
            List<String> allParentNode = treeInfo.getAllAncestry(targetNodeId, false);
            for (String nodeId : allParentNode) {
                treeView.expand(nodeId);
            }
            TreeNode targetNode = new TreeNode();
            targetNode.setId(targetNodeId);
            treeView.focusNode(targetNode);
            // Saved after each step so the cursor position survives to the next previous/next
            // click.
            getOrCacheTreeSearchInfo(searchInfo, dimSeq);
        }
    }

    /**
     * Same flow as handleSearch for the grid: the chosen row index is selected instead of a tree
     * node being focused.
     */
    private void handleEntrySearch(EntrySearchInfo entrySearchInfo, SearchType searchType, boolean alwaysCache) {
        if (entrySearchInfo == null) {
            entrySearchInfo = getOrCacheEntrySearchInfo(null, false);
        }
        if (entrySearchInfo == null || entrySearchInfo.getRowsIndex().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
            if (alwaysCache) {
                getOrCacheEntrySearchInfo(entrySearchInfo, false);
            }
            return;
        }
        Integer targetRow = null;
        if (searchType == SearchType.ENT) {
            targetRow = entrySearchInfo.getCurrentRow();
        } else if (searchType == SearchType.PRE) {
            targetRow = entrySearchInfo.upCurrentRowIndex(true);
        } else if (searchType == SearchType.NEXT) {
            targetRow = entrySearchInfo.upCurrentRowIndex(false);
        }

        if (targetRow == null) {
            this.getView().showTipNotification(searchType.getErrorTip());
        } else {
            EntryGrid entryGrid = this.getControl(M_entityKey);
            entryGrid.selectRows(targetRow);

            getOrCacheEntrySearchInfo(entrySearchInfo, false);
        }
    }

    /**
     * Case-sensitive substring match. NUMBER checks only the number, NAME only the name, and any
     * other show type matches either; e.g. text "10" matches number 1001 unless showType is NAME.
     */
    private boolean match(String number, String name, ShowTypeEnum showType, String text) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number != null && number.contains(text);
        } else if (showType == ShowTypeEnum.NAME) {
            return name != null && name.contains(text);
        }
        return name != null && name.contains(text) || number != null && number.contains(text);
    }

    /**
     * Acts only on checked nodes. For each checked node with children, every node with children in
     * its subtree is expanded or collapsed; with nothing checked, nothing happens.
     */
    private void handleTreeAction(int dimSeq, TreeActionType actionType) {
        TreeView treeView = this.getControl(T_memberTreeKey + dimSeq);
        if (treeView == null) {
            return;
        }
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds.size() > 0) {
            switch (actionType) {
                case EXPALL:
                case CLOSEALL:
                    Set<String> nodeIds = new HashSet<>(checkedNodeIds);
                    boolean close = actionType == TreeActionType.CLOSEALL;

                    SimpleTreeNode treeInfo = getOrCacheTreeInfo(null, dimSeq);
                    if (treeInfo != null) {
                        // The callback returns true once a checked node with children has been
                        // handled, and false otherwise.
                        treeInfo.iterate(node -> {
                            if (nodeIds.contains(node.getId()) && node.getChild() != null) {
                                node.iterate(childNode -> {
                                    if (childNode.getChild() != null) {
                                        if (close) {
                                            treeView.collapse(childNode.getId());
                                        } else {
                                            treeView.expand(childNode.getId());
                                        }
                                    }
                                });
                                return true;
                            }
                            return false;
                        });
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Row indexes count from 0 in grid order. A row is added once as soon as any dimension's
     * display text contains the text.
     */
    private void searchEntry(String text) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(M_entityKey);
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        int dimCount = dimInfo.size();

        EntrySearchInfo entrySearchInfo = new EntrySearchInfo();
        int rowIndex = 0;
        for (DynamicObject row : entryRows) {
            for (int dimSeq = 0; dimSeq < dimCount; dimSeq++) {
                String memberShowStr = row.getString(M_membTextKey + dimSeq);
                if (memberShowStr != null && memberShowStr.contains(text)) {
                    entrySearchInfo.getRowsIndex().add(rowIndex);
                    break;
                }
            }
            rowIndex++;
        }
        handleEntrySearch(entrySearchInfo, SearchType.ENT, true);
    }

    private void searchMemberTreeUp(int dimSeq) {
        handleSearch(null, null, SearchType.PRE, dimSeq, false);
    }

    private void searchMemberTreeDown(int dimSeq) {
        handleSearch(null, null, SearchType.NEXT, dimSeq, false);
    }

    private void searchEntryUp() {
        handleEntrySearch(null, SearchType.PRE, false);
    }

    private void searchEntryDown() {
        handleEntrySearch(null, SearchType.NEXT, false);
    }

    /**
     * A non-null argument is saved as JSON under TreeSearchInfoN; null reads it back, or returns
     * null when none was saved.
     */
    private TreeSearchInfo getOrCacheTreeSearchInfo(TreeSearchInfo treeSearchInfo, int dimSeq) {
        if (treeSearchInfo != null) {
            getPageCache().putBigObject("TreeSearchInfo" + dimSeq, SerializationUtils.toJsonString(treeSearchInfo));
        } else {
            String cacheStr = getPageCache().getBigObject("TreeSearchInfo" + dimSeq);
            if (notEmpty(cacheStr)) {
                treeSearchInfo = SerializationUtils.fromJsonString(cacheStr, TreeSearchInfo.class);
            }
        }
        return treeSearchInfo;
    }

    private void clearAllEntrySearchInfo() {
        getOrCacheEntrySearchInfo(null, true);
    }

    /**
     * A non-null argument saves; null with clearAll removes the cache entry; null without clearAll
     * reads it back or returns null.
     */
    private EntrySearchInfo getOrCacheEntrySearchInfo(EntrySearchInfo entrySearchInfo, boolean clearAll) {
        String cacheKey = "EntrySearchInfo";
        if (entrySearchInfo != null) {
            getPageCache().putBigObject(cacheKey, SerializationUtils.toJsonString(entrySearchInfo));
        } else if (clearAll) {
            getPageCache().removeBigObject(cacheKey);
        } else {
            String cacheStr = getPageCache().getBigObject(cacheKey);
            if (notEmpty(cacheStr)) {
                entrySearchInfo = SerializationUtils.fromJsonString(cacheStr, EntrySearchInfo.class);
            }
        }
        return entrySearchInfo;
    }

    /**
     * Any membertype value other than the Member category index means the slot shows property
     * values.
     */
    private boolean isMemberTree(int dimSeq) {
        String type = (String) this.getValue(T_memberTypeKey + dimSeq, null);
        return RangeF7PropertyCataEnum.Member.getIndex().equals(type);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if (notEmpty(f7Key) && f7Key.startsWith(M_viewKey)) {
            addViewFilter(f7Key, beforeF7SelectEvent.getCustomQFilters());
        }
    }


    /**
     * "view" is 4 characters, so substring(4) of "view2" yields slot 2.
     */
    public void addViewFilter(String f7Key, List<QFilter> customQFilters) {
        Long bizModelId = this.getBizModelId();

        int dimIndex = Integer.parseInt(f7Key.substring(4));
        BasedataPojo dimObj = getOrCacheDimInfo(null).get(dimIndex);
        if (dimObj != null) {
            IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
            // Without a business model, every view of this dimension is offered. With one, only
            // the views in its view group are offered, using an empty list when the group has
            // none.
            if (isEmpty(bizModelId)) {
                customQFilters.add(new QFilter("dimension", "=", dimObj.getId()));
            } else {
                List<Long> viewIds = iModelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimObj.getNumber());
                if (viewIds == null) {
                    viewIds = new ArrayList<>(1);
                }
                customQFilters.add(new QFilter("id", "in", viewIds));
            }
        }
    }

    /**
     * Reads the id of the view base data held in viewN for the slot.
     */
    public Long getCDimViewId(int dimSeq) {
        return (Long) this.getValue(M_viewKey + dimSeq, "id");
    }


}
