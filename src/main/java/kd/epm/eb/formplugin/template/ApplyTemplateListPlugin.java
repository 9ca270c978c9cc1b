/*
 * Runs a list page for apply templates within one model. A catalog tree on the left filters a bill
 * list on the right, and toolbar and button handlers add, edit, reorder and delete catalogs and
 * open, move, copy and delete templates. The current model id is kept both in the page cache under
 * KEY_MODEL_ID and in the modelbd field. refrushTree serializes the tree model into the page
 * cache, and most handlers read it back with TreeModel.toTreeModel, so the tree must be built
 * before they run. Focusing a node or toggling the all-children checkbox refreshes the list, which
 * re-runs setFilter against the newly focused node. Deletions finish in confirmCallBack, and child
 * forms report back through closedCallBack.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.template.ApplyTemplateHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.list.IRefreshList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @className: ApplyTemplateListPlugin
 * @description: 申报模板列表
 */
public class ApplyTemplateListPlugin extends AbstractListPlugin implements IRefreshList, BeforeF7SelectListener {

    /**
     * Key of the main entry table in a template's entity info map. When copying, this entry is
     * pointed at a newly created table built from the "h" columns.
     */
    private static final String KEY_MAINENTRYENTITY = "mainentryentity";
    //业务单据模板
    private static final String KEY_BIZMAINENTRYENTITY = "bizentryentity";
    /**
     * Used both as the page cache key holding the current model id as a string and as the custom
     * parameter name for the model id passed to child forms.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    private static final String TOOLBARID = "toolbarap";
    /**
     * Callback action ids. closedCallBack and confirmCallBack switch on these exact strings, so
     * each value must stay distinct from the others.
     */
    private static final String APPLYTEMPLATELOG_ADD_CLOSEBACK = "applytemplatelog_add_closeback";
    private static final String APPLYTEMPLATELOG_DELETE_COMFIRM = "applytemplatelog_delete_comfirm";
    private static final String APPLYTEMPLATE_MOVE_CLOSEBACK = "applytemplate_move_closeback";
    private static final String APPLYTEMPLATE_ADD_CLOSEBACK = "applytemplate_add_closeback";
    private static final String TEMPLATECATALOG_TREE = "templatecatalogtree";
    private static final String FORM_APPLYTEMPLATE = "eb_applytemplate";
    private static final String FORM_APPLYTEMPLATELOG = "eb_applytemplatelog";
    private static final String APPLYTEMPLATEMOVE = "eb_applytemplatemove";
    private static final String APPLYTEMPLATE_DELETE_COMFIRM = "applytemplate_delete_comfirm";
    /**
     * 单据列表的标识
     */
    private static final String BILLLISTID = "billlistap";

    /**
     * Longest template number that gets "copy" appended without cutting. A longer number is cut to
     * 25 characters before the suffix, giving 29 characters in all.
     */
    private static final int MAX_NUMBER_COUNT = 26;

    /**
     * Longest template name that gets "copy" appended without cutting. A longer name is cut to 45
     * characters before the suffix, so a 50-character name becomes 49 characters.
     */
    private static final int MAX_NAME_COUNT = 46;
    private static final Log log = LogFactory.getLog(ApplyTemplateListPlugin.class);

    /**
     * Wires the toolbar, the tree buttons, the search box, the tree node click, the modelbd F7 and
     * the list hyperlink to this plugin. Clicks reach click, toolbar items reach itemClick, and
     * the F7 reaches beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{TOOLBARID});
        addClickListeners(new String[]{"btn_addnew", "btn_delete", "btn_modify",  "btn_up", "btn_down", "baritemup", "baritemdown", "searchbefore", "searchnext"});
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                // A null or empty search text only shows a hint and does not touch the tree or its
                // cached search state.
                if (event.getText() == null || "".equals(event.getText())) {
                    ApplyTemplateListPlugin.this.getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "ApplyTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // The text is lowercased and trimmed before matching, so "  Sales " and "sales"
                // find the same catalog nodes.
                TreeSearchUtil.searchMember((event.getText()).toLowerCase().trim(), ApplyTemplateListPlugin.this.getView(), ApplyTemplateListPlugin.this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE));
            }
        });
        TreeView tview = this.getControl(TEMPLATECATALOG_TREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Refreshing the list makes the platform call setFilter again, and setFilter reads
                // the node that was just focused, so no filter is passed here.
                ApplyTemplateListPlugin.this.refrushBillList();
            }
        });
        // getModelSign returns "modelbd", so beforeF7Select runs only for the model picker.
        addF7SelectListener(this, new String[]{(this.getModelSign())});
        BillList billList = this.getView().getControl(BILLLISTID);
        billList.addHyperClickListener(this);
    }


    /**
     * The custom filter limits rows to the model in modelbd and to the focused catalog, or to the
     * catalog and all its descendants when treecheckbox is ticked.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter listQfilter = getBillListQfilter();
        e.addCustomQFilter(listQfilter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Chooses the model from the user's earlier selection and, if one exists, fills modelbd,
        // caches its id and builds the catalog tree.
        super.afterCreateNewData(e);
        Long modelId = null;
        modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);

        // Without a model the method returns before caching anything. validator then blocks the
        // toolbar actions, because the KEY_MODEL_ID cache entry stays empty.
        if (IDUtils.isNull(modelId)) {
            BillList billList = (BillList) this.getView().getControl(BILLLISTID);
            this.getView().showTipNotification(getMODEL_NOTEXISTS());
            return;
        }
        this.getModel().setValue("modelbd", modelId);
        // The id must be cached before refrushTree, which reads it back from the page cache with
        // getModelIdFromCache and parses it as a long.
        this.cacheModelId(modelId);
        this.refrushTree(null);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar action, refresh included, requires a cached model id.
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_movetemplate":

                // Move and delete first check each selected template's lock through
                // TemplateMutexServiceHelper, and only then run their own logic. Copy and add skip
                // this check.
                checkTemplateIsOpen();
                this.movetemplate();
                break;
            case "btn_addtemplate":
                this.openApplyTemplatePage();
                break;
            case "btn_refrush":
                this.refrushBillList();
                break;
            case "btn_copytemplate":

                this.copyTemplate();
                break;
            case "btn_deltemplate":
                checkTemplateIsOpen();
                this.deleteTemplate();
                break;
            default:
                break;

        }

    }

    /**
     * 申报模板删除 eb_applytemplate
     */
    private void deleteTemplate() {
        // Validates the selection, then asks for confirmation. The actual removal runs in
        // confirmCallBack under APPLYTEMPLATE_DELETE_COMFIRM, which reads the selected rows again
        // at that point.
        BillList billList = this.getView().getControl(BILLLISTID);
        Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectids == null || selectids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的模板记录。", "ApplyTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        } else if(checkTaskIsPublished(selectids)){
            this.getView().showTipNotification(ResManager.loadKDString("已发布的模板不允许删除。", "ApplyTemplateListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Set<Long> templateIds = new HashSet<>(16);
        for (Object pk : selectids) {
            // Primary keys arrive as Object and are converted to Long for the quote check; the
            // HashSet removes duplicates.
            templateIds.add(ConvertUtils.toLong(pk));
        }
        CheckQuote checkQuote = new CheckQuote(this.getModelId(), 0L, templateIds, MemberTypeEnum.APPLYTEMPLATE);
        // Checks whether other objects in the model refer to these templates. If any do, the
        // message from the result names them and nothing is deleted.
        QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
        if (quoteCheckResult.isHasQuote()) {
            this.getView().showTipNotification(ResManager.loadResFormat("%1不可删除", "AnalyReportVariableListPlugin_10", "epm-eb-formplugin", new Object[]{quoteCheckResult.getMsg()}));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否删除？", "ApplyTemplateListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(APPLYTEMPLATE_DELETE_COMFIRM, this));
    }

    /**
     * 判断申报模板是否已发布
     */
    private boolean checkTaskIsPublished(Object[] pks) {
        // A null or empty array returns false without querying.
        if (pks == null || pks.length == 0) {
            return false;
        }
        QFilter filter1 = new QFilter("id", QCP.in, pks);
        // Template status "1" counts as published; one matching row is enough to return true.
        // Copies are saved with status "0", so they pass this check.
        QFilter filter2 = new QFilter("templatestatus", QCP.equals, "1");

        DynamicObjectCollection query = QueryServiceHelper.query(FORM_APPLYTEMPLATE, "id", new QFilter[]{filter1, filter2});
        return query.size() > 0;
    }

    /**
     * 模板复制
     */
    private void copyTemplate() {
        // Copies every selected template within the cached model. All existing names and numbers
        // are gathered first, so the generated copies avoid them.
        BillList list = this.getControl(BILLLISTID);
        if (list.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "ApplyTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Set<String> numberset = new HashSet<>(16);
        Set<String> nameset = new HashSet<>(16);
        // The sets are filled from the model held in the page cache, so names and numbers used in
        // other models do not force a suffix.
        QFilter modelqfilter = new QFilter("model", QCP.equals, IDUtils.toLong(getModelIdFromCache()));
        DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), FORM_APPLYTEMPLATE, "name, number", new QFilter[]{modelqfilter}, null);

        try {
            while (alldata.hasNext()) {
                Row row = alldata.next();
                numberset.add(row.getString("number"));
                nameset.add(row.getString("name"));
            }
        } finally {
            // The DataSet is closed in finally, so the cursor is released even if reading a row
            // throws.
            if (alldata != null) {
                alldata.close();
            }
        }
        // loadReferenceDataBatch loads the full template objects, including the serialized column
        // config that copyTemplate(Set, Set, Set) rewrites.
        Map<Object, DynamicObject> dynas = list.getModel().loadReferenceDataBatch(list.getEntityType(), list.getSelectedRows().getPrimaryKeyValues());
        Set<DynamicObject> dynamicObjects = new HashSet<>(dynas.values());
        this.copyTemplate(dynamicObjects, nameset, numberset);
        // The log entry and the success message are written once for the whole batch, after every
        // copy has been saved.
        writeLog("copy", new MultiLangEnumBridge("复制", "OffsetPaperPlugin_24", "epm-eb-formplugin"), new MultiLangEnumBridge("复制模板成功", "ApplyTemplateListPlugin_28", "epm-eb-formplugin"));
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin", new Object[0]));
        this.refrushBillList();
    }

    /**
     * 复制模板
     */
    private void copyTemplate(Set<DynamicObject> dynamictemplate, Set<String> nameset, Set<String> numberset) {

        // An empty or null set returns without saving anything.
        if (CollectionUtils.isEmpty(dynamictemplate)) {
            return;
        }
        List<String> numberlist = new ArrayList<>(dynamictemplate.size());

        List<DynamicObject> tosaveebobjs = new ArrayList<>(dynamictemplate.size());
        // 复制模板列key和新生成列key
        Map<String, Map<String, String>> templateCopyColumnKeyMap = new HashMap<>(16);
        // 复制模板number和对应的复制之前的模板id
        Map<String, Long> copyOldIdMap = new HashMap<>(16);
        for (DynamicObject ebtemplateobj : dynamictemplate) {
            // Deep clone of the source template, which becomes the new record once its name,
            // number, columns and tables are replaced below.
            DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(ebtemplateobj, true, true);
            String temp_name = cloneobj.getString("name");
            String name = "";
            int length = temp_name.length();
            // Example: a 50-character name becomes its first 45 characters plus "copy". A
            // 10-character name becomes 14 characters, with no cut.
            if (length > MAX_NAME_COUNT) {
                name = temp_name.substring(0, MAX_NAME_COUNT - 1) + "copy";
            } else {
                name = temp_name + "copy";
            }
            cloneobj.set("name", getCopyName(name, nameset, 1));
            // The new name is added to the set straight away, so a second copy in the same batch
            // cannot receive the same name.
            nameset.add(cloneobj.getString("name"));

            String temp_number = cloneobj.getString("number");
            String number = "";
            length = temp_number.length();
            if (length > MAX_NUMBER_COUNT) {
                number = temp_number.substring(0, MAX_NUMBER_COUNT - 1) + "copy";
            } else {
                number = temp_number + "copy";
            }
            cloneobj.set("number", getCopyNumber(number, numberset, 1));
            // Numbers are made unique across the batch the same way. copyOldIdMap and
            // templateCopyColumnKeyMap rely on this, because they are keyed by the new number.
            numberset.add(cloneobj.getString("number"));
            numberlist.add(cloneobj.getString("number"));
            String entrycfgjson_tag = ebtemplateobj.getString("entrycfgjson_tag");
            // The column layout is stored as JSON in entrycfgjson_tag and is rebuilt as a
            // ColumnList so its keys can be rewritten.
            ColumnList columnList = SerializationUtils.fromJsonString(entrycfgjson_tag, ColumnList.class);

            // 列集合
            Collection<BaseColumn> columnsCopy = columnList.getColumns();
            // 保存老列key和新的列key的映射关系
            Map<String, String> columnKeyMap = new HashMap<>();
            // 业务单据模板table列集合
            Map<String, Set<String>> bizTableColumnKeys = new HashMap<>(16);
            for (BaseColumn col : columnsCopy) {
                // Only "h" and "e" columns get fresh keys, made from a prefix and a lowercased
                // short uuid. Every other column keeps its key, and columnKeyMap has no entry for
                // it.
                if (StringUtils.equals(col.getCategory(), "h")) {
                    String oldKey = col.getKey();
                    String newKey = "h_" + Uuid8.generateShortUuid().toLowerCase();
                    columnKeyMap.put(oldKey, newKey);
                    col.setKey(newKey);
                } else if (StringUtils.equals(col.getCategory(), "e")) {//e-业务单据模板标题行
                    String oldKey = col.getKey();
                    String newKey = "e_" + Uuid8.generateShortUuid().toLowerCase();
                    columnKeyMap.put(oldKey, newKey);
                    // New "e" keys are grouped by their business-plan tab key, so each
                    // BizTableConfig below can be given the new key set of its own tab.
                    Set<String> bizColumnKeys = bizTableColumnKeys.computeIfAbsent(col.getBizPlanTabKey(), e -> new HashSet<>());
                    bizColumnKeys.add(newKey);
                    col.setKey(newKey);
                }
            }
            templateCopyColumnKeyMap.put(cloneobj.getString("number"), columnKeyMap);
            // Links the new number back to the source template id, which is needed after saving to
            // load the source's column, dimension and table configs.
            copyOldIdMap.put(cloneobj.getString("number"), ebtemplateobj.getLong("id"));
            // Summary columns point to an "h" column through hcolumnkey. That pointer is moved to
            // the renamed key; a key absent from the map becomes null.
            for (BaseColumn baseColumn : columnsCopy) {
                if (baseColumn instanceof MeasureColumn) {
                    MeasureColumn column = (MeasureColumn) baseColumn;
                    if (column.isIssummary()) {
                        column.setHcolumnkey(columnKeyMap.get(column.getHcolumnkey()));
                    }
                } else if (baseColumn instanceof NumberColumn) {
                    NumberColumn column = (NumberColumn) baseColumn;
                    if (column.isIssummary()) {
                        column.setHcolumnkey(columnKeyMap.get(column.getHcolumnkey()));
                    }
                } else if (baseColumn instanceof CalculateColumn) {
                    CalculateColumn column = (CalculateColumn) baseColumn;
                    if (column.isIssummary()) {
                        column.setHcolumnkey(columnKeyMap.get(column.getHcolumnkey()));
                    }
                } else if (baseColumn instanceof RelationValueColumn) {
                    RelationValueColumn column = (RelationValueColumn) baseColumn;
                    if (column.isIssummary()) {
                        column.setHcolumnkey(columnKeyMap.get(column.getHcolumnkey()));
                    }
                }
            }
            // Formulas that name old column keys are rewritten through the same old-to-new map.
            ApplyTemplateUtils.replaceKeyForformula(columnKeyMap, columnsCopy);
            List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            if (CollectionUtils.isNotEmpty(bizTableConfigList)) {
                for (BizTableConfig bizTableConfig : bizTableConfigList) {
                    // Each tab's column key set is replaced by the new keys. A tab with no "e"
                    // columns in this template receives null.
                    bizTableConfig.setColumnKeys(bizTableColumnKeys.get(bizTableConfig.getTabKey()));
                }
            }
            columnList.setColumns(columnsCopy);
            // 重新建表
            Map<String, String> entityInfoMap = columnList.getEntityinfomap();
            // Both table entries are set explicitly, so the copy gets both tables even if the
            // source map lacked either key. The empty value is replaced just below.
            entityInfoMap.put(KEY_MAINENTRYENTITY, "");
            entityInfoMap.put(KEY_BIZMAINENTRYENTITY, "");
            for (Map.Entry<String, String> entry : entityInfoMap.entrySet()) {
                String entity = entry.getKey();
                // Every entry draws a new suffix, so the copy's physical tables never share a name
                // with the source's tables.
                String tableEndName = Uuid8.generateShortUuid().toLowerCase();
                if (KEY_MAINENTRYENTITY.equals(entity)) {
                    List<BaseColumn> collect = columnsCopy.stream().filter(temp -> "h".equals(temp.getCategory())).collect(Collectors.toList());
                    // The main table holds only the "h" columns; the false flag separates it from
                    // the business-bill table built with true.
                    final String fullTableName = ApplyTemplateHelper.createBillEntityTable(collect, tableEndName, false);

                    entry.setValue(fullTableName);

                }//根据复制模板的columns创建业务单据模板的表
                else if (KEY_BIZMAINENTRYENTITY.equals(entity)) {
                    List<BaseColumn> collect = columnsCopy.stream().filter(temp -> "e".equals(temp.getCategory())).collect(Collectors.toList());
                    final String fullTableName = ApplyTemplateHelper.createBillEntityTable(collect, tableEndName, true);
                    entry.setValue(fullTableName);

                }
            }
            // The rewritten column list is serialized back, so the saved copy carries the new keys
            // and table names.
            cloneobj.set("entrycfgjson_tag", SerializationUtils.toJsonString(columnList));
            cloneobj.set("idmap", ebtemplateobj.get("idmap"));
            cloneobj.set("cachedata_tag", ebtemplateobj.get("cachedata_tag"));
            cloneobj.set("model", ebtemplateobj.getDynamicObject("model"));
            cloneobj.set("dataset", ebtemplateobj.getDynamicObject("dataset"));
            cloneobj.set("templatetype", ebtemplateobj.getDynamicObject("templatetype"));
            // The copy starts unpublished ("0"), whatever the source's status. Creator, modifier
            // and both times are reset to the current user and the current time.
            cloneobj.set("templatestatus", "0");
            cloneobj.set("creator_id", Long.parseLong(RequestContext.getOrCreate().getUserId()));
            cloneobj.set("modifier_id",Long.parseLong(RequestContext.getOrCreate().getUserId()));
            cloneobj.set("modifyTime", TimeServiceHelper.now());
            cloneobj.set("createTime", TimeServiceHelper.now());

            // 设置新模板的金额单位
            cloneobj.set("amountunit", ebtemplateobj.get("amountunit"));



            tosaveebobjs.add(cloneobj);
        }
        // Throws KDBizException before saving if a new number already exists in the model. Tables
        // created in the loop above are not removed here.
        queryTemplateNumberRepeat(numberlist.toArray(new String[0]));
        // All clones are saved in one call, and the saved objects carry the new ids used to copy
        // the configs.
        Object[] saveObjs = SaveServiceHelper.save(tosaveebobjs.toArray(new DynamicObject[0]));
        // 复制设计-数据配置中的口径
        for (Object saveObj : saveObjs) {
            DynamicObject copyTemplateObj = (DynamicObject) saveObj;
            String copyNumber = copyTemplateObj.getString("number");
            long copyId = copyTemplateObj.getLong("id");
            Long sourceId = copyOldIdMap.get(copyNumber);

            // The source's configs are loaded by the source id, changed in place to point at the
            // copy, and saved as new records further down.
            List<ApplyTemplateColCfgEntity> colCfgList = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(sourceId);
            List<ApplyTemplateDimCfgEntity> dimCfgList = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(sourceId);

            Map<String, String> copyMap = templateCopyColumnKeyMap.get(copyNumber);
            List<ApplyTemplateColCfgEntity> copyColCfgList = new ArrayList<>(16);
            for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : colCfgList) {
                applyTemplateColCfgEntity.setApplytemplateid(copyId);
                applyTemplateColCfgEntity.setApplytemplatenumber(copyNumber);
                // Column configs are moved to the new column keys; a key that was not renamed maps
                // to null.
                String copyColKey = copyMap.get(applyTemplateColCfgEntity.getColkey());
                applyTemplateColCfgEntity.setColkey(copyColKey);
                copyColCfgList.add(applyTemplateColCfgEntity);
            }

            List<ApplyTemplateDimCfgEntity> copyDimCfgList = new ArrayList<>(16);
            for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
                applyTemplateDimCfgEntity.setApplytemplateid(copyId);
                applyTemplateDimCfgEntity.setApplytemplatenumber(copyNumber);
                copyDimCfgList.add(applyTemplateDimCfgEntity);
            }

            // 处理业务预算方案表配置
            List<ApplyTemplateDimCfgEntity> businessPlanDims = copyDimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(businessPlanDims)) {
                ApplyTemplateTableCfgEntity copyTableCfg = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(sourceId);
                copyTableCfg.setApplytemplateid(copyId);
                copyTableCfg.setApplytemplatenumber(copyNumber);

                String columnjson = copyTableCfg.getColumnjson();
                List<LinkedHashMap> tableColumnsMap = SerializationUtils.fromJsonString(columnjson, List.class);
                List<TableColumn> tableColumns = tableColumnsMap.stream().map(t -> SerializationUtils.getObjectMapper2().convertValue(t, TableColumn.class)).collect(Collectors.toList());
                // A new physical table is built from the source table config's column definitions,
                // and the copy's config points at it.
                String copyTableName = TableHelper.createTable(tableColumns);
                copyTableCfg.setTablename(copyTableName);
                Long tableCfgId = ApplyTemplateTableCfgService.getInstance().save(copyTableCfg);
                for (ApplyTemplateDimCfgEntity businessPlanDim : businessPlanDims) {
                    // The business-plan dimensions are linked to the id of the newly saved table
                    // config before the dimension configs are saved at the end.
                    businessPlanDim.setTablecfgid(tableCfgId);
                }
                // 处理业务预算方案表范围
                List<Map<String, Object>> dimRangeRecords = ApplyTemplateDimRangeService.getInstance().getDimRangeRecords(sourceId, null);
                if (CollectionUtils.isNotEmpty(dimRangeRecords)) {
                    for (Map<String, Object> dimRangeRecord : dimRangeRecords) {
                        Object oldMainBudgetInfo = dimRangeRecord.get(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey());
                        if (oldMainBudgetInfo != null) {
                            String newMainBudgetInfo = copyMap.get(oldMainBudgetInfo.toString());
                            dimRangeRecord.put(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), newMainBudgetInfo);
                        }
                    }
                    ApplyTemplateDimRangeService.getInstance().saveDimRange(dimRangeRecords, copyTableCfg);
                }
            }

            // Column and dimension configs are saved last, after the table config id is set on the
            // business-plan dimensions.
            ApplyTemplateColCfgService.getInstance().save(copyColCfgList);
            ApplyTemplateDimCfgService.getInstance().save(copyDimCfgList);
        }
    }

    /**
     * Looks the generated numbers up in eb_templateentity under the model from modelbd. If any
     * already exist, it throws KDBizException listing them joined by commas, which aborts the copy
     * before saving.
     */
    private void queryTemplateNumberRepeat(String[] numbers) {
        QFilter qmodel = new QFilter("model", QCP.equals, this.getModelId());
        QFilter qfnumber = new QFilter("number", QCP.in, numbers);
        DynamicObjectCollection numberCol = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{qmodel, qfnumber});
        if (numberCol != null && numberCol.size() > 0) {
            List<String> tip = new ArrayList<>(16);
            for (DynamicObject num : numberCol) {
                tip.add(num.getString("number"));
            }
            throw new KDBizException(ResManager.loadResFormat("所选数据复制时会产生重复的编码：“%1”。", "BgTemplateListPlugin_8", "epm-eb-formplugin", new Object[]{String.join(",", tip)}));
        }
    }

    /**
     * Adds a counter until the name is not in the set. Example: if "Plancopy" is taken, its last
     * char 'y' is not a digit, so it tries "Plancopy1". If that is taken too, the trailing '1' is
     * replaced, giving "Plancopy2". Names longer than 46 characters are cut to 39 characters plus
     * "copy" and the counter.
     */
    private String getCopyName(String name, Set<String> nameset, int i) {
        if (nameset.contains(name)) {
            if (MAX_NAME_COUNT < name.length()) {
                name = name.substring(0, 39);
                name = name + "copy" + i;
            } else {
                char ss = name.charAt(name.length() - 1);
                try {
                    Integer.parseInt(String.valueOf(ss));
                    name = name.substring(0, name.length() - 1) + i;
                } catch (NumberFormatException e) {
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i + 1);
        } else {
            return name;
        }
    }

    /**
     * Same scheme as getCopyName for numbers, with a 26-character limit and a 19-character cut.
     * Example: a taken "T01copy" becomes "T01copy1", then "T01copy2". A 30-character number
     * becomes its first 19 characters plus "copy1".
     */
    private String getCopyNumber(String number, Set<String> numberset, int i) {
        if (numberset.contains(number)) {
            if (MAX_NUMBER_COUNT < number.length()) {
                number = number.substring(0, 19);
                number = number + "copy" + i;
            } else {
                char ss = number.charAt(number.length() - 1);
                try {
                    Integer.parseInt(String.valueOf(ss));
                    number = number.substring(0, number.length() - 1) + i;
                } catch (NumberFormatException e) {
                    number = number + i;
                }
            }
            return getCopyNumber(number, numberset, i + 1);
        } else {
            return number;
        }
    }

    private void openApplyTemplatePage() {
        // Opens a blank template form in a new main tab. A catalog node must be focused, and its
        // id is passed as the "templatetype" parameter.
        if (!validator()) {
            return;
        }

        String modelid = getModelIdFromCache();
        TreeView treeView = getControl("templatecatalogtree");
        String applyTemplatelogId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(applyTemplatelogId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条模板分类。", "ApplyTemplateListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // APPLYTEMPLATE_ADD_CLOSEBACK makes closedCallBack refresh the list once the template tab
        // closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "applytemplate_add_closeback");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("eb_applytemplate");
        baseShowParameter.setCloseCallBack(closeCallBack);
        baseShowParameter.setParentPageId(getView().getPageId());
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The model id is passed as the cached string, not as a Long.
        baseShowParameter.setCustomParam(KEY_MODEL_ID, modelid);
        baseShowParameter.setCustomParam("templatetype", applyTemplatelogId);

        baseShowParameter.setCaption(ResManager.loadKDString("申报模板", "ApplyTemplateListPlugin_6", "epm-eb-formplugin", new Object[0]));
        getView().showForm(baseShowParameter);
    }

    @Override
    public void click(EventObject e) {
        // Every button handled here, the search arrows included, needs a focused catalog node and
        // stops with a hint when there is none.
        super.click(e);

        String nodeId = (String) ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条模板分类。", "ApplyTemplateListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Control c = (Control) e.getSource();
        // Keys are lowercased before matching, so the case labels must be written in lowercase.
        switch (c.getKey().toLowerCase()) {
            case "btn_addnew":
                this.newApplyTemplatelog(nodeId, true);
                break;
            case "btn_modify":
                this.newApplyTemplatelog(nodeId, false);
                break;
            case "btn_delete":
                // The root catalog cannot be deleted. Other nodes get a confirm dialog, and the
                // deletion runs in confirmCallBack.
                if (this.isRootApplylog(nodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移除。", "ApplyTemplateListPlugin_8", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                this.getView().showConfirm(ResManager.loadKDString("确认删除模版分类？", "ApplyTemplateListPlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(APPLYTEMPLATELOG_DELETE_COMFIRM, this));
                break;
            case "searchbefore":
                // The search arrows step backward or forward through the matches that the search
                // box cached in the page cache.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "btn_up":
            case "btn_down":
                this.downAndUpMember(c.getKey().toLowerCase());
                break;
            default:
                break;
        }

    }

    private void downAndUpMember(String key) {
        // Swaps the focused catalog's sequence with its previous or next sibling, then rebuilds
        // the tree and keeps the moved node focused.
        TreeView treeView = this.getView().getControl(TEMPLATECATALOG_TREE);
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        if (StringUtils.isEmpty(selectNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条模板分类。", "ApplyTemplateListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long currentnodeid = Long.parseLong(selectNodeId);
        // The tree model comes from the page cache, so refrushTree must have run since the model
        // was chosen.
        TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
        TemplateCataLogTree current_templateCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
        TemplateCataLogTree parent = (TemplateCataLogTree) current_templateCataLogTree.getParent();
        boolean issuccess = false;
        // The root has no parent and lands in the else branch, which gives the "already at top"
        // hint for both buttons.
        if (parent != null && parent.getChildren().size() != 0) {
            if (parent.getChildren().size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板分类的父节点只有一个下级节点，不能上移下移。", "ApplyTemplateListPlugin_11", "epm-eb-formplugin", new Object[0]));
            } else {
                List<TemplateCataLogTree> brothers = new ArrayList(parent.getChildren());
                List<TemplateCataLogTree> newbrothers = new ArrayList(brothers.size());

                // Each sibling's current sequence is read from the database, one query per
                // sibling, so the swap uses stored values rather than the ones cached in the tree.
                for (TemplateCataLogTree brother : brothers) {
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplatelog", "sequence", new QFilter[]{new QFilter("id", QCP.equals, brother.getId())});
                    int seq = (Integer) ((DynamicObject) query.get(0)).get("sequence");
                    brother.setSeq(seq);
                    newbrothers.add(brother);
                }
                // The position comes from the parent's child order, which follows the sequence
                // ordering used when the tree was built.
                int index = newbrothers.indexOf(current_templateCataLogTree);
                if ("btn_up".equals(key) && index == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "ApplyTemplateListPlugin_10", "epm-eb-formplugin", new Object[0]));

                } else if ("btn_down".equals(key) && index == newbrothers.size() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最下层，不能下移。", "ApplyTemplateListPlugin_12", "epm-eb-formplugin", new Object[0]));

                } else {
                    TemplateCataLogTree toswap = null;
                    // Example: siblings A(seq 3) and B(seq 5); "up" on B picks A, and after the
                    // swap B has 3 and A has 5.
                    if ("btn_up".equals(key)) {
                        toswap = newbrothers.get(index - 1);
                    } else {
                        toswap = newbrothers.get(index + 1);
                    }
                    this.swapTemplateCatalog(current_templateCataLogTree, toswap);
                    issuccess = true;

                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "ApplyTemplateListPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        if (issuccess) {
            // The focus node is rebuilt from the parent id and the selected id, so refrushTree
            // focuses the moved catalog and not the root.
            TreeNode selecttreeNode = new TreeNode(String.valueOf(current_templateCataLogTree.getParent().getId()), selectNodeId, null);
            this.refrushTree(selecttreeNode);
        }

    }

    private void swapTemplateCatalog(TemplateCataLogTree current_templateCataLogTree, TemplateCataLogTree toswap) {
        // Both catalogs are loaded and saved together, so each one takes the other's sequence in a
        // single save.
        List<Long> ids = Lists.newArrayList(current_templateCataLogTree.getId(), toswap.getId());
        DynamicObject[] objs = (DynamicObject[]) BusinessDataServiceHelper.load(ids.toArray(), ORM.create().newDynamicObject("eb_applytemplatelog").getDataEntityType());
        for (DynamicObject obj : objs) {
            // getId returns a Long here, so this comparison unboxes it; it matches only the
            // focused catalog, and the other record takes its sequence.
            if (obj.getLong("id") == current_templateCataLogTree.getId()) {
                obj.set("sequence", toswap.getSeq());
            } else {
                obj.set("sequence", current_templateCataLogTree.getSeq());
            }
        }
        SaveServiceHelper.save(objs);
        this.writeLog("update", new MultiLangEnumBridge("修改", "ApplyTemplateListPlugin_23", "epm-eb-formplugin"), new MultiLangEnumBridge("修改模板成功", "ApplyTemplateListPlugin_24", "epm-eb-formplugin"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds the model filters from ModelUtil to whatever filters the modelbd control already
        // has, so the picker lists only models those filters allow.
        String key = e.getProperty().getName();
        if (getModelSign().equals(key)
                && this.getControl(this.getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                // A null filter list from the control is replaced with an empty one, so addAll
                // below works.
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Toggling the all-children checkbox only refreshes the list; setFilter reads the new
            // value.
            case "treecheckbox":
                this.refrushBillList();
                break;
            case "modelbd":
                Long modelId = UserSelectUtil.getF7SelectId(getView(), "modelbd");
                // Clearing the picker puts back the cached model id, so the page always has a
                // model.
                if (modelId == null || modelId == 0) {
                    this.getModel().setValue("modelbd", getPageCache().get(KEY_MODEL_ID));
                } else {
                    // Choosing the model that is already cached does nothing. Otherwise the choice
                    // is saved for the user, cached, and the tree and list are rebuilt.
                    if (String.valueOf(modelId).equals(getPageCache().get(KEY_MODEL_ID))) {
                        return;
                    }
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    this.cacheModelId(modelId);
                    this.refreshTreeAndBillListData();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Required by IRefreshList; the body is empty, so external refresh requests have no effect on
     * this page.
     */
    @Override
    public void refresh() {

    }

    private void refreshTreeAndBillListData() {
        // The tree is rebuilt first, because the list filter reads the newly focused node.
        refrushTree(null);
        refrushBillList();
    }

    /**
     * 树刷新
     */
    private TreeModel refrushTree(TreeNode selecttreeNode) {
        // Rebuilds the catalog tree for the cached model, stores it in the page cache for later
        // handlers, and returns it to callers that need to look up nodes.
        TreeView treeview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
        String modelID = this.getModelIdFromCache();
        TemplateCataLogTree root = getTemplateCataTree(Long.parseLong(modelID), this.getClass().getName());
        TreeModel treeModel = new TreeModel(root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        // The built entry tree is also kept as JSON under "treeCacheName" in the page cache.
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        // Cached search hits are cleared, because they referred to the previous tree.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        // Writes the tree model to the page cache; handlers read it back with
        // TreeModel.toTreeModel.
        treeModel.cache2page(this.getPageCache());
        // With no node given, focus goes to the root, so the list then shows the root catalog's
        // templates.
        if (selecttreeNode == null) {
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        } else {
            treeview.focusNode(selecttreeNode);
        }
        return treeModel;

    }

    /**
     * billlist刷新
     */
    private void refrushBillList() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTID);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * 获取billlist的过滤条件
     */
    private QFilter getBillListQfilter() {
        // Builds the list filter: model equals the modelbd id, and, if a node is focused,
        // templatetype equals it or lies in its subtree.
        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        String focusnodeid = (String) ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        if (focusnodeid != null) {
            // treecheckbox must hold a value, since toString is called on it.
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
            if (isallchild) {
                TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
                if (treemodel != null) {
                    // The id list comes from the cached tree. If no tree is cached, only the model
                    // condition applies.
                    List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusnodeid), true);
                    qFilter.and("templatetype", QCP.in, childrenids);
                }
            } else {
                qFilter.and("templatetype", QCP.equals, Long.parseLong(focusnodeid));
            }

        }
        return qFilter;
    }

    /**
     * 缓存模型ID
     */
    private void cacheModelId(Long modelId) {
        // Stored as a string, so readers parse it back, as refrushTree does with Long.parseLong.
        this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
    }

    /**
     * 获取缓存中的模型ID
     */
    private String getModelIdFromCache() {
        // Returns null while no model has been cached; validator tests this entry.
        return this.getPageCache().get(KEY_MODEL_ID);
    }

    public static TemplateCataLogTree getTemplateCataTree(Long modelid, String algokey) {
        // Loads the model's catalogs ordered by sequence and builds a tree from them. If the
        // builder returns null, a root catalog is created for the model.
        String selectFields = "id,name,number,parent,longnumber";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter[] filters = new QFilter[]{fmodelid};
        String orderBys = "sequence";
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_applytemplatelog", selectFields, filters, orderBys);
        TemplateCataLogTree tree = TemplateCataLogTreeBuilder.getCommomTree(dys);
        if (tree == null) {
            tree = TemplateCataLogTreeBuilder.createRootApplyTemplateLogTree(modelid, "eb_applytemplatelog");
        }
        return tree;

    }

    /**
     * 模板分类新增/修改
     */
    private void newApplyTemplatelog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>();
        // The model id goes to the catalog form as the cached string under "model".
        String modelid = getModelIdFromCache();
        params.put("model", modelid);
        CloseCallBack closeCallBack = new CloseCallBack(this, APPLYTEMPLATELOG_ADD_CLOSEBACK);

        // Adding passes the focused node as "parent" and pk 0, which showApplyTemplatelogForm
        // treats as a new record. Editing is refused for the root.
        if (isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            showApplyTemplatelogForm("eb_applytemplatelog", params, closeCallBack, ShowType.Modal, 0L);
        } else if (this.isRootApplylog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许修改。", "ApplyTemplateListPlugin_13", "epm-eb-formplugin", new Object[0]));
        } else {
            long id = Long.parseLong(nodeId);
            showApplyTemplatelogForm("eb_applytemplatelog", params, closeCallBack, ShowType.Modal, id);
        }
    }

    /**
     * Opens a form; a non-zero id opens that record in edit status, and id 0 leaves it as a new
     * record.
     */
    private void showApplyTemplatelogForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        // Custom params are set only when there are some.
        if (params.size() > 0) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 判断节点是否是根节点
     */
    public boolean isRootApplylog(String nodeid) {
        // A node counts as root when it has no parent or its parent id is 0. An id not found in
        // the cached tree returns false.
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        ITreeNode treenode = treeModel.searchByNodeId(Long.parseLong(nodeid));
        if (treenode != null && (treenode.getParent() == null || treenode.getParent().getId() == 0L)) {
            return true;
        }
        return false;

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the results of the catalog form, the move dialog and the template tab, matched
        // by their callback action ids.
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case APPLYTEMPLATELOG_ADD_CLOSEBACK:
                // The catalog form returns a list of saved ids. A null or empty list means nothing
                // was saved, and the tree is left as it is.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids != null && ids.size() > 0) {
                    // The tree is rebuilt first, so the new or renamed catalog can be found and
                    // focused as the first returned id under its parent.
                    TreeModel treeModel = this.refrushTree(null);
                    Long nodeid = ids.get(0);
                    ITreeNode currentnode = treeModel.searchByNodeId(nodeid);
                    String parentid = currentnode.getParent() == null ? null : currentnode.getParent().getId().toString();
                    TreeView treeview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
                    treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
                    this.refrushBillList();
                }
                break;
            case APPLYTEMPLATE_MOVE_CLOSEBACK:
                if (closedCallBackEvent.getReturnData() != null) {

                    // The move dialog returns the target catalog id as a string. That node is
                    // looked up in the cached tree and focused, so the list then shows the moved
                    // templates in their new catalog.
                    Long focustemplatecatalogid = Long.parseLong((String) closedCallBackEvent.getReturnData());
                    TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
                    if (treeModel != null) {
                        ITreeNode templatecatalog_treenode = treeModel.searchByNodeId(focustemplatecatalogid);
                        Long parentid = templatecatalog_treenode.getParent() == null ? Long.valueOf(0L) : templatecatalog_treenode.getParent().getId();
                        TreeNode treenode = new TreeNode(String.valueOf(parentid), String.valueOf(templatecatalog_treenode.getId()), null);
                        ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).focusNode(treenode);
                        this.refrushBillList();
                    }
                }
                break;
            // A closed template tab may have saved a template, so only the list is refreshed.
            case APPLYTEMPLATE_ADD_CLOSEBACK:
                this.refrushBillList();
                break;
            default:
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Runs the deletions confirmed in the dialogs; any answer other than Yes does nothing.
        String callBackId = mbce.getCallBackId();
        if (callBackId.equals(APPLYTEMPLATELOG_DELETE_COMFIRM)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                TreeView tree = this.getControl(TEMPLATECATALOG_TREE);
                TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
                if (treemodel == null) {
                    return;
                }
                // The focused node is taken from the tree again here, and its subtree ids are
                // collected for the checks and deletion.
                ITreeNode currenttreenode = treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
                List<Long> childids = treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);
                // checkTemplateCanBeDeleted shows its own hint when it refuses, so this method
                // just returns.
                boolean can = this.checkTemplateCanBeDeleted(childids);
                if (!can) {
                    return;
                }
                // Example: ids 7 and 9 give "(7, 9)". Templates in these catalogs are moved to the
                // parent catalog with direct SQL on the epm route before the catalogs are deleted.
                String idstrings = this.toListString(childids.iterator());
                StringBuilder sql = new StringBuilder();
                sql.append("update t_eb_applytemplate set ftemplatetypeid = ")
                        .append(currenttreenode.getParent().getId())
                        .append(" where ftemplatetypeid in ")
                        .append(idstrings);
                DB.execute(DBRoute.of("epm"), sql.toString());
                // The catalog records are deleted by id, then the tree and list are rebuilt from
                // the database.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_APPLYTEMPLATELOG), childids.toArray());
                this.refrushTree(null);
                this.refrushBillList();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ApplyTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
            }

        } else if (callBackId.equals(APPLYTEMPLATE_DELETE_COMFIRM)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                // Everything from the template delete to the quote-record delete runs in one
                // transaction. Any exception marks it for rollback and is rethrown as a
                // KDBizException with its message.
                TXHandle th = TX.required();
                try {
                    BillList billList = (BillList) this.getView().getControl(BILLLISTID);
                    Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
                    // The template rows are deleted first. Their column, dimension and table
                    // configs, the physical business-plan tables, the permission records and the
                    // quote records are then removed by the same ids.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_APPLYTEMPLATE), selectids);
                    Set<Long> collect = Arrays.stream(selectids).map(IDUtils::toLong).collect(Collectors.toSet());
                    ApplyTemplateColCfgService.getInstance().deletes(collect);
                    ApplyTemplateDimCfgService.getInstance().deletes(collect);
                    ApplyTemplateTableCfgService.getInstance().deletes(collect);
                    ApplyTemplateTableCfgService.getInstance().dropTable(collect);
                    // 同时删除权限记录
                    TemplatePermServiceHelper.deleteRefTemplatePermRecord("applytemplate", collect);
                    // 同时删除引用关系记录
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.ApplyTemplate.getType(), Arrays.asList(selectids)});
                    this.refrushBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ApplyTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
                } catch (Exception e) {
                    log.error(e);
                    th.markRollback();
                    throw new KDBizException(e.getMessage());
                } finally {
                    // The transaction handle is closed in finally, on success and on failure
                    // alike.
                    if (th != null) {
                        th.close();
                    }
                }
            }

        }

    }

    /**
     * 将所选模板移动到其他模板分类
     */
    private void movetemplate() {
        // Opens a modal move dialog with the model id, the focused catalog and the selected
        // template ids serialized to bytes. The result comes back through
        // APPLYTEMPLATE_MOVE_CLOSEBACK.
        BillList billList = this.getView().getControl(BILLLISTID);
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板记录。", "ApplyTemplateListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String focusnodeid = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache());
        // Moving needs at least one catalog under the root; a missing tree, a missing root or a
        // root with no children stops here.
        if (treeModel == null || treeModel.getRoot()==null || treeModel.getRoot().getChildren().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无可移动到的模板分类，请先新增模板分类。", "ApplyTemplateListPlugin_15", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String modelkey = this.getModelIdFromCache();
        Object[] focusedids = billList.getSelectedRows().getPrimaryKeyValues();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(APPLYTEMPLATEMOVE);
        showParameter.setCustomParam(KEY_MODEL_ID, modelkey);
        showParameter.setCustomParam("cataLogType", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());
        showParameter.setCustomParam("nodeid", focusnodeid);
        showParameter.setCustomParam("listPageID", this.getView().getPageId());
        showParameter.setCustomParam("focustemplateids", ObjectSerialUtil.toByteSerialized(focusedids));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, APPLYTEMPLATE_MOVE_CLOSEBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 模板是否已打开
     */
    private void checkTemplateIsOpen() {
        BillList billList = this.getView().getControl(BILLLISTID);
        // Checks the lock of every selected row.
        Object[] templateids = billList.getSelectedRows().getPrimaryKeyValues();
        checkTemplateIsOpenByTemplateIds(templateids);
    }

    private void checkTemplateIsOpenByTemplateIds(Object[] templateids) {
        // The lock check uses the model from the modelbd field. Null ids are skipped, and each
        // remaining id is converted to Long through its string form.
        Long modelid = getModelId();
        for (Object templateId : templateids) {
            if (templateId != null) {
                TemplateMutexServiceHelper.checkApplytemplateIsLock(Long.valueOf(templateId + ""), modelid);
            }
        }
    }

    /**
     * 判断是否可以删除
     */
    private boolean checkTemplateCanBeDeleted(List<Long> childids) {

        // Refuses when the id list has more than one entry, which this check treats as the node
        // having children, or when any template still belongs to the listed catalogs. Each refusal
        // shows its own hint.
        boolean can = true;
        if (childids.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("存在子节点不能删除。", "ApplyTemplateListPlugin_16", "epm-eb-formplugin", new Object[0]));
            can = false;
        } else {
            QFilter qFilter = new QFilter("templatetype", QCP.in, childids);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), FORM_APPLYTEMPLATE, "model, number", new QFilter[]{qFilter}, null);
            if (dataSet != null && dataSet.hasNext()) {
                this.getView().showTipNotification(ResManager.loadKDString("该级节点下存在申报模板，不允许删除。", "ApplyTemplateListPlugin_17", "epm-eb-formplugin", new Object[0]));
                can = false;
            }
        }
        return can;
    }

    private String getModelSign() {
        // Field key of the model picker, used by the F7 listener and by beforeF7Select.
        return "modelbd";
    }

    /**
     * Joins ids into a parenthesized list for an SQL IN clause: an empty iterator gives "()", and
     * ids 3 and 5 give "(3, 5)".
     */
    public String toListString(Iterator<Long> iterator) {
        if (!iterator.hasNext()) {
            return "()";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('(');

        while (true) {
            Long e = iterator.next();
            sb.append(e);
            if (!iterator.hasNext()) {
                return sb.append(')').toString();
            }
            sb.append(',').append(' ');
        }
    }

    private boolean validator() {
        // The literal "KEY_MODEL_ID" matches the KEY_MODEL_ID constant, so this checks the model
        // id written by cacheModelId.
        String modulid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modulid)) {
            this.getView().showTipNotification(getMODEL_NOTEXISTS());
            return false;
        }
        return true;
    }

    private static String getMODEL_NOTEXISTS() {
        // Hint shown when no model is available, asking the user to add one.
        return ResManager.loadKDString("请新增体系。", "ApplyTemplateListPlugin_18", "epm-eb-formplugin", new Object[0]);
    }

    @Override
    public Long getModelId() {
        // Reads the id of the model picked in modelbd. It is used for filters, quote checks and
        // lock checks, while the catalog tree uses the cached id.
        return (Long)this.getValue("modelbd", "id");
    }
}
