/*
 * Backs a sub-form for editing an examine formula. The user picks members of the main dimension
 * from a member tree or fills dimension text fields that are built at runtime, and the result is
 * written to the parent view. There it lands in its page cache under formulaInfo_cache and in its
 * "examineformultext" custom control. A template catalog tree and a related-template tree open
 * templates as closable tabs, and each tab embeds a dynamic-template or fixed-template preview
 * form in flexpanelap4. Most state lives in page caches: the serialized tab manager, per-field
 * selections, the current formula key and the main dimension number. The fields bizAllDims and
 * notChange are the exceptions. The parent form also drives the page through dealMsg commands, and
 * afterCreateNewData builds the fields and trees before any formula can be shown.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Listens to its three tab containers, three trees, the search buttons and the runtime text
 * fields, and also receives parent commands through dealMsg.
 */
public class ExamineFormulaSettingPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, DynamicPage, TabSelectListener, SubPage, TreeNodeClickListener, Serializable{

	/**
	 * Control keys of the three trees: treeviewap holds the template catalog, treeviewap1 the
	 * related templates and treeviewap2 the members of the main dimension.
	 */
	private static final String TREEVIEWAP = "treeviewap";

	private static final String TREEVIEWAP1 = "treeviewap1";

	private static final String TREEVIEWAP2 = "treeviewap2";
	
	/**
	 * Previous and next buttons for trees 1 and 2; the catalog tree's buttons use the literal keys
	 * "searchbefore" and "searchnext".
	 */
	private static final String SEARCHBEFORE1 = "searchbefore1";

	private static final String SEARCHBEFORE2 = "searchbefore2";

	private static final String SEARCHNEXT1 = "searchnext1";
	
	private static final String SEARCHNEXT2 = "searchnext2";
	
	/**
	 * Page-cache keys handed to TreeSearchUtil; each tree has its own cache, match list, focus and
	 * old-node keys so a search in one tree leaves the others' state untouched.
	 */
	private static final String TREEVIEWAPCACHE = "treeviewapCacheKey";

	private static final String TREEVIEWAPCACHE1 = "treeviewapCacheKey1";

	private static final String TREEVIEWAPCACHE2 = "treeviewapCacheKey2";

	private static final String TREEVIEWAPLIST = "treeviewapList";

	private static final String TREEVIEWAPLIST1 = "treeviewapList1";

	private static final String TREEVIEWAPLIST2 = "treeviewapList2";

	private static final String TREEVIEWAPFOCUS = "treeviewapFocus";

	private static final String TREEVIEWAPFOCUS1 = "treeviewapFocus1";

	private static final String TREEVIEWAPFOCUS2 = "treeviewapFocus2";

	private static final String TREEVIEWAPOLDNODECACHE = "treeviewapOldNodeCache";
	
	private static final String TREEVIEWAPOLDNODECACHE1 = "treeviewapOldNodeCache1";
	
	private static final String TREEVIEWAPOLDNODECACHE2 = "treeviewapOldNodeCache2";
	/**
	 * Template entity, queried by id when a template node is clicked and loaded in full when a
	 * template tab is selected.
	 */
	private static final String TEMPLATEENTITY="eb_templateentity";

	/**
	 * Suffix added to a dataset id to form the id of a dataset grouping node in the account tree;
	 * treeNodeClick ignores clicks on such nodes.
	 */
	private static final String DATASET_NODE_SIGN = "_D";

	/**
	 * Panel into which the dynamic or fixed template preview form is embedded; it is hidden when
	 * no template tab is open.
	 */
	private static final String FLEXPANELAP4 = "flexpanelap4";
	private static final String KEY_MODEL_ID = "KEY_MODEL_ID";	
	private static final String BGTEMPLATE_INFO="bgtemplate_info";
	/**
	 * Both template-model keys share the same parameter name; the dynamic template receives the
	 * raw data string, the fixed template receives the JSON-serialized template model.
	 */
	private static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
	private static final String TEMPLATE_MODEL = "TemplateModel";
	private static final String EB_FIXTEMPPREVIEW_EXAMINE = "eb_fixtemppreview_examine";
	//缓存公式信息
	public static final String formulaInfo_cache = "formulaInfo_cache";
	/**
	 * Dimensions of the current business model, loaded lazily by click, showFormulaDim and
	 * buildDimList whenever the field is still null.
	 */
	private List<Dimension> bizAllDims = null;
	/**
	 * Set by showFormulaDim before it clears and refills the dimension fields, so that
	 * propertyChanged does not treat those programmatic writes as user edits.
	 */
	private boolean notChange;

	/**
	 * 界面初始化 控制维度初始化
	 */
	@Override
	public void initialize() {
		// Dynamic text fields exist only in the stored page description, so on every request the
		// controls are bound again from it; getPage returns null until buildDimList has stored a
		// page.
		super.initialize();
		if (getPage(getView()) != null) {
			getPage(getView()).bindCtrlMapping(getView());
		}
	}

	/**
	 * Wires tab, tree, button and search listeners; the runtime text fields get their click
	 * listener later in onGetControl.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tabap1 = this.getControl("tabap1");
		tabap1.addTabSelectListener(this);

		Tab tabap = this.getControl("tabap");
		tabap.addTabSelectListener(this);
		
		Tab tabap2 = this.getControl("tabap2");
		tabap2.addTabSelectListener(this);

		// All six search navigation buttons go to click(), which maps each to its tree's search
		// parameters.
		this.addClickListeners(new String[] { "searchbefore", "searchnext", "searchbefore1", "searchnext1","searchbefore2", "searchnext2" });
		TreeView tview = this.getControl(TREEVIEWAP);
		tview.addTreeNodeClickListener(this);

		TreeView treeView = this.getControl(TREEVIEWAP1);
		treeView.addTreeNodeClickListener(this);

		TreeView treeView2 = this.getControl(TREEVIEWAP2);
		treeView2.addTreeNodeClickListener(this);
		
		Search search = this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// An empty search shows a tip and leaves the previous search state unchanged.
				if (event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
					return;
				}
				// The text is lower-cased and trimmed before searching the catalog tree, so
				// matching ignores case if TreeSearchUtil compares lower-case names.
				String text = event.getText().toLowerCase().trim();
				TreeSearchUtil.searchMember(text, getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST,TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE));
			}
		});

		Search search1 = this.getControl("searchap1");
		search1.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				if (event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
					return;
				}
				String text = event.getText().toLowerCase().trim();
				// Same search as above but against the related-template tree and its own cache
				// keys.
				TreeSearchUtil.searchMember(text, getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1,TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1));
			}
		});
		
		Search search2 = this.getControl("searchap2");
		search2.addEnterListener(new SearchEnterListener() {
				@Override
				public void search(SearchEnterEvent event) {
					if (event.getText() == null || "".equals(event.getText())) {
						getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
						return;
					}
					String text = event.getText().toLowerCase().trim();
					// Same search against the member tree of the main dimension.
					TreeSearchUtil.searchMember(text, getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2,TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2));
				}
			});
	}

	/**
	 * When the framework asks for a control whose key belongs to a runtime field, the plugin
	 * returns it as a TextEdit with a click listener, so clicking a field leads to click() and
	 * opens the member F7.
	 */
	@Override
    public void onGetControl(OnGetControlArgs e) {
       try {
			super.onGetControl(e);
			if(getPage(this.getView())!=null){
				Element element= getPage(this.getView()).findElementBySign(e.getKey());
				if(element!=null){
					TextEdit textEdit= (TextEdit) element.getControl(this.getView());
					textEdit.addClickListener(this);
					e.setControl(textEdit);
				}
			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
    }

	/**
	 * Client events close template tabs: "closeTab" passes one key, "closeTabs" passes a JSON
	 * array whose items carry an "id".
	 */
	@Override
    public void customEvent(CustomEventArgs e) {
       try {
			super.customEvent(e);
			String actionName = e.getEventName();
			String key = e.getEventArgs();
			switch (actionName){
				case "closeTab":{
					closeTabs(Collections.singleton(key));
					break;
				}
				case "closeTabs":{
					Set<String> keys = new HashSet<>(16);
					// For example '[{"id":"101"},{"id":"102"}]' yields keys 101 and 102; items
					// that are not maps or lack an id are skipped, and a non-array argument closes
					// nothing.
					Object keysObj = JSONUtils.parse(key, Object.class);
					if (keysObj instanceof List) {
						List keyList = (List) keysObj;
						for (Object item : keyList) {
							Object idObj;
							if (item instanceof Map && (idObj = ((Map<?, ?>) item).get("id")) != null) {
								keys.add(String.valueOf(idObj));
							}
						}
					}
					if (keys.size() > 0) {
						closeTabs(keys);
					}
					break;
				}
				default: break;
			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
    }

	/**
	 * Releases the given tabs from the tab manager, then rebuilds the whole tabap1 metadata from
	 * the tabs that remain, so the client shows exactly the manager's contents.
	 */
	public void closeTabs(Set<String> keys){
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // A fresh TabAp is built every time; its page list is filled from the iterator below, not
        // patched.
        TabAp tabap = new TabAp();
        tabap.setKey("tabap1");
        tabap.setName(new LocaleString("tabap1"));
        tabap.setGrow(0);

        // 更新tab 管理器
        TabManager tabManager = this.getTabManager();
        //关闭tab
        keys.forEach(k ->{
            tabManager.releaseTabByKey(k);
        });
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()){
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            tabap.getItems().add(page);
        }

        Map<String,Object> features = tabap.createControl();

        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tabap1", features);

        //更新tab 标记缓存
        String currentTabKey = getPageCache().get("tabKey");
		String activeTabKey = null;
        if(keys.contains(currentTabKey)){
			TabInfo firstTabInfo = tabManager.getFirstTabInfo();
			if (firstTabInfo !=null){
                tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
				activeTabKey = firstTabInfo.getTabKey();
            }
        }
        // The manager is written back to the page cache so the release survives into the next
        // request.
        cacheTabManager(tabManager);

        // Replacing tabap1 metadata drops per-page settings, so every remaining page is marked
        // closable again.
        if (tabManager.getTabCount() > 0){
            //设置选中
            tabManager.iterator().forEachRemaining(tabInfo -> {
                Map<String, Object> closeMap = new HashMap<>(1);
                closeMap.put("closable", true);
                getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
            });
            Tab reporttab = getView().getControl("tabap1");
			if (reporttab != null && activeTabKey != null) {
                reporttab.activeTab(activeTabKey);
            }
        } else {
            // With no tab left, the preview panel is hidden.
            getView().setVisible(false, new String[]{"flexpanelap4"});
            //清空tab 任务勾稽中的选中缓存
            this.clearSelects(keys);
        }

        this.clearSelects(keys);
        // Tells the client to close the tab pages for the given keys.
        getView().executeClientCommand("closeTab", new Object[]{keys});
    }

    /**
     * Removes the closed tab keys, converted to Long ids, from the Long set cached under
     * "totalSelect"; with no cached set an empty set is written back.
     */
    public void clearSelects(Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }

        String totalSelectStr = getPageCache().get("totalSelect");
		Set<Long> processIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelectStr)) {
            processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelectStr);
        }

        if (processIds != null) {
            //去除已关闭的
            processIds.removeAll(IDUtils.toLongs(keys));
            String cache = SerializationUtils.serializeToBase64(processIds);
            getPageCache().put("totalSelect", cache);
        }
    }


	/**
	 * Handles commands sent by the parent form. "isDim" and "isTemplate" switch between the
	 * dimension page and the template page, and "initTemplate" opens the first template.
	 * "mainDimensionChange" takes a dimension number and an apply flag, and "membEdit" shows the
	 * formula whose key is the second parameter.
	 */
	public void dealMsg(CommandParam commandParam) {
		try{
			String operation = commandParam.getOperation();
			switch (operation){
				case "isDim":{
					selectTab("tabpageap1");


					List<Object> param = commandParam.getParam();
					// The first parameter is the main dimension number; storing it in the page
					// cache makes getMainDimensionNumber prefer it over the opening parameter.
					if (CollectionUtils.isNotEmpty(param)) {
						String mainDimension =(String) param.get(0);
						getPageCache().put("mainDimensionNumber", mainDimension);
					}
					getView().setVisible(true, "tabpageap1");
					getView().setVisible(false, "tabpageap");
					break;
				}
				case "isTemplate":{
					selectTab("tabpageap");

					getView().setVisible(true, "tabpageap");
					getView().setVisible(false, "tabpageap1");

					break;
				}
				case "initTemplate":{
					this.initTemplate();
					break;
				}
				case "mainDimensionChange":{
					List<Object> param = commandParam.getParam();

					Boolean isApply = false;
					if (CollectionUtils.isNotEmpty(param)) {
						String mainDimension =(String) param.get(0);
						getPageCache().put("mainDimensionNumber", mainDimension);

						// The second parameter is a Boolean; when it is not true only the template
						// page is shown and the member tree is left as it was.
						isApply = (Boolean) param.get(1);
					}

					if (isApply != null && isApply) {
						// Dimensions listed in View.NoViewDimNums have no view combo, so the combo
						// is hidden and initDimMemberTree looks up the view from the business
						// model instead.
						if (View.NoViewDimNums.contains(this.getMainDimensionNumber())) {
							getView().setVisible(false, "combofield");

						} else {
							getView().setVisible(true, "combofield");
							Dimension dimension = getIModelCacheHelper().getDimension(this.getMainDimensionNumber());
							// The view list must be filled before the member tree, because
							// initDimMemberTree reads the chosen view from combofield.
							initViewList(dimension.getId(), this.getModelId());
						}
						this.initDimMemberTree(this.getMainDimensionNumber());

						selectTab("tabpageap1");

						getView().setVisible(true, "tabpageap1");
						getView().setVisible(false, "tabpageap");
					}else {
						selectTab("tabpageap");

						getView().setVisible(true, "tabpageap");
						getView().setVisible(false, "tabpageap1");
					}

					break;
				}
				case "membEdit":{
					List<Object> param = commandParam.getParam();
					if (CollectionUtils.isNotEmpty(param)) {
						String currentmemberkey =(String) param.get(1);
						// The second parameter is the formula key; if the parent cache has no
						// formula under it, showFormulaDim receives null and does nothing.
						this.showFormulaDim(this.getFormulaInfo().get(currentmemberkey));
					}

					break;
				}
				default:break;
			}

		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}

	}

	/**
	 * Builds the page when the form opens. The dimension fields, catalog tree, view list and
	 * member tree are set up in that order, then the first template is opened. In edit status the
	 * field panel is filled from the formula under currentmemberkey; otherwise the panel is hidden
	 * and openType picks the visible page.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try{
			String mainDimensionNumber = (String)this.getView().getFormShowParameter().getCustomParam("mainDimensionNumber");
			String currentmemberkey = (String)this.getView().getFormShowParameter().getCustomParam("currentmemberkey");
			// Caching the key makes later field edits in handleDimMemberChange update this formula
			// instead of adding a new one.
			if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(currentmemberkey)){
				this.getPageCache().put("currentmemberkey", currentmemberkey);
			}
			Boolean isViewStatus = (Boolean)this.getView().getFormShowParameter().getCustomParam("isViewStatus");
			// The fields must exist before showFormulaDim writes into them.
			this.buildDimList();
			this.initTree(null);
			Dimension dimension = this.getIModelCacheHelper().getDimension(mainDimensionNumber);
			if (View.NoViewDimNums.contains(dimension.getNumber())) {
				getView().setVisible(false, "combofield");

			} else {
				getView().setVisible(true, "combofield");
				this.initViewList(dimension.getId(), getModelId());
			}
			//初始化维度树
			this.initDimMemberTree(mainDimensionNumber);
			this.initTemplate();
			if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
				this.showFormulaDim(this.getFormulaInfo().get(currentmemberkey));
				// In view status the field panel is shown but disabled, so its values cannot be
				// edited.
				if(isViewStatus){
					getView().setEnable(false,"flexpanelap6");
				}
				getView().setVisible(true, "flexpanelap6");
				Tab tab = this.getControl("tabap2");
				String tab2ActivityKey = (String) this.getPageCache().get("tab2_activity_key");
				if("tabpageap1".equals(tab2ActivityKey)){
					tab.selectTab("tabpageap1");
				}
				tab.activeTab("tabpageap1");
				getView().setVisible(false, "tabpageap");

			}else{
				String openType = (String)this.getView().getFormShowParameter().getCustomParam("openType");
				getView().setVisible(false, "flexpanelap6");
				Tab tab = this.getControl("tabap2");
				String tab2ActivityKey = (String) this.getPageCache().get("tab2_activity_key");
				if("tabpageap1".equals(tab2ActivityKey)){
					tab.selectTab("tabpageap1");
				}else if("tabpageap".equals(tab2ActivityKey)){
					tab.selectTab("tabpageap");

				}
				// An openType of "isDim" opens on the member page; any other value, including
				// none, opens on the template page.
				if ("isDim".equals(openType)) {
					tab.activeTab("tabpageap1");
					getView().setVisible(false, "tabpageap");
				}else {
					tab.activeTab("tabpageap");
					getView().setVisible(false, "tabpageap1");
				}

			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}

	}

	/**
	 * Activates a page of tabap2; the extra selectTab call is made only when the remembered
	 * "tab2_activity_key" is the dimension page.
	 */
	private void selectTab(String tabKey) {
		Tab tab = this.getControl("tabap2");
		String tab2ActivityKey = (String) this.getPageCache().get("tab2_activity_key");

		if("tabpageap1".equals(tab2ActivityKey)){
			tab.selectTab(tabKey);
		}
		tab.activeTab(tabKey);
	}

	/**
	 * Search buttons move to the previous or next match in their tree. Any other clicked control
	 * is taken as a runtime dimension field and opens a single-select member F7 for that field's
	 * dimension, with the field key as callback action id.
	 */
	@Override
	public void click(EventObject evt) {
		try{
			String key = ((Control)evt.getSource()).getKey();
			if (key.equals("searchbefore")) {
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST,TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
			} else if(key.equals("searchnext")) {
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST,TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
			}else if(key.equals("searchbefore1")){
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1,TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1, TreeSearchUtil.SearchBtnStatus.LEFT));
			}else if(key.equals("searchnext1")){
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1,TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1, TreeSearchUtil.SearchBtnStatus.RIGHT));
			}else if(key.equals("searchbefore2")){
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2,TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2, TreeSearchUtil.SearchBtnStatus.LEFT));

			}else if(key.equals("searchnext2")){
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2,TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2, TreeSearchUtil.SearchBtnStatus.RIGHT));
			}
			else{
				if(this.bizAllDims == null){
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
					this.bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
				}

				String dimKey = getCurrentDimNumber(key);

				Set<Long> selectIds = Sets.newLinkedHashSet();
				// Earlier choices for this field are cached as a JSON list of maps with "id",
				// "number" and "name"; their ids preselect members in the F7.
				String oldValueStr = (String)this.getPageCache().get(key);
				if(kd.bos.util.StringUtils.isNotEmpty(oldValueStr)){
					try{
						List<Map<String,Object>> oldList = SerializationUtils.fromJsonString(oldValueStr, List.class);
						if(oldList!=null && !oldList.isEmpty()){
							for(Map<String,Object> oldEntry : oldList){
								selectIds.add(IDUtils.toLong(oldEntry.get("id")));
							}
						}
					}catch ( Exception e ){
					}
				}

				this.openSingleViewpointF7(this.getModelId(),dimKey,selectIds,new CloseCallBack(this,key));
			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 打开单视角F7
	 *
	 * @param modelid
	 * @param dimKey
	 * @param oldValues
	 * @param closeCallBack
	 */
	public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, CloseCallBack closeCallBack) {
		// Opens a single-select member F7 and returns without opening when the model id or
		// callback is null. Variables are shown except for Account and Metric, whose root cannot
		// be chosen either. The F7 returns full DynamicObjectCollection rows, which is the type
		// closedCallBack casts the return data to.
		if (modelid == null || closeCallBack == null) {
			return;
		}

		Long businessModelId = this.getBizModelId();
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimKey));
		f7Param.setHideDecompose(false);
		//上文中声明的业务模型id
		if (IDUtils.isNotNull(businessModelId)) {
			f7Param.setBusModelId(businessModelId);
		}
		//如果是指标维,排除枚举类型的数据
		if (SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
			// Metric members whose data type is the enum index are filtered out of the F7.
			List<String> notNumber = Collections.singletonList(MetricDataTypeEnum.ENUM.getIndex());
			f7Param.addCustomFilter(new QFilter("datatype", "not in", notNumber));
		}

		if ("Account".equals(dimKey) || SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
			f7Param.setCanSelectRoot(false);
			f7Param.setShowVariable(false);
		} else {
			f7Param.setShowVariable(true);
		}
		//构造初始选择成员数据
		f7Param.setSelectIds(oldValues);
		//返回值类型为动态实体列表
		f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
		f7Param.setReturnAllData(true);
		//是否校验权限
		f7Param.setVerifyPermission(true);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
	}

	/**
	 * A click in the member tree adds that member as a new formula through
	 * newDealFormulaMembBackInfo. A click in either template tree loads the template with the
	 * node's id and opens it as a tab.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		try{
			TreeNodeClickListener.super.treeNodeClick(evt);
			String key= ((Control)evt.getSource()).getKey();
			if ("treeviewap2".equals(key)) {
				String nodeId= evt.getNodeId().toString();
				// Blank ids and dataset grouping nodes (ending in "_D") are not members and are
				// ignored.
				if (org.apache.commons.lang.StringUtils.isBlank(nodeId) || nodeId.endsWith(DATASET_NODE_SIGN)) {
					return;
				}
				DynamicInfoCollection	membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]), new String[]{"id", "number", "name", "dimNum","viewNum","viewName"});
				Long viewId = null;
				IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
				// The view id is taken from the combo only for dimensions that have views;
				// otherwise it stays null.
				if (!View.NoViewDimNums.contains(this.getMainDimensionNumber())) {
					viewId = IDUtils.toLong(this.getModel().getValue("combofield"));
				}
				Member member = modelCacheHelper.getMember(this.getMainDimensionNumber(), IDUtils.toLong(viewId), IDUtils.toLong(evt.getNodeId()));
				if (member != null) {
					View view = modelCacheHelper.getDimension(this.getMainDimensionNumber()).getView(viewId);
					String viewNumber = view == null ? "" : view.getNumber();
					String viewName = view == null ? "" : view.getName();
					membInfo.addInfo(new Object[]{member.getId(), member.getNumber(), member.getName(),member.getDimension().getNumber(),viewNumber,viewName});
					// An Account member also fixes the formula's dataset and account id, which
					// showFormulaDim later uses to choose the visible fields.
					if (SysDimensionEnum.Account.getNumber().equals(member.getDimension().getNumber())) {
						membInfo.setDatasetId(member.getDatasetId());
						membInfo.setAccountId(member.getId());
					}
				}

				newDealFormulaMembBackInfo(membInfo,"add");
			}else{
				String nodeId= evt.getNodeId().toString();
				DynamicObject dynamicObject =  QueryServiceHelper.queryOne(TEMPLATEENTITY, "id,name,templatetype", new QFilter("id","=",Long.valueOf(nodeId)).toArray());
				// handleTabs ignores a null row, as happens when no template has the clicked id.
				this.handleTabs(dynamicObject);
			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * A change of the view combo rebuilds the member tree for that view. Changes of other fields
	 * go to handleDimMemberChange unless showFormulaDim has set notChange.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try{
			super.propertyChanged(e);
			String propKey = e.getProperty().getName();
			if("combofield".equals(propKey)){
				this.initDimMemberTree(this.getMainDimensionNumber());
			}else{
				if(notChange)
					return;
				this.handleDimMemberChange(propKey);
			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Applies a user edit of one dimension field to the current formula, or to a new one when no
	 * formula key is cached. The cached selection of that field supplies the member, and only its
	 * first entry is used. The result goes back through newDealFormulaMembBackInfo as
	 * "formulaEdit" or "add".
	 */
	private void handleDimMemberChange(String propKey) {
		//通过控件id关联维度
		List<DimensionItem> dimensionList = this.getAllDims(null, this.getBizModelId());
		// The field key is matched against the keys of all business-model dimensions; no match
		// means the field is not a dimension field and nothing happens.
		dimensionList = dimensionList.stream().filter(x->getControlKey(x.getMemberModel(),x.getSeq()).equals(propKey)).collect(Collectors.toList());
		if(dimensionList!=null && dimensionList.size()>0){
			String dimNum = dimensionList.get(0).getNumber();
			String infoString = (String)this.getPageCache().get(propKey);
			// Without a cached selection, for example when the field was never filled through the
			// F7, the edit is ignored.
			if(kd.epm.eb.common.utils.StringUtils.isEmpty(infoString))
				return;
			//本次设置的值
			String value = (String)this.getModel().getValue(propKey);

			List<Map<String,Object>> list = SerializationUtils.fromJsonString(infoString,List.class);
			Map<String,Object> map = list.get(0);

			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

			String currentmemberkey = (String)this.getPageCache().get("currentmemberkey");
			String optionType = "add";
			DynamicInfoCollection formulaInfo = null;
			ExamineFormulaInfo examineFormulaInfo = null;
			if(!org.apache.commons.lang.StringUtils.isEmpty(currentmemberkey)){
				examineFormulaInfo = this.getFormulaInfo().get(currentmemberkey);
				if(examineFormulaInfo!=null)
					formulaInfo = examineFormulaInfo.getDynamicInfoCollection();
				optionType = "formulaEdit";
			}
			if(formulaInfo==null){
				formulaInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineMemberEditPlugin_0", "epm-eb-formplugin", new Object[0]), new String[]{"id", "number", "name", "dimNum","templateId","templateName"});
			}
			DynamicInfoCollection.InfoObject infoObject = formulaInfo.getInfoByOneProp("dimNum", dimensionList.get(0).getNumber());

			//判断是否为清空操作
			if(kd.epm.eb.common.utils.StringUtils.isEmpty(value)){
				if(infoObject!=null){
					if(SysDimensionEnum.Account.getNumber().equals(dimNum)){
						formulaInfo.setAccountId(0L);
						formulaInfo.setDatasetId(0L);
					}
					formulaInfo.removeInfoByOneProp("dimNum",dimensionList.get(0).getNumber());
				}
			}else{
				// A dimension already in the formula has its id, number and name replaced, so each
				// dimension keeps at most one entry.
				if(infoObject == null){
					formulaInfo.addInfo(new Object[]{map.get("id"),map.get("number"),map.get("name"),dimNum});
				}else{
					infoObject.setValueByPropName("id",Long.parseLong(map.get("id").toString()));
					infoObject.setValueByPropName("number",map.get("number").toString());
					infoObject.setValueByPropName("name",map.get("name").toString());
				}
				if(SysDimensionEnum.Account.getNumber().equals(dimNum)){
					// The account is looked up by number; when it is not found a tip is shown and
					// the formula is left unsaved.
					Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, map.get("number").toString());
					if(account==null){
						this.getView().showTipNotification(ResManager.loadKDString("请先选择“科目”。","ExamineMemberEditPlugin_2",
								"epm-eb-formplugin",new Object[0]));
						return;
									} else{
						formulaInfo.setAccountId(account.getId());
						formulaInfo.setDatasetId(account.getDatasetId());
					}
				}
			}
			// An Account change re-shows the fields, since the visible dimensions depend on the
			// account's dataset.
			if(SysDimensionEnum.Account.getNumber().equals(dimNum)){
				this.showFormulaDim(examineFormulaInfo);
			}
			this.newDealFormulaMembBackInfo(formulaInfo,optionType);
		}
	}

	/**
	 * Runtime dimension fields have keys starting with "cus_item_"; keys ending in "_id" are
	 * excluded. For example "cus_item_x3" is true, "cus_item_x3_id" is false and null is false.
	 */
	static boolean isCustomItem(String controlKey){
		if(controlKey==null)
			return false;
		return controlKey.startsWith("cus_item_") && !controlKey.endsWith("_id");
	}

	/**
	 * Fills every dimension field from a formula. Only dimensions of the formula's dataset stay
	 * visible, and with dataset id 0 getAllDims falls back to all model dimensions. Each field's
	 * entries are cached as a JSON list under its key and shown as comma-joined names. Errors are
	 * logged as warnings and swallowed, so a faulty formula leaves the panel partly filled.
	 */
	private void showFormulaDim(ExamineFormulaInfo examineFormulaInfo){
		try{
			//设置公式信息
			if(examineFormulaInfo == null)
				return;
			long datasetId = examineFormulaInfo.getDynamicInfoCollection().getDatasetId();
			Set<String> dataSetDims = this.getAllDims(datasetId,null).stream().map(x-> x.getNumber()).collect(Collectors.toSet());
			if(this.bizAllDims == null){
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
				this.bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
			}
			this.getView().setVisible(true, "flexpanelap6");
			// Set before setValue below, because each setValue fires propertyChanged, which would
			// otherwise write the values back into the formula.
			notChange = true;
			for(Dimension dimension : this.bizAllDims){
				String controlKey = getControlKey(dimension);
				// Each field is cleared first so dimensions absent from the formula do not keep
				// values from a previously shown formula.
				this.getModel().setValue(controlKey,null);
				if (dataSetDims.contains(dimension.getNumber())) {
					this.getView().setVisible(true, controlKey);
				}else{
					this.getView().setVisible(false, controlKey);
				}
				if(examineFormulaInfo != null && examineFormulaInfo.getDynamicInfoCollection()!=null
						&& !examineFormulaInfo.getDynamicInfoCollection().isEmpty()){
					List<Map<String, Object>> list = new ArrayList<>(examineFormulaInfo.getDynamicInfoCollection().getValues().size());
					StringBuilder sb = new StringBuilder();
					for(DynamicInfoCollection.InfoObject infoObject : examineFormulaInfo.getDynamicInfoCollection().getValues()){
						if(dimension.getNumber().equals(infoObject.getValueByPropName("dimNum").toString())){
							HashMap<String, Object> map = new HashMap<>(16);
							map.put("id", infoObject.getValueByPropName("id").toString());
							if(infoObject.getValueByPropName("number")!=null)
								map.put("number", infoObject.getValueByPropName("number").toString());
							if(infoObject.getValueByPropName("name")!=null){
								map.put("name", infoObject.getValueByPropName("name").toString());
								// Names are joined with commas; for names "A" and "B" the builder
								// holds "A,B," and the trailing comma is cut before setting the
								// field.
								sb.append(infoObject.getValueByPropName("name").toString()).append(",");
							}

							list.add(map);
						}
					}
					this.getPageCache().put(controlKey, SerializationUtils.toJsonString(list));
					this.getPageCache().put(controlKey, SerializationUtils.toJsonString(list));
					if(org.apache.commons.lang.StringUtils.isNotEmpty(sb.toString())) {
						this.getModel().setValue(controlKey, sb.substring(0, sb.length() - 1));
					}
					// The formula name field is refilled once per dimension with the same text.
					this.getModel().setValue("formulaname",this.getFormulaName(examineFormulaInfo));
				}
			}
			this.getView().updateView("flexpanelap6");
		}catch (Exception e) {
			log.warn(">>>>>examienFormulaError:", e);
		}
	}

	/**
	 * Builds "template|dimension|member|member", for example "T1|Entity|Org A" for template T1 and
	 * one Entity member "Org A". Only members of the main dimension are added, and the last '|' is
	 * cut off. When the main dimension is unknown the text is returned early, ending in '|' if a
	 * template name was added.
	 */
	private String getFormulaName(ExamineFormulaInfo examineFormulaInfo){
		StringBuilder showVal = new StringBuilder();
		if(examineFormulaInfo.getTemplateName()!=null)
			showVal.append(examineFormulaInfo.getTemplateName()).append('|');
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(this.getMainDimensionNumber());
		if (dimension == null) {
			return showVal.toString();
		}
		showVal.append(dimension.getName()).append('|');

		for(DynamicInfoCollection.InfoObject info : examineFormulaInfo.getDynamicInfoCollection().getValues()){
			//只构造筛选出来主维度值
			if (this.getMainDimensionNumber().equals(info.getValueByPropName("dimNum"))) {
				showVal.append((String) info.getValueByPropName("name"));
				showVal.append('|');
			}
		}
		return showVal.substring(0,showVal.length()-1);
	}

	/**
	 * Dimensions are taken from the dataset when its id is set and non-zero, else from the
	 * business model when set and non-zero, else from the whole model. Each is wrapped as a
	 * DimensionItem whose panel key is "flexpanelap13".
	 */
	private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel) {

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

		List<Dimension> dimensionList;
		if(dataSetId!=null && dataSetId!=0L)
			dimensionList = modelCacheHelper.getDimensionList(dataSetId);
		else if(bizModel!=null && bizModel!=0L)
			dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
		else
			dimensionList = modelCacheHelper.getDimensionList();

		List<DimensionItem> dimensionItems = dimensionList.stream().map(d -> new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(),"flexpanelap13")).collect(Collectors.toList());
		return dimensionItems;
	}

	/**
	 * Turns a formula's members into display text and stores the formula. The dimension comes from
	 * the parent's "maindimension" value, whose part before the first '-' is the dimension id. A
	 * "formulaEdit" rewrites the text of the formula under currentmemberkey; any other key creates
	 * a new formula keyed "formult" plus the current milliseconds.
	 */
	private void newDealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo,String backKey){

		String showType = (String)this.getView().getParentView().getPageCache().get("showType");
		// The parent's showType chooses the label: "1" or unset shows names, "2" shows numbers,
		// any other value shows "name:number".
		showType = kd.epm.eb.common.utils.StringUtils.isEmpty(showType)? "1" :showType;
		StringBuilder showVal = new StringBuilder();
		Object maindimension = this.getView().getParentView().getModel().getValue("maindimension");
		if (maindimension == null) {
			// Without a main dimension on the parent nothing is stored.
			this.getView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		String[] split = maindimension.toString().split("-");
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));
		if("1".equals(showType)) {
			showVal.append(dimension.getName());
		}else if("2".equals(showType)) {
			showVal.append(dimension.getNumber());
		}else {
			showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
		}
		showVal.append('|');

		for(DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()){
			//只构造筛选出来主维度值
			if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
				continue;
			}
			if("1".equals(showType)) {
				showVal.append((String) info.getValueByPropName("name"));
			}else if("2".equals(showType)) {
				showVal.append((String) info.getValueByPropName("number"));

			}else {
				showVal.append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
			}
			showVal.append('|');
			break;
		}
		if(!(showVal.length() == 0)) {
			CustomControl customControl = this.getView().getParentView().getControl("examineformultext");
			//生成唯一标识
			String memberKey = "formult" + System.currentTimeMillis();
			//缓存
			Map<String, ExamineFormulaInfo> formultInfo = this.getFormulaInfo();
			String newShowVal = showVal.substring(0, showVal.length() - 1);
			if (backKey.equals("formulaEdit")) {
				memberKey = (String) this.getPageCache().get("currentmemberkey");
				JSONObject data = new JSONObject();
				data.put("operate", "updateText");
				// The update payload is built by hand as {"key","text"}, so a key or text
				// containing a double quote would not form valid JSON.
				StringBuilder sb = new StringBuilder();
				sb.append("{\"");
				sb.append(memberKey);
				sb.append("\",\"");
				sb.append(newShowVal);
				sb.append("\"}");
				data.put("data", sb.toString());
				customControl.setData(data);
			} else {
				customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
			}
			//设置页面关键字
			this.getPageCache().put("currentmemberkey", memberKey);
			// Pushes the custom control data set above to the parent view.
			this.getView().sendFormAction(this.getView().getParentView());
			//缓存公式,如果已经存在则替换
			formulaMemberInfo.setName(newShowVal);
			// A formula already under this key keeps its other settings; only its member
			// collection is replaced.
			ExamineFormulaInfo examineFormulaInfo = formultInfo.get(memberKey);
			if (examineFormulaInfo == null) {
				examineFormulaInfo = new ExamineFormulaInfo();
			}
			examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
			formultInfo.put(memberKey, examineFormulaInfo);
			// getFormulaInfo returns a deserialized copy, so the changed map must be written back
			// to the parent cache to take effect.
			this.updataFormulaInfoCache(formultInfo);
			//更新父页面状态
			this.getView().getParentView().getPageCache().put("datachange", "true");
			this.showFormulaDim(examineFormulaInfo);
			this.getView().setVisible(true, "flexpanelap6");
		}else{
			throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "EbExamineEditPlugin_18", "epm-eb-formplugin",new Object[0]));
		}
	}

	/**
	 * A null map removes the parent's cache entry; otherwise the map is stored Base64-serialized.
	 */
	private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
		if (info == null) {
			this.getView().getParentView().getPageCache().remove(formulaInfo_cache);
		} else {
			this.getView().getParentView().getPageCache().put(formulaInfo_cache, SerializationUtils.serializeToBase64(info));
		}
	}

	/**
	 * A number set through dealMsg in the page cache overrides the "mainDimensionNumber" opening
	 * parameter.
	 */
	private String getMainDimensionNumber(){
		String mainDimensionNumber = (String) this.getPageCache().get("mainDimensionNumber");
		if (kd.epm.eb.common.utils.StringUtils.isEmpty(mainDimensionNumber)) {
			mainDimensionNumber = (String) this.getView().getFormShowParameter().getCustomParam("mainDimensionNumber");
		}
		return mainDimensionNumber;
	}

	/**
	 * Opens the first template chosen on the parent form, or hides the preview panel when the
	 * parent has none.
	 */
	private void initTemplate(){

		MulBasedataDynamicObjectCollection ebtemplates= (MulBasedataDynamicObjectCollection)this.getView().getParentView().getModel().getValue("ebtemplates");
		if(ebtemplates!=null && ebtemplates.size()>0){
			this.handleTabs(ebtemplates.get(0).getDynamicObject("fbasedataid"));
		}else{
			this.getView().setVisible(false, "flexpanelap4");
		}
	}

	/**
	 * Adds the template as a tab unless a tab with its id is already open, then rebuilds tabap1
	 * from all open tabs and makes it the selected tab. Its template type is cached for later use.
	 * Finally it shows the related-template page of the template tab container.
	 */
	private void handleTabs(DynamicObject template) {
		if (template == null) {
			return;
		}
		List<TabInfo> tabInfos = new ArrayList<>(16);

		String tabName = template.getString("name");
		this.getPageCache().put("templatetype", template.getString("templatetype"));
		// The template id serves as tab key, which lets tabSelected load the template again from
		// that key.
		TabInfo tabInfo = new TabInfo(template.getString("id"), tabName);
		tabInfo.putUserObject("templateObj", template);
		tabInfos.add(tabInfo);

		if (tabInfos.isEmpty()) {
			return;
		}

		TabAp tabap = new TabAp();
		tabap.setKey("tabap1");
		tabap.setName(new LocaleString("tabap1"));
		tabap.setGrow(0);
		TabManager tabManager = this.getTabManager();
		String tabKey = null;
		for (TabInfo t : tabInfos) {
			tabKey = t.getTabKey();
			TabInfo tabInfo1 = tabManager.searchTab(tabKey);
			//如果在打开中存在则忽略
			if (tabInfo1 != null) {
				continue;
			}

			tabManager.addTabInfo(t);
		}

		List<String> keys = new ArrayList<>(16);
		//创建tab
		Iterator<TabInfo> it = tabManager.iterator();
		while (it.hasNext()) {
			TabInfo tab = it.next();
			TabPageAp page = new TabPageAp();

			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}

		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("tabap1", features);
		Map<String, Object> closeMap = new HashMap<>(1);
		closeMap.put("closable", true);
		// Every tab page is marked closable after the metadata rebuild.
		keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
		//缓存打开的tabKey
		this.getPageCache().put("tabKey",tabKey);
		tabManager.setSelectTabInfo(tabKey);
		this.cacheTabManager(tabManager);


		//已激活的tab直接加载模板，否则激活tab
		Tab reporttab = this.getView().getControl("tabap1");
		if(reporttab != null){

			String tab1_lastActiveTab = (String)this.getPageCache().get("tab1_lastActiveTab");
			// When this tab was already the last active one, the template is loaded directly
			// through tabSelected; otherwise the tab is activated.
			if(StringUtil.equals(tabKey,tab1_lastActiveTab)) {
				TabSelectEvent event = new TabSelectEvent(reporttab, tabKey);
				this.tabSelected(event);
			}else {
				reporttab.activeTab(tabKey);
			}
		}


		Tab tempTab = this.getControl("tabap");
		String tab_activity_key = (String) this.getPageCache().get("tab_activity_key");
		// The related-template tree is rebuilt only if that page was already the active one;
		// tabSelected builds it on later selection.
		if("relatetemplate".equals(tab_activity_key)){
			this.initRelationTempateTree();
		}
		tempTab.selectTab("relatetemplate");
		tempTab.activeTab("relatetemplate");

	}

	/**
	 * The tab manager is kept byte-serialized in the page cache; every change must be followed by
	 * this call to persist.
	 */
	public void cacheTabManager(TabManager tabManager) {
		this.getPageCache().put("tabManager", ObjectSerialUtil.toByteSerialized(tabManager));

	}

	/**
	 * Returns the cached tab manager, or a new empty one when nothing is cached or it cannot be
	 * restored.
	 */
	public TabManager getTabManager() {
		TabManager tabManager = null;
		String tabManagerStr = this.getPageCache().get("tabManager");
		if (StringUtils.isNotEmpty(tabManagerStr)) {
			tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(tabManagerStr);
		}

		if (tabManager == null) {
			tabManager = new TabManager();
		}

		return tabManager;
	}

	/**
	 * Rebuilds the member tree of the given dimension for the chosen view. Account members are
	 * grouped under their datasets; any other dimension gets one subtree from its root member. The
	 * tree is cached for search with its search state cleared, and the label shows the dimension's
	 * name.
	 */
	private void initDimMemberTree(String mainDimensionNumber){
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		TreeNode rootNode = new TreeNode(null, "", "root");
		Dimension dimension = modelCacheHelper.getDimension(mainDimensionNumber);

		Long viewId;
		// Dimensions without a view combo take their view from the business model's settings;
		// others use the combo's current value.
		if (View.NoViewDimNums.contains(mainDimensionNumber)) {
			viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(this.getBizModelId(), dimension.getNumber());
		} else {
			String combofield = (String) this.getModel().getValue("combofield");
			viewId = IDUtils.toLong(combofield);
		}

		Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);

		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			this.buildAccountTree(rootNode, this.getBizModelId(), rootMember);
		} else {
			TreeNode treeNode = this.buildTreeNode(rootMember, rootNode.getId());
			rootNode.addChild(treeNode);
		}
		rootNode.setIsOpened(true);
					// All old nodes are removed so the tree reflects only the current dimension
					// and view.
					TreeView accountTree = (TreeView) this.getControl("treeviewap2");

		accountTree.deleteAllNodes();

		// For the audit trail dimension the "BudgetOccupation" child of the root is filtered out
		// of the tree, if present.
		LambdaUtils.run(() -> {
			//是审计跟踪表维度,则过滤预算占用节点
			if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
				return;
			}

			List<Member> childrenMemberList = rootMember.getChildren();
			if (org.apache.commons.collections4.CollectionUtils.isEmpty(childrenMemberList)) {
				return;
			}

			Member budgetOccupationMember = childrenMemberList.stream()
					.filter(item -> "BudgetOccupation".equals(item.getNumber())).findFirst().orElse(null);
			if (budgetOccupationMember == null) {
				return;
			}

			Set<String> filterIdStringSet = new LinkedHashSet<>(16);
			filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
			TreeNodeUtils.filter(rootNode, filterIdStringSet);
		});

		// The nodes below the root are marked open after the root has been added.
		accountTree.addNode(rootNode);
		List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
		if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
			for (TreeNode treeNode : childrenTreeNodeList) {
				treeNode.setIsOpened(true);
			}
		}
		// The search cache is refreshed and old search matches cleared, so previous and next move
		// through the new tree only.
		F7TreeUtils.cacheTreeNodeData(this.getPageCache(), TREEVIEWAPCACHE2, rootNode);
		//清除搜索的Page缓存
		TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2,TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2));
		// A second copy of the tree is cached under "treeviewap2_cache".
		this.getOrCacheTreeNode(TREEVIEWAP2, rootNode);

		Label label = (Label) this.getControl("labelap");
		label.setText(dimension.getName());

	}

	/**
	 * Fills the view combo with the main dimension's views. When the business model's view group
	 * returns a list, views outside it are skipped; a null list admits all views. The view with
	 * source "1" is chosen, else the first one, and with no views the combo is left unset.
	 */
	private void initViewList(Long maindimensionidLong, Long modelId) {

		List<Long> views = (List<Long>)getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModelId(), getMainDimensionNumber());

		DynamicObjectCollection dynamicObjects = ViewGroupManager.getInstance().getViewByDimensionId(modelId, maindimensionidLong);
		List<ComboItem> comboItemList = new ArrayList<>(16);
		ComboItem maindimensionComboItem = null;
		for (DynamicObject dynamicObject : dynamicObjects) {

			if (views != null && !views.contains(dynamicObject.getLong("id"))) {
				continue;
			}

			ComboItem comboItem = new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id"));
			comboItemList.add(comboItem);
			if ("1".equals(dynamicObject.getString("source"))) {
				maindimensionComboItem = comboItem;
			}
		}
					ComboEdit comboEdit = (ComboEdit) this.getControl("combofield");
		comboEdit.setComboItems(comboItemList);
		if (maindimensionComboItem != null) {
			this.getModel().setValue("combofield", maindimensionComboItem.getValue());
		} else
			if (comboItemList.size() > 0) {
				this.getModel().setValue("combofield", comboItemList.get(0).getValue());
			}
	}

	/**
	 * With a null node this reads the tree cached under the key plus "_cache"; with a node it
	 * caches it and returns null.
	 */
	private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
		String cacheKey = treeKeyString + "_cache";
		if (treeNode == null) {
			return F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), cacheKey);
		}
		F7TreeUtils.cacheTreeNodeData(this.getPageCache(), cacheKey, treeNode);

		return null;
	}

	/**
	 * 构造科目结点树
	 * @param rootTreeNode
	 * @param bizModelIdLong
	 * @param rootAccountMember
	 */
	private void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
		//科目数据集和科目成员对应关系
		Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
		// 数据集中成员最小的顺序号
		Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
		// Adds one node per dataset of the business model under the account root, holding that
		// dataset's accounts. Only direct children of the root are grouped, and datasets are
		// ordered by their smallest member sequence. For example dataset A with accounts of seq 5
		// and 2 (minimum 2) comes before dataset B with seq 3. With no business model nothing is
		// grouped.
		if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
			//业务模型下所有的数据集对应的ID
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);

			for (Member member : rootAccountMember.getChildrenNotWithCosmic()) {
				if (!dataSetIdLongList.contains(member.getDatasetId())) {
					continue;
				}
				//按照数据集归类成员
				dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);

				//更新数据集中成员最小序号
				Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
				// Keeps the minimum; a member whose seq is not smaller than the stored one leaves
				// it unchanged.
				if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
					continue;
				}
				dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
			}
		}



		String selectFieldArrayString = "id,name,number";
		DataSet dataSet = QueryServiceHelper.queryDataSet("getdataset", "eb_dataset", selectFieldArrayString,
				new QFilter("id", "in", dataSetMemberMap.keySet()).toArray(), null);
		try {
			Map<String, Map<String, Object>> columnMap = DbUtils.getColumnMap(dataSet, selectFieldArrayString, "id");
			// If none of the datasets is found no dataset nodes are added, and the tree shows only
			// its root.
			if (MapUtils.isEmpty(columnMap)) {
				return;
			}


			//按照数据集中成员顺序号从小到大排序
			List<Long> dataSetIdLongList = dataSetIdMinMemberSeqMap.entrySet().stream()
					.sorted(Map.Entry.comparingByValue())
					.map(Map.Entry::getKey).collect(Collectors.toList());
			// In the new form style every dataset node is labelled with the Account number and
			// Chinese name instead of the dataset's own name.
			String rootNodeText = this.isNewEbForm() ? SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName() : null;
			for (Long dataSetIdLong : dataSetIdLongList) {
				Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
				//数据集子节点
				TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), dataSetIdLong + DATASET_NODE_SIGN,
						rootNodeText == null?ObjUtils.getString(map.get("name")) :  rootNodeText);
				dataSetTreeNode.setIsOpened(true);
				rootTreeNode.addChild(dataSetTreeNode);

				//科目成员子节点
				List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
				if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
					continue;
				}
				// Accounts within a dataset are sorted by sequence before being added as subtrees.
				memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
				for (Member member : memberList) {
					dataSetTreeNode.addChild(this.buildTreeNode(member, dataSetIdLong.toString()));
				}

			}

		} finally {
			// The query result is closed even when building the tree fails.
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * Builds the subtree of a member recursively, labelled "number name", with children sorted by
	 * sequence; the depth follows the member hierarchy.
	 */
	private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
		TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()), parentMember.getNumber() + " " + parentMember.getName());

		List<Member> memberList = parentMember.getChildrenNotWithCosmic();
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
			return treeNode;
		}
		memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
		for (Member member : memberList) {
			treeNode.addChild(this.buildTreeNode(member, treeNode.getId()));
		}
		return treeNode;
	}

	/**
	 * 构造维度成员字段面板
	 */
	public void buildDimList() {
		// Creates one text field per business-model dimension in flexpanelap6 and stores the page,
		// so that initialize and onGetControl can resolve the fields on later requests. Each field
		// carries the dimension's id, number and name as user objects; getCurrentDimNumber reads
		// the "number".
		if(this.bizAllDims == null){
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			this.bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
		}


		Page page = new Page();
		Area area = new Area("flexpanelap6");
		Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("10px");
		mg.setBottom("0");
		mg.setRight("20px");
		mg.setLeft("5px");
		sl.setMargin(mg);
		for (Dimension info : this.bizAllDims) {

			String number = info.getNumber();
			String name = info.getName();
			Long id = info.getId();
			String membermodel = info.getMemberModel();
			TextEditElement f7 = new TextEditElement(name, getControlKey(info), membermodel);
			f7.setDbIgnore(true);
			f7.addUserObject("id", id);
			f7.addUserObject("number", number);
			f7.addUserObject("displayName" ,number);
			f7.addUserObject("name" ,name);
			f7.setLabelDirection("v");
			f7.setMustInput(false);
			f7.setWidth(new LocaleString("215px"));
			f7.setStyle(sl);
			f7.setQuickAddNew(false);
			area.addElement(f7);
		}
		page.addArea(area);
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	/**
	 * Field key of a dimension: "cus_item_" plus member model plus sequence, e.g. member model "x"
	 * and seq 3 give "cus_item_x3". Both overloads must give the same key, since
	 * handleDimMemberChange matches one against the other.
	 */
	private String getControlKey(Dimension dimension){
		return "cus_item_"+dimension.getMemberModel()+dimension.getSeq();
	}

	private String getControlKey(String memberModel,Integer seq){
		return "cus_item_"+memberModel+seq;
	}

	/**
	 * Builds the template catalog tree and hangs each template of the current model and business
	 * model under its catalog node. Templates whose catalog is not in the tree are dropped. The
	 * tree is cached for search, with its search state cleared, and the given node or the root is
	 * focused.
	 */
	private void initTree(TreeNode selecttreeNode) {
		TreeView treeview = this.getControl(TREEVIEWAP);
		TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(getModelId(),this.getClass().getName());
		if (root == null) {
			return;
		}
		TreeModel treeModel = new TreeModel((ITreeNode) root);
		TreeNode treeNode = treeModel.buildEntryTree(treeview);
		DynamicObjectCollection query = QueryServiceHelper.query(TEMPLATEENTITY, "id,name,templatecatalog", new QFilter("model", "=", this.getModelId()).and("dataset.businessmodel.id", "=", this.getBizModelId()).toArray());

		HashMap<String, List<TreeNode>> maps = new HashMap<>();
		for (DynamicObject dyn : query) {
			List<TreeNode> templates = maps.get(dyn.getString("templatecatalog"));
			if (templates == null) {
				templates = new ArrayList<>(16);
				maps.put(dyn.getString("templatecatalog"), templates);
			}
			TreeNode treeNode1 = new TreeNode();
			treeNode1.setData(dyn);
			treeNode1.setText(dyn.getString("name"));
			treeNode1.setId(dyn.getString("id"));
			treeNode1.setParentid(dyn.getString("templatecatalog"));
			templates.add(treeNode1);
		}
		for (Map.Entry<String, List<TreeNode>> entry : maps.entrySet()) {
			TreeNode treeNode1 = treeNode.getTreeNode(entry.getKey());
			if (treeNode1 != null) {
				treeNode1.addChildren(entry.getValue());
			}
		}

		F7TreeUtils.cacheTreeNodeData(this.getPageCache(), TREEVIEWAPCACHE, treeNode);
		TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST,TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE));
		treeModel.cache2page(this.getPageCache());

		if (selecttreeNode == null) {
			treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
		} else {
			treeview.focusNode(selecttreeNode);
		}
		treeview.expand(root.getId().toString());

	}

	/**
	 * tab被点击
	 *
	 * @param tabSelectEvent
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		try{
			String tabKey = tabSelectEvent.getTabKey();
			if (tabKey == null) {
				return;
			}

			if ("tabap1".equals(((Tab) tabSelectEvent.getSource()).getKey())) {

				// Remembered so handleTabs can tell whether a tab it opens is already the active
				// one.
				this.getPageCache().put("tab1_lastActiveTab", tabKey);

				TabManager tabManager = this.getTabManager();
				tabManager.getSelectedTabInfo();

				// The selection is not written back to the page cache here; only handleTabs and
				// closeTabs persist the manager.
				tabManager.setSelectTabInfo(tabKey);
				TabInfo tabInfo = tabManager.searchTab(tabKey);
				// Keys unknown to the manager, such as stale client tabs, are ignored.
				if (tabInfo == null) {
					return;
				}

				DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tabKey, TEMPLATEENTITY);
				if(dyna != null){
					if ("1".equals(dyna.getString("templatetype"))) {
						this.showDynaTemplate(dyna);
					}else if("4".equals(dyna.getString("templatetype"))){
						this.showPreviewForm(dyna);
					}

					return;
				}
			} else if("tabap".equals(((Tab) tabSelectEvent.getSource()).getKey())){
				// Remembered so handleTabs rebuilds the related tree only when that page is
				// showing.
				this.getPageCache().put("tab_activity_key", tabKey);
				if ("relatetemplate".equals(tabKey)) {
					this.initRelationTempateTree();

				}else if("selecttemplate".equals(tabKey)){
					this.initTree(null);
				}
			}else if("tabap2".equals(((Tab) tabSelectEvent.getSource()).getKey())){
				// The member page reloads the view list before the tree, since the tree reads the
				// view from the combo.
				if ("tabpageap1".equals(tabKey)) {
					String mainDimensionNumber = this.getMainDimensionNumber();
					if (View.NoViewDimNums.contains(mainDimensionNumber)) {
						getView().setVisible(false, "combofield");
					} else {
						getView().setVisible(true, "combofield");
						Dimension dimension = this.getIModelCacheHelper().getDimension(mainDimensionNumber);
						this.initViewList(dimension.getId(), getModelId());
					}
					//初始化维度树
					this.initDimMemberTree(mainDimensionNumber);

				}else if("tabpageap".equals(tabKey)){
					this.initTree(null);
				}
			}
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Builds a two-level tree under a root with id "0": one node per template chosen on the parent
	 * form, plus one per template referenced by a stored formula. getTreeNode lookups prevent
	 * duplicate ids. Clicking the root loads no template, because treeNodeClick finds no row for
	 * id 0.
	 */
	private void initRelationTempateTree() {
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setParentid("");
		root.setText("test");
		Map<String, Object> data = new HashMap<>(16);
		data.put("id", root.getId());
		data.put("name", root.getText());
		data.put("level", "1");
		root.setData(data);

		MulBasedataDynamicObjectCollection ebtemplates= (MulBasedataDynamicObjectCollection)this.getView().getParentView().getModel().getValue("ebtemplates");
		if(ebtemplates!=null){
			for(DynamicObject dynamicObject :ebtemplates){
				TreeNode treeNode = root.getTreeNode(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
				if(treeNode == null){
					treeNode = new TreeNode();
					treeNode.setParentid(root.getId());
					treeNode.setId(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
					treeNode.setText(dynamicObject.getDynamicObject("fbasedataid").getString("name"));
					Map<String, Object> nodeData = new HashMap<>(16);
					nodeData.put("id", treeNode.getId());
					nodeData.put("name", treeNode.getText());
					nodeData.put("level", "2");
					treeNode.setData(nodeData);
					root.addChild(treeNode);
				}
			}
		}
		Map<String,ExamineFormulaInfo> examineFormulaInfoMap = this.getFormulaInfo();
		if(examineFormulaInfoMap!=null){
			for(ExamineFormulaInfo examineFormulaInfo : examineFormulaInfoMap.values()){
				if(examineFormulaInfo.getTemplateId() == null)
					continue;
				TreeNode treeNode = root.getTreeNode(examineFormulaInfo.getTemplateId().toString());
				if(treeNode == null){
					treeNode = new TreeNode();
					treeNode.setParentid(root.getId());
					treeNode.setId(examineFormulaInfo.getTemplateId().toString());
					treeNode.setText(examineFormulaInfo.getTemplateName());
					Map<String, Object> nodeData = new HashMap<>(16);
					nodeData.put("id", treeNode.getId());
					nodeData.put("name", treeNode.getText());
					nodeData.put("level", "2");
					treeNode.setData(nodeData);
					root.addChild(treeNode);
				}
			}
		}
		// Cached as JSON under the same key as TREEVIEWAPCACHE1, which the tree's search uses.
		this.getPageCache().put("treeviewapCacheKey1", SerializationUtils.toJsonString(root));
		TreeView tree = this.getView().getControl(TREEVIEWAP1);
		tree.deleteAllNodes();
		tree.addNode(root);
		tree.focusNode(kd.epm.eb.common.utils.TreeNodeUtils.getBaseClone(root));
		tree.expand(root.getId());
		if(root.getChildren()!=null){
			for(TreeNode treeNode : root.getChildren()){
				tree.expand(treeNode.getId());
			}
		}
	}

	/**
	 * Reads the formula map from the parent's cache and returns a new empty ordered map when
	 * nothing is stored; each call yields a separate copy, so changes must be saved with
	 * updataFormulaInfoCache.
	 */
	private Map<String,ExamineFormulaInfo> getFormulaInfo(){
		Map<String, ExamineFormulaInfo> fromulaInfo = null;

		String infoStr = this.getView().getParentView().getPageCache().get(formulaInfo_cache);
		if (infoStr != null) {
			fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
		}

		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}

		return fromulaInfo;
	}

	@Override
	public Long getModelId() {
		String modelIdString = this.getPageCache().get("model");
		if (kd.epm.eb.common.utils.StringUtils.isEmpty(modelIdString)) {
			Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
			if (modelId != null) {
				this.getPageCache().put("model", modelId.toString());
			}
			return modelId;
		}
		return Long.valueOf(modelIdString);
	}

	/**
	 * Same lookup as getModelId for the "bizModelId" parameter.
	 */
	public Long getBizModelId() {
		String bizModelIdString = this.getPageCache().get("bizModelId");
		if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizModelIdString)) {
			Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
			if (bizModelId != null) {
				this.getPageCache().put("bizModelId", bizModelId.toString());
			}
			return bizModelId;
		}
		return Long.valueOf(bizModelIdString);
	}

	/**
	 * Embeds the fixed-template preview form in flexpanelap4. It passes the model id, template id
	 * and spread data, plus this plugin in serialized form. When a template model is found, its
	 * base info and JSON model are passed as well.
	 */
	public void showPreviewForm(DynamicObject dyna){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin", new Object[]{dyna.getString("name")}));
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam(KEY_MODEL_ID, this.getModelId());

		formShowParameter.setCustomParam("parentplugin", ObjectSerialUtil.toByteSerialized(this));
		this.getView().setVisible(true,FLEXPANELAP4);
		formShowParameter.setCustomParam("parentform", "examine");
		formShowParameter.setCustomParam("templateid", dyna.getLong("id"));
		formShowParameter.setCustomParam("spreadserial", dyna.getString("spreadserial"));
		ITemplateModel templateModel=getTemplateModel(dyna.getString("id"));
		if(templateModel!=null) {
			formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
			formShowParameter.setCustomParam(TEMPLATE_MODEL, FixtemplateSerializerUtil.toJson(templateModel));
		}
		StyleCss css = new StyleCss();
		css.setHeight("100%");
		formShowParameter.setFormId(EB_FIXTEMPPREVIEW_EXAMINE);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(FLEXPANELAP4);
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(formShowParameter);
	}
	/**
	 * An empty id gives null; otherwise the template model half of the helper's result is
	 * returned.
	 */
	private ITemplateModel getTemplateModel(String temId){
		if (StringUtils.isEmpty(temId)){
			return null;
		}
		Pair<ITemplateModel, String> templateModel = IReportHelper.getTemplateModel(temId);
		ITemplateModel iTemplateModel = templateModel.getLeft();
		return iTemplateModel;
	}
	/**
	 * Embeds the dynamic template form in flexpanelap4 and passes it a BgTemplate built from the
	 * template row together with the raw template data. The page id joins this page's id, the
	 * template id and the current milliseconds, so each opening gets a new page.
	 */
	private void showDynaTemplate(DynamicObject dyna) {
		this.getView().setVisible(true,FLEXPANELAP4);
		BgTemplate templateBaseInfo = new BgTemplate();
		// True only when the row's type has the property and its value is not null; it guards the
		// nested model and catalog reads below.
		Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;


		templateBaseInfo.setId(dyna.getLong("id"));
		templateBaseInfo.setName(dyna.getString("name"));
		templateBaseInfo.setNumber(dyna.getString("number"));

		templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
		templateBaseInfo.setDataunit(StringUtils.isEmpty(dyna.getString("dataunit"))? "0":dyna.getString("dataunit"));
		templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
		templateBaseInfo.setModelID(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
		templateBaseInfo.setCatalog(defaultIfNotExist(pexist, "templateCatalog", 0L, () -> dyna.getDynamicObject("templateCatalog").getLong("id")));
		templateBaseInfo.setStatus(dyna.getString("templatestatus"));
		// Flags are passed as "1" or "0" strings.
		templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
		templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
		templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
		DynamicObjectCollection dynamicObjectCollection = dyna.getDynamicObjectCollection("dimrelationinfo2");
		// Dimension relations are the base data ids of the "dimrelationinfo2" entries.
		List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
		templateBaseInfo.setDimRelations(dimRelations);
		templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dyna.getLong("dataset.id")));
		templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
		String data = (String) dyna.get("data");
		//内置函数
		templateBaseInfo.setVarBase((String) dyna.get("varbaseforeb"));
		String pageId = this.getView().getPageId() + templateBaseInfo.getId() + System.currentTimeMillis();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("RealParentPageId",this.getView().getPageId());
		formShowParameter.setPageId(pageId);
		formShowParameter.setFormId("eb_dynamictemp_examine");
		StyleCss css = new StyleCss();
		css.setHeight("100%");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(FLEXPANELAP4);
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin",new Object[]{templateBaseInfo.getName()}));
		formShowParameter.setCustomParam(KEY_MODEL_ID, templateBaseInfo.getModelID());
		formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		formShowParameter.setCustomParam("varbaseforeb", (String) dyna.get("varbaseforeb"));
		formShowParameter.setCustomParam(TEMPLATE_MODEL_DYNAMIC, data);
		formShowParameter.setCustomParam("parentpageid", this.getView().getPageId());
		formShowParameter.setCustomParam("templateid", dyna.getString("id"));
		formShowParameter.setCustomParam("parentform", "examine");
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 从dyn中取属性，属性不存在或为空时返回默认值
	 *
	 * @param p
	 * @param prop
	 * @param defaultValue
	 * @param supplier
	 * @param <R>
	 * @return
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		// The supplier runs only when the predicate passes, so a missing or null property never
		// gets dereferenced and yields the default instead.
		if (!p.test(prop)) {
			return defaultValue;
		}
		return supplier.get();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		try{
			long bizModelId = this.getBizModelId();
			this.switchDimNewF7(event, bizModelId);
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try{
			// Gives this form a clone of the entity type, so changes to its type stay out of the
			// shared original.
			e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		try{
			super.closedCallBack(closedCallBackEvent);
			String key = closedCallBackEvent.getActionId();
			DynamicObjectCollection rows = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
			if(rows==null || rows.size()<=0)
				return;
			List<Map<String,Object>> list = new ArrayList<>(rows.size());
			StringBuilder sb = new StringBuilder();
			for(DynamicObject dynamicObject : rows){
				Map<String,Object> map = new HashMap<>(16);
				map.put("id", dynamicObject.getLong("id"));
				map.put("number", dynamicObject.getString("number"));
				map.put("name", dynamicObject.getString("name"));
				sb.append(dynamicObject.getString("name")).append(",");
				list.add(map);
			}
			this.getPageCache().put(key,SerializationUtils.toJsonString(list));
			if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(sb.toString()))
				this.getModel().setValue(key,sb.subSequence(0,sb.length()-1));
			// This flag goes into this form's own page cache, unlike newDealFormulaMembBackInfo,
			// which marks the parent.
			this.getPageCache().put("datachange","true");
		}catch (KDBizException e1) {
			throw e1;
		}catch (Exception ex){
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	@Override
	public void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
		//		获取把承接弹界面原有参数
			FormShowParameter showParameter = evt.getFormShowParameter();

			String f7Key = evt.getProperty().getName();

			if (showParameter instanceof ListShowParameter) {

				ListShowParameter listShowParameter = (ListShowParameter) showParameter;
				String billFormId = listShowParameter.getBillFormId();
				SysDimensionEnum ebDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
				String dimNumber = this.getCurrentDimNumber(evt.getProperty().getName());
				if (dimNumber == null) {
					return;
				}

				if (ebDimensionEnum != null) {
					String closeBackMethod = "";

					if (isCustomItem(f7Key)) {
						closeBackMethod = f7Key;
					} else {
						closeBackMethod = SysDimensionEnum.getNumberByLowerCaseNumber(dimNumber);
					}

					Long modelId = this.getModelId();
					if (IDUtils.isNull(modelId)) {
						return;
					}
					MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
					if (busModelId != null) {
						f7Param.setBusModelId(busModelId);
					}
					f7Param.setShowVariable(true);
					NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, closeBackMethod));

				}
			}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		if(isCustomItem(controlKey)){
			DimensionItem dimItem = this.findItemByKey(controlKey);
			return dimItem.getNumber();
		}
		Element element = getPage(this.getView()).findElementBySign(controlKey);
		return String.valueOf((Object) element.getUserObject("number"));
	}


	/**
	 * Returns the first business-model dimension item whose field key equals the control key, or
	 * null when none does.
	 */
	private DimensionItem findItemByKey(String key){
		List<DimensionItem> allDimension = this.getAllDims(null,this.getBizModelId());
		Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
		return optional.orElse(null);
	}

}
