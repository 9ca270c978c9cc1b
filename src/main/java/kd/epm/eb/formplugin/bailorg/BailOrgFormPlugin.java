/*
 * Maintains, per model, which administrative organizations (bos_adminorg records) each budget
 * organization of the Entity dimension is delegated to, along with one default delegate per budget
 * organization. The left tree lists the model's Entity dimension views. Focusing a view rebuilds a
 * lazily expanded tree entry of its members, and clicking a member row fills the delegate entry
 * from a map keyed by entity number that lives Base64-serialized in the page cache. List
 * selection, default toggling, row deletion, import and auto-matching by number each write that
 * map back and set a changed flag. Save checks the whole map for many-to-many links, then persists
 * it in a new transaction.
 */
package kd.epm.eb.formplugin.bailorg;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.graph.ForwardLine;
import kd.epm.eb.business.bailorg.graph.GraphHouse;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;

/**
 * Form plugin for the delegation page; the listener interfaces are wired up in initialize and
 * registerListener, and all cross-request state is kept in the page cache under the CACHE_* keys
 * below rather than in fields.
 */
public class BailOrgFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
    TreeNodeQueryListener, BeforeF7SelectListener, AfterF7SelectListener, TreeNodeClickListener {

  /**
   * The same key serves as the model field name, the page-cache key for the model id, the custom
   * form parameter name and the model column in query filters.
   */
  public static final String MODEL = "model";

  public static final String BTN_SAVE = "btn_save";
  public static final String BTN_QUERY = "btn_query";

  public static final String BTN_IMPORT = "btn_import";

  public static final String BTN_EXPORT = "btn_export";

  public static final String BTN_BAIL_BY_NUMBER = "btn_bailbynumber";
  public static final String BTN_ADD_ROW = "btn_addrow";
  public static final String BTN_EXIT = "btn_exit";

  public static final String SEARCH = "search";
  public static final String SEARCH_BEFORE = "searchbefore";
  public static final String SEARCH_NEXT = "searchnext";

  public static final String ORG_VIEW_TREE = "orgviewtree";
  public static final String ENTITY_TREE_ENTRY = "entity_entry";
  public static final String BAIL_ORG_ENTRY = "bailorg_entry";

  /**
   * Holds the JSON of the organization-view tree built in loadOrgViewTree, which getCurSelViewNode
   * searches by focus node id.
   */
  public static final String CACHE_ORG_VIEW_TREE = "cache_org_view_tree";
  /**
   * Holds the JSON of the full member tree of the current view; the tree entry only gets rows for
   * nodes that have been expanded, and the rest are read from here.
   */
  public static final String CACHE_ORG_TREE = "cache_org_tree";
  /**
   * Holds the Base64-serialized map from entity number to BailOrgRelation, the working copy that
   * Save persists.
   */
  public static final String CACHE_ENTITY_BAIL_ORG = "cache_entity_bail_org";
  /**
   * Holds "1" while there are unsaved edits; the key is cleared otherwise.
   */
  public static final String CACHE_DATA_CHANGED = "cache_data_changed";

  public static final String BAIL_ORG_SEL_CALL_BACK = "bail_org_call_back";

  public static final String BAIL_ORG_IMPORT_CALL_BACK = "bail_org_import_back";

  public static final String BEFORE_EXIT_BACK = "before_exit_back";

  BailOrgService bailOrgService = BailOrgService.getInstance();

  BailOrgUtil bailOrgUtil = BailOrgUtil.getInstance();

  /**
   * Cap applied in bailOrgSelCallBack: when more admin orgs are picked, only the first this many
   * are kept.
   */
  public static final int MAX_COUNT_BAIL_ORG = 1000;

  private final static Log log = LogFactory.getLog(BailOrgFormPlugin.class);


  @Override
  public void ebPreOpen(PreOpenFormEventArgs e) {
    super.ebPreOpen(e);
    // Runs before the form opens, so a failed check cancels the open instead of showing an empty
    // page.
    checkViewPerm(e);
  }

  /**
   * 没有查看权限且不具备体系根成员权限时，不允许打开界面
   */
  private void checkViewPerm(PreOpenFormEventArgs e) {
    Long userId = getUserId();
    Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam(MODEL));
    // The item check returns an int. A result of 0 by itself does not block the open: it is
    // cancelled only when the user also lacks root-member permission on the model.
    int is = checkItemPermission(userId, modelId,
        AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId(),
        e.getFormShowParameter().getFormId(), "47150e89000000ac");
    if (is == 0) {
      if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("您没有委托组织维护的查看权限！",
            "BailOrgQueryFormPlugin_8", "epm-eb-formplugin"));
      }
    }
  }

  @Override
  public void initialize() {
    super.initialize();
    // The tree entry grid gets a cell click listener here; registerListener additionally adds a
    // row click listener, which is what drives entryRowClick.
    TreeEntryGrid memberTree = this.getControl(ENTITY_TREE_ENTRY);
    memberTree.addCellClickListener(this);
  }

  /**
   * 监听事件
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit model = this.getControl(MODEL);
    model.addBeforeF7SelectListener(this);
    model.addAfterF7SelectListener(this);
    // Toolbar clicks arrive in beforeItemClick and itemClick; the previous and next search buttons
    // arrive in click.
    addItemClickListeners("toolbarap", "advcontoolbarap", "advcontoolbarap1");
    addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
    addOrgViewTreeSearchListener();
    addTreeNodeClickListener(this, ORG_VIEW_TREE);
    EntryGrid entityTreeEntry = this.getControl(ENTITY_TREE_ENTRY);
    entityTreeEntry.addRowClickListener(this);
  }

  private void addOrgViewTreeSearchListener() {
    Search search = this.getView().getControl(SEARCH);
    search.addEnterListener(event -> {
      if (event.getText() == null || "".equals(event.getText())) {
        this.getView().showTipNotification(
            ResManager.loadKDString("请输入名称后按回车键。", "BailOrgFormPlugin_1", "epm-eb-formplugin"));
      } else {
        // The typed text is lowercased and trimmed, then searched against the cached view tree.
        // Afterwards treeNodeClick is called for the focused node so the member entry follows the
        // search hit.
        TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(),
            this.getPageCache(),
            new TreeSearchUtil.TreeSearchParam(ORG_VIEW_TREE, CACHE_ORG_VIEW_TREE));
        TreeView viewTree = this.getControl(ORG_VIEW_TREE);
        this.treeNodeClick(new TreeNodeEvent(viewTree, null, viewTree
            .getTreeState().getFocusNodeId()));
      }
    });
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // initModel must come first, because loadPageData reads getModelId, which prefers the
    // page-cache value that initModel writes.
    initModel();
    loadPageData();
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // For EB models the left panel holding the view tree is hidden, but loadPageData has still
    // built the tree and loaded the first view's members.
    if (AdjustUtil.isEBModel(getModelId())) {
      SplitContainer control = this.getControl("splitcontainerap");
      control.hidePanel(SplitDirection.left, true);
    }
  }

  /**
   * 加载所有委托的数据，每次加载数据的时候，都刷新一遍加载一次。
   */
  private void initCacheAllEntityBailOrgRelation() {
    // Replaces the whole cached map with the saved relations of the model, which drops any unsaved
    // page edits.
    Map<String, BailOrgRelation> modelBailOrgRelation = bailOrgService.getModelBailOrgRelation(
        getModelId(), null);
    cacheEntityBailOrgRelation(modelBailOrgRelation);
  }

  private void initModel() {
    Long modelId = getModelId();
    // Caching the id makes getModelId return it ahead of the field value and the form parameter.
    this.getPageCache().put(MODEL, String.valueOf(modelId));
    this.getModel().setValue(MODEL, modelId);
  }

  /**
   * 加载数据
   */
  private void loadPageData() {
    // All three caches are dropped before the empty-model check, so switching to a model without
    // an id leaves no relations or trees from the previous model.
    getPageCache().remove(CACHE_ENTITY_BAIL_ORG);
    getPageCache().remove(CACHE_ORG_VIEW_TREE);
    getPageCache().remove(CACHE_ORG_TREE);

    if (IDUtils.isEmptyLong(getModelId())) {
      return;
    }

    initCacheAllEntityBailOrgRelation();
    loadOrgViewTree();
    // Freshly loaded data matches the database, so the unsaved-changes flag is cleared.
    setDataChanged(false);

  }

  private void loadOrgViewTree() {
    IModelCacheHelper modelCache = this.getModelCache();
    Long modelId = modelCache.getModelobj().getId();
    Dimension dimension = modelCache.getDimension("Entity");

    // Only these columns are read for each view; buildTree uses id, name and number.
    String selectFields = "id,number,name,parent,dseq";
    List<DynamicObject> dimensionViews = DimensionServiceHelper.queryAllView(modelId,
        dimension.getId(), selectFields);
    // A synthetic root with id "root" groups all views and is marked disabled.
    TreeNode root = new TreeNode("", "root",
        ResManager.loadKDString("组织视图", "BailOrgFormPlugin_2", "epm-eb-formplugin"));
    root.setDisabled(true);

    buildTree(dimensionViews, root);
    // The tree is cached before it is pushed to the control, because treeNodeClick below resolves
    // the focused node through this cached copy.
    putTreeNodeToCache(root, true);

    TreeView orgViewTree = this.getControl(ORG_VIEW_TREE);
    orgViewTree.deleteAllNodes();
    orgViewTree.addNode(root);
    orgViewTree.expand("root");
    List<TreeNode> children = root.getChildren();
    // With at least one view, the first view is focused and its members are loaded at once;
    // otherwise the root itself is focused and clicked.
    if (CollectionUtils.isNotEmpty(children)) {
      TreeNode firstChildNode = children.get(0);
      orgViewTree.focusNode(firstChildNode);
      treeNodeClick(
          new TreeNodeEvent(orgViewTree, "root",
              firstChildNode.getId()));
    } else {
      orgViewTree.focusNode(root);
      treeNodeClick(
          new TreeNodeEvent(orgViewTree, "root", root.getId()));
    }
  }

  /**
   * Builds a flat, one-level tree: each view becomes a direct child of the root, with parent id
   * "0", its number stored as the long number (which export and getCueSelOrgViewId read as the
   * view number), and shown expanded.
   */
  private void buildTree(List<DynamicObject> dimensionViews, TreeNode root) {
    for (DynamicObject object : dimensionViews) {
      String id = object.getString("id");
      TreeNode child = new TreeNode("0", id, object.getString("name"));
      child.setLongNumber(object.getString("number"));
      child.setIsOpened(true);
      root.addChild(child);
    }
  }

  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    // Only clicks on the view tree reload members; events from other sources are ignored.
    Control source = (Control) evt.getSource();
    String sourceKey = source.getKey();
    if (ORG_VIEW_TREE.equals(sourceKey)) {
      loadOrgTreeEntry();
    }
  }

  /**
   * 加载当前组织视图下的预算组织树分录
   */
  private void loadOrgTreeEntry() {
    // Forgets the remembered entity row so that rows from the previous view are not reselected
    // after expanding nodes in the new one.
    this.getPageCache().remove("curSelRowEntityNumber");
    TreeNode curSelViewNode = getCurSelViewNode();
    if (curSelViewNode == null) {
      return;
    }
    Long viewId = IDUtils.toLong(curSelViewNode.getId());
    // Builds the complete member tree of the view and caches it. The grid starts with just the
    // root row, and loadCurEntityChildRows adds children from this cache.
    TreeNode orgTree = bailOrgService.buildEntityMemberTree(getModelId(), viewId,
        curSelViewNode.getLongNumber(), true, null);

    putTreeNodeToCache(orgTree, false);
    this.getModel().deleteEntryData(ENTITY_TREE_ENTRY);
    this.getModel().deleteEntryData(BAIL_ORG_ENTRY);

    // A root with no long number or text means the view has no members, so both entries stay
    // empty.
    if (StringUtils.isEmpty(orgTree.getLongNumber()) || StringUtils.isEmpty(orgTree.getText())) {
      // 如果模型的成员也没有，就不构建树
      return;
    }

    // The root member becomes row 0 of the tree entry, which is why its children are loaded and
    // expanded with row key 0.
    int newEntryRow = this.getModel().createNewEntryRow(ENTITY_TREE_ENTRY);
    DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTITY_TREE_ENTRY, newEntryRow);
    fillEntityTreeEntry(orgTree, rowEntity);
    if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(orgTree.getChildren())) {
      this.getView().updateView(ENTITY_TREE_ENTRY);
    } else {
      TreeEntryGrid entryGrid = this.getControl(ENTITY_TREE_ENTRY);
      if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(orgTree.getChildren())) {
        // 展开根节点
        loadCurEntityChildRows(0);
        entryGrid.expandOne(0);
      }
    }
  }

  /**
   * isgroupnode is set only for nodes with children; leaf rows keep the field's default value.
   */
  private void fillEntityTreeEntry(TreeNode treeNode, DynamicObject rowEntity) {
    rowEntity.set("entityid", treeNode.getId());
    rowEntity.set("entitynumber", treeNode.getLongNumber());
    rowEntity.set("entityname", treeNode.getText());
    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(treeNode.getChildren())) {
      rowEntity.set("isgroupnode", true);
    }
  }

  /**
   * 异步加载子节点
   */
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent evt) {
    // 当前点击行
    int rowKey = evt.getRowKey();
    // The row key of the expanded row identifies which node's children to insert.
    loadCurEntityChildRows(rowKey);
  }

  /**
   * Finds the node for the expanded row by matching the row's entityid column against the cached
   * member tree, then inserts one grid row per child beneath it.
   */
  private void loadCurEntityChildRows(int rowKey) {
    // 加载当前节点行所有子节点
    TreeNode treeNode = getTreeNodeFromCache(false);

    String entityId = (String) this.getModel().getValue("entityid", rowKey);
    TreeNode curEntityNode = treeNode.getTreeNode(entityId, 20);
    // No match in the cached tree leaves the grid unchanged.
    if (curEntityNode == null) {
      return;
    }
    List<TreeNode> children = curEntityNode.getChildren();
    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(children)) {
      // The child rows are created and filled between beginInit and endInit, and the grid is
      // refreshed once afterwards.
      this.getModel().beginInit();
      // Rows are inserted under the parent row key, and the returned indexes follow the order of
      // children; expanding row 0 with 3 children gives 3 indexes filled in that same order.
      int[] index = this.getModel()
          .batchInsertEntryRow(ENTITY_TREE_ENTRY, rowKey, children.size());
      int i = 0;
      for (TreeNode child : children) {
        DynamicObject rowEntity = this.getModel()
            .getEntryRowEntity(ENTITY_TREE_ENTRY, index[i]);
        fillEntityTreeEntry(child, rowEntity);
        i++;
      }
      this.getModel().endInit();
      this.getView().updateView(ENTITY_TREE_ENTRY);
    }
    // 展开节点后选中之前选中的行
    TreeEntryGrid entryGrid = this.getControl(ENTITY_TREE_ENTRY);
    // After an expand, the row whose entity number was cached in entryRowClick is selected again.
    // seq is 1-based and selectRows is 0-based, so seq 3 selects row 2, and only the first
    // matching row is selected.
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_TREE_ENTRY);
    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(entryEntity)) {
      String cacheSelRowEntityNumber = getCacheSelRowEntityNumber();
      for (DynamicObject object : entryEntity) {
        if (StringUtils.equals(object.getString("entitynumber"), cacheSelRowEntityNumber)) {
          entryGrid.selectRows(object.getInt("seq") - 1);
          break;
        }
      }
    }
  }

  /**
   * 切换预算组织行
   */
  @Override
  public void entryRowClick(RowClickEvent evt) {
    Control control = (Control) evt.getSource();
    String controlKey = control.getKey();
    // Only rows of the member tree entry load delegates. The selected number is cached first so
    // that later expansions can reselect this row.
    if (controlKey.equals(ENTITY_TREE_ENTRY)) {
      cacheCurSelRowEntityNumber();
      loadCurEntityBailOrg();
    }
  }

  private void cacheCurSelRowEntityNumber() {
    // Stores null when the grid does not have exactly one selected row.
    getPageCache().put("curSelRowEntityNumber", getCurSelEntityNumber());
  }

  private String getCacheSelRowEntityNumber() {
    return getPageCache().get("curSelRowEntityNumber");
  }

  /**
   * Rebuilds the delegate entry for the selected member from the cached map. Rows follow the
   * relation's stored order, and only the org whose id equals the default id gets the default
   * flag. With no selection or no relation, the entry is left empty.
   */
  private void loadCurEntityBailOrg() {
    BailOrgRelation bailOrgRelation = this.getCurEntityBailOrgRelation();
    this.getModel().beginInit();
    // 先删除所有行
    this.getModel().deleteEntryData(BAIL_ORG_ENTRY);

    if (bailOrgRelation != null && bailOrgRelation.getBailOrgSize() > 0) {
      int[] index = getModel()
          .batchCreateNewEntryRow(BAIL_ORG_ENTRY, bailOrgRelation.getBailOrgSize());
      int i = 0;
      List<SimpleObject> bailOrgs = bailOrgRelation.getBailOrgs();
      Long defaultBailId = bailOrgRelation.getDefaultBailId();
      for (SimpleObject bailOrg : bailOrgs) {
        DynamicObject rowEntry = this.getModel().getEntryRowEntity(BAIL_ORG_ENTRY, index[i]);
        rowEntry.set("bailorgid", bailOrg.getId());
        rowEntry.set("orgnumber", bailOrg.getNumber());
        rowEntry.set("orgname", bailOrg.getName());
        if (bailOrg.getId().equals(defaultBailId)) {
          rowEntry.set("default", true);
        }
        i++;
      }
    }
    this.getModel().endInit();
    this.getView().updateView(BAIL_ORG_ENTRY);
  }

  /**
   * 退出前判断数据是否修改过
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    String itemKey = evt.getItemKey();
    // Exit is intercepted only when there are unsaved edits; otherwise the click proceeds without
    // a prompt.
    if (BTN_EXIT.equals(itemKey) && getDataChanged()) {
      evt.setCancel(true);
      checkBeforeExit();
    }
  }

  private void checkBeforeExit() {
    String msg = ResManager.loadKDString("内容已更改，是否不保存并退出？若不保存，将丢失这些更改。",
        "BailOrgFormPlugin_13", "epm-eb-formplugin");
    Map<Integer, String> btnNames = new HashMap<>(2);
    String cancel = ResManager.loadKDString("返回编辑", "BailOrgFormPlugin_17", "epm-eb-formplugin");
    String sure = ResManager.loadKDString("直接退出", "BailOrgFormPlugin_18", "epm-eb-formplugin");
    // Button key 2 gets the return-to-editing caption and key 6 the exit caption;
    // beforeExitConfirmBack closes the view only on MessageBoxResult.Yes.
    btnNames.put(2, cancel);
    btnNames.put(6, sure);
    this.getView()
        .showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener(BEFORE_EXIT_BACK),
            btnNames);
  }

  /**
   * Returns true when saving must stop. A null or empty map passes, so saveData then saves an
   * empty map.
   */
  private boolean checkBeforeSave(Long modelId,
      Map<String, BailOrgRelation> allEntityBailOrgRelation) {
    if (allEntityBailOrgRelation == null || allEntityBailOrgRelation.size() == 0) {
      return false;
    }

    String msg = checkMoreToMore(modelId, allEntityBailOrgRelation);
    if (StringUtils.isNotEmpty(msg)) {
      this.getView().showErrorNotification(msg);
      return true;
    }
    return false;
  }

  /**
   * 预算组织和行政组织存在多对多关系，返回错误信息
   *
   */
  public String checkMoreToMore(Long modelId,
      Map<String, BailOrgRelation> allEntityBailOrgRelation) {
    // Adds one edge from each entity number to each of its delegate admin org ids.
    // isExistMoreToMore returns an offending edge or null, and only that one edge is reported.
    GraphHouse<String, Long> graphHouse = new GraphHouse<>();
    for (Map.Entry<String, BailOrgRelation> entry : allEntityBailOrgRelation.entrySet()) {
      BailOrgRelation bailOrgRelation = entry.getValue();
      for (SimpleObject bailOrg : bailOrgRelation.getBailOrgs()) {
        graphHouse.addLine(bailOrgRelation.getEntityNumber(), bailOrg.getId());
      }
    }
    ForwardLine<String, Long> forwardLine = graphHouse.isExistMoreToMore();
    if (forwardLine != null) {

      Object entityNumber = forwardLine.getSource();
      // Names are looked up only for the reported pair; when a record is not found, the message
      // shows the raw entity number or org id instead.
      DynamicObject entityObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "name",
              new QFilter(MODEL, "=", modelId).and("number", "=", entityNumber).toArray());

      Object adminOrgId = forwardLine.getTarget();
      DynamicObject orgObject = QueryServiceHelper.queryOne("bos_adminorg", "name",
              new QFilter("id", "=", adminOrgId).toArray());

      Object entityName = entityObject != null ? entityObject.getString("name") : entityNumber;
      Object orgName = orgObject != null ? orgObject.getString("name") : adminOrgId;

      return ResManager.loadResFormat("预算组织“%1”和行政组织“%2”同时存在多个委托关系，请修改。", "", "",
          entityName, orgName);
    } else {
      return "";
    }
  }

  /**
   * 工具栏
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    // Exit is not handled here but in beforeItemClick, and unknown keys are ignored.
    switch (itemKey) {
      case BTN_SAVE:
        saveData();
        break;
      case BTN_QUERY:
        queryBailInfo();
        break;
      case BTN_IMPORT:
        importData();
        break;
      case BTN_EXPORT:
        exportData();
        break;
      case BTN_ADD_ROW:
        addBailOrgClick();
        break;
      case BTN_BAIL_BY_NUMBER:
        autoBailByNumber();
        break;
      default:
        break;
    }
  }

  /**
   * Opens the query page in a new main tab, passing the model id and the dimension-view id of the
   * focused view (0 when none resolves).
   */
  private void queryBailInfo() {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("eb_bailorg_query");
    showParameter.setCustomParam(MODEL, getModelId());
    showParameter.setCustomParam("orgview", getCueSelOrgViewId());
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(showParameter);
  }

  /**
   * Resolves the focused view's number to its eb_dimensionview id within the model, and returns 0
   * when nothing is focused or no row matches.
   */
  private Long getCueSelOrgViewId() {
    TreeNode orgViewNode = getCurSelViewNode();
    if (orgViewNode == null) {
      return 0L;
    }
    DynamicObject query = QueryServiceHelper.queryOne("eb_dimensionview", "id",
            new QFilter(MODEL, "=", getModelId()).and("number", "=", orgViewNode.getLongNumber()).toArray());
    if (query != null) {
      return query.getLong("id");
    } else {
      return 0L;
    }
  }

  /**
   * The focus node id is looked up in the cached view tree. The result is null when the id is not
   * found, and the cache lookup throws if the cache has expired.
   */
  private TreeNode getCurSelViewNode() {
    TreeView control = this.getControl(ORG_VIEW_TREE);
    String focusNodeId = control.getTreeState().getFocusNodeId();

    TreeNode treeNodeFromCache = getTreeNodeFromCache(true);
    return treeNodeFromCache.getTreeNode(focusNodeId, 20);
  }

  /**
   * 导入
   */
  private void importData() {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("epm_import");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCustomParam(MODEL, getModelId());

    showParameter.setCaption(ResManager.loadKDString("委托组织导入", "BailOrgFormPlugin_4", "epm-eb-formplugin"));
    FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
    // The plugins of the fetched epm_import config are cleared, so only the custom
    // BailOrgImportFormPlugin added below runs on the import form; its result comes back through
    // BAIL_ORG_IMPORT_CALL_BACK.
    formConfig.getPlugins().clear();
    showParameter.setFormConfig(formConfig);

    showParameter.addCustPlugin("kd.epm.eb.formplugin.bailorg.BailOrgImportFormPlugin");

    CloseCallBack callBack = new CloseCallBack(this, BAIL_ORG_IMPORT_CALL_BACK);
    showParameter.setCloseCallBack(callBack);
    this.getView().showForm(showParameter);
  }

  /**
   * 导出
   */
  private void exportData() {
    // Exports the relations saved in the database for the whole model, not the unsaved page copy,
    // limited to the members of the focused view.
    Long modelId = getModelId();
    boolean ebModel = ModelUtil.isEbModel(modelId);

    // 获取体系下已保存的全部委托关系
    Map<String, BailOrgRelation> allEntityBailOrgRelation = bailOrgService.getModelBailOrgRelation(
        modelId, null);
    TreeNode curOrgViewNode = getCurSelViewNode();
    if (curOrgViewNode == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择组织视图。", "BailOrgFormPlugin_5", "epm-eb-formplugin"));
      return;
    }
    long viewId = 0L;
    try {
      // A non-numeric node id, such as that of the synthetic root, leaves viewId at 0.
      viewId = Long.parseLong(curOrgViewNode.getId());
    } catch (Exception ignored) {
    }
    String orgViewNumber = curOrgViewNode.getLongNumber();
    String orgViewName = curOrgViewNode.getText();
    DynamicObjectCollection viewEntityMembers = bailOrgService.getEntityMemberObjects(modelId,
        "id,number,name", viewId, orgViewNumber, true, null);

    // EB models use a four-column template; other models use a template that also carries the view
    // number and name.
    BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(
        ebModel ? "bailorg/bailOrgRelationEb.xlsx" : "bailorg/bailOrgRelation.xlsx");

    bailOrgUtil.modifyTitleRow(excelWriter, false, ebModel);

    // 因为要去掉Entity的根成员，所以查询根成员出来
    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
    // The root member of the view is fetched only so that handleExportData can skip its row.
    Member rootMember = orCreate.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);

    handleExportData(excelWriter, allEntityBailOrgRelation, viewEntityMembers, orgViewNumber,
        orgViewName, rootMember, ebModel);

    // Only non-EB models get the extra sheet describing organization views.
    if (!ebModel) {
      bailOrgUtil.addOrgViewInfoSheet(excelWriter, modelId);
    }

    // 写日志
    MultiLangEnumBridge opName = new MultiLangEnumBridge("导出委托组织", "BailOrgFormPlugin_25", "epm-eb-formplugin");
    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导出委托组织成功。", "BailOrgFormPlugin_26", "epm-eb-formplugin");
    writeLog(null, "export", opName, opDesc, null);

    // The current date in yyyyMMdd form is appended to the file name, and the file is sent to the
    // client as a download action.
    String fileName = ResManager.loadResFormat("委托关系导出数据%1.xlsx", "BailOrgFormPlugin_6",
        "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
    String url = excelWriter.getDownloadUrl(fileName);
    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
    clientViewProxy.addAction("download", url);
  }

  private void handleExportData(BgExcelWriter excelWriter,
      Map<String, BailOrgRelation> allEntityBailOrgRelation,
      DynamicObjectCollection viewEntityMembers, String viewNumber, String viewName,
      Member rootMember, boolean isEbModel) {

    // Data rows are written starting at position (4, 0) of the template sheet, one per view
    // member.
    excelWriter.setStarPosition(4, 0);
    CellStyle cellStyle = excelWriter.getWorkbook().createCellStyle();
    DataFormat format = excelWriter.getWorkbook().createDataFormat();
    cellStyle.setDataFormat(format.getFormat("@"));

    for (DynamicObject object : viewEntityMembers) {
      // 去掉根成员
      String entityNumber = object.getString("number");
      // Skips the view's root member, which cannot be delegated.
      if (rootMember != null && StringUtils.equals(rootMember.getNumber(), entityNumber)) {
        continue;
      }
      String entityName = object.getString("name");
      BailOrgRelation bailOrgRelation = allEntityBailOrgRelation.get(entityNumber);

      // Members without a relation still get a row, with empty strings in the delegate number and
      // name columns.
      if (isEbModel) {
        excelWriter.createRow(
            new Object[] { entityNumber, entityName,
                bailOrgRelation != null ? bailOrgRelation.getBailOrgNumbers() : "",
                bailOrgRelation != null ? bailOrgRelation.getBailOrgNames() : "" });
        continue;
      }
      excelWriter.createRow(
          new Object[] { viewNumber, viewName, entityNumber, entityName,
              bailOrgRelation != null ? bailOrgRelation.getBailOrgNumbers() : "",
              bailOrgRelation != null ? bailOrgRelation.getBailOrgNames() : "" });
    }
  }

  /**
   * 保存，保存所有预算组织的委托行政组织
   */
  private boolean saveData() {
    // Saves the cached map for every entity, not just the selected one, so all edits made in this
    // session are written together.
    Long modelId = getModelId();
    Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
    if (checkBeforeSave(modelId, allEntityBailOrgRelation)) {

      return false;
    }

    // The save runs in a new transaction. On any exception it is marked for rollback, the error is
    // logged, and a KDBizException is thrown, so the log entry, success message and flag reset
    // below never run.
    try (TXHandle tx = TX.requiresNew()) {
      try {
        bailOrgService.saveBailOrgRelation(modelId, allEntityBailOrgRelation);
      } catch (Exception e) {
        tx.markRollback();
        log.error("saveBailOrgRelation error ： " + e);
        throw new KDBizException(
            ResManager.loadKDString("保存失败。", "BailOrgFormPlugin_7", "epm-eb-formplugin"));
      }
    }
    // 写日志
    MultiLangEnumBridge opName = new MultiLangEnumBridge("保存委托组织", "BailOrgFormPlugin_23", "epm-eb-formplugin");
    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("委托组织保存成功。", "BailOrgFormPlugin_24", "epm-eb-formplugin");
    writeLog(null, "save", opName, opDesc, null);

    this.getView().showSuccessNotification(
        ResManager.loadKDString("保存成功。", "BailOrgFormPlugin_8", "epm-eb-formplugin"));
    setDataChanged(false);

    return true;
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String sourceKey = source.getKey();
    switch (sourceKey) {
      case SEARCH_BEFORE:
      case SEARCH_NEXT:
        // Both buttons step through the matches of the last search in the cached view tree,
        // backwards for SEARCH_BEFORE and forwards otherwise. The member entry is then reloaded
        // for the newly focused view.
        TreeSearchUtil.SearchBtnStatus searchBtnStatus =
                SEARCH_BEFORE.equals(sourceKey) ? TreeSearchUtil.SearchBtnStatus.LEFT : TreeSearchUtil.SearchBtnStatus.RIGHT;
        TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                new TreeSearchUtil.TreeSearchParam(ORG_VIEW_TREE, CACHE_ORG_VIEW_TREE, searchBtnStatus));
        TreeView viewTree = this.getControl(ORG_VIEW_TREE);
        this.treeNodeClick(new TreeNodeEvent(viewTree, null, viewTree
                .getTreeState().getFocusNodeId()));
        break;
      default:
        break;
    }
  }

  /**
   * 当前组织维护的预算组织与行政组织编码一致，则自动为其增加委托关系；并获取所有预算组织对应的行政组织编码，查表bos_adminorg得到行政组织Id，更新委托组织数据。
   */
  private void autoBailByNumber() {
    Long modelId = getModelId();
    if (IDUtils.isEmptyLong(modelId)) {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString("请先选择体系。", "BailOrgFormPlugin_9", "epm-eb-formplugin"));
      return;
    }

    // A focused view is required, but the matching below uses the model's base-view members
    // regardless of which view is focused.
    TreeNode curSelViewNode = getCurSelViewNode();
    if (curSelViewNode == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择组织视图。", "BailOrgFormPlugin_5", "epm-eb-formplugin"));
      return;
    }

    // 查询出模型基础视图下所有的成员编码
    List<String> entityNumbers = bailOrgService.getBaseViewEntityMemberContainAnalyse(modelId, true, null);

    // 查询成员编码对应的基础视图成员Id
    Map<String, Long> numberToIdMap = bailOrgService.getEntityBaseViewMemberId(modelId,
        entityNumbers);

    // 查询与成员编码相同的行政组织
    Map<String, SimpleObject> adminOrgInfoMap = bailOrgService.getAdminOrgInfoMap(entityNumbers);

    List<String> autoBailEntities = new ArrayList<>(16);
    // 获取页面中当前的委托关系，已委托的不覆盖
    Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
    for (Map.Entry<String, SimpleObject> entry : adminOrgInfoMap.entrySet()) {
      String entityNumber = entry.getKey();
      // 当前页面未被委托才能自动委托
      if (allEntityBailOrgRelation.containsKey(entityNumber)) {
        continue;
      }

      SimpleObject adminOrg = entry.getValue();
      BailOrgRelation bailOrgRelation = new BailOrgRelation();
      // The entity id comes from the base-view lookup and is null when the number is missing
      // there. The matched admin org becomes the only delegate and also the default.
      bailOrgRelation.setEntityId(numberToIdMap.get(entityNumber));
      bailOrgRelation.setEntityNumber(entityNumber);
      bailOrgRelation.addBailOrg(entry.getValue());
      bailOrgRelation.setDefaultBailId(adminOrg.getId());
      // 更新委托组织数据
      allEntityBailOrgRelation.put(entityNumber, bailOrgRelation);
      autoBailEntities.add(entityNumber);
    }

    // The map is written back even when nothing was added, which leaves it unchanged in that case.
    cacheEntityBailOrgRelation(allEntityBailOrgRelation);

    if (autoBailEntities.size() > 0) {
      this.getView().showMessage(ResManager.loadResFormat("按编码自动委托组织成功，已按编码自动委托“%1”个预算组织“%2”。",
          "BailOrgFormPlugin_10", "epm-eb-formplugin", autoBailEntities.size(),
          SerializationUtils.toJsonString(autoBailEntities)));
      // The selected member's delegate entry is refreshed, and the changed flag is set only when
      // at least one entity was added.
      loadCurEntityBailOrg();
      setDataChanged(true);
      log.info("autoBailByNumber :" + SerializationUtils.toJsonString(autoBailEntities));
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("当前体系没有可以按编码自动委托的预算组织。",
          "BailOrgFormPlugin_11", "epm-eb-formplugin"));
    }

  }

  /**
   * 为当前选中的预算组织选择委托行政组织，根成员不可委托。
   */
  private void addBailOrgClick() {
    String curSelEntityNumber = getCurSelEntityNumber();
    // Delegation requires exactly one selected row that is not the root member of the focused
    // view; when the root cannot be resolved, the tip is shown as well.
    Member rootMember = getIModelCacheHelper().getRootMember("Entity", getCueSelOrgViewId());
    if (curSelEntityNumber == null || rootMember == null || StringUtils.equals(curSelEntityNumber, rootMember.getNumber())) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择委托预算组织。", "BailOrgFormPlugin_12", "epm-eb-formplugin"));
      return;
    }

    // Opens the admin org list with multiple selection. Orgs already delegated are preselected,
    // and the choice returns through BAIL_ORG_SEL_CALL_BACK.
    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_adminorg", true);
    BailOrgRelation bailOrgRelation = getCurEntityBailOrgRelation();
    if (bailOrgRelation != null
        && kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(bailOrgRelation.getBailOrgIds())) {
      // 默认选中已委托的行政组织
      listShowParameter.setSelectedRows(bailOrgRelation.getBailOrgIds().toArray());
    }

    listShowParameter.setCloseCallBack(new CloseCallBack(this, BAIL_ORG_SEL_CALL_BACK));
    this.getView().showForm(listShowParameter);
  }


  /**
   * The whole map is reserialized on every write. Readers get a freshly deserialized copy, so
   * changes count only once they are passed back through here.
   */
  private void cacheEntityBailOrgRelation(Map<String, BailOrgRelation> allEntityBailOrgRelation) {
    getPageCache().put(CACHE_ENTITY_BAIL_ORG, SerializationUtils.serializeToBase64(allEntityBailOrgRelation));
  }

  /**
   * 从缓存中获取当前选中数据行的委托组织
   */
  private BailOrgRelation getCurEntityBailOrgRelation() {
    String entityNumber = getCurSelEntityNumber();
    if (entityNumber == null) {
      return null;
    }
    Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();

    return allEntityBailOrgRelation.get(entityNumber);
  }

  /**
   * Exactly one selected row is required. The number is then read without a row index, so it comes
   * from the model's current entry row rather than from the selection array.
   */
  private String getCurSelEntityNumber() {
    TreeEntryGrid entryGrid = this.getControl(ENTITY_TREE_ENTRY);
    int[] selectRows = entryGrid.getSelectRows();
    if (selectRows == null || selectRows.length != 1) {
      return null;
    }

    return (String) this.getModel().getValue("entitynumber");
  }

  /**
   * A missing cache yields a new, empty, mutable map, so callers can add to it and cache it.
   */
  private Map<String, BailOrgRelation> getAllEntityBailOrgRelation() {
    String cache = getPageCache().get(CACHE_ENTITY_BAIL_ORG);
    if (cache != null) {
      return (Map<String, BailOrgRelation>) SerializationUtils.deSerializeFromBase64(cache);
    }
    return new HashMap<>(0);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    String actionId = evt.getActionId();
    // The selection callback runs only when the list returned data. The import callback checks for
    // null itself.
    if (BAIL_ORG_SEL_CALL_BACK.equals(actionId) && evt.getReturnData() != null) {
      bailOrgSelCallBack(evt);
    } else if (BAIL_ORG_IMPORT_CALL_BACK.equals(actionId)) {
      bailOrgImportCallBack(evt);
    }
  }

  private void bailOrgImportCallBack(ClosedCallBackEvent evt) {
    Object returnData = evt.getReturnData();
         if (returnData == null) {
            return;
         }
    // The import form returns a Base64-serialized map carrying the merge mode under
    // "isAddAndUpdate" and the imported relations under "bailOrgRelation".
    Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData.toString());

    Boolean isAddAndUpdate = (Boolean) dataMap.get("isAddAndUpdate");
    Map<String, BailOrgRelation> bailOrgRelationMap = (Map<String, BailOrgRelation>) dataMap.get("bailOrgRelation");

    Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
         // Add-and-update lets imported entries replace the page copy; otherwise only entities not
         // yet present are added. Example: with A in the page and A and B imported, the first mode
         // replaces A and adds B, while the second adds only B.
         if (isAddAndUpdate) {
            allEntityBailOrgRelation.putAll(bailOrgRelationMap);
         } else {
            for (Map.Entry<String, BailOrgRelation> entry : bailOrgRelationMap.entrySet()) {
              String entityNumber = entry.getKey();
              BailOrgRelation bailOrgRelation = entry.getValue();
              if (allEntityBailOrgRelation.containsKey(entityNumber)) {
                continue;
              }
              allEntityBailOrgRelation.put(entityNumber, bailOrgRelation);
            }
         }

    // The changed flag is set and the success tip shown even when every imported entity was
    // skipped.
    setDataChanged(true);
    this.getView()
        .showSuccessNotification(
            ResManager.loadKDString("导入成功，请查看并保存。", "BailOrgFormPlugin_19", "epm-eb-formplugin"));
    log.info("bailOrgImport:" + SerializationUtils.toJsonString(bailOrgRelationMap));
    cacheEntityBailOrgRelation(allEntityBailOrgRelation);
    loadCurEntityBailOrg();
  }

  private void bailOrgSelCallBack(ClosedCallBackEvent evt) {
        // Replaces the selected member's delegate rows with the returned list selection, then
        // writes the result back into the cached map. An empty selection leaves no rows, which
        // removes the member from the map.
        String curSelEntityNumber = getCurSelEntityNumber();
    if (curSelEntityNumber == null) {
           return;
         }
    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
    this.getModel().beginInit();
    this.getModel().deleteEntryData(BAIL_ORG_ENTRY);

    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(returnData)) {

      // Example: 1200 selected orgs keep the first 1000, and a tip reports the cap.
      if (returnData.size() > MAX_COUNT_BAIL_ORG) {
        ListSelectedRowCollection billListSelectedRowCollection = new ListSelectedRowCollection();
        billListSelectedRowCollection.addAll(returnData.subList(0, MAX_COUNT_BAIL_ORG));
        returnData = billListSelectedRowCollection;
        this.getView().showTipNotification(ResManager.loadResFormat("受托行政组织最多选择%1个，将只取前%2个。",
            "BailOrgFormPlugin_22", "epm-eb-formplugin", MAX_COUNT_BAIL_ORG, MAX_COUNT_BAIL_ORG));
      }

      int[] index = this.getModel()
          .batchCreateNewEntryRow(BAIL_ORG_ENTRY, returnData.size());
      int i = 0;
      Map<Long, DynamicObject> bailOrgIdToRowObject = new HashMap<>(returnData.size());
      for (ListSelectedRow returnDatum : returnData) {
        DynamicObject rowEntity = this.getModel()
            .getEntryRowEntity(BAIL_ORG_ENTRY, index[i]);
        // bailorgid is stored as a string, while the lookup map is keyed by Long, so it can be
        // matched against the Long default id of the previous relation.
        rowEntity.set("bailorgid", String.valueOf(returnDatum.getPrimaryKeyValue()));
        rowEntity.set("orgnumber", returnDatum.getNumber());
        rowEntity.set("orgname", returnDatum.getName());
        bailOrgIdToRowObject.put(IDUtils.toLong(returnDatum.getPrimaryKeyValue()), rowEntity);
        i++;
      }

      // 尝试默认关联上次的默认组织，如果上次的默认组织删除掉才默认第一条
      DynamicObject rowEntity;
      // The previous relation is read from the cache, which cacheCurEntityBailRelation has not yet
      // rewritten. This is why the old default can be carried over when it is still among the
      // selected orgs.
      BailOrgRelation curEntityBailOrgRelation = this.getCurEntityBailOrgRelation();

      if (curEntityBailOrgRelation != null
          && bailOrgIdToRowObject.containsKey(curEntityBailOrgRelation.getDefaultBailId())) {
        rowEntity = bailOrgIdToRowObject.get(curEntityBailOrgRelation.getDefaultBailId());
      } else {
        // 如果是之前的默认组织被删除掉，或者原来没有关联组织，就默认选中第一个
        rowEntity = this.getModel()
            .getEntryRowEntity(BAIL_ORG_ENTRY, index[0]);
      }
      rowEntity.set("default", true);
    }
    this.getModel().endInit();
    this.getView().updateView(BAIL_ORG_ENTRY);

    setDataChanged(true);
    cacheCurEntityBailRelation();
  }

  /**
   * Rebuilds the selected member's relation from the delegate entry rows and replaces it in the
   * cached map. The entity id comes from the base view, and if several rows are flagged default,
   * the last one wins.
   */
  private void cacheCurEntityBailRelation() {
    String curSelEntityNumber = getCurSelEntityNumber();
    if (curSelEntityNumber == null) {
      return;
    }
    Map<String, Long> numberToIdMap = bailOrgService.getEntityBaseViewMemberId(getModelId(),
        Sets.newHashSet(curSelEntityNumber));

    Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
    DynamicObjectCollection bailObjects = this.getModel().getEntryEntity(BAIL_ORG_ENTRY);
    if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(bailObjects)) {
      // 如果该预算组织委托组织被全部删掉，直接去除
      allEntityBailOrgRelation.remove(curSelEntityNumber);
    } else {
      BailOrgRelation bailOrgRelation = new BailOrgRelation();
      bailOrgRelation.setEntityId(numberToIdMap.get(curSelEntityNumber));
      bailOrgRelation.setEntityNumber(curSelEntityNumber);
      for (DynamicObject bailObject : bailObjects) {
        long bailOrgId = bailObject.getLong("bailorgid");
        bailOrgRelation.addBailOrg(new SimpleObject(bailOrgId, bailObject.getString("orgname"),
            bailObject.getString("orgnumber")));
        if (bailObject.getBoolean("default")) {
          bailOrgRelation.setDefaultBailId(bailOrgId);
        }
      }
      allEntityBailOrgRelation.put(curSelEntityNumber, bailOrgRelation);
    }
    cacheEntityBailOrgRelation(allEntityBailOrgRelation);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String key = e.getProperty().getName();
    if (MODEL.equals(key)) {
      // The model cannot be switched while edits are unsaved, because loadPageData would discard
      // them.
      if (getDataChanged()) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString("当前体系信息未保存，请保存。", "BailOrgFormPlugin_16", "epm-eb-formplugin"));
        e.setCancel(true);
        return;
      }
      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
      if (qFilterList == null) {
        qFilterList = new ArrayList<>();
      }
      // 过滤数据权限
      qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
      showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }
  }

  @Override
  public void afterF7Select(AfterF7SelectEvent event) {
    Control source = (Control) event.getSource();
    String sourceKey = source.getKey();
    if (MODEL.equals(sourceKey)) {
      afterModelF7Sel(event);
    }

  }

  private void afterModelF7Sel(AfterF7SelectEvent event) {
    ListSelectedRowCollection listSelectedRows = event.getListSelectedRowCollection();
    // Takes the typed input value first, and falls back to the first selected list row.
    Long modelId = IDUtils.toLong(event.getInputValue());
    if (IDUtils.isEmptyLong(modelId) && kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(listSelectedRows)) {
      modelId = IDUtils.toLong(listSelectedRows.get(0).getPrimaryKeyValue());
    }

    // No usable id restores the field to the model still returned by getModelId; a valid id is
    // cached, the page reloaded, and the choice remembered as the user's selection.
    if (IDUtils.isEmptyLong(modelId)) {
      this.getModel().setValue(MODEL, getModelId());
    } else {
      this.getPageCache().put(MODEL, String.valueOf(modelId));
      loadPageData();
      UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    String callBackId = event.getCallBackId();
    if (BEFORE_EXIT_BACK.equals(callBackId)) {
      beforeExitConfirmBack(event.getResult());
    }

  }

  private void beforeExitConfirmBack(MessageBoxResult result) {
    if (MessageBoxResult.Yes == result) {
      this.getView().close();
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    if ("default".equals(name)) {
      defaultBailOrgChange(e);
    }
  }

  /**
   * Flag for defaultBailOrgChange. It starts true and is set to false while an uncheck of the
   * default is being reverted. The else branch sets it back to true, so later unchecks of the
   * default are reverted as well.
   */
  private boolean sign = true;

  /**
   * Enforces exactly one default row in the bail org entry. Unchecking the current default is
   * reverted and a tip is shown; the revert itself fires propertyChanged again and lands in
   * the else branch, which clears the other rows. Checking any row likewise clears every other
   * row.
   */
  private void defaultBailOrgChange(PropertyChangedArgs e) {
    // Only the first entry of the change set is examined.
    ChangeData changeData = e.getChangeSet()[0];
    if (sign && Boolean.TRUE.equals(changeData.getOldValue()) && Boolean.FALSE.equals(changeData.getNewValue())) {
      sign = false;
      this.getModel().setValue("default", true, changeData.getRowIndex());
      this.getView().showTipNotification(
          ResManager.loadKDString("预算组织关联的默认委托行政组织仅能选择一个。", "BailOrgFormPlugin_14", "epm-eb-formplugin"));
    } else {
      sign = true;
      // 只能有一行被设为默认
      this.getModel().beginInit();
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BAIL_ORG_ENTRY);
      for (DynamicObject object : entryEntity) {
        // seq is 1-based, so seq 2 maps to row index 1. The row that was just changed is skipped
        // and every other row is cleared.
        int rowIndex = object.getInt("seq") - 1;
        if (rowIndex == changeData.getRowIndex()) {
          continue;
        }
        this.getModel().setValue("default", false, rowIndex);
      }
      this.getModel().endInit();
      this.getView().updateView(BAIL_ORG_ENTRY);
      setDataChanged(true);

      // 修改默认之后缓存一下当前数据委托数据
      cacheCurEntityBailRelation();
    }
  }

  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    EntryProp entryProp = e.getEntryProp();
    if (BAIL_ORG_ENTRY.equals(entryProp.getName())) {
      afterDelBailOrg();
    }
  }

  /**
   * After a delegate row is deleted, row 0 becomes default if no remaining row is. That setValue
   * fires propertyChanged, whose else branch also clears the other rows and caches the relation.
   * When no rows remain, cacheCurEntityBailRelation removes the member from the map.
   */
  private void afterDelBailOrg() {
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BAIL_ORG_ENTRY);
    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(entryEntity)) {
      boolean isExistDefault = false;
      for (DynamicObject object : entryEntity) {
        if (object.getBoolean("default")) {
          isExistDefault = true;
        }
      }

      if (!isExistDefault) {
        this.getModel().setValue("default", true, 0);
      }
    }
    setDataChanged(true);

    cacheCurEntityBailRelation();
  }

  /**
   * Both trees are cached as JSON, unlike the relation map. A missing entry raises a business
   * error asking the user to reopen the page.
   */
  private TreeNode getTreeNodeFromCache(boolean isOrgViewTree) {
    String cache;
    if (isOrgViewTree) {
      cache = getPageCache().get(CACHE_ORG_VIEW_TREE);
    } else {
      cache = getPageCache().get(CACHE_ORG_TREE);
    }
    if (cache == null) {
      throw new KDBizException(ResManager.loadKDString("页面缓存已过期，请重新打开。",
          "BailOrgFormPlugin_15", "epm-eb-formplugin"));
    }
    return (TreeNode) SerializationUtils.fromJsonString(cache, TreeNode.class);
  }

  private void putTreeNodeToCache(TreeNode treeNode, boolean isOrgViewTree) {
    getPageCache().put(isOrgViewTree ? CACHE_ORG_VIEW_TREE : CACHE_ORG_TREE,
        SerializationUtils.toJsonString(treeNode));
  }

  private IModelCacheHelper getModelCache() {
    return ModelCacheContext.getOrCreate(getModelId());
  }

  private void setDataChanged(boolean dataChanged) {
    // Storing null means an absent key and a cleared flag both read as unchanged in
    // getDataChanged.
    getPageCache().put(CACHE_DATA_CHANGED, dataChanged ? "1" : null);
  }

  private boolean getDataChanged() {
    return "1".equals(getPageCache().get(CACHE_DATA_CHANGED));
  }

  @Override
  public Long getModelId() {
    String cache = getPageCache().get(MODEL);
    DynamicObject value = (DynamicObject) getModel().getValue(MODEL);
    if (StringUtils.isNotEmpty(cache)) {
      return IDUtils.toLong(getPageCache().get(MODEL));
    } else if (value != null) {
      return value.getLong("id");
    } else {
      return (Long) getCustomFormParam(MODEL);
    }
  }

}
