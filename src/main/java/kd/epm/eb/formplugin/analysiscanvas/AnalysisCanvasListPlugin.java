/*
 * Runs a list page of analysis canvases that can show the same records either as a bill list or as
 * a card entry, with a left tree that narrows what is shown. On the all tab the tree is built from
 * fixed ownership and share type nodes; on the collect tab it is a category tree loaded from the
 * category service. Clicking a node stores its id in the page cache and calls refreshData, which
 * builds a filter from the saved search conditions plus the node's ownership, share or category
 * rule. Toolbar and card buttons go through checks that throw KDBizException, then confirmations
 * answered in confirmCallBack or child forms whose results come back in closedCallBack. State that
 * must last between events lives in page cache keys (listStatus, qFilters, fastFilters, currNode,
 * tree_toolbar, treeCacheName), and opening an unpublished canvas for design claims a shared cache
 * entry under a distributed lock.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCateService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCollectService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasShareService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasShare;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasType;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Declares no instance fields, only constants. Every value that must outlive one event is written
 * to and read back from the page cache, so any new state should follow the same pattern.
 */
public class AnalysisCanvasListPlugin extends AbstractListPlugin implements TreeNodeClickListener, FilterContainerInitListener, TabSelectListener {

    /**
     * Key of the left tree view. Every tree operation, the tree search parameters and the focus
     * lookups in openCatePage, checkCateDelete, unCollectData and deleteCate use this control.
     */
    private static final String TREE_NAME = "treeviewap";


    /**
     * treeview
     */
    private static final String EXPAND_ALL = "expand_all";
    /**
     * In click these four keys map to expendNode(isAll, isExpand): expand_all gives (true, true),
     * shrink_all (true, false), expand_current (false, true) and shrink_current (false, false).
     */
    private static final String SHRINK_ALL = "shrink_all";
    private static final String EXPAND_CURRENT = "expand_current";
    private static final String SHRINK_CURRENT = "shrink_current";

    /**
     * card
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Field keys of each card entry row, filled in refreshEntryEntity. ID holds the canvas primary
     * key as a string, and getCanvasIds, getFocusId and hyperLinkClick read it back to find the
     * canvas behind a card.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    /**
     * PUBLISH and STAGING are status markers inside a card; refreshEntryEntity hides one of them
     * per row, together with the matching action button, so each card shows its status and only
     * the action that changes it.
     */
    private static final String PUBLISH = "publish";
    private static final String STAGING = "staging";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String DESCRIPTION = "description";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_DATE = "modifydate";
    /**
     * Share markers inside a card: a row whose share value is "0" has ENJOY hidden, and any other
     * value hides SELF.
     */
    private static final String ENJOY = "enjoy";
    private static final String SELF = "self";

    /**
     * Buttons inside a card; click runs them on the focused card row through getFocusId, not on
     * the checked selection the toolbar uses.
     */
    private static final String B_VIEW = "b_view";
    private static final String B_DELETE = "b_delete";
    private static final String B_ENJOY = "b_enjoy";
    private static final String B_PUBLISH = "b_publish";
    private static final String B_STAGING = "b_staging";

    /**
     * View toggle buttons; switchListOrCard rebuilds the metadata of both so the active one is
     * drawn in the highlight colour.
     */
    private static final String BTN_LIST = "btn_list";
    private static final String BTN_CARD = "btn_card";

    /**
     * Page cache key holding the id of the last clicked tree node. getQFilter reads it to pick the
     * filter rule, and initTree reads it to restore focus after a rebuild.
     */
    private static final String CURR_NODE = "currNode";
    /**
     * Depth limit passed to every TreeNode.getTreeNode lookup and the cut-off in isFiveLevel: a
     * category whose getNodeLevel result is 5 or more cannot get a child.
     */
    private static final int MAX_LEVEL = 5;

    /**
     * Tab keys; only TAB_COLLECT changes behaviour, switching both the tree source and the filter
     * rule to categories.
     */
    private static final String TAB = "tabap";
    private static final String TAB_ALL = "tab_all";
    private static final String TAB_COLLECT = "tab_collect";

    /**
     * Serves as both the control key of the category toolbar and the page cache key where
     * tabSelected stores the active tab key. getTreeNode and getQFilter compare that cached value
     * with TAB_COLLECT, and before any tab is chosen the value is absent, so the all-tab behaviour
     * applies.
     */
    private static final String TREE_TOOLBAR = "tree_toolbar";
    /**
     * Category actions handled in click; CATE_DELETE is also used as the confirmation callback id
     * that confirmCallBack matches.
     */
    private static final String CATE_ADD = "cate_add";
    private static final String CATE_MODIFY = "cate_modify";
    private static final String CATE_DELETE = "cate_delete";


    /**
     * Binds the filter container to the eb_analysiscanvas form, so its fields and saved schemes
     * come from the canvas entity. It also hooks F7 selection and search clicks; when the page has
     * no such control the whole block is skipped.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_analysiscanvas");
            fc.addFilterContainerInitListener(this);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            fc.addSearchClickListener(this::filterContainerSearchClick);
        }


    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

    }

    /**
     * Prepares the first display. The page starts in card mode, the category toolbar and uncollect
     * button are hidden because the all tab is active, and the default filter scheme, if one
     * exists, is cached before the tree is built.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run before initTree, because initTree ends in refreshData, which picks the list or
        // card target from the listStatus value written here.
        switchListOrCard(Boolean.FALSE);
        getView().setVisible(Boolean.FALSE, TREE_TOOLBAR);
        getView().setVisible(Boolean.FALSE, "btn_uncollect");

        // apply the default filter scheme, if any
        List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_analysiscanvas");
        // Only the first scheme flagged as default is used; with none, qFilters stays unset and
        // the search part of the filter starts empty.
        Optional<FilterScheme> optional = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
        if (optional.isPresent()) {
            QFilter defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(optional.get(), "eb_analysiscanvas", null);
            if (defaultFilter != null) {
                // Stored as a one-element list in Base64, the same format
                // filterContainerSearchClick writes, so getDealProcessFilter reads both the same
                // way.
                getPageCache().put("qFilters", SerializationUtils.serializeToBase64(Lists.newArrayList(defaultFilter)));
            }
        }
        // Last step on purpose: building the tree simulates a click on the focus node, which loads
        // data using the view mode and filters set above.
        initTree();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Items of the main toolbar are delivered to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Card buttons, tree expand and shrink buttons, search step buttons, view toggles and
        // category buttons are all delivered to click by control key.
        this.addClickListeners(new String[]{B_VIEW, B_DELETE, B_ENJOY, B_PUBLISH, B_STAGING,
                EXPAND_ALL, SHRINK_ALL, EXPAND_CURRENT, SHRINK_CURRENT, "searchbefore", "searchnext",
                BTN_LIST, BTN_CARD, CATE_ADD, CATE_MODIFY, CATE_DELETE});


        TreeView treeView = this.getControl(TREE_NAME);
        treeView.addTreeNodeClickListener(this);

        // Pressing enter in the search box searches the tree with the lowercased, trimmed text.
        // TreeSearchUtil keeps its search state in the page cache, and searchbefore and searchnext
        // in click step through it.
        Search search = this.getControl("searchap");
        search.addEnterListener((event) -> {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam("treeviewap"));
        });

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        // Each time the bill list loads it adds the current getQFilter result, so paging or
        // sorting in list mode keeps the same tree and search conditions as the card view.
        billList.addSetFilterListener(evt ->
                evt.getQFilters().add(getQFilter())
        );

        // Hyperlinks in cards go to hyperLinkClick as well, which tells the two sources apart by
        // event type.
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRY_ENTITY);
        cardEntry.addHyperClickListener(this);

        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);

    }

    /**
     * Dispatches toolbar actions. The check helpers throw KDBizException, which stops the action
     * before it does anything; for example btn_copy with two rows selected throws in
     * checkIsSelectOneData and copyData never runs.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selection is read once, up front, from whichever view is active; btn_new,
        // btn_refresh and btn_share do not use it.
        List<Long> ids = getCanvasIds();
        switch (key) {
            case "btn_new":
                openEditPage(null);
                break;
            case "btn_copy":
                checkIsSelectOneData(ids);
                copyData();
                break;
            case "btn_del":
                checkIsSelectData(ids);
                checkCanvasDel("btn_del", ids);
                break;
            case "btn_modify":
                checkIsSelectOneData(ids);
                // After the one-row check, the focused row, not the selected list, supplies the id
                // to edit.
                openEditPage(getFocusId().toString());
                break;
            case "btn_refresh":
                refreshData();
                break;
            case "btn_pub_cancel":
                checkIsSelectData(ids);
                // The check runs first so that a refusal throws before publish changes any status;
                // with SAVE the check returns without testing anything.
                checkCanvasPublish(AnalysisCanvasConstants.Status.SAVE, ids);
                publish(AnalysisCanvasConstants.Status.SAVE, ids);
                break;
            case "btn_publish":
                checkIsSelectData(ids);
                checkCanvasPublish(AnalysisCanvasConstants.Status.RELEASE, ids);
                publish(AnalysisCanvasConstants.Status.RELEASE, ids);
                break;
            case "btn_enjoy":
                checkIsSelectData(ids);
                // The key passed here comes back as the close callback id, telling shareRecord to
                // use the selection rather than the focused card.
                openEnjoyUserPage("btn_enjoy");
                break;
            case "btn_share":
                openEnjoyRecordPage();
                break;
            case "btn_collect":
                checkIsSelectData(ids);
                openAddCollectPage();
                break;
            case "btn_uncollect":
                checkIsSelectData(ids);
                this.checkCanvasUnCollect();
                break;

        }

    }


    /**
     * Handles control clicks. Card buttons act on the single focused card, view toggles switch and
     * then reload, and tree buttons either expand or shrink the cached tree or step through search
     * hits.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case B_VIEW:
                openDesignPage(getFocusId());
                break;
            case B_DELETE:
                checkCanvasDel("b_delete", Collections.singletonList(getFocusId()));
                break;
            case B_ENJOY:
                openEnjoyUserPage("b_enjoy");
                break;
            case B_PUBLISH:
                checkCanvasPublish(AnalysisCanvasConstants.Status.RELEASE, Collections.singletonList(getFocusId()));
                publish(AnalysisCanvasConstants.Status.RELEASE, Collections.singletonList(getFocusId()));
                break;
            case B_STAGING:
                checkCanvasPublish(AnalysisCanvasConstants.Status.SAVE, Collections.singletonList(getFocusId()));
                publish(AnalysisCanvasConstants.Status.SAVE, Collections.singletonList(getFocusId()));
                break;
            case BTN_LIST:
                // The order matters: switchListOrCard writes listStatus, and refreshData then
                // loads into the control that has just become visible.
                switchListOrCard(Boolean.TRUE);
                refreshData();
                break;
            case BTN_CARD:
                switchListOrCard(Boolean.FALSE);
                refreshData();
                break;
            case CATE_ADD:
                openCatePage(true);
                break;
            case CATE_MODIFY:
                openCatePage(false);
                break;
            case CATE_DELETE:
                this.checkCateDelete();
                break;
            case EXPAND_ALL:
                this.expendNode(true, true);
                break;
            case SHRINK_ALL:
                this.expendNode(true, false);
                break;
            case EXPAND_CURRENT:
                this.expendNode(false, true);
                break;
            case SHRINK_CURRENT:
                this.expendNode(false, false);
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_NAME, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_NAME, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
        }

    }

    /**
     * Switching tabs swaps which collect button and toolbar are visible, records the tab in the
     * page cache and rebuilds the tree from the matching source. CURR_NODE is not cleared;
     * initTree falls back to the root when the cached id is not in the new tree.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (TAB_ALL.equals(tabKey)) {
            getView().setVisible(Boolean.TRUE, "btn_collect");
            getView().setVisible(Boolean.FALSE, TREE_TOOLBAR, "btn_uncollect");
        } else {
            getView().setVisible(Boolean.TRUE, TREE_TOOLBAR, "btn_uncollect");
            getView().setVisible(Boolean.FALSE, "btn_collect");
        }
        // reset the tree search box
        Search search = this.getControl("searchap");
        // Old search hits belong to the previous tree, so the search box is emptied.
        search.setSearchKey("");

        // Must be written before initTree, because getTreeNode and getQFilter decide by this
        // cached tab key.
        getPageCache().put(TREE_TOOLBAR, tabKey);
        this.initTree();
    }

    /**
     * Finishes actions that needed confirmation; each branch runs only on a Yes answer, and
     * callback ids match the ones given to ConfirmCallBackListener. delData gets the key so it can
     * tell a toolbar delete (selection) from a card delete (focus).
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String key = evt.getCallBackId();
        if (("btn_del").equals(key) || B_DELETE.equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.delData(key);
            }
        }

        if ("btn_uncollect".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                unCollectData();
                // Uncollecting changes which canvases belong to the focused category, so the data
                // is reloaded without rebuilding the tree.
                refreshData();
            }
        }

        if (CATE_DELETE.equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                deleteCate();
                // The tree is rebuilt because the deleted category and its children are gone; if
                // the cached node id is among them, focus falls back to the root.
                initTree();
            }
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // Bill-list events carry the row's primary key; card entry events give the row index.
        Object pkId = e instanceof BillListHyperLinkClickEvent
                ? ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue()
                : getModel().getValue(ID, e.getRowIndex());
        this.openDesignPage(IDUtils.toLong(pkId));
    }


    /**
     * Saves both kinds of search conditions to the page cache and reloads. An empty string is
     * written whenever a kind has no conditions, so an earlier search does not linger, and
     * getDealProcessFilter treats an empty value as absent.
     */
    private void filterContainerSearchClick(SearchClickEvent args) {
        FilterParameter filterParameter = args.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = args.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }

        } else {
            getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }
        refreshData();
    }

    /**
     * Turns each fast filter ("properties#values") into a group of like filters.
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            // The fast filter value is cast to String, so the container is expected to deliver
            // these conditions as text.
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                String property = valueStr.substring(0, valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                if (property.contains(",")) {
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(s, "like", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    if (value.contains("\b")) {
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property, "like", string);
                            filters.add(qFilter);
                        }
                    } else {
                        QFilter qFilter = new QFilter(property, "like", value);
                        filters.add(qFilter);
                    }


                }
            }

            // The group is added even when the value was empty, so the output holds one group for
            // each fast filter in the same order.
            qFilters.add(filters);
        }
        return qFilters;
    }


    /**
     * Merges the cached conditions into one filter. The scheme filters are joined with and; within
     * each fast group the filters are joined with or, and the groups are joined with and; the two
     * results are then joined with and. It returns null when neither cache holds anything, and
     * getQFilter then uses a placeholder.
     */
    private QFilter getDealProcessFilter() {

        QFilter qFilter = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(qFilterStr)) {
            // The filters are deserialized fresh from the cache on every call, so the and and or
            // calls below change only these copies and never the stored conditions.
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if (qFilter == null) {
                    qFilter = filter;
                } else {
                    qFilter.and(filter);
                }
            }
        }

        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter qFilter1 = null;
                for (QFilter filter : fastFilter) {
                    // wrap like values in % and escape the wildcard characters
                    String cp = filter.getCP();
                    if (StringUtils.equals("like", cp)) {
                        // Because each call works on a newly deserialized copy, the percent
                        // wrapping is not applied twice. Example: "a_b" becomes "a\_b" after
                        // escape and is matched as "%a\_b%".
                        filter.__setValue("%" + escape(filter.getValue() + "") + "%");
                    }
                    if (qFilter1 == null) {
                        qFilter1 = filter;
                    } else {
                        qFilter1.or(filter);
                    }
                }
                if (fastQFilter == null) {
                    fastQFilter = qFilter1;
                } else {
                    fastQFilter.and(qFilter1);
                }

            }
        }
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
        } else {
            if (fastQFilter != null) {
                qFilter = fastQFilter;
            }
        }
        return qFilter;
    }

    /**
     * Escapes the wildcard and quote characters for like values. The backslash is doubled first so
     * the backslashes added before _, % and ' are not doubled again; "50%_off" becomes
     * "50\%\_off". Null or blank input is returned unchanged.
     */
    private String escape(String content) {
        if (content == null || content.trim().isEmpty()) {
            return content;
        }
        content = content.replaceAll("\\\\", "\\\\\\\\");
        content = content.replaceAll("_", "\\\\_");
        content = content.replaceAll("%", "\\\\%");
        content = content.replaceAll("'", "\\\\'");
        return content;
    }

    /**
     * Opens the canvas header form modally: a non-empty id opens it in edit status with isAdd
     * false, otherwise in add status. closedCallBack handles "addCloseCallback" and opens the
     * designer when the form returns a saved id.
     */
    private void openEditPage(String id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas");
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("isAdd", false);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("\u4fee\u6539\u6c99\u76d8\u6a21\u62df\u753b\u5e03", "AnalysisCanvasListPlugin_1", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("isAdd", true);
            showParameter.setCaption(ResManager.loadKDString("\u65b0\u589e\u6c99\u76d8\u6a21\u62df\u753b\u5e03", "AnalysisCanvasListPlugin_2", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);

    }

    /**
     * Opens the share record list in a new main tab; nothing comes back, so no close callback is
     * set.
     */
    private void openEnjoyRecordPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_analysiscanvas_record");
        showParameter.setCaption(ResManager.loadKDString("\u6c99\u76d8\u6a21\u62df\u5206\u4eab\u5217\u8868", "AnalysisCanvasListPlugin_26", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }


    /**
     * Opens the design page for one canvas. Only a canvas with SAVE status goes through the edit
     * lock; released canvases open directly. The lock entry under analysisCanvas:lock:<id> is JSON
     * with userId and userName, and a user who already holds it passes the checks and opens the
     * canvas again.
     */
    private void openDesignPage(Long id) {
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
        String status = canvas.getStatus();
        // unpublished canvases may only be edited by one user at a time
        if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(status)) {
            String userId = String.valueOf(UserUtils.getUserId());
            String userInfo = AnalysisCanvasControlHelper.getUserInfo();
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            // another user is already editing this canvas
            if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("\u7528\u6237\uff1a[%1]\u6b63\u5728\u7f16\u8f91\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", "AnalysisCanvasListPlugin_55", "epm-eb-formplugin", getUserInfo.get("userName")));
                return;
            }

            // The reentrant distributed lock makes the read, compare and write of the cache entry
            // one step, so only one user can claim an unlocked canvas.
            DLock dLock = DLock.createReentrant("analysisCanvas:dLock:" + id);
            dLock.fastMode();
            boolean locked = dLock.tryLock();
            try {
                if (locked) {
                    fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                    getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                    if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("\u7528\u6237\uff1a[%1]\u6b63\u5728\u7f16\u8f91\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", "AnalysisCanvasListPlugin_55", "epm-eb-formplugin", getUserInfo.get("userName")));
                        return;
                    }
                    // Claims the canvas for the current user with 1800 as the expiry argument, so
                    // a claim that is never released ends on its own.
                    CacheServiceHelper.put("analysisCanvas:lock:" + id, userInfo, 1800);
                } else {
                    // tryLock failing means another request is inside the claim step for the same
                    // canvas at this moment, so the open is refused.
                    fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                    getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                    this.getView().showTipNotification(ResManager.loadResFormat("\u7528\u6237\uff1a[%1]\u6b63\u5728\u7f16\u8f91\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", "AnalysisCanvasListPlugin_55", "epm-eb-formplugin", getUserInfo.get("userName")));
                    return;
                }
            } finally {
                dLock.unlock();
            }

        }
        FormShowParameter showParameter = new FormShowParameter();
        IFormView mainView = this.getView().getMainView();
        // The page id is fixed per main view and canvas. For example, with no main view and id 42
        // it is "eb_analysiscanvas_design__42", since the middle part is empty.
        showParameter.setPageId("eb_analysiscanvas_design_" + (mainView == null ? "" : mainView.getPageId()) + "_" + id);
        showParameter.setFormId("eb_analysiscanvas_design");
        CloseCallBack closeCallBack = new CloseCallBack(this, "openDesignCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCaption(ResManager.loadResFormat("\u6c99\u76d8\u6a21\u62df-%1", "AnalysisCanvasListPlugin_3",
                "epm-eb-formplugin", canvas.getName()));
        showParameter.setCustomParam(ID, id);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);

    }

    /**
     * Asks which users to share with. The key decides between selected canvases and the focused
     * card. If every loaded canvas already has the SHARE type the page shows a tip and stops; an
     * empty load also stops here, because allMatch is true on an empty stream.
     */
    private void openEnjoyUserPage(String key) {
        List<Long> ids = "btn_enjoy".equals(key) ?
                getCanvasIds() :
                Collections.singletonList(getFocusId());

        List<AnalysisCanvas> canvasList = AnalysisCanvasService.getInstance().load(ids);
        if (canvasList.stream().allMatch(
                c -> AnalysisCanvasConstants.ShareType.SHARE.getValue().equals(c.getShare()))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5171\u4eab\u753b\u5e03\u65e0\u9700\u5206\u4eab\u5373\u53ef\u67e5\u770b\u3002", "AnalysisCanvasListPlugin_45", "epm-eb-formplugin"));
            return;
        }


        // The true flag allows several users to be picked; shareRecord turns each returned row
        // into one receiver.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // the current user cannot be picked as a receiver
        qFilters.add(new QFilter("id", "!=", getUserId()));
        // The callback id is the button key, so closedCallBack sends the result to shareRecord,
        // which then knows whether to read the selection or the focus.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the category form for the focused tree node. Editing the root is refused, and adding
     * under a node at MAX_LEVEL is refused, both by throwing; a new category gets the focused node
     * as its "parent" custom parameter. Both checks read the cached tree and throw when it is
     * missing.
     */
    private void openCatePage(boolean isAddNew) {
        String nodeId = this.<TreeView>getControl(TREE_NAME).getTreeState().getFocusNodeId();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_cate");
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCateCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (!isAddNew) {
            if (isRootCatalog(nodeId)) {
                throw new KDBizException(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u5141\u8bb8\u4fee\u6539\u3002", "AnalysisCanvasListPlugin_28", "epm-eb-formplugin"));
            }
            showParameter.setPkId(nodeId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("\u4fee\u6539\u6c99\u76d8\u5206\u7c7b", "AnalysisCanvasListPlugin_29", "epm-eb-formplugin"));
        } else {
            if (isFiveLevel(nodeId)) {
                throw new KDBizException(ResManager.loadKDString("\u6c99\u76d8\u5206\u7c7b\u4ec5\u5141\u8bb8\u65b0\u589e\u81f3\u7b2c5\u7ea7\u3002", "AnalysisCanvasListPlugin_39", "epm-eb-formplugin"));
            }
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("parent", nodeId);
            showParameter.setCaption(ResManager.loadKDString("\u65b0\u589e\u6c99\u76d8\u5206\u7c7b", "AnalysisCanvasListPlugin_30", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the move form modally and passes the whole list of selected canvas ids as the "id"
     * custom parameter.
     */
    private void openAddCollectPage() {
        List<Long> ids = this.getCanvasIds();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_analysiscanvas_move");
        showParameter.setCustomParam("id", ids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCollectCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }


    /**
     * Refuses to publish any canvas that has an edit lock entry in the cache, naming the canvas
     * and the editing user. For the SAVE status every row returns at once, so unpublishing is
     * never blocked. The first locked canvas found throws and stops the loop, so nothing is
     * published.
     */
    private void checkCanvasPublish(AnalysisCanvasConstants.Status status, List<Long> ids) {
        // a canvas that is being edited by someone cannot be published
        DynamicObjectCollection dynamicObjects = AnalysisCanvasService.getInstance().queryCanvasCreator(ids);
        dynamicObjects.forEach(o -> {
            if (o == null) return;
            if (status == AnalysisCanvasConstants.Status.SAVE) return;
            long id = o.getLong("id");
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            if (getUserInfo != null) {
                Object name = o.getString("name");
                String opDesc = ResManager.loadResFormat("\u7528\u6237\u201c%2\u201d\u6b63\u5728\u7f16\u8f91\u6c99\u76d8\u201c%1\u201d\uff0c\u4e0d\u5141\u8bb8\u53d1\u5e03\u3002", "AnalysisCanvasListPlugin_16", "epm-eb-formplugin", String.valueOf(name), getUserInfo.get("userName"));
                throw new KDBizException(opDesc);
            }

        });
    }


    /**
     * Refuses the whole delete if any of the canvases is released; otherwise it asks for
     * confirmation. The key must be "btn_del" or "b_delete" for confirmCallBack to carry out the
     * delete.
     */
    private void checkCanvasDel(String key, List<Long> ids) {
        DynamicObjectCollection status = AnalysisCanvasService.getInstance().queryCanvasStatus(ids);
        status.forEach(d -> {
            if (AnalysisCanvasConstants.Status.RELEASE.getValue().equals(d.getString("status"))) {
                throw new KDBizException(ResManager.loadKDString("\u5df2\u53d1\u5e03\u7684\u5206\u6790\u753b\u5e03\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "AnalysisCanvasListPlugin_13", "epm-eb-formplugin"));
            }
        });
        this.getView().showConfirm(ResManager.loadKDString("\u8bf7\u786e\u8ba4\u662f\u5426\u5220\u9664\u6570\u636e\uff1f", "AnalysisCanvasListPlugin_5", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));

    }

    /**
     * Asks for confirmation; the delete runs in confirmCallBack under the id btn_uncollect.
     */
    private void checkCanvasUnCollect() {
        this.getView().showConfirm(ResManager.loadKDString("\u8bf7\u786e\u8ba4\u662f\u5426\u53d6\u6d88\u6536\u85cf\u6570\u636e\uff1f", "AnalysisCanvasListPlugin_8", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_uncollect", this));
    }

    /**
     * Guards category deletion. The root and default categories get a tip and the method returns
     * without throwing; any other category is confirmed first and deleted in confirmCallBack. The
     * check parses the node id as a long, so category node ids are numeric.
     */
    private void checkCateDelete() {
        String nodeId = this.<TreeView>getControl(TREE_NAME).getTreeState().getFocusNodeId();

        if (isRootCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "ExamineListPlugin_6", "epm-eb-formplugin"));
            return;
        } else {
            if (AnalysisCanvasCateService.getInstance().isDefault(IDUtils.toLong(nodeId))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u9ed8\u8ba4\u5206\u7c7b\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "AnalysisCanvasListPlugin_43", "epm-eb-formplugin"));
                return;
            }
        }

        this.getView().showConfirm(ResManager.loadKDString("\u6c99\u76d8\u5c06\u88ab\u79fb\u52a8\u5230\u4e0a\u7ea7\u5206\u7c7b\u4e0b\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f", "AnalysisCanvasListPlugin_31", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CATE_DELETE, this));
    }




    /**
     * Deletes after confirmation. The ids are read again at this point, from the selection for
     * btn_del or the focused card for b_delete. The log gets the list text, for example "[101,
     * 102]", and the tree is rebuilt, which also reloads the data through the simulated node
     * click.
     */
    private void delData(String key) {
        List<Long> ids = key.equals("btn_del") ? getCanvasIds() : Collections.singletonList(getFocusId());

        AnalysisCanvasService.getInstance().delete(ids);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5220\u9664", "AnalysisCanvasListPlugin_19", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfID\uff1a%1$s\u5220\u9664\u6210\u529f\u3002", "AnalysisCanvasListPlugin_7", "epm-eb-formplugin");

        AnalysisLogService.getInstance().writeOperateLog(getView(), "delete", opName,
                opDesc, new String[]{ids.toString()});

        getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "AnalysisCanvasListPlugin_23", "epm-eb-formplugin"));
        initTree();
    }

    /**
     * Copies the focused canvas; itemClick has already ensured exactly one row is selected. The
     * tree is then rebuilt so the copy shows up.
     */
    private void copyData() {
        Long id = getFocusId();
        AnalysisCanvasService.getInstance().copy(id);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u590d\u5236", "AnalysisCanvasListPlugin_10", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfID\uff1a%1$s\u590d\u5236\u6210\u529f\u3002", "AnalysisCanvasListPlugin_9", "epm-eb-formplugin");

        AnalysisLogService.getInstance().writeOperateLog(getView(), "copy", opName, opDesc, new String[]{id.toString()});

        getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002", "AnalysisCanvasListPlugin_20", "epm-eb-formplugin"));
        initTree();
    }

    /**
     * Changes the status of the given canvases and writes the matching log entry and notification.
     * An empty list returns without reloading; any status other than RELEASE or SAVE only reloads
     * the data.
     */
    private void publish(AnalysisCanvasConstants.Status status, List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        if (status == AnalysisCanvasConstants.Status.RELEASE) {
            AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.RELEASE, ids);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u53d1\u5e03", "AnalysisCanvasListPlugin_17", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfID\uff1a%1$s\u5df2\u6210\u529f\u53d1\u5e03\u3002", "AnalysisCanvasListPlugin_14", "epm-eb-formplugin");

            AnalysisLogService.getInstance().writeOperateLog(getView(), "publish", opName, opDesc, new String[]{ids.toString()});
            this.getView().showSuccessNotification(ResManager.loadKDString("\u53d1\u5e03\u6210\u529f\u3002", "AnalysisCanvasListPlugin_21", "epm-eb-formplugin"));
        }

        if (status == AnalysisCanvasConstants.Status.SAVE) {
            AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.SAVE, ids);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u53d6\u6d88\u53d1\u5e03", "AnalysisCanvasListPlugin_18", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfid\uff1a%1$s\u53d6\u6d88\u53d1\u5e03\u6210\u529f\u3002", "AnalysisCanvasListPlugin_11", "epm-eb-formplugin");

            AnalysisLogService.getInstance().writeOperateLog(getView(), "cancel_publish", opName, opDesc, new String[]{ids.toString()});
            getView().showSuccessNotification(ResManager.loadKDString("\u53d1\u5e03\u5df2\u53d6\u6d88\u3002", "AnalysisCanvasListPlugin_22", "epm-eb-formplugin"));
        }

        refreshData();

    }

    /**
     * Removes the collect links between the selected canvases and the focused category together
     * with all of its subcategories. Example: focus node 10 with children 11 and 12 gives the
     * category list [10, 11, 12].
     */
    private void unCollectData() {
        List<Long> canvasIds = this.getCanvasIds();
        String nodeId = this.<TreeView>getControl(TREE_NAME).getTreeState().getFocusNodeId();
        List<Long> childrenIds = this.getChildrenIds(nodeId);
        AnalysisCanvasCollectService.getInstance().delete(childrenIds, canvasIds);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u53d6\u6d88\u6536\u85cf", "AnalysisCanvasListPlugin_32", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfID\uff1a%1$s\u6536\u85cf\u5df2\u53d6\u6d88\u3002", "AnalysisCanvasListPlugin_33", "epm-eb-formplugin");

        AnalysisLogService.getInstance().writeOperateLog(getView(), "uncollect", opName, opDesc, new String[]{canvasIds.toString()});

        this.getView().showSuccessNotification(ResManager.loadKDString("\u6536\u85cf\u5df2\u53d6\u6d88\u3002", "AnalysisCanvasListPlugin_34", "epm-eb-formplugin"));
    }

    private void deleteCate() {
        // the focused category and all of its sub-categories
        String nodeId = this.<TreeView>getControl(TREE_NAME).getTreeState().getFocusNodeId();
        // The list begins with the focused id itself, followed by every descendant in depth-first
        // order; the same list goes to the log.
        List<Long> childrenIds = this.getChildrenIds(nodeId);


        AnalysisCanvasCateService.getInstance().delete(IDUtils.toLong(nodeId), childrenIds);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5206\u7c7b\u5220\u9664", "AnalysisCanvasListPlugin_36", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfID\uff1a%1$s\u5206\u7c7b\u5df2\u5220\u9664\u3002", "AnalysisCanvasListPlugin_37", "epm-eb-formplugin");

        AnalysisLogService.getInstance().writeOperateLog(getView(), "deleteCate", opName, opDesc, new String[]{childrenIds.toString()});
        this.getView().showSuccessNotification(ResManager.loadKDString("\u5206\u7c7b\u5220\u9664\u6210\u529f\u3002", "AnalysisCanvasListPlugin_38", "epm-eb-formplugin"));
    }

    /**
     * Handles results of child forms by action id. An empty result from the canvas form only
     * rebuilds the tree; a returned id rebuilds the tree and opens the designer for that canvas.
     * User picks go to shareRecord, and a non-null category result rebuilds the tree.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addCloseCallback".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

            if (MapUtils.isEmpty(returnData)) {
                this.initTree();
                return;
            }
            Long id = IDUtils.toLong(returnData.get(ID));
            // A returned map without a usable id does nothing, not even the tree rebuild done for
            // an empty result.
            if (IDUtils.isNotEmptyLong(id)) {
                // open the designer for the newly saved canvas
                this.initTree();
                this.openDesignPage(id);
            }

        }
        if (B_ENJOY.equals(actionId) || "btn_enjoy".equals(actionId)) {
            this.shareRecord(actionId, closedCallBackEvent);
        }
        if ("addCateCloseCallback".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) return;
            this.initTree();
        }

    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * Saves the clicked node id and reloads. A null node id is ignored and leaves the cached node
     * as it was. initTree also calls this directly with an event it builds itself.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        getPageCache().put(CURR_NODE, nodeId.toString());
        refreshData();
    }

    /**
     * Builds the full filter for the current node and tab. On the all tab the node id is matched
     * to a type: ALL shows canvases created by the current user, shared ones and successfully
     * shared ids; the created types limit to the current user; the other-user types show shared
     * canvases of others or shared ids. A node id matching none of these types adds no ownership
     * condition.
     */
    private QFilter getQFilter() {
        String nodeId = this.getPageCache().get(CURR_NODE);
        AnalysisCanvasType type = AnalysisCanvasType.getEnumByValue(nodeId);
        QFilter qFilter = getDealProcessFilter();

        if (qFilter == null) {
            // The 1=1 placeholder gives later and calls a target when there are no search
            // conditions.
            qFilter = new QFilter("1", "=", 1);
        }
        if (!TAB_COLLECT.equals(this.getPageCache().get(TREE_TOOLBAR))) {
            if (type == AnalysisCanvasType.ALL) {
                List<Long> ids = AnalysisCanvasShareService.getInstance().querySuccessShareIds();
                QFilter qFilter1 = new QFilter("creater", "=", RequestContext.get().getCurrUserId());
                qFilter1.or(new QFilter("share", "=", "1"));
                // The id condition is added only when the list has entries, so an empty share
                // result does not create an empty in-list.
                if (CollectionUtils.isNotEmpty(ids)) {
                    qFilter1.or("id", "in", ids);
                }
                qFilter.and(qFilter1);
            }
            if (type == AnalysisCanvasType.CREATE || type == AnalysisCanvasType.C_PRIVATE || type == AnalysisCanvasType.C_SHARE) {
                qFilter.and(new QFilter("creater", "=", RequestContext.get().getCurrUserId()));
                if (type == AnalysisCanvasType.C_PRIVATE || type == AnalysisCanvasType.C_SHARE) {
                    // Example: C_SHARE gives search conditions, creater equals current user, share
                    // equals "1"; C_PRIVATE uses "0" instead.
                    qFilter.and("share", "=", type == AnalysisCanvasType.C_PRIVATE ? "0" : "1");
                }
            }
            if (type == AnalysisCanvasType.PRIVATE || type == AnalysisCanvasType.P_PRIVATE || type == AnalysisCanvasType.P_SHARE) {

                List<Long> ids = AnalysisCanvasShareService.getInstance().querySuccessShareIds();
                QFilter qFilter1 = new QFilter("share", "=", "1");
                qFilter1.and(new QFilter("creater", "!=", RequestContext.get().getCurrUserId()));

                if (CollectionUtils.isNotEmpty(ids)) {
                    qFilter1.or("id", "in", ids);
                }
                qFilter.and(qFilter1);
                if (type == AnalysisCanvasType.P_PRIVATE || type == AnalysisCanvasType.P_SHARE) {
                    qFilter.and("share", "=", type == AnalysisCanvasType.P_PRIVATE ? "0" : "1");
                }
            }
        } else {
            // On the collect tab the node is a category; canvases collected under it or any
            // subcategory are shown. The category tree is reloaded from the service, not taken
            // from the page cache.
            List<Long> childrenIds = this.getChildrenIds(nodeId);
            List<Long> ids = AnalysisCanvasCollectService.getInstance().queryCanvasIdByCate(childrenIds);
            qFilter.and(new QFilter("id", "in", ids));
        }
        return qFilter;
    }

    /**
     * Reloads the list or card view with the current filter.
     */
    private void refreshData() {
        // Both views use the same filter. List mode hands it to the bill list, while card mode
        // queries all matching canvases and rebuilds the card rows.
        QFilter qFilter = getQFilter();

        if (getListStatus()) {
            refreshListData(qFilter);
        } else {
            DynamicObject[] data = AnalysisCanvasService.getInstance().queryAllData(qFilter);
            refreshEntryEntity(data);
        }

    }

    /**
     * Fills the card entry.
     *
     * @param data canvases to show
     */
    private void refreshEntryEntity(DynamicObject[] data) {
        // Clears the rows first, so an empty or null result leaves an empty card area rather than
        // stale cards.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (data == null || data.length == 0) {
            return;
        }

        // Rows are created in one batch, and row i is then filled from data[i], which keeps card
        // order the same as query order.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, data.length);

        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRY_ENTITY);

        AtomicInteger row = new AtomicInteger(0);
        for (DynamicObject e : data) {
            int i = row.getAndIncrement();
            getModel().setValue(ID, e.getString("id"), i);
            getModel().setValue(NAME, e.getString("name"), i);
            getModel().setValue(NUMBER, ResManager.loadResFormat("\u7f16\u7801\uff1a%1", "AnalysisCanvasListPlugin_49", "epm-eb-formplugin", e.getString("number")), i);
            getModel().setValue(MODEL, ResManager.loadResFormat("\u4f53\u7cfb\uff1a%1", "AnalysisCanvasListPlugin_50", "epm-eb-formplugin", e.getString("model")), i);
            // A null description is shown as an empty value after the label instead of the text
            // "null".
            getModel().setValue(DESCRIPTION, ResManager.loadResFormat("\u63cf\u8ff0\uff1a%1", "AnalysisCanvasListPlugin_51", "epm-eb-formplugin", e.getString("description") != null ? e.getString("description") : ""), i);
            getModel().setValue(MODIFIER, ResManager.loadResFormat("\u4fee\u6539\u4eba\uff1a%1", "AnalysisCanvasListPlugin_52", "epm-eb-formplugin", e.getString("modifier.name")), i);
            getModel().setValue(MODIFY_DATE, ResManager.loadResFormat("\u4fee\u6539\u65f6\u95f4\uff1a%1", "AnalysisCanvasListPlugin_53", "epm-eb-formplugin", DateTimeUtils.format(e.getDate("modifydate"))), i);
            // Released rows hide the staging marker and the publish button, leaving the published
            // marker and the staging action; all other rows show the reverse.
            if (AnalysisCanvasConstants.Status.RELEASE.getValue().equals(e.getString("status"))) {
                cardEntry.setChildVisible(false, i, STAGING, B_PUBLISH);
            } else {
                cardEntry.setChildVisible(false, i, PUBLISH, B_STAGING);
            }
            // private or shared marker
            if ("0".equals(e.getString("share"))) {
                cardEntry.setChildVisible(false, i, ENJOY);
            } else {
                cardEntry.setChildVisible(false, i, SELF);
            }

        }
        // The field values and per-row visibility are sent to the client in one update after the
        // loop.
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Refreshes the bill list.
     *
     * @param qFilters filter to apply
     */
    private void refreshListData(QFilter qFilters) {
        // Applies the filter and clears the selection, so toolbar actions after a reload cannot
        // act on rows picked under the old filter.
        BillList billList = this.getControl("billlistap");
        billList.setFilter(qFilters);
        billList.setClearSelection(true);
        billList.refresh();
    }


    /**
     * Rebuilds the tree from the source for the active tab and restores focus. The cached node id
     * is looked up within MAX_LEVEL depth; if it is missing, for example after a tab switch or
     * category delete, focus falls back to the root.
     */
    private void initTree() {
        TreeView treeView = getControl(TREE_NAME);
        treeView.deleteAllNodes();
        TreeNode root = getTreeNode();
        treeView.addNode(root);

        TreeNode focusNode = root;
        String curNodeId = this.getPageCache().get(CURR_NODE);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(curNodeId)) {
            focusNode = root.getTreeNode(curNodeId, MAX_LEVEL);
            if (focusNode == null) {
                focusNode = root;
            }
        }
        // select the focused node so the data is loaded
        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
        // The built event runs treeNodeClick, which updates CURR_NODE to the node actually focused
        // and loads its data.
        this.treeNodeClick(evt);
        // The serialized tree is what getLeftTree returns for expand, root and level checks, so it
        // must be stored before expendNode below.
        getPageCache().put("treeCacheName", SerializationUtils.toJsonString(root));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());

        this.expendNode(true, true);
        treeView.focusNode(focusNode);

    }

    /**
     * Sets the opened flag on the node and, recursively, on every descendant; a null node does
     * nothing.
     */
    private void expandCurrentNode(TreeNode treenode, boolean state) {
        if (null == treenode) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                expandCurrentNode(node, state);
            }
        }
    }

    /**
     * Expands or shrinks either the whole tree or the focused subtree. It works on the copy from
     * getLeftTree and pushes the changed nodes with updateNode; the cached JSON itself is not
     * changed.
     */
    private void expendNode(boolean isAll, boolean isExpand) {
        TreeView tree = getControl(TREE_NAME);
        TreeNode root = getLeftTree();
        TreeNode currentNode = isAll ? root : root.getTreeNode(tree.getTreeState().getFocusNodeId(), MAX_LEVEL);
        this.expandCurrentNode(currentNode, isExpand);
        tree.updateNode(currentNode);
    }


    /**
     * Returns a fresh copy of the tree stored by initTree each time it is called; when the page
     * cache has no tree it throws KDBizException.
     */
    private TreeNode getLeftTree() {
        String string = getPageCache().get("treeCacheName");
        if (string == null) {
            throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u3002", "AnalysisCanvasListPlugin_24", "epm-eb-formplugin"));
        }
        return (TreeNode) SerializationUtils.fromJsonString(string, TreeNode.class);
    }

    /**
     * The collect tab uses the category tree from the service; any other or absent tab value uses
     * the fixed type tree.
     */
    private TreeNode getTreeNode() {
        if (TAB_COLLECT.equals(this.getPageCache().get(TREE_TOOLBAR))) {
            return AnalysisCanvasCateService.getInstance().getCateTree();
        }
        return getRootNode();
    }

    /**
     * Builds the fixed type tree: root ALL with an empty parent id, which isRootCatalog relies on,
     * and below it CREATE and PRIVATE, each with a private and a shared child whose ids getQFilter
     * maps back to types.
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode();
        AnalysisCanvasType all = AnalysisCanvasType.ALL;
        root.setId(all.getValue());
        root.setParentid("");
        root.setText(all.getName());
        root.setIsOpened(true);
        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);
        addAnalysisCanvasTypes(children);

        return root;
    }


    /**
     * Each child's parent id is set to its parent's type value, so the parent ids in the tree
     * agree with its real structure.
     */
    private void addAnalysisCanvasTypes(List<TreeNode> children) {
        // canvases created by the current user
        TreeNode createNode = new TreeNode();
        createNode.setId(AnalysisCanvasType.CREATE.getValue());
        createNode.setParentid(AnalysisCanvasType.ALL.getValue());
        createNode.setText(AnalysisCanvasType.CREATE.getName());
        createNode.setChildren(addCreateChild());
        createNode.setIsOpened(true);
        children.add(createNode);

        // canvases of other users visible to the current user
        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.PRIVATE.getValue());
        privateNode.setParentid(AnalysisCanvasType.ALL.getValue());
        privateNode.setText(AnalysisCanvasType.PRIVATE.getName());
        privateNode.setChildren(addPrivateChild());
        privateNode.setIsOpened(true);
        children.add(privateNode);
    }

    /**
     * Child nodes of the "created" node.
     *
     * @return list
     */
    private List<TreeNode> addCreateChild() {
        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.C_PRIVATE.getValue());
        privateNode.setParentid(AnalysisCanvasType.CREATE.getValue());
        privateNode.setText(AnalysisCanvasType.C_PRIVATE.getName());
        privateNode.setIsOpened(true);
        TreeNode shareNode = new TreeNode();
        shareNode.setId(AnalysisCanvasType.C_SHARE.getValue());
        shareNode.setParentid(AnalysisCanvasType.CREATE.getValue());
        shareNode.setText(AnalysisCanvasType.C_SHARE.getName());
        shareNode.setIsOpened(true);
        List<TreeNode> children = new ArrayList<>(2);
        children.add(privateNode);
        children.add(shareNode);
        return children;
    }

    /**
     * Child nodes of the "others" node.
     *
     * @return list
     */
    private List<TreeNode> addPrivateChild() {
        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.P_PRIVATE.getValue());
        privateNode.setParentid(AnalysisCanvasType.PRIVATE.getValue());
        privateNode.setText(AnalysisCanvasType.P_PRIVATE.getName());

        TreeNode shareNode = new TreeNode();
        shareNode.setId(AnalysisCanvasType.P_SHARE.getValue());
        shareNode.setParentid(AnalysisCanvasType.PRIVATE.getValue());
        shareNode.setText(AnalysisCanvasType.P_SHARE.getName());

        List<TreeNode> children = new ArrayList<>(2);
        children.add(privateNode);
        children.add(shareNode);
        return children;
    }

    /**
     * Ids of the selected canvases in the current view.
     *
     * @return List
     */
    private List<Long> getCanvasIds() {
        // Returns the ids of the checked rows in the active view: primary keys from the bill list,
        // or the ID field of the selected card row indexes. With nothing checked the list is
        // empty, which checkIsSelectData refuses.
        if (getListStatus()) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            return selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        } else {
            CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRY_ENTITY);
            int[] selectedRows = cardEntry.getEntryState().getSelectedRows();
            return Arrays.stream(selectedRows).mapToObj(i -> IDUtils.toLong((getModel().getValue(ID, i)))).collect(Collectors.toList());
        }
    }

    /**
     * Id of the focused canvas in the current view.
     *
     * @return canvas id
     */
    private Long getFocusId() {
        // Returns the id of the single focused row in the active view, as opposed to the checked
        // rows returned by getCanvasIds.
        if (getListStatus()) {
            return IDUtils.toLong((((BillList) this.getControl("billlistap")).getFocusRowPkId()));
        } else {
            CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRY_ENTITY);
            int focusRow = cardEntry.getEntryState().getFocusRow();
            return IDUtils.toLong(getModel().getValue(ID, focusRow));
        }
    }

    /**
     * Creates share records after users are picked. A null result ends here with nothing done.
     * Only canvases with the SELF share type are kept, and if none remain it returns silently.
     * Every kept canvas and every receiver form one record, so 2 canvases and 3 receivers give 6
     * records.
     */
    private void shareRecord(String key, ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }

        List<Long> receivers = new ArrayList<>(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            // The primary key of each returned user row is cast directly to Long.
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }

        List<Long> canvasIds = "btn_enjoy".equals(key) ?
                this.getCanvasIds() :
                Collections.singletonList(this.getFocusId());

        List<AnalysisCanvas> canvasList = AnalysisCanvasService.getInstance().load(canvasIds);
        List<AnalysisCanvas> shareCanvasList = canvasList.stream()
                .filter(c -> AnalysisCanvasConstants.ShareType.SELF.getValue().equals(c.getShare()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(shareCanvasList)) {
            return;
        }

        // Later steps and the log use only the filtered ids, not the ones originally chosen.
        canvasIds = shareCanvasList.stream()
                .map(AnalysisCanvas::getId)
                .collect(Collectors.toList());

        // receivers that already got these canvases
        DynamicObjectCollection queryReceiver = AnalysisCanvasShareService.getInstance().querySuccessReceiver(canvasIds);
        // creators of these canvases
        DynamicObjectCollection creators = AnalysisCanvasService.getInstance().queryCanvasCreator(canvasIds);

        List<AnalysisCanvasShare> dataList = new ArrayList<>();
        Long userId = this.getUserId();

        canvasIds.forEach(id -> receivers.forEach(receiverId -> {
            String status = AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue();
            String reason = "";

            // the receiver is the creator
            if (creators.stream().anyMatch(p -> id.equals(p.getLong("id")) && receiverId.equals(p.getLong("creater")))) {
                status = AnalysisCanvasConstants.ShareStatus.FAIL.getValue();
                reason = ResManager.loadKDString("\u521b\u5efa\u4eba\u5df2\u6709\u6c99\u76d8\u6743\u9650\uff0c\u65e0\u9700\u5206\u4eab\u3002", "AnalysisCanvasListPlugin_48", "epm-eb-formplugin");
            }
            // the receiver already has access
            if (queryReceiver.stream().anyMatch(p -> id.equals(p.getLong("canvasid")) && receiverId.equals(p.getLong("receiver")))) {
                status = AnalysisCanvasConstants.ShareStatus.FAIL.getValue();
                reason = ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u5df2\u62e5\u6709\u6c99\u76d8\u6743\u9650\uff0c\u65e0\u9700\u5206\u4eab\u3002", "AnalysisCanvasListPlugin_46", "epm-eb-formplugin");
            }


            AnalysisCanvasShare canvasShare = new AnalysisCanvasShare();
            canvasShare.setCanvasId(id);
            canvasShare.setSharers(userId);
            canvasShare.setReceiver(receiverId);
            canvasShare.setLook("0");
            canvasShare.setStatus(status);
            canvasShare.setReason(reason);
            dataList.add(canvasShare);
        }));

        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The error tip appears only when every record failed; a mix of successes and failures
        // shows the success tip. All records, failed ones included, are saved afterwards.
        if (dataList.stream().allMatch(e ->
                AnalysisCanvasConstants.ShareStatus.FAIL.getValue().equals(e.getStatus()))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5206\u4eab\u5b58\u5728\u5931\u8d25\uff0c\u5728\u5206\u4eab\u8bb0\u5f55\u67e5\u770b\u8be6\u60c5\u3002", "AnalysisCanvasListPlugin_47", "epm-eb-formplugin"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5206\u4eab\u6210\u529f\u3002", "AnalysisCanvasListPlugin_42", "epm-eb-formplugin"));
        }

        AnalysisCanvasShareService.getInstance().save(dataList);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5206\u4eab", "AnalysisCanvasListPlugin_40", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62dfID\uff1a%1$s\u88ab\u7528\u6237\uff1a%2$s\u5206\u4eab\u7ed9%3$s\u3002", "AnalysisCanvasListPlugin_41", "epm-eb-formplugin");

        AnalysisLogService.getInstance().writeOperateLog(getView(), "share", opName, opDesc,
                new String[]{canvasIds.toString(), userId.toString(), receivers.toString()});
    }


    /**
     * A missing value parses to false, so card mode applies until switchListOrCard writes the
     * flag.
     */
    private Boolean getListStatus() {
        String listStatus = getPageCache().get("listStatus");
        return Boolean.parseBoolean(listStatus);
    }

    /**
     * Shows the bill list for true or the card entry for false, saves the choice as "true" or
     * "false" under listStatus, and rebuilds both toggle buttons so the active one gets the
     * highlight colour.
     */
    private void switchListOrCard(Boolean status) {
        VectorAp list = new VectorAp();
        VectorAp card = new VectorAp();
        list.setKey(BTN_LIST);
        card.setKey(BTN_CARD);
        list.setfontClass("kdfont kdfont-shitu_liebiao3");
        card.setfontClass("kdfont kdfont-shitu_kapian2");
        if (status) {
            list.setForeColor("#76a4e9");
            card.setForeColor("#cccccc");
            getView().setVisible(Boolean.TRUE, "billlistap");
            getView().setVisible(Boolean.FALSE, ENTRY_ENTITY);
        } else {
            list.setForeColor("#cccccc");
            card.setForeColor("#76a4e9");
            getView().setVisible(Boolean.FALSE, "billlistap");
            getView().setVisible(Boolean.TRUE, ENTRY_ENTITY);
        }
        getPageCache().put("listStatus", status.toString());

        this.getView().updateControlMetadata(BTN_LIST, list.createControl());
        this.getView().updateControlMetadata(BTN_CARD, card.createControl());
    }

    /**
     * Whether the node is the tree root.
     *
     * @param nodeId node id
     * @return true for the root node
     */

    private boolean isRootCatalog(String nodeId) {
        // A node counts as the root when its parent id is the empty string; the lookup uses the
        // tree cached by initTree.
        TreeNode leftTree = this.getLeftTree();
        TreeNode focusNode = leftTree.getTreeNode(nodeId, MAX_LEVEL);
        return "".equals(focusNode.getParentid());
    }

    /**
     * Whether the node is already at the deepest allowed level.
     *
     * @param nodeId node id
     * @return true if no further level may be added
     */
    private boolean isFiveLevel(String nodeId) {
        // The level is counted by TreeNode.getNodeLevel starting from 0 and compared with
        // MAX_LEVEL.
        TreeNode leftTree = this.getLeftTree();
        int nodeLevel = leftTree.getNodeLevel(nodeId, 0);
        return nodeLevel >= MAX_LEVEL;
    }

    /**
     * Ids of pNode and all its descendants.
     *
     * @param pNodeId pNodeId
     * @return List
     */
    private List<Long> getChildrenIds(String pNodeId) {
        // The tree is rebuilt from the tab source rather than the cache. The result starts with
        // pNodeId itself, then lists descendants in the order cycleNode visits them.
        TreeNode root = getTreeNode();
        TreeNode current = root.getTreeNode(pNodeId, MAX_LEVEL);
        List<Long> children = new ArrayList<>();
        children.add(IDUtils.toLong(pNodeId));
        this.cycleNode(current, c -> children.add(IDUtils.toLong(c.getId())));
        return children;
    }

    /**
     * Visits all descendants of pNode depth first.
     *
     * @param pNode start node
     * @param cs    visitor
     */
    private void cycleNode(TreeNode pNode, Consumer<TreeNode> cs) {
        // Walks the subtree depth-first, giving each child to the visitor before going into its
        // own children; leaves with null children end the recursion.
        if (pNode.getChildren() == null) {
            return;
        }
        pNode.getChildren().forEach(c -> {
            cs.accept(c);
            cycleNode(c, cs);
        });
    }


    /**
     * Throws when the list is null or empty, stopping the calling action.
     */
    private void checkIsSelectData(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u3002", "AnalysisCanvasListPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * Throws unless exactly one row is selected, so both none and several are refused.
     */
    private void checkIsSelectOneData(List<Long> ids) {
        if (ids.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002", "AnalysisCanvasListPlugin_6", "epm-eb-formplugin"));
        }
    }


}
