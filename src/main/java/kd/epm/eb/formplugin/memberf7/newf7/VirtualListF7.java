/*
 * Drives a selection list for virtual members. It keeps one cached MemberF7Parameter that is
 * reloaded when the page cache holds a different version, and it builds one list data provider
 * from the left tree's focused node. The list is refreshed on tree clicks, on changes to the
 * children checkbox and on searches. After binding, it sets the caption and restores cached row
 * selection, and on submit it returns the selection from the page cache to the parent form through
 * NewF7Utils.returnVirtualData.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractVirtualListF7;

import org.jetbrains.annotations.NotNull;

public class VirtualListF7 extends AbstractVirtualListF7 {

    /**
     * Holds the parameter that initialize loads; getF7Parameter revalidates it against the page
     * cache before each use.
     */
    private MemberF7Parameter f7Parameter = null;

    @Override
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            // A version string in the page cache that differs from the held parameter's version
            // discards the held copy, so it is reloaded below; a non-numeric string makes
            // Long.valueOf throw NumberFormatException.
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            // Falls back to an empty parameter when the cache has none; check and loadData then
            // run on whichever instance was chosen, before it is returned.
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }
    @Override
    public void initialize() {
        super.initialize();
        f7Parameter = loadF7Parameter(getView(), getPageCache());
    }

    @Override
    protected ListDataProvider getVirtualDataProvider(IFormView formView, IDataModel dataModel, IPageCache pageCache, MemberF7Parameter f7Param) {
        // Any missing input yields no provider, as does a missing left tree or a tree with no
        // focused node.
        if (formView == null || dataModel == null || pageCache == null || f7Param == null) {
            return null;
        }
        TreeView leftTree = formView.getControl("lefttree");

        if (leftTree == null) {
            return null;
        }
        String currNodeId = leftTree.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(currNodeId)) {
            return null;
        }
        // The provider is built once, from the node focused at that moment, and is reused by later
        // calls even if the focus moves.
        if (provider == null) {
            provider = createProvider(formView, dataModel, pageCache, currNodeId);
        }

        return provider;
    }

    private ListDataProvider provider = null;

    /**
     * Factory hook, so subclasses can supply a different provider for the same arguments.
     */
    protected ListDataProvider createProvider(IFormView formView, IDataModel dataModel, IPageCache pageCache, String currNodeId) {
        return new VirtualDataProvider(formView, dataModel, pageCache, currNodeId);
    }

    @Override
    protected List<Map<String, Object>> getVirtualData() {
        // TODO 根据缓存实现缓存虚拟数据
        return super.getVirtualData();
    }

    @Override
    protected boolean isCacheVirtualData() {
        // Returning false keeps the virtual data out of the cache.
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A ListView source sets the caption: a non-empty title wins, otherwise the dimension name
        // is formatted into the resource string.
        if (e.getSource() instanceof ListView) {
            Label caption = (Label) this.getControl("caption");
            // f7Parameter can still be null here if loading in initialize returned null; the
            // caption is then left unchanged.
            if (caption != null && f7Parameter != null) {
                if (StringUtils.isNotEmpty(f7Parameter.getTitle())) {
                    caption.setText(f7Parameter.getTitle());
                } else {
                    caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", f7Parameter.getDimensionName()));
                }
            }
        } else if (e.getSource() instanceof BillList) {
            // Restores selection from cached JSON row indexes, sorted ascending first; for example
            // "[3,1]" selects rows 1 and 3.
            String cacheRowIndex = this.getPageCache().get("LIST_CACHE_SELECT_INDEX");
            if (StringUtils.isNotEmpty(cacheRowIndex)) {
                List<Integer> rows = (List<Integer>) JSONUtils.parse(cacheRowIndex, List.class);
                if (rows != null && !rows.isEmpty()) {
                    rows = rows.stream().sorted().collect(Collectors.toList());
                    BillList billList = (BillList) e.getSource();
                    billList.selectRows(CollectionUtils.getBase(rows));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adds model = 0 and dimension = 0 to whatever filters the superclass added.
        e.getCustomQFilters().add(new QFilter("model", "=", 0L).and("dimension", "=", 0L));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only cbchildren triggers a refresh here; other properties are left to the superclass.
        switch (key) {
            case "cbchildren":
                propertyChanged_children(e);
                break;
            default:
                break;

        }
    }

    protected void propertyChanged_children(PropertyChangedArgs evt) {
        refreshList();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        refreshList();
    }

    /**
     * Always refreshes billlistap, unlike the base overload that chooses the list by view mode.
     */
    public void refreshList() {
        BillList _billList;
        _billList = this.getControl("billlistap");
        if (_billList != null) {
            _billList.refresh();
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search _search = (Search) evt.getSource();
        String _text = evt.getText();
        // Empty text or a missing Search control clears the cached search term; otherwise the term
        // is stored after F7CommonUtils.filterIllegality, and the refresh below reads it.
        if (_search == null || StringUtils.isEmpty(_text)) {
            this.getPageCache().remove("LIST_CACHE_SEARCH");
        } else {
            this.getPageCache().put("LIST_CACHE_SEARCH", F7CommonUtils.filterIllegality(_text));
        }
        refreshList();
    }

    @Override
    protected void click_submit(final EventObject evt) {
        // The selection comes from the page cache, not from the list's current rows.
        returnSelectedData(this.getView(), this.getF7Parameter(), getSelectedIdsFromCache(this.getPageCache()));
    }

    protected void returnSelectedData(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, Map<String, Map<String, String>> selectData) {
        // When a selection is required and none exists, a tip is shown and the form stays open.
        if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "MemberListF7_4", "epm-eb-formplugin"));
            return;
        }
        // The data is returned to the parent before the view is closed.
        view.returnDataToParent(NewF7Utils.returnVirtualData(f7Param, selectData));
        view.close();
    }

    /**
     * 取消
     *
     * @param evt
     */
    @Override
    protected void click_cancel(final EventObject evt) {
        // Cancel returns null to the parent and then closes the view.
        this.getView().returnDataToParent(null);
        this.getView().close();
    }
}
