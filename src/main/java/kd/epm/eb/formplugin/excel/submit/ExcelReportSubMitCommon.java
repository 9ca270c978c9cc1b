/*
 * Converts Excel-side submit data into the inputs of the budget submit flow. It builds an
 * off-screen form view bound to a page cache id and maps each ExcelReportList to an
 * ApproveBillRptTemp, resolving sub task ids with one query on eb_taskprocess. It also derives the
 * selected tree node from the first report entry and writes the org commit audit trail name into
 * the spread container's operate map.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelReportSubMitCommon {
	
	/**
	 * The app id is fixed to "bgm" and formId becomes the entity type id. The page cache service
	 * is registered before initialize so initialization can reach it.
	 */
	public static IFormView iniFormView(final String pageCacheId, final String formId, ExcelSpreadContainer spreadContainer) {
		final FormShowParameter params = new FormShowParameter();
		params.setPageId(pageCacheId);
		params.setAppId("bgm");
		final FormConfig cfg = new FormConfig();
		cfg.setEntityTypeId(formId);
		params.setFormConfig(cfg);
		final IFormView fv = new ExcelSubMitFormView(spreadContainer);
		fv.addService(IPageCache.class, new PageCache(pageCacheId));
		fv.initialize(params);
		return fv;
	}
	
	
	
	/**
	 * 从页面在提交
	 */
	public Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(ExcelReportSubMitParams reportSubmitParams) {
		
		Collection<ApproveBillRptTemp> returns = new ArrayList <>(16);
		List<ExcelReportList> excelReportLists = reportSubmitParams==null?null:reportSubmitParams.getExcelReportLists();
		// Called before the null check because getSubTaskIds itself returns an empty map for null
		// or empty input.
		Map<String,Long> subTaskIds = this.getSubTaskIds(excelReportLists);
		if(excelReportLists == null || excelReportLists.size() <=0 ){
			return returns;
		}
		for(ExcelReportList excelReportList :excelReportLists){
			// Null when the entry has no sub task number or the query returned no matching task.
			Long subTaskId = subTaskIds.get(excelReportList.getBaseInfo().getSubTaskNumber());
			ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
			rptTemp.setOrgId(excelReportList.getBaseInfo().getOrgId());
			rptTemp.setRptId(excelReportList.getBaseInfo().getProcessId());
			rptTemp.setRptType(excelReportList.getBaseInfo().getReportType());
			rptTemp.setSubTaskId(subTaskId);
			rptTemp.setTaskListId(excelReportList.getBaseInfo().getParentId());
			rptTemp.setTempId(excelReportList.getBaseInfo().getTemplateId());
			rptTemp.setTempName(excelReportList.getBaseInfo().getTemplateName());
			rptTemp.setTempNumber(excelReportList.getBaseInfo().getTemplateNumber());
			returns.add(rptTemp);
		}
		return returns;
	}
	
	/**
	 * Queries only when at least one entry has a sub task number, and maps task.number to the task
	 * id; if two rows share a number, the later row wins.
	 */
	private Map<String,Long> getSubTaskIds(List<ExcelReportList> excelReportLists){
		Map<String,Long> returns = new HashMap <>(16);
		Set<String> subTaskNums = new HashSet<>(16);
		if(excelReportLists!= null && excelReportLists.size() > 0){
			for(ExcelReportList reportList : excelReportLists){
				String subTaskNum = reportList.getBaseInfo().getSubTaskNumber();
				if(subTaskNum != null){
					subTaskNums.add(subTaskNum);
				}
			}
		}
		if(excelReportLists!= null && subTaskNums.size() > 0){
			// Takes the task process id of every entry, including entries without a sub task
			// number.
			Set<Long> taskProcessIds = excelReportLists.stream().map(e->e.getBaseInfo().getTaskProcessId()).collect(Collectors.toSet());
			QFilter qFilterT = new QFilter("id","in",taskProcessIds);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess","task,task.number", qFilterT.toArray());
			if(CollectionUtils.isNotEmpty(query)){
				for(DynamicObject object:query){
					returns.put(object.getString("task.number"),object.getLong("task"));
				}
			}
		}
		return returns;
	}
	
	/**
	 * Only the first entry is used. For TASKORG with parent 10 and org 20 the id is "10_20_2";
	 * otherwise it is the org id. A null or empty list gives an empty map.
	 */
	public  Map<String,Object> getSelectNodes(List<ExcelReportList> excelReportLists, ExcelReportSubmitEnum submitType) {
		Map<String,Object> returns = new HashMap <>(5);
		if(excelReportLists != null && excelReportLists.size() > 0){
			ExcelReportList excelReportList = excelReportLists.get(0);
			returns.put("id", (submitType == ExcelReportSubmitEnum.TASKORG
					? StringUtils.join(new Serializable[]{excelReportList.getBaseInfo().getParentId(),"_",excelReportList.getBaseInfo().getOrgId(),"_2"}):excelReportList.getBaseInfo().getOrgId()));
			returns.put("text", excelReportList.getBaseInfo().getOrgNumber());
		}
		return returns;
		
	}
	/**
	 * 组织提交获取系统参数审核流配置名称
	 */
	public static void getOrgCommitAuditName(Long modelId, ExcelSpreadContainer spreadContainer) {
		// An unknown audit trail member leaves the empty name, which is still stored. With the
		// lock switch off nothing is written, so an earlier value stays.
		String auditName = "";
		JSONObject paramMap = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG011);
		if (Objects.nonNull(paramMap) && paramMap.getBoolean("datalockswitch")) {
			Long audittrail = paramMap.getLong("audittrail");
			Member member = ModelCacheContext.getOrCreate(modelId).getMember("AuditTrail", Long.valueOf(0L), audittrail);
			if (member != null) {
				auditName = member.getName();
			}
			spreadContainer.getOperateMaps().put("orgCommitAuditName", auditName);
		}
	}
}
