/*
 * Backs a member-picking popup that has a left member tree: it reads a MemberF7Parameter from the
 * page cache, builds the tree with MemberTreeBuilder, and reacts to changes of view, show-disabled
 * and show-type by updating the parameter, caching it again, rebuilding the tree and replaying a
 * click on the focused node. Text search steps forward or backward through matching members,
 * ordered by longnumber, and period variables, ordered by number. It starts from the last found or
 * clicked item kept in the page cache, then expands that item's ancestors. The page cache is the
 * shared state between these events: it holds the parameter, the selections, the search position
 * and a count of checked nodes.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

public class MemberTreeF7 extends AbstractTreeF7
		implements IMemberF7Parameter, ITreeCache, IF7Base, ISelectedF7Cache {

	/**
	 * Copy held by this plugin instance; getF7Parameter replaces it whenever the version stored in
	 * the page cache differs from its own.
	 */
	private MemberF7Parameter f7Parameter = null;

	/**
	 * Reloads when the held copy's version disagrees with the page cache, e.g. held version 3 and
	 * cached "4"; if the page cache has no version, the held copy is kept as is.
	 */
	protected MemberF7Parameter getF7Parameter() {
		if(f7Parameter != null){
			String version = getF7ParamVersion(getPageCache());
			if(version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0){
				f7Parameter = null;
			}
		}
		if(f7Parameter == null){
			f7Parameter = loadF7Parameter(getView(),getPageCache());
		}
		return f7Parameter;
	}

	/**
	 * Model cache helper held across calls once it has been created.
	 */
	private IModelCacheHelper modelCacheHelper = null;

	/**
	 * After the first call, modelId is only used when nothing is held or reBuilder is true;
	 * otherwise the held helper is returned unchanged.
	 */
	@Override
	public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder){
		if(modelCacheHelper == null || reBuilder){
			modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCacheHelper;
	}

	@Override
	public void initialize() {
		super.initialize();
		MemberF7Parameter _f7Param = getF7Parameter();
		// The query listener for lazy node loading is attached to lefttree only when the parameter
		// asks for step loading.
		if (_f7Param != null && _f7Param.stepLoad()) {
			TreeView treeView = (TreeView) getControl("lefttree");
			if (treeView != null) {
				MemberTreeBuilder.registerQueryListener(treeView,this);
			}
		}
	}

	@Override
	protected void init_base() {
		MemberF7Parameter _f7Param = getF7Parameter();

		// 显示无效
		Control checkBox = getControl("cbshowdisable");
		if (checkBox != null) {
			// The checkbox value is copied from the parameter only when the form has that control.
			getModel().setValue("cbshowdisable", _f7Param.isShowDisable());
		}
	}

	@Override
	protected void init_view() {
		MemberF7Parameter _f7Param = getF7Parameter();
		// The view field is filled only when the parameter already carries a view id.
		if (IDUtils.isNotNull(_f7Param.getViewId())) {
			getModel().setValue("view", _f7Param.getViewId());
		}
	}

	@Override
	protected void init_leftTree(MemberF7Parameter f7Param) {
		if(f7Param == null){
			f7Param = getF7Parameter();
		}
		// A null argument falls back to the cached parameter; propertyChanged_view passes the copy
		// it has just changed.
		MemberTreeBuilder.get(f7Param).buildTree( (TreeView) getControl("lefttree"),getPageCache());
	}

	@Override
	protected void initUI() {
		MemberF7Parameter _f7Param = getF7Parameter();
		String dimensionNumber = _f7Param.getDimensionNumber();
		IModelCacheHelper modelCache = getModelCache(_f7Param.getModelId());
		Dimension dimension = modelCache.getDimension(dimensionNumber);
		// 视图可用性控制
		getView().setEnable(_f7Param.isEnableView(), F7Constant.F7_VIEW_SHOW);
		// The view selector is hidden for dimensions listed in View.NoViewDimNums and for models
		// whose isModelByEB is true.
		boolean isShowView = !View.NoViewDimNums.contains(dimensionNumber) && !modelCache.getModelobj().isModelByEB();
		getView().setVisible(isShowView, F7Constant.F7_VIEW_SHOW);

		// 显示禁用成员的控制
		boolean isShowDisableVisible = _f7Param.isShowDisableVisible()
				&& (Dimension.DISABLE_DIMS.contains(dimensionNumber) || (dimension != null && !dimension.isPreset()));
		this.getView().setEnable(isShowDisableVisible, "cbshowdisable");
		this.getView().setVisible(isShowDisableVisible, "cbshowdisable");
		// 禁用按钮可用 设置
		getView().setVisible(_f7Param.isForDisable(),"btn_disable");
		getView().setEnable(_f7Param.isForDisable(), "btn_disable");

		getView().setVisible(_f7Param.isForEnable(),"btn_enable");
		getView().setEnable(_f7Param.isForEnable(), "btn_enable");

		// In disable or enable mode the dedicated button replaces the confirm button.
		if (_f7Param.isForDisable() || _f7Param.isForEnable()) {
			getView().setVisible(false, "btn_sure");
			getView().setEnable(false, "btn_sure");
		}
	}

	@Override
	protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
		MemberF7Parameter _f7Param = getF7Parameter();

		// Extends the edit's existing filters, or a new list when there are none, to views of this
		// model and dimension; the group filter and the explicit id filter may both be added, so a
		// view must pass both.
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit) evt.getSource()) .getQFilters();
		if(filters == null) { filters = new ArrayList<>(); }

		filters.add(new QFilter("model", "=", _f7Param.getModelId()));
		filters.add(new QFilter("dimension", "=", _f7Param.getDimensionId()));

		if (IDUtils.isNotNull(_f7Param.getViewGroupId())) {
			filters.add(new QFilter("id", "in",
					ViewGroupServiceHelper.getInstance()
							.getAllViewByGroupId(Collections.singletonList(_f7Param.getViewGroupId()))));
		}

		if (CollectionUtils.isNotEmpty(_f7Param.getViewIds())) {
			filters.add(new QFilter("id", "in",_f7Param.getViewIds()));
		}

		showParameter.setListFilterParameter(new ListFilterParameter(filters, "createdate"));
	}

	@Override
	protected void propertyChanged_view(PropertyChangedArgs evt) {
		// Clearing the field writes the old value back and stops, so a chosen view cannot be
		// emptied.
		if(evt.getChangeSet() == null || evt.getChangeSet().length == 0) { return; }
		ChangeData changeData=evt.getChangeSet()[0];
		if(changeData.getNewValue() == null && changeData.getOldValue() != null){
			getModel().getDataEntity().set("view",changeData.getOldValue());
			this.getView().updateView("view");
			return ;
		}

		MemberF7Parameter _f7Param = getF7Parameter();
		if (!(evt.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {return;}

		DynamicObject _view = (DynamicObject) evt.getChangeSet()[0].getNewValue();
		// Picking the view that is already set changes nothing.
		if (IDUtils.isNotNull(_f7Param.getViewId()) && _f7Param.getViewId().equals(_view.getLong("id"))) {
			// 视图ID没有改变不重设置
			return;
		}
		// Reloads the view object and drops selectIds, then caches the parameter so later handlers
		// read the new view, and also stores the view id in the parent page.
		_f7Param.setViewId(_view.getLong("id"));
		_f7Param.setView(_f7Param.queryView(_f7Param.getViewId()));
		_f7Param.setSelectIds((Set<Long>)null);
		cacheF7Parameter(getPageCache(),_f7Param);
		cacheParentView(_f7Param,_f7Param.getViewId());

		// 视图变了 清空当前选择内容
		clearSelected();
		init_leftTree(_f7Param);
		sendTreeNodeClick();
	}

	/**
	 * Removes the cached selection, the node selection caches and the search position, so the next
	 * search starts from the top; then it clears the list in use, the view list or the base member
	 * list, and the right-hand selected list.
	 */
	protected void clearSelected(){
		this.cacheSelectMember(getPageCache(), null);
		getPageCache().remove("NODE_MEMBER_CACHE_SELECT");
		getPageCache().remove("NODE_MEMBER_CACHE_SELECT_DT");
		getPageCache().remove("TREE_CACHE_SEARCH");

		MemberF7Parameter _f7Param = getF7Parameter();
		if (_f7Param.isView()) {
			BillList viewList = (BillList)getControl("billlistap");
			if(viewList != null) {
				viewList.clearSelection();
			}
		}else{
			BillList baseList = (BillList)getControl("basemembers");
			if(baseList != null) {
				baseList.clearSelection();
			}
		}
		// 选择框 清除
		F7SelectedList selectedList =(F7SelectedList)getControl("rightselect");
		if (selectedList != null) {
			selectedList.removeAllItems();
		}
	}

	/**
	 * Does nothing when the parameter or the view id is missing, or when viewSign is empty; the
	 * key is viewSign plus "viewId", e.g. sign "A" gives "AviewId".
	 */
	protected void cacheParentView(MemberF7Parameter f7Param, Long viewId) {
		if (f7Param == null || !IDUtils.isNotNull(viewId)) {
			return ;
		}
		if (StringUtils.isNotEmpty(f7Param.getViewSign())){
			getParentCache().put(f7Param.getViewSign() + "viewId", IDUtils.toString(viewId));
		}
	}

	protected IPageCache getParentCache() {
		// Page cache service of the parent view, found through CommonServiceHelper.getParentView.
		return ((IPageCache) CommonServiceHelper.getParentView(getView()).getService(IPageCache.class));
	}

	@Override
	protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
		MemberF7Parameter f7Param = getF7Parameter();
		// Reads the checkbox from the model, so the cached parameter follows the new value before
		// the tree is rebuilt.
		Boolean showDisable = (Boolean) this.getModel().getValue("cbshowdisable");

		f7Param.setShowDisable(showDisable);
		cacheF7Parameter(getPageCache(),f7Param);

		Map<String, Map<String, String>> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());
		// The keys of the selected map are parsed as ids, e.g. keys "101" and "205" give {101,
		// 205}, and are passed to the builder with the tree.
		Set<Long> selectIds = selectedIdsFromCache.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());

		MemberTreeBuilder.get(f7Param).buildTree((TreeView) getControl("lefttree"), getPageCache(),selectIds);
		sendTreeNodeClick();
	}

	@Override
	protected void propertyChanged_comboShowType(PropertyChangedArgs evt) {
		ChangeData[] changeData = evt.getChangeSet();
		if (changeData == null || changeData.length == 0) { return; }

		MemberF7Parameter f7Param = getF7Parameter();
		// The combo's new value is mapped to a ShowTypeEnum before the tree is rebuilt.
		f7Param.setShowType(ShowTypeEnum.getShowTypeByValue((String)changeData[0].getNewValue()));

		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-showType.");
		// The finally block caches the new show type and logs the stats even when the rebuild
		// throws.
		try {
			showTree(f7Param);
		} finally {
			cacheF7Parameter(getPageCache(),f7Param);
			stats.addInfo("end-showType.");
			log.info(stats.toString());
		}
	}

	/**
	 * Rebuilds lefttree from the given parameter without passing any preselected ids.
	 */
	protected void showTree(@NotNull MemberF7Parameter f7Param) {
		TreeView view = (TreeView) getControl("lefttree");
		MemberTreeBuilder.get(f7Param).buildTree(view, getPageCache());
	}

	@Override
	protected void click_TreeSearchUp(EventObject evt) {
		// Up and down buttons do nothing while the search box is empty.
		Search search = (Search) this.getControl("treesearch");
		if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
			searchTree( search.getSearchKey(), false);
		}
	}

	@Override
	protected void click_TreeSearchDown(EventObject evt) {
		Search search = (Search) this.getControl("treesearch");
		if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
			searchTree( search.getSearchKey(), true);
		}
	}

	/**
	 * Fires the tree's click again for the focused node so that node-click handling runs on the
	 * rebuilt tree; it does nothing when no node has focus.
	 */
	protected void sendTreeNodeClick() {
		TreeView treeView = (TreeView) getControl("lefttree");
		if(treeView == null){ return; }

		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (focusNodeId == null) {
			return;
		}
		treeView.treeNodeClick(null, focusNodeId);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);

		// Records the clicked node as the search starting point: it is looked up first in the
		// member entity and then in eb_periodvariable, where the variable's number serves as its
		// longnumber; null is cached when neither lookup finds it.
		String nodeId = (String)evt.getNodeId();
		if(StringUtils.isNotEmpty(nodeId)) {
			Member curr = null;
			DynamicObject _do = BusinessDataServiceHelper.loadSingleFromCache( IDUtils.toLong(nodeId),
																				 getF7Parameter().entityNumber(), "id, name, number, longnumber");
			if(_do != null) {
				curr = new Member(_do.getLong("id"), _do.getString("name"),_do.getString("number"));
				curr.setLongNumber(_do.getString("longnumber"));
			} else {
				// 查找变量
				DynamicObject var = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(nodeId),
																						"eb_periodvariable", "id, name, number");
				if(var != null){
					curr = new Member(var.getLong("id"), var.getString("name"),var.getString("number"));
					curr.setLongNumber(var.getString("number"));
				}
			}
			cacheSearchTree(getPageCache(),curr);
		}
	}

	@Override
	protected void treeNode_stepLoad(TreeNodeEvent evt) {
		// Load failures are shown as an error notification instead of propagating.
		TreeView treeView = (TreeView) evt.getSource();
		String nodeId = (String)evt.getNodeId();

		try {
			if(nodeId != null) {
				treeStepLoad(treeView,nodeId);
			}
		} catch (Exception e) {
			getView().showErrorNotification(e.getMessage());
		}
	}

	protected void treeStepLoad(@NotNull TreeView treeView,@NotNull String nodeId) throws Exception{
		// Only lefttree is step-loaded; the children of the node are kept under
		// CACHE_F7_TREE_MEMBER_NODE_DATA.
		if("lefttree".equals(treeView.getKey()) ){
			MemberTreeBuilder.get(getF7Parameter()).stepLoadTree(treeView, Collections.singletonList(nodeId),"CACHE_F7_TREE_MEMBER_NODE_DATA", null, null, getPageCache());
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		super.treeNodeCheck(evt);
		String cacheSelected = getPageCache().get("CACHE_TREE_SELECTED");
		// Running count of checked nodes: a missing value starts at 0, each check adds 1 and each
		// uncheck subtracts 1, e.g. "3" then an uncheck gives "2".
		int selected = StringUtils.isNotEmpty(cacheSelected) ? Integer.parseInt(cacheSelected) : 0;
		selected = evt.getChecked() ? selected + 1 : selected - 1;

		getPageCache().put("CACHE_TREE_SELECTED", String.valueOf(selected));
		F7CommonUtils.get().showSelectedSize(getView(), getPageCache(), selected);
	}

	/**
	 * Pressing enter in the search box always searches downward.
	 */
	@Override
	protected void searchTree(Search search, String searchText) {

		// 向下 查找
		searchTree(searchText, true);
	}

	/**
	 * Finds the next match after the cached position, caches it as the new position, then
	 * step-loads the tree so the match is expanded and focused.
	 */
	private void searchTree(String searchText, boolean hasDown) {
		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-searchTree");
		MemberF7Parameter _f7Param = getF7Parameter();
		try {
			SearchQuery query = getSearchFilter(searchText,hasDown,_f7Param,stats);
			stats.addInfo(query.toString());

			Member next = null;
			Member currMember = query.currMember;
			// Position is a member or there is none: try the next member; if none is found,
			// restart with no position and try the first variable, then the first member.
			if(currMember == null || !hasVarType(currMember.getId())){
				next = searchMember(_f7Param,query);
				if(next == null){
					// 未找到 再查变量
					query.currMember = null;
					query.direction = null;
					next = searchVar(_f7Param,query);
					if(next == null){
						next = searchMember(_f7Param,query);
					}
				}
			}else{
				// Position is a variable: try the next variable in number order; when searching
				// upward and none is left, restart on members, still in descending longnumber
				// order.
				next = searchVar(_f7Param,query);
				if(next == null && !hasDown){
					// 未找到 再查成员
					query.currMember = null;
					query.direction = null;
					next = searchMember(_f7Param,query);
				}
			}

			// A downward search that is still empty wraps to the first member, then to the first
			// variable.
			if(next == null && hasDown){
				query.currMember = null;
				query.direction = null;
				next = searchMember(_f7Param,query);
				if(next == null){
					next = searchVar(_f7Param,query);
				}
			}
			// Nothing matched anywhere: a short tip is shown and the tree is left untouched.
			if(next == null){
				getView().showTipNotification(ResManager.loadKDString("未找到匹配项","MemberSingleTreeF7_2","epm-eb-formplugin"),1000);
				return ;
			}
			// Cached as the new position, so the next search continues from this item.
			cacheSearchTree(getPageCache(),next);
			stats.addInfo(JSON.toJSONString(next));

			// Dropping the last segment of the longnumber gives the ancestor numbers, e.g. "A!B!C"
			// gives ["A", "B"].
			String[] parents = next.getLongNumber().split("!");
			List<String> _parents = new ArrayList<>(parents.length);
			int in=parents.length-1;
			for(int i=0;i<in;i++){
				_parents.add(parents[i]);
			}
			List<String> expandIds = Lists.newArrayListWithExpectedSize(_parents.size());
			// A variable expands only its own id; a member's ancestors are found by number under
			// the parameter's filters, and query.fields makes these view-member ids when a view is
			// used.
			if (hasVarType(next.getId())) {
				expandIds.add(next.getId().toString());
			} else {
				QFBuilder builder = new QFBuilder();
				builder.add(_f7Param.filters().toList());
				builder.add("number", "in", _parents);
				try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree", _f7Param.entityNumber(), query.fields, builder.toArray(), "longnumber")) {
					if (ds != null) {
						for (Row row : ds) {
							expandIds.add(row.getString("id"));
						}
					}
				}
			}

			TreeView treeView = (TreeView) getControl("lefttree");
			// Loads and expands the collected ids, and passes the match's id so the builder can
			// focus it.
			MemberTreeBuilder.get(_f7Param,stats).stepLoadTree(treeView,expandIds,"CACHE_F7_TREE_MEMBER_NODE_DATA",next.getId().toString(),null,getPageCache());

		} catch (Exception e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
		} finally {
			stats.addInfo("end-searchTree");
			log.info(stats.toString());
		}
	}

	/**
	 * Copies the filters before adding the direction, so query.filters stays reusable for later
	 * attempts without one; the query has a limit of 1 row, so only the first row in orderBy order
	 * is used.
	 */
	protected Member searchMember(@NotNull MemberF7Parameter f7Param, @NotNull SearchQuery query){
		Member next = null;
		List<QFilter> filters = new ArrayList<>(query.filters);
		if(query.direction != null) {filters.add(query.direction);}

		try(DataSet ds = QueryServiceHelper.queryDataSet("searchTree",f7Param.entityNumber(),query.fields,filters.toArray(new QFilter[0]),query.orderBy,1)){
			if(ds != null && ds.hasNext()){
				Row row = ds.next();
				next = new Member(row.getLong("id"),row.getString("name"),row.getString("number"));
				next.setLongNumber(row.getString("longnumber"));
			}
		}
		return next;
	}

	/**
	 * Searches period variables of this model and dimension whose number or name contains the
	 * text, and takes the first row by number after or before the position's number; without a
	 * position it takes the lowest number whatever the direction.
	 */
	protected Member searchVar(@NotNull MemberF7Parameter f7Param, @NotNull SearchQuery query){
		Member next = null;
		QFBuilder _builder = new QFBuilder();
		_builder.add("model", "=", f7Param.getModelId());
		_builder.add("dimension", "=", f7Param.getDimensionId());
		_builder.add("dimension", "=", f7Param.getDimensionId());
		_builder.add(new QFilter("number", "like", "%" + query.searchText + "%").or("name", "like", "%" + query.searchText + "%"));

		String _order = "number";
		if(query.currMember != null && StringUtils.isNotEmpty(query.currMember.getNumber())){
			if(query.hasDown) {
				_builder.add("number", ">", query.currMember.getNumber());
			}else{
				_builder.add("number", "<", query.currMember.getNumber());
				_order = "number desc";
			}
		}

		try(DataSet ds = QueryServiceHelper.queryDataSet("searchTree","eb_periodvariable", "id,number,name",_builder.toArray(),_order,1)){
			if(ds != null && ds.hasNext()){
				Row row = ds.next();
				next = new Member(row.getLong("id"),row.getString("name"),row.getString("number"));
				next.setLongNumber(row.getString("number"));
			}
		}
		return next;
	}

	/**
	 * For a view, memberid is aliased as id so that results and ancestor lookups carry member ids.
	 */
	protected SearchQuery getSearchFilter(String searchText,boolean hasDown,MemberF7Parameter f7Param,LogStats stats){
		String fields = "id,name,number,longnumber";
		if(f7Param.isView()){
			fields = "memberid as id,name,number,longnumber";
		}
		QFBuilder builder = new QFBuilder();
		builder.add(f7Param.filters().toList());
		if(f7Param.isVerifyPermission()){
			Set<Long> _permissionIds = f7Param.getPermissionIds();
			// A null permission set means no restriction; an empty set adds an equality with 0
			// instead of an empty in-list.
			if(_permissionIds != null){
				if(f7Param.isView()){
					if(_permissionIds.isEmpty()){
						builder.add("memberid", "=", 0L);
					} else {
						builder.add("memberid", "in", _permissionIds);
					}
				}else{
					if(_permissionIds.isEmpty()){
						builder.add("id", "=", 0L);
					} else {
						builder.add("id", "in", _permissionIds);
					}
				}
			}
		}
		builder.add(new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%"));
		// When leaves are not shown, only rows with isleaf 0 can match.
		if(!f7Param.isShowLeaf()){
			builder.add("isleaf","=","0");
		}

		QFilter direction = null;
		// Direction comes from the cached position, e.g. position "A!B" downward gives longnumber
		// > "A!B" ascending and upward gives < "A!B" descending; with no position there is no
		// bound and the order is ascending.
		Member _member = getSearchTreeByCache(getPageCache());
		String _order = "longnumber";
		if(_member != null && StringUtils.isNotEmpty(_member.getLongNumber())){
			if(hasDown){
				direction = new QFilter("longnumber",">",_member.getLongNumber());
			}else{
				direction = new QFilter("longnumber","<",_member.getLongNumber());
				_order = "longnumber desc";
			}
		}

		return new SearchQuery(_member, fields, builder.toList(), direction, _order,searchText,hasDown);
	}

	/**
	 * Mutable search state; searchTree nulls currMember and direction to restart from the top,
	 * while orderBy and filters stay as they are.
	 */
	private static class SearchQuery {

		public Member currMember;

		public String fields;

		public List<QFilter> filters;

		public QFilter direction;

		public String orderBy;

		public String searchText;

		public boolean hasDown;

		public SearchQuery(Member currMember, String fields, List<QFilter> filters, QFilter direction, String orderBy, String searchText, boolean hasDown) {
			this.currMember = currMember;
			this.fields = fields;
			this.filters = filters;
			this.direction = direction;
			this.orderBy = orderBy;
			this.searchText = searchText;
			this.hasDown = hasDown;
		}
	}
}
