/*
 * Manages the custom properties of one dimension in a model, and the values under each property. A
 * tree lists the properties under a synthetic root with id "0", and focusing a node loads that
 * property's values into the entry grid. The page cache keeps the model and dimension ids, the
 * serialized tree, and the ids of the current and previous focused nodes. Unsaved grid edits are
 * found by comparing each row with its saved record. Before a tree switch, a guarded toolbar click
 * or a close, the user is asked to save, and confirmCallBack handles the answer by callback id.
 * Property editing and import open modal forms whose close callbacks rebuild the tree, and export
 * writes an Excel workbook for download.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Methods such as canDoOperation, writeLog and the base click and confirm handlers come from the
 * main/sub-model form base class, and each override here calls the inherited version first.
 */
public class CustomPropertySetPlugin extends MainSubAbstractFormPlugin {

    /**
     * Control keys for the property tree, the buttons and the entry grid. Each button key is
     * registered in registerListener and matched in click.
     */
    private static final String TREEVIEW = "treeviewap";
    private static final String ADD_PROPERTY = "addproperty";
    private static final String EDIT_PROPERTY = "editproperty";
    private static final String DEL_PROPERTY = "delproperty";
    private static final String MOVE_UP = "moveup";
    private static final String MOVE_DOWN = "movedown";
    private static final String ADD_VALUE = "addvalue";
    private static final String DEL_VALUE = "delvalue";
    private static final String REFRESH = "refresh";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    private static final String IMPORTPAGE = "importPage";
    /**
     * The same string is used as the custom parameter name when the form opens and as the
     * page-cache key that getDimensionId reads. The import page is given it under the same name.
     */
    private static final String DIMENSION= "dimensionId";
    private static final String MODEL = "model";
    /**
     * Action id for the close callback of the property form; closedCallBack compares against it to
     * decide whether to rebuild the tree.
     */
    private static final String ADD_PROPERTY_CLOSECALLBACK = "addPorpertycallback";
    /**
     * FOCUSNODEID holds the node whose values the grid now shows, and PRE_FOCUSNODEID the one
     * before it. The tree-switch save prompt relies on PRE_FOCUSNODEID to save the values still
     * shown for the old property.
     */
    private static final String FOCUSNODEID = "focusNodeId";
    private static final String PRE_FOCUSNODEID = "pre_focusNodeId";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Keys whose clicks beforeClick guards with the unsaved-change prompt, together with labelArr.
     * The value buttons addvalue and delvalue are in neither array, so they act on the grid
     * without a prompt.
     */
    private static String[] vectorArr = {"addproperty","editproperty","delproperty","movedown","moveup"};
    private static String[] labelArr = {"refresh","import","export"};
    private static final Log log = LogFactory.getLog(CustomPropertySetPlugin.class);

    /**
     * Upper bound on properties per model and dimension, checked in click before the add form
     * opens; with 15 already present the add is refused.
     */
    public static final int MAX_PROPERTY_SIZE = 15;

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = this.getView().getControl(TREEVIEW);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                CustomPropertySetPlugin.this.treeOnClick(tree, true, true);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(ADD_PROPERTY, EDIT_PROPERTY, DEL_PROPERTY, MOVE_UP, MOVE_DOWN, ADD_VALUE,
                DEL_VALUE, REFRESH, IMPORT, EXPORT);
    }

    /**
     * Runs when the form opens. The model and dimension ids arrive as custom parameters and are
     * cached as strings, because later events read them from the page cache.
     */
    public void afterCreateNewData(EventObject e) {
        Long dimensionId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        // If either id is missing, nothing is cached and the tree is not built, so getModelId and
        // getDimensionId return 0 from then on.
        if (IDUtils.isNull(dimensionId) || IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("体系或维度不存在，请返回后重试。", "CustomPropertySetPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put("dimensionId", dimensionId.toString());
        this.getPageCache().put("model", modelId.toString());
        // A null node id makes initTree focus the first property, or the root if the dimension has
        // none.
        this.initTree(null);
    }

    /**
     * With isNeedCheck the decision is left to beforeChangeProperty, which may prompt and which
     * records the focus ids itself. Otherwise the grid is reloaded only if isNeedRefresh is set,
     * and the focus ids shift by one. Example: grid on A, tree now on B gives PRE=A and FOCUS=B.
     */
    protected void treeOnClick(TreeView tree, boolean isNeedCheck, boolean isNeedRefresh) {
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }
        if (isNeedCheck) {
            this.beforeChangeProperty(nodeId);
        } else {
            if (isNeedRefresh) {
                this.refreshEntry(nodeId);
            }
            this.getPageCache().put(PRE_FOCUSNODEID, this.getPageCache().get(FOCUSNODEID));
            this.getPageCache().put(FOCUSNODEID, nodeId);
        }
    }

    /**
     * Reloads the grid from the database for one property. The grid is cleared before the id
     * check, so an empty id leaves it empty.
     */
    private void refreshEntry(String propertyId) {

        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(ENTRYENTITY);
        if (StringUtils.isEmpty(propertyId)) {
            return;
        }
        // Only id, number and name are read; the value id goes into the "property" reference
        // field, which links the row to its saved record for check and save.
        DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValuie(
                Long.parseLong(propertyId), "id,number,name");
        if (null != dynamicObjects && dynamicObjects.size() > 0) {
            // All rows are created in one call and then filled by index, so row i of the grid
            // matches element i of the query result.
            dataModel.batchCreateNewEntryRow(ENTRYENTITY, dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                dataModel.setValue("number", dynamicObjects.get(i).getString("number"), i);
                dataModel.setValue("name", dynamicObjects.get(i).getString("name"), i);
                dataModel.setValue("property", dynamicObjects.get(i).getString("id"), i);
                // Saved values keep their number; only rows added through addvalue have an
                // editable number cell.
                this.getView().setEnable(Boolean.FALSE, i,"number");
            }

        }
    }

    /**
     * Rebuilds the tree from the database, caches it, replaces all tree nodes and expands the root
     * "0". A given nodeId is focused again; otherwise the first property, or the root if there is
     * none.
     */
    private void initTree(String nodeId) {
        TreeNode root = createRootNode();
        DynamicObjectCollection properties = DimensionPropertyServiceHelper.getInstance()
                .queryDimensionPropertys(getModelId(), getDimensionId(), "id,number,name");
        TreeNode tree = createTree(root, properties);
        cacheTree(tree);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.deleteAllNodes();
        treeView.addNode(tree);
        treeView.expand("0");
        if (StringUtils.isEmpty(nodeId)) {
            if(root.getChildren() != null && root.getChildren().size() >0){
                treeView.focusNode(root.getChildren().get(0));
            } else {
                treeView.focusNode(root);
            }
        } else {
            // The tree has only two levels (root and properties), so a search depth of 5 reaches
            // every node.
            TreeNode node = tree.getTreeNode(nodeId, 5);
            treeView.focusNode(node);
        }
        // Loads the focused node's values without the save prompt, and shifts the focus ids. Any
        // unsaved grid edits are dropped here, so callers save before rebuilding.
        treeOnClick(treeView, false, true);
    }

    /**
     * The page cache holds strings, so the tree is stored Base64-serialized; getCacheTree reverses
     * this and returns null if no tree was cached yet.
     */
    private void cacheTree(TreeNode tree) {
        this.getPageCache().put("tree", SerializationUtils.serializeToBase64(tree));
    }

    private TreeNode getCacheTree(){
        if(this.getPageCache().get("tree") != null){
            TreeNode tree = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tree"));
            return tree;
        }
        return null;
    }

    /**
     * The focused node is read before the switch, so each action applies to the property now
     * selected in the tree. For the root it is "0", which the property actions refuse.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        TreeView tree = this.getControl(TREEVIEW);
        String nodeId = tree.getTreeState().getFocusNodeId();
        switch (key) {
            case ADD_PROPERTY:
                // Only ids are needed to count the dimension's properties. At the limit the tree
                // is rebuilt so the user sees the current list, and the add form is not opened.
                DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance()
                        .queryDimensionPropertys(getModelId(), getDimensionId(), "id");
                if (dynamicObjects != null && dynamicObjects.size() >= MAX_PROPERTY_SIZE) {
                    this.initTree(null);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("最多允许新增"+MAX_PROPERTY_SIZE +"个自定义属性。",
                                    "CustomPropertySetPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openPropertyPage(null, ADD_PROPERTY);
                break;
            case EDIT_PROPERTY:
                openPropertyPage(nodeId, EDIT_PROPERTY);
                break;
            // Deletion passes four gates in order before the confirm dialog: a real property is
            // selected, it has no values, it is not referenced by a template, and the
            // member-reference check finds nothing.
            case DEL_PROPERTY:
                if (StringUtils.isEmpty(nodeId) || StringUtils.equals("0", nodeId)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                String msg = this.beforedelProperty(nodeId);

                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }

                msg = DimPropertyHelper.beforeDelPropertyByQuoteTemplate(nodeId);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }

                // The reference check is for the property as an attribute across the model,
                // passing 0 as the dimension; any hit shows the reference details in a message box
                // and stops.
                QuoteCheckResult quoteCheckResult = MemberQuote.get()
                        .checkQuoteResult(new CheckQuote(this.getModelId(), 0L,
                                Sets.newHashSet(IDUtils.toLong(nodeId)), MemberTypeEnum.ATTRIBUTE));
                if (quoteCheckResult.isHasQuote()) {
                    this.getView().showMessage(
                            ResManager.loadKDString("自定义属性已被引用，不可删除", "CustomPropertySetPlugin_40", "epm-eb-formplugin", new Object[0]),
                            quoteCheckResult.getMsg(),
                            MessageTypes.Default);
                    return;
                }

                // The actual delete happens in confirmCallBack under "delete_property", after the
                // user answers Yes.
                this.getView().showConfirm(
                        ResManager.loadKDString("是否删除所选自定义属性，请确认。", "CustomPropertySetPlugin_2", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_property", this));
                break;
            // moveUp and moveDown show their own messages when no move is possible; the main/sub
            // sign update runs after the call either way.
            case MOVE_UP:
                this.moveUp(nodeId);
                updateMainSubSign();
                break;
            case MOVE_DOWN:
                this.moveDown(nodeId);
                updateMainSubSign();
                break;
            case ADD_VALUE:
                if (StringUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Adds an empty row only; it is written to the database by save, under the focused
                // property, once number and name are filled in.
                this.getModel().createNewEntryRow(ENTRYENTITY);
                break;
            case DEL_VALUE:
                beforeDelete();
                break;
            // Reloading discards any unsaved edits in the grid without asking.
            case REFRESH:
                refreshEntry(nodeId);
                break;
            case IMPORT:
                openImportPage();
                break;
            case EXPORT:
                exportData();
                break;
            default:
                break;
        }

    }

    /**
     * Swaps the selected property with the nearest one above it in dseq order, then rebuilds the
     * tree with the same property focused.
     */
    private void moveUp(String id){
        if (StringUtils.isEmpty(id) || StringUtils.equals("0", id)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String memberformkey = "eb_customproperty";
        DynamicObject pro1 = BusinessDataServiceHelper.newDynamicObject(memberformkey);
        // A blank object of the entity is created only to get its type name, which is then used to
        // load the full stored record for the id.
        pro1= BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
        int seq = getDseq(Long.parseLong(id),memberformkey);

        // getDseq returns 1 both for the first position and for an id it cannot find, so in both
        // cases the move is refused as already at the top.
        if (seq == 1) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前自定义属性位置已经是第一行。", "CustomPropertySetPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The nearest predecessor is the single row of this dimension with the largest dseq below
        // the current one, hence "dseq desc" with a limit of 1.
        QFilter qf1 = new QFilter("dseq", "<", pro1.getInt("dseq"));
        QFilter qf2 = new QFilter("dimension", "=", getDimensionId());
        QFilter[] filters = {qf1, qf2};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), memberformkey, "id,dseq",
                filters, "dseq desc", 1);

        // A dseq of 0 skips the move without any message.
        if (seq != 0) {
            if (dcs != null && dcs.size() > 0) {
                DynamicObject pro2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
                // Example: selected dseq 3, predecessor dseq 2; after the swap the selected has 2
                // and the predecessor 3, and both are saved in one call.
                int selectseq = pro1.getInt("dseq");
                int movedseq = pro2.getInt("dseq");
                pro2.set("dseq", selectseq);
                pro1.set("dseq", movedseq);
                Object[] objs = new Object[2];
                objs[0] = pro1;
                objs[1] = pro2;
                try {
                    SaveServiceHelper.save(pro1.getDataEntityType(), objs);
                } catch (Exception e) {
                }
                initTree(id);
            } else {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("当前自定义属性位置已经是第一行。", "CustomPropertySetPlugin_4", "epm-eb-formplugin",
                                        new Object[0]));
            }
        }
    }

    /**
     * Mirror of moveUp: swaps with the nearest property below and rebuilds the tree focused on the
     * same id.
     */
    private void moveDown(String id){

        if (StringUtils.isEmpty(id) || StringUtils.equals("0", id)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String memberformkey = "eb_customproperty";
        DynamicObject pro1 = BusinessDataServiceHelper.newDynamicObject(memberformkey);
        pro1= BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
        int seq = getDseq(Long.parseLong(id), memberformkey);
        // The last position is found by comparing with the highest dseq in the dimension. An empty
        // dimension gives 0, which a stored dseq of 0 would also match.
        int maxseq = getMaxDSeq();
        if (seq == maxseq) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前自定义属性位置已经是最后一行。", "CustomPropertySetPlugin_5", "epm-eb-formplugin",
                                    new Object[0]));
            return;
        }
        // The nearest successor is the single row with the smallest dseq above the current one, so
        // the sort is ascending with a limit of 1.
        QFilter qf1 = new QFilter("dseq", ">", pro1.getInt("dseq"));
        QFilter qf2 = new QFilter("dimension", "=", getDimensionId());
        QFilter[] filters = {qf2,qf1};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), memberformkey, "id,dseq", filters, "dseq",
                1);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject pro2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
            // Example: selected dseq 2, successor dseq 4; after saving the selected has 4 and the
            // successor 2, so the order follows even when dseq values have gaps.
            int selectseq = pro1.getInt("dseq");
            int movedseq = pro2.getInt("dseq");
            pro2.set("dseq", selectseq);
            pro1.set("dseq", movedseq);
            Object[] objs = new Object[2];
            objs[0] = pro1;
            objs[1] = pro2;
            try {
                SaveServiceHelper.save(pro1.getDataEntityType(), objs);
            } catch (Exception e) {
            }
            initTree(id);
        } else {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前自定义属性位置已经是最后一行。", "CustomPropertySetPlugin_5", "epm-eb-formplugin",
                                    new Object[0]));
        }
    }

    /**
     * Highest dseq of the dimension's properties, read from the first row of a descending sort; 0
     * when the dimension has no properties.
     */
    public int getMaxDSeq() {
        QFilter fdimenId = new QFilter("dimension", "=", this.getDimensionId());
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "eb_customproperty", "dseq",
                filters, "dseq desc");
        if (dcs != null) {
            if (dcs.size() == 0)
                return 0;
            return dcs.get(0).getInt("dseq");
        }
        return 0;
    }

    /**
     * Reads the dseq of one record by id. Zero matches, or more than one, give 1, which callers
     * treat as the first position.
     */
    private int getDseq(long id,String entityId) {
        QFilter propertyQf = new QFilter("id", "=", id);
        QFilter[] filters = {propertyQf};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "dseq", filters,
                "dseq");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("dseq");
        }
        return 1;
    }

    /**
     * Runs only after the user confirms. The template-reference check is repeated because the data
     * may have changed while the dialog was open.
     */
    private void deleteProperty(String nodeId){
        String msg = DimPropertyHelper.beforeDelPropertyByQuoteTemplate(nodeId);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }


        // 删除自定义属性
        try {


            // On success the delete is logged, the tree is rebuilt focused on the first property
            // and a success notice is shown; any exception goes to the shared exception handler
            // instead.
            DimensionPropertyServiceHelper.getInstance().deleteProperty(new Object[]{nodeId});
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除自定义属性",
                    "CustomPropertySetPlugin_41", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("自定义属性删除成功。",
                    "CustomPropertySetPlugin_42", "epm-eb-formplugin");
            writeLog("delete", opName, opDesc);
            initTree(null);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "CustomPropertySetPlugin_6", "epm-eb-formplugin", new Object[0]));

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "delete-customProperty", ex);
        }finally {
            // The member-property cache version for the model and dimension is bumped whether or
            // not the delete succeeded, so cached property data is reloaded.
            MemberPropCacheService.updateVersion(getModelId(), getDimensionId());
        }

    }

    /**
     * Returns an empty string when the property has no values and a message otherwise; the caller
     * blocks the delete on any non-empty result.
     */
    private String beforedelProperty(String nodeId){
        String msg="";
        // 判断该属性是否已经存在属性值
        boolean isExist = DimensionPropertyServiceHelper.getInstance().checkPropertyExistValue(Long.parseLong(nodeId));
        if (isExist) {
            msg = ResManager.loadKDString("选中的自定义属性含有属性值，无法删除。", "CustomPropertySetPlugin_7", "epm-eb-formplugin", new Object[0]);
            return msg;
        }
        return msg;
    }

    /**
     * Decides how selected value rows are removed. Rows never saved are dropped from the grid at
     * once, while saved ones must pass reference checks and a confirmation first.
     */
    private void beforeDelete() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择至少一行数据。", "CustomPropertySetPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // flag stays true only while every selected row lacks a link to a saved value; one linked
        // row sends the whole selection through the checked path.
        boolean flag = true;
        Set<Long> cusPropertiesIds = new HashSet<>(rows.length);
        for (int row : rows) {
            DynamicObject rowData = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            if (rowData != null && rowData.get("property") != null) {
                cusPropertiesIds.add(rowData.getDynamicObject("property").getLong("id"));
                flag = false;
            }
        }
        if(flag){
            this.getModel().deleteEntryRows(ENTRYENTITY, rows);
        }else {
            // The reference message is computed here but shown only after the quote checks below
            // pass, so a quote hit takes priority.
            String checkRefMsg = CustomPropertyUtils.checkRefCustomPropertyValue(cusPropertiesIds);
            // The value quote check runs first with dimension 0, and a second time with the real
            // dimension only if the first finds nothing.
            QuoteCheckResult quoteCheckResult = MemberQuote.get()
                    .checkQuoteResult(new CheckQuote(this.getModelId(), 0L, cusPropertiesIds, MemberTypeEnum.ATTRIBUTEVALUE));
            if (!quoteCheckResult.isHasQuote()) {
                long dimensionId = IDUtils.toLong(this.getPageCache().get(DIMENSION));
                quoteCheckResult = MemberQuote.get()
                        .checkQuoteResult(new CheckQuote(this.getModelId(), dimensionId, cusPropertiesIds, MemberTypeEnum.ATTRIBUTEVALUE));
            }
            if (quoteCheckResult.isHasQuote()) {
                this.getView().showMessage(
                        ResManager.loadKDString("自定义属性值已被引用，不可删除", "CustomPropertySetPlugin_39", "epm-eb-formplugin", new Object[0]),
                        quoteCheckResult.getMsg(),
                        MessageTypes.Default);
                return;
            }
            if (StringUtils.isNotEmpty(checkRefMsg)) {
                this.getView().showTipNotification(checkRefMsg);
                return;
            }
            // The delete happens in confirmCallBack under "delete_propertyValue" via
            // deleteEntryRow.
            this.getView().showConfirm(
                    ResManager.loadKDString("是否删除所选属性值，请确认。", "CustomPropertySetPlugin_9", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_propertyValue", this));
        }

    }

    /**
     * Dispatches every confirmation raised by this form by callback id. nodeId is the node focused
     * now, which after a tree switch is already the new property.
     */
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        TreeView tree = this.getControl(TREEVIEW);
        String nodeId = tree.getTreeState().getFocusNodeId();
        TreeNode root = this.getCacheTree();
        if ("delete_propertyValue".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.deleteEntryRow();
        } else if ("savePropertyValue".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                nodeId = this.getPageCache().get(PRE_FOCUSNODEID);
                if (StringUtils.isEmpty(nodeId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("属性不存在", "CustomPropertySetPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // On a validation failure the tree is moved back to the old node, and treeOnClick
                // without refresh only shifts the focus ids, keeping the edits in the grid.
                // Example: editing A, clicked B gives PRE=B and FOCUS=A afterwards.
                String msg = this.checkBeforeSave();
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    if (root != null) {
                        TreeNode node = root.getTreeNode(nodeId, 5);
                        tree.focusNode(node);
                    }
                    treeOnClick(tree, false, false);
                    return;
                }
                this.save(nodeId);
            }else {
                refreshEntry(nodeId);
                this.getPageCache().put(PRE_FOCUSNODEID, this.getPageCache().get(FOCUSNODEID));
                this.getPageCache().put(FOCUSNODEID, nodeId);
            }
        } else if ("savePropertyValBfeClick".equals(key)) {
            String clickSign = this.getPageCache().get("clickSign");
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.getPageCache().remove("clickSign");
                if (nodeId == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("属性值对应的属性不存在。", "CustomPropertySetPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                String msg = this.checkBeforeSave();
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }
                this.save(nodeId);
            } else if (StringUtils.isNotEmpty(clickSign)) {
                this.invokeClickByNumber(clickSign);
            }
        } else if ("delete_property".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            deleteProperty(nodeId);
        } else if ("saveBeforeClose".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                if (nodeId == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("属性值对应的属性不存在。", "CustomPropertySetPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                String msg = this.checkBeforeSave();
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }
                this.save(nodeId);
            }
            this.getPageCache().put("close", "true");
            this.getView().close();
        }

        // Early returns above skip this, so the main/sub sign is updated only when a Yes answer
        // ran through to the end of its branch.
        Set<String> sets = Sets.newHashSet("delete_propertyValue", "savePropertyValue",
                "savePropertyValBfeClick", "delete_property", "saveBeforeClose");
        if (sets.contains(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            updateMainSubSign();
        }

    }

    /**
     * Applies only when the form was opened from a member, with memberId, dataMeta and
     * membernumber all given. It marks the records in every sub-model that carry that member
     * number, through the helper's sub-sign update on the dataMeta entity.
     */
    private void updateMainSubSign() {
        Long memberId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("memberId"));
        String dataMeta = (String) this.getView().getFormShowParameter().getCustomParam("dataMeta");
        String membernumber = (String) this.getView().getFormShowParameter().getCustomParam("membernumber");
        if (memberId == 0L || StringUtils.isEmpty(dataMeta) || StringUtils.isEmpty(membernumber)) {
            return;
        }
        Long modelId = getModelId();
        BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        Set<Long> allSubIds = instance.getAllSubIds(modelId);
        // With no sub-models there is nothing to mark, and no query is made.
        if (CollectionUtils.isNotEmpty(allSubIds)) {
            // 查询业务模型下的成员
            //查询维度在业务模型下的成员数据
            QFilter qFilter = new QFilter("number", "=", membernumber);
            qFilter.and("model", "in", allSubIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                Set<Long> ids = new HashSet<>(16);
                dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
                instance.updateSubSign(dataMeta, "3", ids);
            }
        }
    }

    /**
     * Re-triggers a cancelled button click by key; the listener is added so the click event
     * reaches this plugin, and it passes through beforeClick again.
     */
    private void invokeClickByNumber(String apNumber) {
        Button btn = this.getControl(apNumber);
        btn.addClickListener(this);
        btn.click();
    }

    /**
     * Deletes the selected saved values. Unlinked rows contribute no id and are only removed from
     * the grid at the end.
     */
    private void deleteEntryRow(){
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        List<Long> ids = new ArrayList<>();
        for (int row : rows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            if (dynamicObject != null && dynamicObject.get("property") != null) {
                ids.add(dynamicObject.getLong("property.id"));
            }
        }

        // All steps share one transaction. An exception marks it for rollback, logs it and is
        // rethrown as a business exception, so the grid rows are not removed on failure.
        try (TXHandle txHandle = TX.required("delPropVals")){
            try {
                // 获取属性和属性值  Map<属性, Set<属性值>>
                DynamicObjectCollection propertyValueList = QueryServiceHelper.query("eb_custompropertyvalue",
                        "number, property.number", new QFilter[]{
                                new QFilter("id", "in", ids)
                        });
                // Groups value numbers by their property number, keeping first-seen order.
                // Example: values V1 and V2 of property P give P -> {V1, V2}.
                Map<String /* Property number */, Set<String>> propertyIdAndValueNumbersMap = new LinkedHashMap<>(16);
                for (DynamicObject dynamicObject : propertyValueList) {
                    Set<String> strings = propertyIdAndValueNumbersMap.computeIfAbsent(
                            dynamicObject.getString("property.number"), t -> new HashSet<>(16));
                    strings.add(dynamicObject.getString("number"));
                }
                // 获取子模型下对应的属性值ID
                // 根据子模型标识更新附属模型里的属性值标识
                Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(this.getModelId());
                // For each property, values in sub-models are matched by property number plus
                // value number, not by id, and the helper marks the matches in the value entity.
                for (Map.Entry<String, Set<String>> entry : propertyIdAndValueNumbersMap.entrySet()) {
                    QFilter qFilter = new QFilter("property.model", "in", allSubIds);
                    qFilter.and("property.number", "=", entry.getKey());
                    qFilter.and("number", "in", entry.getValue());
                    DynamicObjectCollection subModelPropertyValueIds = QueryServiceHelper.query("eb_custompropertyvalue",
                            "id", qFilter.toArray());
                    Set<Long> subPropertyValueIds = new HashSet<>(16);
                    for (DynamicObject subModelPropertyValueId : subModelPropertyValueIds) {
                        subPropertyValueIds.add(subModelPropertyValueId.getLong("id"));
                    }
                    if (CollectionUtils.isNotEmpty(subPropertyValueIds)) {
                        BgmdMainSubControlHelper.getInstance().updateSubSign("eb_custompropertyvalue", "2",
                                subPropertyValueIds);
                    }
                }
                // Only after the sub-model marks are written are the values deleted from this
                // model, and their permission records and allocation records cleaned up.
                DeleteServiceHelper.delete("eb_custompropertyvalue", new QFilter[] {new QFilter("id", "in", ids)});
                MembPermRecordUtil.dealPermRecordAndVerByPropValIds(this.getModelId(), this.getDimensionId(), ids);
                //清除属性值分发记录
                TemplatePermServiceHelper.deletePropertyAllocateRecord(ids);
                this.getModel().deleteEntryRows(ENTRYENTITY, rows);
            }catch (Exception e) {
                txHandle.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * The confirm button validates and saves the grid for the focused property, updates the
     * sub-model sign, writes the save log and closes. save rebuilds the grid from the database, so
     * beforeClosed normally finds no edits and does not prompt.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btnconfirm".equals(key)) {
            TreeView tree = this.getControl(TREEVIEW);
            String nodeId = tree.getTreeState().getFocusNodeId();
            if (nodeId == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("属性值对应的属性不存在。", "CustomPropertySetPlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String msg = this.checkBeforeSave();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            this.save(nodeId);
            updateMainSubSign();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存自定义属性值",
                    "CustomPropertySetPlugin_35", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("自定义属性值保存成功。",
                    "CustomPropertySetPlugin_36", "epm-eb-formplugin");
            writeLog("save", opName, opDesc);
            this.getView().close();

        }

    }

    /**
     * Writes the grid back for one property. Rows linked to a saved value become updates, and the
     * rest are inserted under nodeId; dseq follows the grid order.
     */
    private void save(String nodeId) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);

        Map<Long, Integer> existIds = new HashMap<>();
        List<Integer> addRows = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            if (entry.get("property") != null && StringUtils.isNotEmpty(entry.getString("property.id"))) {
                // existIds maps a value id to its zero-based row index (seq - 1). If one value
                // appears in two rows, the later row wins.
                existIds.put(entry.getLong("property.id"), entry.getInt("seq") - 1);
            } else {
                addRows.add(entry.getInt("seq") - 1);
            }
        }
        List<DynamicObject> saves = new ArrayList<>(16);
        // One bulk load for every linked value; ids no longer found are simply not returned and so
        // not saved.
        DynamicObject[] exists = BusinessDataServiceHelper.load(existIds.keySet().toArray(new Long[0]),
                BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue").getDynamicObjectType());
        for (DynamicObject exist : exists) {
            Long existId = exist.getLong("id");
            Integer seq = existIds.get(existId);
            if (seq != null) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, seq);
                if (dynamicObject != null) {
                    exist.set("number", dynamicObject.getString("number"));
                    exist.set("name", dynamicObject.getString("name"));
                    exist.set("modifier", UserUtils.getUserId());
                    exist.set("modifydate", TimeServiceHelper.now());
                    // Row order becomes stored order. Example: a value in the third grid row has
                    // seq 3, index 2, and is saved with dseq 3.
                    exist.set("dseq", existIds.get(existId) + 1);
                    saves.add(exist);
                }
            }
        }
        for (Integer addRow : addRows) {
            DynamicObject newProperty = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, addRow);
            // New rows with an empty number or name are skipped silently; checkBeforeSave normally
            // rejects them before this point.
            if (dynamicObject == null || StringUtils.isEmpty(dynamicObject.getString("number")) || StringUtils
                    .isEmpty(dynamicObject.getString("name"))) {
                continue;
            }
            newProperty.set("number", dynamicObject.getString("number"));
            newProperty.set("name", dynamicObject.getString("name"));
            // New values are stored with source "0" and linked to the property by the node id
            // string.
            newProperty.set("source", "0");
            newProperty.set("property", nodeId);
            newProperty.set("creater", UserUtils.getUserId());
            newProperty.set("modifier", UserUtils.getUserId());
            newProperty.set("createdate", TimeServiceHelper.now());
            newProperty.set("modifydate", TimeServiceHelper.now());
            newProperty.set("dseq", addRow + 1);
            saves.add(newProperty);
        }

        // All updates and inserts go in one save call; a failure is logged and rethrown as a
        // business exception, so the tree is not rebuilt.
        try {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }finally {
            // Runs whether or not the save worked. The cache version is bumped by dimension when
            // one is known, otherwise by the property id, and a value-change event is posted
            // asynchronously for the model.
            Long modelId = getModelId();
            Long dimensionId = getDimensionId();
            if(IDUtils.isNotNull(dimensionId)) {
                MemberPropCacheService.updateVersion(modelId, dimensionId);
            } else {
                MemberPropCacheService.updateVersion(modelId, Collections.singletonList(Long.parseLong(nodeId)));
            }

            EventBusUtil.asyncPost(new PropValueChangeEvent(modelId));
        }
        // Reached only after a successful save; rebuilding reloads the grid from the database so
        // the new rows get their links.
        initTree(nodeId);

    }

    /**
     * Guards property, refresh, import and export clicks against losing unsaved grid edits. Other
     * keys and an empty grid pass straight through.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (!(Arrays.asList(vectorArr).contains(key) || Arrays.asList(labelArr).contains(key))) {
            return;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }
        boolean flag = this.check(dynamicObjects);
        if (flag) {
            // A clickSign already present means this is the replay from confirmCallBack; it is
            // consumed and the click goes ahead.
            if (this.getPageCache().get("clickSign") != null) {
                this.getPageCache().remove("clickSign");
            } else {
                // The first click is cancelled and its key remembered, so the answer under
                // "savePropertyValBfeClick" can save or replay it.
                evt.setCancel(true);
                this.getPageCache().put("clickSign", key);
                this.getView().showConfirm(
                        ResManager.loadKDString("检测到有修改属性值，是否保存。", "CustomPropertySetPlugin_12", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("savePropertyValBfeClick", this));
            }
        }
    }

    /**
     * Called on every tree node click. An empty grid has nothing to lose, so the new node loads at
     * once.
     */
    private void beforeChangeProperty(String nodeId) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            this.refreshEntry(nodeId);
            this.getPageCache().put(PRE_FOCUSNODEID, this.getPageCache().get(FOCUSNODEID));
            this.getPageCache().put(FOCUSNODEID, nodeId);
            return;
        }
        boolean flag = this.check(dynamicObjects);
        // The focus ids are shifted before the prompt, so the callback can find the node whose
        // values are still on screen in PRE_FOCUSNODEID.
        this.getPageCache().put(PRE_FOCUSNODEID, this.getPageCache().get(FOCUSNODEID));
        this.getPageCache().put(FOCUSNODEID, nodeId);
        if (flag) {
            // The "treeOnClick" entry is put in the page cache before the save prompt.
            // checkBeforeSave reads that entry before it runs the operation check.
            this.getPageCache().put("treeOnClick", "1");
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到有修改属性值，是否保存。", "CustomPropertySetPlugin_12", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("savePropertyValue", this));
        } else {
            // Without edits the grid simply switches to the new property's values.
            this.refreshEntry(nodeId);
        }
    }

    /**
     * Blocks closing while the grid has edits, unless the "close" flag was set by the
     * save-before-close callback.
     */
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = this.getPageCache().get("close");
        if (StringUtils.isNotEmpty(close)) {
            return;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }
        boolean flag = this.check(dynamicObjects);
        if (flag) {
            e.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到有修改属性值，是否保存。", "CustomPropertySetPlugin_12", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveBeforeClose", this));
        }
    }

    /**
     * Returns true at the first row that is new (no linked value) or whose number or name differs
     * from the linked saved value. Example: a saved name "East" edited to "East1" counts as a
     * change.
     */
    private boolean check(DynamicObjectCollection dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (StringUtils.isEmpty(dynamicObject.getString("property.id"))) {
                return true;
            }
            String number = dynamicObject.getString("number");
            String numberOld = dynamicObject.getString("property.number");
            String name = dynamicObject.getString("name");
            String nameOld = dynamicObject.getString("property.name");
            if (!nameOld.equals(name) || !numberOld.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first problem found as a message, or "" when the grid is valid; an empty grid is
     * valid.
     */
    private String checkBeforeSave() {
        if(StringUtils.isNotEmpty(String.valueOf(this.getPageCache().get("treeOnClick")))) {
            try {
                // The inherited operation check for the confirm button runs first. Its exception
                // message becomes the result, and the grid checks are skipped.
                this.canDoOperation("btnconfirm");
            }catch (Exception e){
                return e.getMessage();
            }

        }
        Map<String, Integer> map = new HashMap<>();
        Map<String, Integer> map1 = new HashMap<>();
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return "";
        }
        // Rows are checked in grid order: number present, number format, name present, then
        // duplicates against earlier rows. The first failure ends the scan.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (StringUtils.isNotEmpty(dynamicObject.getString("number"))) {

                if(!CheckStringsUtil.checkAllowNumStartForCustonProperty(dynamicObject.getString("number"))) {

                    return ResManager.loadKDString("属性值编码只能包含半角数字和半角字母，请重新输入。",
                            "CustomPropertySetPlugin_13", "epm-eb-formplugin", new Object[0]);
                }

                if (StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    // The maps remember the row seq of each number and name seen so far. Example:
                    // rows 2 and 5 with the same number give a message naming rows 2 and 5.
                    if (map.containsKey(dynamicObject.getString("number"))) {
                        int row1 = map.get(dynamicObject.getString("number"));
                        int row2 = dynamicObject.getInt("seq");
                        return ResManager.loadResFormat("第%1行与%2行编码重复，请修改后重试。",
                                "CustomPropertySetPlugin_14", "epm-eb-formplugin", new Object[] {row1, row2});
                    }
                    if (map1.containsKey(dynamicObject.getString("name"))) {
                        int row1 = map1.get(dynamicObject.getString("name"));
                        int row2 = dynamicObject.getInt("seq");
                        return ResManager.loadResFormat("第%1行与%2行名称重复，请修改后重试。",
                                "CustomPropertySetPlugin_17", "epm-eb-formplugin", new Object[]{row1, row2});
                    }
                    map.put(dynamicObject.getString("number"), dynamicObject.getInt("seq"));
                    map1.put(dynamicObject.getString("name"), dynamicObject.getInt("seq"));

                } else {
                    return ResManager.loadResFormat("请填写第%1行名称。",
                            "CustomPropertySetPlugin_18", "epm-eb-formplugin", new Object[]{dynamicObject.getInt("seq")});
                }

            } else {
                return ResManager.loadResFormat("请填写第%1行编码。",
                        "CustomPropertySetPlugin_19", "epm-eb-formplugin", new Object[]{dynamicObject.getInt("seq")});

            }
        }
        return "";

    }

    /**
     * Opens the property form modally with the cached model and dimension ids. Adding starts a new
     * record, and editing loads the given id; editing needs a real property selected, not the root
     * "0".
     */
    private void openPropertyPage(String id, String keyNum) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_customproperty");
        showParameter.setCustomParam(MODEL, this.getPageCache().get(MODEL));
        showParameter.setCustomParam(DIMENSION, this.getPageCache().get(DIMENSION));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_PROPERTY_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (keyNum.equals(ADD_PROPERTY)) {
            showParameter.setCaption(
                    ResManager.loadKDString("新增自定义属性", "CustomPropertySetPlugin_20", "epm-eb-formplugin", new Object[0]));
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            if (keyNum.equals(EDIT_PROPERTY) && (StringUtils.isEmpty(id) || StringUtils.equals("0", id))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择修改项", "CustomPropertySetPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(
                    ResManager.loadKDString("修改自定义属性", "CustomPropertySetPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        // The form's return data arrives in closedCallBack under ADD_PROPERTY_CLOSECALLBACK.
        this.getView().showForm(showParameter);
    }

    /**
     * After the property form returns data, the tree is rebuilt focused on the returned id. After
     * the import page, it is rebuilt when data came back or the "importUpdate" entry is set.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if (null != backData && ADD_PROPERTY_CLOSECALLBACK.equals(key)) {
            String newId = String.valueOf(backData);
            updateMainSubSign();
            initTree(newId);
        }
        if ((null != backData || StringUtils.isNotEmpty(this.getPageCache().get("importUpdate")))
                && IMPORTPAGE.equals(key)) {
            updateMainSubSign();
            initTree(null);
        }
    }

    /**
     * The root carries id "0", which the property actions treat as no property selected.
     */
    private TreeNode createRootNode() {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "CustomPropertySetPlugin_23", "epm-eb-formplugin", new Object[0]));
        return root;
    }

    /**
     * Builds a flat tree: every property becomes a child of "0" in query order, with its row
     * attached as node data.
     */
    private TreeNode createTree(TreeNode root, DynamicObjectCollection properties) {
        List<TreeNode> childs = new ArrayList<>();
        for (DynamicObject property : properties) {
            TreeNode node = new TreeNode();
            node.setId(property.getString("id"));
            node.setParentid("0");
            node.setText(property.getString("name"));
            node.setData(property);
            childs.add(node);
        }
        root.setChildren(childs);
        return root;
    }

    /**
     * The ids come from the page cache filled in afterCreateNewData; an empty entry gives 0.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    private long getDimensionId() {
        String dimensionId = this.getPageCache().get(DIMENSION);
        if (StringUtils.isEmpty(dimensionId)) {
            return 0L;
        }
        return Long.parseLong(dimensionId);
    }

    /**
     * The "importUpdate" entry is removed first, so only the import now opened can trigger the
     * tree rebuild in closedCallBack.
     */
    private void openImportPage() {
        this.getPageCache().remove("importUpdate");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("dimensionId", this.getDimensionId());
        showParameter.setCaption(
                ResManager.loadKDString("自定义属性 - 导入", "CustomPropertySetPlugin_24", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        // The custom-property import plugin is attached to the shared import form so that form
        // handles this data.
        showParameter.addCustPlugin("kd.epm.eb.formplugin.importplugin.CustomPropertyImport");
        CloseCallBack callBack = new CloseCallBack(this, IMPORTPAGE);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the dimension's properties and their values to one sheet and starts a download.
     * Nothing is written when the dimension has no properties.
     */
    private void exportData(){
        List<CustomEntity> structOfMember = getStructOfMember();
        if(structOfMember.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("当前维度无自定义属性。", "CustomPropertySetPlugin_25", "epm-eb-formplugin", new Object[0]));
            return;
        }else{
            XSSFWorkbook excelBook = new XSSFWorkbook();
            FileImportUtils fileImportUtils = new FileImportUtils();
            // Data starts at the fourth row (index 3) because rows 0 to 2 hold the title, the red
            // remark and the header.
            int ll = 3;
            ArrayList<String> header = Lists.newArrayList(
                    ResManager.loadKDString("*属性编码", "CustomPropertySetPlugin_26", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("*属性名称", "CustomPropertySetPlugin_27", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("*属性值编码", "CustomPropertySetPlugin_28", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("*属性值名称", "CustomPropertySetPlugin_29", "epm-eb-formplugin", new Object[0]));

                        /*创建表单开始*/
            XSSFSheet billSheet = excelBook.createSheet(
                    ResManager.loadKDString("自定义属性", "CustomPropertySetPlugin_30", "epm-eb-formplugin", new Object[0]));
                            /*首行*/
            CellStyle cellStyle = excelBook.createCellStyle();
            XSSFRow title = billSheet.createRow(0);
            XSSFCell cell = title.createCell(0);
            setCellValue(cell, ResManager.loadKDString("自定义属性导出", "CustomPropertySetPlugin_31", "epm-eb-formplugin", new Object[0]));
            // This solid grey style object is applied to every header cell in the loop below.
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);//设置填充样式，实心
            cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            XSSFRow remarks = billSheet.createRow(1);
            XSSFCell xssfCell = remarks.createCell(0);
            setCellValue(xssfCell, ResManager.loadKDString(
                    "红色*必填。更新功能不可更新属性编码、属性名称和属性值编码。只更新填写了数据的属性，不填不更新。多个属性值需要和属性一一对应",
                    "CustomPropertySetPlugin_32", "epm-eb-formplugin", new Object[0]));

            CellStyle cellstyle = fileImportUtils.createCellstyle(xssfCell);
            Font xssfFont = fileImportUtils.createXSSFFont(xssfCell);
            fileImportUtils.setFontColor(cellstyle, xssfFont, IndexedColors.RED);
                            /*表头行*/
            XSSFRow remark = billSheet.createRow(2);
            for (int i = 0; i < header.size(); i++) {

                XSSFCell cell1 = remark.createCell(i);
                //设置第三行的样式
                cell1.setCellStyle(cellStyle);
                setCellValue(cell1, header.get(i));
                /*设置excel表红字*/
                CellStyle cellstyle1 = fileImportUtils.createCellstyle(cell1);
                fileImportUtils.setBackgroundColor(cellstyle1, IndexedColors.GREY_25_PERCENT);
                Font xssfFont2 = fileImportUtils.createXSSFFont(cell1);
                fileImportUtils.setFontColor(cellstyle1, xssfFont2, IndexedColors.RED);
                // POI measures width in 1/256 of a character, so 3584 makes each of the four
                // columns 14 characters wide.
                billSheet.setColumnWidth(i, 3584);
            }
            // Writes one row per property value, repeating the property number and name on each; a
            // property without values produces no rows.
            for(CustomEntity customEntity : structOfMember){
                List<CustomEntity> parent = customEntity.getParent();
                for(CustomEntity entity : parent){
                    int cellnum = 0;
                    XSSFRow row = billSheet.createRow(ll++);
                    XSSFCell cell0 = row.createCell(cellnum++);
                    setCellValue(cell0, customEntity.getNumber());
                    XSSFCell cell1 = row.createCell(cellnum++);
                    setCellValue(cell1, customEntity.getName());
                    XSSFCell cell2 = row.createCell(cellnum++);
                    setCellValue(cell2, entity.getNumber());
                    XSSFCell cell3 = row.createCell(cellnum);
                    setCellValue(cell3, entity.getName());
                }
            }
            exportEntity(excelBook);
        }
    }
    /**
     * Writes the workbook into memory, stores the bytes in the temporary file cache under a
     * localized file name, and sends a download action with the resulting URL to the client.
     */
    private void exportEntity(XSSFWorkbook excelBook){
        /*写入临时文件并下载*/
        OutputStream os = null;
        InputStream inputStream = null;
        try {
            os = new ByteArrayOutputStream();
            try {
                // Write and flush errors are only logged, so the upload still runs with whatever
                // bytes the buffer holds.
                excelBook.write(os);
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            try {
                os.flush();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            inputStream = new ByteArrayInputStream(((ByteArrayOutputStream) os).toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    ResManager.loadKDString("自定义属性.xlsx", "CustomPropertySetPlugin_34", "epm-eb-formplugin", new Object[0]), inputStream, 10000);
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("download", url);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }
    /**
     * The cell is typed as a string before the value is set, so numeric-looking codes are written
     * as text.
     */
    private void setCellValue(XSSFCell cell, String value) {
        cell.setCellType(CellType.STRING);
        cell.setCellValue(value);

    }
    /**
     * Builds the export tree: properties of the model and dimension ordered by dseq, each holding
     * its values in the list reached through setParent. Each property triggers its own value
     * query.
     */
    private List<CustomEntity> getStructOfMember(){
        List<CustomEntity> customList = new ArrayList<>(16);
        DynamicObjectCollection query = selectCustomLeft();
        for(DynamicObject dynamicObject : query){
            CustomEntity entity =  setCustomEntity(dynamicObject);
            customList.add(entity);
        }
        for(CustomEntity entity : customList){
            List<CustomEntity> parent = new ArrayList<>(16);
            DynamicObjectCollection objects = selectCustomFight(entity.getId());
            for(DynamicObject object : objects){
                CustomEntity customEntity = setSeconEntity(object);
                parent.add(customEntity);
            }
            entity.setParent(parent);
        }
        return customList;
    }
    /**
     * Reads the properties of the cached model and dimension in dseq order, which becomes the row
     * order of the export.
     */
    private DynamicObjectCollection selectCustomLeft(){
        QFilter qfModel = new QFilter("model", "=", getModelId());
        QFilter qfDimension = new QFilter("dimension", "=", getDimensionId());
        return QueryServiceHelper.query("eb_customproperty", getSelectFieter(), new QFilter[]{qfModel, qfDimension}, "dseq");
    }

    private CustomEntity setCustomEntity(DynamicObject dynamicObject) {
        CustomEntity customEntity = new CustomEntity();
        customEntity.setId(dynamicObject.getLong("id"));
        customEntity.setNumber(dynamicObject.getString("number"));
        customEntity.setName(dynamicObject.getString("name"));
        customEntity.setSource(dynamicObject.getInt("source"));
        customEntity.setDseq(dynamicObject.getInt("dseq"));
        return customEntity;
    }
    /**
     * Reads all values of one property; the query has no sort, so their order in the export
     * follows the query result.
     */
    private DynamicObjectCollection selectCustomFight(Long customId){
        QFilter qfDimensionLefa = new QFilter("property", "=", customId);
        return QueryServiceHelper.query("eb_custompropertyvalue",getSelectFieterDseq(), new QFilter[]{qfDimensionLefa});
    }

    private CustomEntity setSeconEntity(DynamicObject object) {
        CustomEntity customSeconEntity = new CustomEntity();
        customSeconEntity.setId(object.getLong("id"));
        customSeconEntity.setNumber(object.getString("number"));
        customSeconEntity.setName(object.getString("name"));
        customSeconEntity.setSource(object.getInt("source"));
        customSeconEntity.setProperty(object.getLong("property"));
        customSeconEntity.setDseq(object.getInt("dseq"));
        return customSeconEntity;
    }
    /**
     * Field list for value rows; it includes "property", which setSeconEntity reads as the owning
     * property id.
     */
    private String getSelectFieterDseq() {
        return "id,name,number,property,source,creater,modifier,createdate,modifydate,dseq";
    }
    /**
     * Field list for property rows; it includes model and dimension, which the property filters
     * use.
     */
    private String getSelectFieter() {
        return "id,name,number,source,model,dimension,creater,modifier,createdate,modifydate,dseq";
    }
}
