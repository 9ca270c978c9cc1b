/*
 * Backs the offset-rule settings form. It loads an OffsetRule passed in serialized form and shows
 * its head fields, its sender and receiver account entries, and a tree of consolidation orgs taken
 * from an entity view. On save it writes all of this back to eb_offsetrule. afterCreateNewData
 * stores the serialized rule, the model id and the business model id in the page cache, and the
 * F7, validation and save code read them back from there. Account pickers open member F7s filtered
 * by the chosen metrics and drill-down dimensions. Their close callbacks fill entry rows after
 * duplicate and sender/receiver hierarchy checks. Saving runs three validators in order, persists
 * the rule, records member references and writes an operation log.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetRule;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 抵消规则设置
 *
 */
public class OffsetRuleSettingPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

	private final static String CTRL_KEY_AUDITTRAIL = "audittrail";// 业务事务
	private final static String CTRL_KEY_DESTAUDITTRAIL = "destaudittrail";// 对应业务事务
	private final static String CTRL_KEY_CURRENCY = "currency";// 币别
	private final static String CTRL_KEY_SENDACCOUNT = "sendaccount";// 参与者（成本费用科目）
	private final static String CTRL_KEY_ACCEPTACCOUNT = "acceptaccount";// 收入方（成本费用科目）
	private final static String ENTITYVIEW = "entityview";// 实体视图
	private final static String ASSISTDIM = "assistdim";// 下钻维度
	private final static String VARACCOUNT = "varaccount";// 差额科目
	private final static String ENTRYENTITYSEND = "entryentitysend";// 发送方单据体
	private final static String ENTRYENTITYRECV = "entryentityrecv";// 接收方单据体
	public final static String OFFSETRULE_INFO = "OFFSETRULE_INFO";// 规则数据
	public final static String OFFSETRULE_CACHE = "offsetRule";// 缓存规则数据key
	public final static String TREENTRYENTITY = "treeentryentity";

	/**
	 * Filled by initMetricMap with every metric member of the model in both directions, number to
	 * id and id to number, in one map. Callers look up member ids by the MONEY and AMOUNT numbers.
	 */
	private Map<String, String> metricMap = new HashMap<>(16);

	/**
	 * Metric member numbers. They are also the tokens stored in the metriclist multi-select, which
	 * moneyMetricSelected, amountMetricSelected and getMetricQfilter search for.
	 */
	private static final String MONEY = "Money";
	private static final String AMOUNT = "Amount";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// The account fields are plain text fields whose pickers are opened from click(), so they
		// get click listeners. The base-data fields use the platform F7 and get before-select
		// hooks instead.
		addTextF7SelectListeners(CTRL_KEY_SENDACCOUNT,CTRL_KEY_ACCEPTACCOUNT,VARACCOUNT);
		addF7SelectListeners(CTRL_KEY_AUDITTRAIL,CTRL_KEY_DESTAUDITTRAIL,CTRL_KEY_CURRENCY,ENTITYVIEW);
		TreeEntryGrid treeEntry = this.getControl(TREENTRYENTITY);
		treeEntry.addCellClickListener(this::registerListener);
		addItemClickListeners("toolbarap");
	}

	/**
	 * 添加基础资料F7选择监听
	 * @param f7Keys 基础资料标识
	 */
	private void addF7SelectListeners(String... f7Keys) {
		BasedataEdit f7 = null;
		for (String f7Key : f7Keys) {
			f7 = this.getControl(f7Key);
			// Keys with no control on the form return null from getControl and are skipped.
			if (f7 != null) {
				f7.addBeforeF7SelectListener(this::beforeF7Select);
			}
		}
	}

	/**
	 * 添加文本框点击监听
	 * @param f7Keys 文本框标识
	 */
	private void addTextF7SelectListeners(String... f7Keys) {
		TextEdit f7 = null;
		for (String f7Key : f7Keys) {
			f7 = this.getControl(f7Key);
			if (f7 != null) {
				f7.addClickListener(this);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Both ids arrive as custom parameters of the show parameter. The business model id must
		// be non-empty, otherwise the form stops after a tip and nothing is loaded.
		String modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString();// 模型ID
		String busmodelId = this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID").toString();// 业务模型ID


		if (StringUtils.isEmpty(busmodelId)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"读取业务模型失败，请返回后重试。", "OffsetRuleSettingPlugin_36", "epm-eb-formplugin"));
			return;
		}
		// The rule is deserialized from the OFFSETRULE_INFO parameter and serialized again into
		// the page cache under OFFSETRULE_CACHE. getOffsetRule reads it from there at save time
		// and during the conflict check, long after this event has finished.
		OffsetRule offsetRule = (OffsetRule) ObjectSerialUtil.
				deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam(OFFSETRULE_INFO));
		this.getPageCache().put(OFFSETRULE_CACHE, ObjectSerialUtil.toByteSerialized(offsetRule));
		this.getModel().setValue("model", modelId);
		this.getModel().setValue("busmodel", busmodelId);
		// Cached so that openAccountF7 can parse the business model id later. Setting the model
		// value above resolves the model base data that initAssistdim receives.
		this.getPageCache().put("KEY_MODEL_ID", modelId);
		this.getPageCache().put("KEY_BUSMODEL_ID", busmodelId);
		// 设置下钻维度可选项
		initAssistdim((DynamicObject) this.getModel().getValue("model"),Long.valueOf(busmodelId));

		// The var-account panel stays hidden until varhandle selects the specify-account option.
		// setHeadValue or propertyChanged reveal it. dataChange starts at false, so the close
		// confirmation appears only after some property has changed.
		this.getView().setVisible(false, "flexpanelap4");
		this.getPageCache().put("dataChange", "false");
		initMetricMap();
		//	设置页面数据
		if ("edit".equals(this.getView().getFormShowParameter().getCustomParam("operation").toString())) {
			// In edit mode the entity view must be set before initTree, because initTree reads it
			// through getViewId. A rule with no stored view falls back to the view the model cache
			// binds to this business model for the Entity dimension. setAllRuleData runs last
			// because setOrgsValue can only tick rows that initTree has created.
			Long viewId = offsetRule.getEntityViewId();
			if (IDUtils.isEmptyLong(viewId)) {
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));
				viewId = modelCache.getViewByBusModelAndDimNumber(IDUtils.toLong(busmodelId), SysDimensionEnum.Entity.getNumber());
			}
			this.getModel().setValue(ENTITYVIEW,viewId);
			initTree();
			setAllRuleData(offsetRule.getId());
		}
	}

	/**
	 * 编辑抵消规则，填充数据
	 * @param id	抵消规则id
	 */
	private void setAllRuleData(Long id) {
		// 查询抵消规则设置信息
		Map<String, DynamicObjectCollection> map = this.queryRuleDataById(id);
		if (map == null || map.size() == 0)	{
			return;
		}
		// Both collections come from separate queries of the same rule. Every account row also
		// repeats the head fields, which is why the first row feeds setHeadValue below.
		DynamicObjectCollection accounts = map.get("accounts");
		DynamicObjectCollection orgs = map.get("orgs");
		// 填充表头
		this.setHeadValue(accounts.get(0));
		// 填充科目
		this.setAccountValue(accounts);
		// 填充组织
		this.setOrgsValue(orgs);
	}

	/**
	 * 加载业务模型下科目树
	 * @return
	 */
	private TreeNode getAccountTree() {
		// No view id is passed, since queryDimmember uses it only for the entity tree. The tree is
		// rebuilt on every call, so each validateSendAndRecv call queries the whole account
		// dimension again.
		DynamicObjectCollection memberColls = queryDimmember("epm_accountmembertree", null);
		TreeNode accountTree = buildTree(memberColls);
		return accountTree;
	}

	/**
	 * 填充表头信息
	 * @param headValue	抵消规则设置表头信息
	 */
	private void setHeadValue(DynamicObject headValue) {
		IDataModel dataModel = this.getModel();
		dataModel.setValue(CTRL_KEY_AUDITTRAIL, headValue.getLong("audittrail.id"));
		dataModel.setValue(CTRL_KEY_DESTAUDITTRAIL, headValue.getLong("destaudittrail.id"));
		dataModel.setValue(CTRL_KEY_CURRENCY, headValue.getLong("currency.id"));
		// The multi-select keeps its value wrapped in commas. For example, a stored "A,B" is set
		// as ",A,B,". getAssistdim and setOffsetRuleValue drop the empty tokens again.
		String assistdim = headValue.getString(ASSISTDIM);
		if (assistdim != null && !"".equals(assistdim)) {
			String assisdimsNumber = "," + assistdim + ",";
			dataModel.setValue(ASSISTDIM, assisdimsNumber);
		}
		String varhandle = headValue.getString("varhandle");
		dataModel.setValue("varhandle", varhandle);
		// Only the specify-account option shows the var-account panel and restores both the hidden
		// id field and the displayed account name.
		if (VarhandleEnum.SPECIFYACCOUNT.getIndex().equals(varhandle)) {
			this.getView().setVisible(true, "flexpanelap4");
			dataModel.setValue("varaccountid", headValue.getLong("varaccount.id"));
			dataModel.setValue(VARACCOUNT, headValue.getString("varaccount.name"));
		}

		// 计量
		Long metricid = headValue.getLong("metric.id");
		Long metricqtyid = headValue.getLong("metricqty.id");
		String listValue = null;
		if (isNotNull(metricid) && isNotNull(metricqtyid)) {
			listValue = MONEY + "," + AMOUNT;
		} else {
			listValue = isNotNull(metricid) ? MONEY : (isNotNull(metricqtyid) ? AMOUNT : null);
		}
		dataModel.setValue("metriclist", listValue);

		// The unilateral checkbox is shown and enabled only for the USEBIG option. It is ticked
		// when the stored unilateral value equals the USEBIG index. Every other option hides and
		// disables it.
		if (StringUtils.equals(VarhandleEnum.USEBIG.getIndex(), varhandle)) {
			enableAndVisibleUnilateral(true);
			dataModel.setValue("checkunilateral",StringUtils.equals(VarhandleEnum.USEBIG.getIndex(), headValue.getString("unilateral")));
		} else {
			enableAndVisibleUnilateral(false);
		}
	}

	private void enableAndVisibleUnilateral(boolean enableAndVisible) {
		this.getView().setVisible(enableAndVisible, "checkunilateral");
		this.getView().setEnable(enableAndVisible, "checkunilateral");
	}
	/**
	 * 获取下钻维度项
	 * @return
	 */
	private List<String> getAssistdim() {
		// Splitting the comma-wrapped value ",A,B," gives "", "A" and "B", and the empty tokens
		// are dropped, giving [A, B]. An unset field gives an empty list, which getDimQfilter
		// treats as no dimension filter.
		List<String> dims = new ArrayList<>(16);
		if (this.getModel().getValue(ASSISTDIM) != null) {
			String[] selectItem = this.getModel().getValue(ASSISTDIM).toString().split(",");
			for (int i = 0; i < selectItem.length; i++) {
				if (!"".equals(selectItem[i])) {
					dims.add(selectItem[i]);
				}
			}
		}
		return dims;
	}

	/**
	 * 判断当前数值是否为空
	 * @param value	数值
	 * @return	boolean
	 */
	private boolean isNotNull(Long value) {
		// A 0 id counts as not set, the same as null.
		return value != null && value != 0;
	}

	/**
	 * 编辑时，填充科目信息
	 * @param accounts	抵消规则科目信息
	 */
	private void setAccountValue(DynamicObjectCollection accounts) {
		DynamicObjectCollection entryentitysend = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection entryentityrecv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		// Each account row carries a senderaccount flag that routes it to the sender or receiver
		// entry. The four columns filled here (id, number, name, leaf flag) are the same ones that
		// fillAccount and fillAccountBatch write.
		for (DynamicObject account : accounts) {
			if (account.getBoolean("accounts.senderaccount")) {
				DynamicObject entity = entryentitysend.addNew();
				entity.set("sendaccountid", account.getString("accounts.account.id"));
				entity.set("sendnumber", account.getString("accounts.account.number"));
				entity.set(CTRL_KEY_SENDACCOUNT, account.getString("accounts.account.name"));
				entity.set("isleafsend", account.getString("accounts.account.isleaf"));
			} else {
				DynamicObject entity = entryentityrecv.addNew();
				entity.set("acceptaccountid", account.getString("accounts.account.id"));
				entity.set("acceptnumber", account.getString("accounts.account.number"));
				entity.set("acceptaccount", account.getString("accounts.account.name"));
				entity.set("isleafrecv", account.getString("accounts.account.isleaf"));
			}
		}
		// Rows were added straight to the entry collections, so both grids are refreshed to show
		// them.
		this.getView().updateView(ENTRYENTITYSEND);
		this.getView().updateView(ENTRYENTITYRECV);
	}

	/**
	 * 填充合并范围组织
	 * @param orgs	组织信息
	 */
	private void setOrgsValue(DynamicObjectCollection orgs) {
		if (orgs == null || orgs.size() == 0) {
			return;
		}
		// Stored org ids are matched against the orgid column of the rows built by initTree. A
		// stored org with no matching row in the current view's tree ticks nothing.
		DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(TREENTRYENTITY);
		for (DynamicObject org : orgs) {
			String id = org.getString("orgs.org.id");
			for (DynamicObject dynamicObject : orgEntity) {
				if (dynamicObject.get("orgid").toString().equals(id)) {
					dynamicObject.set("enable", true);
				}
			}
		}
	}

	/**
	 * 查询维度数据集，加载下钻维度项
	 * @param model
	 */
	protected void initAssistdim(DynamicObject model, Long busModel) {
		if (model == null) {
			return;
		}
		// Reads the assistdim value of level-2 catalog rows for the business model. When several
		// rows match, the loop keeps the last row's value.
		DataSet catalogDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_offsetrulecatalog",
				"assistdim", new QFilter[] { new QFilter("busmodel", QCP.equals, busModel), new QFilter("level", QCP.equals, 2) }, null);
		if (catalogDs != null && !catalogDs.isEmpty()) {
			String dimStr = "";
			while (catalogDs.hasNext()) {
				Row row = catalogDs.next();
				dimStr = row.getString("assistdim");
			}
			String[] numbers = dimStr.split(",");
			if (numbers.length == 0) {
				return;
			}
			// The comma list is resolved to the non-system dimensions of this model, ordered by
			// dseq. If none match, the drill-down field is hidden.
			QFilter filter = new QFilter("number", "in", numbers);
			QFBuilder qfBuilder = new QFBuilder(new QFilter("model", "=", model.getPkValue()));
			qfBuilder.add(filter);
			DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id, name, number",
					qfBuilder.add("issysdimension", "=", "0").toArrays(), "dseq");
			if (ds == null || ds.isEmpty()) {
				this.getView().setVisible(false, "assistdim");
				return;
			}
			Row row = null;
			Map<String, String> dimensionMap = new HashMap<>(16);
			List<ComboItem> items = new ArrayList<>(16);
			ComboItem item = null;
			while (ds.hasNext()) {
				row = ds.next();
				item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
				items.add(item);
				dimensionMap.put(row.getString("number"), row.getString("name"));
			}
			// Each combo item uses the dimension number as its value and the name as its caption.
			// The same number-to-name pairs are cached in the page cache as a base64 map.
			MulComboEdit control = (MulComboEdit) this.getControl(ASSISTDIM);
			control.setComboItems(items);
			this.getPageCache().put("assistdim", SerializationUtils.serializeToBase64(dimensionMap));
		} else {
			this.getView().setVisible(false, ASSISTDIM);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		// Only the unsaved-changes confirmation raised by the close operation closes the form, and
		// only when the answer is Yes.
		if ("dataChange_comfirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			this.getView().close();
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String varhandle = this.getModel().getValue("varhandle").toString();
		int rowCount = 0;
		int index = -1;
		switch (formOperate.getOperateKey()) {
		// 添加行时，最多只能录入一条发送方科目
		case "newentry":
			// Unless varhandle is "3", each side may hold only one account row, so a new row is
			// refused when one already exists. In every mode a side is capped at 100 rows, and the
			// add is refused when the count reaches 100.
			rowCount = this.getModel().getEntryRowCount(ENTRYENTITYSEND);
			if (rowCount == 1 && !"3".equals(varhandle)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请设置唯一的发送方科目。", "OffsetRuleSettingPlugin_37", "epm-eb-formplugin"));
				args.setCancel(true);
				break;
			}
			if (rowCount == 100) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"发送方最多包含100个科目，请删除后再增加。", "OffsetRuleSettingPlugin_38", "epm-eb-formplugin"));
				args.setCancel(true);
			}
			break;
			// 添加行时，最多只能录入一条接收方科目
		case "newentry2":
			rowCount = this.getModel().getEntryRowCount(ENTRYENTITYRECV);
			if (rowCount == 1 && !"3".equals(varhandle)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请设置唯一的接收方科目。", "OffsetRuleSettingPlugin_39", "epm-eb-formplugin"));
				args.setCancel(true);
				break;
			}
			if (rowCount == 100) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"接收方最多包含100个科目，请删除后再增加。", "OffsetRuleSettingPlugin_40", "epm-eb-formplugin"));
				args.setCancel(true);
			}
			break;
			// 删除行
		case "deleteentry":
			// -1 means no row of that entry is current, so there is nothing to delete and the
			// operation is cancelled with a tip.
			index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITYSEND);
			if (index == -1) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请选择需要删除的成本费用科目。", "OffsetRuleSettingPlugin_41", "epm-eb-formplugin"));
				args.setCancel(true);
			}
			break;

		case "deleteentry2":
			index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITYRECV);
			if (index == -1) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请选择需要删除的成本费用科目。", "OffsetRuleSettingPlugin_41", "epm-eb-formplugin"));
				args.setCancel(true);
			}
			break;

		case "close":
			// While dataChange is true, close is cancelled and a confirmation is shown instead.
			// confirmCallBack closes the view on Yes without saving.
			if (Boolean.parseBoolean(this.getPageCache().get("dataChange"))) {
				args.setCancel(true);
				this.getView().showConfirm(ResManager.loadKDString(
						"检测到有未保存的更改内容。若直接退出，这些更改将丢失，确认退出？", "OffsetRuleSettingPlugin_5", "epm-eb-formplugin"),
						MessageBoxOptions.OKCancel, ConfirmTypes.Save,
						new ConfirmCallBackListener("dataChange_comfirm", this));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		Long modelId = model.getLong("id");
		Long busModelId = getBaseDataId(this.getModel(), "busmodel");//业务模型
		MemberF7Parameter f7Param = null;
		// Both audit-trail fields pick from the AuditTrail dimension. The target field lists only
		// members whose use equals the AUTO_OFFSET code. The source field lists every other
		// member.
		if (key.equals(CTRL_KEY_DESTAUDITTRAIL) || key.equals(CTRL_KEY_AUDITTRAIL)) {
			QFilter filter = null;
			if (key.equals(CTRL_KEY_DESTAUDITTRAIL)) {
				filter = new QFilter("use", QCP.equals, AuditTrailUseEnum.AUTO_OFFSET.getCode());// 自动抵消用途成员
			} else if (key.equals(CTRL_KEY_AUDITTRAIL)) {
				filter = new QFilter("use", QCP.not_equals, AuditTrailUseEnum.AUTO_OFFSET.getCode());// 非自动抵消用途成员
			} else if (key.equals(CTRL_KEY_CURRENCY)){

			}

			// Both audit-trail pickers share one member F7 set-up with write permission and the
			// use filter chosen above.
			f7Param = NewF7Utils.singleF7(modelId,  NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()),ListSelectedRow.class.getName());
			f7Param.setPermType(DimMembPermType.WRITE);// 编辑权限
			// 设置过滤
			f7Param.addCustomFilter(filter);
		} else if (key.equals(CTRL_KEY_CURRENCY)) {// 币别
			f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency.getNumber()),ListSelectedRow.class.getName());
		}

		// Every member F7 opened here is bound to the current business model and restricted to
		// leaf members before NewF7Utils.openF7 is called with the event.
		if (f7Param != null) {
			f7Param.setBusModelId(busModelId);
			f7Param.setOnlySelLeaf(true);//设置只能选择明细成员的一个开关
			NewF7Utils.openF7(e, f7Param);
		}

		// The entity-view picker is limited to this model. When the model cache has a view group
		// for the business model, it is also limited to that group's Entity views. The current
		// view is preselected only when one is set, since getViewId gives 0 otherwise.
		if (key.equals(ENTITYVIEW)) {
			List<QFilter> qFilters = e.getCustomQFilters();
			qFilters.add(new QFilter("model", "=", modelId));

			//设置有效维度
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			Map<String, List<Long>> viewGroup = modelCache.getViewGroupViewsByBusModel(busModelId);
			if (MapUtils.isNotEmpty(viewGroup)) {
				List<Long> viewIds = viewGroup.get(SysDimensionEnum.Entity.getNumber());
				if (CollectionUtils.isNotEmpty(viewIds)) {
					qFilters.add(new QFilter("id", "in", viewIds));
				}
			}
			//拼接默认选中
			Long viewId = getViewId();
			if (IDUtils.isNotEmptyLong(viewId)) {
				((ListShowParameter) e.getFormShowParameter()).setSelectedRow(viewId);
			}
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey){
		String dimNumber = null;
		// Maps both audit-trail keys to the AuditTrail dimension number and the currency key to
		// Currency. Every other key gives null.
		switch (controlKey) {
		case CTRL_KEY_DESTAUDITTRAIL:
		case CTRL_KEY_AUDITTRAIL:
			dimNumber =  SysDimensionEnum.AuditTrail.getNumber();
			break;

		case CTRL_KEY_CURRENCY:
			dimNumber =  SysDimensionEnum.Currency.getNumber();
			break;
		}

		return dimNumber;
	}

	@Override
	public void click(EventObject evt){
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		case CTRL_KEY_SENDACCOUNT:
			// Sender and receiver pickers allow multi-select of any level when varhandle is "3"
			// and are leaf-only single-select otherwise. The var-account picker is always
			// leaf-only. The current metric list is passed along so that the picker can filter
			// accounts by metric.
			openAccountF7(key,!"3".equals(this.getModel().getValue("varhandle")), (String)this.getModel().getValue("metriclist"));
			break;

		case CTRL_KEY_ACCEPTACCOUNT:
			openAccountF7(key,!"3".equals(this.getModel().getValue("varhandle")), (String)this.getModel().getValue("metriclist"));
			break;

		case VARACCOUNT:
			openAccountF7(key,true, (String)this.getModel().getValue("metriclist"));
			break;
		}

	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		switch (evt.getItemKey()) {
			case "btn_save":
				// Save is refused up front when the business model is not linked to the
				// InternalCompany dimension.
				if (!BusinessModelServiceHelper.checkExistDim(this.getIModelCacheHelper(), getBusModelId(), "InternalCompany")) {
					evt.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("当前业务模型没有关联往来组织维度，请在业务模型关联往来组织维度。","OffsetExecutor_3","epm-eb-business"),2000);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_save".equals(key)) {
			// Blank rows are removed first, so the org check and the later validators see only
			// filled rows. A rule with no enabled org is rejected before any validator runs.
			deleteInvalidLine();
			// 校验组织
			if (!checkOrg()) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"未启用合并范围组织，请至少启用一个。", "OffsetRuleSettingPlugin_43", "epm-eb-formplugin"));
				return;
			}
			saveOffsetRule();
		}
	}

	/**
	 * 校验合并范围组织
	 * @return boolean
	 */
	private boolean checkOrg() {
		List<Long> orgList = mergeOrgSelected();
		// Passes when at least one tree row has enable ticked.
		return orgList.size() == 0 ? false : true;
	}

	/**
	 * 保存前删除无效行
	 */
	private void deleteInvalidLine() {
		// 清除无效行
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		// A row counts as blank when its number column is empty, which is the state clearAccounts
		// leaves rows in after a metric or dimension change.
		send.removeIf(a -> StringUtils.isEmpty(a.getString("sendnumber")));
		recv.removeIf(a -> StringUtils.isEmpty(a.getString("acceptnumber")));
		// Rows were removed directly from the collections, so the model's entry cache is refreshed
		// before the grids redraw.
		this.getModel().updateEntryCache(send);
		this.getModel().updateEntryCache(recv);
		this.getView().updateView(ENTRYENTITYSEND);
		this.getView().updateView(ENTRYENTITYRECV);
	}

	/**
	 * The existence check decides between loading the stored rule and creating a new object. For a
	 * new object, the id carried in the cached OffsetRule is then written into it by setRuleInfo.
	 */
	private boolean isExsitSaveRule(Long id) {
		String entityName = "eb_offsetrule";
		QFilter filter = new QFilter("id", QCP.equals, id);
		QFilter[] filters = { filter };
		return QueryServiceHelper.exists(entityName, filters);
	}

	/**
	 * 保存抵消规则
	 */
	private void saveOffsetRule() {
		// The validators run in this order and stop at the first failure, each showing its own
		// tip. The first checks account presence against varhandle, the second checks conflicts
		// with other rules, and the third checks debit/credit directions.
		if (validate() && validate1() && valiDrcrdirect()) {
			IDataModel iDataModel = this.getModel();
			OffsetRule offsetRule = getOffsetRule();
			Long id = offsetRule.getId();
			List<Long> orgList = mergeOrgSelected();
			DynamicObject offsetRuleObj;
			if (isExsitSaveRule(id)) {
				offsetRuleObj = BusinessDataServiceHelper.loadSingle(id, "eb_offsetrule");
			} else {
				offsetRuleObj = BusinessDataServiceHelper.newDynamicObject("eb_offsetrule");
			}
			// Head info from the cached OffsetRule is applied first. Both entries are then cleared
			// and rebuilt entirely from the form, so accounts or orgs removed on screen disappear
			// from the stored rule.
			setRuleInfo(offsetRule, offsetRuleObj);
			DynamicObjectCollection accounts = offsetRuleObj.getDynamicObjectCollection("accounts");
			accounts.clear();
			List<DynamicObject> objectList = saveOffsetRuleAcounts(accounts.getDynamicObjectType());
			if (objectList.size() > 0) {
				accounts.addAll(objectList);
			}
			offsetRuleObj.set("accounts", accounts);

			DynamicObjectCollection orgs = offsetRuleObj.getDynamicObjectCollection("orgs");
			orgs.clear();
			fillOrgsToBill(orgs, orgList);
			offsetRuleObj.set("orgs", orgs);
			setOffsetRuleValue(offsetRuleObj, offsetRule, iDataModel);
			DynamicObject[] dynamicObjects = { offsetRuleObj };
			try {
				// Member references and the success log are written only after the save returns.
				// On any exception a failure log is written, the message is rethrown as
				// KDBizException, and dataChange stays true.
				SaveServiceHelper.save(dynamicObjects);

				addDimMemberQuote(offsetRuleObj);
				MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "OffsetRuleSettingPlugin_7", "epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存成功。","AbstractBasePlugin_11", "epm-eb-formplugin");
				String[] opDescArgs = new String[]{offsetRuleObj.getString("number")};
				writeLog(offsetRuleObj.getString("number"),"save",opName,opDesc,opDescArgs);
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OffsetRuleSettingPlugin_44", "epm-eb-formplugin"));
				this.getPageCache().put("dataChange", "false");
			} catch (Exception e) {
				MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "OffsetRuleSettingPlugin_7", "epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存失败。","AbstractBasePlugin_12", "epm-eb-formplugin");
				String[] opDescArgs = new String[]{offsetRuleObj.getString("number")};
				writeLog(offsetRuleObj.getString("number"),"save",opName,opDesc,opDescArgs);
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 添加维度成员引用关系
	 * @param offsetRule	规则实体
	 */
	private void addDimMemberQuote(DynamicObject offsetRule) {
		if (offsetRule == null) {
			return;
		}
		// Builds one MemberQuoteDao per dimension, linking this rule to the members it uses. These
		// are the enabled org members, both audit trails, the currency, all entry accounts, the
		// var account and the metrics.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

		//ID
		Long modelId = getModelId();
		Long offsetRuleId = offsetRule.getLong("id");
		Long busModelId = offsetRule.getLong("busmodel_id");

		Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();

		List<MemberQuoteDao> quotes = new ArrayList<>(16);

		//组织
		List<String> orgList = this.mergeOrgNumber();
		if (orgList.size() > 0) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
			// Org members are resolved from their numbers within the chosen entity view.
			Long orgViewId = getBaseDataId(this.getModel(),ENTITYVIEW);
			quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), dimension.getMemberId(orgViewId, orgList),
					MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
		}
		//业务事务
		String atNumber = getBaseDataNumber(CTRL_KEY_AUDITTRAIL);
		if (atNumber != null) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
			Member member = dimension.getMember(atNumber);
			if (member != null){
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}
		//对应业务事务
		String atNumberTar = getBaseDataNumber(CTRL_KEY_DESTAUDITTRAIL);
		if (atNumberTar != null) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
			Member member = dimension.getMember(atNumberTar);
			if (member != null){
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}
		//币别
		String currencyNumber = getBaseDataNumber(CTRL_KEY_CURRENCY);
		if (currencyNumber != null) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Currency.getNumber());
			Member member = dimension.getMember(currencyNumber);
			if (member != null){
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}
		//科目列表
		List<String> accountNumbers = getAcountsNumber();
		// Numbers from both entries are resolved together into one account quote.
		if (accountNumbers != null && accountNumbers.size() > 0) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
			quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), dimension.getMemberId(accountNumbers),
					MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
		}
		//差异项科目
		String varAccount = getBaseDataNumber(VARACCOUNT+"id");
		if (varAccount != null) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
			Member member = dimension.getMember(varAccount);
			if (member != null) {
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}
		//计量
		Set<Long> memberIds = new LinkedHashSet<>();
		Dimension dimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
		String metricNumber = getBaseDataNumber("metric");
		if (metricNumber != null) {
			Member member = dimension.getMember(metricNumber);
			if (member != null) {
				memberIds.add(member.getId());
			}
		}
		metricNumber = getBaseDataNumber("metricqty");
		if (metricNumber != null) {
			Member member = dimension.getMember(metricNumber);
			if (member != null) {
				memberIds.add(member.getId());
			}
		}

		// metriclist tokens are trimmed and looked up as member numbers. The empty leading token
		// of a comma-wrapped value finds no member and is skipped.
		metricNumber = (String)getModel().getValue("metriclist");
		if (StringUtils.isNotEmpty(metricNumber)) {
			String[] _metrics = metricNumber.split(",");
			for (int i = 0, in = _metrics.length; i < in; i++) {
				Member member = dimension.getMember(_metrics[i].trim());
				if (member != null) {
					memberIds.add(member.getId());
				}
			}
		}

		if (!memberIds.isEmpty()) {
			quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds,
					MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
		}

		//保存
		if (quotes.size() > 0) {
			// All quotes go in one call to the MemberQuoteService save through the dispatch
			// helper. No call is made when nothing was collected.
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] { quotes });
		}
	}

	/**
	 * 获取科目编码列表
	 * @return List<String>
	 */
	private List<String> getAcountsNumber(){
		// Collects numbers rather than ids, sender rows first and then receiver rows, because the
		// account quote is resolved from member numbers.
		List<String> list = new ArrayList<>(16);
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		for (DynamicObject dynamicObject : send) {
			list.add(dynamicObject.getString("sendnumber"));
		}
		for (DynamicObject dynamicObject : recv) {
			list.add(dynamicObject.getString("acceptnumber"));
		}
		return list;
	}

	/**
	 * 设置抵消规则信息
	 * @param offsetRule
	 * @param offsetRuleObj
	 */
	private void setRuleInfo(OffsetRule offsetRule, DynamicObject offsetRuleObj) {
		// Creator and create time are set only when the object has none, so re-saving a loaded
		// rule keeps its original creator. Modifier and modify time change on every save. enable
		// defaults to 1 only when it is unset.
		offsetRuleObj.set("id", offsetRule.getId());
		offsetRuleObj.set("name", offsetRule.getName());
		offsetRuleObj.set("number", offsetRule.getNumber());
		offsetRuleObj.set("description", offsetRule.getDescription());
		offsetRuleObj.set("offsetrulecatalog", offsetRule.getCatalogID());
		if (offsetRuleObj.get("creator") == null) {
			offsetRuleObj.set("creator", UserUtils.getUserId());
			offsetRuleObj.set("createtime", TimeServiceHelper.now());
		}
		offsetRuleObj.set("modifier", UserUtils.getUserId());
		offsetRuleObj.set("modifytime", TimeServiceHelper.now());
		if (offsetRuleObj.get("enable") == null) {
			offsetRuleObj.set("enable", 1);
		}
	}

	/**
	 * 合并范围组织选中项
	 * @return
	 */
	private List<Long> mergeOrgSelected() {
		// Rows whose enable value is null count as not enabled. Each enabled row contributes its
		// orgid as a Long. mergeOrgNumber below applies the same test but returns orgnumber.
		DynamicObjectCollection selectedList = this.getModel().getEntryEntity(TREENTRYENTITY);
		List<Long> orgList = new ArrayList<>(16);
		if (selectedList == null || selectedList.size() == 0) {
			return orgList;
		}
		for (DynamicObject dynamicObject : selectedList) {
			if (dynamicObject.get("enable") != null) {
				if (Boolean.parseBoolean(dynamicObject.get("enable").toString())) {
					orgList.add(Long.parseLong(dynamicObject.get("orgid").toString()));
				}
			}
		}
		return orgList;
	}

	/**
	 * 合并范围组织选中项
	 * @return
	 */
	private List<String> mergeOrgNumber() {
		DynamicObjectCollection selectedList = this.getModel().getEntryEntity(TREENTRYENTITY);
		List<String> orgNumberList = new ArrayList<>(16);
		if (selectedList == null || selectedList.size() == 0) {
			return orgNumberList;
		}
		for (DynamicObject dynamicObject : selectedList) {
			if (dynamicObject.get("enable") != null) {
				if (Boolean.parseBoolean(dynamicObject.get("enable").toString())) {
					orgNumberList.add(dynamicObject.getString("orgnumber"));
				}
			}
		}
		return orgNumberList;
	}

	/**
	 * 填充组织实体标识
	 * @param Orgs
	 * @param orgSelected
	 */
	private void fillOrgsToBill(DynamicObjectCollection Orgs, List<Long> orgSelected) {
		// Each selected org becomes a new entry row with only its org reference set.
		DynamicObjectType dynamicObjectType = Orgs.getDynamicObjectType();
		for (Long orgId : orgSelected) {
			DynamicObject org = new DynamicObject(dynamicObjectType);
			org.set("org", orgId);
			Orgs.add(org);
		}
	}

	/**
	 * 设置抵消规则表头的值
	 * @param offsetRuleObj	抵消规则实体
	 * @param offsetRule	抵消规则
	 * @param iDataModel	当前界面模型
	 */
	private void setOffsetRuleValue(DynamicObject offsetRuleObj, OffsetRule offsetRule, IDataModel iDataModel) {
		offsetRuleObj.set("model", offsetRule.getModelID());
		offsetRuleObj.set("busmodel", offsetRule.getBusmodelID());
		offsetRuleObj.set("offsetrulecatalog", offsetRule.getCatalogID());
		offsetRuleObj.set(CTRL_KEY_AUDITTRAIL, getBaseDataId(iDataModel, CTRL_KEY_AUDITTRAIL));
		offsetRuleObj.set(CTRL_KEY_DESTAUDITTRAIL, getBaseDataId(iDataModel, CTRL_KEY_DESTAUDITTRAIL));
		offsetRuleObj.set(CTRL_KEY_CURRENCY, getBaseDataId(iDataModel, CTRL_KEY_CURRENCY));
		offsetRuleObj.set(ENTITYVIEW, getBaseDataId(iDataModel, ENTITYVIEW));
		// metric and metricqty get the MONEY and AMOUNT member ids from the metric map when
		// metriclist contains those tokens, and are cleared otherwise. Unticking a metric
		// therefore removes it from the stored rule.
		if (moneyMetricSelected()) {
			offsetRuleObj.set("metric",getMetricMap().get(MONEY));
		} else {
			offsetRuleObj.set("metric", null);
		}
		if (amountMetricSelected()) {
			offsetRuleObj.set("metricqty", getMetricMap().get(AMOUNT));
		} else {
			offsetRuleObj.set("metricqty", null);
		}

		String index = (String)iDataModel.getValue("varhandle");
		// 以指定科目为差异项
		if ("3".equals(index)) {
			// The var account is written only in this mode. Other modes leave any earlier value on
			// the object untouched.
			offsetRuleObj.set("varaccount", getBaseDataId(iDataModel, VARACCOUNT + "id"));
		}
		offsetRuleObj.set("varhandle", (String)iDataModel.getValue("varhandle"));
		if (iDataModel.getValue(ASSISTDIM) != null) {
			// Trace for ",A,B,": split gives "", "A" and "B". At i=1 "A," is appended, and at i=2
			// "B" is appended with no comma because it is the last index, giving "A,B". A null
			// field stores "".
			String[] selectItem = iDataModel.getValue(ASSISTDIM).toString().split(",");
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < selectItem.length; i++) {
				if (!"".equals(selectItem[i])) {
					str.append(selectItem[i]);
					if (i < selectItem.length - 1) {
						str.append(",");
					}
				}
			}
			offsetRuleObj.set(ASSISTDIM, str.toString());
		} else {
			offsetRuleObj.set(ASSISTDIM, "");
		}

		// The checkbox is stored as "1" or "0". setHeadValue compares this stored value with the
		// USEBIG index when reading it back.
		offsetRuleObj.set("unilateral",((Boolean)iDataModel.getValue("checkunilateral")) ? "1" : "0");
	}

	/**
	 * 获取基础资料值
	 * @param iDataModel	当前界面模型
	 * @param name	控件标识
	 * @return 基础资料值
	 */
	private Long getBaseDataId(IDataModel iDataModel, String name) {
		DynamicObject dynamicObject = (DynamicObject) iDataModel.getValue(name);
		// Returns null for an empty base-data field, so callers can store null or skip the field.
		return dynamicObject == null ? null : dynamicObject.getLong("id");
	}

	private String getBaseDataNumber(String name) {
		DynamicObject dynamicObject = (DynamicObject) getModel().getValue(name);
		return dynamicObject == null ? null : dynamicObject.getString("number");
	}

	/**
	 * 获取缓存中的抵消规则数据
	 * @return
	 */
	private OffsetRule getOffsetRule() {
		// Falls back to a blank OffsetRule when the cache holds nothing, so its id may be null.
		// getEnableOrgsFormOthers then leaves out its self-exclusion filter.
		OffsetRule offsetRule = (OffsetRule) ObjectSerialUtil
				.deSerializedBytes(this.getPageCache().get(OFFSETRULE_CACHE));
		if (offsetRule == null) {
			offsetRule = new OffsetRule();
		}
		return offsetRule;
	}

	/**
	 * 保存发送方和接收方科目
	 * @param dynamicObjectType	抵消规则科目分录类型
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> saveOffsetRuleAcounts(DynamicObjectType dynamicObjectType) {
		// Builds one rule-account row per entry row: sender rows flagged true first, then receiver
		// rows flagged false. setAccountValue splits them by this flag on load.
		List<DynamicObject> list = new ArrayList<>(16);
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		for (DynamicObject dynamicObject : send) {
			final DynamicObject saveSend = new DynamicObject(dynamicObjectType);
			saveSend.set("account", dynamicObject.getLong("sendaccountid"));
			saveSend.set("senderaccount", true);
			list.add(saveSend);
		}
		for (DynamicObject dynamicObject : recv) {
			final DynamicObject recvSend = new DynamicObject(dynamicObjectType);
			recvSend.set("account", dynamicObject.getLong("acceptaccountid"));
			recvSend.set("senderaccount", false);
			list.add(recvSend);
		}
		return list;
	}

	/**
	 * 校验规则科目信息是否填写完整
	 * @return
	 */
	private boolean validate() {
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		String varhandle = this.getModel().getValue("varhandle").toString();
		if (send.size() == 0 && recv.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"两个分录中至少有一个分录必须有科目。", "OffsetRuleSettingPlugin_45", "epm-eb-formplugin"));
			return false;
		}
		// One side may be empty only when varhandle is "3" and a var account id is set. For
		// example, one sender row with no receiver row passes in mode "3" with a var account, and
		// fails in any other mode.
		if ((send.size() == 0 || recv.size() == 0) && !("3".equals(varhandle) && this.getModel().getValue("varaccountid") != null)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"差异处理为取大或取小时，发送方科目和接收方科目不允许为空。", "OffsetRuleSettingPlugin_46", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 校验科目借贷方向
	 * @return	是否通过校验依据
	 */
	private boolean valiDrcrdirect() {
		// Direction checks apply only when the Money metric is chosen. With Amount alone, every
		// combination passes.
		if (!moneyMetricSelected()) {
			return true;
		}
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		// Each side is scanned for an account whose drcrdirect is "0". The seq of the hit is shown
		// as the row number, and -1 means none was found.
		int sendRow = this.isDrcrdirect(send, "sendaccountid");
		int recvRow = this.isDrcrdirect(recv, "acceptaccountid");
		if (sendRow != -1) {
			this.getView().showTipNotification(
					ResManager.loadResFormat("发送方科目第%1行数据借贷类型不为借或贷。", "OffsetRuleSettingPlugin_11_repair", "epm-eb-formplugin", sendRow));
			return false;
		}
		if (recvRow != -1) {
			this.getView().showTipNotification(
					ResManager.loadResFormat("接收方科目第%1行数据借贷类型应为借或贷。", "OffsetRuleSettingPlugin_13_repair", "epm-eb-formplugin", recvRow));
			return false;
		}

		String varhandle = this.getModel().getValue("varhandle").toString();
		// In mode "3" the var account must have drcrdirect "5" or "6", and each side must hold a
		// single direction, so a set of size 2 or more fails. When both sides have a direction,
		// the two values must differ.
		if ("3".equals(varhandle)) {
			String dirct = this.getModel().getValue("varaccountid") == null ? "" : ((DynamicObject) this.getModel().getValue("varaccountid")).getString("drcrdirect");
			if (!("5".equals(dirct) || "6".equals(dirct))) {
				this.getView().showTipNotification(ResManager.loadKDString("差异项科目借贷类型不为借或贷。", "OffsetRuleSettingPlugin_47", "epm-eb-formplugin"));
				return false;
			}

			// 发送方科目的借贷方向需要一致
			Set<Integer> sendSet = new HashSet<>();
			// Runs one query per row to fetch that account's drcrdirect. Accounts not found add
			// nothing to the set.
			for (DynamicObject dynamicObject : send) {
				long sendaccountid = dynamicObject.getLong("sendaccountid");
				DynamicObject dynamicObjects = QueryServiceHelper.queryOne("epm_accountmembertree", "id,drcrdirect", new QFilter[]{new QFilter("id", "=", sendaccountid)});
				if (dynamicObjects != null) {
					sendSet.add(dynamicObjects.getInt("drcrdirect"));
				}
			}
			if (sendSet.size() >= 2) {
				this.getView().showTipNotification(ResManager.loadKDString("发送方科目的借贷方向需一致。", "OffsetRuleSettingPlugin_60", "epm-eb-formplugin"));
				return false;
			}

			// 接收方科目的借贷方向需要一致
			Set<Integer> acceptSet = new HashSet<>();
			for (DynamicObject dynamicObject : recv) {
				long acceptaccountid = dynamicObject.getLong("acceptaccountid");
				DynamicObject dynamicObjects = QueryServiceHelper.queryOne("epm_accountmembertree", "id,drcrdirect", new QFilter[]{new QFilter("id", "=", acceptaccountid)});
				if (dynamicObjects != null) {
					acceptSet.add(dynamicObjects.getInt("drcrdirect"));
				}
			}
			if (acceptSet.size() >= 2) {
				this.getView().showTipNotification(ResManager.loadKDString("接收方科目的借贷方向需一致。", "OffsetRuleSettingPlugin_61", "epm-eb-formplugin"));
				return false;
			}

			// 接收方科目的借贷方向需与发送方科目相反
			if (acceptSet.size() > 0 && sendSet.size() > 0) {
				// Both sets hold exactly one value here, so comparing their first elements
				// compares the two sides' directions.
				List<Integer> sendDrcrdirect = new ArrayList<>(sendSet);
				List<Integer> acceptDrcrdirect = new ArrayList<>(acceptSet);
				if (sendDrcrdirect.get(0).equals(acceptDrcrdirect.get(0))) {
					this.getView().showTipNotification(ResManager.loadKDString("发送方科目和接收方科目的借贷方向需相反。", "OffsetRuleSettingPlugin_62", "epm-eb-formplugin"));
					return false;
				}
			}
		} else {
			// 发送方与接收方科目的借贷方向必须相反
			Set<Long> accountIds = new HashSet<>(16);
			send.forEach(e -> {
				accountIds.add(e.getLong("sendaccountid"));
			});
			recv.forEach(e -> {
				accountIds.add(e.getLong("acceptaccountid"));
			});
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_accountmembertree", "id,drcrdirect", new QFilter[]{new QFilter("id", "in", accountIds)});
			int direct = -1;
			for (DynamicObject d : dynamicObjects) {
				if (d.getInt("drcrdirect") == direct) {
					this.getView().showTipNotification(ResManager.loadKDString("发送方科目和接收方科目的借贷方向需相反。", "OffsetRuleSettingPlugin_62", "epm-eb-formplugin"));
					return false;
				}
				direct = d.getInt("drcrdirect");
			}
		}

		return true;
	}


	private boolean moneyMetricSelected() {
		// Concatenating with "" turns a null value into "null", which contains neither token, so
		// an empty metriclist reads as neither metric selected.
		return (getModel().getValue("metriclist") + "").contains(MONEY);
	}


	private boolean amountMetricSelected() {
		return (getModel().getValue("metriclist") + "").contains(AMOUNT);
	}

	private String[] getMetrics() {
		// Same null handling as above, then split into comma tokens.
		return (getModel().getValue("metriclist") + "").split(",");
	}

	/**
	 * 判断是否存在借贷方向为“借贷”的科目
	 * @param accounts	分录实体
	 * @param id	科目id
	 * @return	当前行号
	 */
	private int isDrcrdirect(DynamicObjectCollection accounts, String id) {
		// Maps account id to entry seq. If one id appears twice, the later seq wins. queryOne
		// returns a single match, so only one offending row is reported per side.
		int row = -1;
		Map<Long, Integer> map = new HashMap<>(16);
		for (DynamicObject account : accounts) {
			map.put(account.getLong(id), Integer.valueOf(account.getString("seq")));
		}
		QFilter qFilter1 = new QFilter("id", "in", map.keySet());
		QFilter qFilter2 = new QFilter("drcrdirect", "=", "0");
		QFilter[] qFilters = { qFilter1, qFilter2 };
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_accountmembertree", "id,drcrdirect", qFilters);
		if (dynamicObject != null) {
			return map.get(dynamicObject.getLong("id"));
		}
		return row;
	}

	/**
	 * 获取抵消规则科目列表
	 * @return List<String>
	 */
	private List<String> offsetRuleAcounts() {
		// Ids are collected as strings so they compare directly with the string account ids read
		// from other rules in validate1.
		List<String> list = new ArrayList<>(16);
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		for (DynamicObject dynamicObject : send) {
			list.add(dynamicObject.getString("sendaccountid"));
		}
		for (DynamicObject dynamicObject : recv) {
			list.add(dynamicObject.getString("acceptaccountid"));
		}
		return list;
	}

	/**
	 * 校验规则保存后，与其他规则之间有至少相同的组织和科目
	 * @return
	 */
	private boolean validate1() {
		// Only enabled orgs count. A rule with none passes here, and itemClick has already
		// rejected that case before saving.
		List<String> orgIds = new ArrayList<>(16);
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(TREENTRYENTITY);
		for (DynamicObject dynamicObject : dynamicObjects) {
			if (dynamicObject.getBoolean("enable")) {
				orgIds.add(dynamicObject.getString("orgid"));
			}
		}
		if (orgIds.size() == 0) {
			return true;
		}
		// 其他规则的合并范围
		Map<String, List<DynamicObject>> map = getEnableOrgsFormOthers();
		// Other rules of the same model that share a chosen metric and at least one enabled org
		// are candidates. The save fails if any candidate also uses one of this rule's account
		// ids, compared as strings.
		Set<String> ruleIds = getRulesWithConflictOrg(map, orgIds);
		if (ruleIds == null || ruleIds.isEmpty()) {
			return true;
		}
		for (String ruleId : ruleIds) {
			Set<String> accountIds = new HashSet<>(16);
			for (DynamicObject dynamicObject : map.get(ruleId)) {
				accountIds.add(dynamicObject.getString("accounts.account.id"));
			}
			for (String offsetRuleAcount : offsetRuleAcounts()) {
				if (accountIds.contains(offsetRuleAcount)) {
					this.getView().showTipNotification(ResManager.loadKDString("保存失败，某些科目在其他规则的同一合并范围下已存在。", "OffsetRuleSettingPlugin_49", "epm-eb-formplugin"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取与本规则组织冲突的规则ID列表
	 * @param map 规则的组织信息
	 * @param orgIds 本规则的组织ID列表
	 * @return Set<String>
	 */
	private Set<String> getRulesWithConflictOrg(Map<String, List<DynamicObject>> map, List<String> orgIds) {
		// Collects the ids of rules whose rows carry any org id from orgIds. A rule matching
		// several orgs is added only once.
		Set<String> ruleIds = new HashSet<>(16);
		for (Entry<String, List<DynamicObject>> entry : map.entrySet()) {
			for (DynamicObject dynamicObject : entry.getValue()) {
				if (orgIds.contains(dynamicObject.getString("orgs.org.id"))) {
					ruleIds.add(entry.getKey());
				}
			}
		}
		return ruleIds;
	}
	private Map<String, List<DynamicObject>> getEnableOrgsFormOthers(){
		Map<String, List<DynamicObject>> map = new HashMap<>(16);
		OffsetRule offsetRule = getOffsetRule();
		Long id = offsetRule.getId();

		List<DynamicObject> list = null;
		String entityName = "eb_offsetrule";
		// The query spans two entry collections, so each rule comes back as one row per org and
		// account combination. The rows are grouped by rule id below, and both org and account ids
		// are read from the grouped rows.
		String selectedFiled = "id,orgs.org.id,orgs.org.name,accounts.account.id,accounts.account.name";
		QFilter filter = new QFilter("model", QCP.equals, ((DynamicObject) this.getModel().getValue("model")).getLong("id"));

		QFilter filter1 = null;
		// A null id, as on a blank rule, adds no exclusion, so every rule of the model is
		// compared.
		if (id != null) {
			filter1 = new QFilter("id", QCP.not_equals, id);
		}
		filter =  filter1 == null ? filter : filter.and(filter1);

		QFilter fMetric = null;
		QFilter fMetricqty = null;
		if (moneyMetricSelected()) {
			fMetric = new QFilter("metric", QCP.equals, Long.valueOf(getMetricMap().get(MONEY)));
		}
		if (amountMetricSelected()) {
			fMetricqty = new QFilter("metricqty", QCP.equals, Long.valueOf(getMetricMap().get(AMOUNT)));
		}

		// With both metrics, a rule matches on metric or metricqty. With one metric, only that
		// filter applies. With neither, no metric filter is added and every other rule of the
		// model is compared.
		if (fMetric != null && fMetricqty != null) {
			filter = filter.and(fMetric.or(fMetricqty));
		} else {
			if (fMetric != null || fMetricqty != null) {
				filter = filter.and(fMetric != null ? fMetric : fMetricqty);
			}
		}

		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, selectedFiled, filters);
		for (DynamicObject dc : dcs) {
			if (map.containsKey(dc.getString("id"))) {
				list = map.get(dc.getString("id"));
				list.add(dc);
			} else {
				list = new ArrayList<>(16); // 科目
				list.add(dc);
			}
			map.put(dc.getString("id"), list);
		}
		return map;
	}

	private DynamicObject queryAccountInfo() {
		String entityName = "epm_dimension";
		String selectFields = "id,number,name,dseq";
		QFilter fmodelid = new QFilter("model", QCP.equals, getModelId());
		QFilter fnumber = new QFilter("number", QCP.equals, "Account");
		QFilter[] filters = { fmodelid, fnumber };
		// Returns this model's Account dimension row, or null if there is none.
		return QueryServiceHelper.queryOne(entityName, selectFields, filters);
	}

	private Map<String, DynamicObjectCollection> queryRuleDataById(Long id) {
		String entityName = "eb_offsetrule";
		// Two queries are used. The account query repeats the head fields on every account row,
		// and setAllRuleData reads the head from its first row. Orgs are queried alone so they are
		// not multiplied by the account rows.
		String selectFields = "audittrail.id,destaudittrail.id,metric.id,metricqty.id,currency.id"
				+ "," + ASSISTDIM + ",varhandle,varaccount.id,varaccount.name,"
				+ "accounts.account.id,accounts.account.number,accounts.account.name,accounts.account.isleaf,accounts.senderaccount,unilateral";

		String selectFields1 = "orgs.org.id";

		QFilter filter = new QFilter("id", QCP.equals, id);
		QFilter[] filters = { filter };
		DynamicObjectCollection accounts = QueryServiceHelper.query(entityName, selectFields, filters);
		DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields1, filters);
		Map<String, DynamicObjectCollection> result = new HashMap<>(16);
		result.put("accounts", accounts);
		result.put("orgs", orgs);
		return result;
	}

	private void openAccountF7(String contrlKey, Boolean onlyAllowLeaf, String metrics){
		List<Long> echoId = null;
		// For sender and receiver, the row focused in the grid supplies the preselected id, but
		// only when that row holds both an id and a number. For the var account, the hidden id
		// field supplies it.
		if (CTRL_KEY_SENDACCOUNT.equals(contrlKey)) {// 参与者（成本费用科目）
			int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITYSEND);
			DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
			if (index >= 0 && send != null && send.size() > index) {
				Long id = send.get(index).getLong("sendaccountid");
				String number = send.get(index).getString("sendnumber");
				if (IDUtils.isNotNull(id) && StringUtils.isNotEmpty(number)) {
					echoId = Collections.singletonList(id);
				}
			}
		} else if (CTRL_KEY_ACCEPTACCOUNT.equals(contrlKey)) {// 收入方（成本费用科目）
			int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITYRECV);
			DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
			if (index >= 0 && recv != null && recv.size() > index) {
				Long id = recv.get(index).getLong("acceptaccountid");
				String number = recv.get(index).getString("acceptnumber");
				if (IDUtils.isNotNull(id) && StringUtils.isNotEmpty(number)) {
					echoId = Collections.singletonList(id);
				}
			}
		} else  if(VARACCOUNT.equals(contrlKey)){
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(VARACCOUNT + "id");
			if (dynamicObject != null) {
				echoId = Collections.singletonList(dynamicObject.getLong("id"));
			}
		}
		Long modelId = this.getModelId();
		// Parsed from the page cache entry written in afterCreateNewData.
		Long busModelId = Long.parseLong(this.getPageCache().get("KEY_BUSMODEL_ID"));
		// The base filter keeps accounts of this model whose dataset belongs to the business
		// model. getDimQfilter narrows this to accounts covering every chosen drill-down
		// dimension.
		QFilter qFilter = new QFilter("model.id", QCP.equals, modelId)
				.and(new QFilter("dataset.businessmodel.id", QCP.equals, busModelId));
		QFilter dimQf = getDimQfilter(this.getAssistdim(), busModelId);
		if (dimQf != null) {
			qFilter.and(dimQf);
		}

		// A missing busmodel is passed as 0.
		Long bizRangeId = getBaseDataId(this.getModel(), "busmodel");
		if (bizRangeId == null) {
			bizRangeId = 0L;
		}
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizRangeId);
		f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
		if (echoId != null && !echoId.isEmpty()) {
			f7Param.setSelectIds(new HashSet<>(echoId));
		}
		f7Param.setPermType(DimMembPermType.WRITE);// 编辑权限

		// Leaf-only mode adds metric filters: with Money, accounts with drcrdirect "0" are
		// excluded, and getMetricQfilter requires the chosen metrics. Multi-select mode keeps only
		// the base filter and uses the callback key plus "multi", which closedCallBack routes to
		// fillAccountBatch.
		String closeBackKey = contrlKey;

		// 设置只能选择明细成员的一个开关
		if (onlyAllowLeaf) {
			//指定科目为差异项明细已经过滤
			if (StringUtils.isNotEmpty(metrics)) {
				if (metrics.contains(MONEY)) {
					qFilter.and("drcrdirect", QCP.not_equals, "0");
				}

				QFilter qFilter2 = getMetricQfilter(metrics, modelId, busModelId);
				if (qFilter2 != null) {
					qFilter.and(qFilter2);
				}
			}

			f7Param.addCustomFilter(Collections.singletonList(qFilter));
			f7Param.setOnlySelLeaf(true);
		} else {
			f7Param.addCustomFilter(Collections.singletonList(qFilter));
			f7Param.setMultiSelect(true);
			closeBackKey = contrlKey + "multi";
		}
		f7Param.setShowDebitAndCredit(true);
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, closeBackKey));
	}

	/**
	 * Returns null when no dimension is chosen. Otherwise it gathers, per account, the dataset
	 * dimension numbers from the business model's datasets and keeps accounts whose set holds
	 * every chosen number. For dims [A, B], an account with {A, B, C} is kept and one with {A} is
	 * dropped. With no match it gives "id = -1", so the F7 lists nothing.
	 */
	private QFilter getDimQfilter(List<String> dims, Long busModelId) {
		if (dims.size() == 0) {
			return null;
		}
		QFilter qFilter = new QFilter("dataset.businessmodel.id", QCP.equals, busModelId);
		QFilter qFilter1 = new QFilter("dataset.entryentity.datasetdim.number", QCP.in, dims);
		Map<Long, Set<String>> account = new HashMap<>(16);
		DataSet ds = QueryServiceHelper.queryDataSet("query_Account", "epm_accountmembertree", "id,dataset.entryentity.datasetdim.number",
				new QFilter[] { qFilter, qFilter1 }, "dseq asc");
		if (!ds.isEmpty()) {
			for (Row row : ds) {
				if (account.get(row.getLong("id")) == null) {
					Set<String> set = new HashSet<>(16);
					set.add(row.getString("dataset.entryentity.datasetdim.number"));
					account.put(row.getLong("id"), set);
				} else {
					Set<String> set = account.get(row.getLong("id"));
					set.add(row.getString("dataset.entryentity.datasetdim.number"));
					account.put(row.getLong("id"), set);
				}
			}
		}
		List<Long> ids = new ArrayList<>(16);
		if (account.size() > 0) {
			for (Entry<Long, Set<String>> entry : account.entrySet()) {
				if (entry.getValue().containsAll(dims)) {
					ids.add(entry.getKey());
				}
			}
		}
		if (ids.size() > 0) {
			return new QFilter("id", QCP.in, ids);
		}
		return new QFilter("id", QCP.equals, -1);
	}

	private QFilter getMetricQfilter(String metrics, Long modelId, Long busModelId) {
		// Strips the leading comma. ",Money,Amount," becomes "Money,Amount,", which splits to
		// [Money, Amount] because split drops the trailing empty token, and ",Money," gives
		// [Money]. Callers pass only non-empty text.
		if (',' == metrics.charAt(0)) {
			metrics = metrics.substring(1);
		}
		String[] metricArr = metrics.split(",");
		if (metricArr.length == 1) {
			// A single Money token also requires drcrdirect "5" or "6". A single Amount token only
			// requires the metric.
			if (MONEY.equals(metricArr[0])) {
				return new QFilter("entryentity.metric.number", "=", metricArr[0]).and(new QFilter("drcrdirect", "in", new String[]{"5", "6"}));
			}else {
				return new QFilter("entryentity.metric.number", "=", metricArr[0]);
			}
		} else if (metricArr.length == 2) {
			// With two metrics, accounts are read as one row per metric entry. An id is collected
			// when a second row arrives whose accumulated set holds both metrics and whose
			// drcrdirect is "5" or "6". No match gives "id = -1". Three or more tokens return
			// null.
			List<String> list = Arrays.asList(metricArr);
			QFilter qFilter = new QFilter("model.id", QCP.equals, modelId)
					.and(new QFilter("dataset.businessmodel.id", QCP.equals, busModelId));
			QFilter qFilter1 = new QFilter("entryentity.metric.number", QCP.in, list);
			Map<Long, Set<String>> account = new HashMap<>(16);
			List<Long> ids = new ArrayList<>(16);
			DataSet ds = QueryServiceHelper.queryDataSet("query_Account", "epm_accountmembertree",
					"id,entryentity.metric.number,drcrdirect",
					new QFilter[] { qFilter, qFilter1 }, "dseq asc");
			if (!ds.isEmpty()) {
				for (Row row : ds) {
					String drcrdirect = row.getString("drcrdirect");
					if (account.get(row.getLong("id")) == null) {
						Set<String> set = new HashSet<>(16);
						set.add(row.getString("entryentity.metric.number"));
						account.put(row.getLong("id"), set);
					} else {
						Set<String> set = account.get(row.getLong("id"));
						set.add(row.getString("entryentity.metric.number"));
						account.put(row.getLong("id"), set);
						if (set.containsAll(list) && ("5".equals(drcrdirect) || "6".equals(drcrdirect))) {
							ids.add(row.getLong("id"));
						}
					}
				}
			}
			if (ids.size() > 0) {
				return new QFilter("id", QCP.in, ids);
			}
			return new QFilter("id", QCP.equals, -1);
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Routes by action id. The plain control key triggers the single-select fill, the key plus
		// "multi" triggers the batch fill, and any key containing varaccount sets the var-account
		// id and name from the first selected row.
		if (CTRL_KEY_SENDACCOUNT.equals(closedCallBackEvent.getActionId())) {
			fillAccount(closedCallBackEvent, "send");
		}
		if (CTRL_KEY_ACCEPTACCOUNT.equals(closedCallBackEvent.getActionId())) {
			fillAccount(closedCallBackEvent, "accept");
		}
		if ((CTRL_KEY_SENDACCOUNT + "multi").equals(closedCallBackEvent.getActionId())) {
			fillAccountBatch(closedCallBackEvent, "send");
		}
		if ((CTRL_KEY_ACCEPTACCOUNT + "multi").equals(closedCallBackEvent.getActionId())) {
			fillAccountBatch(closedCallBackEvent, "accept");
		}
		if (closedCallBackEvent.getActionId().contains(VARACCOUNT)) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			ListSelectedRowCollection list = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (list == null || list.size() == 0) {
				return;
			}
			ListSelectedRow row = list.get(0);
			Map<String, Object> dataMap = row.getDataMap();
			this.getModel().setValue(VARACCOUNT + "id", dataMap.get("id"));
			this.getModel().setValue(VARACCOUNT, dataMap.get("name"));
		}
	}

	private DynamicObjectCollection getAccounts(List<Long> ids) {
		// Returns null for empty input. fillAccountBatch calls this only after making sure at
		// least one id passed.
		if(ids == null || ids.isEmpty()) {
			return null;
		}
		// Filters by metric entries in ["Money" or "", "Amount" or ""], so an account returns once
		// per matching entry. With both metrics, only accounts having both survive, each kept once
		// through its Money row. For example, an account with Money and Amount is kept once, while
		// an account with only Money is removed.
		boolean hasMoney = moneyMetricSelected();
		boolean hasAmount = amountMetricSelected();
		Set<Long> moneyAccSet = new HashSet<>(16);
		Set<Long> amountAccSet = new HashSet<>(16);
		DynamicObjectCollection collection = null;
		String entityName = "epm_accountmembertree";
		String selects = "id,number,name,parent,dseq,isleaf,level,entryentity.metric.number";
		QFilter qFilter = new QFilter("id", "in", ids);
		QFilter metricFilter = new QFilter("entryentity.metric.number", "in", new String[] {hasMoney ? MONEY : "", hasAmount ? AMOUNT : ""});//添加过滤:计量
		collection = QueryServiceHelper.query(entityName, selects, new QFilter[] { qFilter, metricFilter  });

		if (hasMoney && hasAmount) {
			collection.forEach(e -> {
				if (MONEY.equals(e.get("entryentity.metric.number"))) {
					moneyAccSet.add(e.getLong("id"));
				} else if (AMOUNT.equals(e.get("entryentity.metric.number"))) {
					amountAccSet.add(e.getLong("id"));
				}
			});
			moneyAccSet.retainAll(amountAccSet);
			collection.removeIf(e -> {
				return !(moneyAccSet.contains(e.getLong("id")) && MONEY.equals(e.getString("entryentity.metric.number")));
			});
		}
		return collection;
	}

	/**
	 * 填充成员
	 * @param closedCallBackEvent
	 * @param accountType
	 */
	private void fillAccountBatch(ClosedCallBackEvent closedCallBackEvent, String accountType) {

		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (list == null || list.size() == 0) {
			return;
		}

		// An id goes to the end when it is absent from this side's entry and passes the silent
		// cross-side check. An id already in the selected row goes to the front so it lands back
		// in that row. Ids in other rows, or blocked by the check, are dropped.
		List<Long> idList = new LinkedList<>();
		String entity = null;
		String number = null;
		String name = null;
		String id = null;
		String leaf = null;
		String tipsName = null;
		// tipsName names the opposite side, which the skip messages mention.
		if ("send".equals(accountType)) {
			entity = ENTRYENTITYSEND;
			number = "sendnumber";
			name = CTRL_KEY_SENDACCOUNT;
			id = "sendaccountid";
			leaf = "isleafsend";
			tipsName = ResManager.loadKDString("接收方", "OffsetRuleSettingPlugin_17", "epm-eb-formplugin");
		} else {
			entity = ENTRYENTITYRECV;
			number = "acceptnumber";
			name = CTRL_KEY_ACCEPTACCOUNT;
			id = "acceptaccountid";
			leaf = "isleafrecv";
			tipsName = ResManager.loadKDString("发送方", "OffsetRuleSettingPlugin_18", "epm-eb-formplugin");
		}
		EntryGrid entryGrid = this.getControl(entity);
		// selectRows[0] is the anchor. The first account replaces the anchor row and the rest are
		// inserted directly after it, in idList order.
		int[] selectRows = entryGrid.getSelectRows();
		for (ListSelectedRow row : list) {
			Long accountId = IDUtils.toLong(row.getPrimaryKeyValue());
			//去重
			int sameRow = validateEntityRow(accountId, entity, id);
			//同方校验
			if (sameRow == -1 && validateSendAndRecv(accountId, "send".equals(accountType), false)) {
				idList.add(accountId);
				continue;
			}
			//插入当前选中行
			if (sameRow == selectRows[0]) {
				idList.add(0, accountId);
				continue;
			}
		}
		if (idList.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("发送方或接收方科目已存在全部所选科目或科目子级，请重新选择。", "OffsetRuleSettingPlugin_50", "epm-eb-formplugin"));
			return;
		}
		int size = this.getModel().getEntryEntity(entity).size();
		final DynamicObjectCollection dynamicObjects = getAccounts(idList);
		// 最多100行
		int maxSize = 0;
		// The anchor row is replaced, so the existing rows minus one plus the new rows must stay
		// at 100 or fewer. Example: 3 rows and 99 accounts gives 99+3−1=101, which is at least
		// 100, so maxSize=101−3=98, leaving 2+98=100 rows.
		if (dynamicObjects.size() + size - 1 >= 100) {
			maxSize = 101 - size;
		} else {
			maxSize = dynamicObjects.size();
		}
		for (int i = 0; i < maxSize; i++) {
			DynamicObject dynamicObject = null;
			if (i == 0) {
				// The delete and insert are wrapped in beginInit/endInit. Values are then set
				// directly on the row objects, and the grid is refreshed once at the end.
				this.getModel().beginInit();
				// An empty entry has no row to delete, so the new row is simply inserted at the
				// anchor index.
				if (this.getModel().getEntryEntity(entity) != null && this.getModel().getEntryEntity(entity).size() != 0) { // 删除要替换的行
					this.getModel().deleteEntryRow(entity, selectRows[0]);
				}
				this.getModel().insertEntryRow(entity, selectRows[0]); // 插入新行
				this.getModel().endInit();
				dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity(entity, selectRows[0]);
			} else { // 插入新行
				this.getModel().beginInit();
				this.getModel().insertEntryRow(entity, selectRows[0] + i);
				this.getModel().endInit();
				dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity(entity, selectRows[0] + i);
			}
			dynamicObject.set(number, dynamicObjects.get(i).getString("number"));
			dynamicObject.set(name, dynamicObjects.get(i).getString("name"));
			dynamicObject.set(id, dynamicObjects.get(i).getString("id"));
			dynamicObject.set(leaf, dynamicObjects.get(i).getString("isleaf"));
		}

		// Messages compare three counts: list is what was picked, idList is what passed the
		// checks, and dynamicObjects is what also has the metrics. The cases are a single pick
		// lacking metrics, all passing but some lacking metrics, some failing checks plus some
		// lacking metrics (with a firmer message when none remain), and only the checks failing.
		if (list.size() == 1 && dynamicObjects.size() < idList.size()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择含所选度量的科目。", "OffsetRuleSettingPlugin_51", "epm-eb-formplugin"));

		} else if(idList.size() == list.size() && dynamicObjects.size() < idList.size()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("已自动略过不含所选度量的科目。", "OffsetRuleSettingPlugin_52", "epm-eb-formplugin"));

		} else if(idList.size() < list.size() && dynamicObjects.size() < idList.size()) {
			if (dynamicObjects.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择含所选度量且不与当前列表有数据冲突的科目。", "OffsetRuleSettingPlugin_53", "epm-eb-formplugin"), 3000);
			} else {
				this.getView().showTipNotification(
						ResManager.loadResFormat("已自动略过不含所选度量的科目、列表中已存在或与%1列表含有包含关系的科目。", "OffsetRuleSettingPlugin_23_repair", "epm-eb-formplugin", tipsName), 3000);
			}
		} else if(idList.size() < list.size() && dynamicObjects.size() == idList.size()) {
			this.getView().showTipNotification(
					ResManager.loadResFormat("已自动略过列表中已存在或与%1列表含有包含关系的科目。", "OffsetRuleSettingPlugin_25_repair", "epm-eb-formplugin", tipsName));
		}
		this.getView().updateView(entity);
	}

	/**
	 * 填充成员
	 * @param closedCallBackEvent
	 * @param accountType
	 */
	private void fillAccount(ClosedCallBackEvent closedCallBackEvent, String accountType) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (list == null || list.size() == 0) {
			return;
		}
		ListSelectedRow row = list.get(0);
		Map<String, Object> dataMap = row.getDataMap();
		String entity = null;
		String number = null;
		String name = null;
		String id = null;
		String leaf = null;
		if ("send".equals(accountType)) {
			entity = ENTRYENTITYSEND;
			number = "sendnumber";
			name = CTRL_KEY_SENDACCOUNT;
			id = "sendaccountid";
			leaf = "isleafsend";
		} else {
			entity = ENTRYENTITYRECV;
			number = "acceptnumber";
			name = CTRL_KEY_ACCEPTACCOUNT;
			id = "acceptaccountid";
			leaf = "isleafrecv";
		}
		EntryGrid entryGrid = this.getControl(entity);
		int[] selectRows = entryGrid.getSelectRows();
		//去重
		int sameRow = validateEntityRow(IDUtils.toLong(row.getPrimaryKeyValue()), entity, id);
		// An account already in another row is rejected, with its one-based row number in the tip.
		// An account already in the selected row is allowed and simply rewritten. The cross-side
		// check below shows its own tip when it fails.
		if (sameRow != -1 && selectRows[0] != sameRow) {
			this.getView().showTipNotification(
					ResManager.loadResFormat("所选科目与第%1行相同。", "OffsetRuleSettingPlugin_26_repair", "epm-eb-formplugin", sameRow + 1));
			return;
		}
		//同方校验
		if (!validateSendAndRecv(IDUtils.toLong(row.getPrimaryKeyValue()), "send".equals(accountType), true)) {
			return;
		}

		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entity);
		// The picked account overwrites the selected row in place. The leaf flag comes from the
		// picked row's data map.
		DynamicObject dynamicObject = (DynamicObject) entryentity.get(selectRows[0]);
		dynamicObject.set(number, row.getNumber());
		dynamicObject.set(name, row.getName());
		dynamicObject.set(id, row.getPrimaryKeyValue());
		dynamicObject.set(leaf, dataMap.get("isleaf"));
		this.getView().updateView(entity);

	}

	/**
	 * 去重
	 * @param id
	 * @param entityName
	 * @param idKey
	 * @return
	 */
	private int validateEntityRow(Long id, String entityName, String idKey) {
		// Returns the zero-based index of the first row holding the id, or -1.
		int row = -1;
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entityName);
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			for (int i = 0; i < dynamicObjects.size(); i++) {
				if (id == ((DynamicObject) dynamicObjects.get(i)).getLong(idKey)) {
					row = i;
					return row;
				}
			}
		}
		return row;
	}

	/**
	 * 同方校验
	 * @param id
	 * @param isSend
	 * @return
	 */
	private boolean validateSendAndRecv(Long id, boolean isSend, boolean isShowTip) {
		// Indexes every account node by id, and rejects an id not found in the tree. Then it
		// collects the node's descendants and its ancestors below the Account root. The opposite
		// side's rows are checked in order for the same account, a descendant, then an ancestor,
		// and the first hit's seq is reported.
		TreeNode root = getAccountTree();
		Map<Long, TreeNode> map = new HashMap<>(16);// 全部节点
		Map<Long, TreeNode> childMap = new HashMap<>(16);// 子级
		Map<Long, TreeNode> parentMap = null;// 父级
		this.getCurrentAccountTreeNode(root, map);
		if (map.size() == 0 || map.get(id) == null) {
			return false;
		}
		TreeNode currentNode = map.get(id);
		this.getCurrentAccountTreeNode(currentNode, childMap);
		parentMap = this.getParentNodeMap(currentNode);
		if (isSend) {
			DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRYENTITYRECV);
			if (entryentitys.size() > 0) {// 判断接收方
				int samerow = this.validateSameNode(entryentitys, String.valueOf(id), "acceptaccountid");
				int childrow = this.validateChildOrParent(entryentitys, childMap, "acceptaccountid");
				int parentrow = this.validateChildOrParent(entryentitys, parentMap, "acceptaccountid");
				if (samerow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager.loadResFormat("接收方科目第%1行已存在该科目成员。","OffsetRuleSettingPlugin_55_repair", "epm-eb-formplugin", samerow));
					}
					return false;
				} else if (childrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager.loadResFormat("接收方科目第%1行已存在该科目成员的子级成员。","OffsetRuleSettingPlugin_56_repair", "epm-eb-formplugin", childrow));
					}
					return false;
				} else if (parentrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager.loadResFormat("接收方科目第%1行已存在该科目成员父级成员。","OffsetRuleSettingPlugin_57_repair", "epm-eb-formplugin", parentrow));
					}
					return false;
				}
			}
		} else {
			DynamicObjectCollection entryentitysend = this.getModel().getEntryEntity(ENTRYENTITYSEND);
			if (entryentitysend.size() > 0) {// 判断发送方
				int samerow = this.validateSameNode(entryentitysend, String.valueOf(id), "sendaccountid");
				int childrow = this.validateChildOrParent(entryentitysend, childMap, "sendaccountid");
				int parentrow = this.validateChildOrParent(entryentitysend, parentMap, "sendaccountid");

				if (samerow !=  -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager.loadResFormat("发送方科目第%1行已存在该科目成员。","OffsetRuleSettingPlugin_11_55_repair", "epm-eb-formplugin", samerow));
					}
					return false;
				} else if (childrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager.loadResFormat("发送方科目第%1行已存在该科目成员的子级成员。","OffsetRuleSettingPlugin_11_56_repair", "epm-eb-formplugin", childrow));
					}
					return false;
				} else if (parentrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager.loadResFormat("发送方科目第%1行已存在该科目成员的父级成员。","OffsetRuleSettingPlugin_11_57_repair", "epm-eb-formplugin", parentrow));
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 判断相同
	 */
	private int validateSameNode(DynamicObjectCollection entryentitys, String id, String entityAccountId) {
		// Ids are compared as strings. Returns the seq of the first matching row, or -1.
		int row = -1;
		for (DynamicObject entryentity : entryentitys) {
			if (id.equals(entryentity.getString(entityAccountId))) {
				row = entryentity.getInt("seq");
				break;
			}
		}
		return row;
	}

	/**
	 * 判断子级和父级
	 */
	private int validateChildOrParent(DynamicObjectCollection entryentitys, Map<Long, TreeNode> map,
			String entityAccountId) {
		int row = -1;
		// An empty map returns -1 without scanning. Rows with blank ids are skipped before
		// parsing.
		if (map.size() == 0) {
			return row;
		}
		Set<Long> set = map.keySet();
		for (DynamicObject entryentity : entryentitys) {
			if (entryentity.getString(entityAccountId) != null && !"".equals(entryentity.getString(entityAccountId))
					&& set.contains(Long.parseLong(entryentity.getString(entityAccountId)))) {
				row = entryentity.getInt("seq");
				break;
			}
		}
		return row;
	}

	/**
	 * 获取本节点所有父级节点
	 */
	private Map<Long, TreeNode> getParentNodeMap(TreeNode node) {
		Map<Long, TreeNode> parentMap = new HashMap<>(16);
		while (true) {
			// Walks upward collecting ancestors and stops when the node or its parent has the
			// number "Account", so that root member is never added. Trace for Account → A → B → C,
			// starting at C: B is added, then A is added, then A's parent is Account, giving {B,
			// A}.
			if ("Account".equals(node.getDynamicObject().getString("number")) || "Account".equals(node.getParentNode().getDynamicObject().getString("number"))) {
				break;
			}
			parentMap.put(node.getParentNode().getId(), node.getParentNode());
			node = node.getParentNode();
		}
		return parentMap;
	}

	/**
	 * 获取所有本节点子节点
	 */
	private void getCurrentAccountTreeNode(TreeNode treeNode, Map<Long, TreeNode> accountTreeMap) {
		// Adds every descendant but not the node itself. Leaf nodes have a null children map,
		// which ends the recursion.
		if (treeNode.getChildrenMap() == null) {
			return;
		}
		for (TreeNode treeNode1 : treeNode.getChildrenMap().values()) {
			accountTreeMap.put(treeNode1.getId(), treeNode1);
			getCurrentAccountTreeNode(treeNode1, accountTreeMap);
		}
	}

	/**
	 * 属性变更后回调
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propNmae = e.getProperty().getName();
		// Any property change marks the form dirty for the close confirmation.
		this.getPageCache().put("dataChange", "true");
		switch (propNmae) {
		case "varhandle":
			String _varHandle = (String) getModel().getValue("varhandle");
			// Leaving the specify-account option is refused when either side has more than one
			// row, or its single row is non-leaf (leaf flag "0" or "false"). varhandle is then set
			// back to 3, and the break skips the unilateral handling below.
			if (VarhandleEnum.SPECIFYACCOUNT.getIndex().equals(_varHandle)) {
				this.getView().setVisible(true, "flexpanelap4");
			} else {
				int rowCount1 = this.getModel().getEntryRowCount(ENTRYENTITYSEND);
				int rowCount2 = this.getModel().getEntryRowCount(ENTRYENTITYRECV);
				if (rowCount1 > 1 || rowCount2 > 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("任意一方存在多个成本科目时必须选择指定差额项。",
							"OffsetRuleSettingPlugin_58", "epm-eb-formplugin"));
					getModel().setValue("varhandle", 3);
					break;
				} else if ((rowCount1 == 1 && ("0".equals(this.getModel().getEntryRowEntity(ENTRYENTITYSEND, 0).getString("isleafsend")) || "false".equals(this.getModel().getEntryRowEntity(ENTRYENTITYSEND, 0).getString("isleafsend")))) ||
						(rowCount2 == 1 && ("0".equals(this.getModel().getEntryRowEntity(ENTRYENTITYRECV, 0).getString("isleafrecv")) || "false".equals(this.getModel().getEntryRowEntity(ENTRYENTITYRECV, 0).getString("isleafrecv"))))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("成本科目为非明细科目时必须选择指定差额项。",
							"OffsetRuleSettingPlugin_59", "epm-eb-formplugin"));
					getModel().setValue("varhandle", 3);
					break;
				} else {
					this.getView().setVisible(false, "flexpanelap4");
				}
			}
			// Only USEBIG enables the unilateral checkbox. Otherwise it is unticked and hidden, so
			// a stale tick is not saved.
			if (StringUtils.equals(VarhandleEnum.USEBIG.getIndex(), _varHandle)) {
				enableAndVisibleUnilateral(Boolean.TRUE);
			} else {
				getModel().setValue("checkunilateral", Boolean.FALSE);
				enableAndVisibleUnilateral(Boolean.FALSE);
			}

			break;
		case CTRL_KEY_SENDACCOUNT:
		case CTRL_KEY_ACCEPTACCOUNT:
			String entity = null;
			String account = null;
			String accountNumber = null;
			if (CTRL_KEY_SENDACCOUNT.equals(propNmae)) {
				entity = ENTRYENTITYSEND;
				account = CTRL_KEY_SENDACCOUNT;
				accountNumber = "sendnumber";
			} else {
				entity = ENTRYENTITYRECV;
				account = CTRL_KEY_ACCEPTACCOUNT;
				accountNumber = "acceptnumber";
			}

			// Copies the chosen account's number into the number column of the selected row, or
			// clears it when the field no longer holds base data. deleteInvalidLine later drops
			// rows without a number.
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entity);
			EntryGrid entryGrid = this.getControl(entity);
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObject dynamicObject = (DynamicObject) entryentity.get(selectRows[0]);
			Object obj = this.getModel().getValue(account, selectRows[0]);
			if (obj instanceof DynamicObject) {
				dynamicObject.set(accountNumber, ((DynamicObject) this.getModel().getValue(account, selectRows[0])).getString("number"));
			} else {
				dynamicObject.set(accountNumber, null);
			}
			this.getView().updateView(entity);
			break;

		case "metriclist":
			// Metric or drill-down changes alter which accounts the F7 offers, so every picked
			// account and the var account are cleared.
			clearAccounts();
			break;
		case ASSISTDIM:
			clearAccounts();
			break;
		case VARACCOUNT:
			// Clearing the var-account text also clears its hidden id, which validate, the save
			// and the F7 preselect all read.
			Object varAccount = e.getChangeSet()[0].getNewValue();
			if (StringUtils.isEmpty((String) varAccount)) {
				this.getModel().setValue(VARACCOUNT + "id", null);
			}
			break;
			case "entityview":
				Object newValue = e.getChangeSet()[0].getNewValue();
				// A new entity view rebuilds the org tree, and every enable tick resets to false.
				if (Objects.nonNull(newValue)) {
					initTree();
				}
				break;

			default:
				break;
		}
	}

	private void clearAccounts() {
		// Rows are kept with blank values rather than deleted. deleteInvalidLine removes them at
		// save.
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		if (send != null && send.size() > 0) {
			for (DynamicObject o : send) {
				o.set("sendaccountid", null);
				o.set("sendnumber", null);
				o.set(CTRL_KEY_SENDACCOUNT, null);
				o.set("isleafsend", null);
			}
		}

		DynamicObjectCollection rec = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		if (rec != null && rec.size() > 0) {
			for (DynamicObject o : rec) {
				o.set("acceptaccountid", null);
				o.set("acceptnumber", null);
				o.set(CTRL_KEY_ACCEPTACCOUNT, null);
				o.set("isleafrecv", null);
			}
		}

		this.getModel().setValue(VARACCOUNT + "id", null);
		this.getModel().setValue(VARACCOUNT, null);

		this.getView().updateView(ENTRYENTITYSEND);
		this.getView().updateView(ENTRYENTITYRECV);
		this.getView().updateView(VARACCOUNT);

	}

	/**
	 * 获取实体视图ID
	 */
	private Long getViewId() {
		// Returns 0 rather than null when no view is chosen.
		DynamicObject dyObj = (DynamicObject) this.getModel().getValue(ENTITYVIEW);
		long viewId;
		if (dyObj == null) {
			viewId = 0L;
		} else {
			viewId = dyObj.getLong("id");
		}
		return viewId;
	}

	private DynamicObjectCollection queryDimmember(String entity, Long viewId) {
		String entityName = entity;
		QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
		// Excludes members sourced from analysis views. The entity tree reads the given view's
		// members that are not disabled. Other entities read the member table directly. Deepest
		// levels come first, which buildTree relies on.
		qFilter.and(new QFilter("membersource", QCP.not_equals, MemberSourceEnum.ANALYZE_VIEW.getIndex()));
		String selectFields;
		QFilter[] filters = null;
		if ("epm_entitymembertree".equals(entityName)) {
			selectFields = "id,memberid,number,name,parent,mergernode,dseq,isleaf,level";
			entityName = "eb_viewmember";
			qFilter.and(new QFilter("view", QCP.equals, viewId));
			qFilter.and(new QFilter("disable", QCP.equals, false));
		} else {
			selectFields = "id,number,name,parent,dseq,isleaf,level";
		}
		filters = new QFilter[] { qFilter };
		return QueryServiceHelper.query(entityName, selectFields, filters, "level desc");

	}

	/**
	 * 设置树表当前节点内容
	 * @param treeNode
	 * @param treeentryentity
	 * @param rowIndex
	 */
	private void setTreeEntryEntity(TreeNode treeNode, DynamicObjectCollection treeentryentity, AtomicInteger rowIndex) {
		if (treeNode.getChildrenMap() == null) {
			return;
		}
		for (TreeNode treeNode1 : treeNode.getChildrenMap().values()) {
			DynamicObject dynamicObject = treeNode1.getDynamicObject();
			// Rows were pre-created by initTreeEntryentity and are filled here in the same
			// depth-first, dseq order that removeRootAndLeaf counted, so rowIndex gives each node
			// its own row. pid and parent both get the parent member id, and orgid holds the
			// memberid used when saving and matching orgs.
			DynamicObject entityDy = (DynamicObject) treeentryentity.get(rowIndex.getAndIncrement());
			entityDy.set("id", dynamicObject.getLong("id"));
			entityDy.set("pid", dynamicObject.getLong("parent"));
			entityDy.set("orgid", dynamicObject.getLong("memberid"));
			entityDy.set("parent", dynamicObject.getLong("parent"));
			entityDy.set("orgnumber", dynamicObject.get("number"));
			entityDy.set("bizorg", dynamicObject.get("name"));
			entityDy.set("isleaf", dynamicObject.get("isleaf"));
			entityDy.set("ismergenode", dynamicObject.get("mergernode"));
			entityDy.set("enable", false);
			setTreeEntryEntity(treeNode1, treeentryentity, rowIndex);
		}
	}

	/**
	 * 树表entryentity
	 * @param rootNode
	 */
	private void initTreeEntryentity(TreeNode rootNode) {
		// Clears old rows, prunes and counts the tree, creates exactly that many rows in one
		// batch, then fills them. A count of 0 leaves the grid empty.
		this.getModel().deleteEntryData(TREENTRYENTITY);
		AtomicInteger rowCount = new AtomicInteger(0);
		removeRootAndLeaf(rootNode, rowCount);
		if (rowCount.get() <= 0) {
			return;
		}
		this.getModel().batchCreateNewEntryRow(TREENTRYENTITY, rowCount.get());
		AtomicInteger rowIndex = new AtomicInteger(0);
		DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity(TREENTRYENTITY);
		setTreeEntryEntity(rootNode, treeentryentity, rowIndex);
	}

	/**
	 * 清除树表排除根节点与叶子节点
	 * @param treeNode
	 * @param rowCount
	 */
	private void removeRootAndLeaf(TreeNode treeNode, AtomicInteger rowCount) {
		if (treeNode.getChildrenMap() == null || CollectionUtils.isEmpty(treeNode.getChildrenMap().values())) {
			return;
		}
		// 清除顶层第一个根节点
		if (treeNode.getId() == 0) {
			// Node 0 collects every member whose parent is 0. Its children map is replaced by that
			// of its first child, so that top member gets no row of its own.
			Collection<TreeNode> children = treeNode.getChildrenMap().values();
			if (CollectionUtils.isNotEmpty(children)) {
				TreeNode children_1 = children.iterator().next();
				treeNode.setChildrenMap(children_1.getChildrenMap());
			}
		}
		if (MapUtils.isEmpty(treeNode.getChildrenMap())) {
			return;
		}
		Iterator<TreeNode> ite = treeNode.getChildrenMap().values().iterator();
		while (ite.hasNext()) {
			TreeNode node = ite.next();
			// Leaf children are removed from the tree, so only non-leaf members become rows. Each
			// kept node adds one to the count before its own children are pruned. The leaf flag is
			// compared as the string "true".
			if ("true".equals(node.getDynamicObject().getString("isleaf"))) {
				ite.remove();
			} else {
				rowCount.incrementAndGet();
				removeRootAndLeaf(node, rowCount);
			}
		}
	}


	/**
	 * 加载树表
	 *
	 */
	private void initTree() {
		Long viewId = getViewId();
		DynamicObjectCollection memberColls = queryDimmember("epm_entitymembertree", viewId);
		TreeNode treeNode = buildTree(memberColls);
		initTreeEntryentity(treeNode);
		TreeEntryGrid treeEntryGrid = this.getView().getControl(TREENTRYENTITY);
		treeEntryGrid.setCollapse(false);
		DynamicObjectCollection treeentryentitys = this.getModel().getEntryEntity(TREENTRYENTITY);
		for (int i = 0; i < treeentryentitys.size(); i++) {
			// Only rows that are merge nodes keep an editable enable checkbox.
			if (!Boolean.parseBoolean(this.getModel().getValue("ismergenode", i).toString())) {
				this.getView().setEnable(false, i, "enable");
			}
		}
		this.getView().updateView(TREENTRYENTITY);
	}

	/**
	 * 构建树节点
	 * 
	 * @param memberColls
	 *
	 * @return
	 */
	private TreeNode buildTree(DynamicObjectCollection memberColls) {
		// A node enters idNodeMap only when it is created as another row's parent. Because rows
		// arrive deepest level first, children create their parent placeholders before the
		// parent's own row reuses them. Leaf nodes get a null children map. Returns the node for
		// parent id 0, or null when no row has parent 0.
		HashMap<Long, TreeNode> idNodeMap = new HashMap<>(16);
		for (DynamicObject memberObject : memberColls) {
			boolean isleaf = (boolean) memberObject.get("isleaf");
			long id = memberObject.getLong("id");
			TreeNode treeNode = idNodeMap.get(id);
			if (treeNode == null) {
				treeNode = new TreeNode(id, isleaf);
			}
			// 叶子节点不挂子节点
			if (treeNode.isIsleaf()) {
				treeNode.setChildrenMap(null);
			}
			treeNode.init(memberObject , idNodeMap);
		}
		return idNodeMap.get(0L);
	}

	/**
	 * 内部类树结构
	 *
	 */
	private class TreeNode {

		/**
		 * Node of the member tree. id and isleaf are fixed at creation, while the member row and
		 * the parent link are attached by init.
		 */
		private Long id;
		private boolean isleaf;
		private DynamicObject dynamicObject;
		private TreeNode parentNode = null;
		/**
		 * Children are keyed by dseq in a TreeMap, so iteration follows display order.
		 */
		private Map<Integer, TreeNode> childrenMap = new TreeMap<>();

		TreeNode(Long id, boolean isleaf) {
			this.id = id;
			this.isleaf = isleaf;
		}

		/**
		 * 构建节点
		 * 
		 * @param memberObject
		 * @param idNodeMap
		 */
		public void init(DynamicObject memberObject, HashMap<Long, TreeNode> idNodeMap) {
			long parent = memberObject.getLong("parent");
			int dseq = memberObject.getInt("dseq");
			setDynamicObject(memberObject);
			TreeNode parentNode = idNodeMap.get(parent);
			if (parentNode == null) {
				// An unseen parent becomes a non-leaf placeholder registered under its id, which
				// the parent's own row later reuses.
				parentNode = new TreeNode(parent, false);
				idNodeMap.put(parentNode.getId(), parentNode);
			}
			setParentNode(parentNode);
			int dseq2 = dseq;
			Map<Integer, TreeNode> childMap = getParentNode().getChildrenMap();
			// When the parent already has a child at this dseq, that child moves to the next free
			// key and this node takes dseq. Example: with {1:A, 2:B} and C at dseq 1, dseq2
			// becomes 3, giving {1:C, 2:B, 3:A}.
			while (childMap.containsKey(dseq2)) {
				dseq2++;
			}
			if (dseq2 != dseq) {
				TreeNode treeNode = childMap.get(dseq);
				getParentNode().getChildrenMap().put(dseq2, treeNode);
			}
			getParentNode().getChildrenMap().put(dseq, this);

		}

		public Long getId() {
			return id;
		}

		public boolean isIsleaf() {
			return isleaf;
		}

		public DynamicObject getDynamicObject() {
			return dynamicObject;
		}

		public void setDynamicObject(DynamicObject dynamicObject) {
			this.dynamicObject = dynamicObject;
		}

		public TreeNode getParentNode() {
			return parentNode;
		}

		public void setParentNode(TreeNode parentNode) {
			this.parentNode = parentNode;
		}

		public Map<Integer, TreeNode> getChildrenMap() {
			return childrenMap;
		}

		public void setChildrenMap(Map<Integer, TreeNode> childrenMap) {
			this.childrenMap = childrenMap;
		}

	}

	private void initMetricMap() {
		String entityName = "epm_metricmembertree";
		String selectFields = "id,number";
		QFilter fmodelid = new QFilter("model", QCP.equals, getModelId());
		QFilter[] filters = {fmodelid};
		// One query per call. Numbers and ids both go in as keys of the same map.
		DynamicObjectCollection col = QueryServiceHelper.query(entityName, selectFields, filters);
		col.forEach(e -> {
			metricMap.put(e.getString("number"), e.getString("id"));
			metricMap.put(e.getString("id"), e.getString("number"));
		});
	}

	private Map<String, String> getMetricMap(){
		// Reloaded when empty, as on an instance where afterCreateNewData did not run.
		if (metricMap.isEmpty()) {
			initMetricMap();
		}

		return metricMap;
	}

	@Override
	public Long getModelId() {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		// Returns 0 when no model is set.
		return model == null ? 0L : model.getLong("id");
	}

	public Long getBusModelId() {
		DynamicObject busModel = (DynamicObject) this.getModel().getValue("busmodel");
		return busModel != null ? busModel.getLong("id") : 0L;
	}
}
