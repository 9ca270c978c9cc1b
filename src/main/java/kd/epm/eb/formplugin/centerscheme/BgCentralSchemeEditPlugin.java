/*
 * Backs the edit form of a central approval scheme, which ties budget accounts and organizations
 * of one business model to a collecting organization and approvers. The model id comes from the
 * caller's custom parameter, and the model and business model ids are cached in the page cache so
 * later F7 filters and lookups can read them without the field. Account and organization rows are
 * picked through custom range F7 dialogs whose close callbacks rebuild the two entry grids. The
 * collecting organization is derived from the common ancestor of the chosen organizations, and
 * saving is gated by field, uniqueness and reference checks.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgCentralSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

	/**
	 * Control keys of the form; ENTRYENTITY1 holds the account rows and ENTRYENTITY2 the
	 * organization rows, each row carrying its own range scope.
	 */
	private static final String TOOLBARAP = "tbmain";
	private static final String SAVE = "save";
	private static final String NUMBER = "number";
	private static final String MODEL = "model";
	private static final String ENTITY_NUMBER = "entitynumber";
	private static final String STATUS = "status";
	private static final String ACCOUNT_NUMBER = "accountnumber";
	private static final String ENTITY_NUMBER1 = "entitynumber1";
	private static final String CHECKER = "checker";
	private static final String BIZRANGE = "bizrange";
	private static final String ENTRYENTITY1 = "entryentity1";
	private static final String ENTRYENTITY2 = "entryentity2";
	private static final String COLLECT_ORG = "collectorg";
	private static final String NAME = "name";
	private static final String ORG_SCOPE = "orgscope";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setInitData();
	}

	/**
	 * Stores the model id from the custom parameter both in the page cache, where getModelId reads
	 * it first, and in the model field; with an empty id it only reports an error and writes
	 * nothing.
	 */
	private void setInitData() {
		String model = getView().getFormShowParameter().getCustomParam("model").toString();
		if (StringUtils.isEmpty(model)) {
			getView().showErrorNotification(ResManager.loadKDString("体系为空。", "BgCentralSchemeEditPlugin_0",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		getPageCache().put(MODEL, model);
		getModel().setValue(MODEL, model);
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Number and business model are fixed once a scheme has been loaded; status is also locked
		// when an approval scheme refers to this one, so it cannot be disabled here.
		getView().setEnable(Boolean.FALSE, new String[] { NUMBER,BIZRANGE });
		if(this.checkIsUsed()!= null){
			getView().setEnable(Boolean.FALSE, new String[] {STATUS});
		}
		checkIsMutex();
		setInitData();
	}

	/**
	 * Looks through the approval mutexes of the model for one that lists this scheme's id; on the
	 * first match it names the approver and bill number, switches the form to view mode and stops
	 * looking.
	 */
	private boolean checkIsMutex() {
		List<ApproveMutex> approveMutexes = ApproveBillUtil.getInstance().getApproveMutexes(getModelId());
		for(ApproveMutex mutex : approveMutexes) {
			if(mutex.getCentralSchemes().contains(IDUtils.toLong(getModel().getValue("id")))) {
				DynamicObject person = QueryServiceHelper.queryOne("bos_user","id,name", new QFilter("id", "=", mutex.getApproverId()).toArray());
				getView().showTipNotification(ResManager.loadResFormat("该归口方案已被“%1”打开的审批单“%2”引用，当前以只读形式打开。",
						"BgCentralSchemeEditPlugin_1", "epm-eb-formplugin", new Object[] { person.getString("name"), mutex.getBillNo()}));
				
				getView().setStatus(OperationStatus.VIEW);
				return true;
			}
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[] { TOOLBARAP });
		addF7SelectListener(this, new String[] { ENTITY_NUMBER, ACCOUNT_NUMBER, ENTITY_NUMBER1, BIZRANGE, CHECKER });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Numbers typed straight into the organization or account cell are refused, because those
		// two fields are filled only through the range dialogs and their callbacks.
		String key = event.getProperty().getName();
		if ("setItemByNumber".equals(event.getSourceMethod())
				&& (ENTITY_NUMBER1.equals(key) || ACCOUNT_NUMBER.equals(key))) {
			event.setCancel(Boolean.TRUE);
			return;
		}

		QFilter qF1 = new QFilter(MODEL, "=", getModelId());
		// The business model list is limited to the current model; every other field needs a
		// business model first, since its members and views depend on it.
		if (BIZRANGE.equals(key)) {
			event.getCustomQFilters().add(qF1);
		} else {
			if (this.getBizRangeId() == 0L) {
				getView().showTipNotification(ResManager.loadKDString(
						"请选择业务模型。", "BgCentralSchemeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			
			if (ENTITY_NUMBER.equals(key)) {
				switchSingleTreeF7(event, this.getBizRangeId(), null);
			} else if (ENTITY_NUMBER1.equals(key)) {
				this.openEntitySelectF7();
				event.setCancel(Boolean.TRUE);
			} else if (ACCOUNT_NUMBER.equals(key)) {
				this.openAccountSelectF7();
				event.setCancel(Boolean.TRUE);
			} else if (CHECKER.equals(key)) {
				// Approver choices are limited to users whose number is not empty.
				QFilter qFilter = new QFilter("number", "!=", "");
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		}
	}

	/**
	 * Opens the range dialog for organizations of the business model with permission checks,
	 * offers four range codes and preselects the rows already in the grid, each with its stored
	 * scope, so the user edits the current choice; the result returns through the "entitySelect"
	 * callback.
	 */
	private void openEntitySelectF7() {
		RangeF7Param param = new RangeF7Param();
		param.setEnableView(false);
		CloseCallBack closeCallBack = new CloseCallBack(this, "entitySelect");
		param.setCloseCallBack(closeCallBack);
		param.setNeedPermCheck(true);
		param.setBizModelId(this.getBizRangeId());
		param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
		List<String> useRange = new ArrayList<String>();
		useRange.add("10");
		useRange.add("20");
		useRange.add("30");
		useRange.add("90");
		param.setUserRange(useRange);
		DynamicObjectCollection entities = this.getModel().getEntryEntity(ENTRYENTITY2);
		if (entities != null && entities.size() > 0) {
			List<MemberCondition> members = new ArrayList<MemberCondition>(16);
			for (DynamicObject dynamicObject : entities) {
				DynamicObject org = dynamicObject.getDynamicObject(ENTITY_NUMBER1);
				if (org != null) {
					members.add(new MemberCondition(org.getString(NUMBER), org.getString(NAME), null,
							dynamicObject.getString(ORG_SCOPE)));
				}
			}
			param.setCon_list(members);
		}
		// The member view comes from the business model, so the dialog shows the tree of that view
		// rather than the whole dimension.
		Long viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getBizRangeId(),
				SysDimensionEnum.Entity.getNumber(), this.getModelId());
		CustomF7utils.openCustomF7Range(this.getModelId(), SysDimensionEnum.Entity.getNumber(), viewId, getView(),
				param);
	}

	/**
	 * Works like the organization dialog but for accounts: members are limited to the datasets of
	 * the business model and to the current model, seven RangeEnum scopes are offered, and the
	 * result returns through the "accountSelect" callback.
	 */
	private void openAccountSelectF7() {
		RangeF7Param param = new RangeF7Param();
		param.setEnableView(false);
		CloseCallBack closeCallBack = new CloseCallBack(this, "accountSelect");
		param.setCloseCallBack(closeCallBack);
		param.setNeedPermCheck(true);
		param.setBizModelId(this.getBizRangeId());
		List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizRangeId());
		if (param.getqFilters() == null) {
			param.setqFilters(new ArrayList<QFilter>());
		}
		param.getqFilters().add(new QFilter("dataset", "in", datasetIds));
		param.getqFilters().add(new QFilter(MODEL, "=", this.getModelId()));
		DynamicObjectCollection accouts = this.getModel().getEntryEntity(ENTRYENTITY1);
		if (accouts != null && accouts.size() > 0) {
			List<MemberCondition> members = new ArrayList<MemberCondition>(16);
			for (DynamicObject dynamicObject : accouts) {
				DynamicObject account = dynamicObject.getDynamicObject(ACCOUNT_NUMBER);
				if (account != null) {
					members.add(new MemberCondition(account.getString(NUMBER), account.getString(NAME), null,
							dynamicObject.getString("accountscope")));
				}
			}
			param.setCon_list(members);
		}
		Long viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getBizRangeId(),
				SysDimensionEnum.Account.getNumber(), this.getModelId());
		param.setUserRange(
				CollectionUtils.asList(String.valueOf(RangeEnum.ONLY.getIndex()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex()), String.valueOf(RangeEnum.DIRECTSUB.getIndex()),
						String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex()), String.valueOf(RangeEnum.ALL.getIndex()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
		CustomF7utils.openCustomF7Range(this.getModelId(), SysDimensionEnum.Account.getNumber(), viewId, getView(),
				param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Dispatches on the action id given to the CloseCallBack when the dialog was opened; other
		// ids fall through untouched.
		super.closedCallBack(e);
		String key = e.getActionId();
		if ("accountSelect".equals(key)) {
			fillDataToAccountEntry(e);
		} else if ("entitySelect".equals(key)) {
			fillDataToEntityEntry(e);
		}
	}

	/**
	 * Replaces every organization row with the dialog's picks, each row getting the member id and
	 * its scope; a null or empty return leaves the grid as it is.
	 */
	private void fillDataToEntityEntry(ClosedCallBackEvent e) {
		DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
		// The collecting organization is worked out from the returned picks before the old rows
		// are deleted, and the same id is then written to each row.
		Long sameParentOrgId = getSameParentOrgId(returnData);
		if (returnData != null && returnData.size() > 0) {
			this.getModel().deleteEntryData(ENTRYENTITY2);
			// Rows are created in one batch inside beginInit/endInit, and the grid is redrawn once
			// afterwards.
			getModel().beginInit();
			int[] rowIndex = getModel().batchCreateNewEntryRow(ENTRYENTITY2, returnData.size());
			for (int i = 0; i < returnData.size(); i++) {
				String id = ((DynamicObject) returnData.get(i)).getString("memberid");
				getModel().setValue(ENTITY_NUMBER1, id, rowIndex[i]);
				getModel().setValue(ORG_SCOPE, ((DynamicObject) returnData.get(i)).get("scope"), rowIndex[i]);
				getModel().setValue(COLLECT_ORG, sameParentOrgId, i);
			}
			getModel().endInit();
			getView().updateView(ENTRYENTITY2);
		}
	}

	/**
	 * Same replacement pattern for account rows: member id into the account field and the picked
	 * scope into accountscope; no collecting organization is involved.
	 */
	private void fillDataToAccountEntry(ClosedCallBackEvent evt) {
		DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
		if (returnData != null && returnData.size() > 0) {
			this.getModel().deleteEntryData(ENTRYENTITY1);
			getModel().beginInit();
			int[] rowIndex = getModel().batchCreateNewEntryRow(ENTRYENTITY1, returnData.size());
			for (int i = 0; i < returnData.size(); i++) {
				String id = ((DynamicObject) returnData.get(i)).getString("memberid");
				getModel().setValue(ACCOUNT_NUMBER, id, rowIndex[i]);
				getModel().setValue("accountscope", ((DynamicObject) returnData.get(i)).get("scope"), rowIndex[i]);
			}
			getModel().endInit();
			getView().updateView(ENTRYENTITY1);
		}
	}

	/**
	 * Recomputes the collecting organization from the rows now in the grid and writes it to every
	 * row; used after a row is deleted or a scope changes.
	 */
	private void fillDataToCollectOrg() {
		Long sameParentOrgId = getSameParentOrgId(null);
		int size = getModel().getEntryEntity(ENTRYENTITY2).size();
		for (int i = 0; i < size; i++) {
			getModel().setValue(COLLECT_ORG, sameParentOrgId, i);
		}
	}

	/**
	 * Expands each organization with its scope into the members it covers through the model cache,
	 * gathers their long numbers, and returns the id of the member at the deepest segment shared
	 * by all of them, or null when nothing is shared.
	 */
	private Long getSameParentOrgId(DynamicObjectCollection returnData) {
		List<String> memberList = new ArrayList<>();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Long busModelId = this.getBizRangeId();
		Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(busModelId);
		// With dialog data the number and scope come from the returned objects; without it they
		// come from the grid rows.
		if (returnData != null) {
			if (returnData != null && returnData.size() > 0) {
				for (int i = 0; i < returnData.size(); i++) {
					int orgScope = ((DynamicObject) returnData.get(i)).getInt("scope");
					String orgNumber = ((DynamicObject) returnData.get(i)).getString(NUMBER);
					List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
							viewIds.get(SysDimensionEnum.Entity.getNumber()), orgNumber, orgScope);
					if (members != null && members.size() > 0) {
						members.forEach(h -> {
							memberList.add(h.getLongNumber());
						});
					}
				}
			}
		} else {
			DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY2);
			for (DynamicObject row : rows) {
				// Rows whose organization has no long number or number are skipped, so they add
				// nothing to the common ancestor.
				if (row != null && row.getString(ENTITY_NUMBER1 + ".longnumber") != null
						&& row.getString(ENTITY_NUMBER1 + "." + NUMBER) != null) {
					String orgNumber = row.getString(ENTITY_NUMBER1 + "." + NUMBER);
					int orgScope = row.getInt(ORG_SCOPE);
					List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
							viewIds.get(SysDimensionEnum.Entity.getNumber()), orgNumber, orgScope);
					if (members != null && members.size() > 0) {
						members.forEach(h -> {
							memberList.add(h.getLongNumber());
						});
					}
				}
			}
		}

		List<String> sameParent = getSameParent(memberList);
		if (!sameParent.isEmpty()) {
			// The last shared segment is looked up as a member number in the entity view of the
			// business model.
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
					viewIds.get(SysDimensionEnum.Entity.getNumber()), sameParent.get(sameParent.size() - 1));
			if (member != null) {
				return member.getId();
			}
		}
		return null;
	}

	// Common leading segments of the "!"-separated long numbers
	private List<String> getSameParent(List<String> memberList) {
		List<String> longNumberList = new ArrayList<String>(16);
		boolean first = true;
		for (String longNumber : memberList) {
			String[] longNUmberStrArray = longNumber.split("!");
			if (first) {
				first = false;
				longNumberList = Arrays.asList(longNUmberStrArray);
				continue;
			}
			// n starts at the full length, so the list is only shortened when a difference or the
			// end of the shorter array is found.
			int n = longNumberList.size();
			for (int m = 0; m < longNumberList.size(); m++) {
				if (!longNumberList.get(m).equals(longNUmberStrArray[m])) {
					n = m;
					break;
				}
				// When the new array ends first, the kept prefix is cut to one less than its
				// length.
				if (m == (longNUmberStrArray.length) - 1) {
					n = longNUmberStrArray.length - 1;
					break;
				}
			}
			if (n < longNumberList.size()) {
				longNumberList = longNumberList.subList(0, n);
			}
		}
		return longNumberList;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String key = eventArgs.getOperateKey();
		switch (key) {
		// Deleting an organization row can change the common ancestor, so it is computed again.
		case "deleteentry2":
			fillDataToCollectOrg();
			break;
		case "save":
			// After a save the number and business model cannot be changed again, matching what
			// afterLoadData does for a loaded scheme.
			getView().setEnable(false, new String[] {BIZRANGE, NUMBER });
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((FormOperate) args.getSource()).getOperateKey();
		if ("save".equals(opKey)) {
			// The reference lookup runs before the checks; only the first failing check cancels
			// the save and shows its message.
			String approveSchemeName = checkIsUsed();
			if (!checkNumberAndName()) {
				args.setCancel(true);
			} else if (checkNullCentralOrg()) {
				args.setCancel(true);
			} else if (checkNullRows()) {
				args.setCancel(true);
			}else if(approveSchemeName != null && !(boolean)getModel().getValue(STATUS)) {
				getView().showTipNotification(ResManager.loadResFormat("归口方案“%1”已被审批方案“%2”引用，不允许禁用。",
						"BgCentralSchemeEditPlugin_3", "epm-eb-formplugin", new Object[] { getModel().getValue(NAME).toString(), approveSchemeName}));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Checks run in order: number format, duplicate number in the model, name present, name
	 * characters, duplicate name; the first failure shows its message and returns false.
	 */
	private boolean checkNumberAndName() {
		Long id = IDUtils.toLong(this.getModel().getValue("id"));
		String number = (String) this.getModel().getValue(NUMBER);
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(NAME);
		if (!CheckStringsUtil.checkAllowNumStart(number)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请修改编码，只能使用半角数字和半角字母。", "BgCentralSchemeEditPlugin_4",
							"epm-eb-formplugin", new Object[0]),
					5000);
			return false;
		}
		// The uniqueness lookups pass the record's own id along with the model, field and value.
		boolean existRepeatNumber = ApprovePlanUtil.getInstance().exist(getModelId(), NUMBER, number, id);
		if (existRepeatNumber) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"已存在该编码的方案，请修改后重试。", "BgCentralSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
			return false;
		} else {
			if (name == null || StringUtils.isEmpty(name.toString())) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请填写名称。", "BgCentralSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
				return false;
			} else {
				if (!checkAllowNameStart(name.toString())) {
					this.getView()
							.showTipNotification(ResManager.loadKDString(
									"名称格式只能包含中英文、数字或英文括号、横杠、下划线。",
									"BgCentralSchemeEditPlugin_7", "epm-eb-formplugin", new Object[0]));
					return false;
				}
				boolean existRepeatName = ApprovePlanUtil.getInstance().exist(getModelId(), NAME, name.toString(), id);
				if (existRepeatName) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"已存在同名方案，请修改后重试。", "BgCentralSchemeEditPlugin_8", "epm-eb-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true, meaning a problem, when either the business model or the collecting
	 * organization field is empty.
	 */
	private boolean checkNullCentralOrg() {
		DynamicObject bizRange = (DynamicObject) getModel().getValue(BIZRANGE);
		if (bizRange == null) {
			getView().showTipNotification(ResManager.loadKDString(
					"请选择业务模型。", "BgCentralSchemeEditPlugin_9", "epm-eb-formplugin", new Object[0]));
			return true;
		} else {
			Object value = this.getModel().getValue(ENTITY_NUMBER);
			if (value == null) {
				getView().showTipNotification(ResManager.loadKDString(
						"请选择归口组织。", "BgCentralSchemeEditPlugin_10", "epm-eb-formplugin", new Object[0]));
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops rows whose account or organization is empty, then requires at least one row in each
	 * grid, a collecting organization and approvers on the first organization row; true means the
	 * save must stop.
	 */
	private boolean checkNullRows() {
		DynamicObjectCollection accounts = getModel().getEntryEntity(ENTRYENTITY1);
		if (accounts != null && accounts.size() > 0) {
			// Rows are removed from the bottom up so that deleting one does not shift the indexes
			// of rows still to be visited.
			for (int i = accounts.size() - 1; i >= 0; i--) {
				DynamicObject account = ((DynamicObject) accounts.get(i)).getDynamicObject(ACCOUNT_NUMBER);
				if (account == null) {
					getModel().deleteEntryRow(ENTRYENTITY1, i);
				}
			}
			getView().updateView(ENTRYENTITY1);
		}

		DynamicObjectCollection entities = getModel().getEntryEntity(ENTRYENTITY2);
		if (entities != null && entities.size() > 0) {
			for (int i = entities.size() - 1; i >= 0; i--) {
				DynamicObject org = ((DynamicObject) entities.get(i)).getDynamicObject(ENTITY_NUMBER1);
				if (org == null) {
					getModel().deleteEntryRow(ENTRYENTITY2, i);
				}
			}
			getView().updateView(ENTRYENTITY2);
		}

		if (getModel().getEntryRowCount(ENTRYENTITY1) == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请选择预算科目。", "BgCentralSchemeEditPlugin_11", "epm-eb-formplugin", new Object[0]));
			return true;
		} else if (getModel().getEntryRowCount(ENTRYENTITY2) == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请选择编制组织。", "BgCentralSchemeEditPlugin_12", "epm-eb-formplugin", new Object[0]));
			return true;
		} else if (entities == null || entities.size() == 0
				|| ((DynamicObject) entities.get(0)).getDynamicObject(COLLECT_ORG) == null) {

			this.getView().showTipNotification(ResManager.loadKDString(
					"请重新选择编制组织范围。", "BgCentralSchemeEditPlugin_13", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		else {
			DynamicObjectCollection dynamicObjectCollection = ((DynamicObject) entities.get(0))
					.getDynamicObjectCollection(CHECKER);
			if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请选择审批人。", "BgCentralSchemeEditPlugin_14", "epm-eb-formplugin", new Object[0]));
				return true;
			}
		}
		return false;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		switch (key) {
		case "checker":
			this.fillDataToChecker(e.getChangeSet()[0]);
			break;
		// A changed scope can widen or narrow the members an organization covers, so the
		// collecting organization is computed again.
		case ORG_SCOPE:
			this.fillDataToCollectOrg();
			break;
		case "bizrange":
			// The new business model id goes into the page cache first, so later F7 filters use
			// it.
			DynamicObject value = (DynamicObject) getModel().getValue(BIZRANGE);
			if (value != null) {
				getPageCache().put(BIZRANGE, value.getString("id"));
			}
			// Picked accounts, organizations and the collecting organization belong to the old
			// business model, so all of them are cleared.
			getModel().deleteEntryData(ENTRYENTITY1);
			getModel().deleteEntryData(ENTRYENTITY2);
			getModel().setValue(ENTITY_NUMBER, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the approver ids just chosen on the current row to every other organization row; the
	 * current row already holds them.
	 */
	private void fillDataToChecker(ChangeData changeData) {
		DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
		Object[] baseDataIds = new Object[newValue.size()];
		if (newValue != null && newValue.size() > 0) {
			for (int i = 0; i < newValue.size(); i++) {
				// Each item of the multi-value field carries the user id in fbasedataid_id, and
				// setValue takes an array of those ids for the other rows.
				baseDataIds[i] = ((DynamicObject) newValue.get(i)).get("fbasedataid_id");
			}
		}
		// The copies are written inside beginInit/endInit and the grid is redrawn once afterwards.
		getModel().beginInit();
		for (int i = 0; i < getModel().getEntryRowCount(ENTRYENTITY2); i++) {
			if (i != getModel().getEntryCurrentRowIndex(ENTRYENTITY2)) {
				getModel().setValue(CHECKER, baseDataIds, i);
			}
		}
		getModel().endInit();
		this.getView().updateView(ENTRYENTITY2);
	}
	
	/**
	 * Returns the name of the first approval scheme that refers to this scheme in the model, or
	 * null when none does.
	 */
	private String checkIsUsed() {
		Long id = IDUtils.toLong(getModel().getValue("id"));
		List<ApprovePlanDto> approvePlan = CentralApprovePlanService.getInstance().getApprovePlanByCentralPlanIds(id,getModelId());
		if(approvePlan.size() > 0) {
			return approvePlan.get(0).getName();
		}
		return null;
	}

	/**
	 * Reads the cached id first; otherwise it takes the id of the model field and caches it,
	 * returning 0 when the field is empty.
	 */
	@Override
	public Long getModelId() {
		String modelId = this.getPageCache().get(MODEL);
		if (StringUtils.isEmpty(modelId)) {
			DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL);
			if (value == null) {
				return 0L;
			}
			modelId = value.getString("id");
			this.getPageCache().put(MODEL, modelId);
		}
		return Long.parseLong(modelId);
	}

	/**
	 * Same cache-then-field pattern for the business model; 0 means none chosen, which
	 * beforeF7Select treats as a reason to stop.
	 */
	private long getBizRangeId() {
		String bizRangeId = this.getPageCache().get(BIZRANGE);
		if (StringUtils.isEmpty(bizRangeId)) {
			DynamicObject value = (DynamicObject) this.getModel().getValue(BIZRANGE);
			if (value == null) {
				return 0L;
			}
			bizRangeId = value.getString("id");
			this.getPageCache().put(BIZRANGE, bizRangeId);
		}
		return Long.parseLong(bizRangeId);
	}

	/**
	 * Maps a control key to its dimension by substring: "accountnumber" gives Account and
	 * "entitynumber1" gives Entity; the account test runs first, and other keys give null.
	 */
	@Override
	public String getCurrentDimNumber(String controlKey) {
		if (controlKey != null && controlKey.contains("account")) {
			return "Account";
		}
		if (controlKey != null && controlKey.contains("entity")) {
			return "Entity";
		}
		return null;
	}
	
	private boolean checkAllowNameStart(String name) {
		// matches() needs the whole name to fit, so "Plan_01(A)" passes while "Plan 01" fails on
		// the space; allowed are CJK ideographs, ASCII letters and digits, parentheses, underscore
		// and hyphen.
		Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5A-Za-z0-9()_\\-]+$");
		Matcher matcher = pattern.matcher(name);
		if (!matcher.matches()) {
			return false;
		}
		return true;
	}
}
