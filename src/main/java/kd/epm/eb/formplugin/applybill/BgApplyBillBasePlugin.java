package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.service.MultiDimRelationService;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.ApplyBizplanHelper;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.SplitColmunConfig;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.TemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener,
		RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill,MainPage {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

	/**
	 * Zero with two decimal places.
	 */
	private static final BigDecimal zero = BigDecimal.ZERO.setScale(2);
	protected static final String KEY_BGAPPLYENTRYINFO = "bgApplyENtryInfo";
	protected static final String VIEWCACHEKEY_bizEntryCache = "bizEntryCache";
	protected static final String VIEWCACHEKEY_subTotalEntryCache = "subtotalEntryCache";

	// 预算录入的主体分体
	protected static final String PREFIX_ENTRYENTITY = "entryentity";// 主体分录
	// 预算录入的业务分体
	protected static final String PREFIX_BIZENTRYENTITY = "bizentryentity";// 业务分录
	// 预算拆分明细分体
	protected static final String PREFIX_SPLITENTRYENTITY = "splitentryentity";
	// 预算缓存模板信息
	private static final String CACHE_TEMPLATE_INFO = "templateInfos";
	// 预算缓存单据信息
	protected static final String CACHE_BILL_INFO = "billInfos";

	// 设置引用的维度中成员信息（如果一个列是引用的话）
	// 下层结构： key:分量字段id,value: {key:本体的维度成员,value:目标的维度成员}
	protected Map<String, Map<Long, Long>> columnRefMembInfo = null;
	// 变动的明细id(主分体变动），用于判断和汇总
	// 下层结构： key:分体id,value: id
	protected Map<String, Set<Long>> changeDetailRowId = null;
	// 分量的配置信息
	protected Map<String, List<TemplateConfig>> bizColumnInfo = null;

	// 拆分基础数据配置
	protected Map<String, List<SplitColmunConfig>> splitConfig = null;

	// 预算模板行，列配置信息对象
	protected BgApplyENtryInfo templateInfo = null;

	// 选择模板的时候，标准字段变动引起的其他字段属性变化
	protected int noDeedDealPropChangeCount = 0; // 所有的变动字段
	protected int needDealRowPropChange = 0; // 需要根据行处理的变动字段

	// 是否更新了汇总分体
	protected String isAggDataUpdate = null;
	// 是否更新了拆分分体
	protected String isSplitDataUpdate = null;
	// 红色
	protected static final String COLOR = "red";
	// 橙色
	protected static final String PARENT_COLOR = "#fc8555";

	protected String billType = null;


	private static final String OPENSTATSFORM = "openStatsForm";
	protected static final String OPENCUSDIMSELFORM = "openCusDimSelForm";
	protected static final String USERSELCUSDIMOFEXPORT = "userSelCusDimOfExport";
	//主体分录处的主体列number与分录标识的映射，形如<baseEntity, entityentity1>
	private Map<String,String> columnMapEntry = null;

	//金额上限
	protected static final BigDecimal BiggestNum = new BigDecimal("99999999999.99");
	//业务规划页签
	private static final String TABAP_BUSPLAN="tabapbusplan";
	//业务规划页面前缀
	private static final String TAB_PAGE_BUSPLAN ="tab_page_busplan_";
	//预算录入页面,页签组件
	private static final String TAB_ENTRYENTITY ="tabentryentity";


	//按页面id保存的关联多维数据集
	protected Map<String,BillAllMultiRelationDomain> multiDimRelationList = new HashMap<>(16);

	//区分页签的情况下，设置指定页签的关联多维数据集
	protected void setMultiDimRelationList(BillAllMultiRelationDomain billAllMultiRelationDomain){
		// A null domain is not stored, so the getter asks the service again on its next call.
		if(billAllMultiRelationDomain==null)
		{
			return;
		}
		String pageId = getView().getPageId();
		multiDimRelationList.put(pageId,billAllMultiRelationDomain);
	}


	//区分页签的情况下，获取指定页签的关联多维数据集
	protected BillAllMultiRelationDomain getMultiDimRelationList(){
		String pageId = getView().getPageId();
		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		// The domain is cached per page id, so each tab page keeps its own relation set and loads
		// it only once.
		BillAllMultiRelationDomain billAllMultiRelationDomain = multiDimRelationList.get(pageId);
		if(billAllMultiRelationDomain == null){
			billAllMultiRelationDomain = multiDimRelationService.getMultiDimRelationList(bgApplyENtryInfo,getModelId());
			setMultiDimRelationList(billAllMultiRelationDomain);
		}
		// Reads back from the map because the lookup above may have stored nothing when the
		// service returned null.
		return multiDimRelationList.get(pageId);
	}

	//输出日志
	public void addLog(String logKey,Object logValue) {

		Set<String> logSignsFromForm = getLogSignsFromForm();
		// A value is serialized and logged only when its key is enabled in the form's log signs.
		if(logSignsFromForm.contains(logKey)) {
			CommonServiceHelper.handleLog(getLog(), logKey, SerializationUtils.toJsonString(logValue));
		}
	}


	@Override
	public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
		Object tagetObj = evt.getTargetAttachments();
		if(tagetObj == null)
		{
			return;
		}
		// Each attachment map is updated in place, so the event carries the rewritten URLs.
		List<Map<String,Object>> attachments = (List<Map<String,Object>>) tagetObj;
		for(Map<String,Object> attachment : attachments){

			String realPath = getRealPath(attachment);
			if(realPath != null){
				attachment.put("url",realPath);
			}
		}
	}

	private String getRealPath(Map<String,Object> attachment){
		String url = attachment.get("url").toString();
		// The URL is split on "path=" or "&", and the second piece is taken. For example,
		// "x?path=a/b&t=1" gives "a/b". This is only the path when "path=" is the first delimiter
		// in the URL.
		String[] urlArr = url.split("path=|&");
		// With no delimiter, null is returned and the caller leaves the URL unchanged.
		if(urlArr.length<2){
			return null;
		}
		return urlArr[1];
	}

	/**
	 * 维度对应的视图id
	 */
	protected Map<String,Long> getViewIds(){
		Map<String,Long> viewIds = null;
		// View ids are looked up once per page and then served from the page cache as JSON.
		String cacheStr = getPageCache().get("dimViewIdMap");
		if(StringUtils.isEmpty(cacheStr)){
			Long bizCtrlRangeId = getBizCtrlRangeId();
			//获取当前模型下维度对应的视图Id
			viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
			getPageCache().put("dimViewIdMap",SerializationUtils.toJsonString(viewIds));
		}else {
			viewIds = (Map<String,Long>)SerializationUtils.fromJsonString(cacheStr,Map.class);
		}
		return viewIds;
	}

	//关联多维数据集服务
	private MultiDimRelationService multiDimRelationService = MultiDimRelationService.getInstance();


	/**
	 * 加载动态字段的同时加载配置信息
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

		// The parent's metadata is loaded first, then the template config is written into the show
		// parameter.
		super.loadCustomControlMetas(e);
		setTempConfigToFormParam(e);

	}

	/**
	 * 加载动态字段的同时加载配置信息到表单缓存
	 */
	@SuppressWarnings("unchecked")
	private void setTempConfigToFormParam(LoadCustomControlMetasArgs e) {

		Set<String> logSigns = LogSignHelper.getLogSignByGropNum("BgApplyBillBasePlugin");
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		List<Long> tempIds = getTempIdsFromFormParam(formShowParameter);
		Long modelId = (Long) formShowParameter.getCustomParam("modelId");
		String billType = getBillTypeWithShowParam(formShowParameter);
		if(ApplyBillType.APPLY.getNumber().equals(billType) || ApplyBillType.COLLECY.getNumber().equals(billType)){
			Long orgIdOfQueryTemPerm = IDUtils.toLong(formShowParameter.getCustomParam("orgId"));
			Long schemeViewId = TemplatePermServiceHelper.getSchemeViewId(initReportSchemeId(formShowParameter));
			TemplateUserQueryResult templateUserQueryResult = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.APPLY, null,
					Sets.newHashSet(orgIdOfQueryTemPerm),schemeViewId );
			log.info("templateUserQueryResult: "+SerializationUtils.toJsonString(templateUserQueryResult));
			Map<Long, Set<Long>> templateEntityMap = templateUserQueryResult.getTemplateEntityMap();

			// Filtering is skipped when the user holds all permissions or no entity map is
			// returned, so every requested template is kept.
			if (!templateUserQueryResult.isHasAllPerm() && templateEntityMap != null) {
				//移除当前组织无权限的模板
				tempIds.removeIf(tempId -> {
					Set<Long> set = templateEntityMap.get(tempId);
					// A template stays only when its authorized entity set contains 0 or the
					// organization passed in the show parameter. A template id missing from the
					// map is removed.
					return set == null || (!set.contains(0L) && !set.contains(orgIdOfQueryTemPerm));
				});
			}
		}
		// This also fires after the permission filter above has removed every template, not only
		// when none were requested.
		if (tempIds.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("当前用户没有该方案分配给当前组织的模板权限。", "BgApplyBillPlugin_81", "epm-eb-formplugin", new Object[0]));
		}

		//取用户录入格式
		Map<Long, Map<String, FormatColumn>> templateColumnsFormat = BgUserTemplateFormatService.getInstance().getTemplateColumnsFormat(tempIds, modelId);

		int entityseq = 1;
		Map<String, EntryTemplateConfig> entryTemplateConfig = new HashMap<>(16);
		Map<String, Long> entityTempIds = new HashMap<>(16);
		Map<String, Boolean> lockMap = new HashMap<>(16);
		Map<String, String> fieldKeyMapEntrykey = new HashMap<>(16);

		String fields = "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag";
		Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("eb_applytemplate", fields,
				new QFilter[] { new QFilter("id", "in", tempIds) });
		//按照模板授权信息查询sql排序
		List<DynamicObject> templateObjList = sortedTemplateList(templateObjs,formShowParameter,tempIds);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		Map<String, Map<String, ColCfgPropEnum>> colConfigs = new HashMap<>(16);
		SchemeAssignDimGroup schemeAssignDimGroup = initReportSchemeAssignGroupInfo(formShowParameter, modelId);
		Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);

		List<Long> templateIds = templateObjList.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
		Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> templateColConfigMap = this.getColConfigMap(templateIds, formShowParameter);
		Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> applyColConfigMap = new HashMap<>(16);
		if(ApplyBillType.APPLYAUDIT.getNumber().equals(getBillType())){
			//账快明细查询填报模板列属性配置信息
			FormTypeEnum formTypeEnumByBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(ApplyBillType.APPLY.getNumber());
			applyColConfigMap = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateIds(templateIds, formTypeEnumByBillType);
		}
		Map<Long,List<String>> statisticsDimCfg = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateIds);

		List<TemplateBizPlan> plans = new ArrayList<>(16);

		for(DynamicObject template : templateObjList) {
			Long templateId = template.getLong("id");
			Long datasetId = template.getLong("dataset_id");
			// Entity keys are numbered by position in the sorted list, starting at 1
			// (entryentity1, bizentryentity1, ...). Changing the sort changes which template gets
			// which key.
			String mainEntityNumber = (new StringBuilder()).append("entryentity").append(entityseq).toString();
			String bizEntityNumber = (new StringBuilder()).append("bizentryentity").append(entityseq).toString();
			ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
			// Variables are resolved on the full column list before it is split by category.
			ApplyTemplateUtils.changeVarOnColumn(columnList, datasetId, modelCacheHelper, varInfo);
			Map<String, String> entityinfomap = columnList.getEntityinfomap();
			Collection<BaseColumn> columns = columnList.getColumns();

			// Runs before the columns are split, so main and business columns are both affected.
			isOpenIsformula(columns, modelId);

			// Only category "h" goes to the main entry and "e" to the business entry. Columns of
			// any other category are dropped.
			List<BaseColumn> main_collect = columns.stream().filter((ee) -> {
				return "h".equals(ee.getCategory());
			}).collect(Collectors.toList());
			List<BaseColumn> biz_collect = columns.stream().filter((ee) -> {
				return "e".equals(ee.getCategory());
			}).collect(Collectors.toList());
			// Only main columns are sorted by their sort value. Business columns keep the order of
			// the template's column collection.
			main_collect.sort(Comparator.comparingInt(BaseColumn::getSort));

			Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = templateColConfigMap.get(templateId);

			// The same edit type config drives both main and business columns, but it is cached
			// below under the main entity key only.
			Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);

			ApplyBillPluginUitl.setColumnBaseStatus(main_collect, colConfig);
			ApplyBillPluginUitl.setColumnBaseStatus(biz_collect, colConfig);

			colConfigs.put(mainEntityNumber, colConfig);

			ColumnsContext columnsContext = new ColumnsContext(main_collect, biz_collect, entityseq);
			addCustomColumn(columnsContext);

			// User entry formats are applied after the template's base status and after subclasses
			// have added custom columns, so added columns get the user format as well.
			ApplyBillPluginUitl.setColumnCustomStatus(main_collect, templateColumnsFormat, templateId);
			ApplyBillPluginUitl.setColumnCustomStatus(biz_collect, templateColumnsFormat, templateId);

			List<String> dimCfg = statisticsDimCfg.get(templateId);

			//保存主体分录信息
			EntryTemplateConfig mainEntrytemplateConfig = ApplyBillPluginUitl.createMainEntryConfig(template, main_collect, entityinfomap.get("mainentryentity"), modelCacheHelper, colConfigMap, datasetId, varInfo, dimCfg);
			if(ApplyBillType.APPLYAUDIT.getNumber().equals(getBillType())){
				// The audit bill takes its summary display keys from the column config of the
				// apply form type, not its own.
				Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colCfgPropTypeEnumMapMap = applyColConfigMap.get(templateId);
				Map<String, ColCfgPropEnum> colSummaryDisplayConfig = colCfgPropTypeEnumMapMap.get(ColCfgPropTypeEnum.SUMMARYDISPLAY);
				Set<String>  summaryDisplayKeys = ApplyBillPluginUitl.getSummaryDisplayKeysFromTempBaseConfig(main_collect,colSummaryDisplayConfig);
				mainEntrytemplateConfig.setSummaryDisplayKeys(summaryDisplayKeys);
			}
			mainEntrytemplateConfig.setApplyTemplateSubTotal(columnList.getApplyTemplateSubTotal());
			entryTemplateConfig.put(mainEntityNumber, mainEntrytemplateConfig);
			addCustomInfoToTempConfig(mainEntrytemplateConfig,mainEntityNumber);

			TemplateBizPlan templateBizPlan = ApplyBizplanHelper.getTemplateBizPlan(templateId, columnList);
			//记录模板绑定的业务规划
			plans.add(templateBizPlan);

			EntryTemplateConfig bizEntrytemplateConfig = ApplyBillPluginUitl.createBizEntryConfig(template, biz_collect, entityinfomap.get("bizentryentity"), modelId, datasetId, modelCacheHelper,columnList, varInfo);
			entryTemplateConfig.put(bizEntityNumber, bizEntrytemplateConfig);

			entityTempIds.put(mainEntityNumber, templateId);

			//创建并初始化主体和分体每一列的列属性
			createColApToFormParam(mainEntityNumber,mainEntrytemplateConfig, e);
			createColApToFormParam(bizEntityNumber,bizEntrytemplateConfig, e);
			//维度分录锁定状态
			boolean state = setHiddenDimensionCache(template);
			// Lock state is recorded only for the main entity of each template.
			lockMap.put(mainEntityNumber, state);

			if(main_collect != null && !main_collect.isEmpty()){
				for(BaseColumn baseColumn : main_collect){
					// Keys shared by several templates map to the entity processed last, because
					// later puts overwrite earlier ones.
					fieldKeyMapEntrykey.put(baseColumn.getKey(),mainEntityNumber);
				}
			}

			if(biz_collect != null && !biz_collect.isEmpty()){
				for(BaseColumn baseColumn : biz_collect) {
					fieldKeyMapEntrykey.put(baseColumn.getKey(),bizEntityNumber);
				}
			}
			handleLogTempConfig(mainEntrytemplateConfig,logSigns);
			entityseq++;
		}
		//记录模板绑定的业务规划
		setTemplateBizPlans(plans,formShowParameter);
		this.updateDimColumn4Statistics(entryTemplateConfig,formShowParameter);

		this.cacheColConfig(formShowParameter, colConfigs);

		BgApplyENtryInfo bgApplyENtryInfo = new BgApplyENtryInfo();
		bgApplyENtryInfo.setEntryTemplateConfig(entryTemplateConfig);
		this.addCustomEntry(bgApplyENtryInfo, e);
		// The key equals KEY_BGAPPLYENTRYINFO and is stored as JSON. The entity to template map
		// below is stored as Base64 serialization instead, so each must be read back with the
		// matching method.
		formShowParameter.setCustomParam("bgApplyENtryInfo", SerializationUtils.toJsonString(bgApplyENtryInfo));
		formShowParameter.setCustomParam("EntityMapTemplateIds", SerializationUtils.serializeToBase64(entityTempIds));
		this.setCacheLock(formShowParameter, lockMap);

		this.setDissmenColumnKeys(formShowParameter);

		this.setCacheColumnKeyMapEntryKey(formShowParameter, fieldKeyMapEntrykey);
		// The log signs read at the start are passed on to the form so addLog can check them
		// later.
		formShowParameter.setCustomParam("CustomLogSign", SerializationUtils.toJsonString(logSigns));

	}

	//查询模板排序
	private List<DynamicObject> sortedTemplateList(Map<Object,DynamicObject> templateObjs,FormShowParameter formShowParameter,List<Long> tempIds) {
		if(tempIds.isEmpty()){
			return templateObjs.values().stream().sorted(
					Comparator.comparing(obj->obj.getDate("createtime"))).collect(Collectors.toList());

		}
		Long schemeId = initReportSchemeId(formShowParameter);
		List<Long> longs = sqlQueryData(schemeId,tempIds);
		// The SQL order is used only when it yields exactly as many distinct ids as templates were
		// loaded. Otherwise all templates fall back to creation time order, so a partial ordering
		// is never mixed with unordered ones.
		if(longs.size()!= templateObjs.size()){
			return templateObjs.values().stream().sorted(
					Comparator.comparing(obj->obj.getDate("createtime"))).collect(Collectors.toList());
		}

		List<DynamicObject> templateObjList = new ArrayList<>(16);
		for(Long value : longs){
			templateObjList.add(templateObjs.get(value));
		}
		return templateObjList;
	}

	/**
	 * 方案看见模板的顺序
	 */
	private List<Long> sqlQueryData(Long schemeId,List<Long> tempIds) {

		QFilter filter = new QFilter("FSCHEMEID", "=", schemeId).and("FAPPLYTEMPLATEID", "in", tempIds);
		String sql = "SELECT FAPPLYTEMPLATEID FROM  T_EB_TEMPLATEORG WHERE " + filter
				+ " ORDER BY FALLOCATETIME DESC, FSEQ,FORGRANGE ASC,FORGID";
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql);
		List<Long> list = new ArrayList<>(16);
		Iterator<Row> iterator= dataSet.iterator();
		while(iterator.hasNext()){
			Row row = iterator.next();
			// Only the first occurrence of each template id is kept, so a template's position is
			// its best ranked row. contains is a linear scan, which makes this quadratic in the
			// row count.
			if(!list.contains(row.getLong("FAPPLYTEMPLATEID"))){
				list.add(row.getLong("FAPPLYTEMPLATEID"));
			}
		}
		return list;
	}

	private void isOpenIsformula(Collection<BaseColumn> columns,long modelId) {
		// A model id of 0 leaves all columns unchanged.
		if(modelId==0L){
			return;
		}
	    boolean applybillruleswitch = CommonUtils.applybillruleswitch(modelId);
		// With the rule switch on, every dimension data column loses its summary flag and its
		// formula is cleared.
		if(applybillruleswitch){
			for(BaseColumn baseColumn : columns){
				if(baseColumn instanceof DimensionDataColumn){
					DimensionDataColumn column =  (DimensionDataColumn)baseColumn;
					column.setIssummary(false);
					column.setFormula("");
				}
			}
		}
	}
}
