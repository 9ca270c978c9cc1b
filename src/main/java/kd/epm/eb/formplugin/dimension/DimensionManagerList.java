/*
 * Runs the dimension manager page, which shows a view tree for the chosen dimension and, on the
 * right, either a paged list of view members (when a group node is open) or a member tree grid
 * (when a view node is open). A dimension click rebuilds the view tree through initViewTree. That
 * method caches the serialized tree, turns it into a custom tree model and pushes it to the
 * client. Clicks and add, edit and delete requests come back through customEvent and end in
 * refreshListOrViewMember, setFilter or the member tree loaders. The handlers share state through
 * page cache keys, chiefly currentNodeKey, tag, searchResult, currentFocus and the search target.
 * Dimension, view and member searches store their matched ids there so the up and down buttons can
 * step through them later.
 */
package kd.epm.eb.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSelectFields;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewGroupTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSelectFieldsEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewShowProperyEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.customtree.CustomTreeBuilder;
import kd.epm.eb.formplugin.customtree.CustomTreeEvent;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeTag;
import kd.epm.eb.formplugin.customtree.model.TreeConfig;
import kd.epm.eb.formplugin.customtree.model.TreeModel;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Extends the shared dimension manager base and also acts as the bill list's data provider, filter
 * and column listener, so the list of view members is shaped entirely by the overrides below.
 */
public class DimensionManagerList extends BaseDimensionManager implements CreateListDataProviderListener,
        SetFilterListener,CreateListColumnsListener {
	/**
	 * Keys of the two split containers whose left panels setSplitVisible shows or hides.
	 */
	private static final String SPLIT_OUTSIDE = "splitcontainer_outside";
    private static final String SPLIT_INSIDE = "splitcontainer_inside";

    /**
     * Keys of the three search boxes; doSearch sends the dimension and view keys to tree search
     * and any other key to member search.
     */
    private static final String SEARCH_DIMENSION = "searchdim";
    private static final String SEARCH_VIEW = "searchview";
    private static final String SEARCH_MEMBER = "searchmember";

    /**
     * These values must stay equal to the literals "updim", "upview" and "upmember" compared
     * inside dimAndViewSearchOperate and memberSearchOperate, or the step buttons stop reacting.
     */
    private static final String DIM_PREVIOUS = "updim";
    private static final String VIEW_PREVIOUS = "upview";
    private static final String MEMBER_PREVIOUS = "upmember";

    /**
     * Same rule as the up keys: dimAndViewSearchOperate and memberSearchOperate test the literal
     * strings, not these constants.
     */
    private static final String DIM_DOWN = "downdim";
    private static final String VIEW_DOWN = "downview";
    private static final String MEMBER_DOWN = "downmember";

    /**
     * Page cache key for the Base64-serialized TreeNode root written by initViewTree;
     * dimAndViewSearchOperate reads the same literal "viewTreeCache", so the value must not
     * change.
     */
    public static final String CACHE_VIEWTREE = "viewTreeCache";

    /**
     * Control key of the member tree entry grid, also used as the entry name for model reads and
     * row lookups.
     */
    public static final String TREEENTRYENTITY = "treeentryentity";

    /**
     * Control key of the bill list that shows view members when a group node is selected.
     */
    public static final String BILLLISTAP = "billlistap";

    /**
     * Page cache key naming the tree the last search ran on ("dim", "view" or "member"); the step
     * handlers compare it so that dimension buttons do not walk view results and vice versa.
     */
    private static final String CACHE_SEARCHTARGET = "treeTarget";
    
    /**
     * One-shot page cache flag: refreshListOrViewMember sets it when a group opens, and setFilter
     * reads and removes it so existing list filters are cleared on the next filter pass and not
     * after.
     */
    private static final String BILLLISTAP_CLEAR_FILTERS ="BILLLISTAP_CLEAR_FILTERS";
    
    @Override
    public void initialize() {
        super.initialize();

        TreeView viewTree = (TreeView) this.getControl("viewtree");
        viewTree.addTreeNodeClickListener(this);
        
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.addSetFilterListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this);
        billList.addHyperClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The six search step keys are handled in click() after super.click; the other buttons
        // registered here get no case in this class's switch.
        addClickListeners("btn_addview", "btn_editview", "btn_copyview", "btn_delview",
                DIM_PREVIOUS, VIEW_PREVIOUS, DIM_DOWN, VIEW_DOWN, MEMBER_PREVIOUS, MEMBER_DOWN,
                "btn_batchmodify", "btn_cut", "btn_paste", "btn_customproperty", "btn_bailorg");

        // Each search box reports Enter to this plugin, which reaches doSearch through search().
        Search searchDim = (Search) this.getControl(SEARCH_DIMENSION);
        searchDim.addEnterListener(this);

        Search searchView = (Search) this.getControl(SEARCH_VIEW);
        searchView.addEnterListener(this);


        Search searchMember = (Search) this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	try {
    		   super.afterCreateNewData(e);
    	        // datasetDimId is an optional custom parameter from the opener; without it the
    	        // page starts in the same layout as a dimension that has views.
    	        Object datasetDimId = this.getView().getFormShowParameter().getCustomParam("datasetDimId");
    	        if (datasetDimId != null) {
    	            Dimension dimension = getIModelCacheHelper().getDimension(IDUtils.toLong(datasetDimId));
    	            if (!View.NoViewDimNums.contains(dimension.getNumber())) {
    	                hideViewTree();
    	                this.getView().setVisible(false, TREEENTRYENTITY);
    	            }
    	        } else {
    	            hideViewTree();
    	            this.getView().setVisible(false, TREEENTRYENTITY);
    	        }
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    	try {
            String fieldName = evt.getFieldName();
            if ("memberref".equals(fieldName)) {
                BillList billList = (BillList) evt.getSource();
                // The focused primary key is cast to Long and used to load the eb_viewmember
                // record, whose number and view id identify the member for the relation dialog.
                Long focusRowPkId = (Long) billList.getFocusRowPkId();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_viewmember");
                showMemberRelation(dynamicObject.getString("number"),dynamicObject.getLong("view.id"));
            } else if ("memberref1".equals(fieldName)) {
                // The shared dimInfo field is refreshed before setMemberId, so getMember and
                // getViewId read the state of the current selection.
                dimInfo = getDimManagerInfo();
                setMemberId();
                showMemberRelation(dimInfo.getMember().getNumber(),dimInfo.getViewId());
            } else {
                super.hyperLinkClick(evt);
            }
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

	/**
	 * Opens the eb_viewmember_ref form modally with model, dimension, view and member number. The
	 * page id is this page's id joined to the form id, so a repeated open uses the same id. The
	 * "closeMemberRelation" callback lets closedCallBack jump to the view and member the user
	 * picks there.
	 */
	private void showMemberRelation(String number,Long view) {
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "eb_viewmember_ref");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setCustomParam("model",this.getModelId());
        showParameter.setCustomParam("dimension",this.getDimManagerInfo().getDimensionId());
        showParameter.setCustomParam("view",view);
        showParameter.setCustomParam("number",number);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPageId(this.getView().getPageId() + "_" + "eb_viewmember_ref");

        showParameter.setCloseCallBack(new CloseCallBack(this, "closeMemberRelation"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
    	try {
            super.itemClick(evt);
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    @Override
    public void click(EventObject evt) {
    	try {
    		   super.click(evt);
    	        String clickKey = ((Control) evt.getSource()).getKey();
    	        switch (clickKey) {
    	            case DIM_PREVIOUS:
    	            case VIEW_PREVIOUS:
    	            case DIM_DOWN:
    	            case VIEW_DOWN:
    	                dimAndViewSearchOperate(clickKey);
    	                break;
    	            case MEMBER_PREVIOUS:
    	            case MEMBER_DOWN:
    	                memberSearchOperate(clickKey);
    	            default:
    	                break;
    	        }
    	        cacheDimManagerInfo();
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
       try {
    	   super.closedCallBack(evt);
    	   String actionId = evt.getActionId();
           switch (actionId) {
               case "addView":
               case "editView":
               case "addViewGroup":
               case "addViewCloseBack":
               case "editViewCloseBack":
                   initViewTree();
                   break;
               case "closeMemberRelation":
                   Object returnData = evt.getReturnData();
                   // A null return means the relation dialog closed without a target, so the
                   // current tree and grid stay as they are.
                   if (returnData == null) {
                       return;
                   }
                   Long tarviewid = (Long) ((Map) returnData).get("tarviewid");
                   // currentNodeKey is written before refreshViewTree, so the rebuilt tree marks
                   // the target view as current and caches the tag "view".
                   getPageCache().put("currentNodeKey", tarviewid.toString());
                   Long tarid = (Long) ((Map) returnData).get("tarid");
                   refreshViewTree();
                   viewNodeVisible();
                   // A non-null target id makes initMemberTreeV2 load the target's ancestors and
                   // select its row instead of the first row.
                   initMemberTreeV2(tarviewid.toString(),tarid);
                   break;
               default:
                   break;
           }
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    	try {
            super.confirmCallBack(evt);
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }



    /**
     * 需要隐藏掉的系统维度
     */
    public static final Set<String> hideDims = new HashSet<>();
    static {
        hideDims.add(SysDimensionEnum.Process.getNumber());
        hideDims.add(SysDimensionEnum.Scenario.getNumber());
        hideDims.add(SysDimensionEnum.Account.getNumber());
        hideDims.add(SysDimensionEnum.Period.getNumber());
        hideDims.add(SysDimensionEnum.Year.getNumber());
    }

    /**
     * Hands the base class the static set of system dimension numbers filled in the static block
     * above.
     */
    @Override
    protected Set<String> getHideDims() {
        return hideDims;
    }

    /**
     * 变动类型预设视图
     */
    public static final List<String> CHANGETYPE_VIEW_PRESET_LEVEL_ONE =
            Collections.unmodifiableList(Arrays.asList("CurrentPeriod", "EndingBalance", "BOP", "YTD", "EBChanges"));
    /**
     * The level-one change type list holds the first five entries of this list in the same order;
     * both lists are unmodifiable, so add or remove throws.
     */
    public static final List<String> CHANGETYPE_VIEW_ALL_PRESET =
            Collections.unmodifiableList(
                    Arrays.asList("CurrentPeriod", "EndingBalance",  "BOP", "YTD", "EBChanges",
                            "ControlChanges", "Occupation", "Execute", "ActualChanges", "DataIntegration")
            );
    /**
     * 内部交易预设视图
     */
    public static final List<String> INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE =
            Collections.singletonList("ICTotal");
    /**
     * The level-one internal company list holds only ICTotal, the first entry of this list; both
     * are read-only.
     */
    public static final List<String> INTERNALCOMPANY_VIEW_ALL_PRESET =
            Collections.unmodifiableList(
                    Arrays.asList("ICTotal", "ICNone", "ICEntity", "ICOEntity")
            );

    /**
     * 加载视图树
     */
    public void initViewTree() {
        // EnumTime.A and EnumTime.C only change the log line written by initViewTree; the tree is
        // built the same way for both.
        initViewTree(EnumTime.A);
    }
    public void refreshViewTree() {
        initViewTree(EnumTime.C);
    }
    /**
     * Builds the view tree in four steps: it loads the groups, directories and views as TreeNodes,
     * caches them for search, converts them into custom tree Nodes with menu tags, and then sends
     * a rebuild to the client with the current node marked. The current node key and its tag are
     * written back to the page cache for later clicks and list filtering.
     */
    protected void initViewTree(EnumTime clickTime) {

        log.info("initViewTree - " + clickTime.name());
        dimInfo = getDimManagerInfo();

        TreeNode root = getViewTreeRootV2(dimInfo);

        // The TreeNode form is cached before conversion so searchDimAndView and
        // dimAndViewSearchOperate search the same structure the client shows.
        getPageCache().put(CACHE_VIEWTREE, SerializationUtils.serializeToBase64(root));
        cacheDimManagerInfo();

        TreeConfig treeConfig = new TreeConfig();
        treeConfig.setDefaultExpandAll(true);

        List<TreeNode> rootChildren = root.getChildren();
        // The root tag always offers "add view group"; group nodes get the add-group and add-view
        // operations in classic models, but in new EB models only for system dimensions other than
        // ChangeType; directory nodes always offer only "add view".
        NodeTag rootTag = CustomTreeBuilder.createRootNodeTag();
        rootTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增视图分组","DimensionManagerList_41", "epm-eb-formplugin", new Object[0]), "addViewGroup"));
        NodeTag groupTag = CustomTreeBuilder.createGroupNodeTag();

        if (NewEbAppUtil.isNewEbModel(getModelId())){
            if(!SysDimensionEnum.ChangeType.getNumber().equals(this.getDimManagerInfo().getDimension().getNumber())&& this.getDimManagerInfo().getDimension().isSysDimension()){
                groupTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增视图分组","DimensionManagerList_41", "epm-eb-formplugin", new Object[0]), "addViewGroup"));
                groupTag.addOp(CustomTreeBuilder.leafAddOp(ResManager.loadKDString("新增视图","DimensionManagerList_40", "epm-eb-formplugin", new Object[0]), "addView"));
            }
        }else {
            groupTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增视图分组","DimensionManagerList_41", "epm-eb-formplugin", new Object[0]), "addViewGroup"));
            groupTag.addOp(CustomTreeBuilder.leafAddOp(ResManager.loadKDString("新增视图","DimensionManagerList_40", "epm-eb-formplugin", new Object[0]), "addView"));
        }
        NodeTag dirTag = CustomTreeBuilder.createGroupNodeTag();
        dirTag.addOp(CustomTreeBuilder.leafAddOp( ResManager.loadKDString("新增视图","DimensionManagerList_40", "epm-eb-formplugin", new Object[0]), "addView"));
        // No operations are added to the view leaf tag here, so view nodes get only what
        // createLeafNodeTag provides.
        NodeTag viewTag = CustomTreeBuilder.createLeafNodeTag();
        treeConfig.setTag(CustomTreeBuilder.buildDefaultTagMap(rootTag, groupTag, viewTag, dirTag));

        // A null key means no node has been chosen yet (first load, or dimTreeNodeClick removed
        // it), and the first group found becomes current.
        String currentNodeKey = getPageCache().get("currentNodeKey");
        // The tag starts as "group" and is replaced with "dir" or "view" when the cached key
        // matches such a node. A key that matches no node keeps "group". Example: key "123" equal
        // to a view id inside a directory ends with tag "view".
        String tag = "group";


        Node rootNode = CustomTreeBuilder.createRootNode(root.getId(), "0", root.getText());
        for (TreeNode group: rootChildren) {
            List<TreeNode> groupChildren = group.getChildren();
            boolean hasChild = CollectionUtils.isNotEmpty(groupChildren);
            // The final argument marks a group with no children as a leaf, so the client shows no
            // expand arrow for it.
            Node groupNode = CustomTreeBuilder.createGroupNode(group.getId(), rootNode.getId(),group.getText(), !hasChild);
            rootNode.addChild(groupNode);

            if (currentNodeKey == null) {
                tag = "group";
                currentNodeKey = group.getId();
            }  else if (group.getId().equals(currentNodeKey)) {
                tag = "group";
            }
            if (hasChild) {
                for (TreeNode dir : groupChildren) {
                    // Directories carry type "2" from the group table, while view nodes are built
                    // without setType, so any other type is treated as a view directly under the
                    // group.
                    if ("2".equals(dir.getType())) {
                        if (dir.getId().equals(currentNodeKey)) {
                            tag = "dir";
                        }
                        List<TreeNode> dirChildren = dir.getChildren();
                        boolean dirHasChild = CollectionUtils.isNotEmpty(dirChildren);
                        Node dirNode = CustomTreeBuilder.createDirNode(dir.getId(), groupNode.getId(),dir.getText(), !dirHasChild);
                        groupNode.addChild(dirNode);
                        if (dirHasChild) {
                            for (TreeNode view : dirChildren) {
                                if (view.getId().equals(currentNodeKey)) {
                                    tag = "view";
                                }
                                Node viewNode = CustomTreeBuilder.createLeafNode(view.getId(), dir.getId(), view.getText());
                                dirNode.addChild(viewNode);
                            }
                        }
                    } else {
                        if (dir.getId().equals(currentNodeKey)) {
                            tag = "view";
                        }
                        Node viewNode = CustomTreeBuilder.createLeafNode(dir.getId(), groupNode.getId(),dir.getText());
                        groupNode.addChild(viewNode);
                    }
                }
            }
        }

        // The chosen key and tag are stored so later node clicks, add and delete requests and
        // setFilter all work on the same node.
        treeConfig.setCurrentNodeKey(currentNodeKey);
        getPageCache().put("tag", tag);
        getPageCache().put("currentNodeKey", currentNodeKey);

        TreeModel treeModel = new TreeModel();
        // Only the root's children are sent, so groups appear as the top level on the client.
        treeModel.setData(rootNode.getChildren());

        treeModel.setConfig(treeConfig);
        CustomTreeEvent.getInstance().sendRebuild(this.getView(), treeModel);


    }

    @Override
    public void customEvent(CustomEventArgs e) {
   	try {
           String name = e.getEventName();
           String eventArgs = e.getEventArgs();
           if ("nodeClick".equals(name)) {
               // Any pending cut state is dropped on a node click, before the new node is stored.
               clearCutCache();
               if (StringUtils.isNotEmpty(eventArgs)) {
                   Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                   DimensionManagerList.this.getPageCache().put("currentNodeKey", node.getId());
                   DimensionManagerList.this.getPageCache().put("tag", node.getTag());
                   refreshListOrViewMember(node.getId(), node.getTag());
               }
               // nodeClick returns here even without a payload, so it never reaches the add or
               // edit branches.
               return;
           }
           if ("addView".equals(name)) {
               String entiryNumber;
               // The permission entity depends on the model type: new EB models check
               // epm_dimensionmanager_nbg, others epm_dimensionmanager; a result of 0 means the
               // user lacks the item and nothing opens.
               if (NewEbAppUtil.isNewEbModel(getModelId())){
                   entiryNumber="epm_dimensionmanager_nbg";
               }else {
                   entiryNumber="epm_dimensionmanager";
               }
               int i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(),getModelId(),this.getBizAppId(),entiryNumber,"47156aff000000ac");
               if (i==0){
                   this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有操作的权限", "CubeExportApi_0",
                           "epm-eb-common"));
                   return;
               }
               FormShowParameter showParameter = getFormShowParameterV2();
               showParameter.setCaption(ResManager.loadKDString("视图 - 新增", "DimensionManagerList_87",
                       "epm-eb-formplugin", new Object[0]));
               showParameter.setCloseCallBack(new CloseCallBack(this, "addView"));
               if (StringUtils.isNotEmpty(eventArgs)) {
                   Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                   // The clicked node id is passed as viewGroup so the new view dialog starts in
                   // that group.
                   showParameter.setCustomParam( "viewGroup", node.getId());
               }
               this.getView().showForm(showParameter);
           } else if ("editView".equals(name)) {
               FormShowParameter showParameter = getFormShowParameterV2();
               // EDIT replaces the ADDNEW status that getFormShowParameterV2 sets, and viewId
               // tells the dialog which view to load.
               showParameter.setStatus(OperationStatus.EDIT);
               showParameter.setCaption(ResManager.loadKDString("视图 - 修改", "DimensionManagerList_86",
                       "epm-eb-formplugin", new Object[0]));
               showParameter.setCloseCallBack(new CloseCallBack(this, "editView"));
               if (StringUtils.isNotEmpty(eventArgs)) {
                   Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                   showParameter.setCustomParam("viewId", node.getId());
               }
               this.getView().showForm(showParameter);
            } else if ("delView".equals(name)) {
                // The node id is parsed with Long.parseLong, so a non-numeric id throws and ends
                // in the generic error; a view that checkDimQuote reports as referenced is not
                // deleted.
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    long viewId = Long.parseLong(node.getId());
                    if (!checkDimQuote(viewId)){
                        // The node id is stored as currentNodeKey first, the key this plugin keeps
                        // for the selected tree node, and only then is the delView action run.
                        getPageCache().put("currentNodeKey",node.getId());
                        executeAction("delView");
                    }
                }
            } else if ("addViewGroup".equals(name)) {
                String entiryNumber;
                if (NewEbAppUtil.isNewEbModel(getModelId())){
                    entiryNumber="epm_dimensionmanager_nbg";
                }else {
                    entiryNumber="epm_dimensionmanager";
                }
            	// Same permission check as addView; a result other than 0 stores the node and
            	// ViewGroupTypeEnum.DIM as the group type, then runs btn_addview, also when the
            	// event carries no payload.
            	int i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(),getModelId(),this.getBizAppId(),entiryNumber,"47156aff000000ac");
            	if (i!=0){
            		 if (StringUtils.isNotEmpty(eventArgs)) {
                         Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                         getPageCache().put("currentNodeKey",node.getId());
                         getPageCache().put("groupType", ViewGroupTypeEnum.DIM.getIndex());
                     }
                     executeAction("btn_addview");
            	}else {
            		  this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有操作的权限", "CubeExportApi_0",
                              "epm-eb-common"));
            		  return;
            	}
               
            } else if ("delViewGroup".equals(name)) {
                // Unlike the add events, deleting a group runs btn_delview with no permission
                // check in this method; the clicked node becomes currentNodeKey first when a
                // payload is present.
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    this.getPageCache().put("currentNodeKey", node.getId());
                }
                executeAction("btn_delview");
            }
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
           
        }
    }

    @Override
    public void refreshListOrViewMember(String id, String tag) {
        if ("dir".equals(tag)) {
            return;
        }
        if ("group".equals(tag)) {
            this.getView().setVisible(false,TREEENTRYENTITY, "buttonpanel","flexpanelap31"); //隐藏右侧模板0
            this.getView().setVisible(true, BILLLISTAP);
            
            //标记需要清空过滤
            CacheUtils.setBoolean(getPageCache(),BILLLISTAP_CLEAR_FILTERS,true);
            this.initBillList();
        } else {
            // The focus row and the expanded node ids are read before initMemberTreeV2, because
            // that call deletes and reloads every grid row.
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
            int  focusRowIndex =this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
            List<String> expandIds = ( List<String>) treeEntry.getExpandNodes();
            if (expandIds==null){
                expandIds =new ArrayList<>();
            }
            this.viewNodeVisible();
            initMemberTreeV2(id,null);
            treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
            // The LinkedHashSet drops duplicate ids and keeps their order, and each pass of the
            // loop restores at most one expanded row.
            Set<String> _expandIdSet = new LinkedHashSet<>(expandIds);
            List<Integer> rowIndexs = new ArrayList<>();
            DynamicObjectCollection objs = null;
            // A pass takes the first unused row whose id was expanded, loads its children and
            // resets objs, so the next pass re-reads the rows that loading added. Example:
            // expanded {A, B}; pass 1 loads A at row 0; pass 2 re-reads the rows, skips row 0 and
            // finds B.
            for (int i = 0; i < _expandIdSet.size(); i++) {
                int row = -1;
                if(objs == null)
                    objs = this.getModel().getEntryEntity(TREEENTRYENTITY);
                for (int j = 0; j < objs.size(); j++) {
                    if (_expandIdSet.contains(((DynamicObject) objs.get(j)).getString("id"))) {
                        row=j;
                        // A row already restored is put back to -1 and the scan goes on, so the
                        // same row is never loaded twice.
                        if(rowIndexs.contains(row))
                            row = -1;
                        else{
                            rowIndexs.add(row);
                            break;
                        }
                    }
                }
                if(row>=0){
                    Map<String,Object> map= new HashMap<>();
                    map.put("rowkey",row);
                    map.put("id",objs.get(row).get("id"));
                    treeEntry.loadChildrenData(map);
                    objs=null;
                }
            }
            // When no earlier expansion could be matched, only the first row is expanded.
            if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(rowIndexs)){
                treeEntry.expandOne(new int[]{0});
            }else {
                int[] rows = rowIndexs.stream().mapToInt(Integer::intValue).toArray();
                treeEntry.expandOne(rows);
            }
            afterRefreshMemberExpandOne(treeEntry,focusRowIndex);
            clearCache();
        }
    }

    /**
     * Shows the member grid and its panels and hides the bill list. In new EB models, custom
     * dimensions hide the import button and ChangeType hides the more button; in classic models
     * ChangeType hides both. Every other case shows both buttons.
     */
    private void viewNodeVisible() {
        this.getView().setVisible(true, TREEENTRYENTITY, "buttonpanel","flexpanelap31");
        if (NewEbAppUtil.isNewEbModel(getModelId())){
            if (!this.getDimManagerInfo().getDimension().isSysDimension()){
                this.getView().setVisible(false, "btn_memberimport");
            }else if (SysDimensionEnum.ChangeType.getNumber().equals(this.getDimManagerInfo().getDimension().getNumber())){
                this.getView().setVisible(false, "btn_more");
            }else {
                this.getView().setVisible(true, "btn_memberimport");
                this.getView().setVisible(true, "btn_more");
            }
        }else {
            if (SysDimensionEnum.ChangeType.getNumber().equals(this.getDimManagerInfo().getDimension().getNumber())){
                this.getView().setVisible(false, "btn_memberimport");
                this.getView().setVisible(false, "btn_more");
            }else {
                this.getView().setVisible(true, "btn_memberimport");
                this.getView().setVisible(true, "btn_more");
            }
        }
        this.getView().setVisible(false, BILLLISTAP);  //隐藏右侧item = 1的
    }
    
    /**
     *初始化billList
     */
    protected void initBillList() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.setOrderBy("number");
        billList.refresh();
    }

    @Override
    protected void initMemberTreeV2(String id,Long tarId) {
        dimInfo = getDimManagerInfo();
        Long viewId = IDUtils.toLong(id);
        // The view is stored in dimInfo and cached before the query, because getSelectFields,
        // getProperties and the query builder read the view from dimInfo.
        dimInfo.setView(viewId);
        cacheDimManagerInfo();
        String selectFields = this.getSelectFields(dimInfo);
        String[] properties = this.getProperties(dimInfo);
        QFBuilder builder ;
        if (tarId==null){
            builder= this.getQueryMemberBuilderV2(dimInfo,viewId,true);
        }else {
            builder = this.getQueryMemberBuilderV2(dimInfo,viewId,false);
        }
        boolean isVirtual = this.isVirtual(dimInfo);

        // beginInit and endInit bracket the rebuild; the old rows are deleted inside that bracket
        // before the new members are added.
        this.getModel().beginInit();
        getModel().deleteEntryData(TREEENTRYENTITY);

        DynamicObjectCollection _members = QueryServiceHelper.query(this.getEntityNumber(dimInfo), selectFields,
                builder.toArray(), this.getMemberTreeOrderBy());
        if (_members == null) {
            return;
        }

        DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()])
                : new DynamicObject[0];
        members = reGetMember(members, selectFields);

        //构建树
        DynamicObject root = TreeEntryEntityUtils.buildMemberTree(getModel(), members, properties, isVirtual,viewId);

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        // Virtual dimensions start collapsed with only row 0 expanded; others are not collapsed.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else {
            treeEntry.setCollapse(false);
        }
        int entryEntityRow = 0;
        List<Long> parentList = new ArrayList<>(16);
        List<Integer> expendRows = new ArrayList<>(16);
        // For a target member, each ancestor row is loaded top-down, and the target row is looked
        // up after that loading.
        if (tarId!=null){
            // The lookup map covers every queried member, so findHasLoadParent can walk from the
            // target up through loaded parents.
            Map<Long, DynamicObject> map = new HashMap<>(_members.size());
            for (DynamicObject member : _members) {
                map.put(member.getLong("id"),member);
            }
            findHasLoadParent(map,tarId,parentList,root.getLong("id"));
            // parentList runs from the target at index 0 to its top ancestor, so counting down to
            // 1 expands ancestors top-down and never the target itself. Example: [T, P, G] expands
            // G, then P.
            for (int i = parentList.size() - 1; i > 0; i--) {
                Long parentId = parentList.get(i);
                int rowIndex = this.getEntryEntityRow(parentId);
                expendRows.add(rowIndex);
                this.beforeSearchMemberExpandNode();
                this.expendOneEvevt(rowIndex, treeEntry);
            }
            entryEntityRow = this.getEntryEntityRow(tarId);
        }

        // 隐藏所有动态字段，根据维度进行显示设置
        String[] allShowFields = DimShowPropertyEnum.getEnumBySign("all").getShowlist();
        this.getView().setVisible(Boolean.FALSE, allShowFields);
        this.getView().setVisible(Boolean.TRUE, properties);
        this.getModel().endInit();

        this.getView().updateView(TREEENTRYENTITY); // 刷新treeentry
        // The ancestor rows are expanded on the client only after updateView has sent the rebuilt
        // rows.
        if (CollectionUtils.isNotEmpty(parentList)) {
            treeEntry.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        }
        // entryEntityRow stays 0 without a target, so the first row is selected in that case.
        treeEntry.selectRows(entryEntityRow);
    }



    /**
     * 检查视图是否被引用
     */
    private boolean checkDimQuote(Long viewId) {
        CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), this.getDimManagerInfo().getDimensionId(), viewId, MemberTypeEnum.VIEW);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if (check.isHasQuote()){
            this.getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。","ViewDeleteAction_0", "epm-eb-formplugin", new Object[0]),
                    check.getMsg(),MessageTypes.Default);
        }
        return check.isHasQuote();

    }

    /**
     * 视图增删改
     *
     */
    protected FormShowParameter getFormShowParameterV2() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimensionview");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dimensionId", getDimManagerInfo().getDimensionId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;

    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    	args.setListDataProvider(new ListDataProvider(){
    		@Override 
    		public DynamicObjectCollection getData(int start, int limit) {
    			DynamicObjectCollection allRows =null;
		    	  try {  //引用权限申请
		        	  int i;
		        	  if (NewEbAppUtil.isNewEbModel(DimensionManagerList.this.getModelId())){
		        		  i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(),DimensionManagerList.this.getModelId(),DimensionManagerList.this.getBizAppId(),"epm_dimensionmanager_nbg","48+NHKD557+B");
		        	  }else {
		        		  i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(),DimensionManagerList.this.getModelId(),DimensionManagerList.this.getBizAppId(),"epm_dimensionmanager","48+MGFYI=S01");
		        	  }
		              // Without the permission the base provider is called with start and limit 0
		              // instead of the requested page.
		              if (i ==0){
		                  return super.getData(0, 0);
		              }
		              allRows = super.getData(start, limit);
		        	  // Fills in display values on each fetched row: the memberref hyperlink text,
		        	  // refview falling back to the row's own view when the referenced view has no
		        	  // name, and disable flipped so the column shows the opposite of the stored
		        	  // flag.
		        	  for (DynamicObject row : allRows) {
		    			if (row.containsProperty("memberid") && row.containsProperty("memberref")) {
		    				row.set("memberref", ResManager.loadKDString("查看","DimensionManagerList_90", "epm-eb-formplugin", new Object[0]));
		    			}
		    			if (row.containsProperty("refview") && row.containsProperty("view")) {
		    				if (StringUtils.isEmpty(row.getString("refview.name"))) {
		    					row.set("refview", row.getDynamicObject("view"));
		    				}
		    			}
		    			if (row.containsProperty("disable")) {
		                    if (row.getBoolean("disable")) {
		                        row.set("disable", false);
		                    } else {
		                        row.set("disable", true);
		                    }
		                }
		    		}
		        	  return allRows;
				} catch (KDBizException e2) {
					throw e2;
				} catch (Exception e3) {
					AbstractDimFormPlugin.log.error(e3);
					throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
				}
    		}
    	});
    }




    /**
     * Builds a root whose children are groups (type "1" rows of the view group table). Each group
     * holds its directories and the views assigned to it, merged and sorted by create date; each
     * directory holds the views assigned to it. Node ids are the record ids as strings.
     */
    protected TreeNode getViewTreeRootV2(@NotNull  DimManagerInfo dimInfo) {
        long modelId =   dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String selectFields = "id,name,number,parent,usage,dseq,baseview,viewgroup,createdate,source";
        //view_group
        DynamicObjectCollection query = queryAllViewGroup(modelId, dimensionId);
        // With no group rows the root still gets an empty child list, so initViewTree and the
        // searches can iterate without a null check.
        TreeNode root = new TreeNode("", "root", "");
        if(CollectionUtils.isEmpty(query)){
            root.setChildren(new ArrayList<>(16));
            return root;
        }
        // All group-table rows are indexed by parent id, so the directories of a group are the
        // rows listed under that group's id.
        Map<Long, List<DynamicObject>> parentMap = query.stream().collect(Collectors.groupingBy(d -> d.getLong("parent")));
        List<DynamicObject> groupList = query.stream()
                .filter(x -> "1".equals(x.getString("type")))
                .collect(Collectors.toList());
        // Views are indexed by viewgroup, which may be a group id or a directory id. Each list is
        // sorted by create date with null dates first, so the views inside a directory also come
        // out in date order.
        List<DynamicObject> dims = queryAllView(modelId, dimensionId, selectFields);
        Map<Long, List<DynamicObject>> groupBy = dims.stream().collect(Collectors.groupingBy(d -> d.getLong("viewgroup")));
        for (List<DynamicObject> value : groupBy.values()) {
            value.sort((o1, o2) -> {
                Date createtime1 = o1.getDate("createdate");
                Date createtime2 = o2.getDate("createdate");
                return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(createtime1, createtime2);
            });
        }
        for (DynamicObject dynamicObject : groupList) {
            long id = dynamicObject.getLong("id");
            String name = dynamicObject.getString("name");

            TreeNode treeNode = new TreeNode("root", id + "", name);
            treeNode.setLongText(name);
            treeNode.setData(dynamicObject);
            root.addChild(treeNode);
            // computeIfAbsent gives an empty list for a group with no views or directories, so the
            // merge below needs no null checks.
            List<DynamicObject> viewList = groupBy.computeIfAbsent(id, x -> Lists.newArrayList());
            List<DynamicObject> dirList = parentMap.computeIfAbsent(id, x -> Lists.newArrayList());
            // The group's direct views and directories are merged into one list ordered by create
            // date, with null dates first as in the sort above.
            List<DynamicObject> createdate = Stream.concat(viewList.stream(), dirList.stream())
                    .sorted(Comparator.comparing((DynamicObject x) -> x.getDate("createdate"), Comparator.nullsFirst(Comparator.<Date>naturalOrder())))
                    .collect(Collectors.toList());


            if (CollectionUtils.isNotEmpty(createdate)) {
                for (DynamicObject viewOrdir : createdate) {
                    // Only the group table query selects "type"; views are queried with
                    // selectFields, which has no type column, so the presence of the property
                    // separates directories from views.
                    if (viewOrdir.containsProperty("type")) {
                        long dirId = viewOrdir.getLong("id");
                        String dirName = viewOrdir.getString("name");

                        TreeNode dirNode = new TreeNode(id+"", dirId + "", dirName);
                        dirNode.setLongText(dirName);
                        dirNode.setData(viewOrdir);
                        dirNode.setType(viewOrdir.getString("type"));
                        treeNode.addChild(dirNode);
                        List<DynamicObject> viewChildList = groupBy.get(dirId);
                        if (CollectionUtils.isNotEmpty(viewChildList)) {
                            for (DynamicObject view : viewChildList) {
                                long viewId = view.getLong("id");
                                String viewName = view.getString("name");

                                TreeNode viewNode = new TreeNode(dirNode.getId() + "", viewId + "", viewName);
                                viewNode.setLongText(viewName);
                                viewNode.setData(view);
                                dirNode.addChild(viewNode);
                            }
                        }
                    } else {
                        long viewId = viewOrdir.getLong("id");
                        String viewName = viewOrdir.getString("name");

                        TreeNode viewNode = new TreeNode("root", viewId+"", viewName);
                        viewNode.setLongText(viewName);
                        viewNode.setData(viewOrdir);
                        treeNode.addChild(viewNode);
                    }
                }
            }
        }
        return root;
    }

    /**
     * 根据模型和维度获取所有视图分组
     */
    protected DynamicObjectCollection queryAllViewGroup(long modelId, long dimensionId) {
        //view_group
        QFilter qFilter = new QFilter("dimension", "=", dimensionId)
                .and("model", "=", modelId);
        return QueryServiceHelper.query("eb_dimensionview_group", "id,number,name,parent,type,createdate", qFilter.toArray(), "source desc,createdate asc");
    }



    /**
     * 维度树选择
     *
     * @param evt       TreeNodeEvent
     * @param dimInfo   DimManagerInfo
     * @param focusNode Map<String, Object>
     */
    @Override
    protected void dimTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
    	try {
    		  super.dimTreeNodeClick(evt, dimInfo, focusNode);

    	        String dimNumber = dimInfo.getDimension().getNumber();

    	        // 初始化视图树
    	        if (!View.NoViewDimNums.contains(dimNumber) && !isEB()) {
    	            // Removing the key makes initViewTree choose the first group. initViewTree
    	            // runs before initBillList, so currentNodeKey names that group by the time the
    	            // list is filtered.
    	            this.getPageCache().remove("currentNodeKey");
    	            this.initViewTree();
    	            this.initBillList();
    	            this.hideViewTree();
    	            this.getView().setVisible(false, TREEENTRYENTITY, "buttonpanel","flexpanelap31"); //隐藏右侧模板  0
    	            this.getView().setVisible(true, BILLLISTAP);
    	            if (NewEbAppUtil.isNewEbModel(getModelId())){
    	                // In new EB models the add-view button is hidden for Entity, custom
    	                // dimensions and ChangeType; classic models hide it only for ChangeType.
    	                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) || !dimInfo.getDimension().isSysDimension() || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
    	                    this.getView().setVisible(false, "btn_addview");
    	                } else {
    	                    this.getView().setVisible(true, "btn_addview");
    	                }
    	            }else {
    	                if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
    	                    this.getView().setVisible(false, "btn_addview");
    	                } else {
    	                    this.getView().setVisible(true, "btn_addview");
    	                }
    	            }
    	        } else {
    	            this.getView().setVisible(false, "btn_memberimport");
    	            this.getView().setVisible(true, TREEENTRYENTITY, "buttonpanel","flexpanelap31");
    	            this.getView().setVisible(false, BILLLISTAP);  //隐藏右侧item = 1的
    	            setSplitVisible(SPLIT_INSIDE, Boolean.TRUE);
    	        }
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    @Override
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {

        super.viewTreeNodeClick(evt, dimInfo, focusNode);
        if (focusNode!=null){
            Long viewId = Long.valueOf(focusNode.get("id").toString());
            dimInfo.setView(viewId);
        }
    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }



    @Override
    protected void initMemberTree() {
        super.initMemberTree();
    }


    /**
     * 构建查询成员或者是视图成员的条件，视图属于哪个分组无关
     */
    protected QFBuilder getQueryMemberBuilderV2(DimManagerInfo dimInfo,Long viewId,Boolean isVirtual) {
    	try {
            QFBuilder builder = super.getQueryMemberBuilder(dimInfo);

            long modelId = dimInfo.getModel().getId();
            long dimensionId = dimInfo.getDimension().getId();
            if (isChangeType(dimInfo)) {
                // ChangeType members are always limited to one view; with no view given, the base
                // view of the dimension is looked up and used.
                if(IDUtils.isNull(viewId))
                    viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
                builder.add(new QFilter("view", "=", viewId));
            }else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
                builder.add(new QFilter("offsetsource", "!=", "2"));
            }else {
                if (IDUtils.isNotNull(viewId)) {
                    builder.add("view", "=", viewId);
                }
            }
            if (!isModelAdmin(dimInfo)) {
                builder.add("memberid", "in", getBaseViewHasPermMemberIds(dimInfo, this.isVirtual(dimInfo)));
            } else {
                // 管理员只过滤部分层级过滤
                if (this.isVirtual(dimInfo) && isVirtual) {
                    builder.add("level", "in", new int[]{1, 2});
                }
            }

            return builder;
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }



    /**
     * 构建查询成员或者是视图成员的条件
     *
     * @param dimInfo DimManagerInfo
     * @return QFBuilder
     */
    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        builder.add("membersource","!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());

        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        // A missing view counts as id 0. Example: for ChangeType, 0 is swapped for the base view
        // id and rows with view 0 are also accepted; for Entity, 0 adds the offsetsource filter;
        // other dimensions get no view filter.
        long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0;

        if (isChangeType(dimInfo)) {
            if(IDUtils.isNull(viewId))
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            builder.add(new QFilter("view", "=", viewId)
                    .or("view", "=", 0L));
        }else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            builder.add(new QFilter("offsetsource", "!=", "2"));
        } else {
            if (IDUtils.isNotNull(viewId)) {
                builder.add("view", "=", viewId);
            }
        }
        if (!isModelAdmin(dimInfo)) {
            builder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, this.isVirtual(dimInfo)));
        } else {
            // 管理员只过滤部分层级过滤
            if (this.isVirtual(dimInfo)) {
                builder.add("level", "in", new int[]{1, 2});
            }
        }

        return builder;
    }

    /**
     * 构建查询成员或者是视图成员的条件，获取子成员
     *
     * @param parent DynamicObject
     * @return QFBuilder
     */
    @Override
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
    	try {
    		   QFBuilder builder = super.getQueryChildrenBuilder(dimInfo, parent);
    	        builder.add("membersource","!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());

    	        long modelId = dimInfo.getModel().getId();
    	        long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0;

    	        if (isChangeType(dimInfo)) {
    	            if(IDUtils.isNull(viewId))
    	                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimInfo.getDimension().getId());
    	            builder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
    	        } else if( dimInfo.getView() != null && IDUtils.isNotNull(viewId)) {
    	            builder.add("view", "=", viewId);
    	        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
    	            builder.add(new QFilter("offsetsource", "!=", "2"));
    	        }
    	        return builder;
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }


    /**
     * 获取成员查询字段，选中视图时取视图成员字段
     * @param dimInfo DimManagerInfo
     * @return String
     */
    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        String entityNumber = dimInfo.getDimension().getMembermodel();
        if (dimInfo.getView() != null && !IDUtils.isNull(dimInfo.getView().getId()) ) {
            return ViewMemberSelectFieldsEnum.getSelectFields(entityNumber);
        }
        return MemberSelectFields.getSelectFields(entityNumber);
    }

    /**
     * 获取显示属性
     *
     * @param dimInfo DimManagerInfo
     * @return 需要显示的列
     */
    @Override
    protected String[] getProperties(DimManagerInfo dimInfo) {
        // 如果选择的是视图则需要 从视图里面 获取相对应的字段
        List<String> showList = null;
        if (dimInfo.getView() != null && IDUtils.isNotNull(dimInfo.getView().getId()) ) {
            showList = new ArrayList<>( Arrays.asList(ViewShowProperyEnum.getShowList(dimInfo.getDimension().getMembermodel())));
        } else {
            DimShowPropertyEnum showProp = DimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
            showList = new ArrayList<>( Arrays.asList(showProp.getShowlist()));
        }
        // In new EB forms Entity drops orgcata, and custom dimensions or ChangeType drop the view,
        // showchildren and memberref1 columns.
        if (dimInfo.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber()) && isNewEbForm() ){
            showList.remove("orgcata");
        }
        if (isNewEbForm() && (!dimInfo.getDimension().isSysDimension() || dimInfo.getDimension().getNumber().equals(SysDimensionEnum.ChangeType.getNumber()))){
            showList.remove("view");
            showList.remove("showchildren");
            showList.remove("memberref1");
        }

        return showList.toArray(new String[0]);
    }



    /**
     * Passes the flag straight to hidePanel for the left panel of the named split container.
     */
    private void setSplitVisible(String key, Boolean isHide) {
        SplitContainer splitContainer = (SplitContainer) this.getControl(key);
        splitContainer.hidePanel(SplitDirection.left, isHide);
    }

    /**
     * Asks the outer container to hide its left panel and the inner one not to.
     */
    protected void hideDimTree() {
        this.setSplitVisible(SPLIT_OUTSIDE, Boolean.TRUE);
        this.setSplitVisible(SPLIT_INSIDE, Boolean.FALSE);
    }

    /**
     * Passes false for both containers, the opposite of hideDimTree for the outer one.
     */
    protected void hideViewTree() {
        this.setSplitVisible(SPLIT_INSIDE, Boolean.FALSE);
        this.setSplitVisible(SPLIT_OUTSIDE, Boolean.FALSE);
    }

    @Override
    public void search(SearchEnterEvent evt) {
    	try {
    		  super.search(evt);
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    @Override
    public void doSearch(SearchEnterEvent evt) {
    	try {
    		   Search source = (Search) evt.getSource();
    	        String key = source.getKey();
    	        String text = evt.getText().trim().toLowerCase();
    	        if (SEARCH_DIMENSION.equals(key) || SEARCH_VIEW.equals(key)) {
    	            searchDimAndView(key, text);
    	        } else {
    	            searchMember(text);
    	        }
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
    }

    /**
     * 搜索维度和视图 - based on tree
     */
    private void searchDimAndView(String key, String text) {
        TreeNode root;
        String treeKey;
        String target;
        if (SEARCH_DIMENSION.equals(key)) {

            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimTreeCache"));
            treeKey = "dimtree";
            target = "dim";
        } else {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_VIEWTREE));
            treeKey = "viewtree";
            target = "view";
        }

        List<String> ids = new LinkedList<>();
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getMatchByTree(ids, text, child);
            }
        }

        // No match shows a tip and leaves the earlier search state in the cache.
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配的维度。", "DimensionManagerList_49", "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeNode treeNode = root.getTreeNode(ids.get(0), 20);
        TreeView treeView = (TreeView) this.getControl(treeKey);
        treeView.focusNode(treeNode);
        // treeNodeClick runs the same handling as a user click, so the dimension or view selection
        // follows the match.
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());

        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(ids));
        this.getPageCache().put("currentFocus", ids.get(0));
        this.getPageCache().put(CACHE_SEARCHTARGET, target);
    }

    /**
     * Tests a node once in this order: display text (case-sensitive), then the number of its data
     * object, then its long text (lower-cased), and recurses into every child whether or not the
     * node matched. A node with a data object never has its long text checked. Example: text
     * "Sales" against search "sales" fails, but number "SALES01" matches.
     */
    private void getMatchByTree(List<String> ids, String text, TreeNode node) {
        if (node.getText().contains(text)) {
            ids.add(node.getId());
        } else if (node.getData() instanceof DynamicObject) {
            DynamicObject _dimension = (DynamicObject) node.getData();
            if (_dimension.getString("number").toLowerCase().contains(text)) {
                ids.add(node.getId());
            }
        } else if (node.getLongText() != null && node.getLongText().toLowerCase().contains(text)) {
            ids.add(node.getId());
        }

        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }

        for (TreeNode child : children) {
            getMatchByTree(ids, text, child);
        }
    }

    /**
     * 搜索上一条和下一条
     *
     * @param key 控件名称 updim 上一个维度 downdim 下一个维度 upview 上一个视图 downview 下一个视图
     */
    private void dimAndViewSearchOperate(String key) {
        String target = this.getPageCache().get(CACHE_SEARCHTARGET);
        String focusId = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get("searchResult");
        if (target == null || focusId == null || result == null) {
            return;
        }

        if (!"dim".equals(target)) {
            if ("updim".equals(key) || "downdim".equals(key)) {
                return;
            }
        }

        if (!"view".equals(target)) {
            if ("upview".equals(key) || "downview".equals(key)) {
                return;
            }
        }

        boolean isNext = "downdim".equals(key) || "downview".equals(key);

        List<String> searchResult = (List<String>) SerializationUtils.deSerializeFromBase64(result);
        // A focus id missing from the list, for example after the tree was rebuilt, makes the step
        // do nothing.
        int i = searchResult.indexOf(focusId);
        if (i == -1) {
            return;
        }
        // Example with results [a, b, c]: up on a or down on c only shows a tip; down on b focuses
        // c.
        if (i == 0 && !isNext) {
            this.getView().showTipNotification(ResManager.loadKDString("已经是第一条。", "DimensionManagerList_50", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (i == searchResult.size() - 1 && isNext) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionManagerList_51", "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeNode root = null;
        String treeKey = null;
        if ("dim".equals(target)) {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimTreeCache"));
            treeKey = "dimtree";
        } else if ("view".equals(target)) {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("viewTreeCache"));
            treeKey = "viewtree";
        }
        if (root == null) {
            return;
        }

        if (isNext) {
            focusId = searchResult.get(i + 1);
        } else {
            focusId = searchResult.get(i - 1);
        }

        TreeView control = (TreeView) this.getControl(treeKey);
        TreeNode focusNode = root.getTreeNode(focusId, 20);
        control.focusNode(focusNode);
        control.treeNodeClick(focusNode.getParentid(), focusId);
        this.getPageCache().put("currentFocus", focusId);
    }

    /**
     * 搜索成员树
     *
     * @param text String
     */
    private void searchMember(String text) {

        DynamicObjectCollection members = getAllSearchMember();
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"),member);
        }
        Map<Long, List<DynamicObject>> parentKeyMap = members.stream().collect(Collectors.groupingBy(m -> m.getLong("parent")));
        for (Map.Entry<Long, List<DynamicObject>> entry : parentKeyMap.entrySet()) {
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }
        // The first dseq-sorted member with parent 0 is taken as the search root.
        DynamicObject root = parentKeyMap.get(0L).get(0);
        for (DynamicObject member : members) {
            Long parentId = member.getLong("parent");
            // Members whose parent is not in the query result are moved under the root so they are
            // still searched. Example: children listed under missing parent 99 join the root's
            // child list and the key 99 is removed.
            if (parentId != 0L && !map.containsKey(parentId)) {
                List<DynamicObject> noParentMembers = parentKeyMap.get(parentId);
                if (noParentMembers == null)
                    continue;
                parentKeyMap.remove(parentId);
                Long rootId = root.getLong("id");
                List<DynamicObject> twolevel = parentKeyMap.computeIfAbsent(rootId, k -> new ArrayList<>(10));
                twolevel.addAll(noParentMembers);
            }
        }

        List<Long> searchResult = new LinkedList<>();
        getSearchResult(searchResult, root, parentKeyMap, text);
        if (searchResult.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimensionManagerList_52", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long focusId = searchResult.get(0);

        Long selectMemberId = this.getSelectMemberId();
        // When the selected member, or a descendant of it, matches, that match wins over the first
        // match in the tree, so a search starts from the current selection.
        Long matchId = findMatchChild(parentKeyMap,selectMemberId,searchResult);
        if (matchId != null)
            focusId =matchId;

        List<Long> parentList = new ArrayList<>(16);
        if(root == null)
            return;
        // parentList starts with the focus and ends with its top loaded ancestor, or with the root
        // id when the parent chain breaks.
        findHasLoadParent(map,focusId,parentList,root.getLong("id"));
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        // Ancestors are expanded top-down and index 0, the focus, is skipped, so each parent row
        // exists before its children are loaded.
        for (int i = parentList.size() - 1; i > 0; i--) {
            Long parentId = parentList.get(i);
            int rowIndex = this.getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.beforeSearchMemberExpandNode();
            this.expendOneEvevt(rowIndex, treeEntryGrid);
        }
        int row = this.getEntryEntityRow(parentList.get(0));
        this.getView().updateView(TREEENTRYENTITY); // 刷新treeentry
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        this.cacheSearchedRow(row);
        this.afterSearchMember(searchResult, focusId, treeEntryGrid,row);
        // These writes repeat those in afterSearchMember, so the cache holds them even when a
        // subclass overrides that method.
        this.getPageCache().put("currentFocus", focusId.toString());
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
        this.getPageCache().put(CACHE_SEARCHTARGET, "member");
    }

    /**
     * 搜索成员
     *
     * @param key 控件名称
     */
    private void memberSearchOperate(String key) {
        String focusid = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get("searchResult");
        String target = this.getPageCache().get(CACHE_SEARCHTARGET);
        if (focusid == null || result == null || target == null) {
            return;
        }
        if (!"member".equals(target)) {
            return;
        }

        Long focusRowId = Long.parseLong(focusid);
        List<Long> searchResult = (List<Long>) SerializationUtils.deSerializeFromBase64(result);
        int i = searchResult.indexOf(focusRowId);
        if (i == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索失败。", "DimensionManagerList_53", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if ("upmember".equals(key)) {
            // The index moves before the bound check. Example: with three results, up from index 0
            // gives -1 and shows a tip, and down from index 2 gives 3 and shows a tip.
            if (--i < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", "DimensionManagerList_54", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else if ("downmember".equals(key)) {
            if (++i > searchResult.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionManagerList_55", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        focusRowId = searchResult.get(i);

        DynamicObjectCollection members = getAllSearchMember();
        if (members.size() == 0) {
            return;
        }

        // 构造id -> 成员 的Map，同时找出根成员
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        DynamicObject root = null;
        for (DynamicObject member : members) {
            // The loop keeps the last member with parent 0 in level and dseq order as the root;
            // with none, the root id is 0.
            if (0 == member.getLong("parent")) {
                root = member;
            }
            map.put(member.getLong("id"), member);
        }
        Long rootId = root== null ? 0 : root.getLong("id");
        List<Long> parentList = new ArrayList<>(16);
        findHasLoadParent(map,focusRowId,parentList,rootId);

        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        for (int j = parentList.size() - 1; j > 0; j--) {
            Long parentId = parentList.get(j);
            int rowIndex = this.getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.expendOneEvevt(rowIndex, treeEntryGrid);
        }
        this.getView().updateView(TREEENTRYENTITY); // 刷新treeentry
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        this.cacheSearchedRow(this.getEntryEntityRow(parentList.get(0)));
        treeEntryGrid.selectRows(this.getEntryEntityRow(parentList.get(0)));
        this.getPageCache().put("currentFocus", focusRowId.toString());
        this.afterMemberSearchOperate(this.getEntryEntityRow(parentList.get(0)));
    }

    /**
     * 根据id查询rowindex
     */
    @Override
    public int getEntryEntityRow(Long id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject e : entryEntity) {
            if (id == e.getLong("id")) {
                return e.getInt("seq") - 1;
            }
        }

        return -1;
    }
    /**
     * Appends id, then walks up parents. The walk stops at parent 0, or appends rootId and stops
     * when a parent is not in the map. An id missing from the map leaves only itself. Example: T
     * with parent P, P with parent G, G absent gives [T, P, rootId].
     */
    protected void findHasLoadParent(Map<Long, DynamicObject> map,Long id,List<Long> parentList,Long rootId) {
        parentList.add(id);
        DynamicObject object = map.get(id);
        if (object!=null){
            Long parentId = object.getLong("parent");
            if (parentId==0L){
                return;
            }else {
                 object = map.get(parentId);
                 if (object==null){
                     parentList.add(rootId);
                     return;
                 }else {
                     findHasLoadParent(map,parentId,parentList,rootId);
                 }
            }
        }
    }


    /**
     * 获得用于搜索的成员
     */
    public DynamicObjectCollection getAllSearchMember() {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String memberKey = dimInfo.getDimension().getMembermodel();
        Long viewId = dimInfo.getViewId();

        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("enable", "=", "1");
        qfBuilder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String selectFields = "id,name,number,parent,dseq";

        if (isChangeType( dimInfo)) {
            if(IDUtils.isNull(viewId))
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            qfBuilder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
        } else if (IDUtils.isNotNull(viewId)) {
            qfBuilder.add("view", "=", viewId);
            memberKey="eb_viewmember";
        }

        return QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
    }


    /**
     * 在parent->[sub, sub, sub, ...] 的数据中查找id自身或其下级中第一个匹配的成员
     *
     */
    private Long findMatchChild(Map<Long, List<DynamicObject>> groppByParent, Long id, List<Long> searchResult) {
        if (searchResult.contains(id)) {
            return id;
        }
        List<DynamicObject> objects = groppByParent.get(id);
        if(objects == null){
            return null;
        }
        Long temp = null;
        for (DynamicObject object : objects) {
            temp = findMatchChild(groppByParent, object.getLong("id"), searchResult);
            if(temp!=null)
                return temp;
        }
        return null;
    }

    /**
     * 清除搜索缓存
     */
    @Override
    protected void clearSearchCache() {
        super.clearSearchCache();
        this.getPageCache().put(CACHE_SEARCHTARGET, null);
    }

    /**
     * 对成员递归来获取搜索结果 深度搜索, parent_id -> [children_sub_id]
     */
    private void getSearchResult(List<Long> searchResult, DynamicObject member,
                                 Map<Long, List<DynamicObject>> groppByParent, String text) {

        Long id = member.getLong("id");
        String _number = member.getString("number");
        String _name = member.getString("name");
        if (StringUtils.isNotEmpty(_number) && _number.toLowerCase().contains(text) ||
                StringUtils.isNotEmpty(_name) && _name.toLowerCase().contains(text)) {
            searchResult.add(id);
        }
        List<DynamicObject> objects = groppByParent.get(id);
        if (objects == null)
            return;
        for (DynamicObject object : objects) {
            getSearchResult(searchResult, object, groppByParent, text);
        }
    }



    /**
     * Wraps a row index in a TreeNodeEvent and passes it to queryTreeNodeChildren to load that
     * row's children into the grid.
     */
    public void expendOneEvevt( int row,  TreeEntryGrid treeEntry) {
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        this.queryTreeNodeChildren(treeNodeEvent);
    }


    /**
     * Reads all views of the model and dimension through DimensionServiceHelper with the given
     * fields; getViewTreeRootV2 passes a field list without "type".
     */
    protected List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        return DimensionServiceHelper.queryAllView(modelId, dimensionId, selectFields);
    }


    /**
     * Has no behavior here; searchMember and initMemberTreeV2 call it before each ancestor
     * expansion.
     */
    protected void beforeSearchMemberExpandNode() {
    }

    /**
     * Has no behavior here; both member search paths pass it the row of the focused member.
     */
    protected void cacheSearchedRow(int searchedRow) {
    }

    /**
     * Has no behavior here; memberSearchOperate passes it the row of the new focus after stepping.
     */
    protected void afterMemberSearchOperate(Integer currentRow) {
    }

    /**
     * Selects the focus row and stores the focus, the result list and the "member" target that
     * memberSearchOperate needs.
     */
    protected void afterSearchMember(List<Long> searchResult, Long focusId, TreeEntryGrid treeEntryGrid,int row) {
        treeEntryGrid.selectRows(row);
        this.getPageCache().put("currentFocus", focusId.toString());
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
        this.getPageCache().put(CACHE_SEARCHTARGET, "member");
    }

    @Override
    public Map<String, Object> getMainSubParams(Object obj) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("dimManagerInfo",this.getDimManagerInfo());
        return map;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    	try {
    		   
    	        if (CacheUtils.getAndRemoveBoolean(getPageCache(),BILLLISTAP_CLEAR_FILTERS)) {
    				e.getQFilters().clear();
    			}
    	        e.getQFilters().add(new QFilter("model","=",getModelId()));
    	        String currentNodeKey = this.getPageCache().get("currentNodeKey");
    	        // With no current node the list is not limited by view.
    	        if (StringUtils.isNotEmpty(currentNodeKey)){
    	            // currentNodeKey must hold a numeric id here; its group is expanded into all
    	            // its views by ViewGroupManager.
    	            long focusView = Long.parseLong(currentNodeKey);
    	            Set<Long> allView = ViewGroupManager.getInstance().getAllViewByGroupId(Collections.singletonList(focusView));
    	            e.getQFilters().add(new QFilter("view","in",allView));
    	        }
    	        e.getQFilters().add(new QFilter("dimension","=",getDimManagerInfo().getDimensionId()));
    	        e.getQFilters().add(new QFilter("enable","=","1"));
    	        e.getQFilters().add(new QFilter("membersource","not in", Sets.newHashSet(ViewMemberSourceEnum.INNER_REF.getIndex(),ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex())));
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception e3) {
			log.error(e3);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}

    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        if (NewEbAppUtil.isNewEbModel(getModelId())){
            if (!SysDimensionEnum.Entity.getNumber().equals(getDimManagerInfo().getDimension().getNumber())){
                List<String> hides = Lists.newArrayList("refview.name","memberref");
                listColumns.removeIf(e->hides.contains(e.getListFieldKey()));
            }
        }
    }
}
