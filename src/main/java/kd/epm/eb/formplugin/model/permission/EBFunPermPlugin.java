/*
 * Adapts the function-permission page to budget models. Before opening, it sets the app-number
 * list and the DIM_EPM_MODEL dimension as custom params. Clicking a row in the "orglist" grid
 * looks up that model's reporttype, maps it to a comma-separated list of app numbers, and puts the
 * list in the page cache under "FormShowParam_appNum". The same click shows or hides the save and
 * node buttons, depending on whether the chosen user already has root permission on that model.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

public class EBFunPermPlugin extends FunPermPlugin implements RowClickEventListener {

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid eg = this.getControl("orglist");
		eg.addRowClickListener(this);
	}


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		e.getFormShowParameter().setCustomParam("FormShowParam_appNum", "eb,bgmd,bgc,bgm,bgbd,bgrp");
		e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPM_MODEL");	// 控制只按模型分维度
		FormShowParameter fs = (FormShowParameter) e.getSource();
		fs.setHasRight(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(true, new String[]{"dim_num","dim_name"});
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = this.getControl("orglist");
		int[] rows = entryGrid.getSelectRows();
		// Ignores clicks on a header or negative row, and clicks made while no row is selected.
		if(evt.getRow() < 0 || rows.length==0){
			return;
		}
		// Reads rows[0], the first selected row, which may differ from evt.getRow() when several
		// rows are selected.
		DynamicObject model = this.getModel().getEntryRowEntity("orglist",rows[0]);
		Long modelId = model.getLong("org_id");
		String appNums = this.getAppNum(modelId);
		getPageCache().put("FormShowParam_appNum",appNums );
		DynamicObject user = (DynamicObject)this.getModel().getValue("user");
		// Editing is allowed when no user is chosen, or when the user lacks root permission on the
		// model. A user who already has root permission gets the save, add-node and delete-node
		// buttons hidden.
		boolean canSave = (user==null || !ModelServiceHelper.isUserHasRootPermByModel(user.getLong("id"), modelId));
		getView().setVisible(canSave,new String[]{"baritem_save"}); // 只针对模型的可以设置保存
		getView().setVisible(canSave,new String[]{"btn_addnode","btn_delnode"}); // 只针对模型的可以设置保存
	}

	/**
	 * Maps a reporttype to app numbers. For example, an EB model gives the EB and BGC app numbers
	 * joined by a comma. A missing model or an unmatched reporttype falls back to the EB app
	 * number alone.
	 */
	public String getAppNum(Long org_id){
		DynamicObject doc = QueryServiceHelper.queryOne("epm_model", "reporttype",
				new QFilter[]{new QFilter("id", "=", org_id)});
		if (doc != null) {
			if (ApplicationTypeEnum.BGMD.getIndex().equals(doc.getString("reporttype"))) {
				return  ApplicationTypeEnum.BGMD.getAppnum()+','+ApplicationTypeEnum.BGM.getAppnum()+','+
						ApplicationTypeEnum.BGC.getAppnum()+','+ApplicationTypeEnum.BGBD.getAppnum()+","+
						ApplicationTypeEnum.BGRP.getAppnum();
			}else if(ApplicationTypeEnum.EB.getIndex().equals(doc.getString("reporttype"))){
				return ApplicationTypeEnum.EB.getAppnum()+','+ApplicationTypeEnum.BGC.getAppnum();
			}else if(ApplicationTypeEnum.BGBD.getIndex().equals(doc.getString("reporttype"))){
				return ApplicationTypeEnum.BGBD.getAppnum();
			}else if(ApplicationTypeEnum.BG.getIndex().equals(doc.getString("reporttype"))){
				return ApplicationTypeEnum.EB.getAppnum()+','+ApplicationTypeEnum.BGC.getAppnum()+
						','+ApplicationTypeEnum.BGRP.getAppnum();
			}
		}
		return ApplicationTypeEnum.EB.getAppnum();
	}
	
}
