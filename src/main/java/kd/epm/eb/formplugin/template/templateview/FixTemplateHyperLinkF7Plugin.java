/*
 * Drives a single-select picker for budget templates: a left catalog tree narrows a template list,
 * and the chosen template is held in the page cache and echoed in a selected-items panel. Creating
 * the form builds and caches the tree, then filters the list by model, status, type, the focused
 * catalog node, search text and the form's custom parameters. A row click replaces the cached
 * selection and redraws the panel, while removing an item clears it. The OK button returns the
 * first cached entry, an id, number and name map, to the parent form and closes the view.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.memberf7.newf7.F7CommonUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

public class FixTemplateHyperLinkF7Plugin extends AbstractListPlugin
        implements ListRowClickListener, F7SelectedListRemoveListener, SelectRowsEventListener, SearchEnterListener {

    /**
     * Control keys below must match the form layout; the click switch compares lowercased keys
     * against the tree button keys, so those must stay lowercase.
     */
    private static final String LEFT_TREE = "lefttree";

    private static final String LEFT_TREE_SEARCH = "treesearch";

    private static final String LEFT_TREE_TREE_UP = "treeup";

    private static final String LEFT_TREE_TREE_DOWN = "treedown";

    private static final String BILLLISTAP = "billlistap";

    private static final String F7SELECTEDLISTAP = "f7selectedlistap";

    /**
     * Page-cache key under which the current selection is stored as JSON.
     */
    private static final String TEMPLATE_SELECTED = "templateSelected";

    private static final String SEARCHAP = "searchap";

    private static final String BTN_OK = "btn_ok";
    /**
     * Short keys of each selected-entry map; the same map is what the OK button hands back to the
     * parent form.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NUMBER = "nu";
    public static final String KEY_NAME = "na";
    /**
     * Compared with an entry's "ty" value during row clicks; entries built here carry only id,
     * number and name keys.
     */
    public static final String TYPE_INDEX_MEMBER = "A";

    @Override
    public void initialize() {
        super.initialize();
        BillList viewList = this.getControl(BILLLISTAP);
        if (viewList != null) {
            viewList.addListRowClickListener(this);
            viewList.addListRowDoubleClickListener(this);
            viewList.setFilter(this.getBillListQfilter());
        }
        F7SelectedList selectedList = this.getControl(F7SELECTEDLISTAP);
        if (selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
            selectedList.addF7SelectedListRemoveAllListener(this);
        }

        Search searchap = this.getControl(SEARCHAP);
        if (null != searchap) {
            searchap.addEnterListener(this);
        }
    }

    /**
     * Wires the tree's previous/next buttons, the OK button, the tree search box and tree node
     * clicks; each node click refilters the template list.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(LEFT_TREE_TREE_UP, LEFT_TREE_TREE_DOWN, BTN_OK);

        Search search = this.getControl(LEFT_TREE_SEARCH);
        search.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent evt) {
                // Empty search text only shows a tip; otherwise the lowercased, trimmed text is
                // passed on to search the left tree's nodes.
                if (evt.getText() == null || "".equals(evt.getText())){
                    getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                TreeSearchUtil.searchMember(evt.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(LEFT_TREE));
            }
        });

        TreeView tview = this.getControl(LEFT_TREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt){
                TreeNodeClickListener.super.treeNodeClick(evt);
                refrushBillList();
            }
        });
    }

    /**
     * Rebuilds the filter from the current tree focus, checkbox and search text, drops any list
     * selection, and reloads the list; the cached selection in the side panel is left as it was.
     */
    protected void refrushBillList() {

        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        billList.setFilter(this.getBillListQfilter());
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * 获取过滤条件
     *
     * @return 搜索过滤器，没有搜索控件时为 null
     */
    private QFilter getSearchQfilter(){
        Search search = this.getControl(SEARCHAP);
        if (search != null) {
            QFBuilder cusBuilder = new QFBuilder();
            String _searchText = search.getSearchKey();

            if (StringUtils.isNotEmpty(_searchText)) {
                QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText, false);

                if (searchFilter != null)
                    cusBuilder.add(searchFilter);
            }
            return cusBuilder.toFilter();
        }
        return null;
    }

    /**
     * 构建单据查询过滤器
     *
     * @return 过滤器
     */
    private QFilter getBillListQfilter() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        QFilter and = new QFilter("templatestatus", "=", TemplateStatus.PUBLISH.getValue())
                .and(new QFilter("templatetype","=","4"));
        QFilter qFilter2 = new QFilter("templatetype","=","1");
        qFilter.and(and.or(qFilter2));

        // With no focused catalog node, templates from every catalog are allowed.
        String focusnodeid = ((TreeView)this.getControl(LEFT_TREE)).getTreeState().getFocusNodeId();
        if (focusnodeid!=null) {
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
            QFilter qFilter1 = new QFilter("templatecatalog", "=", Convert.toLong(focusnodeid));
            // When the include-children checkbox is on, the catalog test becomes an "in" over the
            // node and its children, read from the tree model that refrushTree stored in the page
            // cache.
            if (isallchild){
                TreeModel treemodel = TreeModel.toTreeModel(getPageCache());
                List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusnodeid), true);
                qFilter1 = new QFilter("templatecatalog","in",childrenids);
            }
            qFilter = qFilter.and(qFilter1);
        }
        // 追加搜索
        QFilter searchQfilter = this.getSearchQfilter();
        if (searchQfilter != null)
            qFilter.and(searchQfilter);

        //  去掉编辑的模板
        Object templateNumber = this.getView().getFormShowParameter().getCustomParam("templateNumber");
        if (templateNumber != null)
            qFilter.and("number", "!=", templateNumber);

        // 按传入的业务模型过滤
        Object businessModelId = this.getView().getFormShowParameter().getCustomParam("businessModel");
        if (businessModelId != null)
            qFilter.and(new QFilter("dataset.businessmodel.id", "=", businessModelId));

        return qFilter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.refrushTree(null);
        this.refrushBillList();
        this.initData();
    }

    /**
     * A "selectId" custom parameter preselects one template; if no entity is found for it, nothing
     * is cached and the panel stays empty.
     */
    private void initData() {
        Object selectId = this.getView().getFormShowParameter().getCustomParam("selectId");
        if (selectId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectId, "eb_templateentity");
            if (dynamicObject != null) {
                Map<String, String> selectData = new HashMap<>();
                selectData.put(KEY_ID, dynamicObject.getString("id"));
                selectData.put(KEY_NUMBER, dynamicObject.getString("number"));
                selectData.put(KEY_NAME, dynamicObject.getString("name"));

                Map<String, Map<String, String>> selectedDatas = new LinkedHashMap<>(1);
                selectedDatas.put(dynamicObject.getString("id"), selectData);
                cacheSelectMember(this.getPageCache(), selectedDatas);
                this.updateSelected();
            }
        }
    }


    /**
     * 刷新左侧的树
     *
     * @return 树模型，没有目录树时为 null
     */
    private TreeModel refrushTree(TreeNode selecttreeNode) {

        TreeView treeview = this.getControl(LEFT_TREE);

        Long modelID = this.getModelId();
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelID, this.getClass().getName());
        if (root == null) {
            return null;
        }
        TreeModel treeModel = new TreeModel(root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);

        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(getPageCache());

        if (selecttreeNode == null)
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        else
            treeview.focusNode(selecttreeNode);
        return treeModel;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (LEFT_TREE_TREE_UP.equals(key) || LEFT_TREE_TREE_DOWN.equals(key)) {
            String nodeId = ((TreeView)this.getControl(LEFT_TREE)).getTreeState().getFocusNodeId();
            if (kd.bos.util.StringUtils.isEmpty(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一条模板分类。", "BgTemplateListPlugin_1", "epm-eb-formplugin"));
                return;
            }
            switch (key.toLowerCase(Locale.getDefault())) {
                case LEFT_TREE_TREE_UP:
                    TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(LEFT_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                    break;
                case LEFT_TREE_TREE_DOWN:
                    TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(LEFT_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                    break;
            }
        } else if (BTN_OK.equals(key)) {
            // The cached map keeps insertion order, so the first entry is the first row captured
            // by the last row click, or the preselected template.
            Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(this.getPageCache());
            if (selectData.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "OrganizationViewEditPlugin_53", "epm-eb-formplugin"));
                return;
            }
            Map.Entry<String, Map<String, String>> next = selectData.entrySet().iterator().next();
            this.getView().returnDataToParent(next.getValue());
            this.getView().close();
        }
    }

    public Long getModelId() {
        // Falls back to 0 when the form was opened without a "model" parameter, which then matches
        // templates whose model is 0.
        Long modelId = 0L;
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            modelId = IDUtils.toLong(model);
        }
        return modelId;
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        cacheSelectMember(getPageCache(), null);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The cached selection is emptied first, so after a click it holds exactly the rows
        // currently selected in the list, keyed by primary key.
        Map<String, Map<String, String>> selectedIds = getSelectedIdsFromCache(this.getPageCache());
        selectedIds.clear();
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            if (billList != null) {
                Set<String> removeIds = new HashSet<>(selectedIds.size());
                for (Map.Entry<String, Map<String, String>> entry : selectedIds.entrySet()) {
                    if (TYPE_INDEX_MEMBER.equals(entry.getValue().get("ty"))) {
                        removeIds.add(entry.getKey());
                    }
                }
                for (String removeId : removeIds) {
                    selectedIds.remove(removeId);
                }
                selectedIds.putAll(getSelectRows(evt.getListSelectedRowCollection()));
            }
        }
        // Writing back an empty map removes the cache key instead of storing an empty JSON object.
        cacheSelectMember(this.getPageCache(), selectedIds);
        this.updateSelected();
    }

    /**
     * 更新已选控件
     */
    private void updateSelected() {
        F7SelectedList selectedF7 = this.getControl(F7SELECTEDLISTAP);
        Map<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(this.getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (Map<String, String> member : selectedMembers.values()) {
            valueTextItems.add(new ValueTextItem(member.get(KEY_ID), member.get(KEY_NAME) + "(" + member.get(KEY_NUMBER) + ")"));
        }
        // Clearing before adding keeps the panel from listing an earlier selection twice.
        selectedF7.removeAllItems();
        selectedF7.addItems(valueTextItems);
        this.getView().updateView(F7SELECTEDLISTAP);
    }

    /**
     * 将已经选择的主键缓存到页面
     *
     * @param pageCache   页面缓存
     * @param selectedIds 已选择的主键集合
     */
    private void cacheSelectMember(IPageCache pageCache, Map<String, Map<String, String>> selectedIds) {
        if (selectedIds == null || selectedIds.isEmpty())
            pageCache.remove(TEMPLATE_SELECTED);
        else {
            pageCache.put(TEMPLATE_SELECTED, JSON.toJSONString(selectedIds));
        }
    }

    /**
     * 从缓存获取选择的主键集合
     *
     * @return Map<String, Map < String, String>>
     */
    private Map<String, Map<String, String>> getSelectedIdsFromCache(IPageCache pageCache) {
        String cacheStr = pageCache.get(TEMPLATE_SELECTED);
        if (kd.bos.util.StringUtils.isNotEmpty(cacheStr)) {
            return JSON.parseObject(cacheStr, LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }

    /**
     * 获取选择的行数据
     *
     * @param rows 行数据集合
     * @return 以主键为键的行数据
     */
    private Map<String, Map<String, String>> getSelectRows(ListSelectedRowCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            Map<String, Map<String, String>> selectedDatas = Maps.newLinkedHashMapWithExpectedSize(rows.size());
            for (ListSelectedRow row : rows) {
                String pk = IDUtils.toString(row.getPrimaryKeyValue());
                String number = row.getNumber();
                String name = row.getName();
                Map<String, String> selectData = new HashMap<>();
                selectData.put(KEY_ID, pk);
                selectData.put(KEY_NUMBER, number);
                selectData.put(KEY_NAME, name);
                selectedDatas.put(pk, selectData);
            }
            return selectedDatas;
        }
        return Collections.emptyMap();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Toggling the include-children checkbox changes the catalog condition, so the list is
            // requeried and its selection cleared.
            case "treecheckbox":
                this.refrushBillList();// 重新查询单据，并且清除选中项。
                break;
        }
    }
}
