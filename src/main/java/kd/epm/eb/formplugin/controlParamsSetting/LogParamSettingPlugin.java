/*
 * Hosts a settings page whose tree lists one node per log parameter type and whose panel embeds
 * that type's form. On creation the tree is built from the enum and cached as JSON in the page
 * cache. Each node click closes the previously embedded form, opens the clicked node's form in the
 * panel and stores its page id. Saving uses that stored page id to reach the embedded form. It
 * lets the form's plug-in handle the click, checks required fields, and then writes the form data
 * as JSON to the parameter table, keyed by node and model.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description 日志参数设置
 */
public class LogParamSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	/**
	 * Page-cache key for the page id of the form now embedded in the panel. It is set on a node
	 * click, removed when that form is closed, and read on save.
	 */
	private static final String SETTING_PAGE_CACHE = "settingPageCache";
	/**
	 * Page-cache key for the JSON of the whole tree, so each click can rebuild the tree from it.
	 */
	private static final String TREE_NODE_CACHE = "treenodecache";

	private static final String TREE_VIEW = "treeviewap";
	private static final String SETTINGS_PANEL = "settingspanel";

	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_REFRESH = "btn_refresh";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tree = this.getControl(TREE_VIEW);
		tree.addTreeNodeClickListener(this);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		TreeNode root = buildRootNode();
		IPageCache pageCache = this.getPageCache();
		// Clicks arrive in later requests, so the tree is kept here and rebuilt from this JSON in
		// treeNodeClick.
		pageCache.put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));

		TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW);
		tree.addNode(root);

		// "0" is the root id set in buildRootNode.
		tree.expand("0");

		// Save and refresh stay off until a node that has a form is clicked.
		this.getView().setEnable(false, BTN_SAVE, BTN_REFRESH);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The old form is closed first, so the cached page id is cleared even when this click
		// returns early.
		closeParameterForm();

		String nodeId = (String) evt.getNodeId();
		String rootCache = this.getPageCache().get(TREE_NODE_CACHE);
		TreeNode root = SerializationUtils.fromJsonString(rootCache, TreeNode.class);
		if (root.getId().equalsIgnoreCase(nodeId)) {
			this.getView().setEnable(false, BTN_SAVE, BTN_REFRESH);
			return;
		}

		// Yields null if the clicked id is not in the cached tree.
		TreeNode checkedNode = root.getTreeNode(nodeId, 10);
		TreeView tree = (TreeView) this.getControl(TREE_VIEW);

		tree.focusNode(checkedNode);

		if (checkedNode == null) {
			this.getView().setEnable(false,new String[]{BTN_SAVE, BTN_REFRESH});
			return;
		}
		// Node data holds the form id copied from the enum; a node without one cannot be edited.
		String formId = (String) checkedNode.getData();
		if (StringUtils.isEmpty(formId)) {
			this.getView().setEnable(false,new String[]{BTN_SAVE, BTN_REFRESH});
			return;
		}

		FormShowParameter showParameter = getFormShowParameter(nodeId, formId);
		this.getView().showForm(showParameter);
		this.getView().setEnable(true, new String[]{BTN_SAVE, BTN_REFRESH});

		// Stored so that saveData and the next click can reach this embedded form.
		this.getPageCache().put(SETTING_PAGE_CACHE, showParameter.getPageId());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only save is handled here; every other key, refresh included, falls to the default
		// branch.
		switch (key) {
			case BTN_SAVE:
				saveData(evt);
				break;
			default:
				break;
		}
	}

	/**
	 * With a plug-in name, the proxy is asked for that plug-in. With an empty name, the first
	 * registered plug-in is used. The method returns null when none is found.
	 */
	private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
		IFormPlugin plugin = null;
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
		if (StringUtils.isNotEmpty(pluginName)) {
			plugin = pluginProxy.getPlugin(pluginName);
		} else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
			plugin = (IFormPlugin) pluginProxy.getPlugIns().get(0);
		}
		return plugin;
	}

	/**
	 * 保存数据
	 *
	 * @param evt 响应事件
	 */
	private void saveData(ItemClickEvent evt) {
		IPageCache pageCache = this.getPageCache();
		// Nothing is saved when no form is embedded, for example right after the root was clicked.
		IFormView parameterView = this.getView().getView(pageCache.get(SETTING_PAGE_CACHE));
		if (parameterView == null) {
			return;
		}
		// The node id comes from the custom parameter set in getFormShowParameter, so it matches
		// the enum's node id.
		long nodeId = Convert.toLong(parameterView.getFormShowParameter().getCustomParam("nodeid"));
		LogParamEnum logParamEnum = LogParamEnum.getEnumByNodeId(nodeId);
		if (logParamEnum != null) {
			// The embedded form's own plug-in gets the save click first, before required fields
			// are checked and its data is read.
			IFormPlugin formPlugin = getFormPlugin(parameterView, logParamEnum.getPlugin());
			if (formPlugin != null) {
				formPlugin.itemClick(evt);
			}
		}
		IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
		DynamicObject dataEntity = parameterModel.getDataEntity();

		List<FieldTip> fieldKeys = getMustInputKey(dataEntity);
		// Example: blank required fields shown as A and B give the prompt followed by “A”,“B”,
		// with the last comma then turned into a full stop.
		if (fieldKeys.size() != 0) {
			// 请按要求填写
			StringBuilder errorDesc = new StringBuilder().append(ResManager.loadKDString("请按要求填写", "EbParamSettingPlugin_30", "epm-eb-formplugin"));
			for (FieldTip fieldKey : fieldKeys) {
				String paramKey = fieldKey.getFieldKey();
				String paramName = dataEntity.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
				errorDesc.append("“").append(paramName).append("”").append(",");
			}
			// The list is non-empty here, so the last character is always the trailing comma.
			errorDesc.setCharAt(errorDesc.length() - 1, '。');
			this.getView().showTipNotification(errorDesc.toString());
			return;
		}

		// The embedded form must carry a model field. Its id, together with the node id, keys the
		// stored row.
		Long modelId = dataEntity.getDynamicObject("model").getLong("id");

		boolean isExist = false;
		String querySql =
				"select fparams from t_eb_param_setting " +
				"where fnodeid = ? and fmodelid = ?";
		// This lookup decides between update and insert, so saving again overwrites the existing
		// row instead of adding another.
		try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql,
				new Object[]{nodeId, modelId})) {
			if (ds != null && ds.hasNext()) {
				isExist = true;
			}
		}
		// The whole data entity is stored as JSON in fparams.
		String jsonString = SerializationUtils.toJsonString(dataEntity);
		String sql;
		Object[] params;
		Date date = new Date();
		if (isExist) {
			sql =
					"update t_eb_param_setting set " +
					"fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
			params = new Object[]{jsonString, date, nodeId, modelId};
		} else {
			sql =
					"insert into t_eb_param_setting " +
					"(fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values " +
					"(?,?,?,?,?,?)";
			// A new row gets a global id, and the current time as both create and modify date.
			params = new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId, jsonString, date, date};
		}
		boolean result = DB.execute(BgBaseConstant.epm, sql, params);
		// When the statement fails, nothing further happens and no message is shown.
		if (result) {
			// Only the rule parameter form clears the OLAP audit cache, keyed by the model's shown
			// number.
			if ("eb_rule_param".equals(parameterView.getFormShowParameter().getFormId())) {
				OlapDataAuditService.getInstance().clearCache(dataEntity.getDynamicObject("model").getString("shownumber"));
			}
			// Drops the cached parameters for this model and node so that later reads load the new
			// row. The key is the prefix, model id and node id run together.
			Cache.get().remove("eb_param_cache" + modelId + nodeId);

			FormConfig formConfig = parameterView.getFormShowParameter().getFormConfig();
			// The log entry needs the form caption. Without one, the save is not logged, but
			// success is still shown.
			if (formConfig != null && formConfig.getCaption() != null) {
				this.writeLog(null, "save",
						new MultiLangEnumBridge("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin"),
						new MultiLangEnumBridge("保存%1$s成功", "EbParamSettingPlugin_38", "epm-eb-formplugin"),
						new String[]{formConfig.getCaption().getLocaleValue()});
			}
			// 保存成功
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EbParamSettingPlugin_32", "epm-eb-formplugin"));
		}
	}

	/**
	 * @param nodeId 树节点id
	 * @param formId 表单id
	 * @return 表单打开参数
	 */
	private FormShowParameter getFormShowParameter(String nodeId, String formId) {
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the form inside the settings panel rather than in a new window.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(SETTINGS_PANEL);
		showParameter.setFormId(formId);
		// saveData reads nodeid back from here.
		showParameter.setCustomParam("nodeid", nodeId);
		return showParameter;
	}

	/**
	 * 关闭上一个树节点对应的表单
	 */
	private void closeParameterForm() {
		String pageId = this.getPageCache().get(SETTING_PAGE_CACHE);
		if (pageId != null) {
			Map<String, Object> arg = new HashMap<>(16);
			arg.put("pageId", pageId);
			IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			// The form is closed by a client action on the stored page id. The cache entry is then
			// removed so save no longer targets it.
			clientViewProxy.addAction("closeWindow", arg);
			this.getPageCache().remove(SETTING_PAGE_CACHE);
		}
	}

	private TreeNode buildRootNode() {
		TreeNode treeNode = new TreeNode();
		treeNode.setParentid("");
		// afterCreateNewData expands this root id, and treeNodeClick compares clicked ids against
		// it.
		treeNode.setId("0");
		treeNode.setText(ResManager.loadKDString("分类", "EbParamSettingPlugin_1", "epm-eb-formplugin"));

		// Adds one child per enum value, with the node id as id, the localised name as text and
		// the form id as data.
		for (LogParamEnum value : LogParamEnum.values()) {
			TreeNode entry = new TreeNode();
			entry.setParentid(treeNode.getId());
			entry.setId(value.getNodeId().toString());
			entry.setText(value.getName().loadKDString());
			entry.setData(value.getFormId());
			treeNode.addChild(entry);
		}
		return treeNode;
	}

	/**
	 * 如果存在没填写的必填项，向界面提醒哪些项没填写
	 */
	private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
		List<FieldTip> keys = new ArrayList<>();
		IDataEntityType type = dataEntity.getDataEntityType();
		DataEntityPropertyCollection props = type.getProperties();
		for (IDataEntityProperty prop : props) {
			// Boolean properties are skipped, so a required checkbox never adds a tip.
			if (prop instanceof BooleanProp) {
				continue;
			}
			if (prop instanceof FieldProp) {
				FieldProp fieldProp = (FieldProp) prop;
				// A required field counts as missing when its value is blank by the platform
				// StringUtils check. saveData reads only the field key of each tip.
				if (fieldProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(fieldProp.getName()))) {
					keys.add(
							new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldProp.getName(),
									new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin")).getLocaleValue())
					);
				}
			} else if (prop instanceof BasedataProp) {
				// Base data references get the same required check as plain fields.
				BasedataProp basedataProp = (BasedataProp) prop;
				if (basedataProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(basedataProp.getName()))) {
					keys.add(
							new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, basedataProp.getName(),
									new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin")).getLocaleValue())
					);
				}
			}
		}
		return keys;
	}

	@Override
	public boolean isCheckModel() {
		// Answers false to the base plug-in's model check.
		return false;
	}
}
