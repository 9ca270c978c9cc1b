package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态报表 动态模板 通用逻辑
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {
	
	
	private static Log log =LogFactory.getLog(DynamicReportProcess.class);

	private ITemplateModel templateModel=null;
	
	/**报表对应数据集， 页面上选中的维度成员*/
	private Map<String,Long> defaultDimMember;
	
	/**单元格维度的对应的成员*/
	private Map<String,String> cellMember;
	/**需要过滤的成员  成员过滤范围只适用于行/列上的非多层级维度*/
	private Map<String, QFilter> extraQfilter = new HashMap<>(16);
	/**审批单带过来的维度成员*/
	private Map<String, List<Long>> approveBillDimMembers;
	
	private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

	private String drillthrough_key=null;

	
	@Override
	public ITemplateModel getTemplateModel() {
		// The first built model is kept. Everything below runs once per plugin instance, unless
		// setTemplateModel resets the field.
		if (templateModel != null) {
			return templateModel;
		}
		// The page cache is tried before the form's custom parameter. An empty model is built only
		// when both are empty.
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if (StringUtils.isEmpty(template)) {
			this.templateModel = TemplateFactory.buildTemplateModel();
		} else {
			this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
			if (StringUtils.isNotBlank(getCurrentEntityViewId())) {
				long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
				Optional<IPageDimensionEntry> optional = this.templateModel.getPagemembentry().stream()
						.filter(entry ->
								SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())
						).findFirst();
				// The view id overrides the Entity view only when it is positive and the template
				// has an Entity page dimension.
				if (currentEntityViewId > 0 && optional.isPresent()) {
					this.templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
				}
			}
		}
		// Base info is reloaded unless this is a report query process that already has base info.
		if(isReportQueryProcess() == false || (this.templateModel != null && this.templateModel.getTemplateBaseInfo() == null)) {
			BgTemplate templateBaseInfo = getTemplateBaseInfo();
			if (templateBaseInfo != null) {
				this.templateModel.setTemplateBaseInfo(templateBaseInfo);
				//没有bizModel但有datasetID的，根据datasetID找到bizModel
				if (templateBaseInfo.getBizModel() ==null
						&& templateBaseInfo.getDatasetID() !=null) {
					// Example: base info with a dataset but no bizModel gets the business model
					// that the cache helper maps to that dataset.
					Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
					templateBaseInfo.setBizModel(bizModelId);
				}
			}
		}

		// 同步计算需要维护操作中的币种，判断是否已更改过的币种
		if (IDUtils.isNotNull(getProcessId())) {
			// A data unit changed during this process is kept in the page cache under the process
			// id. It replaces the template's unit so sync calculation uses it.
			String changedUnit = getPageCache().get("cacheDataUnit" + getProcessId());
			if (this.templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(changedUnit)) {
				this.templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
			}
		}

		setTemplatePageEntity(this.templateModel);
		if (isCentralBill() && CollectionUtils.isNotEmpty(this.templateModel.getFilterDims())) {
			ApproveBillInfo approveBillInfo = getApproveBillInfo();
			if (approveBillInfo != null) {
				Set<String> centralRelDimInfo = CentralRelationShotService.getInstance()
						.getCentralRelDimInfo(approveBillInfo.getFid());
				log.info("template filterDim:{} ,central dim:{}", this.templateModel.getFilterDims(), centralRelDimInfo);
				// This removes, in place, the filter dimensions that the approve bill's central
				// relation covers, so they no longer show as filters.
				this.templateModel.getFilterDims().removeAll(centralRelDimInfo);
				log.info("after hidden filter:{}", this.templateModel.getFilterDims());
			}
		}

		return this.templateModel;
	}

	@Override
	public void setTemplateModel( ITemplateModel templateModel ){
	    this.templateModel = templateModel;
    }

	private BgTemplate getTemplateBaseInfo() {
		BgTemplate baseInfo = null;
		String templateinfo = getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo)) {
			templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		
		if (StringUtils.isNotEmpty(templateinfo)) {
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}
	
	@Override
    public Long getModelId() {
	    // Lookup order is page cache, then custom parameter, then base info, then the template
	    // model. The first non-null id found is written back to the page cache.
	    Long _modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
	    if(IDUtils.isNull(_modelId)) {
	        _modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID"));
	        if(IDUtils.isNotNull(_modelId)) {
	            getPageCache().put("KEY_MODEL_ID", _modelId.toString());
	        }
	    }
	    if(IDUtils.isNull(_modelId)) {
	        BgTemplate bgTemplate = this.getTemplateBaseInfo();
	        if(bgTemplate!=null) {
	            _modelId = bgTemplate.getModelID();
            }else {
    	        // This may build the template model as a side effect.
    	        _modelId = this.getTemplateModel().getModelId();	          
            }
	        if(IDUtils.isNotNull(_modelId)) {
	            getPageCache().put("KEY_MODEL_ID", _modelId.toString());
	        }
	    }
        return _modelId;
    }

    public void cacheTemplateModel() {
		// These keys are the same ones getTemplateModel and getTemplateBaseInfo read. Base info is
		// stored separately because the JSON model is read back without it.
		getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
		getPageCache().put("bgtemplate_info",
				ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
	}

	/** 校验报表获取的维度是否和模板维度个数一致，不一致则抛出异常提示 */
	private void checkDimensionNumber() {
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		if (ebSpreadManager != null && ebSpreadManager.getModelobj() != null) {
			Long modelId = ebSpreadManager.getModelobj().getId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
			// A missing dimension list, or a count that differs from the spread's dimensions,
			// stops the report with a business exception.
			if(dims==null || dims.size()!=ebSpreadManager.getAlldimensionWithMembers().size()){
				throw new KDBizException(ResManager.loadKDString("当前报表的维度数量和实际数量不符，请重新修改模板。", "DynamicReportProcess_14", "epm-eb-formplugin",
						new Object[0])); 
			}
		}
	}

	@Override
	public Map<String, Long> getDefaultDimMember() {
		return defaultDimMember;
	}


	@Override
	public Map<String, String> getCellMember() {
		return cellMember;
	}

	@Override
	public void setCellMember(Map<String, String> cellMember) {
		this.cellMember = cellMember;
	}


	@Override
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		this.defaultDimMember = defaultDimMember;
		if (Objects.nonNull(this.defaultDimMember)) {
			Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
			if (Objects.nonNull(defaultOrgId)) {
				// The Entity default is copied to the page cache as "defaultEntityId". A map
				// without an Entity entry leaves that cache entry as it was.
				getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
			}
		}
	}


	@Override
	public Map<String, QFilter> getExtraQfilter() {
		return this.extraQfilter;
	}

	@Override
	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
		this.extraQfilter = extraQfilter;
	}


	public Map<String, List<Long>> getApproveBillDimMembers() {
		return approveBillDimMembers;
	}

	public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
		this.approveBillDimMembers = approveBillDimMembers;
	}
	
	public void drillthrough(Object param) {
		try {
			DrillThroughHelper helper01 = new DrillThroughHelper(getSpreadSelector(),getSpreadManager(),getTemplateModel());
			// The drill-through model turns row dimensions into page dimensions before it is
			// passed to the analysis form.
			ITemplateModel templateModel_temp=helper01.getTemplateModel().initPageDimFilter(getView()).transforRowDimIntoPageDim().collect();
			Map<String,String> defaultmember=helper01.getDefaultMember();
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "DynamicReportProcess_15_repair", "epm-eb-formplugin",
					new Object[]{templateModel_temp.getTemplateBaseInfo().getName()}));  
			formShowParameter.setFormId("eb_reportanalysis");
			formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel_temp.getTemplateBaseInfo()));
			formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
			formShowParameter.setCustomParam("f7_mapping_key" , getPageCache().get("f7_mapping_cache"));
			formShowParameter.setCustomParam("defaultmember",defaultmember);
			// String concatenation turns a null id into the text "null" rather than leaving the
			// parameter out.
			formShowParameter.setCustomParam("current_processid", getTaskProcessId()+"");
			formShowParameter.setCustomParam("processId", getProcessId()+"");
			formShowParameter.setCustomParam("processType", getProcessType());

			String reportOrTaskPojoJsonString = CacheUtils.get(this.getPageCache(), ReportOrTaskPojo.class.getName());
			if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)){
				formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(),reportOrTaskPojoJsonString);
			}

			getView().showForm(formShowParameter);
		}catch (Exception  e) {
			getView().showErrorNotification(e.getMessage());
		}
	}
	
	public String getDrillthrough_key() {
		return drillthrough_key;
	}

	public void setDrillthrough_key(String drillthrough_key) {
		this.drillthrough_key = drillthrough_key;
	}

	/**
	 * 报表刷新时单传模板配置的维度成员到olap，只传未刷新的维度成员
	 */
	protected boolean allDataIsRefresh=true;
	/**
	 * 后台刷数据线程
	 */
	class ReportTherad extends Thread{
		private ITemplateModel templateModel;
		private IEbSpreadManager spreadManager;
		private String pageid;
		private ISpreadContainer spreadContainer;
		private Set<Integer> refreshedRows;
		
		
		public ReportTherad(boolean isSave,ITemplateModel templateModel, IEbSpreadManager spreadManager, String pageid,
				ISpreadContainer spreadContainer,Set<Integer> refreshedRows,String threadname) {
			super();
			this.templateModel = templateModel;
			this.spreadManager = spreadManager;
			this.pageid = pageid;
			this.spreadContainer = spreadContainer;
			this.refreshedRows=refreshedRows;
			super.setName(threadname);
		}

		@Override
		public void run() {
			// A null result means every value-area row is already in refreshedRows, so there is
			// nothing left to query.
			Map<String, Set<CellDimMember>> alldimMembersNotRefreshed=getAllDimensionMembersNotRefresh();
			if (alldimMembersNotRefreshed==null) return;//全部数据已刷新，不需要再次刷新
			
			// A newer refresh replaces "currentThread" in the page cache, so this thread exits
			// when its name no longer starts with that value. The check is repeated before
			// building the sync, before querying and before caching, so a superseded thread stops
			// before each costly step.
			if(!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))) {
				logger.info("动态报表后台刷数线程被提前取消"+this.getName());
				return;
			}
			
			ISheet sheet = this.spreadManager.getEbook().getSheet(0);
			OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(sheet.getValueAreaRowStart(), sheet.getRealMaxRows(), sheet.getValueAreaColStart(),
					sheet.getRealMaxCols(), sheet);
			OlapQuerySync olapQuerySync = new OlapQuerySync(this.templateModel, this.spreadManager,
					this.spreadContainer, this.pageid, viewArea,getRefreshedRows(),
					alldimMembersNotRefreshed, getModelCacheHelper());
			
			if(!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))) {
				logger.info("动态报表后台刷数线程被提前取消"+this.getName());
				return;
			}
			
			olapQuerySync.runSync(pageid);

			if(!this.getName().startsWith(new PageCache(this.pageid).get("currentThread"))) {
				logger.info("动态报表后台刷数线程被提前取消"+this.getName());
				return;
			}
			
			if (olapQuerySync.isSyncSuccessed()) {
				ISheet sync_sheet = olapQuerySync.getEbSpreadManager().getEbook().getSheet(0);
				cacheSyncData(sync_sheet, this.templateModel.getTemplateBaseInfo().getDataunit(), pageid);
			}
			logger.info("动态报表后台刷数线程执行完毕"+this.getName());
		}
		
		
		/**
		 * 拿到当前页面还没未刷新维度成员
		 * @return
		 */
		private Map<String,Set<CellDimMember>> getAllDimensionMembersNotRefresh(){
			// This local hides the field of the same name, so the field is never changed here.
			boolean allDataIsRefresh=true;
			ISheet sheet = this.spreadManager.getEbook().getSheet(0);
			List<String> row_dimnums = this.spreadManager.getRowpartitionDims();
			List<String> col_dimnums = this.spreadManager.getColpartitionDims();
			List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
			List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
			row_dimnums.forEach((e) -> {
				rowdimMems.add(new HashSet(16));
			});
			col_dimnums.forEach((e) -> {
				coldimMems.add(new HashSet(16));
			});
			// Row members come only from rows not yet refreshed. Column members are gathered from
			// the whole value area as soon as any such row exists; the sets remove duplicates
			// across rows.
			for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
				if(!this.refreshedRows.contains(row)) {
					allDataIsRefresh=false; //存在未刷新的数据
					List<CellDimMember> row_dimMembers = (List) this.spreadManager.getRowpartitionDimMems().get(row);
					if ((row_dimMembers == null) || (row_dimMembers.size() == 0))continue;
					for (int i = 0; i < row_dimMembers.size(); i++) {
						// Position i in a row's member list belongs to the i-th row partition
						// dimension, which keys the map below. Rows with no members are skipped.
						rowdimMems.get(i).add(row_dimMembers.get(i));
					}
					for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++){
						List<CellDimMember> col_dimMembers = (List) this.spreadManager.getColpartitionDimMems().get(col);
						 if ((col_dimMembers == null) || (col_dimMembers.size() == 0))continue;
						 for (int i = 0; i < col_dimMembers.size(); i++) {
							 coldimMems.get(i).add(col_dimMembers.get(i));
						 }
					}
				}
			}
			if(allDataIsRefresh) return null;
			Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap(16);
			for (int i = 0; i < row_dimnums.size(); i++) {
				alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
			}
			for (int i = 0; i < col_dimnums.size(); i++) {
				alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
			}
			
			// The serialise and deserialise round trip gives a separate copy of the manager's map,
			// so the manager's own sets are not touched.
			Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil
					.deSerializedBytes(
							ObjectSerialUtil.toByteSerialized(this.spreadManager.getAlldimensionWithMembers()));
			// computeIfAbsent keeps the narrowed row and column sets. Only dimensions on neither
			// axis get their full member set from the manager.
			for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
				alldimensionWithMembers.computeIfAbsent(entry.getKey(),
						(f) -> toSetCellDimMember(entry.getValue()));
			}
			return alldimensionWithMembers;
		}
		
	}
	 
	/**
	 * 根据当前选中的单元获取维度成员
	 * @param point
	 * @return
	 */
	public Map<String,String> getAllDimMembNumByCell(Point point){
		IEbSpreadManager spreadManager=getSpreadManager();
		CellDimMember cellDimMember=null;
		Map<String,String> dimNums=new HashMap<>(16);
		if (spreadManager != null) {
			// 页面维度
			for(Map.Entry<String, PageViewDimMember> pvMemb :spreadManager.getPageViewDims().entrySet()) {
				dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber()); 
			}
			// 1 列上维度
			Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
			for (String dimNum : spreadManager.getColpartitionDims()) {
				if (colPartMembs != null) {
					cellDimMember = colPartMembs.get(dimNum);
					if (cellDimMember != null) {
						dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
					} else {
						// A dimension with no member at this cell is kept with a null value. If
						// the whole column map is null, the column dimensions are left out
						// instead.
						dimNums.put(dimNum, null);
					}
				}
			}
            // 2. 行上维度
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for (String dimNum : spreadManager.getRowpartitionDims()) {
                if (rowPartMembs != null) {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
        }
        return dimNums;
    }
	
	
	/**
	 * 根据当前选中单元格获取指标成员
	 * @param r
	 * @param c
	 * @return
	 */
	public MetricCellDimMember getMetricCellDimMember(int r,int c) {
		IEbSpreadManager ebSpreadManager=getSpreadManager();
		List<CellDimMember> cellDimMembers=null;
		// 获取指标维度的成员
		if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
			cellDimMembers = (List) ebSpreadManager.getRowpartitionDimMems().get(r);
		} else {
			cellDimMembers = (List) ebSpreadManager.getColpartitionDimMems().get(c);
		}
		if (cellDimMembers != null) {
			for (CellDimMember cellDimMember : cellDimMembers) {
				if (cellDimMember instanceof MetricCellDimMember) {
					return (MetricCellDimMember) cellDimMember;
				}
			}
		}
		return null;
	}
	/**
	 * 取得枚举指标相关
	 * @param args
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		MetricCellDimMember metricCellDimMember = getMetricCellDimMember(args.getR(), args.getC());
		// With no metric at the cell, no cached member, or no enum values, the method returns
		// without setting lookup data or calling the hook.
		if (metricCellDimMember == null) return;
	    Member cacheMem = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricCellDimMember.getDimMemberNumber());
		if(cacheMem==null) return;
		QFilter filter=new QFilter("id", "=", cacheMem.getId());
		// Enum values are ordered by textfield1. Each lookup row is [entryid, enumnumber,
		// enumname].
		DynamicObjectCollection docs=QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[] {filter}, "textfield1");
		if (docs == null || docs.isEmpty()) return;
		List<Object> arrs=new ArrayList(16);
		for(DynamicObject doc:docs) {
			List<Object> arr=new ArrayList(16);
			arr.add(doc.getString("entryid"));
			arr.add(doc.getString("enumnumber"));
			arr.add(doc.getString("enumname"));
			arrs.add(arr);
		}
		getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()),arrs);
		afterEnumSpreadF7LookUpData(cacheMem);
    }

}
