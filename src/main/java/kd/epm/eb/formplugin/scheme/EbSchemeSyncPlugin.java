/*
 * Lets the user pick members for each dimension of a model and pushes the matching cube data
 * through an integration scheme. After a new record is created it builds a panel with one
 * multi-select member field per dimension, leaving out Scenario, Process and DataType. It refills
 * those fields from the scheme's saved dimcache string. On the sync button it queries the cube for
 * the chosen members and turns each mapped dimension value into the member property the scheme
 * asks for. It drops rows that repeat the primary-key fields, pushes the rows to the integration
 * service, and on success saves the chosen members back to dimcache.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.MultiBaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.Row;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 集成方案同步。
 */
public class EbSchemeSyncPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, DynamicPage {
	protected static Log log = LogFactory.getLog(EbSchemeSyncPlugin.class);
	private static String DIM_NUMBERS_CACHE = "dimNumberForms";

	/**
	 * 绑定动态面板控件映射
	 */
	@Override
	public void initialize() {
		super.initialize();

		// Each request builds a new plugin, so the page stored by setPage in createDimList has to
		// be re-bound to the view here before its dynamic controls can be found.
		if (this.getPage(this.getView()) != null) {
			this.getPage(this.getView()).bindCtrlMapping(this.getView());
		}
	}

	/**
	 * 注册各类事件监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Panel controls are keyed by the lower-cased dimension number, so the same key is used
		// here. A control that is not found is skipped rather than failing.
		this.addItemClickListeners("toolbarap");

		// 注册维度过滤事件
		DynamicInfoCollection allDimension = getAllDimsByModel();
		String dimNum = null;
		for (InfoObject dimInfo : allDimension.getValues()) {
			dimNum = (String) dimInfo.getValueByPropName("number");
			BasedataEdit dataEdit = (BasedataEdit) getControl(dimNum.toLowerCase());
			if (dataEdit != null) {
				dataEdit.addBeforeF7SelectListener(this);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The panel is built only for newly created data; the page saved on the view is what later
		// requests rely on.
		createDimList();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	/**
	 * 生成动态面板
	 */
	private void createDimList() {
		final DynamicInfoCollection dimInfos = getAllDimsByModel();
		final Page page = new Page();
		final Area area = new Area("pagepanel");
		MultiBaseEditElement f7 = null;
		String number = null;
		String name = null;
		String id = null;
		String memberForm = null;
		for (InfoObject info : dimInfos.getValues()) {
			number = (String) info.getValueByPropName("number");
			name = (String) info.getValueByPropName("name");
			id = (String) info.getValueByPropName("id");
			memberForm = (String) info.getValueByPropName("membermodel");

			// The element sign is the lower-cased dimension number. registerListener,
			// getSelectedDimInfos and saveSchemeCache all look up fields by that same key. The
			// dimension id is stored as a user object so onGetControl can filter the member list
			// by it.
			f7 = new MultiBaseEditElement(name, number.toLowerCase(), memberForm);
			f7.addUserObject("id", id);
			f7.setLabelDirection("v");
			area.addElement(f7);
		}
		page.addArea(area);

		this.setPage(this.getView(), page);
		page.updatePage(this.getView());

		// UI界面维度信息，已选择字段给值
		final String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("schemeId");
		final QFilter qfId = new QFilter("id", "=", IDUtils.toLong(schemeId));
		final DynamicObject scheme = QueryServiceHelper.queryOne("eb_schemeentity", "id,dimcache", new QFilter[] { qfId });
		final String dimCache = scheme.getString("dimcache");
		if (StringUtils.isNotBlank(dimCache)) {
			Long modelId = this.getModelId();
			if (modelId == null || modelId.equals(0L)) {
				throw new KDBizException(ResManager.loadKDString("获取“体系”信息失败。", "EbSchemeSyncPlugin_0", "epm-eb-formplugin", new Object[0]));
			}

			String[] singleDimInfos = dimCache.split(";");
			for (String singleDimInfo : singleDimInfos) {
				String number2 = singleDimInfo.split(":")[0];
				String idStr = singleDimInfo.split(":")[1];
				// 过滤掉情景、过程、数据类型 不能使用
				if (SysDimensionEnum.Scenario.getNumber().equals(number2) || SysDimensionEnum.Process.getNumber().equals(number2)
						|| SysDimensionEnum.DataType.getNumber().equals(number2)) {
					continue;
				}
				this.getModel().setValue(number2.toLowerCase(), getMemberIds(idStr));
			}
		}
	}

	/**
	 * 获取维度成员ID数组
	 * 
	 * @param idStr , 拼接
	 */
	private Long[] getMemberIds(final String idStr) {
		// Splits a comma-joined id list, for example "101,102" becomes [101L, 102L], each
		// converted with IDUtils.toLong.
		String[] memberIds = idStr.split(",");
		return Arrays.stream(memberIds).map(id -> IDUtils.toLong(id)).toArray(Long[]::new);
	}

	/**
	 * 克隆原实体类型作为新实体类型
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType oldMainType = e.getOriginalEntityType();

		MainEntityType newMainType = null;
		try {
			// Gives this form its own copy of the entity type instead of the original one. The
			// checked clone failure is rethrown unchecked.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
		e.setNewEntityType(newMainType);
	}

	/**
	 * 为动态面板中的维度控件设置维度过滤
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		if (this.getPage(this.getView()) != null) {
			// Only keys that belong to a panel element are handled. The returned field is limited
			// to members whose dimension equals the id stored on the element in createDimList.
			Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
			if (c != null) {
				BasedataEdit nus = (BasedataEdit) c.getControl(this.getView());
				nus.setQFilter(new QFilter("dimension", "=", IDUtils.toLong(c.getUserObject("id"))));
				e.setControl(nus);
			}
		}
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * 获取体系下维度信息。并排除默认维度（情景、过程、数据类型） 0: 维度ID.1: 维度编码.2: 维度名称.3: 维度成员动态表单
	 */
	private DynamicInfoCollection getAllDimsByModel() {
		// The dimension list is serialized to base64 in the page cache under allDimensionInfo.
		// After the first call in a page session it is read from there instead of being queried
		// again.
		String cacheStr = this.getPageCache().get("allDimensionInfo");
		if (cacheStr != null) {
			return (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(cacheStr);
		}

		final Long modelId = this.getModelId();
		if (modelId == null || modelId.equals(0L)) {
			throw new KDBizException(ResManager.loadKDString("获取“体系”信息失败。", "EbSchemeSyncPlugin_0", "epm-eb-formplugin", new Object[0]));
		}

		// Dimensions are sorted by dseq, which sets the order of the fields on the panel.
		final DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,name,number,membermodel",
				new QFilter[] { new QFilter("model", "=", modelId) }, "dseq");
		final DynamicInfoCollection dimInfos = new DynamicInfoCollection(
				ResManager.loadKDString("维度列表信息", "EbSchemeSyncPlugin_1", "epm-eb-formplugin", new Object[0]),
				new String[] { "id", "number", "name", "membermodel" });
		String dimNumber = null;
		Object[] vals = null;
		String val = null;
		int nums = 0;
		for (DynamicObject dim : dims) {
			// 不同步情景、过程、数据类型。
			dimNumber = dim.getString("number");
			if (SysDimensionEnum.Scenario.getNumber().equals(dimNumber) || SysDimensionEnum.Process.getNumber().equals(dimNumber)
					|| SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
				continue;
			}

			// Values are read with getString in the prop order id, number, name, membermodel. The
			// id is therefore stored as a string, which is why callers cast it to String.
			vals = new Object[dimInfos.getProps().size()];
			nums = 0;
			for (String prop : dimInfos.getProps()) {
				val = dim.getString(prop);
				vals[nums++] = val;
			}
			dimInfos.addInfo(vals);
		}

		this.getPageCache().put("allDimensionInfo", SerializationUtils.serializeToBase64(dimInfos));

		return dimInfos;
	}

	/**
	 * 工具栏按钮点击
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		final String actionKey = evt.getItemKey();
		// The operation log is written only if beginSycnData returns normally; any exception it
		// throws skips the log.
		if (actionKey.equals("btn_sync")) {
			beginSycnData();
			final MultiLangEnumBridge opName = new MultiLangEnumBridge("开始同步", "AbstractMultiReportPlugin_135", "epm-eb-budget");
			final MultiLangEnumBridge opDesc = new MultiLangEnumBridge("集成方案同步成功", "AbstractMultiReportPlugin_136", "epm-eb-budget");
			OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "syn", opName, opDesc, null);
		}

	}

	/**
	 * 获取预算集成方案信息。
	 */
	private DynamicObject getEbSchemeInfo() {
		// Loads the full scheme record, including its entryentity mapping rows and
		// iscschemetrigger, which beginSycnData needs.
		final String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("schemeId");
		final DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_schemeentity");
		if (scheme == null) {
			throw new KDBizException(ResManager.loadKDString("获取预算集成方案信息出错。", "EbSchemeSyncPlugin_2", "epm-eb-formplugin", new Object[0]));
		}

		return scheme;
	}

	/**
	 * 开始同步数据
	 */
	private void beginSycnData() {
		// 获取同步配置信息
		final DynamicObject ebScheme = getEbSchemeInfo();

		// 1.1获取维度映射
		// 0 维度编码，1. 维度属性，2. 目标字段编码，3. 是否主键
		final DynamicInfoCollection dimMapInfos = new DynamicInfoCollection(
				ResManager.loadKDString("预算集成方案匹配信息-维度编码、维度属性、目标字段编码、是否主键", "EbSchemeSyncPlugin_3", "epm-eb-formplugin", new Object[0]),
				new String[] { "dimNumber", "dimProp", "targetFieldNum", "isPk" });

		// 校验是否已选维度。 已选择的维度成员列表
		final DynamicInfoCollection selectedDims = getSelectedDimInfos();
		
		// 构造将要同步数据过滤条件
		final String modelCubeNum = getModelCubeNum();
		final Long modelId = this.getModelId();
		final SQLBuilder sql = new SQLBuilder(modelCubeNum);
		// Filters use member numbers, not ids. Only dimensions with at least one member chosen
		// appear in selectedDims.
		for (InfoObject selectDim : selectedDims.getValues()) {
			sql.addFilter((String) selectDim.getValueByPropName("dimNum")
					, ((List<String>) selectDim.getValueByPropName("memberNums")).toArray(new String[1]));
		}
		// With no dimension chosen the cube query would have no member filter, so the sync is
		// refused.
		if (sql.getFilters().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请至少选择一个维度过滤条件。", "EbSchemeSyncPlugin_4", "epm-eb-formplugin", new Object[0]));
		}

		// 读取方案维度映射明细
		String dimNumber = null;
		String dimProp = null;
		String targetFieldNum = null;
		boolean isPk = false;
		for (DynamicObject dimMap : ebScheme.getDynamicObjectCollection("entryentity")) {
			dimNumber = dimMap.getString("dimnumber");
			dimProp = dimMap.getString("dimprop");
			targetFieldNum = dimMap.getString("targetfieldnum");
			isPk = dimMap.getBoolean("ispk");

			// 1.1添加维度明细信息
			dimMapInfos.addInfo(new Object[] { dimNumber, dimProp, targetFieldNum, isPk });
		}

		// 2.1构造查询字段，以查询需要同步的数据
		// 去重、得到所有维度编码
		final Set<Object> dimVersions = new HashSet<>(dimMapInfos.getAllValOfOneProp("dimNumber"));
		for (Object dimNum : dimVersions) {
			sql.addSelectField(String.valueOf(dimNum));
		}
		// 查询金额度量
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

		writeDataLog("olap_query_prop", sql.toString());
		final MDResultSet datas = OlapServiceHelper.queryData(sql);
		final List<Map<String, Object>> syncData = new ArrayList<>(16);

		// 获取每个维度涉及成员的对应属性值 ，去重
		final DynamicInfoCollection dimMemberGroups = new DynamicInfoCollection(
				ResManager.loadKDString("维度成员分组信息-维度编码、成员列表、维度属性列表、成员具体信息", "EbSchemeSyncPlugin_5", "epm-eb-formplugin",
						new Object[0]),
				new String[] { "dimNum", "memberSet", "dimPropSet", "memberObjectList" });
		InfoObject groupInfo = null;
		Set<String> memberSet = null;
		Set<String> dimPropSet = null;

		String val = null;
		Map<String, Object> rowData = null;
		while (datas.next()) {
			rowData = new HashMap<>(16);
			Row row = datas.getRow();

			for (InfoObject dimMap : dimMapInfos.getValues()) {
				targetFieldNum = (String) dimMap.getValueByPropName("targetFieldNum");
				dimProp = (String) dimMap.getValueByPropName("dimProp");
				dimNumber = (String) dimMap.getValueByPropName("dimNumber");
				val = row.getString(dimNumber);

				// The value is kept as a placeholder "dim!!!member!!!prop", for example
				// "Entity!!!E001!!!name", until member properties have been loaded. If two
				// mappings share a target field, the later one overwrites the earlier.
				rowData.put(targetFieldNum, dimNumber + "!!!" + val + "!!!" + dimProp);

				// 2.1构造维度成员分组信息
				groupInfo = dimMemberGroups.getInfoByOneProp("dimNum", dimNumber);
				// Builds one group per dimension holding the member numbers seen and the
				// properties needed. "number" is always added because the lookup map below is
				// keyed by member number.
				if (groupInfo == null) {
					memberSet = new HashSet<>(16);
					dimPropSet = new HashSet<>(16);
					memberSet.add(val);
					dimPropSet.add("number");
					dimPropSet.add(dimProp);
					dimMemberGroups.addInfo(new Object[] { dimNumber, memberSet, dimPropSet, null });
				} else {
					memberSet = (Set<String>) groupInfo.getValueByPropName("memberSet");
					dimPropSet = (Set<String>) groupInfo.getValueByPropName("dimPropSet");
					memberSet.add(val);
					dimPropSet.add(dimProp);
				}
			}

			// 添加到同步列表中
			syncData.add(rowData);
		}

		log.info("olap_query_datasize : " + syncData.size());
		// 获取维度成员分组具体数据
		QFilter qModel = new QFilter("model", "=", modelId);
		QFilter qMemberNum = null;
		QFilter qDimNum = null;
		// Members with shared storage type are left out of the property lookup.
		QFilter qType = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		Map<String, Map<String, Object>> memberValues = null;
		for (InfoObject group : dimMemberGroups.getValues()) {
			dimNumber = (String) group.getValueByPropName("dimNum");
			dimPropSet = (Set<String>) group.getValueByPropName("dimPropSet");
			memberSet = (Set<String>) group.getValueByPropName("memberSet");

			// Queries each dimension's member entity once for all members seen in the result,
			// rather than once per row.
			qMemberNum = new QFilter("number", "in", memberSet);
			qDimNum = new QFilter("dimension.number", "=", dimNumber);
			String form = ModelServiceHelper.getDimEntityKeyByDImNum(dimNumber);

			// 维度成员信息
			final DataSet dataSet = QueryServiceHelper.queryDataSet("querymemb", form, String.join(",", dimPropSet),
					new QFilter[] { qModel, qMemberNum, qDimNum, qType }, null);
			memberValues = new HashMap<>(memberSet.size());
			Map<String, Object> membVals = null;
			kd.bos.algo.Row row = null;
			while (dataSet.hasNext()) {
				row = dataSet.next();
				membVals = new HashMap<>(dimPropSet.size());
				for (String prop : dimPropSet) {
					membVals.put(prop, row.get(prop));
				}
				// Keyed by member number; a number returned twice keeps the later row's values.
				memberValues.put(row.getString("number"), membVals);
			}

			group.setValueByPropName("memberObjectList", memberValues);
		}

		// 开始拼接真实对象
		/**
		 * 可能会出现错误，暂以提示形式返回
		 */
		final Set<String> errorInfos = new HashSet<>(16);
		final Iterator<Map<String, Object>> iterator = syncData.iterator();
		Map<String, Object> row = null;
		Map<String, Object> membVals = null;
		String[] val2 = null;
		String dimNun = null;
		String memberNum = null;
		// Target fields of mappings flagged as primary key. Their values in each row are joined to
		// form a duplicate-check key. If none are flagged the key is empty and no rows are
		// dropped.
		final Set<Object> pkFields = new HashSet<>(
				dimMapInfos.getAllValOfOnePropByAnotherProp("targetFieldNum", "isPk", true));
		final List<String> singleData = new ArrayList<>(16);
		final StringBuilder data = new StringBuilder();
		while (iterator.hasNext()) {
			row = iterator.next();
			data.setLength(0);
			// 按主键去重
			for (Object pkField : pkFields) {
				data.append(row.get(pkField));
			}
			if (data.length() != 0) {
				// A later row whose key was already seen is removed from syncData, so only the
				// first row with each key is pushed. singleData is a list, so each check scans
				// every key kept so far.
				if (singleData.contains(data.toString())) {
					iterator.remove();
					continue;
				}
				singleData.add(data.toString());
			}

			for (Entry<String, Object> rowVlas : row.entrySet()) {
				boolean replaceSuss = false;
				// Each entry still holds the placeholder string at this point. It is replaced
				// once, in place, with the requested property value of the member.
				val2 = ((String) rowVlas.getValue()).split("!!!");
				dimNun = val2[0];
				memberNum = val2[1];
				dimProp = val2[2];

				memberValues = (Map<String, Map<String, Object>>) dimMemberGroups.getValOfOnePropByAnotherProp("memberObjectList", "dimNum",
						dimNun);
				if (memberValues != null) {
					membVals = memberValues.get(memberNum);
					if (membVals != null) {
						rowVlas.setValue(membVals.get(dimProp));
						replaceSuss = true;
					}
				}

				if (!replaceSuss) {
					// Each member that cannot be resolved yields one message. The set collapses
					// repeats when many rows share the same member.
					String msg = ResManager.loadResFormat("维度“%1”下的成员“%2”信息获取失败。", "EbSchemeSyncPlugin_8", "epm-eb-formplugin", new Object[] { dimNun, memberNum });
					errorInfos.add(msg);
				}
			}
		}

		// 有错误则提示。
		if (!errorInfos.isEmpty()) {
			CommonServiceHelper.showErrorInfoForm(this.getView(), new ArrayList<String>(errorInfos),
					ResManager.loadKDString("同步失败","EbSchemeSyncPlugin_9", "epm-eb-formplugin", new Object[0]));
		} else {
			// 同步数据到集成云
			final DynamicObject iscSchemeNum = ebScheme.getDynamicObject("iscschemetrigger");
			if (iscSchemeNum == null) {
				throw new KDBizException(ResManager.loadKDString("集成云对应集成方案获取失败。", "EbSchemeSyncPlugin_10", "epm-eb-formplugin", new Object[0]));
			}
			writeDataLog("bginSync_data", syncData.toString());
			// Pushes the rows through the integration service, using the number of the linked
			// integration scheme.
			Map<String, Object> execution = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "push",
					new Object[] { iscSchemeNum.getString("number"), syncData });
			// Success requires the success entry to equal Boolean true. The message reports rows
			// submitted and the service's total_count. Only then is the selection saved to
			// dimcache and the form closed.
			if (execution.get("success") != null && execution.get("success").equals(true)) {
				String msg = ResManager.loadResFormat("同步完成。提交同步%1行，成功同步%2行。", "EbSchemeSyncPlugin_11", "epm-eb-formplugin",
						new Object[] { syncData.size(), execution.get("total_count") });
				this.getView().returnDataToParent(msg);
				saveSchemeCache(ebScheme);
				this.getView().close();
				return;
			}
			// On failure the form stays open and shows the message returned by the service.
			CommonServiceHelper.showErrorInfoForm(this.getView(), Collections.singletonList((String) execution.get("msg")),
					ResManager.loadKDString("同步错误","EbSchemeSyncPlugin_14", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 写日志保存
	 * 
	 * @param logKey
	 * @param logInfo
	 */
	private void writeDataLog(String logKey, String logInfo) {
		try {
			int dataStringLength = logInfo.length();
			// Long text is split into 2000-character pieces with numbered keys. For example, 4500
			// characters give key1 for 0 to 2000, key2 for 2000 to 4000 and key3 for 4000 to 4500.
			// Exactly 2000 characters give a single key1 line.
			if (dataStringLength < 2000) {
				log.info(logKey + " : " + logInfo);
			} else {
				int i = 0;
				int j = 1;
				int z = 0;
				while (true) {
					z = i + 2000;
					if (z < dataStringLength) {
						log.info(logKey + j + " : " + logInfo.substring(i, z));
						i = z;
						j++;
					} else {
						log.info(logKey + j + " : " + logInfo.substring(i, dataStringLength));
						break;
					}
				}
			}
		} catch (Exception e) {
			log.error("write log error:", e);
		}

	}

	/**
	 * 保存同步的维度信息到方案缓存中
	 */
	private void saveSchemeCache(DynamicObject ebScheme) {
		// 格式为：维度编码:成员对应的ID,ID，;
		final StringBuilder sb = new StringBuilder();
		final DynamicInfoCollection allDimension = getAllDimsByModel();
		String dimNum = null;
		for (InfoObject dimInfo : allDimension.getValues()) {
			dimNum = (String) dimInfo.getValueByPropName("number");

			// Reads each panel field by its lower-cased key; fields with no members chosen add
			// nothing to the string.
			DynamicObjectCollection docs = (DynamicObjectCollection) this.getModel().getValue(dimNum.toLowerCase());
			if (docs != null && docs.size() > 0) {
				if (sb.indexOf(dimNum + ":") < 0) {
					sb.append(dimNum).append(":");
				}
				for (DynamicObject doc : docs) {
					DynamicObject dim = (DynamicObject) doc.get("fbasedataid");
					sb.append(dim.getString("id")).append(",");
				}
				// Drops the comma after the last id. For example, the fields give
				// "Entity:101,102;Account:201;", and the trailing semicolon is removed below.
				if (sb.lastIndexOf(",") == sb.length() - 1) {
					sb.deleteCharAt(sb.lastIndexOf(","));
				}
				sb.append(";");
			}
		}
		if (sb.lastIndexOf(";") == sb.length() - 1) {
			sb.deleteCharAt(sb.lastIndexOf(";"));
		}

		// 保存方案信息
		ebScheme.set("dimcache", sb.toString());
		SaveServiceHelper.save(new DynamicObject[] { ebScheme });
		
		MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "EbSchemeSyncPlugin_15",
				"epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功", "EbSchemeSyncPlugin_16",
				"epm-eb-formplugin");
		OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "save", opName, opDesc, null);
	}

	private DynamicInfoCollection getSelectedDimInfos() {
		Page p = this.getPage(this.getView());
		final DynamicInfoCollection selectedDims = new DynamicInfoCollection(
				ResManager.loadKDString("已选择的维度信息成员-维度编码-维度程序编码列表", "EbSchemeSyncPlugin_17", "epm-eb-formplugin", new Object[0]),
				new String[] { "dimNum", "memberNums" });
		if (p != null) {
			final List<String> dimNums = new ArrayList<>(16);
			// Collects the sign of every panel element, which is the lower-cased dimension number
			// and also the property name on the data entity.
			p.getAreaList().forEach(f -> f.getElementListList().forEach(ee -> {
				String num = ee.getSign();
				dimNums.add(num);
			}));

			DynamicObjectCollection val = null;
			DynamicObject wholeEntry = this.getModel().getDataEntity();
			for (String dimNum : dimNums) {
				val = (DynamicObjectCollection) wholeEntry.getDynamicObjectCollection(dimNum);
				if (val != null && !val.isEmpty()) {
					final List<String> memberNums = new ArrayList<>(16);
					// Member numbers are collected instead of ids because SQLBuilder filters the
					// cube by member number.
					val.forEach(f -> memberNums.add(f.getDynamicObject("fbasedataid").getString("number")));
					selectedDims.addInfo(new Object[] { dimNum, memberNums });
				}
			}
		}

		return selectedDims;
	}

	/**
	 * 获取体系ID
	 */
	public long getModelId() {
		final String modelId = (String) this.getView().getFormShowParameter().getCustomParam("model");
		// A missing model parameter gives 0, which callers reject with the "model not found"
		// error. A non-numeric value makes parseLong throw.
		if (modelId == null) {
			return 0L;
		}

		return Long.parseLong(modelId);
	}

	/**
	 * 获取立方体编码
	 */
	private String getModelCubeNum() {
		final Long modelId = this.getModelId();
		final DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number",
				new QFilter[] { new QFilter("id", "=", modelId) });
		if (model == null) {
			throw new KDBizException(ResManager.loadKDString("获取“体系”信息失败。", "EbSchemeSyncPlugin_0", "epm-eb-formplugin", new Object[0]));
		}

		// The model number is used as the cube name for SQLBuilder.
		return model.getString("number");
	}

	/**
	 * 动态新面板f7选择监听
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		try {
			FormShowParameter formParam = event.getFormShowParameter();
			// Only the list-style selector is replaced. The property name is lower case, so it is
			// mapped back to the dimension number with its original case before the dimension is
			// looked up.
			if (formParam instanceof ListShowParameter) {
				// 获取当前的编号
				final DynamicInfoCollection allDimInfo = getAllDimsByModel();
				String number = event.getProperty().getName();
				for (InfoObject dimInfo : allDimInfo.getValues()) {
					String dimNum = (String) dimInfo.getValueByPropName("number");
					if (number.equals(dimNum.toLowerCase(Locale.getDefault()))) {
						number = dimNum;
						break;
					}
				}

				final long modelId = getModelId();
				final MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, number),
						ListSelectedRow.class.getName());
				// Opens the member selector with multi-select on, in place of the default
				// base-data list.
				f7Param.setMultiSelect(true);
				NewF7Utils.openF7(event, f7Param);
			}
		} catch (Exception e) {
			log.error(e);
			// Any failure is logged and rethrown as a business exception carrying only the
			// message.
			throw new KDBizException(e.getMessage());
		}
	}

	public String getBizAppId() {
		// Used with getBizEntityNumber to tag the operation log entries written after sync and
		// save.
		return this.getView().getFormShowParameter().getAppId();
	}

	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}
}
