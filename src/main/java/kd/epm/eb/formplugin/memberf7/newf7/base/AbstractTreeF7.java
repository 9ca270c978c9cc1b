/*
 * Base form plugin for a member-selection dialog built around a left tree, a search box and a
 * "view" F7 field. It registers itself as listener on those controls and sends each form, tree,
 * search and click event to an abstract or empty hook that a subclass fills in. The form lifecycle
 * fixes the order of calls: initialize hooks the "view" F7, registerListener wires the search box,
 * buttons and tree, beforeBindData runs initUI, and afterCreateNewData loads the data. On destroy
 * it clears the model and member-property cache contexts.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTreeCache;

public abstract class AbstractTreeF7 extends AbstractFormPlugin
		implements BeforeF7SelectListener, TreeNodeClickListener,
		TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener, ISearchTreeCache {

	public static final Log log = LogFactory.getLog(AbstractTreeF7.class);

	@Override
	public void initialize() {
		super.initialize();
		// The "view" control may be missing from a form, so the F7 listener is added only when it
		// exists.
		BasedataEdit f7View = this.getView().getControl("view");
		if (f7View != null) {
			f7View.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Search search = getControl("treesearch");
		if (search != null) {
			search.addEnterListener(this);
		}

		// Only the tree up/down buttons get click listeners here, although click also routes the
		// property search keys.
		addClickListeners("treeup", "treedown");

		TreeView treeView = getControl("lefttree");
		if (treeView != null) {
			// The tree is wired through MemberTreeBuilder for node events and check events, which
			// reach queryTreeNodeChildren and treeNodeCheck.
			MemberTreeBuilder.registerNodeListener(treeView, this);
			MemberTreeBuilder.registerNodeCheckListener(treeView, this);
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.initUI();
	}
	
	
	protected abstract void initUI();
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Throwable is caught so that a failure in any init step goes to dealException with this
		// prefix instead of leaving the form; the init steps after the failing one do not run.
		try {
			//初始化成员数据
			initData();
		} catch (Throwable ex) {
			CommonServiceHelper.dealException(this, "AbstractTreeF7-error:", ex);
		}
	}
	
	protected void initData() {
		// The order matters: base state first, then the view, then the tree, which is built with a
		// null parameter.
		this.init_base();
		this.init_view();
		this.init_leftTree(null);
	}
	
	
	protected abstract void init_base();
	
	
	protected abstract void init_view();
	
	
	protected abstract void init_leftTree(final MemberF7Parameter f7Param);

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the "view" property is routed; F7 selections on any other field go on unchanged.
		final String ctrolName = evt.getProperty().getName();
		if ("view".equals(ctrolName)) {
			this.beforeF7Select_view(evt);
		}
	}
	
	protected abstract void beforeF7Select_view(BeforeF7SelectEvent evt);
	
	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		
		// Property names not listed fall to default and are ignored after the super call.
		switch (evt.getProperty().getName()) {
		case "view":
			this.propertyChanged_view(evt);
			break;
			
		case "showtype":
			this.propertyChanged_comboShowType(evt);
			break;
			
		case "cbshowdisable":
			this.propertyChanged_showDisable(evt);
			break;

		default:
			break;
		}
	}
	
	protected abstract void propertyChanged_view(PropertyChangedArgs evt); 
	
	protected abstract void propertyChanged_showDisable(PropertyChangedArgs evt);
	
	protected abstract void propertyChanged_comboShowType(PropertyChangedArgs evt);

	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast assumes every click source is a Control; the key picks the hook.
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
			case "treeup": 
				click_TreeSearchUp(evt);
				break;
				
			case "treedown":
				click_TreeSearchDown(evt);
				break;
				
			case "propertyup":
				this.click_PropertySearchUp(evt);
				break;
				
			case "propretydown":
				this.click_PropertySearchDown(evt);
				break;
	
			default:
				break;
		}
	}
	
	protected abstract void click_TreeSearchUp(EventObject evt);
	
	protected abstract void click_TreeSearchDown(EventObject evt);
	
	@Override
	public void destory() {
		super.destory();
		// Clears the model cache context and the member-property cache when the form is destroyed.
		ModelCacheContext.remove();
		MemberPropCacheService.remove();
	}
	
	/**
	 * Left empty so that subclasses react to node clicks only if they override it;
	 * treeNodeDoubleClick and treeNodeCheck below are also empty.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		
	}
	
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Child nodes are loaded lazily when a node expands, through the subclass's step-load
		// hook.
		this.treeNode_stepLoad(evt);
	}
	
	protected abstract void treeNode_stepLoad(TreeNodeEvent evt);
	
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {

	}
	
	@Override
	public void search(SearchEnterEvent evt) {
		Search searchControl = (Search) evt.getSource();
		String text = evt.getText();
		// The text is trimmed before searching, and the method returns even when the key matches
		// neither search box. A null control or empty text skips the search and clears the
		// search-tree cache instead, which resets any earlier search.
		if(searchControl != null && !StringUtils.isEmpty(text)) {
			if("treesearch".equals(searchControl.getKey())) {
				this.searchTree(searchControl, text.trim());
			} else if("propertysearch".equals(searchControl.getKey())) {
				this.searchProperty(searchControl, text.trim());
			}
			return;
		}
		this.clearSearchTreeCache(this.getPageCache());
	}
	

	/**
	 * Empty hooks for tree search, property search and property up/down paging; a subclass
	 * overrides only the ones its form uses.
	 */
	protected void searchTree(Search search, String searchText) {
	}
	
	protected void searchProperty(Search search, String searchText) {
	}

	protected void click_PropertySearchUp(EventObject evt) {
	}
	
	protected void click_PropertySearchDown(EventObject evt) {
	}

}
