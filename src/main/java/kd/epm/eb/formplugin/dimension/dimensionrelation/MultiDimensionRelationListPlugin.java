/*
 * Manages the member dependency schemes of one model. A left tree lists the schemes stored in
 * epm_multidimrelation, and an entry grid shows the member combinations of the focused scheme,
 * stored in epm_multidimmemrelation. Clicking a node clears the per-scheme caches, stores its id
 * under currentNodeId, rebuilds the grid columns from that scheme's dimensions and reloads the
 * grid. The scheme's dimension map and the map from grid field key to dimension number are built
 * lazily and held both in fields and in the page cache, so they must be cleared together whenever
 * the model or the scheme changes.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 多维成员依赖(维度模型)
 *
 */
public class MultiDimensionRelationListPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
    BeforeF7SelectListener, SearchEnterListener {

    /**
     * Page-cache key for the JSON of the scheme dimension map built by getDimRelationMap;
     * clearAllCache removes it so the next read queries the newly focused scheme.
     */
    public static final String CACHE_RELATION_DIM   = "cache_relation_dim";
    /**
     * Page-cache key for the JSON of the grid field key to dimension number map built in
     * getAllF7Map; it is removed together with CACHE_RELATION_DIM, because one map is derived from
     * the other.
     */
    public static final String CACHE_F7KEY_DIM_MAP = "cache_f7key_dim_map";
    /**
     * Template workbook path handed to writeWithTemplate in exportExcel.
     */
    public static final String tempPath = "dimensionrelation/multidimensionrelation.xlsx";
    private static final String BTN_ADDDIMRELAT   = "btn_adddimrelat";
    private static final String BTN_EDITDIMRELAT  = "btn_editdimrelat";
    private static final String BTN_DELDIMRELAT   = "btn_deldimrelat";
    private static final String BTN_REFRESH       = "btn_refresh";
    private static final String BTN_ADDMEMBER     = "btn_addmember";
    private static final String BTN_DELMEMBER     = "btn_delmember";
    private static final String BTN_SAVEMEMBER    = "btn_savemember";
    private static final String BTN_UPMOVE        = "btn_upmove";
    private static final String BTN_DOWNMOVE      = "btn_downmove";
    private static final String BTN_CUT         = "btn_cut";
    private static final String BTN_PASTE         = "btn_paste";
    private static final String BTN_IMPORT        = "btn_import";
    private static final String BTN_EXPORT        = "btn_export";
    /**
     * Keys of the scheme tree and the member grid; the search and arrow keys below drive the two
     * search boxes and the buttons that step through their cached results.
     */
    private static final String DIMRELATTREE      = "dimrelattree";
    private static final String TREEENTRYENTITY   = "treeentryentity";
    private static final String REALTIONSEARCH    = "searchdimrelat";
    private static final String MEMBERSEARCH      = "searchmember";
    private static final String UPDIMRELAT        = "updimrelat";
    private static final String DOWNDIMRELAT      = "downdimrelat";
    private static final String UPMEMBER          = "upmember";
    private static final String DOWNMEMBER        = "downmember";
    
    /**
     * Grid field keys for dimensions whose member tree model is epm_userdefinedmembertree;
     * getAllF7Map hands them out in scheme order, so a scheme can show at most these three such
     * dimensions.
     */
    private static final String CUSTOM_DIMENSION_1 = "customize1";
    private static final String CUSTOM_DIMENSION_2 = "customize2";
    private static final String CUSTOM_DIMENSION_3 = "customize3";

    /**
     * Prefix joined with 1 to 3 to rebuild the custom field keys, in both initAllDimVisiable and
     * getAllF7Map.
     */
    private static final String KEY_USERDEFINED_F7_PREFIX = "customize";


    /**
     * Page-cache key of the focused scheme id; other methods write the same literal
     * "currentNodeId", so they all read and write this one entry.
     */
    private static final String CURRENT_SCHEME_ID = "currentNodeId";

    /**
     * actionId of the import form's close callback, routed to importCloseBack in closedCallBack.
     */
    private static final String CALLBCAK_IMPORT_CLOSE = "import_close";
  
    /**
     * Custom parameter name under which the import form receives the scheme dimension map as JSON.
     */
    private static final String DIMENSIONMAP      = "dims";
    
    private static final Log log = LogFactory.getLog(DimensionRelationListPlugin.class);

    /**
     * Grid field keys of the system dimensions, each paired with a "<key>name" column; used to
     * register F7 listeners, to hide columns and to recognise F7 callbacks in dimSelectCloseBack.
     */
    private static final Set<String> dimSet = new HashSet<>(Arrays.asList("entity", "account",
			"year", "period", "budgetperiod",
			"version", "currency", "datatype",
			"changetype", "audittrail", "metric",
            "internalcompany", "scenario", "process"
            ));

    /**
     * Custom field keys; they go through the same registration, hiding and callback checks as
     * dimSet.
     */
    private static final Set<String> customDimSet = new HashSet<>(Arrays.asList(CUSTOM_DIMENSION_1,CUSTOM_DIMENSION_2,CUSTOM_DIMENSION_3));

    /**
     * In-memory copy of the field key to dimension number map; null means it has not been loaded
     * yet, and clearAllCache sets it back to null.
     */
    Map<String, String> allF7Map = null;

    /**
     * Per-instance copy of the page-cached scheme dimension map; like allF7Map it is reset by
     * clearAllCache.
     */
    Map<String, Map<String,String>> relationSchemeDims = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //所有的点击事件
        this.addClickListeners(BTN_ADDDIMRELAT, BTN_EDITDIMRELAT, BTN_DELDIMRELAT, BTN_ADDMEMBER, BTN_DELMEMBER,
             BTN_UPMOVE, BTN_DOWNMOVE, BTN_CUT, BTN_PASTE, UPDIMRELAT, DOWNDIMRELAT, UPMEMBER, DOWNMEMBER, BTN_IMPORT,
             BTN_EXPORT);
        // Toolbar items (refresh and save) arrive through itemClick, while the plain buttons
        // registered above arrive through click.
        this.addItemClickListeners("toolbarap");
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        treeView.addTreeNodeClickListener(this);
        addBeforeF7SelectListener();
        Search relationSearch = this.getControl(REALTIONSEARCH);
        relationSearch.addEnterListener(this);
        Search memberSearch = this.getControl(MEMBERSEARCH);
        memberSearch.addEnterListener(this);
    }

    /**
     * Registers this plugin as the F7 listener of every system and custom dimension field; the
     * null checks skip keys the form does not contain, so beforeF7Select fires only for the fields
     * found here.
     */
    private void addBeforeF7SelectListener() {
        BasedataEdit f7 = null;
        for (String dim : dimSet) {
            f7 = this.getControl(dim);
            if(f7 != null)
            f7.addBeforeF7SelectListener(this);
        }
        
        for (String dim : customDimSet) {
            f7 = this.getControl(dim);
            if(f7 != null)
            f7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener must pass modelId as a Long custom parameter; it is stored as a string in the
        // page cache, where getModelId parses it back.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("modelId", modelId.toString());
        // Every dimension column is hidden before initTree runs, because initTree focuses a scheme
        // and setBillDimVisiable then shows only that scheme's columns.
        initAllDimVisiable();
        initTree();
    }

    /**
     * Chooses what to show after the tree is rebuilt. With no schemes, the status and audit
     * columns are hidden. Otherwise the first scheme is focused, and then either that scheme is
     * clicked when no scheme id is cached, or the cached scheme is clicked again if it still
     * exists in the tree. When the cached id is no longer in the tree, the method returns with the
     * first child focused and leaves the grid as it is.
     */
    private void setDefaultNode() {
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        String rootCache = this.getPageCache().get("rootNode");
        // initTree writes rootNode just before it calls this method, so the cached tree is always
        // current here.
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootCache);
        List<TreeNode> childNodeList = root.getChildren();
        if (childNodeList == null || childNodeList.size() == 0) {
            this.getView().setVisible(false, "status", "modifier", "modifytime");
        } else {
            treeView.focusNode(childNodeList.get(0));
            this.getView().setVisible(true, "status", "modifier", "modifytime");
            String nodeId = this.getSchememId();
            if (StringUtils.isEmpty(nodeId)) {
                // The simulated click uses the root id as the parent and the first child's id as
                // the node id; treeNodeClick reads only the node id.
                treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), childNodeList.get(0).getId()));
            } else {
                TreeNode currentNode = this.getNode(nodeId);
                if (currentNode == null) {
                    return;
                } else {
                    clickTreeNode(nodeId);
                }
            }
        }
    }

    /**
     * 维度F7数据源选择之前
     *
     * @param event
     *            参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        //区分是维度还是成员，模型的选择不处理
        String dimkey = event.getProperty().getName();
        // The model field keeps the platform's default picker; every other registered field is a
        // dimension member picker.
        if (!dimkey.equals("model")) {
            dimMemF7Select(event);
        }

    }

    /**
     * 成员选择
     *
     * @param e
     */
    public void dimMemF7Select(BeforeF7SelectEvent e) {
        // Restricts the member picker to the members allowed by the scheme's view for this
        // dimension, in multi-select, leaf-only mode. It then records the grid row that opened the
        // picker under "<fieldKey>_index", which dimSelectCloseBack reads to know where to write
        // the chosen members.
        String dimkey = e.getProperty().getName();
        Map<String, String> f7Key2DimMap = this.getAllF7Map();
        String dimNum = f7Key2DimMap.get(dimkey);
        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(getDimQFilter(dimkey, dimNum));
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(qFilterList);
        leftTreeF7Parameter.setMultiple(true);// 多选
        leftTreeF7Parameter.setOnlyLeaf(true);// 过滤非叶子 树
        leftTreeF7Parameter.setqFilters(qFilterList);

        //将选择框信息放入缓存
        String dimPosKey = getCacheDimPosKey(dimkey);
        this.getPageCache().put(dimPosKey, String.valueOf(e.getRow()));
        switchLeftTreeF7(e, 0L, leftTreeF7Parameter);
    }

    /**
     * 树节点点击事件
     *
     * @param evt
     *            参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // clearAllCache runs first because the cached dimension and field-key maps belong to the
        // previously focused scheme; it also clears currentNodeId, so the new id must be stored
        // after it, or getRelationSchemeDims would query scheme 0.
        this.clearAllCache();
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().put(CURRENT_SCHEME_ID, nodeId);
        //初始化维度可见性
        setBillDimVisiable();
        this.refreshBilllist();
        clearMemberSearchCache();
        // Resets the cut-row marker, so nothing cut from the previous scheme carries over to this
        // one.
        this.getPageCache().put("cutMemberRow", null);
    }

    /**
     * 根据方案设置单据维度可见性
     */
    private void setBillDimVisiable() {
        // Hides every dimension column, then shows the field-key column and its name column for
        // each dimension of the scheme and relabels both headers with the dimension name plus a
        // localized suffix. Example: field key entity mapped to a dimension named Entity gives the
        // columns entity and entityname, with headers Entity plus the name suffix and Entity plus
        // the code suffix.
        this.initAllDimVisiable();
        EntryGrid entryGrid = (EntryGrid) this.getControl(TREEENTRYENTITY);
        Map<String, String> f7Key2DimMap = this.getAllF7Map();
        Map<String, Map<String, String>> dimsMap = this.getRelationSchemeDims();
        for (Map.Entry<String, String> entry : f7Key2DimMap.entrySet()) {
            String dimNum = entry.getValue();
            String f7Key = entry.getKey();
            // Joining without a separator just concatenates, so customize1 becomes customize1name.
            String f7Keyname = StringUtils.join(new String[]{f7Key,"name"});
            this.getView().setVisible(true, f7Key, f7Keyname);
            Map<String, String> dimMap = dimsMap.get(dimNum);
            entryGrid.setColumnProperty(f7Keyname, "header",
                new LocaleString(StringUtils.join(new String[]{dimMap.get("dimname"), ResManager.loadKDString("名称", "DimensionRelationListPlugin_1", "epm-eb-formplugin")})));
            entryGrid.setColumnProperty(f7Key, "header",
                new LocaleString(StringUtils.join(new String[]{dimMap.get("dimname"), ResManager.loadKDString("内码", "DimensionRelationListPlugin_2", "epm-eb-formplugin")})));
        }

    }

    /**
     * Collects 14 system keys and 3 custom keys, each with its name column, 34 columns in all, and
     * hides them in one call.
     */
    private void initAllDimVisiable() {
        List<String> columns = new ArrayList<>(16);
        for (String dim : dimSet) {
            columns.add(dim);
            String dimname = StringUtils.join(new String[]{dim,"name"});
            columns.add(dimname);
        }
        for(int i= 1;i<=3;i++) {
            columns.add(KEY_USERDEFINED_F7_PREFIX + i);
            String dimname = KEY_USERDEFINED_F7_PREFIX + i +"name";
            columns.add(dimname);
        }
        this.getView().setVisible(false, columns.toArray(new String[columns.size()]));
    }

    /**
     *
     * @param schemeId
     * @return
     */

    private Map<String, Map<String,String>> getDimRelationMap(Long schemeId) {
        //先查询挂到方案的主表数据
        Map<String, Map<String,String>> result = new LinkedHashMap<>(16);
        // Reads the dimension rows of the scheme in the current model and keys each one by
        // dimension number in query order. The LinkedHashMap keeps that order, and getDimInfoByKey
        // relies on it to pick the first, second and third dimension. A repeated dimension number
        // overwrites the earlier row's info.
        QFilter qFilter1 = new QFilter("model", QCP.equals, this.getModelId());
        QFilter qFilter2 = new QFilter("id", QCP.equals, schemeId);
        String fields = "entryentity.dimension dimid,entryentity.dimension.number dimnum, entryentity.dimension.name dimname,entryentity.dimensionview dimview";
        DynamicObjectCollection dimRowDys = QueryServiceHelper.query("epm_multidimrelation", fields, new QFilter[] {qFilter1, qFilter2 });
        for (DynamicObject dimRowDy : dimRowDys) {
            Map<String, String> dimMap = new HashMap<>(16);
            String dimNum = dimRowDy.getString("dimnum");
            String dimName = dimRowDy.getString("dimname");
            String dimId = dimRowDy.getString("dimid");
            String viewId = dimRowDy.getString("dimview");
            dimMap.put("dimnum", dimNum);
            dimMap.put("dimname", dimName);
            dimMap.put("dimid", dimId);
            dimMap.put("viewid", viewId);
            result.put(dimNum, dimMap);
        }
        return result;
    }

    /**
     * @param
     * @return 数据库字段 与控件字段的匹配
     */
    private Map<String, Map<String, String>> getRelationSchemeDims() {
        // Three-level lookup: the field, then the JSON in the page cache, then a query for the
        // scheme stored under currentNodeId, or 0 when none is stored. The query result is written
        // back to the page cache so later requests skip the query.
        if (relationSchemeDims != null)
            return relationSchemeDims;
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        if (this.getPageCache().get(CACHE_RELATION_DIM) != null) {
            result = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_RELATION_DIM), Map.class);
        } else {
            Long schemeId = this.getPageCache().get("currentNodeId") == null ? 0L : Long.parseLong(this.getPageCache().get("currentNodeId"));
            result = getDimRelationMap(schemeId);
            this.getPageCache().put(CACHE_RELATION_DIM, SerializationUtils.toJsonString(result));
        }
        relationSchemeDims = result;
        return result;
    }

    /**
     * 获取全部 的f7key 与维度的kv 数据
     *
     * @return
     */
    private Map<String, String> getAllF7Map() {
        // Gives each scheme dimension a grid field key. System dimensions use their lower-cased
        // number, and dimensions whose tree model is epm_userdefinedmembertree take customize1,
        // customize2 and customize3 in scheme order. Example: dimensions Entity, D1 and Account,
        // with D1 user-defined, give entity to Entity, customize1 to D1 and account to Account.
        // The result is cached like the scheme map.
        if (allF7Map != null)
            return allF7Map;
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        if (this.getPageCache().get(CACHE_F7KEY_DIM_MAP) != null) {
            f7KeyMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_F7KEY_DIM_MAP), Map.class);
        } else {
            Map<String, Map<String, String>> dimsMap = this.getRelationSchemeDims();
            AtomicInteger userdefined_index = new AtomicInteger(1);
            for (String dimnumber : dimsMap.keySet()) {
                String memberTreemodel= SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
                boolean isuserdefined = false;
                
                if("epm_userdefinedmembertree".equals(memberTreemodel)) {
                	isuserdefined = true;
                }
                
                // Lower-casing is what makes the key match the grid fields listed in dimSet, such
                // as entity or account.
                String f7key = dimnumber.toLowerCase();
                if(isuserdefined) {
                	 f7key = KEY_USERDEFINED_F7_PREFIX + userdefined_index.get();
                	 userdefined_index.incrementAndGet();
                }
               
                f7KeyMap.put(f7key, dimnumber);
            }
            this.getPageCache().put(CACHE_F7KEY_DIM_MAP, SerializationUtils.toJsonString(f7KeyMap));
        }
        allF7Map = f7KeyMap;
        return f7KeyMap;
    }

    /**
     * 普通按钮点击事件
     *
     * @param evt
     *            参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADDDIMRELAT:
            case BTN_EDITDIMRELAT:
                openDimensionPage(key);
                break;
            case BTN_DELDIMRELAT:
                this.delete();
                break;
            case BTN_ADDMEMBER:
                this.addMemberEntry();
                break;
            case BTN_DELMEMBER:
                this.deleteMember();
                break;
            case BTN_UPMOVE:
            case BTN_DOWNMOVE:
                memberMove(key);
                break;
            case UPDIMRELAT:
            case DOWNDIMRELAT:
                dimUpAndDown(key);
                break;
            case UPMEMBER:
            case DOWNMEMBER:
                memberUpAndDown(key);
                break;
            case BTN_IMPORT:
                importExcel();
                break;
            case BTN_EXPORT:
                exportExcel();
                break;
            default:
                break;
        }
    }

    /**
     * 删除关系表数据
     */
    private void delete() {
        // Only asks for confirmation; the delete itself runs in confirmCallBack under the id
        // deleteRelation, which reads the focused node again.
        TreeView treeView = (TreeView) this.getView().getControl(DIMRELATTREE);
        String nodeId = (String) treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的维度关系方案。", "DimensionRelationListPlugin_3", "epm-eb-formplugin"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("删除方案将同时删除所有成员关系，是否确认删除？", "DimensionRelationListPlugin_4",
                "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteRelation", this));
    }

    /**
     * 确认框监听
     *
     * @param mbce
     *            参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            if ("deleteRelation".equals(callBackId)) {
                TreeView treeView = (TreeView) this.getView().getControl(DIMRELATTREE);
                String nodeId = (String) treeView.getTreeState().getFocusNodeId();
                // Deletes the scheme record first, and deletes the scheme's member rows in this
                // model only when a scheme row was actually removed.
                int size = DeleteServiceHelper.delete("epm_multidimrelation",
                        new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(nodeId)) });
                if (size > 0) {
                    DeleteServiceHelper.delete("epm_multidimmemrelation", new QFilter[] { this.getMemberQFilter(nodeId) });
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DimensionRelationListPlugin_5", "epm-eb-formplugin"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除失败", "DimensionRelationListPlugin_6", "epm-eb-formplugin"));
                }
                // Clearing the cached scheme id makes setDefaultNode, reached through refreshAll,
                // fall back to the first remaining scheme.
                this.getView().getPageCache().put("currentNodeId", null);
            } else if ("deleteRelationMember".equals(callBackId)) {
                // Only saved rows, those with a non-empty id, are deleted from the database and
                // logged; unsaved rows are simply removed from the grid together with the others.
                EntryGrid entity = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
                int[] rows = entity.getSelectRows();
                Set<Long> ids = new HashSet<>(16);
                Map<String, Map<String, String>> deleteMembers = new HashMap<>(16);
                for (int row : rows) {
                    Object id = this.getModel().getValue("id", row);
                    if(Objects.isNull(id) || Objects.equals("", id)){//新增行未保存的不需要从库中删除
                        continue;
                    }
                    ids.add(Long.parseLong(id.toString()));
                    Map<String, String> dimMemMap = getDimMemByRow(row);
                    deleteMembers.put(id.toString(), dimMemMap);
                }
                DeleteServiceHelper.delete("epm_multidimmemrelation", new QFilter[] { new QFilter("id", QCP.in, ids) });
                this.getModel().deleteEntryRows(TREEENTRYENTITY, rows);
                if(deleteMembers.size()!=0){
                    log.info("DimensionRelationList.deleteMember: " + SerializationUtils.toJsonString(deleteMembers));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionRelationListPlugin_7", "epm-eb-formplugin"));
            }
            // Runs after either confirmation branch and rebuilds both the tree and the grid from
            // the database.
            this.refreshAll();
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     *            参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_REFRESH:
                this.refreshAll();
                break;
            case BTN_SAVEMEMBER:
                this.saveMember();
                break;
            default:
                break;
        }
    }

    /**
     * 属性改变事件
     *
     * @param e
     *            参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "model":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                // Clearing the model field is undone by putting the old value back, so a model
                // always stays selected.
                if (newValue == null) {
                    this.getModel().setValue("model", oldValue);
                    return;
                }
                // The new model id is cached before the caches are cleared, so the reload in
                // refreshAll queries the schemes of the new model.
                this.getPageCache().put("modelId", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
                initAllDimVisiable();
                clearAllCache();
                this.refreshAll();
                break;
            default:
                break;
        }
    }

    /**
     * 清除全部缓存
     */
    private void clearAllCache() {
        // Resets the focused scheme and both dimension maps, in the page cache and in the fields,
        // plus both searches. It must run whenever the model or scheme changes; otherwise
        // getAllF7Map and getRelationSchemeDims would keep returning the previous scheme's
        // columns.
        this.getPageCache().put("currentNodeId", null);
        this.getPageCache().remove(CACHE_F7KEY_DIM_MAP);
        this.getPageCache().remove(CACHE_RELATION_DIM);
        allF7Map = null;
        relationSchemeDims = null;
        clearAllSearchCache();
    }

    /**
     * 清除搜索缓存
     */
    private void clearAllSearchCache() {
        clearTreeSearchCache();
        clearMemberSearchCache();
    }

    /**
     * 清除树搜查缓存
     */
    private void clearTreeSearchCache() {
        // Putting null clears the stored result list, so dimUpAndDown returns early until a new
        // tree search is run.
        Search search = this.getControl(REALTIONSEARCH);
        search.setSearchKey("");
        this.getPageCache().put("relatSearchResult", null);
    }

    /**
     * 清除成员搜索结果
     */
    private void clearMemberSearchCache() {
        Search search = this.getControl(MEMBERSEARCH);
        search.setSearchKey("");
        this.getPageCache().put("memberSearchResult", null);
    }

    /**
     *「新增」、「编辑」按钮触发打开弹框
     *
     * @param key
     *            参数
     */
    private void openDimensionPage(String key) {
        // Edit opens the focused scheme by pkId and calls back with MODIFY. Add opens an empty
        // form, passes the largest tree dseq from initTree as dseq, and calls back with ADD. Both
        // forms open modally and receive modelId.
        FormShowParameter formShowParameter = null;
        //新增时需要传递排序
        String seqCache = this.getPageCache().get("biggestTreeSeq");
        if (BTN_EDITDIMRELAT.equals(key)) {//编辑
            TreeView treeView = (TreeView) this.getView().getControl(DIMRELATTREE);
            String nodeId = (String) treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isEmpty(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。", "DimensionRelationListPlugin_8", "epm-eb-formplugin"));
                return;
            }
            Map<String, Object> openParameter = new HashMap(16);
            openParameter.put("formId", "epm_multidimrelation");
            openParameter.put("pkId", nodeId);
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCustomParam("pkId", nodeId);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "MODIFY"));
        } else {
            //新建
            formShowParameter = new FormShowParameter();
            if (StringUtils.isNotEmpty(seqCache)) {
                // biggestTreeSeq holds the JSON of an int, for example "5", written by initTree.
                int seq = (int) SerializationUtils.fromJsonString(seqCache, Integer.class);
                formShowParameter.setCustomParam("dseq", seq);
            }

            formShowParameter.setCloseCallBack(new CloseCallBack(this, "ADD"));
        }
        formShowParameter.setFormId("epm_multidimrelation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 关闭弹框
     *
     * @param closedCallBackEvent
     *            参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // A null return means the child form closed without a result, so nothing is refreshed or
        // reported.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (key) {
            case "ADD":
                this.addAndNodifyBack(closedCallBackEvent);
                this.getView().showSuccessNotification(ResManager.loadKDString("新增成功", "MultiDimensionRelationListPlugin_3", "epm-eb-formplugin"));
                break;
            case "MODIFY":
                this.addAndNodifyBack(closedCallBackEvent);
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "MultiDimensionRelationListPlugin_4", "epm-eb-formplugin"));
                break;
            case CALLBCAK_IMPORT_CLOSE :
                importCloseBack(closedCallBackEvent);
                break;
            default:
                // Any other actionId is treated as an F7 field key; dimSelectCloseBack ignores ids
                // that are not in dimSet or customDimSet.
                dimSelectCloseBack(closedCallBackEvent);
                break;
        }
    }

    /**
     * 新增或者编辑返回
     *
     * @param closedCallBackEvent
     *            参数
     */
    private void addAndNodifyBack(ClosedCallBackEvent closedCallBackEvent) {
        // The tree is rebuilt first, and its default selection may land on another scheme; the
        // returned scheme id is then focused and clicked, so the grid shows the new or edited
        // scheme.
        this.refreshAll();
        String pkId = closedCallBackEvent.getReturnData().toString();
        this.clickTreeNode(pkId);
    }

    private void importCloseBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null)
            return;
        // The import form returns a Long count: negative means the file was rejected, zero shows
        // nothing, and a positive count is reported and the current scheme is reloaded.
        Long count = (Long) closedCallBackEvent.getReturnData();
        if (count < 0l) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入文件数据有误，请检查。", "DimensionRelationListPlugin_9", "epm-eb-formplugin"));
        } else if (count != 0l) {
            this.getView().showSuccessNotification(ResManager.loadKDString("成功导入", "MultiDimensionRelationListPlugin_1",
                    "epm-eb-formplugin") + " " + count + " " + ResManager.loadKDString("条数据。", "MultiDimensionRelationListPlugin_2", "epm-eb-formplugin"));
            String nodeId = this.getSchememId();
            clickTreeNode(nodeId);
        }
    }

    private void clickTreeNode(String nodeId) {
        // Focuses the node in the cached tree and runs the same handler as a user click; an empty
        // id does nothing.
        if (!StringUtils.isEmpty(nodeId)) {
            TreeView treeView = this.getControl(DIMRELATTREE);
            treeView.focusNode(this.getNode(nodeId));
            treeNodeClick(new TreeNodeEvent("", "", nodeId));
        }
    }

    /**
     * 搜索触发
     *
     * @param event
     *            参数
     */
    @Override
    public void search(SearchEnterEvent event) {
        Search search = (Search) event.getSource();
        String key = search.getKey();
        // The text is trimmed and lower-cased once here, and both searches compare it against
        // lower-cased values, so matching is a case-insensitive substring test. Any box other than
        // the member search box runs the tree search.
        String text = event.getText().trim().toLowerCase();
        if ("searchmember".equals(key)) {
            memberSearch(text);
        } else {
            relationSearch(text);
        }
    }

    /**
     * 全刷新
     */
    private void refreshAll() {
        // initTree refocuses a scheme and may already reload the grid through treeNodeClick;
        // refreshBilllist then reloads the grid for whichever node ends up focused.
        this.refreshTree();
        this.refreshBilllist();
    }

    /**
     * 刷新左侧树
     */
    private void refreshTree() {
        initTree();
    }

    /**
     * 刷新子表
     */
    private void refreshBilllist() {
        // Clears the grid, loads the focused scheme's records sorted by dseq, and fills one grid
        // row per record. Each stored entry row names a dimension number; the inverted map turns
        // it into the grid field key, and dimensions that are not in the current scheme are
        // skipped. With no records the grid is simply left empty.
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        QFilter qFilter = getMemberQFilter(treeView.getTreeState().getFocusNodeId());
        String selFields = "id,status,modifier,modifytime,dseq,entryentity.dimension,entryentity.membernum,entryentity.memberid";
        DynamicObject[] memDys = BusinessDataServiceHelper.load("epm_multidimmemrelation", selFields, new QFilter[] { qFilter }, "dseq");
        if (memDys == null || memDys.length == 0)
            return;
        Map<String, String> f72DimMap = this.getAllF7Map();
        // The values of the field-key map come from the scheme map's keys and are therefore
        // distinct, so inverting the map with toMap cannot hit a duplicate key.
        Map<String, String> dim2F7Map = f72DimMap.entrySet().stream().collect(Collectors.toMap(tem -> tem.getValue(), tem -> tem.getKey()));
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, memDys.length);
        int row = 0;
        for (DynamicObject doj : memDys) {
            this.getModel().setValue("id", doj.getLong("id"), row);
            this.getModel().setValue("status", doj.getBoolean("status"), row);
            this.getModel().setValue("modifier", doj.getDynamicObject("modifier"), row);
            this.getModel().setValue("modifytime", doj.getDate("modifytime"), row);
            DynamicObjectCollection dimDys = doj.getDynamicObjectCollection("entryentity");
            for (DynamicObject dimDy : dimDys) {
                String dimnum = dimDy.getString("dimension");
                String f7Key = dim2F7Map.get(dimnum);
                if (f7Key == null)
                    continue;
                this.getModel().setValue(f7Key, dimDy.getLong("memberid"), row);
            }
            row++;
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 获取模型id
     *
     * @return
     */
    @Override
    public Long getModelId() {
        // Returns 0 when no model id is cached; importExcel treats 0 as "no model chosen".
        return this.getLongCacheByKey("modelId");
    }

    /**
     * 根据keymap获取当前的维度 number
     *
     * @param controlKey
     *            参数
     * @return
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Resolves a grid field key to its dimension number for the current scheme; keys that are
        // not in the scheme give null.
        Map<String, String> f7Key2DimMap = this.getAllF7Map();
        return f7Key2DimMap.get(controlKey);
    }

    /**
     * 获取方案id
     *
     * @return
     */
    private String getSchememId() {
        // Returns "" rather than null when no scheme is focused, so callers test it with isEmpty.
        return this.getCacheByKey(CURRENT_SCHEME_ID);
    }

    /**
     * 通过key获取缓存数据
     *
     * @param key  参数
     * @return
     */

    private String getCacheByKey(String key) {
        // A missing entry comes back as "", so callers never have to check for null.
        String cacheValue = "";
        if (this.getPageCache().get(key) != null) {
            cacheValue = (String) this.getPageCache().get(key);
        }
        return cacheValue;
    }

    /**
     * 通过key获取long型的缓存数据
     * @param key   参数
     * @return
     */
    private Long getLongCacheByKey(String key) {
        // An empty cache value gives 0L; any other value is parsed as a long.
        Long id = 0L;
        String idStr = getCacheByKey(key);
        if (!StringUtils.isEmpty(idStr)) {
            id = Long.parseLong(idStr);
        }
        return id;
    }

    /**
     *
     * 初始化左侧树
     */
    private void initTree() {
        // Rebuilds the tree from scratch: a fixed root with id "0" and one child per scheme of the
        // model, in dseq order. The root is serialized to the page cache as rootNode so that
        // setDefaultNode, getNode and relationSearch can find nodes without querying again.
        int maxSeq = 0;
        TreeView treeView = (TreeView) this.getView().getControl(DIMRELATTREE);
        treeView.deleteAllNodes();
        String selects = "id, name, dseq";
        DynamicObjectCollection relationId = QueryServiceHelper.query("epm_multidimrelation", selects,
                new QFilter[] { new QFilter("model", QCP.equals, this.getModelId()) }, "dseq");
        String rootNodeId = "0";
        TreeNode root = new TreeNode();
        root.setId(rootNodeId);
        root.setParentid(null);
        root.setText(ResManager.loadKDString("维度成员关系", "DimensionRelationListPlugin_10", "epm-eb-formplugin"));
        Map<String, Object> data = new HashMap(16);
        data.put("id", rootNodeId);
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);
        if ((relationId != null) && (relationId.size() != 0)) {
            TreeNode relationNode;
            for (DynamicObject relation : relationId) {
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>(16);
                    root.setChildren(children);
                }
                relationNode = new TreeNode();
                relationNode.setParentid(rootNodeId);
                relationNode.setId(relation.getString("id"));
                relationNode.setText(relation.getString("name"));
                Map<String, Object> data2 = new HashMap(16);
                data2.put("id", relation.getString("id"));
                data2.put("name", relation.getString("name"));
                data2.put("level", "2");
                relationNode.setData(data2);
                children.add(relationNode);
            }
            // The rows are sorted by ascending dseq, so the last one holds the largest value; dseq
            // 1, 2 and 5 give maxSeq 5, and a model without schemes keeps 0.
            maxSeq = ((DynamicObject) relationId.get(relationId.size() - 1)).getInt("dseq");
        }
        treeView.addNode(root);
        treeView.expand(rootNodeId);
        this.getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(root));
        this.getPageCache().put("biggestTreeSeq", SerializationUtils.toJsonString(maxSeq));
        // Must run after rootNode is cached, because setDefaultNode reads the tree back from the
        // page cache.
        setDefaultNode();
    }




    /**
     * 保存成员关系
     */
    private void saveMember() {
        // Saves only the selected rows. Each row's members are reduced to a hash id, and a row
        // whose hash repeats an earlier selected row, or that fails saveCheck, is reported by its
        // 1-based number and skipped. Existing rows are loaded and updated; new rows get a global
        // id, the next dseq and the scheme and model ids. All passing rows are saved in one call,
        // and the scheme's relation cache is then cleared.
        EntryGrid treeEntry = (EntryGrid) this.getControl(TREEENTRYENTITY);
        TreeView treeView = (TreeView) this.getControl(DIMRELATTREE);
        String relatId = (String) treeView.getTreeState().getFocusNodeId();
        int[] rows = treeEntry.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要保存的行。", "DimensionRelationListPlugin_11", "epm-eb-formplugin"));
            return;
        }

        Set<DynamicObject> memberList = new HashSet<>(16);

        int dseq = 0;
        List<Integer> errRowSet = new ArrayList(16);
        QFilter qFilter = getMemberQFilter(treeView.getTreeState().getFocusNodeId());
        DynamicObjectCollection seqDynamic = QueryServiceHelper.query("epm_multidimmemrelation", "dseq", new QFilter[] { qFilter }, "dseq");
        if ((seqDynamic != null) && (seqDynamic.size() != 0)) {
            // dseq starts from the scheme's stored maximum so new rows go to the end; a stored
            // maximum of 7 and two new rows give 8 and 9.
            dseq = ((DynamicObject) seqDynamic.get(seqDynamic.size() - 1)).getInt("dseq");
        }
        Set<Long> hashIdSet = new HashSet<>(16);
        for (int row : rows) {
            String id = getSelectId(row);
            String userId = RequestContext.get().getUserId();
            Date time = TimeServiceHelper.now();
            DynamicObject member = null;
            Map<String, String> dimMemMap = getDimMemByRow(row);
            long hashId = DimensionRelationUtils.getMembersKeyHashId(dimMemMap);
            // This check covers only the rows selected in this save; clashes with stored records
            // are caught by saveCheck.
            if (hashIdSet.contains(hashId)) {
                errRowSet.add(row + 1);
                //Hash 已经在其他行里面
                continue;
            } else {
                hashIdSet.add(hashId);
            }
            int checkRow = saveCheck(row, dimMemMap,relatId);
            if (checkRow != -1) {
                errRowSet.add(checkRow + 1);
            } else {
                Map<String,String> saveInfo = new HashMap<>(16);
                if (StringUtils.isNotEmpty(id)) {
                    member = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "epm_multidimmemrelation");
                    saveInfo.put("saveType", "modify");
                } else {
                    member = BusinessDataServiceHelper.newDynamicObject("epm_multidimmemrelation");
                    long newid = GlobalIdUtil.genGlobalLongId();
                    member.set("id", newid);
                    member.set("dseq", ++dseq);
                    member.set("relationid", relatId);
                    member.set("model", this.getModelId());
                    member.set("creator", userId);
                    member.set("createtime", time);
                    saveInfo.put("saveType", "new");
                    saveInfo.put("id", String.valueOf(newid));
                }
                member.set("status", getModel().getValue("status", row));
                member.set("entryhashid",  hashId);
                Map<String, String> f72DimMap = this.getAllF7Map();
                DynamicObjectCollection memEntryDys = member.getDynamicObjectCollection("entryentity");
                // The entry rows are rebuilt from every scheme dimension; an empty field is stored
                // as member number "" and id 0, which keeps one entry per dimension.
                memEntryDys.clear();
                for (Map.Entry<String, String> dimKey : f72DimMap.entrySet()) {
                    String f7key = dimKey.getKey();
                    String dimNum = dimKey.getValue();
                    String memnum = "";
                    long memid = 0;
                    DynamicObject dimDynamicObject = (DynamicObject) this.getModel().getValue(f7key, row);
                    if (dimDynamicObject != null) {
                        memnum = dimDynamicObject.getString("number");
                        memid = dimDynamicObject.getLong("id");
                    }
                    DynamicObject newDy = memEntryDys.addNew();
                    newDy.set("dimension", dimNum);
                    newDy.set("membernum", memnum);
                    newDy.set("memberid", memid);
                }

                // The grid shows the new modifier and time right away, without a reload.
                this.getModel().setValue("modifier", userId, row);
                this.getModel().setValue("modifytime", time, row);

                // Only new rows carry an id in saveInfo; writing it to the grid makes the next
                // save of that row update the record instead of inserting it again.
                if (StringUtils.isNotEmpty(saveInfo.get("id"))) {
                    this.getModel().setValue("id", saveInfo.get("id"), row);
                }
                member.set("modifier", userId);
                member.set("modifytime", time);
                memberList.add(member);
            }
        }
        // Runs even when some rows failed; failed rows are simply not in the set, so the valid
        // ones are still saved.
        SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
        CacheServiceHelper.clearRelation(IDUtils.toLong(relatId));
        if (errRowSet.size() == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
        } else {
            // Failed row numbers are joined with commas, and the first failed row is selected;
            // errors on rows 2 and 5 show "2, 5" and select grid index 1.
            String rowString = errRowSet.get(0).toString();
            if (errRowSet.size() > 1) {
                for (int i = 1; i < errRowSet.size(); i++) {
                    rowString = StringUtils.join(new Serializable[]{rowString,", ",errRowSet.get(i)});
                }
            }
            this.getView().showErrorNotification(
                    ResManager.loadResFormat("第%1行数据未填写完整或与已保存的数据冲突，保存失败。",
                            "DimensionRelationListPlugin_35", "epm-eb-formplugin", new Object[]{rowString}));
            treeEntry.selectRows(errRowSet.get(0) - 1);
        }
    }

    /**
     * 保存检查判断
     *
     * @return
     * @param
     */
    private int saveCheck(int row, Map<String, String> dimMemMap, String relationId) {
        // Returns the row index when the row is not acceptable, otherwise -1. A row needs a member
        // in the first dimension and in at least one of the second and third, so first plus
        // second, first plus third, or all three pass. It then looks for another stored record of
        // this scheme and model with the same entry hash; a saved row excludes its own id, so
        // re-saving unchanged data is not a conflict.
        Map<String, Map<String, String>> dimsMap = this.getRelationSchemeDims();
        String firstDim = getDimInfoByKey(dimsMap, 0, "dimnum");
        String secondDim = getDimInfoByKey(dimsMap, 1, "dimnum");
        String threeDim = getDimInfoByKey(dimsMap, 2, "dimnum");

        String dimMem1 = dimMemMap.get(firstDim) == null ? "" : dimMemMap.get(firstDim);
        String dimMem2 = dimMemMap.get(secondDim) == null ? "" : dimMemMap.get(secondDim);
        String dimMem3 = dimMemMap.get(threeDim) == null ? "" : dimMemMap.get(threeDim);

        if (StringUtils.isEmpty(dimMem1)) {
            return row;
        }

        if (StringUtils.isEmpty(dimMem2) && StringUtils.isEmpty(dimMem3)) {
            return row;
        }

        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        qFilter.and(new QFilter("relationid", QCP.equals, IDUtils.toLong(relationId)));
        getCheckFilter(dimMemMap, qFilter);
        // An empty id marks a row that has not been saved yet, so any match found by the query is
        // a conflict.
        Object id = this.getModel().getValue("id", row);
        if(id == null || "".equals(id)) {
            if (QueryServiceHelper.exists("epm_multidimmemrelation", new QFilter[] { qFilter }))
                return row;
        }else {
            qFilter.and(new QFilter("id",QCP.not_equals,IDUtils.toLong(id)));
            // 排除自己
            boolean exists = QueryServiceHelper.exists("epm_multidimmemrelation", new QFilter[] { qFilter });
            if(exists) {
                return row;
            }
        }
        return -1;
    }

    /**
     * 获取检查过滤器
     *
     * @param dimMemMap
     *            参数
     * @param qFilter
     *            参数
     */
    private void getCheckFilter(Map<String, String> dimMemMap, QFilter qFilter) {
        // Matches on the stored entryhashid, the same hash saveMember writes, so an identical
        // member combination is found by comparing one value instead of every entry row.
        long hashId = DimensionRelationUtils.getMembersKeyHashId(dimMemMap);
        qFilter.and(new QFilter("entryhashid", QCP.equals, Long.valueOf(hashId)));
    }

    /**
     * 获取当前行的维度成员映射关系
     *
     * @param rowIndex  参数
     * @return
     */
    private Map<String, String> getDimMemByRow(int rowIndex) {
        // Maps each scheme dimension number to the member number in the given row, in field-key
        // order, with "" for an empty field. Hashing, saveCheck and the delete log all use this
        // map.
        Map<String, String> f72DimMap = this.getAllF7Map();
        Map<String, String> dimMemMap =new LinkedHashMap<>(16);
        for (Map.Entry<String, String> dimKey : f72DimMap.entrySet()) {
            String f7key = dimKey.getKey();
            String dimNum = dimKey.getValue();
            String memnum = "";
            DynamicObject dimDynamicObject = (DynamicObject) this.getModel().getValue(f7key, rowIndex);
            if (dimDynamicObject != null) {
                memnum = dimDynamicObject.getString("number");
            }
            dimMemMap.put(dimNum, memnum);
        }
        return dimMemMap;
    }

    /**
     * 获取选择行 id
     *
     * @param row
     *            参数
     * @return
     */
    private String getSelectId(int row) {
        // An unsaved row reads its id as ""; returning null makes saveMember treat the row as new.
        Object id = this.getModel().getValue("id", row);
        if (Objects.equals("", id)) {
            return null;
        }
        return id.toString();
    }

    /**
     * 删除选择行
     **/
    private void deleteMember() {
        // Only asks for confirmation; confirmCallBack, under the id deleteRelationMember, reads
        // the selected rows again and deletes them.
        EntryGrid entity = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
        int[] rows = entity.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "DimensionRelationListPlugin_14", "epm-eb-formplugin"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认删除所选行？", "DimensionRelationListPlugin_15", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteRelationMember", this));

    }

    /**
     * 新增多维成员关系行
     */
    private void addMemberEntry() {
        // A row can only be added while a scheme id is cached; the new row is appended and
        // selected, and end index minus one is the last row.
        if (this.getPageCache().get(CURRENT_SCHEME_ID) != null) {
            EntryGrid treeEntry = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
            this.getModel().createNewEntryRow(TREEENTRYENTITY);
            treeEntry.selectRows(treeEntry.getEntryData().getEndIndex() - 1);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。", "DimensionRelationListPlugin_16", "epm-eb-formplugin"));
        }
    }

    /**
     * 维度成员过滤条件
     *
     * @param dimkey
     *            参数
     * @param dimNum
     *            参数
     * @return
     */
    private QFilter getDimQFilter(String dimkey, String dimNum) {
        // Combines the view filter with the model, level greater than 1, and extra conditions per
        // field key: custom keys must also match the dimension number, entity excludes RatePreset,
        // version excludes isactual "1", and year keeps long numbers that start with
        // Year!AllYear!.
        QFilter qf = null;
        // 根据方案过滤模型级成员和视图级成员
        long modelId = getModelId();
        qf = getViewQFilter(dimkey, dimNum);
        qf.and(new QFilter("model", QCP.equals, modelId));
        qf.and("level", QCP.greater_than, 1);

        // Matches the customize1 to customize3 keys, which share one grid field type across
        // several dimensions and so need the dimension number to tell them apart.
        if (dimkey.contains("custom")) {
            qf.and(new QFilter("dimension.number", QCP.equals, dimNum));
        }else if (dimkey.equals("entity")) {
            qf.and(new QFilter("number", QCP.not_equals, "RatePreset"));
        }else if(dimkey.equals("version")) {
            qf.and("isactual",QCP.not_equals,"1");
        }else if(dimkey.equals("year")) {
            qf.and("longnumber",QCP.like,"Year!AllYear!%");
        }
        return qf;

    }
    
    /**
     * Builds a "number in" filter from member numbers it looks up itself. With a base view, the
     * lookup uses the dimension's own member tree model: changetype also accepts members of the
     * base view or of view 0, and entity excludes offsetsource "2". With any other view, the
     * lookup switches to eb_viewmember and keeps only leaf members of that view. Every branch also
     * requires the model and enable "1".
     */
    private QFilter getViewQFilter(String dimKey, String dimNum) {
    	Map<String, Map<String, String>> dimsMap = getRelationSchemeDims();
    	String viewId = null;
    	if(dimsMap.containsKey(dimNum)) {
    		viewId = dimsMap.get(dimNum).get("viewid");
    	}
    	String memberkey = SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(dimNum);
    	Set<String> numberSet = new HashSet<>(16);
		QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, this.getModelId());
		qfBuilder.add("enable", QCP.equals, "1");
		boolean isBaseView = isBaseView(viewId);
		//变动类型需要兼容视图配置
		if("changetype".equals(dimKey)) {
			if(isBaseView) {
				// For changetype with a base view, the view id is replaced by the model's base
				// view id for ChangeType before the view condition is added.
				viewId = String.valueOf(DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(getModelId(), SysDimensionEnum.ChangeType.getNumber()));
			}
			qfBuilder.add(new QFilter("view", QCP.equals, Long.valueOf(viewId)).or("view", QCP.equals, Long.valueOf(0L)));
		//实体要排除抵消主体
		}else if("entity".equals(dimKey) && isBaseView) {
			qfBuilder.add(new QFilter("offsetsource", QCP.not_equals, "2"));
		//其它维度要求选择视图级成员
		}else if(!isBaseView) {
			qfBuilder.add("view", QCP.equals, Long.valueOf(viewId));
			memberkey = "eb_viewmember";
			qfBuilder.add("isleaf", QCP.equals, true);
		}
		DynamicObjectCollection members = QueryServiceHelper.query(memberkey, "id, number", qfBuilder.toArray());
		for(DynamicObject member : members) {
			numberSet.add(member.getString("number"));
		}
		return new QFilter("number", QCP.in, numberSet);
    }
    
    /**
     * "0" counts as the base view. Otherwise the view counts as base when it is not found or its
     * source is anything other than "0", so only views whose source is "0" are treated as
     * non-base.
     */
    private boolean isBaseView(String viewId) {
    	if("0".equals(viewId)) return true;
    	DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter[] {new QFilter("id", QCP.equals, IDUtils.toLong(viewId))});
    	return view == null || (!"0".equals(view.getString("source")));
    }

    /**
     * 根据方案id生成过滤条件
     *
     * @param relationId
     *            参数
     * @return
     */
    private QFilter getMemberQFilter(String relationId) {
        // Shared by refresh, save and delete, so every member query is limited to both the current
        // model and the given scheme.
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        qFilter.and(new QFilter("relationid", QCP.equals, IDUtils.toLong(relationId)));
        return qFilter;
    }

    /**
     * 成员行上移下移事件
     *
     * @param key
     *            参数
     */
    private void memberMove(String key) {
        //判断是否有未保存的行 将新增或者修改但是未保存的行选中时，提示保存后在进行
        if(checkSelectEntry()){
            // Rows can only be swapped between saved rows, because exchangeRows loads both records
            // from the database. Exactly one row must be selected; the first row cannot move up
            // and the last cannot move down.
            return;
        }
        EntryGrid treeEntry = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
        int[] rows = treeEntry.getSelectRows();
        if ((rows == null) || (rows.length != 1)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DimensionRelationListPlugin_17", "epm-eb-formplugin"));
            return;
        }
        int exchangerow = -1;
        if ("btn_downmove".equals(key)) {
            if (rows[0] == treeEntry.getEntryData().getEndIndex() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是最后一行，无法下移。", "DimensionRelationListPlugin_18", "epm-eb-formplugin"));
                return;
            }
            exchangerow = rows[0] + 1;
        } else {
            if (0 == rows[0]) {
                this.getView().showTipNotification(ResManager.loadKDString("已是第一行，无法上移。", "DimensionRelationListPlugin_19", "epm-eb-formplugin"));
                return;
            }
            exchangerow = rows[0] - 1;
        }
        Object exchangeId = this.getModel().getValue("id", exchangerow);
        if (Objects.isNull(exchangeId) || "".equals(exchangeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选的数据中包含未保存的数据，请先保存。", "DimensionRelationListPlugin_58", "epm-eb-formplugin"));
            return;
        }
        exchangeRows(rows[0], exchangerow);
    }

    /**
     * 成员查询
     *
     * @param text
     *            参数
     * @see #memberSearch(String)
     */
    private void memberSearch(String text) {
        // Scans every grid row and marks it when the member number or name of any scheme dimension
        // contains the text. The first hit is selected and all matching row indexes are cached for
        // the arrow buttons; text "cn" matching rows 1 and 4 selects row 1 and caches [1, 4].
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
        int selectRow = -1;
        Map<String, Map<String,String>> dimsMap = this.getRelationSchemeDims();
        List<Integer> searchResult = new ArrayList(16);
        int maxIndex = entryGrid.getEntryData().getEndIndex();
        Map<String, String> f72DimMap = this.getAllF7Map();
        // Inverted so that the loop, which walks the scheme's dimension numbers, can find each
        // grid field key.
        Map<String, String> dim2F7Map = f72DimMap.entrySet().stream().collect(Collectors.toMap(tem->tem.getValue(), tem-> tem.getKey()));
        for (int i = 0; i < maxIndex; i++) {
            Boolean exists = false;
            for (String dimKey : dimsMap.keySet()) {
                String f7key = dim2F7Map.get(dimKey);
                DynamicObject dimDynamicObject = (DynamicObject) this.getModel().getValue(f7key, i);
                if (dimDynamicObject == null) {
                    continue;
                }
                if (dimDynamicObject.getString("number").toLowerCase().contains(text) || dimDynamicObject.getString("name").toLowerCase().contains(text)) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                if (selectRow == -1) {
                    selectRow = i;
                }
                searchResult.add(i);
            }
        }
        if (selectRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到相关信息。", "DimensionRelationListPlugin_20", "epm-eb-formplugin"));
            return;
        }
        entryGrid.selectRows(selectRow);
        this.getPageCache().put("memberSearchResult", ObjectSerialUtil.toByteSerialized(searchResult));
    }

    /**
     * 左侧树查询
     *
     * @param text
     *            参数
     * @see #relationSearch(String)
     */

    private void relationSearch(String text) {
        // Matches the text against the names of the scheme nodes in the cached tree, focuses the
        // first match and caches every match for the arrow buttons; the root node is not searched.
        TreeView treeView = (TreeView) this.getControl(DIMRELATTREE);
        String rootCache = this.getPageCache().get("rootNode");
        if (StringUtils.isEmpty(rootCache)) {
            return;
        }
        TreeNode focusNode = null;
        List<TreeNode> resultNode = new ArrayList(16);
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootCache);
        List<TreeNode> childNode = root.getChildren();
        if (childNode == null) {
            return;
        }
        for (TreeNode cNode : childNode) {
            String info = cNode.getText().trim().toLowerCase();
            if (info.contains(text)) {
                if (focusNode == null) {
                    focusNode = cNode;
                }
                resultNode.add(cNode);
            }
        }
        if (focusNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到相关信息。", "DimensionRelationListPlugin_20", "epm-eb-formplugin"));
            return;
        }
        treeView.focusNode(focusNode);
        this.getPageCache().put("relatSearchResult", ObjectSerialUtil.toByteSerialized(resultNode));
    }

    /**
     * 左侧树上移事件
     * @param key  参数
     * @see #dimUpAndDown(String)
     */
    private void dimUpAndDown(String key) {
        // Moves focus through the cached tree search results, not through the whole tree. If the
        // focused node is not among them, focus jumps to the first result; otherwise it moves one
        // result up or down and stops with a tip at either end. Example: results A, B and C with B
        // focused; down focuses C.
        String resultCache = this.getPageCache().get("relatSearchResult");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        int currentNodeIndex = -1;
        List<TreeNode> nodes = (List<TreeNode>) ObjectSerialUtil.deSerializedBytes(resultCache);
        TreeView treeView = (TreeView) this.getControl(DIMRELATTREE);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        TreeNode node = null;
        for (int i = 0; i < nodes.size(); i++) {
            node = (TreeNode) nodes.get(i);
            if (node.getId().equalsIgnoreCase(focusNode.get("id").toString())) {
                currentNodeIndex = i;
                break;
            }
        }
        if (currentNodeIndex == -1) {
            treeView.focusNode(nodes.get(0));
            return;
        }
        if ((currentNodeIndex == 0) && (UPDIMRELAT.equals(key))) {
            this.getView().showTipNotification(ResManager.loadKDString("已是第一行数据。", "DimensionRelationListPlugin_21", "epm-eb-formplugin"));
            return;
        }
        if ((currentNodeIndex == nodes.size() - 1) && (DOWNDIMRELAT.equals(key))) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionRelationListPlugin_22", "epm-eb-formplugin"));
            return;
        }
        if (UPDIMRELAT.equals(key)) {
            currentNodeIndex--;
        } else {
            currentNodeIndex++;
        }
        treeView.focusNode(nodes.get(currentNodeIndex));
    }

    /**
     * 成员上下移动
     *
     * @param key
     *            参数
     * @see #memberUpAndDown(String)
     */
    private void memberUpAndDown(String key) {
        // Works like dimUpAndDown but on grid row indexes. When zero or several rows are selected,
        // or the selected row is not among the results, the first result is selected instead.
        String resultCache = this.getPageCache().get("memberSearchResult");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        int currentRowIndex = -1;
        List<Integer> rows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(resultCache);
        EntryGrid entryGrid = (EntryGrid) this.getControl(TREEENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length != 1) {
            entryGrid.selectRows(rows.get(0));
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            int row = (int) rows.get(i);
            if (row == selectRows[0]) {
                currentRowIndex = i;
                break;
            }
        }
        if (currentRowIndex == -1) {
            entryGrid.selectRows(rows.get(0));
            return;
        }
        if ((currentRowIndex == 0) && (UPMEMBER.equals(key))) {
            this.getView().showTipNotification(ResManager.loadKDString("已是第一行数据。", "DimensionRelationListPlugin_21", "epm-eb-formplugin"));
            return;
        }
        if ((currentRowIndex == rows.size() - 1) && (DOWNMEMBER.equals(key))) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionRelationListPlugin_22", "epm-eb-formplugin"));
            return;
        }
        if (UPMEMBER.equals(key)) {
            currentRowIndex--;
        } else {
            currentRowIndex++;
        }
        entryGrid.selectRows(rows.get(currentRowIndex));
    }

    /**
     * 行上移下移
     *
     * @param row
     *            参数
     * @param exchangerow
     *            参数
     * @see #exchangeRows(int, int)
     */
    private void exchangeRows(int row, int exchangerow) {
        // Saves both records in one call, then reloads the grid, whose dseq sort now shows the
        // rows in their new order, and selects the moved row at its new index.
        EntryGrid treeEntry = (EntryGrid) this.getControl(TREEENTRYENTITY);
        String userId = RequestContext.get().getUserId();
        Date modifytime = TimeServiceHelper.now();
        DynamicObject moveDynamicObject = BusinessDataServiceHelper.loadSingle(
            Long.parseLong(this.getModel().getValue("id", row).toString()), "epm_multidimmemrelation");
        DynamicObject exchangeDynamicObject = BusinessDataServiceHelper
                .loadSingle(Long.parseLong(this.getModel().getValue("id", exchangerow).toString()), "epm_multidimmemrelation");
        // The two rows swap their stored dseq values; example: dseq 4 and 7 become 7 and 4.
        int moveSeq = moveDynamicObject.getInt("dseq");
        moveDynamicObject.set("dseq", exchangeDynamicObject.getInt("dseq"));
        moveDynamicObject.set("modifier", userId);
        moveDynamicObject.set("modifytime", modifytime);
        exchangeDynamicObject.set("dseq", moveSeq);
        exchangeDynamicObject.set("modifier", userId);
        exchangeDynamicObject.set("modifytime", modifytime);
        SaveServiceHelper.save(new DynamicObject[] { moveDynamicObject, exchangeDynamicObject });
        this.refreshBilllist();
        treeEntry.selectRows(exchangerow);
    }

    /**
     * 根据节点id获取节点
     *
     * @param nodeId
     *            参数
     * @return 【节点】
     * @see #getNode(String)
     */
    private TreeNode getNode(String nodeId) {
        // Looks the node up in the tree cached by initTree, so it reflects the tree as of the last
        // rebuild rather than the database.
        String rootCache = this.getPageCache().get("rootNode");
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootCache);
        return root.getTreeNode(nodeId, 10);
    }


    /**
     * Returns true, after showing a tip, as soon as any selected row has no id; this blocks moves
     * that involve unsaved data.
     */
    private Boolean checkSelectEntry(){
        EntryGrid treeEntry = (EntryGrid) this.getControl(TREEENTRYENTITY);
        int[] rows = treeEntry.getSelectRows();
        for (int row : rows) {
            Object seq = this.getModel().getValue("id", row);
            if(Objects.isNull(seq) || seq.equals("")){
                this.getView().showTipNotification(ResManager.loadKDString("所选的数据中包含未保存的数据，请先保存。", "DimensionRelationListPlugin_58", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a model, a focused scheme and a scheme with three dimensions before opening the
     * import form. The form is opened with its configured plugins cleared and
     * MultiDimensionRelationUploadPlugin added, and it receives the model, the scheme id and the
     * dimension map JSON. Its result comes back through importCloseBack.
     */
    private void importExcel() {
        Long modelId = this.getModelId();
        String schemeId = this.getSchememId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimensionRelationListPlugin_26", "epm-eb-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(schemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。", "DimensionRelationListPlugin_16", "epm-eb-formplugin"));
            return;
        }

        Map<String, Map<String, String>> dimsMap = this.getRelationSchemeDims();
        String firstDim = getDimInfoByKey(dimsMap, 0, "dimnum");
        String secondDim = getDimInfoByKey(dimsMap, 1, "dimnum");
        String threeDim = getDimInfoByKey(dimsMap, 2, "dimnum");

        if (StringUtils.isEmpty(firstDim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选取维度一", "DimensionRelationListPlugin_27", "epm-eb-formplugin"));
            return;
        }

        if (StringUtils.isEmpty(secondDim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选取维度二", "DimensionRelationListPlugin_28", "epm-eb-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(threeDim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“维度三”。", "MultiDimensionRelationListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> openParameter = new HashMap(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam(CURRENT_SCHEME_ID, schemeId);
        showParameter.setCustomParam(DIMENSIONMAP, SerializationUtils.toJsonString(this.getRelationSchemeDims()));
        
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dimension.dimensionrelation.MultiDimensionRelationUploadPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBCAK_IMPORT_CLOSE));

        this.getView().showForm(showParameter);
    }

    /**
     * 导出excel
     */
    private void exportExcel() {
        // Writes one row per exported grid row: number and name for the first three field keys,
        // then a localized enabled or disabled label. The rows go into the template workbook under
        // a single header row, and the resulting URL is sent to the client as a download.
        List<String[]> dataList = new ArrayList<>(16);
        List<String[]> headDataList = this.getHeadDataList();

        Map<String, String> f72DimMap = this.getAllF7Map();
        List<String> dimMapList = f72DimMap.keySet().stream().collect(Collectors.toList());
        if (dimMapList == null || dimMapList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。", "DimensionRelationListPlugin_16", "epm-eb-formplugin"));
            return;
        }
        String dimControlKey1 = dimMapList.get(0);
        // The second and third keys are null when the scheme has fewer dimensions.
        String dimControlKey2 = dimMapList.size() > 1 ? dimMapList.get(1) : null;
        String dimControlKey3 = dimMapList.size() > 2 ? dimMapList.get(2) : null;

        if (f72DimMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度关系。", "DimensionRelationListPlugin_16", "epm-eb-formplugin"));
            return;
        }
        List<DynamicObject> exportRowDys = getExportRowDys();
        for (DynamicObject row : exportRowDys) {
            String[] data = null;
            // A true status exports the localized "enabled" text; false exports "disabled".
            String stateStr = row.getBoolean("status") ? ResManager.loadKDString("启用", "DimensionRelationListPlugin_29", "epm-eb-formplugin")
                    : ResManager.loadKDString("禁用", "DimensionRelationListPlugin_30", "epm-eb-formplugin");

            String firstMemNum = "";
            String firstMemName = "";
            String secondMemNum = "";
            String secondMemName = "";
            String threeMemNum = "";
            String threeMemName = "";
            DynamicObject dim1Dy = row.getDynamicObject(dimControlKey1);
            if (dim1Dy != null) {
                firstMemNum = dim1Dy.getString("number");
                firstMemName = dim1Dy.getString("name");
            }
            DynamicObject dim2Dy = dimControlKey2 == null ? null : row.getDynamicObject(dimControlKey2);
            if (dim2Dy != null) {
                secondMemNum = dim2Dy.getString("number");
                secondMemName = dim2Dy.getString("name");
            }
            DynamicObject dim3Dy = dimControlKey3 == null ? null : row.getDynamicObject(dimControlKey3);
            if (dim3Dy != null) {
                threeMemNum = dim3Dy.getString("number");
                threeMemName = dim3Dy.getString("name");
            }
            data = new String[] { firstMemNum, firstMemName, secondMemNum, secondMemName, threeMemNum, threeMemName, stateStr };
            dataList.add(data);
        }
        String filename = getFileName();

        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, headDataList, dataList, sheet);
        // An empty URL means no file was produced, so no download is triggered.
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }

    }

    /**
     * 获取导出数据
     * @return
     */
    private List<DynamicObject> getExportRowDys() {
        // Exports the selected rows, or every grid row when none is selected.
        List<DynamicObject> rowDys = new ArrayList<>(16);
        EntryGrid treeEntry = (EntryGrid) this.getControl(TREEENTRYENTITY);
        int[] rows = treeEntry.getSelectRows();
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
        if (rows == null || rows.length == 0) {
            rowDys.addAll(dataEntity.getDynamicObjectCollection(TREEENTRYENTITY));
        } else {
            for (int i : rows) {
                rowDys.add(dataEntity.getDynamicObjectCollection(TREEENTRYENTITY).get(i));
            }
        }
        return rowDys;
    }

    /**
     * 获取导出文件名
     *
     * @return
     */
    private String getFileName() {
        // Joins the three dimension names with underscores and adds today's date as yyyyMMdd;
        // names A, B and C give "A_B_C", and a two-dimension scheme gives "A_B_".
        Map<String, Map<String, String>> dimsMap = this.getRelationSchemeDims();
        String dimname1 = getDimInfoByKey(dimsMap, 0, "dimname");
        String dimname2 = getDimInfoByKey(dimsMap, 1, "dimname");
        String dimname3 = getDimInfoByKey(dimsMap, 2, "dimname");
        String dimRelationName = dimname1 + "_" + dimname2 + "_" + dimname3;

        String filename = ResManager.loadResFormat("维度(%1)成员依赖关系_%2", "DimensionRelationListPlugin_31", "epm-eb-formplugin", new Object[] { dimRelationName, DateFormatUtils.format(new Date(), "yyyyMMdd") });
        return filename;
    }

    /**
     * 获取表头数据信息
     *
     * @return
     */

    private List<String[]> getHeadDataList() {
        // Builds a single header row of seven cells whose order matches the seven data columns
        // written in exportExcel: code and name for each of three dimensions, then status.
        Map<String, Map<String, String>> dimsMap = this.getRelationSchemeDims();
        String dimnum1 = getDimInfoByKey(dimsMap, 0, "dimnum");
        String dimname1 = getDimInfoByKey(dimsMap, 0, "dimname");

        String dimnum2 = getDimInfoByKey(dimsMap, 1, "dimnum");
        String dimname2 = getDimInfoByKey(dimsMap, 1, "dimname");

        String dimnum3 = getDimInfoByKey(dimsMap, 2, "dimnum");
        String dimname3 = getDimInfoByKey(dimsMap, 2, "dimname");

        String numFormat = ResManager.loadKDString("*成员编码（%s）", "DimensionRelationListPlugin_32", "epm-eb-formplugin");
        String nameFormat = ResManager.loadKDString("成员名称（%s）", "DimensionRelationListPlugin_33", "epm-eb-formplugin");
        String stateHead = ResManager.loadKDString("*状态", "DimensionRelationListPlugin_34", "epm-eb-formplugin");
        String[] headData = new String[] { String.format(numFormat, dimnum1), String.format(nameFormat, dimname1), String.format(numFormat, dimnum2), String.format(nameFormat, dimname2),String.format(numFormat, dimnum3), String.format(nameFormat, dimname3), stateHead };
        List<String[]> headDataList = new ArrayList<>(16);
        headDataList.add(headData);
        return headDataList;
    }

    /**
     * 根据key 在维度map 中获取对应的值
     *
     * @param dimsMap
     *            参数
     * @param index
     *            参数
     * @param key
     *            参数
     * @return
     */
    private String getDimInfoByKey(Map<String, Map<String, String>> dimsMap, int index, String key) {
        // Walks the map in iteration order to the entry at the given index. It returns "" when the
        // map has fewer entries, so index 2 on a two-dimension map gives "", and it returns null
        // when that entry lacks the key.
        String value = "";
        int pos = 0;
        for (Map.Entry<String, Map<String, String>> entry : dimsMap.entrySet()) {
            if (pos == index) {
                value = entry.getValue().get(key);
                break;
            }
            pos++;
        }
        return value;
    }

    /**
     * 维度选择回调
     * 
     * @param event
     */

    private void dimSelectCloseBack(ClosedCallBackEvent event) {
        // Writes the chosen members into the grid, starting at the row recorded by dimMemF7Select.
        // The first member goes into that row. Each further member goes into the next row when
        // that row is past the end or its field is empty; otherwise a row is inserted there, so
        // existing values are not overwritten. Start row 0, two members and one grid row: row 0 is
        // set and a new row is inserted at 1.
        IDataModel model = this.getModel();
        if (event.getReturnData() == null) {
            return;
        }
        String key = event.getActionId();
        // 普通维度+自定义维度
        if (!(customDimSet.contains(key) || dimSet.contains(key))) {
            return;
        }

        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }

        String dimPosKey = getCacheDimPosKey(key);
        String startRowStr = (String) this.getPageCache().get(dimPosKey);
        // The row index was cached as a string by dimMemF7Select.
        int startRow = Integer.parseInt(startRowStr);

        this.getModel().setValue(key, returnData.get(0).getPrimaryKeyValue(), startRow);
        // The row count is read once, before any inserts, and each further member is placed
        // against it.
        int entryCount = model.getEntryRowCount(TREEENTRYENTITY);

        if (returnData.size() > 1) {
            for (int i = 1; i < returnData.size(); i++) {
                int curentPos = startRow + i;
                if (curentPos >= entryCount) {
                    curentPos = model.insertEntryRow(TREEENTRYENTITY, curentPos);
                } else {
                    Object val = model.getValue(key, curentPos);
                    if (val != null) {
                        curentPos = model.insertEntryRow(TREEENTRYENTITY, curentPos);
                    }
                }
                model.setValue(key, returnData.get(i).getPrimaryKeyValue(), curentPos);
            }
        }
    }

    /**
     * 获取缓存的key
     * 
     * @param key
     * @return
     */
    private String getCacheDimPosKey(String key) {
        // Forms the page-cache key of the row that opened a picker; entity gives "entity_index".
        return key + '_' + "index";
    }

}
