/*
 * Base list plugin for member F7 pages. It wires the dialog buttons, the searchlist box, the
 * lefttree node listener and the data hooks of the basemembers list to this plugin, then maps the
 * form lifecycle to the abstract initData, initUI and showData steps in that order. Clicks and the
 * cbchildren and cbshowdisable checkboxes are routed to overridable handlers, and destory clears
 * the model and member-property cache contexts.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractListF7 extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, SetFilterListener, SearchEnterListener {

    public static final Log log = LogFactory.getLog(AbstractListF7.class);

    @Override
    public void chat(ChatEvent e) {
        super.chat(e);
        // Every chat event is cancelled after the superclass handles it.
        e.setCancel(true);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The basemembers list gets this plugin as its filter listener; setFilter here does
        // nothing, so subclasses add the filters.
        BillList _baseMembers = this.getControl("basemembers");
        if (_baseMembers != null) {
            _baseMembers.addSetFilterListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click switch below handles exactly these four keys.
        addClickListeners("btn_sure", "btncancel", "btn_disable", "btn_enable");
        Search search = this.getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }
        TreeView treeView = (TreeView) this.getControl("lefttree");
        if (treeView != null) {
            // Tree clicks reach treeNodeClick, which is empty here so subclasses can override it.
            MemberTreeBuilder.registerNodeListener(treeView, this);
        }
        BillList _baseMembers = this.getControl("basemembers");
        if (_baseMembers != null) {
            // Package-data, column-creation and pager events of basemembers are forwarded to this
            // plugin's overridable methods.
            _baseMembers.addBeforePackageDataListener(event -> beforePackageData(event));
            _baseMembers.addPackageDataListener(event -> packageData(event));
            _baseMembers.addCreateListColumnsListener(event -> beforeCreateListColumns(event));
            _baseMembers.addPagerClickListener(this :: pagerClick);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs once the new data exists, before beforeBindData calls initUI and afterBindData
        // calls showData.
        initData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initUI(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showData();
    }

    protected abstract void initData();


    protected abstract void initUI(EventObject evt);

    protected abstract void showData();

    protected boolean isIncludeChildren() {
        // Reads the cbchildren checkbox from the model.
        return PluginUtils.getCheckBoxValue(this.getModel(), "cbchildren");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Both checkboxes share one hook; unlike the other lifecycle methods, this one does not
        // call the superclass.
        String key = evt.getProperty().getName();
        switch (key) {
            case "cbchildren":
            case "cbshowdisable":
                propertyChanged_children(evt);
                break;
            default:
                break;

        }
    }

    protected void propertyChanged_children(PropertyChangedArgs evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes the event source is a Control; any other source throws ClassCastException.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "btn_sure":
                click_submit(evt);
                break;
            case "btncancel":
                click_cancel(evt);
                break;
            case "btn_disable":
            case "btn_enable":
                // Both buttons share one handler, which must tell them apart by the source key.
                clickDisableOrEnable(evt);
                break;
            default:
                break;

        }
    }

    protected abstract void clickDisableOrEnable(EventObject evt);

    protected abstract void click_submit(final EventObject evt);

    protected abstract void click_cancel(final EventObject evt);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void destory() {
        super.destory();
        // Thread-held cache contexts are removed after the superclass tears down the form.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }


    public void refreshList(@NotNull MemberF7Parameter f7Param){
        BillList _billList;
        // View mode refreshes billlistap; otherwise basemembers is refreshed, and a missing
        // control is skipped.
        if (f7Param.isView()) {
            _billList = this.getControl("billlistap");
        } else {
            _billList = this.getControl("basemembers");
        }
        if (_billList != null) {
            _billList.refresh();
        }
    }
    @Override
    public void setFilter(SetFilterEvent evt) {
    }

    @Override
    public void search(SearchEnterEvent evt) {

    }

    /**
     * Empty pager hook that subclasses override; it is registered on basemembers in
     * registerListener.
     */
    protected void pagerClick(PagerClickEvent evt) {


    }
}
