/*
 * Serves list pages for a picker from in-memory row maps rather than from a database query.
 * getData loads the rows cached under "VIRTUAL_F7_DATA" once per instance and sorts them by the
 * list's order-by expression. getStartToEnd then keeps rows under the current tree node
 * (optionally its whole subtree) that match the search text and the custom QFilters on number,
 * name, level or isleaf. It skips and limits them into a page and copies them into plain
 * DynamicObjects. The page is also cached in compressed form, and for normal pages the positions
 * of already-selected rows are stored for the list.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

public class VirtualDataProvider extends ListDataProvider implements ISelectedF7Cache {

	private final IFormView formView;
	private final IDataModel dataModel;
	private final IPageCache pageCache;
	/**
	 * Tree node whose rows this provider shows; fixed for the life of the instance.
	 */
	private final String currNodeId;

	protected IFormView getFormView() {
		return formView;
	}

	protected IDataModel getDataModel() {
		return dataModel;
	}

	protected IPageCache getPageCache() {
		return pageCache;
	}

	protected String getCurrNodeId() {
		return currNodeId;
	}

	/**
	 * Memoized row list, filled on the first getVirtualDataCollection call; later calls reuse it
	 * even if the page cache changes.
	 */
	private List<Map<String, Object>> collection = null;

	protected List<Map<String, Object>> getCollection() {
		return collection;
	}

	protected void setCollection(List<Map<String, Object>> collection) {
		this.collection = collection;
	}
	
	private static final String DESC = "desc";

	public VirtualDataProvider(IFormView formView, IDataModel dataModel, IPageCache pageCache, String currNodeId) {
		super();
		this.formView = formView;
		this.dataModel = dataModel;
		this.pageCache = pageCache;
		this.currNodeId = currNodeId;
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// order and filter data
		List<Map<String, Object>> collection = filterData(orderData(getVirtualDataCollection()));
		DynamicObjectCollection result = getStartToEnd(start, limit, collection);
		// selected rows are only set when not fetching the maximum data
		if (limit != this.getMaxReturnData()) {
			int[] selectedRows = getBySelectedRowsIndex(result);
			this.getQueryResult().setCollection(result);
			this.getQueryResult().setBillDataCount(result.size());
			// The stored indexes are positions within this page, not within the full row list.
			this.getPageCache().put("LIST_CACHE_SELECT_INDEX", JSONUtils.toString(selectedRows));
		} 
		return result;
	}

	/**
	 * A missing cache entry becomes an empty list, so later steps need no null check.
	 */
	protected List<Map<String, Object>> getVirtualDataCollection() {
		if (this.getCollection() == null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> result = (List<Map<String, Object>>) F7TreeUtils
					.getCacheObjectData(getPageCache(), "VIRTUAL_F7_DATA");
			if (result == null)
				result = Collections.emptyList();
			setCollection(result);
		}
		return this.getCollection();
	}

	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> orderData(List<Map<String, Object>> data) {
		if (StringUtils.isEmpty(this.getOrderByExpr()))
			return data;
		String[] orderBy = this.getOrderByExpr().split(",");
		if (orderBy.length > 0) {
			Comparator<Map<String, Object>> comparator = null;
			for (String _orderBy : orderBy) {
				String[] orderInfo = _orderBy.split(" ");
				if (comparator == null) {
					if (orderInfo.length > 1 && StringUtils.equals(DESC, orderInfo[1])) {
						comparator = Comparator.comparing((d) -> (Comparable<Object>) d.get(orderInfo[0].trim()),
								Comparator.reverseOrder());
					} else {
						comparator = Comparator.comparing(d -> (Comparable<Object>) d.get(orderInfo[0].trim()));
					}
				} else {
					if (orderInfo.length > 1 && StringUtils.equals(DESC, orderInfo[1])) {
						comparator = comparator.thenComparing((d) -> (Comparable<Object>) d.get(orderInfo[0].trim()),
								Comparator.reverseOrder());
					} else {
						comparator = comparator.thenComparing((d) -> (Comparable<Object>) d.get(orderInfo[0].trim()));
					}
				}
			}
			if (comparator != null)
				data.sort(comparator);
		}
		return data;
	}

	/**
	 * Hook for subclasses; this version only turns null into an empty list.
	 */
	protected List<Map<String, Object>> filterData(List<Map<String, Object>> data) {
		if(data==null)
			return Collections.emptyList();
		return data;
	}

	/**
	 * Selected entries come from the page cache, keyed by id string, and each value map with more
	 * than one entry contributes its "nu" value as a number. A row counts as selected when its id
	 * or number matches. For example, a page with ids 5, 7, 9 and selection {7} gives [1]. Returns
	 * null when nothing is selected.
	 */
	protected int[] getBySelectedRowsIndex(DynamicObjectCollection result) {
		Map<String, Map<String, String>> cacheSelectData = getSelectedIdsFromCache(getPageCache());
		if (CollectionUtils.isEmpty(cacheSelectData))
			return null;
		Set<Long> selectedIds = new LinkedHashSet<>();
		Set<String> selectedNumbers = new LinkedHashSet<>();
		if (CollectionUtils.isNotEmpty(cacheSelectData)) {
			selectedIds.addAll(IDUtils.toLongs(cacheSelectData.keySet()));
			selectedNumbers.addAll(cacheSelectData.values().stream().filter(d -> d != null && d.size() > 1)
					.map(d -> d.get("nu")).collect(Collectors.toSet()));
		}
		int index = 0;
		List<Integer> selectedRows = new ArrayList<>(selectedIds.size());
		for (DynamicObject _object : result) {
			if (selectedIds.contains(_object.getLong("id"))
					|| selectedNumbers.contains(_object.getString("number")))
				selectedRows.add(index);
			index++;
		}
		return CollectionUtils.getBase(selectedRows);
	}

	/**
	 * Returns the node itself followed by every descendant reachable through treeChildMap.
	 */
	protected Set<String> getAllChildNodeIds(String nodeId, @NotNull Map<String, Set<String>> treeChildMap) {
		Set<String> nodeIds = new LinkedHashSet<>();
		nodeIds.add(nodeId);
		getChildNodeIds(nodeId, nodeIds, treeChildMap);
		return nodeIds;
	}

	/**
	 * A child is added only when it is itself a key of the map. Children without an entry of their
	 * own are not added, and the recursion stops at them. Recursion depth grows with tree depth.
	 */
	private void getChildNodeIds(String nodeId, @NotNull Set<String> nodeIds,
			@NotNull Map<String, Set<String>> treeChildMap) {
		if (StringUtils.isEmpty(nodeId) || treeChildMap.isEmpty())
			return;
		Set<String> childIds = treeChildMap.get(nodeId);
		if (childIds != null && !childIds.isEmpty())
			childIds.forEach(childId -> {
				if (treeChildMap.containsKey(childId))
					nodeIds.add(childId);
				getChildNodeIds(childId, nodeIds, treeChildMap);
			});
	}

	@SuppressWarnings("unchecked")
	protected DynamicObjectCollection getStartToEnd(int start, int limit, List<Map<String, Object>> collection) {
		if (collection == null)
			return new DynamicObjectCollection();
		DynamicObjectCollection result = new DynamicObjectCollection(getDT(), null);
		Set<String> tmpNodeIds = null;
		String[] tmpOr = null;
		Map<String, Set<String>> treeChildMap = (Map<String, Set<String>>) F7TreeUtils
				.getCacheObjectData(getPageCache(), "CACHE_VIRTUAL_TREE_CHILD_DATA");
		if (treeChildMap != null) {
			// The "cbchildren" checkbox widens the node filter from the current node to its whole
			// subtree.
			if (PluginUtils.getCheckBoxValue(getDataModel(), "cbchildren"))
				tmpNodeIds = getAllChildNodeIds(getCurrNodeId(), treeChildMap);
			else
				tmpNodeIds = CollectionUtils.asSet(new String[] { getCurrNodeId() });
		}
		final Set<String> allNodeIds = tmpNodeIds;
		String _searchText = getPageCache().get("LIST_CACHE_SEARCH");
		// Search text splits on spaces into alternatives. For example, "ab cd&ef" matches rows
		// containing "ab", or containing both "cd" and "ef", in number or name.
		if (StringUtils.isNotEmpty(_searchText)) {
			if (!_searchText.contains(" "))
				tmpOr = new String[] { _searchText };
			else
				tmpOr = _searchText.split(" ");
		}
		final String[] orFilters = tmpOr;
		// All filters run before skip and limit, so start counts matching rows, not raw rows.
		List<Map<String, Object>> filter = collection.stream().filter(d -> filterNodeId(d, allNodeIds))
				.filter(d -> filterObject(d, orFilters))
				.filter(d -> filterCustomFilter(d, this.getQFilters()))
				.skip(start)
				.limit(limit).collect(Collectors.toList());
		for (Map<String, Object> data : filter) {
			DynamicObject clone = result.addNew();
			transDynamicObject(clone, data);
		}
		CompressUtils utils = CompressUtils.get();
		// The page rows, as maps, are stored compressed under "CACHE_VIRTUAL_PAGE_DATA", replacing
		// the previous page.
		this.getPageCache().put("CACHE_VIRTUAL_PAGE_DATA", utils.compress(filter, null));
		return result;
	}

	/**
	 * Builds a fresh five-field type for each page: id as primary key, number, name, level
	 * defaulting to 1, and isleaf defaulting to true.
	 */
	private DynamicObjectType getDT() {
		DynamicObjectType dt = new DynamicObjectType("PlainObject");
		DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class, 0L);
		pk.setPrimaryKey(true);
		dt.registerSimpleProperty(pk);
		dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, ""));
		dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, ""));
		dt.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class, 1));
		dt.registerSimpleProperty(new DynamicSimpleProperty("isleaf", Boolean.class, Boolean.TRUE));
		return dt;
	}

	/**
	 * Copies only these five keys; other map entries such as "parent.id" do not reach the returned
	 * rows.
	 */
	private void transDynamicObject(DynamicObject object, Map<String, Object> data) {
		if (object == null || data == null)
			return;
		object.set("id", data.get("id"));
		object.set("number", data.get("number"));
		object.set("name", data.get("name"));
		object.set("level", data.get("level"));
		object.set("isleaf", data.get("isleaf"));
	}

	/**
	 * A row passes when either its parent or the row itself is in the node set, so a node's own
	 * row and its direct children both show. A null set means no node filter.
	 */
	private boolean filterNodeId(Map<String, Object> object, Set<String> filterNodeIds) {
		if (object == null)
			return false;
		if (filterNodeIds == null)
			return true;
		return filterNodeIds.contains(IDUtils.toString(object.get("parent.id")))
				|| filterNodeIds.contains(IDUtils.toString(object.get("id")));
	}

	/**
	 * Alternatives are ORed, and the loop returns on the first one that matches. Within one
	 * alternative the "&" parts are ANDed and stop at the first part that StringUtils.include
	 * finds in neither number nor name.
	 */
	private boolean filterObject(Map<String, Object> object, String[] filters) {
		if (object == null)
			return false;
		if (filters == null || filters.length == 0)
			return true;
		String _number = (String) object.get("number");
		String _name = (String) object.get("name");
		boolean re = false;
		for (String filter : filters) {
			if (filter == null)
				continue;
			if (filter.contains("&")) {
				String[] andFilters = filter.split("&");
				for (String and : andFilters) {
					re = StringUtils.include(_number, and) || StringUtils.include(_name, and);
					if (!re)
						break;
				}
			} else
				re = (StringUtils.include(_number, filter) || StringUtils.include(_name, filter));
			if (re)
				return re;
		}
		return re;
	}

	/*
	 * 过滤自定义过滤过滤
	 */
	private boolean filterCustomFilter(Map<String, Object> object, List<QFilter> filters) {
		if (filters == null || filters.isEmpty())
			return true;
		boolean re = true;
		getEvaluator().setValues(object);
		for (QFilter filter : filters) {
			if (FILTER_FIELDS.contains(filter.getProperty())) {
				re = getUtils().run(filter, getEvaluator());
				if (!re)
					return false;
			}
		}
		return re;
	}

	/**
	 * Row properties that custom QFilters are checked against; they are the non-key fields of
	 * getDT.
	 */
	private static final Set<String> FILTER_FIELDS = new HashSet<>();

	static {
		FILTER_FIELDS.add("number");
		FILTER_FIELDS.add("name");
		FILTER_FIELDS.add("level");
		FILTER_FIELDS.add("isleaf");
	}

	/*
	 * lazy getter of util
	 */
	private ConditionUtils utils = null;

	/**
	 * Created on first use and reused for every row this provider filters.
	 */
	public ConditionUtils getUtils() {
		if (utils == null)
			utils = ConditionUtils.get();
		return utils;
	}

	/*
	 * lazy getter of evaluator
	 */
	private ConditionUtils.QFilterEvaluator evaluator = null;

	/**
	 * Created once and reloaded with each row's values in filterCustomFilter, so it is not usable
	 * by concurrent callers.
	 */
	public ConditionUtils.QFilterEvaluator getEvaluator() {
		if (evaluator == null)
			evaluator = new ConditionUtils.QFilterEvaluator();
		return evaluator;
	}

}
