/*
 * Drives a form for editing data-lock settings. The entry grid "entryentity" shows a lazily paged
 * tree of members, with one checkbox column per preset period, for the model, year, currency and
 * version picked in the header. A header change goes through propertyChangedTitle into
 * initPageWhileModelChange, which builds a DataLockKey from the user's saved selection, loads the
 * lock map from DataLockService, rebuilds the tree, and lets hidePeriodRow show or hide period
 * columns. A checkbox change goes through propertyChangePeriod, which spreads the value across
 * period levels and across parent and child rows, then mirrors it into an EntityTree kept
 * Base64-serialized in the page cache under "cacheRoot". Saving, paging, node expansion and search
 * all read that cached tree back, and each step that changes it writes it back, while a
 * "datachanged" page-cache flag tracks unsaved edits and drives the save prompts.
 */
package kd.epm.eb.formplugin.datalock;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.report.style.DataLockUtils;
import kd.epm.eb.budget.formplugin.util.UserSelectUtil;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.userselect.WholeUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.datalock.DataLockEntry;
import kd.epm.eb.common.datalock.DataLockKey;
import kd.epm.eb.common.datalock.DataLockService;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.lazytree.SearchInfo;
import kd.epm.eb.common.lazytree.datalock.DataLockLazyTreeHandler;
import kd.epm.eb.common.lazytree.datalock.EntityTree;
import kd.epm.eb.common.lazytree.datalock.PeriodEnable;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据锁定列表界面插件
 *
 */
public class DataLockListPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener,
		BeforeF7SelectListener, EbMembPerm, RowClickEventListener {

	/**
	 * Property keys of the preset period checkbox columns. They also serve as the allowed period
	 * member numbers, compared in lower case, so a model with a period member outside this set
	 * disables locking in hidePeriodRow. propertyChangePeriod ignores any changed property that is
	 * not in this set.
	 */
	private static final Set<String> PRECAST_PERIOD = Sets.newHashSet("hf_yeartotal", "hf_hf1", "hf_hf2",
			"q_yeartotal", "q_hf1", "q_hf2", "q_q1", "q_q2", "q_q3", "q_q4",
			"m_yeartotal", "m_hf1", "m_hf2", "m_q1", "m_q2", "m_q3", "m_q4",
			"m_m01", "m_m02", "m_m03", "m_m04", "m_m05", "m_m06", "m_m07", "m_m08", "m_m09",
			"m_m10", "m_m11", "m_m12"
	);
	/**
	 * Page-cache key for the active search text. entryRowClick reads it to decide whether a
	 * load-more page uses the search filter or the plain parent filter, and refresh clears it.
	 */
	public static final String SEARCH_TEXT_CACHE = "searchTextCache";

	/**
	 * Logger used to trace each changed property name in propertyChangePeriod.
	 */
	private static final Log log = LogFactory.getLog(DataLockListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Wires the entry grid, the search box, the search-step buttons, the header F7 fields and
		// the main toolbar to this plugin. The search box and the model F7 get inline handlers,
		// while year, version and currency share beforeF7Select.
		super.registerListener(e);

		// 分录分页树
		TreeEntryGrid entry = getControl("entryentity");
		entry.addCellClickListener(this);
		entry.addRowClickListener(this);
		entry.addHyperClickListener(this);
		Search search = getControl("searchap");
		if (search != null) {
			// Blank input falls back to refresh, which also clears SEARCH_TEXT_CACHE. Otherwise
			// the tree is rebuilt from a search filter that skips level-1 members and matches the
			// text against number or name. The match list, the text and the tree are then cached
			// so searchbefore, searchnext and load-more rows can continue from them.
			search.addEnterListener(event -> {
				String searchText = event.getText();
				if (searchText == null || searchText.trim().equals("")) {
					// 搜索内容为空时刷新，同时清除上一次的搜索缓存
					refresh();
				} else {
					String modelId = getPageCache().get(KEY_MODEL_ID);
					DataLockKey dataLockKey = fillPageWhileModelChange(modelId);
					if (dataLockKey != null) {
						Map<String, Set<String>> dataLockData = DataLockService.getInstance().getDataLockData(Long.valueOf(modelId), dataLockKey);
						EntityTree treeRoot = DataLockUtils.buildPageTree(getModelId(), dataLockData, new QFilter("level", "!=", 1).and(new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%")), null, true);
						// An empty result leaves the previous tree and cache untouched and only
						// shows a tip.
						if (treeRoot.getChildren() == null || treeRoot.getChildren().isEmpty()) {
							getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e", "EbAdjustProjectPlugin_6", "epm-eb-formplugin"));
							return;
						}
						new LazyTreeContainer(getModel(), getView(), new DataLockLazyTreeHandler(), treeRoot).initTree();
						List<Long> matchedNodes = LazyTreeUtils.searchMember(treeRoot, searchText, new DataLockLazyTreeHandler());

						// The SearchInfo starts at position 0 of the matched node ids, so stepping
						// with searchbefore or searchnext begins from the first match.
						SearchInfo searchInfo = new SearchInfo(0, matchedNodes);
						getView().getPageCache().put("searchInfo", SerializationUtils.serializeToBase64(searchInfo));
						getPageCache().put(SEARCH_TEXT_CACHE, searchText);
						getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(treeRoot));
					}
				}
			});
		}
		addClickListeners("searchbefore", "searchnext");

		BasedataEdit model = getControl("model");
		// With unsaved edits, the first attempt to open the F7 is cancelled and a save prompt
		// shown. The "isfirst" cache entry stops the prompt from repeating until confirmCallBack
		// clears it. The model filter is added either way.
		model.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			if (isDataChanged() && isFirst()) {
				getPageCache().put("isfirst", "true");
				beforeF7SelectEvent.setCancel(true);
				getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u6539\u53d8\uff0c\u786e\u8ba4\u4fdd\u5b58\u6570\u636e\uff1f", "DynamicReportProcess_1", "epm-eb-formplugin")
						, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("savedata"));
			}

			List<QFilter> modelFilter = ModelUtil.getModelFilter(getView());
			beforeF7SelectEvent.getCustomQFilters().addAll(modelFilter);
		});

		BasedataEdit yearEdit = getControl("year");
		yearEdit.addBeforeF7SelectListener(this);

		BasedataEdit versionEdit = getControl("version");
		versionEdit.addBeforeF7SelectListener(this);

		BasedataEdit currencyEdit = getControl("currency");
		currencyEdit.addBeforeF7SelectListener(this);

		addItemClickListeners("toolbar_main");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Starts the page from the model the user last selected. With no saved model (id 0) the
		// form opens empty and nothing is cached.
		long modelId = UserSelectUtils.getUserSelectModelId(getView());
		if (modelId == 0) {
			return;
		}
		// KEY_MODEL_ID is cached so that queryTreeNodeChildren, entryRowClick and
		// propertyChangeModel can read the model without going through the F7.
		getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
		getModel().setValue("model", modelId);
		initPageWhileModelChange(String.valueOf(modelId));
	}

	/**
	 * 当前系统体系
	 */
	protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Every toolbar action first requires a selected model, and getModelId returns 0 when the
		// model F7 is empty. Keys other than the three listed fall through with no effect here.
		long modelId = getModelId();
		if (modelId == 0L) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "EbDataPermPlugin_3", "epm-eb-formplugin"));
			return;
		}
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "bar_save":
				saveData();
				break;
			case "btn_showlog":
				showLogPage();
				break;
			case "bar_refresh":
				refresh();
				break;

		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The step buttons move through the matches of the last search, using the tree cached by
		// the search handler, so they need "cacheRoot" to hold a tree.
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// 分录左分页树
		if ("searchbefore".equals(key)) {
			EntityTree treeRoot = (EntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
			new LazyTreeContainer(getModel(), getView(), new DataLockLazyTreeHandler(), treeRoot).searchBefore();
		} else if ("searchnext".equals(key)) {
			EntityTree treeRoot = (EntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
			new LazyTreeContainer(getModel(), getView(), new DataLockLazyTreeHandler(), treeRoot).searchNext();
		}
	}

	/**
	 * 查看数据锁定操作记录
	 */
	private void showLogPage() {
		// Opens the lock log only when year, currency and version are all chosen.
		DataLockKey dataLockKey = getDataLockKey();
		if (dataLockKey == null) {
			return;
		}
		long modelId = getModelId();
		IFormView mainPageView = getView().getMainView();
		// The log tab's page id is this page id with the model id appended, so page "abc" and
		// model 12 give "abc12". Each model gets one tab, and clicking again for the same model
		// activates the open tab instead of opening a new one.
		String pageId = getView().getPageId() + modelId;
		IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
		if (toshowform == null) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setPageId(pageId);
			showParameter.setBillFormId("eb_datalocklog");
			showParameter.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			if (modelId != 0L) {
				showParameter.setCustomParam("MODELID", modelId);
			}

			IFormView parentview = getView().getParentView();
			if (parentview != null) {
				showParameter.setParentPageId(parentview.getPageId());
			}
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		} else {
			toshowform.activate();
			getView().sendFormAction(toshowform);
		}
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		// The search text is cleared before the checks, so even a refused refresh ends load-more
		// search mode. Refresh is refused while "datachanged" is set, so reloading does not throw
		// away unsaved checkbox edits.
		getPageCache().put(SEARCH_TEXT_CACHE, null);
		DataLockKey dataLockKey = getDataLockKey();
		if (dataLockKey == null) {
			return;
		}
		if (isDataChanged()) {
			getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u518d\u6267\u884c\u5237\u65b0\u3002", "BgTaskExecutePlugin_31", "epm-eb-formplugin"));
			return;
		}
		initPageWhileModelChange(String.valueOf(getModelId()));
	}

	/**
	 * 保存数据锁定数据
	 */
	private void saveData() {
		long modelId = getModelId();
		DataLockKey dataLockKey = getDataLockKey();
		if (dataLockKey == null) {
			return;
		}
		// 没有修改数据时无需保存
		if (!isDataChanged()) {
			getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "CentralControlAddVersion2_2", "epm-eb-formplugin"));
			return;
		}
		// The entries to save are derived from the cached tree, not from the grid. The tree must
		// therefore already reflect every checkbox change, which propertyChangePeriod ensures by
		// writing it back after each edit.
		EntityTree treeRoot = (EntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
		IModelCacheHelper modelCache = getModelCacheHelper();
		List<DataLockEntry> needSaveList = DataLockUtils.getNeedSaveList(treeRoot, modelCache);
		DataLockService.getInstance().saveDataLock(modelId, dataLockKey, needSaveList);
		// Clearing the flag lets refresh, close and F7 selection go ahead without prompts.
		dataChange(false);
		getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "MetricMemberEdit_3", "epm-eb-formplugin"));
	}

	private IModelCacheHelper getModelCacheHelper() {
		// Model cache for the model currently chosen in the F7, used for period members and period
		// mappings.
		return ModelCacheContext.getOrCreate(getModelId());
	}

	/**
	 * 切换体系
	 *
	 * @param modelId
	 */
	public void initPageWhileModelChange(String modelId) {
		// A key is produced for any non-empty model id, even when some header fields could not be
		// back-filled. Only an empty id skips loading and drops the cached tree.
		DataLockKey dataLockKey = fillPageWhileModelChange(modelId);
		if (dataLockKey != null) {
			Map<String, Set<String>> dataLockData = DataLockService.getInstance().getDataLockData(Long.valueOf(modelId), dataLockKey);
			initEntryEntity(dataLockData);
		} else {
			getPageCache().remove("cacheRoot");
		}
		// hidePeriodRow runs after initEntryEntity because initEntryEntity makes every period
		// column visible, so the hiding pass must come last to take effect.
		hidePeriodRow();
		getView().updateView();
	}


	/**
	 * 根据体系的期间成员设置期间列的显示与隐藏
	 */
	public void hidePeriodRow() {
		// Lower-cased numbers of all period members except the root are checked against
		// PRECAST_PERIOD. For example, a member "M_M13" would leave "m_m13" in the set, which
		// disables save, log and refresh and names the leftover members in a tip.
		IModelCacheHelper modelCache = getModelCacheHelper();
		List<Member> members = modelCache.getMembers(null, SysDimensionEnum.Period.getNumber());
		//去掉总期间名称
		members = members.stream().filter(member -> !member.getNumber().equals(SysDimensionEnum.Period.getNumber())).collect(Collectors.toList());

		Set<String> allMemberNumbers = members.stream().map(member -> member.getNumber().toLowerCase()).collect(Collectors.toSet());
		//不含有固定预置期间
		allMemberNumbers.removeAll(PRECAST_PERIOD);
		if (!allMemberNumbers.isEmpty()) {
			getView().setEnable(false, "bar_save", "btn_showlog", "bar_refresh");
			getView().showTipNotification(ResManager.loadResFormat("\u542b\u6709\u9519\u8bef\u671f\u95f4\uff1a%1,\u6570\u636e\u9501\u5b9a\u529f\u80fd\u4e0d\u53ef\u7528\u3002", "DataLockListPlugin_8", "epm-eb-formplugin", allMemberNumbers.toString()));
			return;
		}
		getView().setEnable(true, "bar_save", "btn_showlog", "bar_refresh");

		// Columns for the periods returned by getDefaultPeriodEnables are shown and every other
		// preset column is hidden, so between them the two setVisible calls touch every key in
		// PRECAST_PERIOD.
		List<PeriodEnable> defaultPeriodEnables = DataLockUtils.getDefaultPeriodEnables(members);
		Set<String> collect = defaultPeriodEnables.stream().map(PeriodEnable::getPeriodNumber).collect(Collectors.toSet());
		String[] periodControl = collect.stream().toArray(String[]::new);
		//设置需要显示的期间
		getView().setVisible(Boolean.TRUE, periodControl);
		//需要隐藏的期间
		Collection<String> strings = CollectionUtils.removeAll(PRECAST_PERIOD, collect);
		getView().setVisible(Boolean.FALSE, strings.stream().toArray(String[]::new));
	}


	/**
	 * 根据用户选择回填财年、币种和版本，并生成数据锁定维度
	 */
	public DataLockKey fillPageWhileModelChange(String modelId) {
		// Returns null only for an empty model id. Otherwise it returns a key holding whichever of
		// year, currency and version resolved, with unresolved parts left unset.
		if (StringUtils.isEmpty(modelId)) {
			return null;
		}
		WholeUserSelect wholeUserSelect = UserSelectUtils.getWholeUserSelect(getView());
		DataLockKey dataLockKey = new DataLockKey();
		if (wholeUserSelect != null) {
			// The back-fill of the F7 values happens inside the model's init mode, opened here and
			// closed by endInit below.
			getModel().beginInit();
			Long year = wholeUserSelect.getYear();
			Long currency = wholeUserSelect.getCurrency();
			Long version = wholeUserSelect.getVersion();
			// 回填F7的值
			if (year != null && year != 0 && QueryServiceHelper.exists("epm_yearmembertree", year)) {
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_yearmembertree", "number",
						new QFilter("id", "=", year).toArray());
				if (dynamicObject != null) {
					getModel().setValue("year", year);
					dataLockKey.setYear(dynamicObject.getString("number"));
				} else {
					getModel().setValue("year", null);
				}
			}
			if (currency != null && currency != 0) {
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_currencymembertree", "number",
						new QFilter("id", "=", currency).toArray());
				if (dynamicObject != null) {
					getModel().setValue("currency", currency);
					dataLockKey.setCurrency(dynamicObject.getString("number"));
				} else {
					getModel().setValue("currency", null);
				}
			}
			// Only leaf versions are accepted. A non-leaf or missing version clears the field and
			// leaves the key's version unset.
			if (version != null && version != 0) {
				DynamicObject versionDoj = QueryServiceHelper.queryOne("epm_versionmembertree", "number,isleaf",
						new QFilter("id", "=", version).toArray());
				if (versionDoj != null && versionDoj.getBoolean("isleaf")) {
					getModel().setValue("version", version);
					dataLockKey.setVersion(versionDoj.getString("number"));
				} else {
					getModel().setValue("version", null);
				}
			}
			getModel().endInit();
		}

		return dataLockKey;
	}

	private DataLockKey getDataLockKey() {
		// Checks run in the order year, currency, version and stop at the first empty field, so
		// only that field is named in the tip.
		DataLockKey dataLockKey = new DataLockKey();
		DynamicObject yearDoj = (DynamicObject) getModel().getValue("year");
		if (yearDoj == null) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8d22\u5e74\u3002", "DataLockListPlugin_1", "epm-eb-formplugin"));
			return null;
		}
		// The key here holds numbers, the same as fillPageWhileModelChange.
		dataLockKey.setYear(yearDoj.getString("number"));
		DynamicObject currDoj = (DynamicObject) getModel().getValue("currency");
		if (currDoj == null) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5e01\u79cd\u3002", "DataLockListPlugin_2", "epm-eb-formplugin"));
			return null;
		}
		dataLockKey.setCurrency(currDoj.getString("number"));
		DynamicObject versionDoj = (DynamicObject) getModel().getValue("version");
		if (versionDoj == null) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7248\u672c\u3002", "DataLockListPlugin_3", "epm-eb-formplugin"));
			return null;
		}
		dataLockKey.setVersion(versionDoj.getString("number"));
		return dataLockKey;
	}

	/**
	 * 初始化分页树
	 *
	 * @param dataLockData
	 */
	private void initEntryEntity(Map<String, Set<String>> dataLockData) {
		IModelCacheHelper modelCache = getModelCacheHelper();
		List<Member> periodMembers = modelCache.getMembers(null, SysDimensionEnum.Period.getNumber());
		List<String> collect = periodMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
		Collection<String> strings1 = CollectionUtils.removeAll(PRECAST_PERIOD, collect);
		// Both calls make columns visible, so together they show every preset column plus every
		// period member number. hidePeriodRow trims them afterwards.
		getView().setVisible(Boolean.TRUE, strings1.toArray(new String[0]));
		getView().setVisible(Boolean.TRUE, collect.toArray(new String[0]));
		// The first page starts from level-2 members, with search mode off.
		EntityTree treeRoot = DataLockUtils.buildPageTree(getModelId(), dataLockData, new QFilter("level", "=", 2), null, false);
		new LazyTreeContainer(getModel(), getView(), new DataLockLazyTreeHandler(), treeRoot).initTree();
	}

	/**
	 * 处理checkBox的change事件
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// While the dataChange field is true every property event is ignored. propertyChangeModel
		// and fillUserSelect set it before writing field values.
		if (dataChange) {
			return;
		}
		propertyChangedTitle(e);
		//处理期间checkBox的change事件
		propertyChangePeriod(e);

	}

	/**
	 * 处理期间checkBox的change事件
	 *
	 * @param e
	 */
	private void propertyChangePeriod(PropertyChangedArgs e) {
		String propKey = e.getProperty().getName();
		log.info("datalockpropchange" + propKey);
		// Only changes to a preset period column are handled; header fields and other columns
		// return here.
		if (!PRECAST_PERIOD.contains(propKey)) {
			return;
		}
		//当前的分录的key值,即分页树的name
		String entityKey = e.getProperty().getParent().getName();
		//当前勾选的选项是否被勾选,就是获取改变后的新的值
		boolean newVal = (boolean) e.getChangeSet()[0].getNewValue();
		//分录中对应的行
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject currRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		IModelCacheHelper modelCache = getModelCacheHelper();
		Map<String, Set<String>> periodMapping = DataLockUtils.getPeriodMapping(modelCache);
		Map<String, String> period2ParentMapping = DataLockUtils.getPeriod2ParentMapping(modelCache);
		// changePeriods collects the edited period plus every period spread from it on the same
		// row, first the descendants and then the ancestors. This list then drives the row updates
		// below and the tree update.
		List<PeriodEnable> changePeriods = new ArrayList<>(16);

		changePeriods.add(new PeriodEnable(propKey, newVal));
		//处理子节点
		if (periodMapping.containsKey(propKey)) {
			this.fillPeriodChildrenBox(propKey, newVal, currRow, periodMapping, changePeriods);
		}
		//处理父节点
		if (period2ParentMapping.containsKey(propKey)) {
			this.fillPeriodParentBox(propKey, newVal, currRow, periodMapping, period2ParentMapping, changePeriods);
		}
		//更新子级节点维度成员值
		this.fillEntityChildrenBox(this.getModel().getEntryRowCount(entityKey), getModel(), entityKey, rowIndex, changePeriods, periodMapping, period2ParentMapping);
		// fillEntityParentBox removes entries from the list it is given, so it works on a copy.
		// The original list is still needed to build the change map for the tree.
		List<PeriodEnable> copyChangePeriods = new ArrayList<>(16);
		for (PeriodEnable changePeriod : changePeriods) {
			copyChangePeriods.add(new PeriodEnable(changePeriod.getPeriodNumber(), changePeriod.isEnable()));
		}
		//更新父级节点维度成员值
		this.fillEntityParentBox(this.getModel().getEntryRowCount(entityKey), getModel(), entityKey, rowIndex, copyChangePeriods);

		// 树形结构更新
		EntityTree rootNode = (EntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
		// The grid row and the cached tree node share the member id, which is how the edited row
		// finds its node.
		EntityTree currentNode = (EntityTree) LazyTreeUtils.getChildNodeByNodeId(currRow.getLong("id"), rootNode);
		List<String> periods = DataLockUtils.getPeriods(modelCache, true);
		// 刷新当前节点期间属性
		currentNode.setPeriodEnables(DataLockUtils.getPeriodEnables(currRow, periods));

		// 递归调整所有子节点
		Map<String, Boolean> collect = changePeriods.stream().collect(Collectors.toMap(PeriodEnable::getPeriodNumber, PeriodEnable::isEnable));
		fillChindren(currentNode, collect);
		// 递归调整所有父节点,包含同级节点
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			// Ancestor and sibling nodes are refreshed from grid rows matched by member number;
			// when two rows share a number, the later row wins.
			Map<String, DynamicObject> memberEntryMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o, (n1, n2) -> n2));
			fillParent(currentNode, collect, periods, memberEntryMap);
			// 调整同级定制数据
			fillSameLevelLeaf(currentNode, periods, memberEntryMap);
		}
		// The tree is written back after every edit because saveData builds its save list from it.
		getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(rootNode));

		dataChange(true);
		getView().updateView(entityKey);
	}

	private void fillSameLevelLeaf(EntityTree currentNode, List<String> periods, Map<String, DynamicObject> memberEntryMap) {
		// Works only on a leaf node. Siblings that have never had period values get them copied
		// from their grid rows, so a later save sees their current checkboxes. Siblings that
		// already hold values are left alone, and so is the edited node.
		if (currentNode == null || !currentNode.isLeaf() || CollectionUtils.isEmpty(periods) || memberEntryMap == null) {
			return;
		}
		EntityTree parent = currentNode.getParent();
		if (parent == null) {
			return;
		}
		List<ITreeNode> children = parent.getChildren();
		for (ITreeNode child : children) {
			EntityTree _child = (EntityTree) child;
			if (currentNode.getId().equals(_child.getId())) {
				continue;
			}
			// 已设置期间属性的节点不刷新
			if (_child.getPeriodEnables() != null) {
				continue;
			}
			DynamicObject dynamicObject = memberEntryMap.get(_child.getNumber());
			_child.setPeriodEnables(DataLockUtils.getPeriodEnables(dynamicObject, periods));
		}
	}

	/**
	 * 递归向上调整父节点属性
	 */
	private void fillParent(EntityTree currentNode, Map<String, Boolean> changePeriods, List<String> periods, Map<String, DynamicObject> memberEntryMap) {
		// Walks up from the edited node. An ancestor that already holds period values has only the
		// changed periods refreshed, using the value its grid row now holds, which
		// fillEntityParentBox may have left unchanged. An ancestor without values gets the full
		// set from its row. The walk stops at the root or at an ancestor whose row is not in the
		// grid.
		if (currentNode == null || changePeriods == null || CollectionUtils.isEmpty(periods) || memberEntryMap == null) {
			return;
		}
		EntityTree parentNode = currentNode.getParent();
		if (parentNode == null) {
			return;
		}
		DynamicObject parent = memberEntryMap.get(parentNode.getNumber());
		if (parent == null) {
			return;
		}
		List<PeriodEnable> periodEnables = parentNode.getPeriodEnables();
		if (periodEnables != null) {
			// 处理变化期间属性
			for (PeriodEnable periodEnable : periodEnables) {
				if (changePeriods.containsKey(periodEnable.getPeriodNumber())) {
					periodEnable.setEnable(parent.getBoolean(periodEnable.getPeriodNumber()));
				}
			}
			parentNode.setPeriodEnables(periodEnables);
		} else {
			// 初始父节对象
			parentNode.setPeriodEnables(DataLockUtils.getPeriodEnables(parent, periods));
		}
		fillParent(parentNode, changePeriods, periods, memberEntryMap);
	}

	/**
	 * 递归修改所有子节点节点属性
	 */
	private void fillChindren(EntityTree currentNode, Map<String, Boolean> changePeriods) {
		// Pushes the changed periods down the whole subtree, and the current node must already
		// hold period values. A child that has values gets only the changed ones overwritten. A
		// child without values gets one entry per period of its parent node, false unless changed:
		// parent periods m_m01 and m_m02 with only m_m01 changed to true give the child
		// m_m01=true, m_m02=false.
		List<PeriodEnable> currentNodePeriodEnables = currentNode.getPeriodEnables();
		List<ITreeNode> children = currentNode.getChildren();
		if (children != null) {
			for (ITreeNode child : children) {
				EntityTree _child = (EntityTree) child;
				List<PeriodEnable> periodEnables = _child.getPeriodEnables();
				if (periodEnables != null) {
					for (PeriodEnable periodEnable : periodEnables) {
						if (changePeriods.containsKey(periodEnable.getPeriodNumber())) {
							periodEnable.setEnable(changePeriods.get(periodEnable.getPeriodNumber()));
						}
					}
				} else {
					// 初始子节点对象，未变化的期间默认为false
					periodEnables = new ArrayList<>(16);
					for (PeriodEnable currentNodePeriodEnable : currentNodePeriodEnables) {
						String curPeriodNumber = currentNodePeriodEnable.getPeriodNumber();
						PeriodEnable newPeriodEnable = new PeriodEnable(curPeriodNumber, false);
						if (changePeriods.containsKey(curPeriodNumber)) {
							newPeriodEnable.setEnable(changePeriods.get(curPeriodNumber));
						}
						periodEnables.add(newPeriodEnable);
					}
				}
				_child.setPeriodEnables(periodEnables);
				fillChindren(_child, changePeriods);
			}
		}
	}

	/**
	 * 更修父级维度数据
	 *
	 * @param allCount    当前的分录行数
	 * @param dataModel   模型
	 * @param entryKey    实体key值,分页树的key值
	 * @param rowIndex    分录中对应的行
	 * @param changePeriods 层级修改后的新的值
	 */
	private void fillEntityParentBox(int allCount, IDataModel dataModel, String entryKey, int rowIndex,
									 List<PeriodEnable> changePeriods) {
		// 当前父节点的维度成员id
		Long perentId = (Long) dataModel.getEntryRowEntity(entryKey, rowIndex).getLong("pid");
		// Rows are laid out with a parent above its children. A top-level row (pid 0) has no
		// parent to update.
		if (perentId == 0) {
			return;
		}
		Long perentparentId = Long.valueOf(0);
		// Scans for siblings of the edited row, first upward from the row above until reaching the
		// parent row or the first row. It then scans downward from the row below until a row whose
		// pid equals the parent's own pid, which is the parent's next sibling. A true change is
		// dropped as soon as any sibling has that period unchecked. False changes are never
		// dropped, so unchecking a child unchecks those periods on the parent too.
		int index = rowIndex - 1;
		while (index >= 0 && index < allCount) {
			DynamicObject currRow = dataModel.getEntryRowEntity(entryKey, index);
			//修改后值为true时判断同级分录是否为true
			if (perentId.equals(currRow.get("pid"))) {
				Iterator<PeriodEnable> iterator = changePeriods.iterator();
				while (iterator.hasNext()) {
					PeriodEnable changePeriod = iterator.next();
					boolean startEnable = changePeriod.isEnable();
					if (startEnable && !currRow.getBoolean(changePeriod.getPeriodNumber())) {
						iterator.remove();
					}
				}
			} else if (index < rowIndex) {
				// 向上找到父节点或到达首行后，转为从当前行向下遍历
				if (perentId.equals(currRow.get("id")) || index <= 0) {
					// Jumping to rowIndex + 1 and continuing skips the step at the loop end, so
					// the downward scan starts right below the edited row.
					index = rowIndex + 1;
					perentparentId = currRow.getLong("pid");
					continue;
				}
			} else if (perentparentId.equals(currRow.get("pid"))) {
				break;
			}
			if (index < rowIndex) {
				index--;
			} else {
				index++;
			}
		}
		//设置成员属性值为新属性值
		if (CollectionUtils.isNotEmpty(changePeriods)) {
			// The changes that survive are written to the parent row, and the same check repeats
			// one level up. Example: rows A(id 1, pid 0), B(id 2, pid 1), C(id 3, pid 1). Checking
			// m_m01 on C looks at B and keeps the change only if B has m_m01 checked. It then sets
			// m_m01 on A and stops there, because A's pid is 0.
			for (int i = rowIndex - 1; i >= 0; i--) {
				DynamicObject parentRow = dataModel.getEntryRowEntity(entryKey, i);
				if (parentRow.get("id").equals(perentId)) {
					for (PeriodEnable changePeriod : changePeriods) {
						parentRow.set(changePeriod.getPeriodNumber(), changePeriod.isEnable());
					}
					this.fillEntityParentBox(allCount, dataModel, entryKey, i, changePeriods);
					break;
				}
			}
		}
	}

	/**
	 * 更修子级维度数据
	 *
	 * @param allCount              当前的分录行数
	 * @param dataModel             模型
	 * @param entryKey              实体key值,分页树的key值
	 * @param rowIndex              分录中对应的行
	 * @param changePeriods             层级修改后的新的值
	 * @param periodMapping         期间父子关系映射
	 * @param period2ParentMapping  期间到父期间的映射
	 */
	public int fillEntityChildrenBox(int allCount, IDataModel dataModel, String entryKey, int rowIndex,
									 List<PeriodEnable> changePeriods, Map<String, Set<String>> periodMapping, Map<String, String> period2ParentMapping) {
		// Direct children are the consecutive rows after rowIndex whose pid equals this row's id.
		// The first row with another pid ends the run, and its index minus one is returned. For a
		// group child the call recurses and the loop resumes from the index it returns, which
		// moves past that child's descendants.
		int endIndex = rowIndex;
		//父级维度成员ID
		Long perentId = (Long) dataModel.getEntryRowEntity(entryKey, rowIndex).getLong("id");
		for (int i = rowIndex + 1; i < allCount; i++) {
			//根据行获取分录对象
			DynamicObject childRow = dataModel.getEntryRowEntity(entryKey, i);
			//判断维度成员ID是否相同,就是判断,修改的分录行是否是父级
			if (!childRow.get("pid").equals(perentId)) {
				endIndex = i - 1;
				break;
			}
			for (PeriodEnable changePeriod : changePeriods) {
				//设置成员属性值为新属性值
				childRow.set(changePeriod.getPeriodNumber(), changePeriod.isEnable());
				// Checking a period on a child row may complete a period group on that row, so the
				// row's parent periods are re-evaluated.
				if (changePeriod.isEnable()) {
					String periodNumber = changePeriod.getPeriodNumber();
					this.fillPeriodParentWhileEntityParentChange(periodMapping, period2ParentMapping, childRow, periodNumber);
				}
			}
			if (childRow.getBoolean("isGroupNode")) {
				i = this.fillEntityChildrenBox(allCount, dataModel, entryKey, i, changePeriods, periodMapping, period2ParentMapping);
			}
		}
		return endIndex;
	}

	/**
	 * 子级期间全部勾选时联动勾选父级期间
	 *
	 * @param periodMapping
	 * @param period2ParentMapping
	 * @param childRow
	 * @param periodNumber
	 */
	private void fillPeriodParentWhileEntityParentChange(Map<String, Set<String>> periodMapping, Map<String, String> period2ParentMapping, DynamicObject childRow, String periodNumber) {
		// Sets the parent period on the row when all its child periods are checked, then repeats
		// for the grandparent; a period with no parent ends the chain. Example: if periodMapping
		// maps m_q1 to m_m01, m_m02 and m_m03 and all three are checked, m_q1 is set and the check
		// moves on to m_q1's own parent.
		String parentPeriodNumber = period2ParentMapping.get(periodNumber);
		if (parentPeriodNumber == null) {
			return;
		}
		Set<String> childPeriodNumbers = periodMapping.get(parentPeriodNumber);
		boolean allTrue = true;
		for (String childPeriodNumber : childPeriodNumbers) {
			allTrue = allTrue && childRow.getBoolean(childPeriodNumber);
		}
		if (allTrue) {
			childRow.set(parentPeriodNumber, true);
			this.fillPeriodParentWhileEntityParentChange(periodMapping, period2ParentMapping, childRow, parentPeriodNumber);
		}
	}

	/**
	 * 处理checkbox父子之间变化关系
	 *
	 * @param propKey              当前属性名称 如 q_yeartotal
	 * @param newVal                値
	 * @param currRow               当前行
	 * @param periodMapping         子级维度期间,及子级节点的属性名称
	 * @param period2ParentMapping  父级维度期间,及父级节点的属性名称
	 */
	private void fillPeriodParentBox(String propKey, boolean newVal, DynamicObject currRow
			, Map<String, Set<String>> periodMapping
			, Map<String, String> period2ParentMapping, List<PeriodEnable> changePeriods) {
		//父极属性名称
		String parentNumber = period2ParentMapping.get(propKey);
		// Checking a period sets its parent only when every child of that parent is checked on
		// this row, and the test climbs level by level. Unchecking clears every ancestor period
		// without any test. Each parent that is set is also recorded in changePeriods so the rows
		// above and below follow.
		if (StringUtils.isEmpty(parentNumber)) {
			return;
		}
		if (newVal) {
			//判断所有已经勾选的子级checkbox
			Set<String> children = periodMapping.get(parentNumber);
			boolean parentStatus = true;
			for (String child : children) {
				parentStatus = parentStatus && currRow.getBoolean(child);
			}
			if (parentStatus) {
				currRow.set(parentNumber, newVal);
				changePeriods.add(new PeriodEnable(parentNumber, newVal));
				this.fillPeriodParentBox(parentNumber, newVal, currRow, periodMapping, period2ParentMapping, changePeriods);
			}
		} else {
			currRow.set(parentNumber, newVal);
			changePeriods.add(new PeriodEnable(parentNumber, newVal));
			this.fillPeriodParentBox(parentNumber, newVal, currRow, periodMapping, period2ParentMapping, changePeriods);
		}
	}


	/**
	 * 处理checkbox之间变化关系
	 *
	 * @param propKey              新赋属性名称 如 m_yeartotal
	 * @param newVal               当前值
	 * @param currRow              当前行
	 * @param periodMapping        子级维度期间,及子级节点的属性名称
	 */
	private void fillPeriodChildrenBox(String propKey, boolean newVal, DynamicObject currRow, Map<String, Set<String>> periodMapping, List<PeriodEnable> changePeriods) {
		// Sets every descendant period to the new value, recursing depth first. For example, if
		// m_q1 maps to m_m01, m_m02 and m_m03, toggling m_q1 sets all three. Each descendant is
		// appended to changePeriods so child rows and the tree get the same values.
		Set<String> children = periodMapping.get(propKey);
		if (children == null) {
			return;
		}
		for (String child : children) {
			changePeriods.add(new PeriodEnable(child, newVal));
			currRow.set(child, newVal);
			this.fillPeriodChildrenBox(child, newVal, currRow, periodMapping, changePeriods);
		}
	}

	/**
	 * 属性改变事件
	 *
	 * @param e 属性改变参数
	 */
	public void propertyChangedTitle(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Handles only the four header fields; every other property returns at once.
		if (!"model".equals(name) && !"year".equals(name) && !"currency".equals(name) && !"version".equals(name)) {
			return;
		}
		WholeUserSelect wholeUserSelect = new WholeUserSelect();
		switch (name) {
			case "model":
				// A true result means the model was cleared and restored from the cache, so no
				// reload happens here.
				if (propertyChangeModel()) {
					return;
				}
				break;
			case "year":
			case "currency":
			case "version":
				fillUserSelect(wholeUserSelect, name);
				break;
		}
		// Any accepted header change reloads the tree for the current model, and the key is
		// rebuilt from the saved user selection.
		String modelId = String.valueOf(getModelId());
		initPageWhileModelChange(modelId);
	}

	/**
	 * 处理公共页签控件选择事件
	 *
	 * @param wholeUserSelect
	 * @param key
	 */
	private void fillUserSelect(WholeUserSelect wholeUserSelect, String key) {
		// A cleared field is refilled from the saved user selection when that selection has a
		// value for it. A chosen value saves all three current F7 ids, together with the model, as
		// the new user selection, which fillPageWhileModelChange then reads back.
		String selectId = UserSelectUtil.getF7SelectId(this.getView(), key);
		if (selectId == null) {
			//设置默认值
			wholeUserSelect = UserSelectUtils.getWholeUserSelect(this.getView());
			dataChange = true;
			if (wholeUserSelect != null && IDUtils.isNotEmptyLong(wholeUserSelect.getByPropertyName(key))) {
				this.getModel().setValue(key, wholeUserSelect.getByPropertyName(key));
			}

		} else {
			wholeUserSelect.putByPropertyName("year", Convert.toLong(UserSelectUtil.getF7SelectId(this.getView(), "year")));
			wholeUserSelect.putByPropertyName("currency", Convert.toLong(UserSelectUtil.getF7SelectId(this.getView(), "currency")));
			wholeUserSelect.putByPropertyName("version", Convert.toLong(UserSelectUtil.getF7SelectId(this.getView(), "version")));
			saveUserSelect(wholeUserSelect);
		}
	}

	/**
	 * 处理体系属性改变的事件
	 *
	 * @return
	 */
	private boolean propertyChangeModel() {
		// Clearing the model F7 puts back the id held under KEY_MODEL_ID and returns true.
		// Choosing a model caches and saves it and empties year, currency and version, so no
		// values chosen under the previous model stay selected.
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
		dataChange = true;
		if (modelId == null) {
			this.getModel().setValue("model", getPageCache().get(KEY_MODEL_ID));
			return true;
		}
		getPageCache().put(KEY_MODEL_ID, modelId);
		UserSelectUtils.saveUserSelectModelId(this.getView(), Long.parseLong(modelId));
		clearOtherField();
		return false;
	}

	private void clearOtherField() {
		// Clears the three fields inside the model's init mode, in the same way as
		// fillPageWhileModelChange.
		this.getModel().beginInit();
		this.getModel().setValue("year", null);
		this.getModel().setValue("currency", null);
		this.getModel().setValue("version", null);
		this.getModel().endInit();
	}

	/**
	 * When true, propertyChanged skips all handling. This flag is separate from the "datachanged"
	 * page-cache flag managed by dataChange(boolean).
	 */
	private boolean dataChange = false;

	public void saveUserSelect(WholeUserSelect wholeUserselect) {
		// Saves only when a model is selected. The model id is taken from the F7 and replaces any
		// model already in the passed object.
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
		if (StringUtils.isNotEmpty(modelId)) {
			wholeUserselect.setModel(Long.valueOf(modelId));
			UserSelectUtils.saveWholeUserSelect(this.getView(), wholeUserselect);
		}
	}

	@Override
	public Long getModelId() {
		// Reads the model from the F7 rather than the page cache; 0 means none is selected.
		String f7SelectId = UserSelectUtil.getF7SelectId(this.getView(), "model");
		if (f7SelectId == null) {
			return 0L;
		}
		return Long.valueOf(f7SelectId);
	}

	/**
	 * 展开树节点时加载子节点
	 *
	 * @param treeNodeEvent
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// Loads the children of an expanded row. The lock map is fetched again for the key rebuilt
		// from the user selection, and the node is found in the cached tree by the row's member
		// id. Its children are then queried with a parent filter in non-search mode, and the
		// updated tree is cached again. Nothing happens when the cached model id is empty.
		EntityTree treeRoot = (EntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
		String modelId = getPageCache().get(KEY_MODEL_ID);
		DataLockKey dataLockKey = fillPageWhileModelChange(modelId);
		if (dataLockKey != null) {
			Map<String, Set<String>> dataLockData = DataLockService.getInstance().getDataLockData(Long.valueOf(modelId), dataLockKey);
			String entryKey = ((TreeEntryGrid) treeNodeEvent.getSource()).getEntryKey();
			int rowIndex = treeNodeEvent.getRowKey();
			DynamicObject row = getModel().getEntryRowEntity(entryKey, rowIndex);
			long nodeId = row.getLong("id");
			ITreeNode parentNode = LazyTreeUtils.getChildNodeByNodeId(nodeId, treeRoot);

			new LazyTreeContainer(getModel(), getView(), new DataLockLazyTreeHandler(), treeRoot).queryPageTreeNodeChildren(parentNode, rowIndex, dataLockData, modelId, new QFilter("parent", "=", parentNode.getId()), false);
			TreeEntryGrid entryGrid = getView().getControl(entryKey);
			// Reselects the expanded row after its children are inserted.
			entryGrid.selectRows(rowIndex, false);
			getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(treeRoot));
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Clicking a period cell toggles its checkbox through setValue on the model, which leads
		// on to the period spreading handled in propertyChanged. Nothing happens until year,
		// currency and version are chosen.
		DataLockKey dataLockKey = getDataLockKey();
		if (dataLockKey == null) {
			return;
		}
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		String propKey = hyperLinkClickEvent.getFieldName();
		String entryKey = ((EntryGrid) hyperLinkClickEvent.getSource()).getEntryKey();
		DynamicObject clickRow = getModel().getEntryRowEntity(entryKey, rowIndex);
		getModel().setValue(propKey, !clickRow.getBoolean(propKey));
		dataChange(true);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Shared by the year, version and currency F7s. Without a model, the selection is
		// cancelled with a tip.
		long modelId = getModelId();
		if (modelId == 0) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "EbDataPermPlugin_3", "epm-eb-formplugin"));
			beforeF7SelectEvent.setCancel(true);
		}

		// The picker is limited to single selection of leaf members, and the list also gets an
		// isleaf filter.
		LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
		leftTreeF7Parameter.setMultiple(false);
		leftTreeF7Parameter.setOnlyLeaf(true);
		switchLeftTreeF7(beforeF7SelectEvent, 0L, leftTreeF7Parameter);

		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));

		// 确认是否保存数据
		if (isDataChanged() && isFirst()) {
			getPageCache().put("isfirst", "true");
			beforeF7SelectEvent.setCancel(true);
			getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u6539\u53d8\uff0c\u786e\u8ba4\u4fdd\u5b58\u6570\u636e\uff1f", "DynamicReportProcess_1", "epm-eb-formplugin")
					, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("savedata"));
		}

	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Maps each header F7 key to its dimension number; any other key gives an empty string.
		switch (controlKey) {
			case "currency":
				return "Currency";
			case "year":
				return "Year";
			case "version":
				return "Version";
			default:
				return "";
		}
	}

	private boolean isFirst() {
		// True while no save prompt is pending, that is, while there is no "isfirst" entry in the
		// page cache.
		String isfirst = getPageCache().get("isfirst");
		return StringUtils.isEmpty(isfirst);
	}

	private boolean isDataChanged() {
		// Any non-empty "datachanged" entry counts as unsaved edits.
		String datachanged = getPageCache().get("datachanged");
		if (StringUtils.isEmpty(datachanged)) {
			return false;
		}
		return true;
	}

	private void dataChange(boolean dataChange) {
		// Sets or removes the page-cache flag read by isDataChanged. Removing the entry, rather
		// than storing a false value, is what makes the empty test in isDataChanged report no
		// changes.
		if (dataChange) {
			getPageCache().put("datachanged", "true");
		} else {
			getPageCache().remove("datachanged");
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		// Unsaved edits cancel the close and ask to save; the isClose branch of confirmCallBack
		// then closes the form itself.
		if (isDataChanged()) {
			getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u66f4\u6539\uff0c\u786e\u8ba4\u4fdd\u5b58\u5e76\u9000\u51fa\uff1f", "ControlRuleGroupAddPlugin_21", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
			e.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// For "savedata", a Yes answer saves after a permission check, which throws when the user
		// has neither the item permission nor root permission on the model. Unless the check
		// throws, the unsaved flag and the "isfirst" marker are then cleared. A Cancel therefore
		// drops the pending edits from tracking and lets the next F7 open without a prompt.
		String key = messageBoxClosedEvent.getCallBackId();
		if ("savedata".equals(key)) {
			if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				int is = this.checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), "eb_datalocklist", "0=KX5+QVF5+R");
				if (is == 0 && !MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId())) {
					throw new KDBizException(ResManager.loadKDString("\u60a8\u6ca1\u6709\u6570\u636e\u9501\u5b9a\u7684\u4fdd\u5b58\u64cd\u4f5c\u6743\u9650\u3002", "AbstractListPlugin_7", "epm-eb-formplugin"));
				}

				saveData();

			}
			dataChange(false);
			getPageCache().remove("isfirst");
		} else if ("isClose".equals(key)) {
			// For "isClose", a Yes without permission closes without saving and reports the error
			// on the parent view. With permission it saves and then closes. Cancel leaves the form
			// open.
			if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				int is = this.checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), "eb_datalocklist", "0=KX5+QVF5+R");
				if (is == 0 && !MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId())) {
					getView().getParentView().showErrorNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u6570\u636e\u9501\u5b9a\u7684\u4fdd\u5b58\u64cd\u4f5c\u6743\u9650\u3002", "AbstractListPlugin_7", "epm-eb-formplugin"));
					getView().close();
					return;
				}
				saveData();

				dataChange(false);
				getView().close();
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		//点击加载更多
		DynamicObject row = getModel().getEntryRowEntity("entryentity", evt.getRow());
		String number = row.getString("number");
		if ("...loadMore...".equals(number)) {
			EntityTree treeRoot = (EntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
			String modelId = getPageCache().get(KEY_MODEL_ID);
			DataLockKey dataLockKey = fillPageWhileModelChange(modelId);
			Map<String, Set<String>> dataLockData = DataLockService.getInstance().getDataLockData(Long.valueOf(modelId), dataLockKey);
			int rowIndex = evt.getRow();
			long nodeId = row.getLong("id");
			ITreeNode currentNode = LazyTreeUtils.getChildNodeByNodeId(nodeId, treeRoot);
			ITreeNode parentNode = LazyTreeUtils.getChildNodeByNodeId(currentNode.getParentId(), treeRoot);
			parentNode.getChildren().remove(currentNode);
			getModel().deleteEntryRow("entryentity", rowIndex);
			String searchText = getPageCache().get(SEARCH_TEXT_CACHE);
			QFilter qFilter;
			boolean isSearch = false;
			// With no active search, the next page holds more children of the same parent. With a
			// search, the page continues the search query, and the match list is rebuilt so the
			// step buttons also reach the newly loaded rows.
			if (StringUtils.isEmpty(searchText)) {
				qFilter = new QFilter("parent", "=", parentNode.getId());
			} else {
				qFilter = new QFilter("level", "!=", 1).and(new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%"));
				isSearch = true;
			}

			new LazyTreeContainer(getModel(), getView(), new DataLockLazyTreeHandler(), treeRoot).queryPageTreeNodeChildren(parentNode, rowIndex, dataLockData, modelId, qFilter, isSearch);

			TreeEntryGrid entryGrid = getView().getControl("entryentity");
			// Selects the row above the inserted page.
			entryGrid.selectRows(rowIndex - 1, false);
			if (isSearch) {
				List<Long> matchedNodes = LazyTreeUtils.searchMember(treeRoot, searchText, new DataLockLazyTreeHandler());
				SearchInfo searchInfo = new SearchInfo(0, matchedNodes);
				getView().getPageCache().put("searchInfo", SerializationUtils.serializeToBase64(searchInfo));
			}
			getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(treeRoot));
		}
	}
}
