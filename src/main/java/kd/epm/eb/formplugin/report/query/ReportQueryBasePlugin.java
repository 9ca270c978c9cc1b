/*
 * Serves as the base form plugin for report query pages. It keeps page state in the page cache as
 * strings: the model id, dataset id, serialized left tree, selected node id, per-node display
 * settings and a serialized tab manager. Objects are rebuilt from that cache whenever a method
 * needs them. Click handlers choose between the publish-edit right and an item's own right by
 * checking whether the selected tree node is public. ReportCustomTreeBuilder builds the left tree,
 * which is then sent to a custom control with a selection id and written back to the cache. Tab
 * closing, tree focusing and designer opening all read that cached tree and node id, and the
 * designer opening registers a fresh page id in a pagePool cache entry before passing cached state
 * as custom parameters.
 */
package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.templatecatalog.CustomTreeNode;
import kd.epm.eb.common.tree.templatecatalog.ReportCustomTreeBuilder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.lang.RandomStringUtils;
import org.jetbrains.annotations.Nullable;

public class ReportQueryBasePlugin extends AbstractFormPlugin implements EBPermission {
	/**
	 * Lets getModelId show its "no model" tip only once per plugin instance; it is set to false
	 * the first time no model id can be resolved.
	 */
	protected boolean checkErrorDisplayed = true;
	
	/**
	 * Cache key holding the current tab key, such as tab_myinterest; getCurNodeCacheName() builds
	 * the node-id cache name from it.
	 */
	public static final String CACHE_TAB = "cache_tab";
	
	//模型
	public static final String CACHE_MODEL = "KEY_MODEL_ID"; 
	//左侧树
	public static final String CACHE_TREE = "treeData";
	//左侧树的brief长编码
	public static final String CACHE_LONGNUMBER = "longNumber";
	//当前选中树节点
	public static final String CACHE_CURRENT_NODEID = "curNodeId";
	/**
	 * 首次加载选中的页面，当为false时，使用当前树中存在的维度集
	 * 主要是配合缓存中第一条维度集未删除时的定位，定位到第一条维度集
	 */
	public static final String CACHE_FIRST_LOAD = "firstLoad";
	//左侧树当前选中的节点
	public static final String CACHE_CURRENT_NODE = "curNode";
	//模板
	public static final String CACHE_TEMPLATE_MODEL= "TemplateModel";
	//维度集
	public static final String CACHE_DATASET= "dataset";
	//模板类型，模板/动态行/动态列/应用
	public static final String CACHE_TEMPLATETYPE= "templatetype";
	//是否报表
	public static final String CACHE_ISREPORT= "isreport";
	//牵涉的维度F7控件与维度id关系
	public static final String CACHE_F7KEY_DIM_MAP= "cache_f7key_dim_map";
	//业务模型所有维度
	public static final String CACHE_BIZMODLE_DIMS= "cache_BizModel_dims";
	//查询id
	public static final String CACHE_REPORTQUERY= "reportqueryid";
	//查询初始化是否完成,没有初始化的查询不允许查询
	public static final String CACHE_IS_INIT_LOAD_SCHEME= "cache_is_init_load_scheme";
	//维度区是否可见
	public static final String CACHE_DIMCONTENT_VISIABLE= "cache_dimcontent_visiable";
	//反写模型的页面
	public static final String CACHE_VARBASE= "varbaseforeb";
	//记录当前打开的设计器返回按钮参数
	public static final String CACHE_FLOAT_DESIGNER_PAGE_ID = "floatDesignerPageId";
	//不执行在设计器打开时的逻辑
	public static final String CACHE_NO_EXECUTE_SHOW_IN_DESIGNER = "isNoExecuteShowInDesigner";
	
	//关闭和确认回调标识
	public static final String CALLBACK_CATALOG_CLOSE = "catalog_close";
	public static final String CALLBACK_INTEREST_CLOSE = "interest_close";
	public static final String CALLBACK_BASEINFO_CLOSE = "baseinfo_close";
	public static final String CALLBACK_DELETE_REPORTCATALOG_COMFIRM = "delete_reportcatalog_comfirm";
	public static final String CALLBACK_UNINTEREST_COMFIRM = "uninterest_comfirm";
	public static final String CALLBACK_UNSTART_COMFIRM = "unstart_comfirm";
	public static final String CALLBACK_SELECTSHARE_COMFIRM = "selectShares_confirm";
	
	//标准添加查询窗口默认标签名称
	public static final String DEFAULT = "default";
	//首次是否加载方案标识
	public static final String CACHE_TAR_SCHEME_FIRST = "cache_tar_scheme_first";
	//记录业务规则选择的数据
	public static final String CACHE_BIZRULEIDS_QUERY = "cache_bizRule_query";
	//由目标协同跳转查看 弹窗第一次打开时如果tree没有加载完，那么不用刷新
	public static final String CACHE_TARGET_REFRESH = "cacheTargetRefresh";
	//方案和记录
	protected static final String SCHEME = "scheme";
	/**
	 * getDataSetIdsByTarget compares the targetFlag custom parameter with SCHEME and RECORD,
	 * ignoring case, to decide where dataset ids come from.
	 */
	protected static final String RECORD = "record";
	//记录维度集下所有维度,List<Long>
	public static final String CACHE_ALLDIMS = "cache_alldims";

	
	public DynamicReportProcess dynamicReportProcess = null;
	public DynamicTemplateProcess dynamicTemplateProcess = null;
	
	
	//公共
	public static final String PERM_EDIT = "edit";//编辑
	public static final String PERM_PUBLIC = "public_update";//发布编辑
	
	//我的查看
	public static final String PERM_ADD = "btn_saveasinterest";//添加
	public static final String PERM_REMOVE = "remove";//移除
	public static final String PERM_START = "btn_start";//启用
	
	
	/**
	 * Runs the admin-mode check for every click, then upgradeIntercept for control clicks. For
	 * btn_up and btn_down it also checks a right that depends on the selected tree node; with no
	 * selected node, only the first two checks apply.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		AdminModelUtil.checkAdminModeBeforeClick(evt,getModelId(),getView(),Sets.newHashSet("modelswitch","treepanelswitchrpt"));
		if (evt.getSource() instanceof Control) {
			upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
			String key =((Control) evt.getSource()).getKey();
			if(key.equals("btn_up") || key.equals("btn_down")){
				CustomTreeNode currentSelectNode = getCurrentSelectNode();
				if(currentSelectNode != null){
					// Needs the publish-edit right for a public node or for a system catalog. For
					// example, category "report-public" needs public_update, and so does a catalog
					// with long number "root.02_sys.x". A node whose category starts with "report"
					// but is not public needs edit.
					if(currentSelectNode.getCategory().equals("report-public") || (isCatalog(currentSelectNode) && StringUtils.isNotEmpty(currentSelectNode.getLongnumber()) && currentSelectNode.getLongnumber().startsWith("root.02_sys"))){
						this.checkPermission(this.getView(), PERM_PUBLIC);
					}
					else{
						this.checkPermission(this.getView(), PERM_EDIT);
					}
				}
			}
		}
	}
	
	
   
   /**
    * When the form is opened with a pkId parameter, this sets the app id to bgm and the model
    * parameter to the text before the first "/" (for example "123/456" gives model "123"). The
    * parent permission check then sees that model.
    */
   public void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        String pkIdFromMessCenter = (String)e.getFormShowParameter().getCustomParam("pkId");
        if (StringUtils.isNotEmpty(pkIdFromMessCenter)) {
            e.getFormShowParameter().setAppId("bgm");
            String[] pkId = pkIdFromMessCenter.split("/");
            e.getFormShowParameter().setCustomParam("model", pkId[0]);
        }

        super.checkViewPermPreOpen(e);
    }
	
	/**
	 * Runs the admin-mode check and upgradeIntercept for every item. Only the interest and share
	 * items, and only while a tree node is selected, get the extra permission check.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		AdminModelUtil.checkAdminModeBeforeItemClick(evt,getModelId(),getView(),Sets.newHashSet("btn_exit","btn_exit1","btn_close"));
		String itemKey = evt.getItemKey();
		upgradeIntercept(this.getView(), evt.getItemKey());

		// 选中项为公共，则增加发布编辑权限校验
		CustomTreeNode currentSelectNode = getCurrentSelectNode();
		if (("btn_interest".equals(itemKey) || "btn_uninterest".equals(itemKey) || "btn_saveasinterest".equals(itemKey)
				|| "btn_share".equals(itemKey)
				|| "btn_sharerecord".equals(itemKey)
				|| "btn_listshare".equals(itemKey) || "btn_listsharerecord".equals(itemKey))
				&& currentSelectNode != null) {
			if(currentSelectNode.getCategory().equals("report-public") || (isCatalog(currentSelectNode) && StringUtils.isNotEmpty(currentSelectNode.getLongnumber()) && currentSelectNode.getLongnumber().startsWith("root.02_sys"))){
				this.checkPermission(this.getView(), PERM_PUBLIC);
			}
			else{
				// A non-public node is checked against the item key itself, so btn_saveasinterest
				// is checked as the PERM_ADD right.
				this.checkPermission(this.getView(), itemKey);
			}
		}
    }
 
	
	
	/**
	 * Writes the same model name to both labels, modellabel and modellabelrpt.
	 */
	protected void setModelLabel(String modelname) {
		((Label)this.getControl("modellabel")).setText(modelname);
		((Label)this.getControl("modellabelrpt")).setText(modelname);
	}
	
	/**
	 * Whether this value is non-empty is what isFromTargetCusReport() tests, which switches tree
	 * building and tab keys into dataset mode.
	 */
	public String getPkIdFromTargetData() {
		return (String)this.getView().getFormShowParameter().getCustomParam("targetPkId");
	}
	
	public String getTargetFlag() {
		return (String)this.getView().getFormShowParameter().getCustomParam("targetFlag");
	}
	
	/**
	 * 取缓存模型
	 * @return
	 */
	public String getFromPageModelId() {
		// Reads the form show parameter under key KEY_MODEL_ID, not the page cache, although
		// getModelId() uses the same key name for its cache entry.
		return (String)this.getView().getFormShowParameter().getCustomParam(CACHE_MODEL);
	}
	
	/**
	 * 取消息中心传入的pkId
	 * @return
	 */
	public String getPkIdFromMessCenter() {
		return (String)this.getView().getFormShowParameter().getCustomParam("pkId");
	}
	
	/**
	 * Shows an OK/Cancel box; the callback id is routed back to this plugin's confirm handler, so
	 * each CALLBACK_ constant must be handled there.
	 */
	protected void showConfirm(String msg, String callBackId) {
		this.getView().showConfirm(msg,
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
	}
	
	/**
	 * 判断所选的树节点是否为分享报表
	 * @param treenode
	 * @return
	 */
	public Boolean isShareNode(CustomTreeNode treenode) {
		// Returns true only when the node's data map contains a "sharers" key. A null node or null
		// data gives false, and the data is cast to HashMap.
		Boolean result = false;
		if(treenode == null || treenode.getData() == null)
			return result;
		Map<String, Object> dataMap = (HashMap<String, Object>)treenode.getData();
		if(dataMap.containsKey("sharers")) 
			result = true;
		return result;
	}
	
	/**
	 * Calls each getOrCache method with null, which makes it a read, so the DTO receives the
	 * current node's cached values or their defaults. Metric display is copied only when its JSON
	 * is non-empty.
	 */
	public void setShareQuerySettingValue(ShareSettingDto shareSettingDto) {
		shareSettingDto.setDataUnit(getOrCacheUnit(null));
		shareSettingDto.setHideEmptyDataRow(getOrCacheHideEmptyRow(null));
		shareSettingDto.setHideEmptyDatCol(getOrCacheHideEmptyCol(null));
		shareSettingDto.setMemberShowType(getOrCacheMemberShowType(null));
		String metricDisplayStr = getOrCacheMetricDisplay(null);
		if(StringUtils.isNotEmpty(metricDisplayStr))
			shareSettingDto.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr,Map.class));
	}
	/**
	 * 获取或存储数据单位和状态
	 * @param unit
	 * @return
	 */
	public String getOrCacheUnit(String unit) {
		// A null argument reads and a non-null argument writes and returns null. The key is the
		// prefix plus the selected node id, e.g. node "1001" gives "cache_data_unit1001". With no
		// selected node, string concatenation yields "cache_data_unitnull". A read with no stored
		// value returns btn_unit0.
		if(unit == null) {
			String cache = getCache("cache_data_unit"+getCacheCurrentNode());
			if(StringUtils.isEmpty(cache))
				return "btn_unit0";
			return cache;
		} else {
			setCache("cache_data_unit"+getCacheCurrentNode(), unit);
			return null;
		}
	}
	/**
	 * 获取或存储成员显示:名称/编码
	 * @param memberShowType
	 * @return
	 */
	public String getOrCacheMemberShowType(String memberShowType) {
		// Same read/write rule keyed per node; a read with no stored value returns show_dimname.
		if(memberShowType == null) {
			String cache = getCache("cache_member_showtype"+getCacheCurrentNode());
			if(StringUtils.isEmpty(cache))
				return "show_dimname";
			return cache;
		} else {
			setCache("cache_member_showtype"+getCacheCurrentNode(), memberShowType);
			return null;
		}
	}
	/**
	 * 获取或存储设置数据空值行状态
	 * @param hideEmptyRow
	 * @return
	 */
	public String getOrCacheHideEmptyRow(String hideEmptyRow) {
		// Same read/write rule keyed per node; a read with no stored value returns "0".
		if(hideEmptyRow == null) {
			String cache = getCache("cache_hide_empty_row"+getCacheCurrentNode());
			if(StringUtils.isEmpty(cache))
				return "0";
			return cache;
		} else {
			setCache("cache_hide_empty_row"+getCacheCurrentNode(), hideEmptyRow);
			return null;
		}
	}
	/**
	 * 获取或存储设置数据空值列状态
	 * @param hideEmptyCol
	 * @return
	 */
	public String getOrCacheHideEmptyCol(String hideEmptyCol) {
		// Same read/write rule keyed per node; a read with no stored value returns "0".
		if(hideEmptyCol == null) {
			String cache = getCache("cache_hide_empty_col"+getCacheCurrentNode());
			if(StringUtils.isEmpty(cache))
				return "0";
			return cache;
		} else {
			setCache("cache_hide_empty_col"+getCacheCurrentNode(), hideEmptyCol);
			return null;
		}
	}
	
	protected String getOrCacheMetricDisplay(String metricdisplay) {
		// Same read/write rule keyed per node; the stored value is a JSON map, and a read with no
		// stored value returns an empty string.
		if(metricdisplay == null) {
			String cache = getCache("cache_metricdisplay"+getCacheCurrentNode());
			if(StringUtils.isEmpty(cache))
				return "";
			return cache;
		} else {
			setCache("cache_metricdisplay"+getCacheCurrentNode(), metricdisplay);
			return null;
		}
	}
	
    /**
     * 取自定义属性指标小数位数信息集合
     * @return
     */
    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        // Parses the cached metric-display JSON as a map from metric key to decimal count. Each
        // entry becomes a MetricCellStyleInfo with a format string from
        // MetricUtils.decimal2FormatStr. No cached JSON or an empty map gives an empty list.
        List<MetricCellStyleInfo> metricCellStyleInfos = new LinkedList<>();

        String metricdisplayStr = getOrCacheMetricDisplay(null);
        if(StringUtils.isNotEmpty(metricdisplayStr)) {
        	Map<String,Integer> metricDisplays = (Map)SerializationUtils.fromJsonString(metricdisplayStr,Map.class);
            if(metricDisplays != null && metricDisplays.size()>0)  {
            	metricDisplays.forEach((k,v) -> metricCellStyleInfos.add(new MetricCellStyleInfo(k,MetricUtils.decimal2FormatStr(v))));
            }
        }
        return metricCellStyleInfos;
    }
	/**
	 * Fetched once per plugin instance using the model id current at the first call; a later model
	 * change in the cache does not reach this field.
	 */
	private IModelCacheHelper modelCacheHelper;
	public IModelCacheHelper getModelCacheHelper() {
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCacheHelper;
	}

	private TabManager tabManager = null;
	/**
     * 取历史查看tab缓存
     * @param tabKey 类型
     * @return
     */
	public TabManager getTabManager(String tabKey) {
		// The manager is held in a field after the first call, so later calls return that same
		// instance whatever tabKey they pass.
		if(tabManager!=null) 
			return tabManager;
		// The cache name is tabKey plus "_tabManager", e.g. "tab_myinterest_tabManager"; with no
		// stored bytes, an empty TabManager is used.
		String curTabManagerName = this.getCurTabManagerCacheName(tabKey);
		String str = this.getCache(curTabManagerName);
		if(StringUtils.isNotEmpty(str)) 
			tabManager= (TabManager)ObjectSerialUtil.deSerializedBytes(str);
		else 
			tabManager = new TabManager();
		return tabManager;
	}
	
	/**
	 * Created lazily and bound to the spread control key "report", the same key getSpreadKey()
	 * returns.
	 */
	private ISpreadContainer spreadContainer = null;
	public ISpreadContainer getSpreadContainer() {
		if(spreadContainer == null)
			spreadContainer = new SpreadContainer(this.getView(),"report");
		return spreadContainer;
	}
	
	/**
	 * 恢复加锁和隐藏的按钮
	 */
	protected void enableAllReportToolbar() {
		getSpreadContainer().lockToolbarItems(new ArrayList<>(16), Lists.newArrayList(ToolBarItemsEnum.values()));
        getSpreadContainer().hideContextMenuItems(new ArrayList<>(16), Lists.newArrayList(ContextMenuItemsEnum.values()));
	}
	
	public String getSpreadKey() {
        return "report";
    }
	
	/**
	 * Writes the manager back only if it was loaded, serialized under the name getTabManager()
	 * reads. Changes to the manager are lost for the next request unless this runs after them.
	 */
	protected void cacheTabManager(String tabKey) {
		if(tabManager!=null) {
			String curTabManagerName = this.getCurTabManagerCacheName(tabKey);
			this.setCache(curTabManagerName,ObjectSerialUtil.toByteSerialized(tabManager));
		}
	}
	
	protected void closeAllTab() {
		// Dataset tabs are used when the page was opened from target data, and interest tabs
		// otherwise.
		String tabKey = isFromTargetCusReport()?"tab_dimset":"tab_myinterest";
		TabManager tabManager = getTabManager(tabKey);
		if(tabManager.getTabCount() == 0) {
			return;
		}
		// The keys are copied into a separate list first, because closeTab() releases tabs from
		// this same manager while the loop runs.
		List<String> collect = tabManager.getTabs().stream().map(x->x.getTabKey()).collect(Collectors.toList());
		for(String s : collect) {
			closeTab(s);
		}
	}
	
	/**
	 * 关闭tab
	 * @param key
	 */
	protected void closeTab(String key) {
		// Releases the tab on the server and tells the client to close it. When no tabs remain, it
		// shows the left tree, clears the selected node and rebuilds the tree. Otherwise it
		// selects the first remaining tab and simulates a tree click on it. Empty keys and an
		// empty manager are ignored.
		if(key == null || key.isEmpty())
            return ;
		String tabKey = isFromTargetCusReport()?"tab_dimset":"tab_myinterest";
        TabManager tabManager = getTabManager(tabKey);
        if (tabManager.getTabCount() == 0) {
            return;
        }
        
        tabManager.releaseTabByKey(key);
        getView().executeClientCommand("closeTab", new Object[]{key});
        
        
        if(tabManager.getTabCount() == 0) {
        	CustomTreeNode cacheTreeNode = getCacheTree();
            // With no cached tree, the method returns here, before the manager is written back to
            // the cache.
            if (cacheTreeNode == null) {
                return;
            }
            switchShowLeftPanel(true);
            //清空当前选中节点缓存
            clearCache(CACHE_CURRENT_NODEID);
            if(isFromTargetCusReport()) 
            	setCache(CACHE_FIRST_LOAD,"false");
            refreshCustomTree();
        } 
        else {
        	TabInfo firstTabInfo = tabManager.getFirstTabInfo();
        	if(firstTabInfo!=null) {
        		tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
        		fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
        	}
        }
        cacheTabManager(tabKey);
    }
	
	/**
	 * 删除我的查看，需要移出缓存中的tab
	 * @param key
	 */
	protected void removeReportTab(Long key) {
		// Null or zero ids are ignored. The interest tab manager is always used here, and unlike
		// closeTab() no tree refresh or simulated click follows.
		if(key==null || key.longValue()==0) {
			return;
		}
		String tabKey = "tab_myinterest";
		TabManager tabManager = this.getTabManager(tabKey);
		
		tabManager.releaseTabByKey(String.valueOf(key));
        getView().executeClientCommand("closeTab", new Object[]{String.valueOf(key)});
        TabInfo fisrtTabInfo = tabManager.getFirstTabInfo();
        if (fisrtTabInfo != null) {
        	tabManager.setSelectTabInfo(fisrtTabInfo.getTabKey());
        }else {
        	// No tab is left to show, so the left tree panel is displayed again.
        	switchShowLeftPanel(true);
        }
        cacheTabManager(tabKey);
	}
	
	
	
	/**
     * 取历史查看tab缓存的名称
     * @param tabKey 类型
     * @return
     */
	private String getCurTabManagerCacheName(String tabKey) {
    	// An empty tab key raises a business exception instead of producing a cache name such as
    	// "_tabManager".
    	if(StringUtils.isEmpty(tabKey)) {
    		throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
    	}
		String result = "";
		result = tabKey+"_tabManager";
		return result;
    }
	
	/**
	 * 存储到缓存
	 * @param key
	 * @param value
	 */
	protected void setCache(String key, String value) {
	    // All state in this class goes through the page cache as plain strings; objects are stored
	    // as JSON or serialized bytes.
	    getPageCache().put(key, value);
	}
	
	/**
	 * 清除缓存
	 * @param key
	 */
	protected void clearCache(String key) {
	    getPageCache().remove(key);;
	}
	
	/**
	 * 取缓存
	 * @param key
	 * @return
	 */
	protected String getCache(String key) {
		return getPageCache().get(key);
	}
	
	/**
     * 清理前缀和后缀为给定条件的key
     *
     * @param keyStartsWith
     * @param keyEndsWith
     */
    protected void clearCache(String keyStartsWith, String keyEndsWith) {
        // With both affixes, only keys matching both are removed; with one, keys matching that one
        // are removed; with neither, nothing is removed. For example, prefix "cache_data_unit"
        // alone removes the unit setting for every node.
        Set<String> allCacheKeys = getPageCache().getAll().keySet();
        List<String> keys = null;
        if (StringUtils.isNotEmpty(keyStartsWith) && StringUtils.isNotEmpty(keyEndsWith)) {
            keys = allCacheKeys.stream().filter(e -> e.startsWith(keyStartsWith) && e.endsWith(keyEndsWith)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(keyStartsWith)) {
            keys = allCacheKeys.stream().filter(e -> e.startsWith(keyStartsWith)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(keyEndsWith)) {
            keys = allCacheKeys.stream().filter(e -> e.endsWith(keyEndsWith)).collect(Collectors.toList());
        }
        if (keys != null && keys.size() > 0)
            getPageCache().batchRemove(keys);
    }
    
    
    /**
     * 取缓存中模型id
     * @return Long
     */
    @Override
    public Long getModelId(){
    	// Tries, in order, the cached KEY_MODEL_ID, the "modelid" show parameter, and
    	// UserSelectUtil. A found id is cached so later calls stop at the first step.
    	Long modelId = IDUtils.toLong(getCache(CACHE_MODEL));
    	if (IDUtils.isNull(modelId)) {
			modelId =IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
			if(IDUtils.isNull(modelId)) 
				modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),
                        "model",false);
			if (IDUtils.isNull(modelId)) {
				if(checkErrorDisplayed)
	        		this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ReportQueryProcess_0",
	                        "epm-eb-formplugin", new Object[0]));
				checkErrorDisplayed = false;
			}else {
				this.setCache(CACHE_MODEL, modelId.toString());
			}
			
		}
    	// Returns 0 when no model id could be found.
    	return modelId==null? 0l : modelId;
    }
    
    /**
     * 取缓存中维度集id
     * @return Long
     */
    public Long getDataSetId(){
    	// Returns 0 when no dataset is cached; a non-numeric cached value makes Long.parseLong
    	// throw.
    	String dataset = getCache(CACHE_DATASET);
    	if(StringUtils.isEmpty(dataset)) {
    		return 0l;
    	}
    	return Long.parseLong(dataset);
    }
  
  	
    
    
    /**
     * 取当前缓存的树节点
     * @return CustomTreeNode
     */
    public CustomTreeNode getCacheTree(){
    	// The tree is parsed from JSON on every call, so changes to the returned object are kept
    	// only if they are written back with setCache, as refreshCustomTree() does.
    	String cache = getCache(CACHE_TREE);
    	if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(cache))
    		return JSONObject.parseObject(cache, CustomTreeNode.class);
    	return null;
    }
    
    /**
     * 取缓存的当前选中节点id
     * @return String
     */
    public String getCacheCurrentNode(){
    	String cache = getCache(CACHE_CURRENT_NODEID);
    	if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(cache))
    		return IDUtils.toString(cache);
    	return null;
    }
    
    /**
     * 取当前选中的左侧树节点
     * @return
     */
    public CustomTreeNode getCurrentSelectNode(){
    	// Looks up the cached node id in the freshly parsed tree with getTreeNode and a second
    	// argument of 10. Returns null if either the id or the tree is missing, or if no node
    	// matches.
    	String cacheCurrentNode = getCacheCurrentNode();
    	if(StringUtils.isEmpty(cacheCurrentNode))
    		return null;
    	CustomTreeNode cacheTree = getCacheTree();
    	if(cacheTree == null)
    		return null;
		return cacheTree.getTreeNode(cacheCurrentNode, 10);
    }
    
    
    /**
     * 面板切换 
     * @param showLeftTree 是否显示树，否则显示皮肤
     */
    protected void switchShowLeftPanel(boolean showLeftTree){
    	// Hides the split container's left panel when showLeftTree is false. The switch panel is
    	// visible only while the tree is hidden, and the state is recorded as "1" or "0".
    	SplitContainer splitContainer = (SplitContainer)this.getControl("flexpanelap11");
        splitContainer.hidePanel(SplitDirection.left, !showLeftTree);
        this.getView().setVisible(!showLeftTree, "treepanelswitchpanelrpt");
        this.setCache("cache_LeftTree_visiable", showLeftTree?"1":"0");
    }
    
    /**
     * 刷新左侧树
     */
    public void refreshCustomTree() {
    	refreshCustomTree(true);
    }
    
    /**
     * Builds the tree from one of two sources. In target mode it uses the dataset catalog tree
     * plus the datasets found by getDataSetIdsByTarget(). Otherwise it uses the user's custom tree
     * plus report nodes, which also fill startReport. It then picks a selection, sends the payload
     * to the custom control and caches the tree and selected id.
     */
    public void refreshCustomTree(boolean needClick) {
    	CustomTreeNode customTreeNode = null;
    	String defaultStr = "";
    	Set<String> startReport = new HashSet<>(16);
    	//获取业务模型写回的维度集
    	if(this.isFromTargetCusReport()) {
    		List<Long> dataSetIds = getDataSetIdsByTarget();
    		String cache = getCache(CACHE_FIRST_LOAD);
    		// The first target dataset is preselected only while firstLoad is not cached, so after
    		// closeTab() sets it, the previously cached node is used instead.
    		if(CollectionUtils.isNotEmpty(dataSetIds) && StringUtils.isEmpty(cache))
    			defaultStr = IDUtils.toString(dataSetIds.get(0));
    		customTreeNode = ReportCustomTreeBuilder.getDimSetCataTree(getModelId(), this.getClass().getName());
    		ReportCustomTreeBuilder.addExistDimSetNodes(customTreeNode, dataSetIds);
    	} 
    	else {
    		customTreeNode = ReportCustomTreeBuilder.getCustomTreeNode(getModelId(), UserUtils.getUserId());
    		//添加【我的共享】树节点
    		ReportCustomTreeBuilder.addRptNodes(customTreeNode, UserUtils.getUserId(), getModelId(), startReport);
    	}
		
		CustomControl customControl = (CustomControl)this.getControl("customcontrolap");
		List<CustomTreeNode> list =new ArrayList<>(16);
		if(customTreeNode!=null) {
			list.add(customTreeNode);
		}
		
		Map<String,Object> map = new HashMap<>(16);
		// The preferred id is kept only if it exists in the new tree; otherwise the root id is
		// selected. For example, a cached id whose node was deleted falls back to the root.
		String cacheCurrentNode = StringUtils.isNotEmpty(defaultStr)?defaultStr:this.getCacheCurrentNode();
		if(customTreeNode!=null) {
			if(StringUtils.isNotEmpty(cacheCurrentNode)) {
				
				CustomTreeNode treeNode = customTreeNode.getTreeNode(cacheCurrentNode, 10);
				if(treeNode!=null) {
					cacheCurrentNode = treeNode.getId();
				}else {
					cacheCurrentNode=customTreeNode.getId();
				}
				
			}else {
				cacheCurrentNode=customTreeNode.getId();
			}
		}
    		
		map.put("list", list);
		// A fresh timestamp makes each payload differ from the previous one, even when the tree
		// and selection are unchanged.
		map.put("skip", TimeServiceHelper.now());
		map.put("selectId", cacheCurrentNode);
		if(needClick)
			map.put("needClick", true);
		map.put("startId", startReport);
		customControl.setData(map);
		// With no tree, the cached tree is removed but the node id is kept. Otherwise both are
		// stored, so getCurrentSelectNode() reads the same tree the client shows.
		if(customTreeNode==null)
			this.clearCache(ReportQueryBasePlugin.CACHE_TREE);
		else {
			setCache(CACHE_CURRENT_NODEID, cacheCurrentNode);
			this.setCache(ReportQueryBasePlugin.CACHE_TREE,JSONObject.toJSONString(customTreeNode));
		}
    }
    
    /**
     * For a scheme flag, the target scheme named by targetPkId is queried and its bizmodel id
     * becomes the single dataset id. For a record flag, the ids are parsed from the tarDataSets
     * JSON parameter. Any other flag gives an empty list.
     */
    protected List<Long> getDataSetIdsByTarget() {
    	List<Long> dataSetIds = new ArrayList<>(16);
    	if(ReportQueryBasePlugin.SCHEME.equalsIgnoreCase(getTargetFlag())) {
    		Long id = Long.valueOf(getPkIdFromTargetData());
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,number,name,bizmodel", new QFilter[]{new QFilter("id", "=", id)});
			Long bizModel = dynamicObject.getLong("bizmodel");
			dataSetIds.add(bizModel);
		} else if(ReportQueryBasePlugin.RECORD.equalsIgnoreCase(getTargetFlag())) {
			String dataSetStr = (String)this.getView().getFormShowParameter().getCustomParam("tarDataSets");
			dataSetIds = (List<Long>)SerializationUtils.fromJsonString(dataSetStr,List.class);
		}
    	return dataSetIds;
    }
    
    /**
     * Asks the custom control to focus a node id, sending a fresh timestamp as refreshCustomTree()
     * does; empty ids send nothing.
     */
    public void treeFocusId(String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);
        map.put("focusId", id);
        map.put("skip", TimeServiceHelper.now());
        customControl.setData(map);
    }
    
    
    /**
     * 取当前缓存的报表模板，如果不存在则提示请先创建报表模板
     * @return
     */
    public String getCacheTemplatemodel(){
    	// When no template is cached, this shows a tip and returns null, so callers must handle
    	// null.
    	String templatemodelCache = getCache(CACHE_TEMPLATE_MODEL);
    	if(!StringUtils.isEmpty(templatemodelCache)) //当前缓存的有报表模板
    		return templatemodelCache;
    	//当前维度集没有创建过模版，则提示先创建模板
    	this.getView().showTipNotification(ResManager.loadKDString("请先创建报表模板。", "ReportQueryProcess_53", "epm-eb-formplugin", new Object[0]));
    	return null;
    }
    
    /**
     * 判断是否是目录，即类型是否为文件夹
     * @param curNode
     * @return
     */
    protected boolean isCatalog(CustomTreeNode curNode){
    	// A catalog is a node whose category is non-empty, does not start with "report" and is not
    	// "dim-category". For example, "report-public" and "dim-category" both give false.
    	return curNode != null && StringUtils.isNotEmpty(curNode.getCategory()) 
    			&&(curNode.getCategory().startsWith("report")==false)&& (!curNode.getCategory().equals("dim-category"));
    }
    
    /**
     * Finds the node for the tab key with a second argument of 20, stores it as the selected node,
     * and rebuilds the tree with a click request. If there is no cached tree or no matching node,
     * nothing changes.
     */
    protected void fireClickTreeNodeAndFocus(String tabRepKey) {
    	//开始模拟点击左侧树节点
		 CustomTreeNode root = getCacheTree();
		 if(root != null){
			 CustomTreeNode currentNode = root.getTreeNode(tabRepKey, 20);
			 if(currentNode != null) {
				 setCache(CACHE_CURRENT_NODEID, currentNode.getId());
				 refreshCustomTree();
			 }
		 }
    }
    
    /**
     * 这里主要是判断维度集
     * @return
     */
    protected boolean isFromTargetCusReport() {
    	return StringUtils.isNotEmpty(getPkIdFromTargetData());
    }
    
    protected boolean isLeftTreeLocked() {
    	// The left tree counts as locked only when the cache holds exactly "1".
    	return "1".equals(getCache("cache_lockLeftTree"));
    }
    
    /**
     * 刷新
     */
    public void clickRefresh(){
    	refreshCustomTree();
    }
    
    
    /**
     * 获取当前打开报表的缓存key
     * @return
     */
    protected String getCurNodeCacheName() {
    	// Reads the current tab key from the cache; for example, "tab_myinterest" becomes
    	// "tab_myinterest_nodeid". An empty tab key throws.
    	String tabKey = this.getCache(CACHE_TAB);
    	String result = getCurNodeCacheName(tabKey);
		return result;
    }
    private String getCurNodeCacheName(String tabKey) {
    	if(StringUtils.isEmpty(tabKey)) {
    		throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
    	}
		String result = "";
		result = tabKey+"_nodeid";
		return result;
    }
    
    /**
     * Closes the floating designer recorded in the cache, if any. The skip-flag is set during the
     * close and cleared afterwards, and sendFormAction pushes the close to the client. A page id
     * is recorded only for floating forms.
     */
    protected void beforeShowDesigner(String pageId, boolean isFloatForm){
    	IFormView view = this.getView().getView(this.getCache(CACHE_FLOAT_DESIGNER_PAGE_ID));
		//关闭之前浮动的设计器
		if(view != null) {
			//关闭期间不执行设计器打开时的逻辑
			this.setCache(ReportQueryBasePlugin.CACHE_NO_EXECUTE_SHOW_IN_DESIGNER, "1");
			view.close();
			//同步客户端缓存数据 
			this.getView().sendFormAction(view);
			this.clearCache(ReportQueryBasePlugin.CACHE_NO_EXECUTE_SHOW_IN_DESIGNER);
		}
		if(isFloatForm) {
			this.setCache(CACHE_FLOAT_DESIGNER_PAGE_ID, pageId);
		}
    }
    
    /**
     * 打开报表设计器
     * @param templateModel
     * @param isShareNode
     * @param isEmptyData
     */
    protected void showInContainerDesigner(ITemplateModel templateModel,boolean isShareNode, boolean isEmptyData){
    	// The switch-list and float buttons are hidden for shared nodes, and the share state is
    	// cached for later reads.
    	this.getView().setVisible(!isShareNode, "designer_switchlist","designer_float");
    	setCache("isMyShareNode", SerializationUtils.toJsonString(isShareNode));
    	FormShowParameter showParameter = new FormShowParameter();
    	//重置设计器的页面池缓存
    	this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap<String, String>()));
    	String pageId = getPageIdInCache(this.getPageCache(),"eb_rptquerydesigner");
    	this.beforeShowDesigner(pageId, false);
	    showParameter.setPageId(pageId);
	    showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam(CACHE_DATASET, getDataSetId());
        showParameter.setCustomParam("targetPkId", getPkIdFromTargetData());
        showParameter.setCustomParam("targetFlag", getTargetFlag());
        showParameter.setCustomParam(CACHE_TAB, isFromTargetCusReport()?"tab_dimset":"tab_myinterest");
        showParameter.setCustomParam("cur_node_id", this.getCache(CACHE_CURRENT_NODEID));
        showParameter.setCustomParam("cache_tree_node", this.getCache("treeData"));
        showParameter.setCustomParam("tab_myinterest_nodeid", this.getCache(CACHE_CURRENT_NODEID));
        // Passes the serialized template only when a template exists and data is not empty.
        // Otherwise it passes the cached dataset id under the node-id parameter; outside target
        // mode, this replaces the tab_myinterest_nodeid value set just above.
        if (templateModel != null && !isEmptyData)//有模板且非空数据时直接传递模板
            showParameter.setCustomParam(CACHE_TEMPLATE_MODEL, TemplateModelJSONUtil.toJSONString(templateModel));
        else
            showParameter.setCustomParam(isFromTargetCusReport()?"tab_dimset_nodeid":"tab_myinterest_nodeid", this.getCache(CACHE_DATASET));
        showParameter.setCustomParam(CACHE_REPORTQUERY, this.getCache(CACHE_REPORTQUERY));
        if (isFromTargetCusReport())
            showParameter.setCustomParam("needLockDim", this.getCache("needLockDim"+getCacheCurrentNode()));

        //分享设计器设置查询设置
        String querySettingCacheKey = "querysetting" + this.getCache(ReportQueryBasePlugin.CACHE_REPORTQUERY);
        // Shared query settings are stored under "querysetting" plus the report query id, and the
        // settings button is shown only when they exist.
        boolean showQuerySetting = this.getCache(querySettingCacheKey) != null;
        this.getView().setVisible(showQuerySetting, "btn_querysetting");
        if (showQuerySetting) {
            String querySetting = this.getCache(querySettingCacheKey);
            showParameter.setCustomParam("querysetting", querySetting);
            ShareSettingDto shareSettingDto = SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            // Copies each shared setting into the current node's cache so later reads match it. A
            // null field turns the call into a plain read, leaving the cached value as it was.
            getOrCacheUnit(shareSettingDto.getDataUnit());
            getOrCacheHideEmptyRow(shareSettingDto.getHideEmptyDataRow());
            getOrCacheHideEmptyCol(shareSettingDto.getHideEmptyDatCol());
            getOrCacheMemberShowType(shareSettingDto.getMemberShowType());
            if (shareSettingDto.getMetricDisplay() != null)
                getOrCacheMetricDisplay(SerializationUtils.toJsonString(shareSettingDto.getMetricDisplay()));
        }

        showParameter.setCustomParam("isMyShareNode", isShareNode);
	    // The designer opens inside this form's "designer" container, not as a separate window.
	    showParameter.setFormId("eb_rptquerydesigner");
	    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
	    showParameter.getOpenStyle().setTargetKey("designer");
	    showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
	    this.getView().showForm(showParameter);
    }
    
    /**
     * Builds a page id from the form id plus 10 random alphanumeric characters, such as
     * "eb_rptquerydesigner" followed by 10 characters. It then adds a pageId-to-formId entry to
     * the pagePool JSON map in the given cache.
     */
    protected String getPageIdInCache(IPageCache pageCache, String formId) {
  		String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if(cache != null) {
			map = (Map<String, String>)SerializationUtils.fromJsonString(cache, Map.class);
		}
		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));
		return pageId;
  	}

        /**
        * getCustomEventNode：自定义事件，节点信息
        * @param e
        * @return CustomTreeNode
        */
	@Nullable
	protected CustomTreeNode getCustomEventNode(CustomEventArgs e) {
		// Event arguments without the text "id" are treated as a node id and looked up in the
		// cached tree with a second argument of 20. Otherwise they are parsed as a JSON node. The
		// result is null when the cached tree is missing or no node matches.
		CustomTreeNode customTreeNode = null;
		// 节点信息不是json格式的，说明选中节点和上一刻一样（没有选中其它节点），使用缓存值即可
		if(e.getEventArgs().indexOf("id")==-1){
			CustomTreeNode cacheTree = getCacheTree();
			if(cacheTree!=null) {
				customTreeNode = cacheTree.getTreeNode(e.getEventArgs(),20);
			}
		}
		else{
			customTreeNode = JSONObject.parseObject(e.getEventArgs(), CustomTreeNode.class);
		}
		return customTreeNode;
	}
	
}
