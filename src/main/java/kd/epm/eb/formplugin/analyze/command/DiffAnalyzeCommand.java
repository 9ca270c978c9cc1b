/*
 * Base for diff-analysis commands, run through execute as a template method: beforeExecute binds
 * the plugin, its view and the page cache, the subclass's doExecute does the work, and
 * afterExecute caches the spread manager unless a command turned that off. Failures other than
 * KDBizException are logged and replaced by a generic localized business error. When doExecute
 * throws, the spread manager is not cached. The class also builds the display settings map (member
 * display, empty rows, unit, metric decimals, no-separator metrics, hidden dimensions). For each
 * setting, a page-cache value takes priority over the analysis scheme's configjson.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePluginConstant;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

public abstract class DiffAnalyzeCommand implements DiffAnalyzePluginConstant {
	
	/**
	 * 差异分析
	 */
	protected IDiffAnalyzePlugin formPlugin = null;
	
	/**
	 * 插件视图
	 */
	protected IFormView formView = null;
	
	/**
	 * 缓存接口
	 */
	protected IPageCache pageCache = null;
	
	/**
	 * 	命令执行完毕即后，是否自动调用缓存方案的方法缓存
	 */
	protected boolean cacheSMAfterExecute = true;
	
	/**
	 * The logger is created for the concrete subclass, so log entries show which command ran.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Subclasses read formPlugin, formView and pageCache, so this must run before doExecute. The
	 * execute method guarantees that order.
	 */
	protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
		this.formPlugin = formPlugin;
		this.formView = formPlugin.getView();
		this.pageCache = (IPageCache)formView.getService(IPageCache.class);
	}
	
	protected abstract void doExecute(IDiffAnalyzePlugin formPlugin);
	
	protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
		if (isCacheSMAfterExecute()) {
			formPlugin.cacheSpreadManager();
		}
	}

	public final void execute(IDiffAnalyzePlugin formPlugin) {
		beforeExecute(formPlugin);
		try {
			doExecute(formPlugin);
		} catch (Exception e) {
			log.error("DiffAnalyzeCommand:execute " + ThrowableHelper.toString(e));
			// Business exceptions are rethrown unchanged so their own message reaches the user.
			// Any other exception is replaced by a generic message.
			if (e instanceof KDBizException) {
				throw e;
			} else {
				log.error("DiffAnalyzeCommand:execute " + ThrowableHelper.toString(e));
				throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
			}
		}
		afterExecute(formPlugin);
	}
	
	public boolean isCacheSMAfterExecute() {
		return cacheSMAfterExecute;
	}

	/**
	 * Returns this so the flag can be set in the same expression that builds the command.
	 */
	public DiffAnalyzeCommand setCacheSMAfterExecute(boolean cacheSMAfterExecute) {
		this.cacheSMAfterExecute = cacheSMAfterExecute;
		return this;
	}
	

    /**
     * In edit-scheme mode the settings are always rebuilt, and the "diffDisplaySettings" cache is
     * neither read nor written. Otherwise the first call computes the settings and stores them as
     * JSON, and later calls deserialize that cached copy.
     */
    public Map<String, Object> getDiffDisplaySettings(boolean isEditSchemeMode) {
    	Map<String, Object> displaySettings = null;
    	if (isEditSchemeMode) {
    		displaySettings = getDiffDisplaySettings();
    	} else {
    		String str = pageCache.get("diffDisplaySettings");
    		if (StringUtils.isNotEmpty(str)) {
    			displaySettings = SerializationUtils.fromJsonString(str, Map.class);
    		} else {
    			// 1.从方案加载
    			displaySettings = getDiffDisplaySettings();
    			// 2.本地缓存
    			pageCache.put("diffDisplaySettings", SerializationUtils.toJsonString(displaySettings));
    		}
    	}
    	return displaySettings;
    }
    
    /**
     * 	获取参数设置
     */
    public Map<String, Object> getDiffDisplaySettings() {
    	// For each key, a non-empty page-cache entry wins over the scheme's configjson. Metric
    	// decimals are then filled in from the model.
    	Map<String, Object> displaySettings = Maps.newHashMapWithExpectedSize(4);
    	Map<String, Object> metricDisplays = new HashMap<>(16);
    	Set<String> metricDisplays_no_sep = new HashSet<>(16);
    	Set<String> hideDimensions = new HashSet<>(16);
    	Map configMap = new HashMap<>(16);
        DynamicObject schemeObject = (DynamicObject)formView.getModel().getValue("analyzescheme");
        // A missing scheme or empty configjson leaves configMap empty, so every config lookup
        // below yields null.
        if (schemeObject != null && StringUtils.isNotEmpty(schemeObject.getString("configjson"))) {
        	configMap = SerializationUtils.fromJsonString(schemeObject.getString("configjson"), Map.class);
        }
		DynamicObjectCollection metrics = MetricUtils.getMetricsByDataType(
				formPlugin.getModelId(), 
				Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()) 
				);
		// 浮点数据
		String cachedValue = formView.getPageCache().get("metricdisplay");
		if (StringUtils.isNotEmpty(cachedValue)) {
			Map<String,Object> map = SerializationUtils.fromJsonString(cachedValue, Map.class);
			metricDisplays.putAll(map);
		} else {
			Map<String,Object> map = DiffAnalyzeHelper.getConfigMapByKey(configMap, "metricdisplay");
			if (map != null) {
				metricDisplays.putAll(map);
			}
		}
		// 填充默认
		for (DynamicObject dynamicObject : metrics) {
			// putIfAbsent keeps explicit settings and only adds model defaults. For example, a
			// cached {"M1":2} plus model metrics M1 (decimalnum 4) and M2 (decimalnum 0) gives
			// {"M1":2,"M2":0}.
			metricDisplays.putIfAbsent(dynamicObject.getString("number"), dynamicObject.getInt("decimalnum"));
		}
		// 无分隔符
		cachedValue = formView.getPageCache().get("metricdisplay_no_sep");
		if (StringUtils.isNotEmpty(cachedValue)) {
			Set<String> set = SerializationUtils.fromJsonString(cachedValue, Set.class);
			metricDisplays_no_sep.addAll(set);
		} else {
			Set<String> set = DiffAnalyzeHelper.getSetValueByConfigKey(configMap, "metricdisplay_no_sep");
			if (set != null) {
				metricDisplays_no_sep.addAll(set);
			}
		}
        // 隐藏维度
		cachedValue = formView.getPageCache().get("hide_dimensions");
		if (StringUtils.isNotEmpty(cachedValue)) {
			Set<String> set = SerializationUtils.fromJsonString(cachedValue, Set.class);
			hideDimensions.addAll(set);
		} else {
			Set<String> set = DiffAnalyzeHelper.getSetValueByConfigKey(configMap, "hide_dimensions");
			if (set != null) {
				hideDimensions.addAll(set);
			}
		}
		
		// 成员名称，编码
		
        String defMemberDisplay = formView.getPageCache().get("defmemberdisplay");
        // Only null falls back to the config here. A cached empty string is kept as is, unlike the
        // set settings above, where empty counts as absent.
        if(defMemberDisplay == null){
         defMemberDisplay = (String)configMap.get("defmemberdisplay");
        }
        // 隐藏空行
        String defEmptyrowDisplay = formView.getPageCache().get("defemptyrowdisplay");
        if(defEmptyrowDisplay == null){
        	defEmptyrowDisplay = (String)configMap.get("defemptyrowdisplay");
        }
        // 单位显示
        String defUnitDisplay = formView.getPageCache().get("defunitdisplay");
        if(defUnitDisplay == null){
        	defUnitDisplay = (String)configMap.get("defunitdisplay");
        }
        
        // These three string values are null when neither the page cache nor the config has them.
        displaySettings.put("defmemberdisplay", defMemberDisplay);
        displaySettings.put("defemptyrowdisplay", defEmptyrowDisplay);
        displaySettings.put("defunitdisplay", defUnitDisplay);
        displaySettings.put("metricdisplay", metricDisplays);
        displaySettings.put("metricdisplay_no_sep", metricDisplays_no_sep);
        displaySettings.put("hide_dimensions", hideDimensions);
        return displaySettings;
    }
}
