/*
 * Opens a user permission list and, before it opens, writes custom parameters that set up its
 * behaviour: whether the user is a system admin, a tip for other users, the dimension, the app
 * numbers, the role and permission assignment form ids, and a "newEbForm" flag. The "upperm"
 * toolbar item moves permission rows from the bcm model dimension to the epm model dimension. It
 * first reads the model ids with report type '4' from t_bcm_model, then updates T_PERM_USERROLE
 * and t_perm_userperm for those ids in one transaction.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

public class ModelPermChronologicalBook extends AbstractBaseListPlugin {

	/**
	 * Keys under which preOpenForm stores the role and permission assignment form ids.
	 */
	private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
	private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {

		boolean bSYS = ModelPermCommon.isSysAdmin();
		// System admins get a null tip; other users get a localized message, and both the flag and
		// the tip go into custom params.
		String tip = (bSYS) ? null
				: ResManager.loadKDString("\u60a8\u6ca1\u6709\u64cd\u4f5c\u7684\u529f\u80fd\u6743\u9650\u3002", "ModelPermChronologicalBook_0", "epm-eb-formplugin", new Object[0]);

		String sSYS = bSYS ? "true" : "false";// 系统管理员
		e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", sSYS);
		e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);
		e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPM_MODEL");// 维度
		e.getFormShowParameter().setCustomParam("FormShowParam_appNum", "eb,bgmd,bgm,bgc,bgrp");
		// 自定义两个表单，具备原功能和展示内容
		e.getFormShowParameter().setCustomParam(ModelPermChronologicalBook.FSP_FORMNAME_ASSIGNROLE,
				"eb_perm_user_assignrole");// 角色
		e.getFormShowParameter().setCustomParam(ModelPermChronologicalBook.FSP_FORMNAME_ASSIGNPERM,
				"epm_user_assignperm");// 权限
		// 判断是否是新表单需要用两个form
		setNewFormSign(e.getFormShowParameter());
		// All custom parameters are written before super.preOpenForm runs.
		super.preOpenForm(e);
	}

	@Override
	public Long getModelId() {
		return 0L;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(false, "btn_clearperm", "baritem_assignpermmulti", "btn_directdisfunmulti");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// 获取当前选择的用户Id
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		Map<String, Object> params = new HashMap<>(16);
		if (rows != null && rows.size() > 0) {
			String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
			params.put("paramUserId", userId);
		}
		// 未传维度参数时默认组织维度
		Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter().getCustomParams();
		if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
			params.put("FormShowParam_dimension", "DIM_ORG");
		}
		// Only the "upperm" item starts the migration.
		if ("upperm".equals(key)) {
			// 回溯权限
			this.updataPerm();
		}
	}
	
	private void updataPerm() {
		
		UpgradeResult result = new UpgradeResult();
		// Model ids are read before the transaction opens; inside it, roles are updated first and
		// then user permissions, and any exception marks a rollback so neither update is kept.
		List<Long> modelIds = this.queryModelId();
		try (TXHandle tx = TX.required("EbBcmPermUpServiceImpl")) {
			try {
				// 更新原权限角色值集字段
				this.updataPermByUserRole(modelIds);
				// 更新原权限用户值集字段
				this.updataPermByUserPerm(modelIds);
				result.setSuccess(true);
			} catch (Exception e) {
				tx.markRollback();
				result.setSuccess(false);
				result.setLog(e.getMessage());
			}
			
		}
		
	}
	
	private void updataPermByUserPerm(List<Long> modelIds) {
		// A null or empty id list returns without running any SQL.
		if (modelIds == null || modelIds.isEmpty()) {
			return;
		}
		StringBuilder stringBuilder = new StringBuilder(
				"UPDATE t_perm_userperm SET FDIMTYPE = 'DIM_EPM_MODEL' where forgid =? and FDIMTYPE = 'DIM_BCM_MODEL'");
		List<Object[]> sqlParams = new ArrayList<>(modelIds.size());
		// One parameter row per model id, so the batch runs the update once per id; for ids [101,
		// 102] it runs twice.
		modelIds.forEach(d -> sqlParams.add(new Long[] { d }));
		DB.executeBatch(DBRoute.of("sys"), stringBuilder.toString(), sqlParams);
	}
	
	private void updataPermByUserRole(List<Long> modelIds) {
		if (modelIds == null || modelIds.isEmpty()) {
			return;
		}
		StringBuilder stringBuilder = new StringBuilder(
				"UPDATE T_PERM_USERROLE SET FDIMTYPE = 'epm_model' where forgid =? and FDIMTYPE = 'bcm_model'");
		List<Object[]> sqlParams = new ArrayList<>(modelIds.size());
		modelIds.forEach(d -> sqlParams.add(new Long[] { d }));
		DB.executeBatch(DBRoute.of("sys"), stringBuilder.toString(), sqlParams);
	}
	
	private List<Long> queryModelId() {
		List<Long> modelIds = new ArrayList<>(10);
		String sql = "select fid from t_bcm_model where freporttype = ?";
		// Reads from the "bcm" route and adds each matching fid to the list, which is returned
		// after the query.
		DB.query(DBRoute.of("bcm"), sql, new Object[] { '4' }, rs -> {
			while (rs.next()) {
				Long modelId = rs.getLong("fid");
				modelIds.add(modelId);
			}
			return modelIds;
		});
		return modelIds;
	}
	
	@Override
	public boolean isCheckModel() {
		return false;
	}
	
	/**
	 * 用户与用户组分配权限需要特殊处理赋值一个字段，便于判断
	 */
	private void setNewFormSign(FormShowParameter formShowParameter) {
		// An explicit modelType wins: "old" leaves the flag unset and "new" sets it. Otherwise
		// only bos_usergroup_treelist checks the EB and BG models.
		String formId = formShowParameter.getFormId();
		String type = (String) formShowParameter.getCustomParam("modelType");
		
		// 已有标识
		if ("old".equals(type)) {
			return;
		}
		if ("new".equals(type)) {
			formShowParameter.setCustomParam("newEbForm", "true");
			return;
		}
		
		// 仅用户组列表需要按体系判断
		if (!"bos_usergroup_treelist".equals(formId)) {
			return;
		}
		QFilter qFilter = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex());
		qFilter.or("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex());
		DynamicObjectCollection models = QueryServiceHelper.query("epm_model","ReportType",new QFilter[] {qFilter});
		// With no EB or BG models the flag is set. Otherwise it is set only if at least one model
		// is BG, so types [EB, BG] give true and [EB] leaves it unset.
		if (models.size() == 0) {
			formShowParameter.setCustomParam("newEbForm", "true");
			return;
		}
		boolean isNewEb = false;
		for(DynamicObject model : models) {
			String reportType = model.getString("ReportType");
			if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
				isNewEb = true;
				break;
			}
		}
		if (isNewEb) {
			formShowParameter.setCustomParam("newEbForm", "true");
			return;
		}
	}
}
