/*
 * Adapts the report preparation list plugin for an Excel client: the spread container and the
 * submit and open-report parameters come in through the constructor, and the scheme, model,
 * period, data type, version, org view and org ids are read from the page cache.
 * getReportProcessPlugin lazily picks a dynamic or fixed report process from the cached report
 * type and tags its page cache with sourceFrom "excel". Every commit goes through commands built
 * from the stored submit parameters. The org commit button first checks the scheme, then records
 * the audit trail name in the spread container, then runs the org commit command.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelDynamicReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * <pre>
 * Title:         ExcelReportPreparationListPlugin  
 * Description:   excel上报查询  模板引擎插件 
 *
 * </pre>
 */
public class ExcelReportPreparationListPlugin extends ReportPreparationListPlugin implements BgTaskExecuteConstant {


	/**
	 * Handed to whichever report process gets created and to the audit-name lookup on org commit.
	 */
	private ExcelSpreadContainer spreadContainer;
	/**
	 * Given to each commit command this plugin builds; replacing it through the setter only
	 * affects commands created afterwards.
	 */
	private ExcelReportSubMitParams reportSubmitParams; 

	/**
	 * Passed to the report process constructors and read for the model id in getTemplateModel; may
	 * be null there.
	 */
	private ExcelOpenReportParams openReportParams; 
	
	public ExcelReportSubMitParams getReportSubmitParams() {
		return reportSubmitParams;
	}

	public void setReportSubmitParams(ExcelReportSubMitParams reportSubmitParams) {
		this.reportSubmitParams = reportSubmitParams;
	}



	public ExcelReportPreparationListPlugin(ExcelSpreadContainer spreadContainer,ExcelReportSubMitParams reportSubmitParams,ExcelOpenReportParams openReportParams) {
		this.spreadContainer = spreadContainer ; 
		this.reportSubmitParams = reportSubmitParams ; 
		this.openReportParams = openReportParams ; 
	}

	@Override
	public AbstractReportPlugin getReportProcessPlugin(){
		// The process is created once and kept in the inherited field, so a later change to
		// current_rpt_type does not swap it.
		if(abstractReportPlugin == null){

			String rpt_type = null ; 
			// With no type cached, nothing is created, and a later call can still create the
			// process once the type is present.
			if( ( rpt_type = getPageCache().get("current_rpt_type") ) == null ) return null;
			if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type))
				abstractReportPlugin = new ExcelDynamicReportProcess(openReportParams, spreadContainer);	
			else if(BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type))
				abstractReportPlugin =  new ExcelFixReportProcess(openReportParams, spreadContainer);
		}
		// If the cached type matches neither DYNAMIC nor EBFIX, abstractReportPlugin stays null
		// and null is returned.
		if(abstractReportPlugin == null) return null;
		// Written on every call, not only at creation, so the process's own cache always carries
		// the Excel origin.
		abstractReportPlugin.getPageCache().put("sourceFrom", "excel"); 
		return abstractReportPlugin;
	}

	@Override
	public Long getModelId() {
		Long modelId = 0L;
		String modelIdStr = getPageCache().get("KEY_MODEL_ID");
		// Example: "123" gives 123L; null, "" or "0" give 0L; non-numeric text makes parseLong
		// throw. The id getters below use the same rule, each with its own cache key.
		if( StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr))
			modelId =  Long.parseLong(modelIdStr);
		return modelId;
	}

	@Override
	public Long getPeriodId() {
		Long periodId = 0L;
		String idStr = getPageCache().get("CURRENT_PERIOD");
		if(StringUtils.isNotEmpty(idStr) && !"0".equals(idStr) )
			periodId =  Long.parseLong(idStr);
		return periodId;
	}

	@Override
	public Long getDataTypeId() {
		Long dataTypeId = 0L;
		String idStr = getPageCache().get("CURRENT_DATATYPE");
		if( StringUtils.isNotEmpty(idStr) && !"0".equals(idStr))
			dataTypeId =  Long.parseLong(idStr);
		return dataTypeId;
	}

	@Override  
	public Long getVersionId() {
		Long versionId = 0L;
		String idStr = getPageCache().get("CURRENT_VERSION");
		if(StringUtils.isNotEmpty(idStr) && !"0".equals(idStr) )
			versionId = Long.parseLong(idStr);
		return versionId;
	}

	@Override
	protected Long getSchemeOrgViewId() {
		Long entityViewId = 0L ; 
		String idStr = getPageCache().get("CURRENT_ORG_VIEW");
		if( StringUtils.isNotEmpty(idStr)  && !"0".equals(idStr)) 
			entityViewId=  Long.parseLong(idStr);
		return entityViewId;

	}

	@Override
	public Long getSchemeId() {
		Long schemeId = 0L;
		String idStr = getPageCache().get("schemeId");
		if(StringUtils.isNotEmpty(idStr) && !"0".equals(idStr) )
			schemeId =  Long.parseLong(idStr);
		return schemeId;
	}

	@Override
	protected long getLeftCurrentEntityId() {

		// The boxed value is never null and unboxes into the primitive return type.
		Long entityId = 0L;
		String idStr = getPageCache().get("current_org");
		if( StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)  )
			entityId =  Long.parseLong(idStr);
		return entityId;
	}

	/**
	 * 获取模板配置管理模型
	 */
	@Override
	public ITemplateModel getTemplateModel() {
		ITemplateModel templateModel = super.getTemplateModel();
		// Replaces the model id the parent set with the one from the open-report base info, or
		// null when there are no open-report params.
		templateModel.setModelId(openReportParams==null?null:Long.valueOf(openReportParams.getBaseInfo().getModelId()));
		return templateModel;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Shows the success message for any closed child form, whatever its action id, and skips
		// the parent handling.
		getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[] {}));
	}
	
	@Override
	public ReportPreparationListLocal getReportPreparationListLocal() {

		// Looked up in this order: the field, then the serialized copy in the page cache, then a
		// fresh build that is saved back so later requests deserialize it.
		if(reportPreparationListLocal ==null){
			String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
			if(reportPreparation ==null){
				reportPreparationListLocal = new ReportPreparationListLocal();
				ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
				//组织
				Set<Long> setEntity = new HashSet<Long>(1);
				// Yields 0 when no org is cached, so the entity set then holds just 0.
				long currentEntityId=getLeftCurrentEntityId();
				setEntity.add(currentEntityId);
				Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(getModelId(),getSchemeId());
				reportPreparationListLocal.setEntityIdSet(setEntity);
				reportPreparationListLocal.setTemplateIdSet(templateTreeIdSet);
				getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
			}else{
				if(org.apache.commons.lang3.StringUtils.isNotBlank(reportPreparation)){
					reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation,ReportPreparationListLocal.class); 
				}else{
					reportPreparationListLocal = new ReportPreparationListLocal();
				}
			}
		}

		return reportPreparationListLocal;
	}
	private Long getSchemeAssignInHyperLink(){
		long entityId = 0 ; 
		// Parses current_processid with the same empty-or-"0" default of 0.
		String idStr = getPageCache().get("current_processid");
		if(StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)  )
			entityId =  Long.parseLong(idStr);
		return entityId;
	}


	@Override
	protected ExcelCommitCommandBGMReport getCommitPlugin(String key){ 
		// The key is ignored, so every commit button uses the same command and submit params.
		return  new ExcelCommitCommandBGMReport(reportSubmitParams);
	}
 
	@Override
	public void workFlowStatusChanged() {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Set before the parent handler runs, so the Excel origin is already in the cache during
		// its processing.
		getPageCache().put("sourceFrom", "excel"); 
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "orgcommit":
			// A closed or disabled scheme stops the commit before the audit name is written or the
			// command runs.
			if(ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())){
				this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[] {}));
				return;
			}
			ExcelReportSubMitCommon.getOrgCommitAuditName(this.getModelId(),this.spreadContainer);
			// The flag is placed on the show parameter before the org commit command executes.
			this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
			new ExcelCommitCommandBGMReportOrg(reportSubmitParams).execute(this);
			break;
		}
	}
	@Override
	protected void updateReportTabStatus(){
		 		
	}
}
