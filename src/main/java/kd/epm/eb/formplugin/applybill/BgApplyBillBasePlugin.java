package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.ApprovalPageAddSignPlugin;
import kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.business.applybill.service.MultiDimRelationService;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimensionRelation;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.ApplyBizplanHelper;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.DimColumnObj;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.SplitColmunConfig;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applybill.TemplateObj;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.applytemplatecolumn.TemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionContextNoPage;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.MapExpressionContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;


/**
 * Base form plugin for budget apply bills. It links each main entry ("entryentityX") to a
 * business-detail entry ("bizentryentityX") and keeps the detail rows in a page-level cache keyed
 * by each row's dimension combination.
 * @Description 申请单前端基类
 * 申请单基类
 * 预算申报单基础插件
 * 预算申报单，基类
 * Base plugin for apply bill forms. Subclasses supply the stats show parameter, the bill data and
 * the stats-open check; the defaults return null, which turns those features off.
 * 预算填报基类
 *
 * Shared base for the apply bill form plugins. It registers for grid, cell, tab, F7, row, upload,
 * attachment and row-selection events, and holds the helpers for row-dimension auto-fill and
 * business plan sum keys.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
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

    protected Long initReportSchemeId(FormShowParameter formShowParameter) {
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        if (isEmpty(schemeId)) {
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            // Resolving the type here also caches it in billType for the rest of the plugin's
            // life.
            String billType = getBillTypeWithShowParam(formShowParameter);
            // Split bills carry their number under "billno" rather than "billnumber".
            if (ApplyBillType.SPLIT.getNumber().equals(billType)) {
                billNumber = (String) formShowParameter.getCustomParam("billno");
            }
            if (notEmpty(billNumber)) {
                schemeId = ApplyBillPluginUitl.getReportSchemeByBill(billNumber, billType);
                // Written back so getReportSchemeId and later calls read the resolved id without
                // another lookup. If no bill number is found, nothing is stored and null is
                // returned.
                formShowParameter.setCustomParam("schemeId", schemeId);
            }
        }
        return schemeId;
    }

    protected SchemeAssignDimGroup initReportSchemeAssignGroupInfo(FormShowParameter formShowParameter, Long modelId) {
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        Long yearId = (Long) formShowParameter.getCustomParam("yearId");
        Long versionId = (Long) formShowParameter.getCustomParam("versionId");
        Long dataTypeId = (Long) formShowParameter.getCustomParam("dataTypeId");

        // If any one of the four ids is missing, all four are reloaded from the bill and written
        // back together. This keeps them from mixing values from two sources.
        if (isEmpty(schemeId) || isEmpty(yearId) || isEmpty(versionId) || isEmpty(dataTypeId)) {
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            String billType = getBillTypeWithShowParam(formShowParameter);
            if (ApplyBillType.SPLIT.getNumber().equals(billType)) {
                billNumber = (String) formShowParameter.getCustomParam("billno");
            }
            if (notEmpty(billNumber)) {
                SchemeAssignDimGroup schemeAssignDimGroup = ApplyBillPluginUitl.getReportSchemeAssignDimGroupByBill(billNumber, billType);
                formShowParameter.setCustomParam("schemeId", schemeAssignDimGroup.getSchemeId());
                formShowParameter.setCustomParam("yearId", schemeAssignDimGroup.getYearId());
                formShowParameter.setCustomParam("versionId", schemeAssignDimGroup.getVersionId());
                formShowParameter.setCustomParam("dataTypeId", schemeAssignDimGroup.getDataTypeId());
                return schemeAssignDimGroup;
            }
        }
        // Used when all four ids were supplied, or when no bill number is available. In the second
        // case the group may carry null ids.
        return new SchemeAssignDimGroup(modelId, schemeId, yearId, versionId, dataTypeId);
    }

    protected Long getReportSchemeId() {
        return (Long) getView().getFormShowParameter().getCustomParam("schemeId");
    }

    protected Long getYearId() {
        return (Long) getView().getFormShowParameter().getCustomParam("yearId");
    }

    protected Long getVersionId() {
        return (Long) getView().getFormShowParameter().getCustomParam("versionId");
    }

    protected Long getDataTypeId() {
        return (Long) getView().getFormShowParameter().getCustomParam("dataTypeId");
    }


    /**
     * The form type used to pick column configs is derived from this form's bill type. The result
     * is keyed by template id.
     */
    protected Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> getColConfigMap(List<Long> templateIds, FormShowParameter formShowParameter) {
        FormTypeEnum formTypeEnumByBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillTypeWithShowParam(formShowParameter));
        return ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateIds(templateIds, formTypeEnumByBillType);
    }

    /**
     * Logs the whole config as JSON only when the form's log signs contain "tempConfig:" plus the
     * template number.
     */
    private void handleLogTempConfig(EntryTemplateConfig templateConfig, Set<String> logSigns) {
        //设置了日志签名标记
        String sign = "tempConfig:" + templateConfig.getNumber();
        if (logSigns.contains(sign)) {
            //记录日志
            CommonServiceHelper.handleLog(log, "EntryTemplateConfig:" + templateConfig.getNumber(),
                    SerializationUtils.toJsonString(templateConfig));
        }
    }

    @Override
    public Set<String> getLogSignsFromForm() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String paramStr = (String) formShowParameter.getCustomParam("CustomLogSign");
        Set<String> logSigns = SerializationUtils.fromJsonString(paramStr, HashSet.class);
        return logSigns;
    }

    /**
     * 子类重写
     *
     * @param mainEntrytemplateConfig
     * @param entryNumber
     */
    protected void addCustomInfoToTempConfig(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {

    }

    protected void addCustomEntry(BgApplyENtryInfo bgApplyENtryInfo, LoadCustomControlMetasArgs e) {
    }

    /**
     * 去除需要汇总的维度列
     *
     * @param entryTemplateConfig
     * @param formShowParameter
     */
    private void updateDimColumn4Statistics(Map<String, EntryTemplateConfig> entryTemplateConfig, FormShowParameter
            formShowParameter) {
        // A null map means no statistics dimensions were passed, and every config is left
        // unchanged.
        Map<Long, Set<String>> statsDimColumnSet = getStatsDimColumnSet(formShowParameter);
        if (statsDimColumnSet != null) {
            entryTemplateConfig.forEach((entryKey, tempConfig) -> {
                // Only main entries are touched. The removal edits each config's list of non-tree
                // dimension keys in place.
                if (isMainEntry(entryKey) && statsDimColumnSet.containsKey(tempConfig.getTemplateID())) {
                    Set<String> statsDimColumns = statsDimColumnSet.get(tempConfig.getTemplateID());
                    tempConfig.getNotTreeDimKeys().removeIf(key -> statsDimColumns.contains(key));
                }
            });
        }
    }

    protected Map<Long, Set<String>> getStatsDimColumnSet(FormShowParameter formShowParameter) {
        // The parameter holds a Base64-serialized map from template id to the dimension keys being
        // summarised. An empty or absent value yields null.
        String paramStr = (String) formShowParameter.getCustomParam("statDimColumnKeys");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<Long, Set<String>> statsDimColumnSet = SerializationUtils.deSerializeFromBase64(paramStr);
            return statsDimColumnSet;
        }

        return null;
    }

    protected void addCustomColumn(ColumnsContext columnsContext) {
        List<BaseColumn> mainColumns = columnsContext.getMainColumns();
        List<BaseColumn> bizColumns = columnsContext.getBizColumns();
        // Every key below ends with entitySeq, so columns of different entities stay distinct.
        // With entitySeq 2, each key is its constant followed by "2".
        int entitySeq = columnsContext.getEntitySeq();
        BaseColumn checkBoxCol = new BaseColumn();
        checkBoxCol.setKey(ApplyTemplateUtils.FIELD_BUSPLANDETAIL + entitySeq);
        checkBoxCol.setCategory("h");
        checkBoxCol.setTitle(ResManager.loadKDString("业务计划明细", "BgApplyBillPlugin_16", "epm-eb-formplugin", new Object[0]));
        checkBoxCol.setType(ColumnEnum.CheckBox);
        checkBoxCol.setFieldtype(FieldTypeEnum.Boolean);
        mainColumns.add(checkBoxCol);

        BaseColumn subtotalCol = new BaseColumn();
        subtotalCol.setKey(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS + entitySeq);
        subtotalCol.setCategory("h");
        subtotalCol.setTitle("");
        subtotalCol.setType(ColumnEnum.CheckBox);
        // The subtotal flag is hidden and not stored in the database.
        subtotalCol.setIgnoreDB(true);
        subtotalCol.setBaseVisible(false);
        subtotalCol.setFieldtype(FieldTypeEnum.Boolean);
        mainColumns.add(subtotalCol);


        TextColumn combinedimension = new TextColumn();
        combinedimension.setKey(ApplyTemplateUtils.FIELD_COMBINEDIMENSION + entitySeq);
        combinedimension.setCategory("e");
        combinedimension.setTitle(ResManager.loadKDString("维度组合字段(隐藏)", "BgApplyBillPlugin_17", "epm-eb-formplugin", new Object[0]));
        combinedimension.setType(ColumnEnum.Others);
        // The combined-dimension text is capped at 300 characters.
        combinedimension.setMaxLength(300);
        combinedimension.setBaseVisible(false);
        combinedimension.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(combinedimension);

        TextColumn detailid = new TextColumn();
        detailid.setKey(ApplyTemplateUtils.FIELD_DETAILID + entitySeq);
        detailid.setCategory("e");
        detailid.setTitle(ResManager.loadKDString("分录自定义主键(隐藏)", "BgApplyBillPlugin_18", "epm-eb-formplugin", new Object[0]));
        detailid.setBaseVisible(false);
        detailid.setType(ColumnEnum.Others);
        detailid.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(detailid);

        TextColumn bizplantabkey = new TextColumn();
        bizplantabkey.setKey(ApplyTemplateUtils.FIELD_BIZPLAN_TABKEY + entitySeq);
        bizplantabkey.setCategory("e");
        bizplantabkey.setTitle(ResManager.loadKDString("业务计划表页签key(隐藏)", "BgApplyBillPlugin_57", "epm-eb-formplugin", new Object[0]));
        bizplantabkey.setBaseVisible(false);
        bizplantabkey.setType(ColumnEnum.Others);
        bizplantabkey.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(bizplantabkey);
    }


    /**
     * Adds two items: the entry grid's column metadata under the entry key, and a tab with id
     * "tab" plus the entry key, titled by the template name.
     */
    protected void createColApToFormParam(String entryKey, EntryTemplateConfig templateConfig, LoadCustomControlMetasArgs e) {
        EntryAp entryAp = createEntryAp(entryKey, templateConfig);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", entryKey);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        //页签
        Map<String, Object> props = new HashMap<>(1);
        props.put("id", "tab" + entryKey);
        props.put("text", new LocaleString(templateConfig.getName()));
        e.getItems().add(props);
    }

    //按审批配置的过滤成员隐藏指标列
    protected void filterMetricCol4AuditBill(BillFieldStatus fieldStatus, CentralAppShowInfo centralAppShowInfo) {
        // Reject-type bills are never filtered by approval configs.
        boolean isCheck = this.getBillType().equals(ApplyBillType.REJECT.getNumber()) || this.getBillType().equals(ApplyBillType.APPLYREJECT.getNumber()) || this.getBillType().equals(ApplyBillType.COLLECTREJECT.getNumber());
        if (isCheck) {
            return;
        }

        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        boolean hasHideColumn = false;
        List<ApproveBillConfig> approveBillConfigs = centralAppShowInfo.getApproveBillConfigs();
        for (Map.Entry<String, EntryTemplateConfig> tempConfigEntry : entityTemplateConfig.entrySet()) {
            EntryTemplateConfig templateConfig = tempConfigEntry.getValue();
            List<String> rowDimNums = templateConfig.getRowDimNums();
            Set<String> colDimNums = templateConfig.getColDimNums();
            //所有分录列
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();

            // Only approval configs for this template that actually list match members take part.
            List<ApproveBillConfig> finds = approveBillConfigs.stream().filter(s -> s.getTemplateId().equals(templateConfig.getTemplateID()) && !s.getMatchMemberIds().isEmpty()).collect(Collectors.toList());
            List<Map<String, Set<Long>>> filterdatas = new ArrayList<>(16);
            for (ApproveBillConfig config : finds) {
                List<Map<String, Set<Long>>> matchMemberIds = config.getMatchMemberIds();
                filterdatas.addAll(matchMemberIds);
            }

            //合并过滤成员
            Map<String, Set<Long>> filterAll = filterdatas.stream()
                    .flatMap(m -> m.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
                        a.addAll(b);
                        return a;
                    }));
            if (CollectionUtils.isEmpty(colDimNums) || CollectionUtils.isEmpty(entryColumns)) {
                //没有列维度或没有列，不需要进行过滤
                continue;
            }
            // Members are filtered only when every filtered dimension, apart from hidden ones, is
            // also a column dimension. Otherwise this template's columns are all left visible.
            boolean isfullColDim = true;
            Set<String> hiddenDimumbers = templateConfig.getHiddenDimMemMap().keySet();

            for (String dimnumber : filterAll.keySet()) {
                if (CollectionUtils.isNotEmpty(hiddenDimumbers) && hiddenDimumbers.contains(dimnumber)) {
                    continue;
                }

                boolean contains = colDimNums.contains(dimnumber);
                if (!contains) {
                    isfullColDim = false;
                }
            }
            if (!isfullColDim) {
                continue;
            }
            for (BaseColumn column : entryColumns) {
                Map<Long, DataMapDimension> dimMembs = null;
                Map<String, DataMapDimension> dimNumMembs = null;

                if (column instanceof MeasureColumn) {
                    // The dimensions are keyed by id. Collectors.toMap throws
                    // IllegalStateException if one column maps the same dimension id twice.
                    dimMembs = ((MeasureColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p -> p));
                } else if (column instanceof CalculateColumn) {
                    dimMembs = ((CalculateColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p -> p));
                } else if (column instanceof DimensionDataColumn) {
                    dimMembs = ((DimensionDataColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p -> p));
                }
                if (dimMembs != null) {
                    boolean mainBill = centralAppShowInfo.isMainBill();

                    // The main bill never hides metric columns, and neither does an empty filter.
                    if (!filterAll.isEmpty() && !mainBill) {
                        for (Map.Entry<String, Set<Long>> stringSetEntry : filterAll.entrySet()) {
                            String dimensionNumber = stringSetEntry.getKey();
                            Dimension dimension = iModelCacheHelper.getDimension(dimensionNumber);
                            if (null == dimension) {
                                continue;
                            }
                            String number = dimension.getNumber();
                            DataMapDimension member = dimMembs.get(dimension.getId());
                            // A column pulled from the model whose dimension sits on the rows
                            // stays visible regardless of the filter.
                            if (column.getIspullfrommodel() && rowDimNums.contains(number)) {
                                //勾选了显示,并且在行 则不过滤
                                continue;
                            }

                            Set<Long> value = stringSetEntry.getValue();
                            // The column is hidden only when the filter set is non-empty and the
                            // column is bound to a real member (id not 0). That member must also
                            // be outside the set. An unbound or absent member keeps the column
                            // visible.
                            if (value != null && !value.isEmpty() && (member != null && member.getDimensionRememberId() != 0 && !value.contains(member.getDimensionRememberId()))) {
                                //不在过滤成员之内 隐藏
                                column.setBaseVisible(false);
                                fieldStatus.addHideKeys(column.getKey());
                                hasHideColumn = true;
                            }
                        }
                    }
                }
            }
        }

        // The template info is re-cached only when some column was hidden, so the changed
        // visibility persists.
        if (hasHideColumn) {
            cacheTemplateInfo(getEntryInfoFromFormParam());
        }
    }

    /**
     * 过滤维度权限，如果不在权限成员范围里，则不显示维度
     *
     * @param fieldStatus
     * @param entityTemplateConfig
     */
    private void filterPermissionsColumns(BillFieldStatus fieldStatus, Map<String, EntryTemplateConfig> entityTemplateConfig) {
        // Entries whose key starts with the BIZ panel number are excluded from the permission
        // check.
        List<Map.Entry<String, EntryTemplateConfig>> entryList =
                entityTemplateConfig.entrySet().stream().filter(e -> !e.getKey().startsWith(ApplyDimAreaPanelEnum.BIZ.getNumber())).collect(Collectors.toList());
        for (Map.Entry<String, EntryTemplateConfig> entry : entryList) {
            EntryTemplateConfig entryConfig = entry.getValue();
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
            // Keys ending in "_text" are left out here and are never hidden by this check.
            List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            for (BaseColumn baseColumn : columns) {
                if (baseColumn instanceof DimensionDataColumn) {
                    DimensionDataColumn column = (DimensionDataColumn) baseColumn;
                    for (DataMapDimension dimension : column.getDataMapDimensions()) {
                        long dimensionRememberId = dimension.getDimensionRememberId();
                        // Dimensions with no bound member (id 0) are skipped. So is the
                        // audit-trail dimension on reject-type bills.
                        if (dimensionRememberId == 0 || isRejectFrom(dimension)) {
                            continue;
                        }
                        Map<String, Long> viewMap = getViewIds();
                        Long dimViewId = viewMap.get(dimension.getDimNum());
                        // Read permission is checked against the dimension's view for this model
                        // and control range.
                        Set<Long> permissionsColumns = DimMembPermHelper.getPermMembIds(dimension.getDimNum(), getModelId(), getBizCtrlRangeId(), dimViewId, DimMembPermType.READ, true);
                        //权限范围内成员
                        if (permissionsColumns != null) {
                            if (!permissionsColumns.contains(dimensionRememberId)) {
                                column.setBaseVisible(false);
                                fieldStatus.addHideKeys(column.getKey());
                            }
                        }
                    }
                }
            }
        }

    }

    private boolean isRejectFrom(DataMapDimension dimension) {
        //退回类单据，并且维度为审计线索
        return dimension.getDimNum().equals(SysDimensionEnum.AuditTrail.getNumber())
                && (getBillType().equals(ApplyBillType.APPLYREJECT.getNumber())
                || getBillType().equals(ApplyBillType.REJECT.getNumber())
                || getBillType().equals(ApplyBillType.COLLECTREJECT.getNumber()));
    }

    /**
     * 判断是否主实体
     *
     * @param entryKey
     */
    protected boolean isMainEntry(String entryKey) {
        // "bizentryentity" does not start with "entryentity", so a key is never both a main entry
        // and a biz entry.
        return entryKey.startsWith("entryentity");
    }

    protected boolean isBizEntry(String entryKey) {
        return entryKey.startsWith("bizentryentity");
    }

    @Override
    public String getBillType() {
        return getBillTypeWithShowParam(null);
    }

    protected String getBillTypeWithShowParam(FormShowParameter formShowParameter) {
        // The bill type is read once and cached in the field. Later calls return the cached value
        // and ignore the passed parameter. A missing "bill_type" falls back to APPLY, so callers
        // can use getBillType().equals(...) without a null check.
        if (billType == null) {
            if (formShowParameter == null) {
                formShowParameter = getView().getFormShowParameter();
            }
            billType = (String) formShowParameter.getCustomParam("bill_type");
            if (billType == null) {
                billType = ApplyBillType.APPLY.getNumber();
            }
        }
        return billType;
    }

    protected boolean isApplyBill() {
        return ApplyBillType.APPLY.getNumber().equals(getBillType());
    }

    protected boolean isApplyStatisticsBill() {
        return ApplyBillType.APPLYSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isCollectBill() {
        return ApplyBillType.COLLECY.getNumber().equals(getBillType());
    }

    protected boolean isSplitBill() {
        return ApplyBillType.SPLIT.getNumber().equals(getBillType());
    }

    protected boolean isSplitDetailBill() {
        return ApplyBillType.SPLITDETAIL.getNumber().equals(getBillType());
    }

    protected boolean isApplyAuditBill() {
        return ApplyBillType.APPLYAUDIT.getNumber().equals(getBillType());
    }

    protected boolean isAuditStatisticsBill() {
        return ApplyBillType.AUDITSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isApplyRejectBill() {
        return ApplyBillType.APPLYREJECT.getNumber().equals(getBillType());
    }

    protected boolean isCllectRejectBill() {
        return ApplyBillType.COLLECTREJECT.getNumber().equals(getBillType());
    }

    protected boolean isCollectAuditBill() {
        return ApplyBillType.COLLECYAUDIT.getNumber().equals(getBillType());
    }

    /**
     * Always returns a new, empty, mutable list here.
     */
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        List<Long> tempIds = new ArrayList<>(16);
        return tempIds;
    }

   protected List<Long> queryTempIdsByScheme(FormShowParameter formShowParameter) {
      Long schemeId = initReportSchemeId(formShowParameter);
      DynamicObject schemeList = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "eb_rptscheme");
      if (schemeList == null) {
         throw new KDBizException(ResManager.loadKDString("方案不存在或已过期，请刷新页面重试。",
               "BgApplyBillPlugin_37", "epm-eb-formplugin"));
      }
      Long orgId = IDUtils.toLong(formShowParameter.getCustomParam("orgId"));
      Long modelId = IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
      Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);
      return new ArrayList<Long>(tempIds);
   }

   protected List<Long> queryTempIdsByAuditConfig(FormShowParameter formShowParameter) {
      List<Long> tempIds = new ArrayList<>(16);
      String paramStr = (String) formShowParameter.getCustomParam("applyAuditParam");
      CentralAppShowInfo config = SerializationUtils.fromJsonString(paramStr, CentralAppShowInfo.class);
      tempIds.addAll(config.getTemplates());
      return tempIds;
   }

   protected Map<String, Long> getTemplateIds() {
      Map<String, Long> templateIds = null;
      String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("EntityMapTemplateIds");
      if (paramStr == null) {
         templateIds = new HashMap<>(16);
      } else {
         templateIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(paramStr);
      }
      return templateIds;
   }

   private void cacheColumnMapDimNum(BgApplyENtryInfo entryInfo) {
      if (entryInfo != null) {
         Map<String, String> indexMapDimNum = new HashMap<>(16);
         Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
         entryConfigInfo.values().forEach(
             entryTemplateConfig -> indexMapDimNum.putAll(entryTemplateConfig.selectColumnMapDimNum()));
         getPageCache().put("indexMapDimNum", SerializationUtils.toJsonString(indexMapDimNum));
      }
   }

   @Override
   public Map<String, String> getColumnMapDimNum() {
      String cacheStr = getPageCache().get("indexMapDimNum");
      if (cacheStr != null) {
         Map<String, String> map = SerializationUtils.fromJsonString(cacheStr, Map.class);
         return map;
      }
      return null;
   }

   @Override
   public String getCurrentDimNumber(String controlKey) {
      if (controlKey.equals("collectorg")) {
         return SysDimensionEnum.Entity.getNumber();
      }
      Map<String, String> columnMapDimNum = getColumnMapDimNum();
      if (columnMapDimNum != null) {
         return columnMapDimNum.get(controlKey);
      }
      return null;
   }

   private void registDynamicProps(MainEntityType newMainType) {
      BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
      for (Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.mergeAllEntryConfig().entrySet()) {
         registEntryField(newMainType, entry.getKey(), entry.getValue());
      }
   }

   /**
    * Registers the template's dynamic fields on the entry and sends the resulting grid columns to the client.
    */
   private void registEntryField(MainEntityType newMainType, String mainEntityNumber,
         EntryTemplateConfig templateConfig) {
      EntryType entryType = (EntryType) newMainType.getAllEntities().get(mainEntityNumber);
      List<BaseColumn> main_collect = templateConfig.getEntryColumns();
      entryType.createPropIndexs();
      ApplyTemplateUtils.registEntryDynamicProps(entryType, main_collect);
      EntryAp entryAp = createEntryAp(mainEntityNumber, templateConfig);
      IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
      Map<String, Object> control = entryAp.createControl();
      putFreezeFiled(control, main_collect);
      clientViewProxy.preInvokeControlMethod(mainEntityNumber, "createGridColumns", new Object[]{control});

   }

   private void putFreezeFiled(Map<String, Object> control, List<BaseColumn> main_collect) {
      Set<String> freezeColumns = new HashSet<>(16);
      for (BaseColumn column : main_collect) {
         if (column.isFreeze()) {
            freezeColumns.add(column.getKey());
         }
      }
      if (control != null) {
         List<Map<String, Object>> list = (List) control.get("columns");
         for (Map<String, Object> column : list) {
            if (freezeColumns.contains(column.get("dataIndex"))) {
               column.put("isFixed", true);
            }
            if (column.get("children") != null) {
               List<Map<String, Object>> childrens = (List) column.get("children");
               for (Map<String, Object> column1 : childrens) {
                  if (freezeColumns.contains(column1.get("dataIndex"))) {
                     column.put("isFixed", true);
                  }
               }

            }
         }
      }
   }

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);

      this.addItemClickListeners("toolbarap", "advcontoolbarap");
      this.addClickListeners("viewrejectlog", "btn_bizimport", "btn_bizexport");
      addBaseDataListener();
      addRelationDimListener();

      this.addF7SelectListener(this, new String[]{"collectorg"});
      addEntityCellClickListener();

      Tab tab = (Tab) getView().getControl("tabap");
      tab.addTabSelectListener(this);

      Tab tabapbusplan = (Tab) getControl("tabapbusplan");
      tabapbusplan.addTabSelectListener(this);

      AttachmentPanel attachmentPanel = this.getAttachmentPanel();
      attachmentPanel.addUploadListener(this);
      attachmentPanel.addDownloadListener(this);
      attachmentPanel.addOperaClickListener(this);

      for (int i = 1; i <= 10; i++) {
         EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity" + i);
         entryGrid.addRowClickListener(this);
      }
   }

   public void remove(UploadEvent evt) {

      Object[] attachs = evt.getUrls();
      List<Map<String, Object>> removeAttachments = new ArrayList<>(16);
      String removeAttachmentsStr = this.getPageCache().get("removeAttachments");
      if (StringUtils.isNotEmpty(removeAttachmentsStr)) {
         removeAttachments = SerializationUtils.fromJsonString(removeAttachmentsStr, List.class);
      }
      if (attachs != null && attachs.length > 0) {
         Map<String, Object> map = (Map<String, Object>) attachs[0];
         QFilter filter = new QFilter("fnumber", "=", map.get("uid"));
         DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment", filter.toArray());
         if (dynamicObject != null) {
            map.put("billPkId", dynamicObject.get("finterid"));
            map.put("entityNum", dynamicObject.get("fbilltype"));
            removeAttachments.add(map);
         }

      }
      this.getPageCache().put("removeAttachments", SerializationUtils.toJsonString(removeAttachments));
   }

   private void addEntityCellClickListener() {
      for (int i = 1; i < 11; i++) {
         EntryGrid entryGrid = (EntryGrid) getControl("entryentity" + i);
         EntryGrid bizEntryGrid = (EntryGrid) getControl("bizentryentity" + i);
         EntryGrid splEntryGrid = (EntryGrid) getControl("splitentryentity" + i);
         entryGrid.addCellClickListener(this);
         if (bizEntryGrid != null) {
            bizEntryGrid.addCellClickListener(this);
         }
         if (splEntryGrid != null) {
            splEntryGrid.addCellClickListener(this);
         }

      }
   }

   @Override
   public void afterDeleteRow(AfterDeleteRowEventArgs e) {
   }

   protected void doBizPlanUpAfterDelRow(AfterDeleteRowEventArgs e){
      String entityName = e.getEntryProp().getName();
      if (entityName.startsWith("bizentryentity")) {
         // strip the "biz" prefix to get the main entry name
         String mainEntityName = entityName.substring(3);
         Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
         String busPlanDetailRowInfo = (String) getView().getPageCache().get("combinedimension" + mainEntityName);
         EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
         String bizDetailKey = bizEntryTempCfg.getBizDetailKey();
         String bizPlanTabKey = bizEntryTempCfg.getBizPlanTabKey();
         String bizPlanTabKeyValue = getCurrnetBizPlanTabKeyNotPrefix();

         removeBizEntryRowsToCache(entityName,busPlanDetailRowInfo,bizEntryTempCfg.getCombineDimensionKey(),true,bizPlanTabKey,bizPlanTabKeyValue);

         // put the remaining rows back into the cache
         if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
            addBizEntryCacheData(entityName, bizDetailKey, entryEntity);
         }
         reCalcSummaryField(entityName);

      }else if(entityName.startsWith("entryentity")) {
         EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
         int indexRow = entryGrid.getEntryState().getFocusRow();
         refreshBizPlanTabs(indexRow, entityName);
         entryentityRowClickToRefreshBizEntry(indexRow,entityName);
      }
   }

   protected void reCalcSummaryField(String bizentityName) {
      Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
      EntryGrid entrygrid = (EntryGrid) getView().getControl(bizentityName.substring(3));
      int selectRow = entrygrid.getEntryState().getFocusRow();
      if (selectRow != -1) {
         String mainEntryName = bizentityName.replace("bizentryentity", "entryentity");
         EntryTemplateConfig bizTemplateConfig = entryTemplateConfig.get(bizentityName);
         Map<String, String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
         Set<String> mainCurrencyColumnKeys = entryTemplateConfig.get(mainEntryName).getCurrencyColumnKeys();
         Set<String> bizCurrencyColumnKeys = bizTemplateConfig.getCurrencyColumnKeys();
         BigDecimal unitData = getUnitData(bizTemplateConfig.getUnit());

         EntryTemplateConfig mainEntryTemplateConfig = entryTemplateConfig.get(mainEntryName);
         Set<String> dimKeysList = new HashSet<>(mainEntryTemplateConfig.getDimKeysList());
         List<BaseColumn> dimCollect = mainEntryTemplateConfig.getEntryColumns().stream()
                   .filter(ee -> dimKeysList.contains(ee.getKey()))
                   .collect(Collectors.toList());

         DynamicObject dataentity = getModel().getEntryRowEntity(mainEntryName, selectRow);
         String dimStr = joinCombineDimensionIds(dimCollect, dataentity);

         BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
         Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
         Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
         String combineDimensionKey = bizTemplateConfig.getCombineDimensionKey();
         List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
         if (bizEntryData != null) {
            for (SimpleDynamicObject entry : bizEntryData.values()) {
               Object combineDimensions = entry.getValue(combineDimensionKey);
               if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
                  matchEntry.add(entry);
               }
            }
         }
         // main entry column key -> business plan fields summed into it
         Map<String, Set<String>> hcolumnMapSumKeys = new HashMap<>(16);
         for (Map.Entry<String, String> column : bizSumColumns.entrySet()) {
            String sumfield = column.getKey();
            String hcolumnkey = column.getValue();
            Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey,s -> new HashSet<>(16));
            sumkeys.add(sumfield);
         }

         String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(bizTemplateConfig.getTemplateID()),
               dimStr);
         Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr,mainEntryName,dataentity);
         log.info("bizPlanRangeSumKeys：" + SerializationUtils.toJsonString(bizPlanRangeSumKeys));

         for (Map.Entry<String, Set<String>> stringSetEntry : hcolumnMapSumKeys.entrySet()) {
            String hcolumkey = stringSetEntry.getKey();
            Set<String> sumfield = stringSetEntry.getValue();
            Set<String> findsumfields = null;
            if(bizPlanRangeSumKeys!=null) {
               Object data = bizPlanRangeSumKeys.get(hcolumkey);
               if(data != null){
                  if (data instanceof ArrayList) {
                     findsumfields = ((ArrayList<String>) data).stream().collect(Collectors.toSet());
                  } else {
                     findsumfields = (Set<String>)data;
                  }
               }
            }
            if (findsumfields!=null && !findsumfields.isEmpty()) {
               sumfield.retainAll(findsumfields);
            }
            BigDecimal sumresult = BigDecimal.ZERO;
            for (int index = 0; index < matchEntry.size(); index++) {
               SimpleDynamicObject entry = matchEntry.get(index);
               for (String fieldname : entry.getFieldNames()) {
                  Object entryValue = entry.getValue(fieldname);
                  BigDecimal bvalue = BigDecimal.ZERO;
                  if (sumfield.contains(fieldname)) {
                     if (entryValue instanceof BigDecimal) {
                        bvalue = (BigDecimal) entryValue;
                     } else if (entryValue instanceof Integer) {
                        bvalue = new BigDecimal(Integer.valueOf((Integer) entryValue));
                     }
                     sumresult = sumresult.add(bvalue);
                  }

               }
            }
            if (mainCurrencyColumnKeys.contains(hcolumkey)) {
               sumresult = sumresult.divide(unitData);
            }
            this.getModel().setValue(hcolumkey, sumresult, selectRow);
         }

      }


   }

	/**
	 * 重新计算金额合计字段，
	 *  1,获取模板配置，
	 *  2,获取业务组信息，组合维度字段
	 *  3,汇总字段，当期/年初字段
	 *  4，计算当前主分录上的所有合计字段
	 * @param bizentityName
	 */
	private void reCalcSummaryFieldEveryRow(String bizentityName) {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
		// For example, "bizentryentity1" maps to main entry "entryentity1". The same pairing is
		// produced by substring(3) in doBizPlanUpAfterAddRow.
		String mainEntryName = bizentityName.replace("bizentryentity", "entryentity");
		EntryTemplateConfig bizTemplateConfig = entryTemplateConfig.get(bizentityName);
		Map<String, String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
		Set<String> mainCurrencyColumnKeys = entryTemplateConfig.get(mainEntryName).getCurrencyColumnKeys();
		bizTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(bizTemplateConfig.getUnit());

		EntryTemplateConfig mainEntryTemplateConfig = entryTemplateConfig.get(mainEntryName);

		Set<String> dimKeysList = new HashSet<>(mainEntryTemplateConfig.getDimKeysList());
		mainEntryTemplateConfig.selectColumnMap();
		List<BaseColumn> dimCollect = mainEntryTemplateConfig.getEntryColumns().stream()
				.filter(ee -> dimKeysList.contains(ee.getKey()))
				.collect(Collectors.toList());

		DynamicObjectCollection entryEntity = getModel().getEntryEntity(mainEntryName);
		String busPlanDetailKey = mainEntryTemplateConfig.getBusPlanDetailKey();
		// The row index advances for every row, including rows skipped below, so setValue writes
		// to the row being iterated.
		int i=0;
		for (DynamicObject dataentity : entryEntity) {
			// Rows whose detail flag is off keep their current totals untouched.
			boolean isopen = dataentity.getBoolean(busPlanDetailKey);
			if (isopen) {
				String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
				//获取缓存的业务录入
				BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
				Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
				Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
				String combineDimensionKey = bizTemplateConfig.getCombineDimensionKey();
				if (null != bizEntryData) {
					List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
					for (SimpleDynamicObject entry : bizEntryData.values()) {
						Object combineDimensions = entry.getValue(combineDimensionKey);
						// Detail rows with no combined dimension value never match.
						if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
							matchEntry.add(entry);
						}
					}
					/**
					 * 获取对应 当期的维度
					 */
					Map<String, Set<String>> hcolumnMapSumKeys = new HashMap<>(16);
					// Inverts bizSumColumns from detail field to main column into main column to
					// detail fields, because several detail fields can roll up into one main
					// column.
					for (Map.Entry<String, String> column : bizSumColumns.entrySet()) {
						String sumfield = column.getKey();
						String hcolumnkey = column.getValue();
						Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey, s -> new HashSet<>(16));
						sumkeys.add(sumfield);
					}
					/**
					 * 查询默认业务组的设定的字段
					 */
					String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(bizTemplateConfig.getTemplateID()), dimStr);
					Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, mainEntryName, dataentity);
					log.info("bizPlanRangeSumKeys：" + SerializationUtils.toJsonString(bizPlanRangeSumKeys));
					//汇总 到当前主行数据
					for (Map.Entry<String, Set<String>> stringSetEntry : hcolumnMapSumKeys.entrySet()) {
						String hcolumkey = stringSetEntry.getKey();
						Set<String> sumfield = stringSetEntry.getValue();

						Set<String> findsumfields = null;
						if (null != bizPlanRangeSumKeys) {
							Object data = bizPlanRangeSumKeys.get(hcolumkey);
							if (null != data) {
								// After JSON deserialization the range value can arrive as an
								// ArrayList, so it is turned into a Set. Any other value is
								// assumed to already be a Set.
								if (data instanceof ArrayList) {
									findsumfields = (Set) ((ArrayList) data).stream().collect(Collectors.toSet());
								} else {
									findsumfields = (Set) data;
								}
							}
						}
						if (null != findsumfields && !findsumfields.isEmpty()) {
							// When the template range lists fields for this main column, only
							// those fields are summed. A missing or empty range keeps every mapped
							// field. retainAll changes the set in place, which is safe because
							// hcolumnMapSumKeys is rebuilt for each row.
							sumfield.retainAll(findsumfields);
						}
						//遍历明细字段 ，获取对应的业务组的字段值
						BigDecimal sumresult = BigDecimal.ZERO;
						for (int index = 0; index < matchEntry.size(); index++) {
							SimpleDynamicObject entry = matchEntry.get(index);
							for (String fieldname : entry.getFieldNames()) {
								Object entryValue = entry.getValue(fieldname);
								BigDecimal bvalue = BigDecimal.ZERO;
								if (sumfield.contains(fieldname)) {
									// Only BigDecimal and Integer values are added. Any other
									// type, including null, counts as zero.
									if (entryValue instanceof  BigDecimal) {
										bvalue =  (BigDecimal) entryValue;
									} else if(entryValue instanceof  Integer){
										bvalue = new BigDecimal(((Integer) entryValue).intValue());
									}
									sumresult = sumresult.add(bvalue);
								}
							}
						}
						//对于主分录是否就是万元录入的，这里需要再除以一次
						if (mainCurrencyColumnKeys.contains(hcolumkey)) {
							// BigDecimal.divide without a scale needs a nonzero unitData and an
							// exact quotient, or it throws ArithmeticException. For example, if
							// unitData is 10000, a sum of 125000 becomes 12.5.
							sumresult = sumresult.divide(unitData);
						}
						getModel().setValue(hcolumkey, sumresult, i);
					}
				}
			}
			i++;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	/**
	 * 新增行后，按分录类型处理业务明细分录行或主分录行
	 * @param e
	 */
	protected void doBizPlanUpAfterAddRow(AfterAddRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		//明细分录上做新增
		if(entityName.startsWith("bizentryentity")) {
			String notaddbizrow = (String) getView().getPageCache().get("notaddbizrow");
			// A page cache flag of "1" suppresses all stamping of newly added detail rows.
			if(StringUtils.isNotEmpty(notaddbizrow) && "1".equals(notaddbizrow)){
				return;
			}
			// Drops the three-character prefix, so "bizentryentity1" becomes "entryentity1".
			String mainEntityName = entityName.substring(3);
			BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
			String busPlanDetailRowInfo = (String) getView().getPageCache().get("combinedimension" + mainEntityName);

			EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
			String combineDimensionKey = bizEntryTempCfg.getCombineDimensionKey();
			String bizDetailKey = bizEntryTempCfg.getBizDetailKey();
			String bizPlanTabKey = bizEntryTempCfg.getBizPlanTabKey();
			String bizPlanTabKeyValue = getCurrnetBizPlanTabKeyNotPrefix();
			EntryTemplateConfig mainEntryTempCfg = entryTemplateConfig.get(mainEntityName);

			// Only columns on the currently selected plan tab are considered. With no tab value
			// the list is empty, so no main row values are copied.
			List<String> bizPlanColumns = bizEntryTempCfg.getEntryColumns().stream()
					.filter(s -> StringUtils.isNotEmpty(bizPlanTabKeyValue) && bizPlanTabKeyValue.equals(s.getBizPlanTabKey()))
					.map(s -> s.getKey())
					.collect(Collectors.toList());

			Map<String, String> bizrowkeyMaprownumber = bizEntryTempCfg.selectColumnMapDimNum();
			Map<String, String> bizrowkeyMaprownumber2 = new HashMap<>(16);
			for (Map.Entry<String, String> stringStringEntry : bizrowkeyMaprownumber.entrySet()) {
				String key = stringStringEntry.getKey();
				String value = stringStringEntry.getValue();
				if (bizPlanColumns.contains(key)) {
					bizrowkeyMaprownumber2.put(key, value);
				}
			}

			Map<String, String> mainrowkeyMaprownumber = mainEntryTempCfg.selectColumnMapDimNum();

			List<String> mainRowDimNums = mainEntryTempCfg.getRowDimNums();
			List<String> bizRowDimNums = new ArrayList<>(bizrowkeyMaprownumber2.values());
			// Row dimension numbers shared by this tab's columns and the main entry. Each one
			// pairs a detail column with the main column whose value is copied into the new detail
			// row.
			List<String> sameRowNums = bizRowDimNums.stream().filter(s -> mainRowDimNums.contains(s)).collect(Collectors.toList());

			Map<String, String> bizRowKeyMapMainRowkey = new HashMap<>(16);
			for (String sameRowNum : sameRowNums) {
				String mainkey = ApplyTemplateUtils.getMapKeyByValue(mainrowkeyMaprownumber, sameRowNum);
				String bizkey = ApplyTemplateUtils.getMapKeyByValue(bizrowkeyMaprownumber2, sameRowNum);
				if(StringUtils.isNotEmpty(mainkey) && StringUtils.isNotEmpty(bizkey)){
					bizRowKeyMapMainRowkey.put(bizkey, mainkey);
				}
			}
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl(mainEntityName);
			int currentRowIndex = entrygrid.getEntryState().getFocusRow();
			DynamicObject mainRow = null;
			// A focus row of -1 means no main row is selected, and then nothing is copied from it.
			if(currentRowIndex > -1){
				 mainRow = getModel().getEntryRowEntity(mainEntityName, currentRowIndex);
			}
			// New rows are stamped, and the cache updated, only when the page cache holds the
			// combined dimension of the main entry.
			if(StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity row : rowDataEntities) {
					getModel().setValue(combineDimensionKey, busPlanDetailRowInfo, row.getRowIndex());
					// Each new detail row gets a fresh global id as a string. The cache is keyed
					// by this id.
					getModel().setValue(bizDetailKey, String.valueOf(DBServiceHelper.genGlobalLongId()) , row.getRowIndex());
					getModel().setValue(bizPlanTabKey, bizPlanTabKeyValue , row.getRowIndex());
					if(! bizRowKeyMapMainRowkey.isEmpty() && null != mainRow){
						for (Map.Entry<String, String> stringStringEntry : bizRowKeyMapMainRowkey.entrySet()) {
							String bizkey = stringStringEntry.getKey();
							String mainkey = stringStringEntry.getValue();
							getModel().setValue(bizkey, mainRow.get(mainkey), row.getRowIndex());
						}
					}
				}
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
				// The whole detail collection is written to the cache, so rows already cached are
				// written again under their own detail id.
				addBizEntryCacheData(entityName,bizDetailKey, entryEntity);
			}
		} else if(entityName.startsWith("entryentity")) {
			int indexRow = e.getInsertRow();
			// For a new main row, the plan tab is rebuilt before the detail entry is refreshed for
			// the inserted row.
			buildBusPlanTab(getCurrentTemplate(), new ArrayList<>(16),false);
			entryentityRowClickToRefreshBizEntry(indexRow,entityName);
		}
	}

	protected BizEntryCacheData getBizEntryCacheData() {
		// Returns a new deserialized object, or an empty one when the cache is empty. Callers must
		// put it back to keep any changes.
		String bizEntryCacheStr = (String) getView().getPageCache().get("bizEntryCache");
		BizEntryCacheData bizEntryCacheData;
		if (StringUtils.isEmpty(bizEntryCacheStr)) {
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		return bizEntryCacheData;
	}

	/**
	 * 移除 本地缓存 中组合维度匹配的明细行数据
	 * @param bizentryname
	 * @param dimGroupStr
	 * @param combineDimensionKey
	 * @return
	 */
	protected BizEntryCacheData removeBizEntryRowsToCache(String bizentryname, String dimGroupStr ,String combineDimensionKey, Boolean isRemoveByBizTabkey,String tabkey,String tabkeyValue) {
		String bizEntryCacheStr = (String) getView().getPageCache().get("bizEntryCache");
		BizEntryCacheData bizEntryCacheData ;
		if(StringUtils.isEmpty(bizEntryCacheStr)){
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		Map<String, SimpleDynamicObject> bizEntryDynamicObjCol = bizEntryCacheData.getBizEntryDynamicObjCol(bizentryname);
		if(null != bizEntryDynamicObjCol  && !bizEntryDynamicObjCol.isEmpty() && StringUtils.isNotEmpty(dimGroupStr)) {
			bizEntryDynamicObjCol.entrySet().removeIf(entry -> {
				SimpleDynamicObject value = entry.getValue();
				Object dimGroup = value.getValue(combineDimensionKey);
				// Matches only when the stored value equals the group string. A null or non-string
				// value is never removed.
				if (dimGroupStr.equals(dimGroup)) {
					//只移除当前业务包tab上的内容
					if(isRemoveByBizTabkey){
						Object tabkeyv = value.getValue(tabkey);
						if(tabkeyValue.equals(tabkeyv)){
							return true;
						}
						return false;
					}
					return true;
				}
				return false;
			});
		}
		// The cache is written back even when no row was removed.
		getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
		return bizEntryCacheData;
	}

	/**
	 * 添加录入数据到缓存
	 * @param bizEntityName
	 * @param bizdetailkey
	 * @param entrys
	 */
	protected void addBizEntryCacheData(String bizEntityName,String bizdetailkey,  DynamicObjectCollection entrys) {
		String bizEntryCacheStr = (String) getView().getPageCache().get("bizEntryCache");
		BizEntryCacheData bizEntryCacheData ;
		if(StringUtils.isEmpty(bizEntryCacheStr)){
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		for (DynamicObject bizentry : entrys) {
			String detailId = bizentry.getString(bizdetailkey);

			bizEntryCacheData.addBizEntryRowToCache(bizEntityName, detailId,  bizentry);
		}
		getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
	}

	/**
	 * 操作完成后刷新单据及表格
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		Object operateSource = afterDoOperationEventArgs.getSource();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		//提交后刷新
		if(operateSource instanceof Submit && operationResult.isSuccess()){
			afterSubmit();
			getView().invokeOperation("refresh");
			upDataTable();
		} else if(operateSource instanceof UnSubmit && operationResult.isSuccess()){
			//撤销提交后刷新
			upDataTable();
			afterUnSumbit();
		} else if(operateSource instanceof Save  && operationResult.isSuccess()){
			getView().invokeOperation("refresh");
			upDataTable();
		} else if(operateSource instanceof NewEntry) {
			String operateKey = ((NewEntry) operateSource).getOperateKey();
			// For example, "newentry1" becomes "entryentity1". The appended row is the last one,
			// so with 3 rows index 2 is locked.
			String entryKey = operateKey.replace("newentry","entryentity");
			int rowCount = getModel().getEntryRowCount(entryKey);
			lockCellsByRows(entryKey,new int[]{rowCount- 1},false,true);
		}
		// Attachments are reset after every operation, whether it succeeded or not.
		setAttachments();
	}
	/**
	 * 刷新当前主分录表格
	 */
	private void upDataTable() {
		String currentEntityKey = getCurrentEntityKey();
		// With no current entry key the table is left as it is.
		if (currentEntityKey != null && !"".equals(currentEntityKey)) {
			afterMainEntityTabChange(currentEntityKey);
		}

	}

	/**
	 * 增加事件，监听基础资料列字段，用于设置基础资料字段及列头之间的维度关联
	 */
	private void addRelationDimListener() {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		if (entryInfo != null) {
			Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
			entryConfigInfo.values().forEach(entryTemplateConfig -> entryTemplateConfig.getEntryColumns().forEach(column -> {
				if (column.getType() == ColumnEnum.RelationDimension) {
					BasedataEdit basedataEdit = (BasedataEdit) getControl(column.getKey());
					if (basedataEdit != null) {
						basedataEdit.addBeforeF7SelectListener(this);
					}
				}
			}));
		}
	}

	/**
	 * 为维度列及行维度列添加F7过滤监听
	 */
	private void addBaseDataListener() {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		if (entryInfo != null) {
			Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
			entryConfigInfo.values().forEach(entryTemplateConfig -> entryTemplateConfig.getEntryColumns().forEach(column -> {
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RowDimension) {
					BasedataEdit basedataEdit = (BasedataEdit) getControl(column.getKey());
					if (basedataEdit != null) {
						// Each column gets its own listener, which captures that column and its
						// entry config.
						basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
							@Override
							public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
								if (column.getType() == ColumnEnum.Dimension) {
									DimensionColumn dimensionColumn = (DimensionColumn) column;
									beforeFilterDimensionF7(dimensionColumn.getBussinessModelId(), dimensionColumn.getDimensionMemberRanges(), beforeF7SelectEvent);
								} else if (column.getType() == ColumnEnum.RowDimension) {
									RowDimensionColumn rowdimensionColumn = (RowDimensionColumn) column;
									boolean isBusPlanDetail = checkIsBusPlanDetailKey(entryTemplateConfig, beforeF7SelectEvent.getRow(), column);
									beforeFilterRowDimensionF7(rowdimensionColumn.getBussinessModelId(), rowdimensionColumn.getDimensionMemberRanges(), beforeF7SelectEvent, rowdimensionColumn, entryTemplateConfig,isBusPlanDetail);
								}
							}
						});
					}
				}
			}));
		}
	}

	private boolean checkIsBusPlanDetailKey(EntryTemplateConfig entryTemplateConfig, int rowIndex, BaseColumn column){
		// Only columns keyed with "h_" read the row's detail flag. The value is unboxed, so it
		// must be non-null there.
		if(column.getKey().startsWith("h_")){
			return (Boolean) getModel().getValue(entryTemplateConfig.getBusPlanDetailKey(),rowIndex);
		}
		return false;
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		loadBillData();
	}

	protected Long getBizCtrlRangeId() {
		// The id comes from the custom parameter first, then from the scheme's bizrange, and falls
		// back to 0.
		Long id = (Long) getView().getFormShowParameter().getCustomParam("bizCtrlRangeId");
		if (id != null) {
			return id;
		}
		DynamicObject schemeObj = (DynamicObject) getModel().getValue("applyscheme");
		if (schemeObj != null) {
			return schemeObj.getLong("bizrange.id");
		}
		return 0L;
	}

	@Override
	public void afterLoadData(EventObject e) {
		loadBillData();
	}

	protected boolean isAddNewForm() {
		return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}

	private void loadBillData() {
		initBillBaseInfo();
		beforeInitEntityData();
		initEntityData();

        afterInitEntityData();
        // Populating the form sets values, so the changed flag is reset to keep a freshly loaded
        // bill from counting as edited.
        this.getModel().setDataChanged(false);
        this.addCustomBtnToAttachPanel();
	}
	
	private void addCustomBtnToAttachPanel() {
		AttachmentPanel attachmentPanel = this.getAttachmentPanel();
		List<AttachBtnOption> btns = new ArrayList<>(16);
		btns.add(new AttachBtnOption("viewSourceBillBtn",
				new LocaleString(ResManager.loadKDString("来源单据", "BgApplyBillBasePlugin_attachment_01",
						"epm-eb-formplugin", new Object[0]))));
		attachmentPanel.addAttachOperaBtn(btns);
	}

	@Override
	public void attachmentOperaClick(AttachmentOperaClickEvent args) {
		String operaKey = args.getOperaKey();
		if ("viewSourceBillBtn".contentEquals(operaKey)) {
			Map<String, Object> attachmentInfo = args.getAttachmentInfo();
			Object uid = attachmentInfo.get("uid");
			QFilter filter = new QFilter("fnumber", "=", uid);
			DynamicObject attachmenObj = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment",
					"fbilltype, finterid", filter.toArray());
			// No attachment record for this uid means the attachment was uploaded but the bill was
			// not saved.
			if (attachmenObj == null) {
				getView().showTipNotification(ResManager.loadKDString("附件上传后，单据未保存。","BgApplyBillBasePlugin_attachment_02","epm-eb-formplugin",new Object[0]));
				return;
			}
			long finterid = attachmenObj.getLong("finterid");
			// An attachment whose owning bill is this bill has no other source to open.
			if (finterid == IDUtils.toLong(getModel().getValue("id")).longValue()) {
				getView().showTipNotification(ResManager.loadKDString("附件来源于本单据。","BgApplyBillBasePlugin_attachment_03","epm-eb-formplugin",new Object[0]));
				return;
			}
			String fbilltype = attachmenObj.getString("fbilltype");

			if (StringUtils.equals(fbilltype, "eb_bgapplybill")) {
				DynamicObject applyBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_bgapplybill");
				IFormView parentView = this.getView().getParentView();
				ApplyBillType billType = ApplyBillType.getBillTypeByNumber(applyBill.getString("billtype"));
				String billNumber = applyBill.getString("billnumber");
				BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(
						applyBill.getLong("applyscheme.id"), this.getModelId(), billNumber, billType);
				Long orgId = applyBill.getLong("org.id");
				baseShowParameter.setCustomParam("orgId", orgId);
				baseShowParameter.setPkId(finterid);
				baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				baseShowParameter.setStatus(OperationStatus.VIEW);
				// Appending the source bill id gives each source bill its own tab page. Opening
				// the same bill again yields the same page id.
				baseShowParameter.setPageId(getView().getPageId() + finterid);
				baseShowParameter.setParentPageId(parentView.getPageId());
				baseShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(baseShowParameter);
				// The form was shown through the parent view, so the parent's pending actions must
				// be sent to the client.
				getView().sendFormAction(parentView);

			} else if (StringUtils.equals(fbilltype, "eb_centralappbill")) {
				DynamicObject approveBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_centralappbill");
				String billId = approveBill.getString("id");
				Map<String, Object> openParameter = new HashMap<>(16);
				openParameter.put("formId", "eb_centralappbill");
				openParameter.put("pkId", billId);
				FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formShowParameter.setShowTitle(true);
				getView().showForm(formShowParameter);
			}
		}
	}

	protected void reloadEntityData(){
		// Property change handling is switched off while rows are rebuilt. This keeps programmatic
		// setValue calls from being treated as user edits, and it is turned back on only after the
		// reload hook.
		setNeedDealPropchange(false);
		initEntityData();
		afterInitEntityData();
		afterReloadEntityData();
		setNeedDealPropchange(true);
	}

	private void afterReloadEntityData() {
		// The hook receives row indexes built from each entity's current row count after the
		// reload.
		getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey,tempConfig)->{
			int rowCount = this.getModel().getEntryRowCount(entityKey);
			List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
			afterReloadEntityData(entityKey,tempConfig,rowsIndex);
		});
	}

	protected void afterReloadEntityData(String entityKey, EntryTemplateConfig templateConfig, List<Integer> rowsIndex){

	}

	private void setPageEnableEditStatus(BillFieldStatus fieldStatus) {
		Long schemeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("schemeId"));
		// When the scheme is closed, saving, submitting and data initialisation are disabled.
		if (ReportSchemeService.getInstance().isSchemeClose(schemeId)) {
			//方案关闭之后，按钮置灰
			fieldStatus.addDisableKeys(new String[]{"save", "submit", "btn_datainit", "flexpanelap1",
					"showsubtotal", "hidesubtotal"});
		}
	}

	protected void initBillBaseInfo() {
		//初始化单据编号
		initBillNumber();
        //初始化单据ID
		setBillId();
	}

	protected void initEntityData() {

		BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
		LogHelper logHelper = new LogHelper(this.getBillNumber(), log);

		Map<String, List<Object[]>> billDataFromDB = getBillDataFromDB(entryInfoFromFormParam);
		logHelper.addInfoLog("getBillDataFromDB");
		// Row data is logged twice, before and after the OLAP replacement. A key such as
		// "BILL:RowDataNoOlap:entryentity1" is logged only when it is in the form's log signs.
		handleLogRowDatas(billDataFromDB,false);

		replaceMeasureFromOlap(billDataFromDB, entryInfoFromFormParam);
		logHelper.addInfoLog("replaceMeasureFromOlap");

		handleLogRowDatas(billDataFromDB,true);
		//更新字段值
		if (isLoadBizDataFromOlap()) {
			updateCalculateData(entryInfoFromFormParam, billDataFromDB, false);
			logHelper.addInfoLog("updateCalculateDataBiz");
			updateSummaryField(entryInfoFromFormParam, billDataFromDB);
			logHelper.addInfoLog("updateSummaryField");
		}
		updateCalculateData(entryInfoFromFormParam, billDataFromDB, true);
		logHelper.addInfoLog("updateCalculateDatamain");

		fillEntryData(billDataFromDB);
		logHelper.addInfoLog("fillEntryData");
		this.showSubtotal();
		cacheInitEntityData(billDataFromDB);
		logHelper.addInfoLog("cacheInitEntityData");
		this.getBillType();

	}

	private void handleLogRowDatas(Map<String, List<Object[]>> billDataFromDB,boolean hasOlap) {
		Set<String> logSigns = getLogSignsFromForm();
		String billNumber = getBillNumber();
		String sign = hasOlap ?"RowDataHasOlap:":"RowDataNoOlap:";
		billDataFromDB.forEach((entryKey,rowsData)->{
			String eachSign = billNumber+":"+sign+entryKey;
			if(logSigns.contains(eachSign)){
				CommonServiceHelper.handleLog(log,eachSign,SerializationUtils.toJsonString(rowsData));
			}
		});
	}

	protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {
	}

	protected void dealEntryData(Map<String, List<Object[]>> billDataFromDB) {
		Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			String entityName = entry.getKey();
			EntryTemplateConfig entryConfig = entry.getValue();
			// Every configured entity is cleared first. An entity with no rows in billDataFromDB
			// ends up empty.
			getModel().deleteEntryData(entityName);
			List<Object[]> billRowData = billDataFromDB.get(entityName);
			if (billRowData == null) {
				continue;
			}
			// Columns ending in "_text" and subtotal status columns are not copied from the row
			// data.
			List<BaseColumn> main_collect = entryConfig.getEntryColumns().stream().filter(ee ->
					(!ee.getKey().endsWith("_text") &&
							!ee.getKey().startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS)))
					.collect(Collectors.toList());
			Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
			// This is an exact reciprocal of the unit. A unit of 10000 gives 0.0001. A unit whose
			// reciprocal does not terminate, such as 3, or a zero unit throws ArithmeticException.
			BigDecimal unitData = BigDecimal.ONE.divide(getUnitData(entryConfig.getUnit()));
			for (Object[] billRowDatum : billRowData) {
				// The "notaddbizrow" flag is in the page cache only while createNewEntryRow runs.
				// It is removed straight after, so it covers just this row creation and not later
				// ones.
				getView().getPageCache().put("notaddbizrow", "1");
				int newEntryRowIndex = getModel().createNewEntryRow(entityName);
				getView().getPageCache().remove("notaddbizrow");
				main_collect.forEach(column -> {
					// Every kept column key must be in columnIndex. Otherwise unboxing a null
					// index throws NullPointerException.
					Object val = billRowDatum[columnIndexes.get(column.getKey())];
					if (entryConfig.getCurrencyColumnKeys().contains(column.getKey())) {
						// Business planning entities keep stored amounts unscaled. Only main
						// entries are converted by the display unit.
						if (!entityName.startsWith("bizentryentity")) {
							val = changeValByUnit(val, unitData);
						}
						// Currency columns must hold BigDecimal values, or this cast fails.
						val = checkNumSize((BigDecimal) val, column.getTitle());
					}
					getModel().setValue(column.getKey(), val, newEntryRowIndex);
				});

				DynamicObject entryRowEntity = getModel().getEntryRowEntity(entityName, newEntryRowIndex);
				// The new row keeps the stored entry id from the "fentryid" column instead of a
				// generated one.
				entryRowEntity.set("id", billRowDatum[columnIndexes.get("fentryid")]);
			}

			DynamicObjectCollection entity = getModel().getEntryEntity(entityName);
			// Business planning rows are moved into the cache and the grid is cleared again. Only
			// main entries are pushed to the view.
			if (entityName.startsWith("bizentryentity")) {
				String bizDetailKey = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName).getBizDetailKey();
				addBizEntryCacheData(entityName, bizDetailKey, entity);
				//清空entry
				getModel().deleteEntryData(entityName);
			} else {
				getModel().updateEntryCache(entity);
				getView().updateView(entityName);
			}

		}
	}


	protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
	}


	protected void beforeInitEntityData() {
		//单据默认单位-初始化
		initEntityUnit();
		BgApplyENtryInfo bgApplyENtryInfo = this.getEntryInfoFromFormParam();
		initMultiDimRelationData(bgApplyENtryInfo);

		cacheColumnMapDimNum(bgApplyENtryInfo);
		addColumnRefListener(bgApplyENtryInfo);
		initColumnMapEntry(bgApplyENtryInfo);
	}

	protected void setNewBillBaseInfo() {
		Long schemeId = getSchemeId();
		getModel().setValue("applyscheme", schemeId);
		Long adminOrgId = getBgOrgId();
		getModel().setValue("org", adminOrgId);
		Long modelId = getModelId();
		getModel().setValue("model", modelId);
		// These custom params must be Long when present, or the casts fail. Absent params set the
		// fields to null.
		Long yearId = (Long) getView().getFormShowParameter().getCustomParam("yearId");
		Long versionId = (Long) getView().getFormShowParameter().getCustomParam("versionId");
		Long dataTypeId = (Long) getView().getFormShowParameter().getCustomParam("dataTypeId");
		Long collectOrg =  (Long) getView().getFormShowParameter().getCustomParam("collectOrgId");
		getModel().setValue("year", yearId);
		getModel().setValue("version", versionId);
		getModel().setValue("collectorg", collectOrg);
		getModel().setValue("datatype", dataTypeId);
		getModel().setValue("billtype", getBillType());
		// A new bill is always proposed by the current user and dated now.
		getModel().setValue("proposer", RequestContext.get().getUserId());
		getModel().setValue("applydate", TimeServiceHelper.now());
	}

	protected void afterInitEntityData() {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		updateFormStatus();
		setAttachments();
		buildBusPlanTab(getCurrentTemplate(),new ArrayList<>(16),false);
		setDefaultValue();
		String billType = this.getBillType();
		// The examine buttons stay visible only for these four bill types.
		List<String> checkBillTypes = Arrays.asList(ApplyBillType.APPLYAUDIT.getNumber(), ApplyBillType.COLLECYAUDIT.getNumber(), ApplyBillType.APPLY.getNumber(), ApplyBillType.COLLECY.getNumber());
		if (!checkBillTypes.contains(billType)) {
			getView().setVisible(false, "btn_examinecheck", "btn_examine_report");
		}
	}

	private void setDefaultValue() {
		// This resets the change record to an empty JSON object on every bind.
		HashMap<String, String> changeDataList = new HashMap<>(16);
		this.getPageCache().put("changeDataList", SerializationUtils.toJsonString(changeDataList));
	}

	/**
	 * 设置附件管理面板隐藏按钮
	 */
	private void setAttachPanelBtnVisible(List<Map<String, Object>> attaches) {
		// Users with the model in their managed list keep all attachment buttons. Other users get
		// reduced visibility on attachments owned by other bills.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());

		if (!modelManage) {
			for (Map<String, Object> attachment : attaches) {
				Long billId = this.getBillId();
				Object billPkId = attachment.get("billPkId");
				//如果不是本单据的附件，则隐藏操作按钮
				if (!billId.equals(IDUtils.toLong(billPkId))) {
					attachment.put("visible", "11000");
				}
			}
			ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
			cvp.setFieldProperty("dmp_attachmentpanelap", "v", attaches);
		}
	}

	private void checkNotCreator(BillFieldStatus fieldStatus) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object customParam = formShowParameter.getCustomParam("NOT_CREATOR");
		if (customParam != null) {
			fieldStatus.addHideKeys("unsubmit");
			String billstatus = (String) this.getValue("billstatus", null);
			// The read-only notice appears only for status A or C. The unsubmit button is hidden
			// for any non-creator.
			if (billstatus != null && (billstatus.equals("A") || billstatus.equals("C"))) {
				this.getView().showTipNotification(ResManager.loadKDString("非单据创建者，当前单据以查看方式打开。","BgApplyBillBasePlugin_1","epm-eb-formplugin",new Object[0]));

			}
		}
	}

	private void initMultiDimRelationData(BgApplyENtryInfo bgApplyENtryInfo) {
		BillAllMultiRelationDomain multiDimRelationList = multiDimRelationService.getMultiDimRelationList(bgApplyENtryInfo, this.getModelId());
		setMultiDimRelationList(multiDimRelationList);
	}

	/**
	 * 锁定业务规划合计列
	 */
	protected void lockBizSumColumn() {
		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		IDataModel dataModel = getModel();
		IFormView formView = getView();
		//1.轮询业务规划实体
		for (Map.Entry<String, EntryTemplateConfig> tempConfig : bgApplyENtryInfo.getEntryTemplateConfig().entrySet()) {
			Map<String, String> bizSumColumns = tempConfig.getValue().getBizSumColumns();

			// Main entries, and business entries without sum columns, have nothing to lock.
			if (tempConfig.getKey().startsWith("entryentity") || bizSumColumns == null || bizSumColumns.isEmpty())
				continue;

			// This maps a business key to its main entry, so "bizentryentity1" becomes
			// "entryentity1". The main entry must have a config, or get() returns null.
			String entityKey = tempConfig.getKey().replace("bizentryentity", "entryentity");
			String[] lockKeys = bizSumColumns.values().toArray(new String[0]);
			int entityCount = dataModel.getEntryRowCount(entityKey);
			String busPlanKey =
					bgApplyENtryInfo.getEntryTemplateConfig().get(entityKey).getBusPlanDetailKey();
			for (int i = 0; i < entityCount; i++) {

				Object value = dataModel.getValue(busPlanKey, i);
				// The business planning detail value must be a non-null Boolean. Sum columns are
				// locked only on rows where it is true.
				if ((boolean) value && lockKeys.length > 0)
					formView.setEnable(false, i, lockKeys);
			}
		}
	}

	private void initEntityUnit() {
		Map<String, String> entityUnitSet = new HashMap<>(16);
		Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

		for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
			if (this.isMainEntry(templateConfigEntry.getKey())) {
				String unit = templateConfigEntry.getValue().getUnit();
				entityUnitSet.put(templateConfigEntry.getKey(), unit);
			}
		}
		//设置金额单位，取第一个分录的值
		String firstEntityKey = "entryentity1";
		getModel().setValue("moneyunit", entityUnitSet.get(firstEntityKey));
		getOrCacheEntityUnitSet(entityUnitSet);
	}


	/**
	 * 设置页面字段默认可见性
	 */
	private void setFieldDefaultVisible(BillFieldStatus fieldStatus) {
		//默认隐藏业务规划实体，显示主分录对应的业务规划
		fieldStatus.addHideKeys(ApplyBillConstant.entry_bizentryentity);

		Tab tabap = (Tab) this.getView().getControl("tabap");
		String currentTab = tabap.getCurrentTab();
        // The first 14 characters of the current tab key are dropped and the rest is appended to
        // "bizentryentity", which is itself 14 characters long. A tab key shorter than 14
        // characters throws StringIndexOutOfBoundsException.
        fieldStatus.addShowKeys("bizentryentity" + currentTab.substring(14));

		Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
		boolean hasBizEntity = false;
		Map<String, Boolean> hasBizplanMap = new HashMap<>(16);
		for (Map.Entry<String, EntryTemplateConfig> entryCfg : entryTemplateConfig.entrySet()) {
			boolean showBizPlanColumn = this.needShowBizPlanColumn(entryTemplateConfig, entryCfg.getKey());
			List<BaseColumn> collect = entryCfg.getValue().getEntryColumns();
			for (BaseColumn basecolumn : collect) {
				//隐藏业务规划明细列
				if (!showBizPlanColumn) {
					if (basecolumn.getKey().equals(entryCfg.getValue().getBusPlanDetailKey())) {
						fieldStatus.addHideKeys(basecolumn.getKey());
					}
				}
			}
			if (showBizPlanColumn) {
				hasBizEntity = true;
			}
			if (entryCfg.getKey().startsWith("entryentity")) {
				// hasBizEntity is not reset per entry. The stored flag is true if this entry or
				// any entry visited earlier shows business planning, and HashMap iteration order
				// decides which entries came earlier.
				hasBizplanMap.put(entryCfg.getKey(), hasBizEntity);
			}

		}
		this.setHasBizPlan(hasBizplanMap);
		if (!hasBizEntity) {
			fieldStatus.addHideKeys("advconap");
		}
		//隐藏页面字段
		fieldStatus.addHideKeys("viewrejectlogpanel");
		fieldStatus.addHideKeys("sourcebill");

	}

	/**
	 * 判断实体下是否需要显示业务规划明细列
	 *
	 * @param currentEntityKey    当前实体key
	 */
	private boolean needShowBizPlanColumn(Map<String, EntryTemplateConfig> entryTemplateConfig, String currentEntityKey) {

		boolean result = false;

		// Business entities never show the detail column themselves.
		if (currentEntityKey.startsWith("bizentryentity"))
			return result;
		// 如果这些单据类型有选择业务规划即显示
		String bizEntityKey = "bizentryentity" + currentEntityKey.replace("entryentity", "");
		String billType = this.getBillType();
		if (ApplyBillType.APPLY.getNumber().equals(billType) ||
				ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.APPLYREJECT.getNumber().equals(billType) || ApplyBillType.OLDAPPLY.getNumber().equals(billType) || ApplyBillType.OLDAPPLYAUDIT.getNumber().equals(billType)) {

			// For these bill types a matching business entity config must exist, or this throws
			// NullPointerException.
			EntryTemplateConfig bizEntityConfig = entryTemplateConfig.get(bizEntityKey);
			result = bizEntityConfig.getBizSumColumns() != null && !bizEntityConfig.getBizSumColumns().isEmpty();
		}

		// 隐藏业务规划实体
		if (!result) {
			this.getView().setVisible(false, bizEntityKey);
		}
		return result;
	}

	private void setAdvconapVisible(boolean visible) {
		this.getView().setVisible(visible, "advconap");
		this.getView().setVisible(visible, "tabapbusplan");
	}

	private void setVisibleForBizEntry(int showBizTab) {
		// This covers bizentryentity1 to bizentryentity10. Any other showBizTab hides all ten.
		for (int i = 1; i < 11; i++) {
			if (i == showBizTab) {
				this.getView().setVisible(true, "bizentryentity" + i);
			} else {
				this.getView().setVisible(false, "bizentryentity" + i);
			}
		}
	}

	protected void initBillNumber(){
		String billNumber = (String)this.getView().getFormShowParameter().getCustomParam("billnumber");
		// The bill number is only set when the caller passes one.
		if(billNumber != null){
			this.getModel().setValue("billnumber",billNumber);
		}
	}

    /**
     * Every step only adds keys to one BillFieldStatus. Nothing touches the view until
     * handleFieldUpdate, so the set-up steps can run in any order without one overwriting
     * another's view changes.
     */
    private void updateFormStatus() {

        BillFieldStatus fieldStatus = new BillFieldStatus();
        LogHelper logHelper = new LogHelper(getBillNumber(), log);

        setEntryEntityStatus(fieldStatus);
        setFieldDefaultVisible(fieldStatus);
        logHelper.addInfoLog("setFieldDefaultVisible");

        setFieldStatus(fieldStatus);
        logHelper.addInfoLog("setFieldStatus");

        setColumnStatus(fieldStatus);
        logHelper.addInfoLog("setColumnStatus");

        setButtonStatus(fieldStatus);
        logHelper.addInfoLog("setButtonStatus");

        setCellsStatus(fieldStatus);
        logHelper.addInfoLog("setCellsStatus");

        setRowStatus(fieldStatus);
        logHelper.addInfoLog("setRowStatus");

        setOtherControlStatus(fieldStatus);
        logHelper.addInfoLog("setOtherControlStatus");

        checkNotCreator(fieldStatus);
        logHelper.addInfoLog("checkNotCreator");

        // This runs after every other collector so the lock can override what they set. It does
        // nothing in this class.
        setMutexLock(fieldStatus);

        // apply all collected visibility/enable states to the view at once
        handleFieldUpdate(fieldStatus);
        logHelper.addInfoLog("handleFieldUpdate");

        // The cached copy is written after the view update, so it holds every key collected by all
        // the steps above, including the mutex lock step.
        getPageCache().put("fieldStatus", SerializationUtils.toJsonString(fieldStatus));

    }

    /**
     * Subclass hook for the mutex lock state. It does nothing in this class.
     */
    protected void setMutexLock(BillFieldStatus fieldStatus) {

    }

    /**
     * Hide is applied before show and disable before enable, so a key present in both sets of a
     * pair ends up visible or enabled. Empty sets are skipped, so no call is made with an empty
     * key array.
     */
    protected void handleFieldUpdate(BillFieldStatus fieldStatus) {
        IFormView formView = this.getView();

        if (!fieldStatus.getHideKeys().isEmpty()) {
            formView.setVisible(false, fieldStatus.getHideKeys().toArray(new String[fieldStatus.getHideKeys().size()]));
        }

        if (!fieldStatus.getShowKeys().isEmpty()) {
            formView.setVisible(true, fieldStatus.getShowKeys().toArray(new String[fieldStatus.getShowKeys().size()]));

        }

        if (!fieldStatus.getDisableKeys().isEmpty()) {
            formView.setEnable(false, fieldStatus.getDisableKeys().toArray(new String[fieldStatus.getDisableKeys().size()]));

        }

        if (!fieldStatus.getEnableKeys().isEmpty()) {
            formView.setEnable(true, fieldStatus.getEnableKeys().toArray(new String[fieldStatus.getEnableKeys().size()]));

        }

        if (!fieldStatus.getColumnDisableKeys().isEmpty()) {
            // row index -1 disables the whole column
            formView.setEnable(false, -1, fieldStatus.getColumnDisableKeys().toArray(new String[fieldStatus.getColumnDisableKeys().size()]));
        }

        if (!fieldStatus.getDisableRowIndex().isEmpty()) {

            // Rows are locked per entry grid. A key with no matching grid control is skipped, and
            // an empty index list locks nothing but is still logged.
            fieldStatus.getDisableRowIndex().forEach((entryKey, rowIndexs) -> {
                if (!rowIndexs.isEmpty()) {
                    int[] indexs = CommonServiceHelper.changeIntArrays(rowIndexs);
                    EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
                    if (entryGrid != null) {
                        entryGrid.setRowLock(true, indexs);
                    }
                }

                log.info("indexs:" + rowIndexs);
            });

        }

    }

    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{
                "splitdata1",
                "splitdata2",
                "splitdata3",
                "splitdata14",
                "budgetorg",
                "remark", "splitorg",
                "srcbillnumber", "approvelevel",
                "rejectadjtime","rejectadjuser"
        });

    }

    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {

        setCtrlStatusByBillStatus(fieldStatus);
        this.initSetRowRejectTxt();
        this.setPageEnableEditStatus(fieldStatus);

        setCtrlStatusByFormStatus(fieldStatus);
 
    }

    /**
     * The save-entity buttons are hidden in every mode. View mode adds the other hidden and
     * disabled keys below.
     */
    protected void setCtrlStatusByFormStatus(BillFieldStatus fieldStatus){
    	fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
    	
    	if (isView()) {
            // view mode: lock panels and entries, hide editing buttons
            fieldStatus.addDisableKeys(new String[]{"flexpanelap", "attachmentpanelap"});
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
            fieldStatus.addHideKeys(new String[]{"save", "submit", "unsubmit", "export", "btn_viewappbill"});

            fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);

            fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
            fieldStatus.addHideKeys(new String[]{"newbizentry", "deletebizentry","btn_bizimport"});
            
        }
    }

    /**
     * Subclass hook for bill-status-based control state. It is empty here.
     */
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {
    }

    protected void setEntryEntityStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(ApplyBillConstant.tab_tabentryentity);

        CentralAppShowInfo centralAppShowInfo = this.getCentralAppShowInfo();
        // With no central approval info, all main entries are shown.
        if (centralAppShowInfo == null) {
            this.defaultShowEntry(fieldStatus);
            return;
        }
        String billType = getBillType();
        log.info("BgApplyBillBasePlugin:billtype:+" + billType + "\u663e\u793a\u9875\u7b7e\uff1a " + SerializationUtils.toJsonString(centralAppShowInfo));
        // Only the two audit bill types filter tabs by approval config. Every other type, and the
        // main bill, shows all main entries.
        if (!ApplyBillType.APPLYAUDIT.getNumber().equals(billType) && !ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)) {
            this.defaultShowEntry(fieldStatus);
            return;
        }
        if (centralAppShowInfo.isMainBill()) {
            this.defaultShowEntry(fieldStatus);
            log.info("BgApplyBillBasePlugin:\u4e3b\u5355\u8fdb\u5165");
            return;
        }
        List<ApproveBillConfig> approveBillConfigs = centralAppShowInfo.getApproveBillConfigs();

        Map<String, EntryTemplateConfig> stringEntryTemplateConfigMap = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

        // sub bill: show only the main entries whose template is part of the approval configs
        for (Map.Entry<String, EntryTemplateConfig> stringEntryTemplateConfigEntry : stringEntryTemplateConfigMap.entrySet()) {
            String entryKey = stringEntryTemplateConfigEntry.getKey();
            EntryTemplateConfig value = stringEntryTemplateConfigEntry.getValue();
            // An entry matches when any approval config has the same template id. Its tab key is
            // "tab" plus the entry key, so entry "entryentity1" shows tab "tabentryentity1".
            // Entries that don't match keep the hidden state set at the start of this method.
            List<ApproveBillConfig> finds = approveBillConfigs.stream().filter(s -> s.getTemplateId().equals(value.getTemplateID())).collect(Collectors.toList());
            if (finds != null && !finds.isEmpty()) {
                if (this.isMainEntry(entryKey)) {
                    log.info("BgApplyBillBasePlugin:defaultShowEntry:\u5b50\u5355\u663e\u793a\u9875\u7b7etab" + entryKey);
                    fieldStatus.addShowKeys(new String[]{"tab" + entryKey});
                }
            }
        }
    }

    private void defaultShowEntry(BillFieldStatus fieldStatus) {
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().forEach(entryKey -> {
            if (isMainEntry(entryKey)) {
                log.info("BgApplyBillBasePlugin:defaultShowEntry:\u663e\u793a\u9875\u7b7etab" + entryKey);
                fieldStatus.addShowKeys(new String[]{"tab" + entryKey});
                if (!this.isHasEntityData(entryKey)) {
                    fieldStatus.addHideKeys(new String[]{"tab" + entryKey});
                }
            }
        });
    }

    /**
     * Only APPLYAUDIT bills check the entry for rows. For any other bill type the entry counts as
     * having data, so its tab is never added to the hide set here.
     */
    private boolean isHasEntityData(String entryKey) {
        if (!this.getBillType().equals(ApplyBillType.APPLYAUDIT.getNumber())) {
            return true;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        if (entryEntity.size() > 0) {
            return true;
        }
        return false;
    }

    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{
                            "btn_datainit", "savesplit", "btn_c_view", "statistics",
                            "newbizentry", "deletebizentry","btn_bizimport", "showsubtotal", "hidesubtotal" });

        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment);

        setRejectItemHide(fieldStatus);
        setImportButtonHide(fieldStatus);
        setRejectDisable(fieldStatus);
        setMemberShowInfoBtnStatus(fieldStatus);
        setWorkFlowBtnShow(fieldStatus);
    }

    private void setWorkFlowBtnShow(BillFieldStatus fieldStatus) {

        if (isFromApproveList()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            String entityId = parentView.getEntityId();
            IFormView grandparentView = parentView.getParentView();
            if (grandparentView == null){
                return;
            }
            String grandparentViewEntityId = grandparentView.getEntityId();
            // the workflow approval page may be the parent or the grandparent view
            if ("wf_approvalpage_bac".equals(entityId)) {
                this.setBtnStatus(parentView);
            }
            if ("wf_approvalpage_bac".equals(grandparentViewEntityId)) {
                this.setBtnStatus(grandparentView);
            }

            // Workflow transfer buttons are shown only when the parent or grandparent is the
            // approval page.
            if (!"wf_approvalpage_bac".equals(entityId) && !"wf_approvalpage_bac".equals(grandparentViewEntityId)) {
                fieldStatus.addHideKeys(new String[]{"btn_circulation", "btn_transfer", "btn_coordinate", "btn_allowaddsign"});
            }
        } else {
            fieldStatus.addHideKeys(new String[]{"btn_circulation", "btn_transfer", "btn_coordinate", "btn_allowaddsign"});
            String billType = this.getBillType();
            if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)) {
                // Save is hidden while the central approval bill with this id is in the auditing
                // status.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_centralappbill", "billstatus", new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
                if (AppBillStatusEnum.AUDITING.getNumber().equals(dynamicObject.get("billstatus")) ) {
                    fieldStatus.addHideKeys(new String[]{"save"});
                }
            }
        }
    }

    /**
     * This sets visibility on this view directly rather than through fieldStatus, so it takes
     * effect at once. The "control" custom param is a JSON string. When it is absent the map stays
     * empty and the circulation button is hidden.
     */
    protected void setBtnStatus(IFormView view) {

        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Map<String, Object> control = new HashMap<>(16);
        if (customParams.get("control") != null) {
            control = SerializationUtils.fromJsonString((String) customParams.get("control"), Map.class);
        }
        // A missing cache value parses as false, so the coordinate button is hidden unless the
        // approval page stored "true".
        Boolean btncoordinate = Boolean.parseBoolean(view.getPageCache().get("btncoordinate"));
        this.getView().setVisible(btncoordinate, new String[]{"btn_coordinate"});
        Object circulate = control.get("circulate");
        Boolean isCirculate = circulate != null && Boolean.parseBoolean((String) circulate);
        this.getView().setVisible(isCirculate, new String[]{"btn_circulation"});
        hideToolBarItems(view);
    }

    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{"changemembershow0", "changemembershow1", "changemembershow2"});
    }

    /**
     * Viewing the reject log is enabled only when at least one reject log exists for this bill
     * number.
     */
    private void setRejectDisable(BillFieldStatus fieldStatus) {
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber());
        if (CollectionUtils.isEmpty(rejectLogs)) {
            fieldStatus.addDisableKeys(new String[]{"viewrejectlog"});
        } else {
            fieldStatus.addEnableKeys(new String[]{"viewrejectlog"});
        }
    }

    /**
     * Only the VIEW operation status counts as view mode. Edit and add do not.
     */
    private boolean isView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return status == OperationStatus.VIEW;
    }

    /**
     * Billstatus "C" is treated as submitted. A null value is not.
     */
    protected boolean isSubmited() {
        String billstatus = (String) this.getValue("billstatus", null);
        return "C".equals(billstatus);
    }

    private void setImportButtonHide(BillFieldStatus fieldStatus) {
        if (!isApplyBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        }
    }

    /**
     * The view-reject button is always hidden. Reject-row buttons stay visible only on apply-audit
     * and collect-audit bills.
     */
    private void setRejectItemHide(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{"btn_viewreject"});
        if (!this.isApplyAuditBill() && !isCollectAuditBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_rejectrow);
        }
    }

    protected void setCellsStatus(BillFieldStatus fieldStatus) {

        this.lockEntryCells();
    }

    /**
     * Subclass hook for row locking through the disable-row index. It is empty here.
     */
    protected void setRowStatus(BillFieldStatus fieldStatus) {

    }

    /**
     * This builds a map from each monitored column key to the columns it updates, and caches both
     * the map and its key list.
     */
    private void addColumnRefListener(BgApplyENtryInfo bgApplyENtryInfo) {

        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();

        Map<String, List<BaseColumn>> entryconfiginfo = new HashMap<>(16);
        Map<String, List<String>> rowDimonMap = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            entryconfiginfo.put(entry.getKey(), entry.getValue().getEntryColumns());

            entry.getValue().getRowDimisionAutoUpdateColumnKeys().keySet();
            Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entry.getValue().getRowDimisionAutoUpdateColumnKeys();

            // keys joined by "|" map the same columns to each of their parts
            for (Map.Entry<String, List<String>> stringListEntry : rowDimisionAutoUpdateColumnKeys.entrySet()) {
                String key = stringListEntry.getKey();
                List<String> value = stringListEntry.getValue();
                if (key.contains("|")) {
                    String[] split = key.split("\\|");
                    for (String s1 : split) {
                        List<String> strings1 = rowDimonMap.computeIfAbsent(s1, x -> new ArrayList<>(16));
                        strings1.addAll(value);
                    }
                } else {
                    List<String> strings1 = rowDimonMap.computeIfAbsent(key, x -> new ArrayList<>(16));
                    strings1.addAll(value);
                }
            }
        }

        Map<String, List<String>> updateColumnKeyMap = this.getNeedUpdatedColumnKeys(entryconfiginfo);
        List<Map<String, List<String>>> allmaps = new ArrayList<>(16);
        allmaps.add(updateColumnKeyMap);
        allmaps.add(rowDimonMap);
        // When both maps hold the same key their lists are concatenated. The list taken from the
        // first map is extended in place.
        updateColumnKeyMap = allmaps.stream().flatMap(m -> m.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
            a.addAll(b);
            return a;
        }));

        Iterator<String> iterator = updateColumnKeyMap.keySet().iterator();
        List<String> monitorColumnKeyList = new ArrayList<>(16);

        while (iterator.hasNext()) {
            String key = iterator.next();
            monitorColumnKeyList.add(key);
        }
        // cache the monitored columns and the columns they update
        getPageCache().put("monitorColumnKeyList", SerializationUtils.toJsonString(monitorColumnKeyList));
        getPageCache().put("updateColumnKeyMap", SerializationUtils.toJsonString(updateColumnKeyMap));
    }

    /**
     * A rejected row has every main column disabled. Any other row only re-enables the first
     * column whose key starts with the reject status prefix, and leaves the rest as they are.
     */
    protected void lockRejectRow(List<BaseColumn> mainColumn, int rowNum, String rejectStatusTxt) {
        List<String> keys = mainColumn.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        if (RejectStatusEnum.reject.getDesc().equals(rejectStatusTxt)) {
            getView().setEnable(Boolean.FALSE, rowNum, keys.toArray(new String[keys.size()]));
        } else {
            Optional<String> opt = keys.stream().filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            opt.ifPresent(colKey -> getView().setEnable(Boolean.TRUE, rowNum, new String[]{colKey}));
        }
    }

    /**
     * Fixed row layout: index 0 is the row id, 1 the bill type, 2 the bill number and 3 the data
     * type.
     */
    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType, String billNumber, String dataType) {
        rowVal[0] = rowId;

        rowVal[1] = billType;

        rowVal[2] = billNumber;

        rowVal[3] = dataType;

    }

    /**
     * Indexes 6 and 7, modifier and modify time, are always overwritten. Indexes 4 and 5, creator
     * and create time, are filled only when still null, so existing values survive an update.
     */
    protected void updateModifInfo(List<Object[]> rows, Long userId, Timestamp now) {
        rows.forEach(row -> {
            row[6] = userId;
            row[7] = now;

            if (row[4] == null) {
                row[4] = userId;
            }

            if (row[5] == null) {
                row[5] = now;
            }


        });
    }

    /**
     * Defaults fill only null values, and only for columns found in columnIndex. The fixed slots 0
     * to 3 are written last, so they replace any default that landed at those indexes.
     */
    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType, String billNumber, String dataType, List<BaseColumn> mainColumn, Map<String, Integer> columnIndex) {
        Object val;
        for (BaseColumn column : mainColumn) {
            if (columnIndex.containsKey(column.getKey())) {
                int index = columnIndex.get(column.getKey());

                val = rowVal[index];
                if (val == null) {
                    val = this.setDefaultData(val, column);

                    rowVal[index] = val;
                }
            }
        }
        setDefaultColumnVal(rowVal, rowId, billType, billNumber, dataType);
    }

    /**
     * Subclass hook for filling reject text on rows before edit state is set.
     */
    protected void initSetRowRejectTxt() {

    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    /**
     * The model id comes from the "model" field first, then from the "modelId" custom param. If
     * both are missing, a business exception is thrown.
     */
    @Override
    public Long getModelId() {
        Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            if (modelId == null) {
                throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u4f53\u7cfb\u4fe1\u606f\u5931\u8d25\u3002", "BgApplyBillPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        return modelId;
    }

    /**
     * When opened from a workflow page, the parent's panel is hidden and the change is pushed to
     * the parent view. Every entry from the merged config is registered as a custom control and
     * bound to this plugin's data listener.
     */
    @Override
    public void initialize() {
        super.initialize();
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && this.isFromApproveList()){

            parentView.setVisible(false,new String[] {"flexpanelap6"});
            getView().sendFormAction(parentView);

        }

        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();

        for (String entrynumber : entryconfiginfo.keySet()) {
            getView().addCustomControls(new String[]{entrynumber});
            EntryGrid grid = (EntryGrid) getView().getControl(entrynumber);
            grid.addDataBindListener(this);
        }
    }

    /**
     * The bill counts as opened from approval when the parent's or grandparent's entity id starts
     * with "wf". Without a parent this is always false.
     */
    protected boolean isFromApproveList() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return false;
        }
        // workflow pages have entity ids starting with "wf"
        String entityId = parentView.getEntityId();

        IFormView grandparentView = parentView.getParentView();
        if (grandparentView == null){
            return entityId.startsWith("wf");
        }
        String grandparentViewEntityId = grandparentView.getEntityId();
        return grandparentViewEntityId.startsWith("wf") || entityId.startsWith("wf");

    }

    /**
     * 判断是否委托任务
     */
    protected boolean isDelegateTask() {
        boolean isDelegateTask = false;
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return false;
        }
        IFormView grandparentView = parentView.getParentView();
        if (null == grandparentView) {
            return false;
        }
        // A cached "isDelegateTask" flag on the grandparent view wins. Only without it is the task
        // id checked against the current user. The result is not cached back.
        String t = grandparentView.getPageCache().get("isDelegateTask");
        if (WfUtils.isEmpty(t)) {
            String taskId = grandparentView.getPageCache().get("taskid");
            // taskid must be numeric here, or Long.valueOf throws.
            if (!WfUtils.isEmpty(taskId) && TaskDelegateUtil
                    .isDelegateTask(Long.valueOf(taskId), Long.valueOf(RequestContext.get().getUserId()))) {
                isDelegateTask = true;
            }
        } else {
            isDelegateTask = Boolean.parseBoolean(t);
        }
        return isDelegateTask;
    }

    private void hideToolBarItems(IFormView view) {
        // 如果是委托任务，不允许加签
        Boolean onlyView = Boolean.valueOf(view.getPageCache().get("onlyView"));
        boolean isManualSuspend = false;
        String suspensionState = view.getPageCache().get("SUSPENSIONSTATE");
        if (WfUtils.isNotEmpty(suspensionState)) {
            // Any non-empty suspension state other than active counts as a manual suspension.
            isManualSuspend = !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState);
        }
        if (onlyView || isManualSuspend || isDelegateTask()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_allowaddsign"});
        } else {
            Boolean isAllowAddSign = Boolean.valueOf(view.getPageCache().get("allowaddsign"));
            Boolean isTaskCoordinate = Boolean.valueOf(view.getPageCache().get("is_taskcoordinate"));
            if (isAllowAddSign && !isTaskCoordinate) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_allowaddsign"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_allowaddsign"});
            }
        }

        boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(view);
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Map<String, Object> control = new HashMap(16);
        Boolean isCirculate = false;
        // The control parameter is a JSON string. Circulation is shown only when its "circulate"
        // entry is the string "true".
        if (customParams.get("control") != null && StringUtils.isNotBlank(customParams.get("control"))) {
            control = SerializationUtils.fromJsonString(((String) customParams.get("control")), Map.class);
            Object circulate = control.get("circulate");
            isCirculate = circulate != null && Boolean.parseBoolean((String) circulate);
        }

        if (isArchiveDB || !isCirculate) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_circulation"});
        }

        // 转办按钮
        Boolean tasktransferExist = Boolean.parseBoolean(view.getPageCache().get("btntransfer"));
        if (!isArchiveDB && tasktransferExist) {
            Boolean isHelpTask = Boolean.valueOf(view.getPageCache().get("is_taskcoordinate"));
            Boolean viewState = Boolean.parseBoolean(view.getPageCache().get("onlyView"));
            if (!isHelpTask && !viewState) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_transfer"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_transfer"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_transfer"});
        }

        // Archived or suspended tasks always lose circulation, coordination and transfer, whatever
        // was decided above.
        if (isArchiveDB || isManualSuspend(view)) {
            this.getView()
                    .setVisible(Boolean.FALSE, new String[]{"btn_circulation", "btn_coordinate", "btn_transfer"});
        }
    }

    /**
     * 是否手动挂起
     */
    protected boolean isManualSuspend(IFormView view) {
        boolean isManualSuspend = false;
        String suspensionState = view.getPageCache().get("SUSPENSIONSTATE");
        if (WfUtils.isNotEmpty(suspensionState)) {
            isManualSuspend = !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState);
        }
        return isManualSuspend;
    }

    /**
     * 维度成员显示方式切换处理
     */
    protected void dealMemberShowTypeChange() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        String showType = null;
        // Only a query string with exactly one "&ac=" part whose action contains the show-type
        // button key is a show-type switch. Removing that key leaves the enum value, so
        // "btn_changeshowX" gives "X".
        String[] split = queryString.split("&ac=");
        if (isChangeShowType(split)) {
            showType = getInitMemberShowType(split);
        }
        if (showType == null) {
            return;
        }

        showType = showType.replace(getMemberShowTypeNumber(), "");
        MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);

        // The type is cached only when it is known and differs from the current one. An unknown
        // value or the same type changes nothing.
        if (showTypeEnum != null && showTypeEnum != getMemberShowType()) {
            if (isCacheMemberShowType()) {
                getView().getPageCache().put("memberShowType", showType);
            }
            return;
        }
    }

    protected String getInitMemberShowType(String[] split) {
        return split[1];
    }

    protected boolean isChangeShowType(String[] split) {
        return split.length == 2 && split[1].contains(getMemberShowTypeNumber());
    }

    protected String getMemberShowTypeNumber() {
        return "btn_changeshow";
    }

    protected boolean isCacheMemberShowType() {
        return true;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Dynamic properties are registered on a clone so the original entity type passed in
            // is not modified.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 记录字段的变更值
        setDataChangeList(e);
        // 屏蔽程序内部 setValue 触发的处理
        if (!needDealPropchange())
            return;

        // 行维度F7修改时先恢复旧值并弹出确认框
        if (needDealRowPropChange() && dealRowF7SlectColum(e)) {
            setOldPerChangeData(e);
            return;
        }
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        final int rowIndex = changeSet[0].getRowIndex();
        // 处理行维度维度查询控件改变事件
        changeRowDimonPropertyChanged(e);
        // 触发取数或者取附件数据
        dealModifColumnCellChange(e);
        /**自动更新列处理*/
        dealColumnAutoUpdate(e);
        // 更新锁定状态
        updateLock(name, changeSet[0].getNewValue(), rowIndex);
        // 维度组合是否重复验证
        validateDimensionCombIsRepeat(name, changeSet[0].getNewValue(), rowIndex);
        // 将业务模型数据加入缓存
        bizentryChangeDataToCache(changeSet[0]);
        // 业务表行合计列变化事件
        bizSumColumnFieldChange(name, entityname);
        // 填写固定值类型字段 在单元格锁定场景时 需要重新设置
        final boolean isNeedLock = fillFixedValue(entityname, rowIndex);
        // Locking runs after fillFixedValue, which reports whether the row must be relocked once
        // fixed values are filled.
        lockCellsByRows(entityname, new int[]{rowIndex }, false, isNeedLock);
        // 触发子类的自定义处理逻辑
        dealPropertyChanged(e);
        /**
         * 处理百分比回删100*/
        dealperendata(name, changeSet, rowIndex);
    }


    private boolean dealRowF7SlectColum(PropertyChangedArgs Args) {
        String name = Args.getProperty().getName();
        ChangeData[] changeSet = Args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        Object oldValue = changeSet[0].getOldValue();
        // A first-time fill (old value null) never needs confirmation.
        if (oldValue == null) {
            return false;
        }
        boolean isapplybill = false;

        // Only apply and apply-audit bills ask for confirmation. All other bill types return
        // false.
        if (getBillType().equals(ApplyBillType.APPLYAUDIT.getNumber()) || getBillType().equals(ApplyBillType.APPLY.getNumber())) {
            isapplybill = true;
        }
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        if (entityname.startsWith("entryentity") && isapplybill) {
            EntryTemplateConfig templateConfig = entityTemplateConfig.get(entityname);
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
            Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(name) && e instanceof RowDimensionColumn).findFirst();
            if (!first.isPresent()) {
                return false;
            } else {
                DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                // Picking a member with the same number is not a real change. A null new value
                // skips this check, and the loop below decides.
                if (newValue != null) {
                    DynamicObject oldTwValue = (DynamicObject) changeSet[0].getOldValue();
                    if (newValue.getString("number").equals(oldTwValue.getString("number"))) {
                        return false;
                    }
                }

                List<BaseColumn> rowDimCloumn = entryColumns.stream().filter(e -> e instanceof RowDimensionColumn)
                        .collect(Collectors.toList());
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entityname, rowIndex);
                // Confirmation is only needed when every row-dimension column of the row holds a
                // value. A single empty one means there is no row data to lose.
                for (BaseColumn baseColumn : rowDimCloumn) {
                    Object rowEntity = entryRowEntity.get(baseColumn.getKey());
                    if (rowEntity == null) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }



    // 恢复修改前的值，缓存新值并弹出确认框
    private void setOldPerChangeData(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();

        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();

        // Internal handling is switched off around the restore so that writing the old value back
        // does not re-enter propertyChanged as a fresh user edit.
        setNeedDealPropchange(false);
        getModel().setValue(name, oldValue, rowIndex);
        setNeedDealPropchange(true);

        // These three cache entries feed the "dealRowF7SlectColum" confirm callback. A null new
        // value is cached as null, and the PK is stored as a string.
        if (newValue == null) {
            getPageCache().put("dealRowF7Newvalue", null);
        } else {
            getPageCache().put("dealRowF7Newvalue", String.valueOf(newValue.getPkValue()));
        }
        getPageCache().put("dealRowF7Name", name);
        getPageCache().put("dealRowF7RowIndex", String.valueOf(rowIndex));

        getView()
                .showConfirm(ResManager.loadKDString("修改行维会清空行已有数据和子表数据！是否继续修改?",
                        "BgApplyBillBasePlugin_38", "epm-eb-formplugin",
                        new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dealRowF7SlectColum", this));
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent Args) {

        super.beforeFieldPostBack(Args);
        String columnKey = Args.getKey();
        // dealperendata compares against this key so that percentage scaling is applied only to
        // the cell the user actually edited.
        getPageCache().put("focusFieldKey", columnKey);
        // 记录编辑的单元格
        Set<String> fromEditcloKey = new HashSet<>(16);
        // Only h_ and e_ keys are collected. Any other key still reaches the put below with an
        // empty set, which clears earlier entries.
        if (columnKey.startsWith("h_") || columnKey.startsWith("e_")) {
            String fromEditCloumn = this.getPageCache().get("fromEditCloumn");
            if (fromEditCloumn != null) {
                fromEditcloKey = SerializationUtils.fromJsonString(fromEditCloumn, HashSet.class);
            }
            if (columnKey.startsWith("e_")) {
                // For a business entry cell, the summary columns that depend on it are also marked
                // as edited.
                putBizEntityEditCloumn(columnKey, fromEditcloKey);
            }
            fromEditcloKey.add(columnKey);
        }
        this.getPageCache().put("fromEditCloumn", SerializationUtils.toJsonString(fromEditcloKey));
    }

    private void putBizEntityEditCloumn(String columnKey, Set<String> fromEditcloKey) {
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entityTemplateConfig.get(getCurrentBizEntityKey());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(columnKey)).findFirst();

        if (first.isPresent()) {
            BaseColumn column = first.get();
            if (column instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn) column;
                // A detail number column marks every summary column on the same plan tab whose
                // formula mentions it. A summary column marks its own h-column.
                if (!numberColumn.isIssummary()) {
                    String currnetBizPlanTabKey = getCurrnetBizPlanTabKeyNotPrefix();
                    List<BaseColumn> collect = entryColumns.stream()
                            .filter(e -> (e instanceof DimensionDataColumn
                                    || e instanceof NumberColumn)
                                    && e.getBizPlanTabKey().equals(currnetBizPlanTabKey))
                            .collect(Collectors.toList());
                    isEditSumCloumn(columnKey, collect, fromEditcloKey);
                } else {
                    fromEditcloKey.add(numberColumn.getHcolumnkey());
                }
            }
        }
    }

    private void isEditSumCloumn(String columnKey, List<BaseColumn> collect, Set<String> fromEditcloKey) {
        for (BaseColumn baseColumn : collect) {
            if (baseColumn instanceof NumberColumn) {
                NumberColumn numColumn = (NumberColumn) baseColumn;
                String formula = numColumn.getFormula();
                if (formula != null) {
                    if (formula.isEmpty())
                        continue;
                    // The match is a substring test on the formula text.
                    if (formula.contains(columnKey)) {
                        if (numColumn.isIssummary()) {
                            fromEditcloKey.add(numColumn.getHcolumnkey());
                        }
                    }
                }
            }
        }
    }

    private void dealperendata(String name, ChangeData[] changeSet, int rowIndex) {
        String focusFieldKey = getPageCache().get("focusFieldKey");
        if (focusFieldKey == null || (!focusFieldKey.equals(name))) {
            // Changes not made on the focused field, such as internal setValue calls on other
            // fields, are skipped.
            return;
        }
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = null;
        // h_ keys belong to the current entry and e_ keys to the current business entry. Any other
        // key has no percentage handling.
        if (name.startsWith("h_")) {
            templateConfig = entityTemplateConfig.get(getCurrentEntityKey());
        } else if (name.startsWith("e_")) {
            templateConfig = entityTemplateConfig.get(getCurrentBizEntityKey());
        } else {
            return;
        }
        if (templateConfig == null) {
            return;
        }
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(name)).findFirst();
        if (first.isPresent()) {
            BaseColumn column = first.get();
            if (column instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn) column;
                // 如果是百分比格式，百分比小数处理
                boolean ispercentage = numberColumn.isIspercentage();
                checkIsCanChanged(name, changeSet, rowIndex, column, numberColumn.getDecimaldigit(),
                        ispercentage);
            }
            if (column instanceof DimensionDataColumn) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                boolean viewPercentageSign = dimensionDataColumn.isViewPercentageSign();
                checkIsCanChanged(name, changeSet, rowIndex, column, column.getScale(), viewPercentageSign);
            }
        }
    }

    private void checkIsCanChanged(String name, ChangeData[] changeSet, int rowIndex, BaseColumn column,
            Integer decimaldigit, Boolean ispercentage) {
        // 如果是百分比格式，百分比小数处理
        if (!ispercentage || !column.getKey().equals(name)) {
            return;
        }

        // Percentage cells are typed as whole percents and stored as fractions. ROUND_DOWN (mode
        // 1) is applied at the column's decimal digits plus 2.
        BigDecimal num = new BigDecimal("100");
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        if (newValue == null || oldValue == null) {
            // An empty side is always rescaled, and a null new value becomes 0.
            changedata(name, newValue, rowIndex, decimaldigit, changeSet);
        } else {
            // If the new value already equals old/100, this change is the write-back from
            // changedata and is left alone. With 2 digits, typing 50 over an old value of 0.3
            // stores 0.5000. The follow-up event then has old 50 and new 0.5000, 50/100 = 0.5000
            // matches, and nothing more is written.
            BigDecimal bigDecimal = ((BigDecimal) oldValue).divide(num).setScale(decimaldigit + 2, 1);
            if (bigDecimal.compareTo(((BigDecimal) newValue).setScale(decimaldigit + 2, 1)) != 0) {
                // 刷新为原始小数位设置的精度
                changedata(name, newValue, rowIndex, decimaldigit, changeSet);
                return;
            }
        }
    }



    private void changedata(String name, Object newValue, int rowIndex, Integer decimaldigit, ChangeData[] changeSet) {
        BigDecimal newValueV;
        if (newValue == null) {
            newValueV = new BigDecimal(0);
        } else {
            newValueV = (BigDecimal) newValue;
        }
        Object oldValue = changeSet[0].getOldValue();
        BigDecimal num = new BigDecimal("100");
        // Dividing by 100 always terminates, so the unscaled divide cannot throw.
        BigDecimal bigDecimal = newValueV.divide(num).setScale(decimaldigit + 2, 1);
        bizentryChangeDataToCache(changeSet[0]);
        // The page cache keeps a history per "field_row" key. The first element is the value
        // before the first scaling, and each scaled value is appended after it.
        String perendatachangebeforvalue = getPageCache().get("perendatachangebeforvalue");
        BigDecimal oldValueV;
        if (oldValue == null) {
            oldValueV = new BigDecimal(0);
        } else {
            oldValueV = (BigDecimal) oldValue;
        }
        if (perendatachangebeforvalue != null && (!perendatachangebeforvalue.isEmpty())) {
            HashMap<String, ArrayList> arrayMap = SerializationUtils.fromJsonString(perendatachangebeforvalue, HashMap.class);
            ArrayList<String> arrayList = (ArrayList<String>) arrayMap.get(name + "_" + rowIndex);
            if (arrayList == null) {
                arrayList = new ArrayList<>(16);
                arrayList.add(String.valueOf(oldValue));
            }
            arrayList.add(String.valueOf(bigDecimal));
            arrayMap.put(name + "_" + rowIndex, arrayList);
            getPageCache().put("perendatachangebeforvalue", SerializationUtils.toJsonString(arrayMap));
        } else {
            ArrayList<String> arrayList = new ArrayList<>(16);
            HashMap<String, ArrayList> HashMap1 = new HashMap<>(16);
            arrayList.add(String.valueOf(oldValueV));
            arrayList.add(String.valueOf(bigDecimal));
            HashMap1.put(name + "_" + rowIndex, arrayList);
            getPageCache().put("perendatachangebeforvalue", SerializationUtils.toJsonString(HashMap1));
        }
        // This setValue fires propertyChanged again, and the comparison in checkIsCanChanged ends
        // that second round.
        getModel().setValue(name, bigDecimal, rowIndex);
    }

    private void setDataChangeList(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        ChangeData[] changeSet = args.getChangeSet();
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        EntryTemplateConfig templateConfig = entityTemplateConfig.get(entityname);
        if (templateConfig == null) {
            return;
        }
        List<BaseColumn> columns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = columns.stream().filter(e -> e.getKey().equals(name)).findFirst();
        if (first.isPresent()) {
            String changeDataList = getchangeDataList();
            HashMap<String, String> list = (HashMap<String, String>) SerializationUtils
                    .fromJsonString(changeDataList, Map.class);
            // Entries are keyed by column title, so two columns with the same title overwrite each
            // other. The value is stored with String.valueOf, so a cleared cell is recorded as
            // "null".
            list.put(first.get().getTitle(), String.valueOf(changeSet[0].getNewValue()));
            getPageCache().put("changeDataList", SerializationUtils.toJsonString(list));
        }
    }

	// 行维，明细合并维度，分录改变
	public void changeRowDimonPropertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only header ("h_") and entry ("e_") fields are handled. The first change in the set
		// decides both the entity and the row.
		if (name.startsWith("h_") || name.startsWith("e_")) {

			String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
			Object newValue = changeSet[0].getNewValue();
			BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();

			EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
			if (entryTemplateConfig1 == null) {
				return;
			}
			List<String> dimKeysList = entryTemplateConfig1.getDimKeysList();
			Long modelId = entryTemplateConfig1.getModelId();
			// Only configured dimension fields are remapped. A cleared value (null) is left as it
			// is.
			if (!dimKeysList.contains(name) || newValue == null) {
				return;
			}
			if (newValue instanceof DynamicObject) {
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				DynamicObject dvalue = (DynamicObject) newValue;
				String number = dvalue.getString("number");
				long modelid = dvalue.getLong("model.id");
				// modelId is tested for null first, so the unboxing in the comparison cannot
				// throw. A member already in the configured model needs no remapping.
				if (modelId == null || modelid == modelId) {
					return;
				}
				// The member is looked up again by its number inside the configured model, and
				// that copy replaces the one picked from the other model.
				QFilter filter = new QFilter("model.id", "=", modelId);
				filter.and(new QFilter("number", "=", number));

				DynamicObject rightData =
						BusinessDataServiceHelper.loadSingleFromCache(dvalue.getDataEntityType().getName(), filter.toArray());
				this.getModel().setValue(name, rightData, rowIndex);
			}
		}
	}

	protected void dealPropertyChanged(PropertyChangedArgs e) {
	}

	/**
	 * Only business-detail entries are cached. The whole entry collection is written for its
	 * detail key.
	 */
	private void bizentryChangeDataToCache(ChangeData changeData) {
		String entityname = changeData.getDataEntity().getDataEntityType().getName();
		// 业务明细分录修改时，将分录数据写入缓存
		if (!entityname.startsWith("bizentryentity")) {
			return;
		}
		String bizDetailKey = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityname).getBizDetailKey();

		DynamicObjectCollection bizentryEntity = this.getModel().getEntryEntity(entityname);
		addBizEntryCacheData(entityname, bizDetailKey, bizentryEntity);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			case "cancelCheckBusinessPlan":
				String busPlanDetailKey = getPageCache().get("busPlanDetailKey");
				String rowIndexStr = getPageCache().get("rowIndex");
				String calColumnsStr = getPageCache().get("calColumns");
				String notCalColumnsStr = getPageCache().get("notCalColumns");
				String entityname = getPageCache().get("entityname");
				String isCheck = getPageCache().get("isCheck");
				String dataEntityStr = getPageCache().get("dataEntity");
				String combineDimensionKey = getPageCache().get("combineDimensionKey");
				// The pending state is only applied when all of these cache entries were written
				// before the prompt. Otherwise the answer is ignored.
				if (rowIndexStr == null || calColumnsStr == null || notCalColumnsStr == null
						|| dataEntityStr == null || entityname == null || isCheck == null) {
					return;
				}
				int rowIndex = Integer.parseInt(rowIndexStr);
				// Yes applies the calculated values, blanks the other columns and drops the row's
				// detail rows. Any other answer ticks the detail flag again and reloads the detail
				// entry.
				if (event.getResult() == MessageBoxResult.Yes) {
					List<Map<String, String>> calColumns =
							(List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(calColumnsStr);
					List<Map<String, String>> notCalColumns =
							(List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(notCalColumnsStr);
					DynamicObject dataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataEntityStr);
					for (Map<String, String> calColumn : calColumns) {
						for (Map.Entry<String, String> calColumnMap : calColumn.entrySet()) {
							String calculate = calColumnMap.getValue();
							String key = calColumnMap.getKey();
							getModel().setValue(key, calculate, rowIndex);
						}
					}
					for (Map<String, String> notCalColumn : notCalColumns) {
						for (Map.Entry<String, String> notCalColumnMap : notCalColumn.entrySet()) {
							String key = notCalColumnMap.getKey();
							getModel().setValue(key, "", rowIndex);
						}
					}
					// "biz" + "entryentityX" gives "bizentryentityX", the same name the replace()
					// in refreshBizEntryDataAndPutCombineInfo produces.
					getModel().deleteEntryData("biz" + entityname);
					BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
					Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
					EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
					Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
					List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns()
							.stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
					String dimStr = joinCombineDimensionIds(dimCollect, dataEntity);
					String busPlanDetailRowInfo = dimStr;
					removeBizEntryRowsToCache("biz" + entityname, busPlanDetailRowInfo, combineDimensionKey, false, "", "");
					refreshBizEntryDataAndPutCombineInfo(dataEntity, entityname, Boolean.parseBoolean(isCheck));
				} else {
					getModel().setValue(busPlanDetailKey, true, rowIndex);
					entryentityRowClickToRefreshBizEntry(rowIndex, entityname);
				}
				break;
			case "unSubmit":
				// Only Cancel aborts. Every other result goes on to run the unsubmit operation.
				if (MessageBoxResult.Cancel.equals(event.getResult())) {
					return;
				}
				Object id = this.getValue("id", null);
				OperateOption op = OperateOption.create();
				op.setVariableValue("currbizappid", "bgmd");
				op.setVariableValue("appnumber", "bgmd");
				OperationResult operationResult = OperationServiceHelper
						.executeOperate("unsubmit", "eb_bgapplybill", new Object[] { id }, op);
				if (operationResult.isSuccess()) {
					log.info("BgApplyBillListPlugin.unSubmit: successful");
					getView().showSuccessNotification(
							ResManager.loadKDString("撤销成功。", "BgApplyBillBasePlugin_0", "epm-eb-formplugin", new Object[0]));
					afterUnSumbit();
				} else {
					// A failed unsubmit is raised as a business exception carrying only the first
					// error message.
					throw new KDBizException(
							ResManager.loadResFormat("撤销单据失败%1。", "BgApplyBillBasePlugin_2", "epm-eb-formplugin",
									new Object[] { getErrMessage(operationResult) })
					);
				}
				break;
			case "checkDataChange":
				if (event.getResult() == MessageBoxResult.Yes) {
					setDefaultValue();
					// The flag goes into the page cache before close() is called, so it is already
					// present while the view closes.
					getPageCache().put("close", "true");
					getView().close();
				}
				break;
			case "dealRowF7SlectColum":
				if (event.getResult() == MessageBoxResult.Yes) {
					String dealRowF7Newvalue = getPageCache().get("dealRowF7Newvalue");
					String dealRowF7Name = getPageCache().get("dealRowF7Name");
					String dealRowF7RowIndex = getPageCache().get("dealRowF7RowIndex");
					// Row property-change handling is switched off only while the confirmed value
					// is written back, so the write does not raise the same prompt again. Both
					// calls must stay paired.
					setNeedDealRowPropchange(false);
					this.getModel().setValue(dealRowF7Name, dealRowF7Newvalue, Integer.parseInt(dealRowF7RowIndex));
					setNeedDealRowPropchange(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns only the first error or validation message, or "" when there is none.
	 */
	private String getErrMessage(OperationResult operationResult) {
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		if (allErrorOrValidateInfo.size() > 0) {
			String message = allErrorOrValidateInfo.get(0).getMessage();
			return message;
		}
		return "";
	}

	/**
	 * A change to a field that is a key in bizSumColumns triggers recalculation of the summary
	 * fields.
	 */
	private void bizSumColumnFieldChange(String name, String entityname) {
		if (!entityname.startsWith("bizentryentity")) {
			return;
		}
		BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		Map<String, String> bizSumColumns = entryTemplateConfig.get(entityname).getBizSumColumns();
		if (bizSumColumns.containsKey(name)) {
			reCalcSummaryField(entityname);
		}
	}

	protected void refreshBizEntryDataAndPutCombineInfo(DynamicObject dataEntity, String entityname, boolean busdetail) {
		BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
		Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
		List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns()
				.stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());

		// For example, "entryentity1" becomes "bizentryentity1". Note that replace() rewrites
		// every occurrence.
		String bizentityName = entityname.replace("entryentity", "bizentryentity");
		EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
		String combineDimensionKey = bizEntryCfg.getCombineDimensionKey();
		// The detail entry is emptied in both branches. The rows created below therefore start at
		// index 0 and line up with matchEntry.
		getModel().deleteEntryData(bizentityName);
		if (busdetail) {  // 如果点开了明细填报框，那么则从缓存中将数据拿出，过滤后加载到分录
			String dimStr = joinCombineDimensionIds(dimCollect, dataEntity);
			// The dimension string of the focused row is remembered per main entry. The else
			// branch clears it with null.
			this.getView().getPageCache().put("combinedimension" + entityname, dimStr);
			BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
			Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
			Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
			if (bizEntryData != null) {
				List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
				String currnetBizPlanTabKey = getCurrnetBizPlanTabKeyNotPrefix();
				for (SimpleDynamicObject entry : bizEntryData.values()) {
					Object combineDimensions = entry.getValue(combineDimensionKey);
					Object tabkey = entry.getValue(bizEntryCfg.getBizPlanTabKey());
					if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
						// A detail row is shown only if its dimensions match this row and it
						// belongs to the business-plan tab that is currently selected.
						if (currnetBizPlanTabKey.equals(tabkey)) {// 只取当前业务计划页签的明细
							matchEntry.add(entry);
						}
					}
				}
				if (!matchEntry.isEmpty()) {
					// The rows are created in one batch inside init mode and then filled one by
					// one by index.
					getModel().beginInit();
					getModel().batchCreateNewEntryRow(bizentityName, matchEntry.size());
					getModel().endInit();
					for (int index = 0; index < matchEntry.size(); index++) {
						SimpleDynamicObject entry = matchEntry.get(index);
						DynamicObject dynamicObject = getModel().getEntryRowEntity(bizentityName, index);
						for (String fieldname : entry.getFieldNames()) {
							Object entryValue = entry.getValue(fieldname);
							// Date values are cached as strings with the field type holding the
							// class name, so they are parsed back before being set.
							if (Date.class.getName().equals(entry.getFieldType(fieldname)) && entryValue != null) {
								entryValue = DateTimeUtils.parseToDate(entryValue.toString());
							}
							dynamicObject.set(fieldname, entryValue);
							// A summary value the user cannot read on the main row is overwritten
							// with 0 after it is set.
							if (!checkBizAuthority(entryTemplateConfig1, dataEntity, bizEntryCfg, fieldname)) {
								dynamicObject.set(fieldname, 0);
							}
						}
					}
				}
			}
			getView().updateView(bizentityName);
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			EntryGrid entrygrid = this.getView().getControl(entityname);
			int currentRow = entrygrid.getEntryState().getFocusRow();
			String busPlanDetailKey = entryTemplateConfig1.getBusPlanDetailKey();
			boolean isopen = dataEntity.getBoolean(busPlanDetailKey);
			// While the detail panel is open, the focused main row's summary target columns are
			// locked, because the detail rows fill them.
			if (currentRow >= 0 && values.size() > 0 && isopen) {
				this.getView().setEnable(false, currentRow, values.toArray(new String[1]));
			}
		} else {
			getView().getPageCache().put("combinedimension" + entityname, null);
			getView().updateView(bizentityName);
			String billType = this.getBillType();
			// Only apply bills re-enable the summary columns. Calculated columns stay locked.
			if (!ApplyBillType.isApplyBill(billType)) {
				return;
			}
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			EntryGrid entrygrid = this.getView().getControl(entityname);
			int indexrow = entrygrid.getEntryState().getFocusRow();
			if (indexrow != -1) {
				for (String key : values) {
					if (isUnableEditColumn(entryTemplateConfig.get(entityname).getEntryColumns(), key)) {
						this.getView().setEnable(false, indexrow, key);
					} else {
						this.getView().setEnable(true, indexrow, key);
					}
				}
			}
		}
	}

	/**
	 * Returns false only for a summary number column whose hcolumnkey points to a main
	 * DimensionDataColumn that fails the read check. Every other column passes.
	 */
	private boolean checkBizAuthority(EntryTemplateConfig entryTemplateConfig, DynamicObject dataEntity, EntryTemplateConfig bizEntryCfg, String fieldname) {
		List<BaseColumn> entryColumns = bizEntryCfg.getEntryColumns();

		Optional<BaseColumn> first = entryColumns.stream()
				.filter(e -> e.getKey().equals(fieldname) && e instanceof NumberColumn && ((NumberColumn) e).isIssummary()).findFirst();
		if (first.isPresent()) {
			BaseColumn baseColumn = first.get();
			String hcolumnkey = ((NumberColumn) baseColumn).getHcolumnkey();
			Optional<BaseColumn> findColumn = entryTemplateConfig.getEntryColumns().stream()
					.filter(e -> e instanceof DimensionDataColumn).filter(e -> e.getKey().equals(hcolumnkey)).findFirst();
			if (findColumn.isPresent()) {
				BaseColumn mainBaseColumn = findColumn.get();
				Map<String, Long> mainRowDimGroup = getMainDimgroup(entryTemplateConfig, dataEntity);
				Map<String, Long> mainHideDimMembers = entryTemplateConfig.getHiddenDimMemMap();
				if (!checkAuthority(entryTemplateConfig.getDatasetId(), mainRowDimGroup, mainHideDimMembers, mainBaseColumn)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean checkAuthority(Long datasetId, Map<String, Long> mainRowDimGroup, Map<String, Long> mainHideDimMembers, BaseColumn column) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Map<String, Long> dimMeasureGroup = BgApplyBillUtils.getInstance().getDimMembersFromMeasureColumnIds(
				modelCacheHelper, column
		);
		// Measure-column members with id 0 or less are skipped. The row dimensions and then the
		// hidden dimensions are added last, so they win on the same key.
		Map<String, Long> allDimGroup = new HashMap<>(16);
		for (Map.Entry<String, Long> stringLongEntry : dimMeasureGroup.entrySet()) {
			if (stringLongEntry.getValue() > 0) {
				allDimGroup.put(stringLongEntry.getKey(), stringLongEntry.getValue());
			}
		}
		allDimGroup.putAll(mainRowDimGroup);
		allDimGroup.putAll(mainHideDimMembers);
		DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(getModelId(), datasetId);
		Map<String, MemberItem> memberGroup = new HashMap<>(16);
		for (Map.Entry<String, Long> dimEntry : allDimGroup.entrySet()) {
			MemberItem mi = new MemberItem(true, dimEntry.getValue());
			memberGroup.put(dimEntry.getKey(), mi);
		}
		if (readPermChecker.hasAllPerm()) {
			return true;
		}
		// 正常检查主表维度成员权限。
		if (!readPermChecker.check(memberGroup)) {
			return false;
		}
		return true;
	}

	/**
	 * Maps dimension number to member id for each row-dimension column whose member id is above 0.
	 */
	private Map<String, Long> getMainDimgroup(EntryTemplateConfig entryTemplateConfig, DynamicObject dataEntity) {
		Map<String, Long> mainRowDimGroup = new HashMap<>(16);
		List<BaseColumn> mainRowCloumns = entryTemplateConfig.getEntryColumns().stream()
				.filter(e -> e instanceof RowDimensionColumn).collect(Collectors.toList());
		for (BaseColumn rowCloumn : mainRowCloumns) {
			RowDimensionColumn cloumn = (RowDimensionColumn) rowCloumn;
			DynamicObject dynamicObject = dataEntity.getDynamicObject(cloumn.getKey());
			if ((Long) dynamicObject.getPkValue() > 0) {
				mainRowDimGroup.put(((RowDimensionColumn) rowCloumn).getDimNumber(), (Long) dynamicObject.getPkValue());
			}
		}
		return mainRowDimGroup;
	}

	/**
	 * Joins the member ids in column order, each followed by "_", with "0" for an empty member.
	 * For example, 101, empty and 205 give "101_0_205_".
	 */
	protected String joinCombineDimensionIds(List<BaseColumn> dimCollect, DynamicObject dataEntity) {
		StringBuilder dimStr = new StringBuilder();
		for (BaseColumn col : dimCollect) {
			DynamicObject dimObject = dataEntity.getDynamicObject(col.getKey());
			dimStr.append(dimObject == null ? "0" : dimObject.getPkValue().toString()).append("_");
		}
		return dimStr.toString();
	}

	/**
	 * Same as above, except the column named currentKey uses oldValue. This rebuilds the
	 * combination the row had before the change.
	 */
	protected String joinCombineDimensionIds(List<BaseColumn> dimCollect, DynamicObject dataEntity, String currentKey, DynamicObject oldValue) {
		StringBuilder dimStr = new StringBuilder();
		for (BaseColumn col : dimCollect) {
			DynamicObject dimObject = null;
			if (col.getKey().equals(currentKey)) {
				dimObject = oldValue;
			} else {
				dimObject = dataEntity.getDynamicObject(col.getKey());
			}

			dimStr.append(dimObject == null ? "0" : dimObject.getPkValue().toString()).append("_");
		}
		return dimStr.toString();
	}

	/**
	 * When the lengths are equal, the strings must match exactly. Otherwise every id in
	 * combineDimensions must appear in dimStr. For example, "101_205_" matches "101_0_205_", but
	 * two different strings of equal length never match.
	 */
	protected Boolean isMatchEntry(String combineDimensions,String dimStr) {
		if (combineDimensions.length() == dimStr.length()) {
			if (StringUtils.equals(combineDimensions, dimStr)) {
				return true;
			}
		} else {
			String[] s = combineDimensions.split("_");
			String[] s1 = dimStr.split("_");
			Set<String> combineDimIds = new HashSet<>(Arrays.asList(s));
			Set<String> dimStrIds = new HashSet<>(Arrays.asList(s1));
			if (dimStrIds.containsAll(combineDimIds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when key names a column of the Cal type.
	 */
	private boolean isUnableEditColumn(List<BaseColumn> entryColumns, String key) {
		for (BaseColumn entryColumn : entryColumns) {
			if (StringUtils.equals(entryColumn.getType().getName(), ColumnEnum.Cal.getName())
					&& StringUtils.equals(key, entryColumn.getKey())) {
				return true;
			}
		}
		return false;
	}//拆分分配数据更新标志
	
	protected void clearEntryData() {
		BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
		// Every entry configured in the template is emptied before the change cache is cleared.
		for (String entityKey : eNtryInfo.getEntryTemplateConfig().keySet()) {
			this.getModel().deleteEntryData(entityKey);
		}
		cleanChangeCache();
	}
	

	private void dealColumnAutoUpdate(PropertyChangedArgs e) {
		// 处理参照列触发的参照列赋值事件
		handleMonitorColumnChange(e);

	}

	private void handleMonitorColumnChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();

		IDataEntityProperty property = e.getProperty();
		String name = property.getName();

		// Only the first entry of the change set is used, so a batch change drives the linked
		// columns with the first row's value.
		handleMonitorColumnChange(name, changeSet[0].getRowIndex(), changeSet[0].getNewValue());
	}

	protected void handleMonitorColumnChange(String key, int rowIndex, Object newValue) {
		// 处理属性为参照值是以下事件的逻辑
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();

		String monitorColumnKeyListStr = this.getPageCache().get("monitorColumnKeyList");

		if (monitorColumnKeyListStr != null) {

			Set<String> monitorColumnKeyList = SerializationUtils.fromJsonString(monitorColumnKeyListStr,
					HashSet.class);

			// Only monitored columns trigger updates, and "updateColumnKeyMap" is read only after
			// that check passes.
			if (monitorColumnKeyList.contains(key)) {
				// 取得监听列对应的更新列
				Map<String, List<String>> updateColumnKeyMap = SerializationUtils
						.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
				// Duplicate target keys are dropped so each update column is set once per change.
				List<String> updateKeyList = updateColumnKeyMap.get(key).stream().distinct()
						.collect(Collectors.toList());
				for (String updateKey : updateKeyList) {

					setNeedUpdatedColumnValue(entryTemplateConfig, updateKey, rowIndex, newValue, false, key);

				}
			}

		}

	}

	
	/**
	 * 根据自己行数据中所配置的多维关联维度和字段值，取得匹配的多维关联关系数据
	 */
	private List<MultiDimRelationItem> getMultiDimRelationItems(MultiDimRelationScheme multiDimRelationScheme,
			int rowIndex, String extendName) {
		List<MultiDimRelationItem> resultRelationItems = new ArrayList<>(16);
		if (multiDimRelationScheme == null) {
			return resultRelationItems;
		}
		List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
		List<MultiDimRelationItem> resultOneToOneRelationItems = new ArrayList<>(16); // 有且仅有一个维度匹配，其他维度匹配成员为根，即属性匹配
		List<MultiDimRelationItem> resultMultiToOneRelationItems = new ArrayList<>(16); // 存在多个维度匹配，且匹配成员为非根，即公式匹配

		for (MultiDimRelationItem dimRelationItem : dimRelationItems) {
			List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();

			// flag counts exact member matches, flag2 counts rows with a value where the
			// configured member is 0 (root), flag1 counts empty values where the member is 0, and
			// isEmpty counts empty values.
			int flag = 0, flag1 = 0, flag2 = 0, isEmpty = 0;

			for (MultiDimRelationMember multiDimRelationMember : relationDimMemberList) {
				String dimColumnKey = multiDimRelationMember.getDimColumnKey();
				// A member without a column key ends the whole search with an empty result,
				// including items already matched.
				if (StringUtils.isEmpty(dimColumnKey)) {
					return resultRelationItems;
				}
				Object value = this.getModel().getValue(multiDimRelationMember.getDimColumnKey(), rowIndex);

				Long dimMemberId = multiDimRelationMember.getDimMemberId();

				if (value == null) {
					isEmpty++;
				}

				// 参照列
				if (value instanceof DynamicObject) {
					DynamicObject valueObj = (DynamicObject) value;

					long id = valueObj.getLong("id");
					if (dimMemberId.longValue() == id) {
						flag = flag + 1;
					} else if (dimMemberId.longValue() == 0) {
						flag2++;
					}

				} else if (value == null && dimMemberId.longValue() == 0) { // 数值列
					flag1 = flag1 + 1;
				}
			}

			// Items whose related columns are all empty in this row are ignored.
			if (isEmpty == relationDimMemberList.size()) {
				continue;
			}

			// One exact match plus one root member counts as an attribute match.
			if (flag == 1 && (flag1 == 1 || flag2 == 1)) {
				resultOneToOneRelationItems.add(dimRelationItem);
			}

			else if (flag == relationDimMemberList.size()) {
				// When all members match exactly: with 5 dimensions in the scheme and 3 members, 4
				// > 3 makes it an attribute match; with 4 members, 4 > 4 is false, so it becomes a
				// formula match.
				int dimCount = multiDimRelationScheme.getDimNumberIdMap().size();

				if ((dimCount - 1) > relationDimMemberList.size()) {
					resultOneToOneRelationItems.add(dimRelationItem);
				} else {
					resultMultiToOneRelationItems.add(dimRelationItem);
				}
			}

		}

		// Formula matches take precedence, and the two lists are never merged.
		if (CollectionUtils.isNotEmpty(resultMultiToOneRelationItems)) {
			resultRelationItems = resultMultiToOneRelationItems;
		}

		else if (CollectionUtils.isNotEmpty(resultOneToOneRelationItems)) {
			resultRelationItems = resultOneToOneRelationItems;
		}

		return resultRelationItems;

	}

	/**
	 * Returns the first item whose main member is a leaf, or null if there is none.
	 */
	private MultiDimRelationItem getDetailRefMembInfo(List<MultiDimRelationItem> multiDimRelationItems) {
		for (MultiDimRelationItem relationItem : multiDimRelationItems) {
			if (relationItem.getMainDimMember().isLeaf()) {
				return relationItem;
			}
		}
		return null;
	}

	private void updateFixValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey, int rowIndex,
			Object newValue, boolean setFixValueEmpty) {
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			String mapkey = entry.getKey();
			List<BaseColumn> list = entry.getValue().getEntryColumns();
			for (BaseColumn column : list) {
				String key = column.getKey();
				// 触发的事件即为当前监听的key
				if (key.equals(updateKey)) {
					ColumnEnum type = column.getType();
					int value = type.getValue();
					// 判断当前列是否为参照列
					if (value == 4) {

						// A null or empty new value clears the column and every FixedValue column.
						// Entries whose key starts with "biz" are cleared on every row; other
						// entries use setValue without a row index.
						if (newValue == null || "".equals(newValue)) {

							int entryRowCount = this.getModel().getEntryRowCount(mapkey);
							// break leaves only this entry's column loop, and the next entry is
							// still processed.
							if (entryRowCount < 1) {
								break;
							}
							// 根据事件key设置参照列值为空，后续参照列设置为空，触发参照列事件，参照列根据逻辑来删除关联的指定值。

							if (mapkey.startsWith("biz")) {
								for (int i = 0; i < entryRowCount; i++) {
									this.getModel().setValue(updateKey, null, i);
								}
							} else {
								this.getModel().setValue(updateKey, null);
							}
							for (BaseColumn baseColumn : list) {
								if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
									if (mapkey.startsWith("biz")) {
										for (int i = 0; i < entryRowCount; i++) {
											this.getModel().setValue(baseColumn.getKey(), null, i);
										}
									} else {
										this.getModel().setValue(baseColumn.getKey(), null);
									}

								}
							}
						}

						else {
							int entryRowCount = this.getModel().getEntryRowCount(mapkey);
							if (entryRowCount < 1) {
								break;
							}
							// A non-empty value clears columns only when setFixValueEmpty is set.
							// For non-"biz" entries the update column is cleared at rowIndex, but
							// the FixedValue columns are cleared without an index.
							if (setFixValueEmpty) {
								if (mapkey.startsWith("biz")) {
									for (int i = 0; i < entryRowCount; i++) {
										this.getModel().setValue(updateKey, null, i);
									}
								} else {
									this.getModel().setValue(updateKey, null, rowIndex);
								}

								for (BaseColumn baseColumn : list) {
									if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
										if (mapkey.startsWith("biz")) {
											for (int i = 0; i < entryRowCount; i++) {
												this.getModel().setValue(baseColumn.getKey(), null, i);

											}
										} else {
											this.getModel().setValue(baseColumn.getKey(), null);

										}

									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Unsaved rows have id 0.
	 */
	protected boolean isNewRow(DynamicObject rowObj) {
		long id = rowObj.getLong("id");
		return id == 0;
	}

	private void dealModifColumnCellChange(PropertyChangedArgs e) {
		// Adjustment tracking is skipped on apply bills and while an aggregate update is running.
		if (isApplyBill() || this.isAggDataUpdate()) {
			return;
		}
		String itemKey = e.getProperty().getName();

		// Only columns whose key starts with "h_" are tracked as adjustment columns.
		if (!itemKey.startsWith("h_")) {
			return;
		}

		String entityKey = e.getProperty().getParent().getName();

		int rowIndex = e.getChangeSet()[0].getRowIndex();

		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		/**
		 * 判断修改前后数据是否一样：以单据呈现的数据作为修改前的值
		 */
		oldValue = dealperenOldValue(e);

		DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
		EntryTemplateConfig tempConfig = getTempConfig(entityKey);
		Set<String> modifKeys = tempConfig.getModifKeys();

		// Saved rows are always recorded; new rows are recorded only if a subclass overrides
		// dealNewRowColChanged.
		if (modifKeys.contains(itemKey) && (this.dealNewRowColChanged() || !isNewRow(rowObj))) {
			Long currentRowId = rowObj.getLong("id");

			List<BaseColumn> entryColumns = tempConfig.getEntryColumns();

			BaseColumn column = entryColumns.stream().filter(col -> col.getKey().equals(itemKey)).findFirst()
					.orElse(null);

			if (column != null) {
				int scale = column.getScale();
				// The old value is rounded to the column scale before comparing, so display
				// rounding does not count as a change. For example, with scale 2, old 1.005
				// becomes 1.01 under HALF_UP, and a new value of 1.01 is then ignored.
				if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
					BigDecimal old = (BigDecimal) oldValue;

					BigDecimal roundedOldValue = old.setScale(scale, RoundingMode.HALF_UP);
					if (roundedOldValue.compareTo((BigDecimal) newValue) == 0) {
						return;
					}
				}
			}
			dealModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);
			afterModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);

		} else if (modifKeys.contains(itemKey) && isNewRow(rowObj)) {
			BgApplyBillUtils.getInstance().setOneAdjustedColumnColor(this.getView(), entityKey, rowIndex, itemKey);
		}
	}

	/**
	 * For the focused percentage column, the old value comes from the cached
	 * "perendatachangebeforvalue" list keyed by name + "_" + rowIndex. The template is looked up
	 * by getCurrentEntityKey(), not by the entity that owns the property.
	 */
	private Object dealperenOldValue(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		String focusFieldKey = this.getPageCache().get("focusFieldKey");
		if (focusFieldKey != null && focusFieldKey.equals(name)) {
			Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam()
					.getEntryTemplateConfig();
			EntryTemplateConfig templateConfig = entityTemplateConfig.get(getCurrentEntityKey());
			if (templateConfig == null) {
				return oldValue;
			}
			List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
			Optional<BaseColumn> first = entryColumns.stream().filter(v -> v.getKey().equals(name)).findFirst();
			if (first.isPresent()) {
				BaseColumn column = first.get();
				boolean ispercentage = false;

				if (column instanceof NumberColumn) {
					NumberColumn numberColumn = (NumberColumn) column;
					ispercentage = numberColumn.isIspercentage();
				} else if (column instanceof DimensionDataColumn) {
					DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
					ispercentage = dimensionDataColumn.isViewPercentageSign();
				}

				if (ispercentage) {
					String perendatachangebeforvalue = this.getPageCache().get("perendatachangebeforvalue");
					if (perendatachangebeforvalue == null) {
						return oldValue;
					}
					HashMap<String, ArrayList> arrayMap = SerializationUtils.fromJsonString(perendatachangebeforvalue,
							HashMap.class);
					ArrayList<String> arrayList = arrayMap.get(name + "_" + rowIndex);
					if (arrayList == null) {
						return oldValue;
					}
					// The second-to-last cached string is used as the value before this change.
					return new BigDecimal(arrayList.get(arrayList.size() - 2));
				}
			}
			return oldValue;
		}
		return oldValue;
	}

	/**
	 * 是否处理新建行维度修改
	 */
	protected boolean dealNewRowColChanged() {
		return false;
	}

	/**
	 * 调整列变更处理，默认记录初始数据
	 */
	protected void dealModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId,
			String columnKey, int rowIndex) {
		this.recordColumnInitData(entityKey, currentRowId, oldValue, columnKey);
	}

	/**
	 * 记录调整列的初始数据
	 */
	protected void recordColumnInitData(String entryKey, Long currentRowId, Object oldValue, String columnKey) {
		// The cached map is deserialized, modified, and written back as a whole.
		Map<String, Map<Long, Map<String, Object>>> changeAuditData = this.getOrCacheColumnInitData(null);
		Map<Long, Map<String, Object>> data = changeAuditData.computeIfAbsent(entryKey, key -> new HashMap<>(16));
		Map<String, Object> initData = data.computeIfAbsent(currentRowId, key -> new HashMap<>(16));
		// 最早调整值为初始数据
		if (!initData.containsKey(columnKey)) {
			initData.put(columnKey, oldValue);
			this.getOrCacheColumnInitData(changeAuditData);
		}
	}

	protected EntryTemplateConfig getTempConfig(String entryKey) {
		EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryKey);
		return templateConfig;
	}

	/**
	 * auditData为空时从页面缓存读取调整数据，否则将其写入页面缓存
	 */
	@Override
	public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(
			Map<String, Map<Long, Map<String, Object>>> auditData) {
		// Passing null reads from the cache; a missing cache yields a new empty map that is not
		// stored. A non-null argument is serialized into the cache and returned as is.
		if (auditData == null) {
			String cacheStr = this.getPageCache().get("ChangeAuditData");
			if (cacheStr == null) {
				auditData = new HashMap<>(16);
			} else {
				auditData = (Map) SerializationUtils.deSerializeFromBase64(cacheStr);
			}
		} else {
			this.getPageCache().put("ChangeAuditData", SerializationUtils.serializeToBase64(auditData));
		}
		return auditData;
	}

	protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
		this.updateNewRowChangeRecord(saveEventArgs);
	}

	/**
	 * 更新新增明细行的变更记录
	 */
	protected void updateNewRowChangeRecord(BillSaveEventArgs saveEventArgs) {
		Map<String, List<AuditRecordObj>> allChangeRecord = saveEventArgs.getAllChangeRecord();
		if (notEmpty(allChangeRecord)) {
			IModelCacheHelper modelCacheHelper = getModelCacheHelper();
			allChangeRecord.forEach((entryKey, records) -> {
				// Only records that are both new and detail records are passed on for update.
				List<AuditRecordObj> newRowRecords = records.stream()
						.filter(record -> record.isNew() && record.isDetail()).collect(Collectors.toList());
				ApplyBillPluginUitl.updateNewRowChangeRecord(newRowRecords, getTempConfig(entryKey), modelCacheHelper);
			});
		}
	}
	
	protected boolean needDealPropchange() {
		if(noDeedDealPropChangeCount==0) {
			return true;
		}
		return false;
	}
	
	protected boolean needDealRowPropChange() {
		if(needDealRowPropChange==0) {
			return true;
		}
		return false;
	}
		
	protected boolean isSplitDataUpdate() {
		if(isSplitDataUpdate!=null) {
			return true;
		}
		return false;
	}
	protected void setSplitDataUpdate(boolean yes) {
		if(yes) {
			isSplitDataUpdate="true";
		}else {
			isSplitDataUpdate=null;
		}
	}
	protected boolean isAggDataUpdate() {
		if(isAggDataUpdate!=null) {
			return true;
		}
		return false;
	}
	protected void setIsAggDataUpdate(boolean yes) {
		if(yes) {
			isAggDataUpdate="true";
		}else {
			isAggDataUpdate=null;
		}
	}
	
	protected void setNeedDealPropchange(boolean needDeal) {
		if(needDeal){
			noDeedDealPropChangeCount--;
		}
		else{
			noDeedDealPropChangeCount++;
		}
	}
	
	protected void setNeedDealRowPropchange(boolean needDeal) {
		if(needDeal){
			needDealRowPropChange--;
		}
		else{
			needDealRowPropChange++;
		}
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        // 此处判断，单据类型，及单据是否分配操作权限
        checkItemPerm(opKey);

        if (StringUtils.equals("save", formOperate.getOperateKey())) { // 暂存
            ArrayList<String> remind = checkWriteAuthority();
            if (remind.size() > 0) {
                // Messages are joined with CRLF, and a leading CRLF puts the first one on its own
                // line.
                args.setCancelMessage("\r\n" + String.join("\r\n", remind));
                args.setCancel(true);
            } else {
                doSave(args, opKey);
            }

        } else if (StringUtils.equals("submit", formOperate.getOperateKey())) { // 提交

            ArrayList<String> remind = checkWriteAuthority();
            // Unlike save, submit cancels without a message.
            if (remind.size() > 0) {
                args.setCancel(true);
            } else {
                doSubmit(args);
            }
            // 归集提交
            collectAuditSubmit(args);

        } else if (StringUtils.equals("newbizentry", formOperate.getOperateKey())) { // 业务分组新增行
            doBizEntryAddNew(args);
        } else if (StringUtils.equals("deletebizentry", formOperate.getOperateKey())) { // 业务分组删除行
            // The generic delete is cancelled here and replaced by the operation for the tab
            // currently shown.
            args.setCancel(true);
            Tab tabap = this.getView().getControl("tabap");
            String selectedKey = tabap.getCurrentTab();
            // Drops the first 14 characters of the tab key and appends the rest to the real
            // operation key. For example, "bizentryentity2" becomes "bizdeleteentry2". A tab key
            // shorter than 14 characters throws.
            String trueOperation = "bizdeleteentry" + selectedKey.substring(14);
            this.getView().invokeOperation(trueOperation);
        } else if (opKey.startsWith("viewadj")) { // 查看调整细节
            doViewAjust();
        } else if (StringUtils.equals("btn_datainit", opKey)) { // 数据初始化
            doDataInit(args);
        } else if (StringUtils.equals("btn_formatset", opKey)) {// 数据格式化
            openFormatSetForm();
        } else if (StringUtils.equals("export", opKey)) {
            // Subclasses return true to take over export. In that case the main entry export is
            // not run.
            if (!this.beforeEntryEntityExport()) {
                this.mainEntryEntityExport();
            }
        } else if ("statistics".equals(opKey)) {
            handleOpenStatsForm();// 统计完成任务数量
        } else if ("unsubmit".equals(opKey)) {//撤回
            checkBeforeUnSubmit(args);
        } else if (StringUtils.equals("btn_viewattachment", opKey)) { //查看附件
            List<Long> relationIds = getRelationIds();
            // 显示查看附件窗口
            this.openViewAttachment(relationIds);
        } else if (StringUtils.equals("viewassociatedreport", opKey)) {

            // 联查报表时显示加载提示
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("联查报表中，请稍后！", "BgCenterSchemeListPlugin_28", "epm-eb-formplugin", new Object[0])), 800);

            // 获取当前分录标识
            String entryName = this.getCurrentEntityKey();
            EntryGrid entryGrid = this.getView().getControl(entryName);
            // 判断选中中行，仅支持选中一行数据
            int[] rowIndexs = entryGrid.getSelectRows();
            // Exactly one selected row is required, and both other cases return without cancelling
            // the operation.
            if (rowIndexs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "BgCenterSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (rowIndexs.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据查看关联报表。", "BgCenterSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Holds the template ids already opened. It prevents the same template from opening
            // twice across the task and scheme passes, and an empty list afterwards means nothing
            // was opened.
            ArrayList<Long> idList = new ArrayList<>(16);
            // 打开 查询关联报表，主方法
            this.openViewAssociatedReport(entryName, idList);
            // 如果没查到
            if (idList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到对应报表信息,请检查！", "BgCenterSchemeListPlugin_25", "epm-eb-formplugin", new Object[0]));
            }

        } else if (StringUtils.equals("deleteentry", opKey.substring(0, opKey.length() - 1))) {
            // For example, "deleteentry3" becomes "entryentity3".
            String entryKey = opKey.replace("deleteentry", "entryentity");
            // The row count is passed as the row argument, and the callee only compares it with
            // -1.
            int rowCount = this.getModel().getEntryRowCount(entryKey);
            deleteBizEntryData(rowCount, entryKey);
        }
    }

    /**
     * 删除明细分录时，从缓存中移除对应业务分组分录的行
     */
    private void deleteBizEntryData(int row, String entityname) {

        // Only detail entries named "entryentity…" have a matching business group entry, and -1
        // means there is no row to act on.
        if (!entityname.startsWith("entryentity") || row == -1) {
            return;
        }
        // For example, "entryentity3" becomes "bizentryentity3". The template config must hold
        // this key, otherwise the next lookup yields null.
        String bizentityName = entityname.replace("entryentity", "bizentryentity");
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entityname);
        EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(bizentityName);
        String bizPlanTabKey = bizEntryTempCfg.getBizPlanTabKey();
        // Cached rows are removed once for every tab key value of the business plan, not just the
        // current one.
        for (String bizPlanTabKeyValue : bizEntryTempCfg.getBizplanTabKeyFieldsMap().keySet()) {
            removeBizEntryRowsToCache(bizentityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey(), true, bizPlanTabKey, bizPlanTabKeyValue);
        }
    }


    /**
     * 联查报表
     */
    private void openViewAssociatedReport(String entryName, ArrayList<Long> idList) {

        // 查询模版
        this.getCurrentTemplate();

        // 获取 数据集Id
        getDatasetId(entryName);

        // 年度,版本,数据类型
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
        Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
        Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
        Long bizCtrlRangeId = getBizCtrlRangeId();
        Long modelId = this.getModelId();

        List<Map<String, String>> selectedMemberScope = getSelectedMemberNew(entryName);
        // 初始化校验好维度的信息
        List<String> list = Arrays.asList("Entity", "Version", "DataType", "BudgetPeriod");
        // Throws after the loading tip has already been shown.
        if (selectedMemberScope.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("该条数据未绑定预算模板信息,请检查！", "BgCenterSchemeListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }

        // 报表条件描述
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(modelId);
        reportOrTaskPojo.setBusinessModelIdLong(bizCtrlRangeId);
        String openSourceParam = "applyViewRelBudgetReport";


        reportOrTaskPojo.setTypeString("TASK");
        QFilter qFilter = new QFilter("datatype", "=", dataTypeId);
        qFilter.and("year", "=", yearId);
        qFilter.and("version", "=", versionId);

        // Tasks are selected by data type, year and version. Each task id is set on the same pojo
        // before matching, so the last task's id remains on it.
        DynamicObjectCollection taskListIds = QueryServiceHelper.query("eb_tasklist", "id", new QFilter[]{qFilter});
        if (!taskListIds.isEmpty()) {

            for (DynamicObject id : taskListIds) {
                long taskListId = id.getLong("id");
                reportOrTaskPojo.setTaskListIdLong(taskListId);

                // 按选中行的维度成员匹配并打开任务下的关联报表
                if (selectedMemberScope.size() > 0) {
                    for (Map<String, String> dimensionAndMemberNumberMapAll : selectedMemberScope) {
                        // Only Entity, Version, DataType and BudgetPeriod are passed to the
                        // matcher, and the other members are ignored.
                        Map<String, String> dimensionAndMemberNumberMap = Maps.filterKeys(dimensionAndMemberNumberMapAll, list::contains);
                        // Only scopes that carry report templates and all four required dimensions
                        // are matched. Partial scopes are silently skipped.
                        if (dimensionAndMemberNumberMapAll.get("reportTemplates") != null && !Objects.equals(dimensionAndMemberNumberMapAll.get("reportTemplates"), "") && dimensionAndMemberNumberMap.size() == list.size()) {
                            String str = dimensionAndMemberNumberMapAll.get("reportTemplates");
                            // The value was stored as List.toString(), so "[101, 202]" becomes
                            // [101, 202] after the brackets are stripped, the text is split on
                            // commas and each part is trimmed. Empty lists never reach here,
                            // because columns without templates are skipped when the scope is
                            // built.
                            String[] arr = str.substring(1, str.length() - 1).split(",");
                            List<Long> reportTemplates = Arrays.stream(arr)
                                    .map(String::trim)
                                    .map(Long::parseLong)
                                    .collect(Collectors.toList());
                            List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoListNew(reportOrTaskPojo, dimensionAndMemberNumberMap, reportTemplates);
                            if (matchedReportProcessPojoList.size() > 0) {
                                for (ReportProcessPojo reportProcessPojo : matchedReportProcessPojoList) {
                                    if (reportTemplates.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong()) && !idList.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong())) {
                                        ReportOpenUtil.openReoprt(getView(), reportProcessPojo, openSourceParam);
                                        idList.add(reportProcessPojo.getTemplatePojo().getTemplateIdLong());
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        // 报表方案
        Long schemeId = this.getSchemeId();

        // 设置条件
        reportOrTaskPojo.setBudgetPeriodIdLong(yearId); // 预算期间
        reportOrTaskPojo.setVersionIdLong(versionId);   // 版本
        reportOrTaskPojo.setDataTypeIdLong(dataTypeId); // 数据类型
        // The same pojo is switched from task to report mode. The task list id set in the loop
        // above is not cleared.
        reportOrTaskPojo.setTypeString("REPORT");
        reportOrTaskPojo.setRptSchemaIdLong(schemeId);

        // 按选中行的维度成员匹配并打开方案下的关联报表
        if (selectedMemberScope.size() > 0) {
            for (Map<String, String> dimensionAndMemberNumberMapAll : selectedMemberScope) {
                Map<String, String> dimensionAndMemberNumberMap = Maps.filterKeys(dimensionAndMemberNumberMapAll, list::contains);
                if (dimensionAndMemberNumberMapAll.get("reportTemplates") != null && !Objects.equals(dimensionAndMemberNumberMapAll.get("reportTemplates"), "") && dimensionAndMemberNumberMap.size() == list.size()) {
                    String str = dimensionAndMemberNumberMapAll.get("reportTemplates");
                    String[] arr = str.substring(1, str.length() - 1).split(",");
                    List<Long> reportTemplates = Arrays.stream(arr)
                            .map(String::trim)
                            .map(Long::parseLong)
                            .collect(Collectors.toList());
                    List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoListNew(reportOrTaskPojo, dimensionAndMemberNumberMap, reportTemplates);
                    if (matchedReportProcessPojoList.size() > 0) {
                        for (ReportProcessPojo reportProcessPojo : matchedReportProcessPojoList) {
                            if (reportTemplates.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong()) && !idList.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong())) {
                                ReportOpenUtil.openReoprt(getView(), reportProcessPojo, openSourceParam);
                                idList.add(reportProcessPojo.getTemplatePojo().getTemplateIdLong());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 获取选中行的维度成员信息
     */
    protected List<Map<String, String>> getSelectedMemberNew(String entityName) {

        List<String> list = Arrays.asList("Entity", "Version", "DataType", "BudgetPeriod");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long bizCtrlRangeId = getBizCtrlRangeId();
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        EntryGrid entryGrid = (EntryGrid) this.getControl(entityName);
        // 获取选中行
        int[] selectRows = entryGrid.getSelectRows();

        // Display-only "_text" columns are left out, so dimension and data columns are resolved by
        // their real keys.
        List<BaseColumn> mainColumns = entryTemplateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        Map<String, Long> hiddenDimMemMap = entryTemplateConfig.getHiddenDimMemMap();
        List<Map<String, String>> memberScopeList = new ArrayList<>(selectRows.length);

        for (int rowIndex : selectRows) {
            Map<String, String> memberScope = new HashMap<>(16);

            // Hidden dimensions are written first so that any visible row column for the same
            // dimension overrides them.
            hiddenDimMemMap.forEach((dimNumber1, memberId1) -> {
                Member member1 = modelCache.getMember(dimNumber1, viewMap.get(dimNumber1), memberId1);
                memberScope.put(dimNumber1, member1.getNumber());
            });

            // 获取行数据
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);

            // 获取列维度数据: 公司,部门,帐号等
            for (String dimKey : entryTemplateConfig.getDimKeysList()) {

                // Every dimension key must have a matching column, otherwise get() throws.
                BaseColumn baseColumn = mainColumns.stream().filter(e -> e.getKey().equals(dimKey)).findFirst().get();
                // 获取维度编码
                String dimNumber = null;
                if (baseColumn instanceof DimensionColumn) {
                    dimNumber = ((DimensionColumn) baseColumn).getDimNumber();
                } else if (baseColumn instanceof RelationDimensionColumn) {
                    long dimId = ((RelationDimensionColumn) baseColumn).getDimensionId();
                    dimNumber = modelCache.getDimension(dimId).getNumber();
                } else if (baseColumn instanceof RowDimensionColumn) {
                    dimNumber = ((RowDimensionColumn) baseColumn).getDimNumber();
                }

                // 获取基础维度数据
                Object o = rowObj.get(baseColumn.getKey());
                if (o != null) {
                    long memberId = (Long) ((DynamicObject) o).getPkValue();
                    Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberId);
                    // 存入 主维度数据
                    memberScope.put(dimNumber, member.getNumber());
                } else {
                    // 年度,版本,数据类型等必需维度未填时停止取数
                    if (list.contains(dimNumber)) {
                        // Stops reading further dimension columns for this row. The column loop
                        // below still runs, and the resulting scopes lack a required dimension.
                        break;
                    }
                }
            }
            // One scope is produced per column with a non-empty mapping, so a single row can yield
            // several scopes. The row map is shared across columns, so a reportTemplates value put
            // by one column stays in place for later columns of the same row.
            for (BaseColumn mainColumn : mainColumns) {
                // 取各列映射的维度成员
                List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
                if (mainColumn instanceof MeasureColumn) { // 测算指标
                    MeasureColumn measureColumn = (MeasureColumn) mainColumn;
                    dataMapDimensions = measureColumn.getDataMapDimensions();
                } else if (mainColumn instanceof CalculateColumn) { // 合计
                    CalculateColumn calculateColumn = (CalculateColumn) mainColumn;
                    dataMapDimensions = calculateColumn.getDataMapDimensions();
                } else if (mainColumn instanceof DimensionDataColumn) { // 列维成员
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) mainColumn;
                    dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
                    // Columns with no linked report templates add nothing to the result.
                    if (dimensionDataColumn.getReportTemplates().size() == 0) {
                        continue;
                    } else {
                        memberScope.put("reportTemplates", dimensionDataColumn.getReportTemplates().toString());
                    }
                }

                this.getCollDimMap(memberScope, dataMapDimensions, memberScopeList, viewMap);

            }
        }

        return memberScopeList;
    }

    /**
     * 合并列映射的维度成员与行维度成员，并加入结果列表
     */
    private void getCollDimMap(Map<String, String> memberScope, List<DataMapDimension> dataMapDimensions, List<Map<String, String>> memberScopeList, Map<String, Long> viewMap) {
        Map<String, String> memberScopeNew = new HashMap<>(16);
        Map<String, String> combineResultMap = new HashMap<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (CollectionUtils.isNotEmpty(dataMapDimensions)) {
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                long dimensionId = dataMapDimension.getDimensionId();
                long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                // Zero ids mark an unset dimension or member, and such entries are skipped.
                if (dimensionId != 0 && dimensionRememberId != 0) {
                    // Entries whose dimension record cannot be loaded are skipped without error.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
                    if (dynamicObject != null) {
                        String number = dynamicObject.getString("number");
                        Member member = modelCache.getMember(number, viewMap.get(number), dimensionRememberId);
                        String memberNumber = member.getNumber();
                        memberScopeNew.put(number, memberNumber);
                        combineResultMap.putAll(memberScopeNew);
                    }
                }
            }
            // Row members are applied last, so they win over column-mapped members for the same
            // dimension.
            combineResultMap.putAll(memberScope);
            // A map is added even when every mapping entry was skipped, in which case it holds
            // only the row members.
            memberScopeList.add(combineResultMap);
        }
    }


    protected Boolean beforeEntryEntityExport() {
        return false;
    }

    private void checkBeforeUnSubmit(BeforeDoOperationEventArgs args) {
        String billNumber = getBillNumber();
        String billType = getBillType();
        // Without both a bill number and a type, revoke proceeds with no central-approval check.
        if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(billType)) {
            return;
        }
        Map<String, String> billInfo = new HashMap<>(16);
        billInfo.put(billNumber, billType);
        String confirmMessage = CentralAppBillService.getInstance().checkBeforeRevoke(billInfo);
        if (StringUtils.isNotEmpty(confirmMessage)) {
            // The revoke is cancelled while the confirm is open. The answer returns through the
            // "unSubmit" callback key.
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unSubmit", this));
            args.setCancel(true);
        }
    }

    protected void mainEntryEntityExport() {
        // 子类实现各自导出逻辑
    }

    /**
     * 打开附件查看界面
     */
    protected void openViewAttachment(List<Long> relationIds) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvebill_attachment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("附件查看", "BgApplyBillBasePlugin_4", "epm-eb-formplugin", new Object[0]));
        Map<String, Object> params = new HashMap<>(16);
        // The id list is serialized to Base64 so that it can travel as a single custom parameter.
        params.put("relationIds", SerializationUtils.serializeToBase64(relationIds));
        params.put("modelId", getModelId());
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 暂存逻辑
     */
    private void doSave(BeforeDoOperationEventArgs args, String opKey) {
        BillVerifyResult verifyResult = new BillVerifyResult();
        // 进行业务数据装载并生成相应的数据包（如果需要则进行保存操作）
        saveBillData(false, opKey, verifyResult);

        // A bill that is neither a collect bill nor an apply bill is marked to cancel the save
        // after its data has been assembled.
        if (!this.isCollectBill() && !this.isApplyBill()) {
            verifyResult.setCancel(true);
        }

        // 保存提交过程处理
        handleVerifyResult(args, verifyResult,
                ResManager.loadKDString("保存成功。", "BgApplyBillBasePlugin_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("保存失败", "BgApplyBillBasePlugin_6", "epm-eb-formplugin", new Object[0])
        );

    }

    /**
     * 主单据检查
     */
    protected void checkMainBillSave(BillVerifyResult verifyResult) {
        // This check runs only when earlier checks passed, so it adds at most one message.
        if(verifyResult.isSuccess()){
            Long billId = getBillId();
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_centralappbill");
            if(data != null){
                // A parentid of null or 0 marks a main bill. Only main bills are checked against
                // their child bills.
                Long parentid = data.getLong("parentid");
                //是主单
                if (parentid == null || parentid.longValue() == 0) {
                    // Cancelled child bills are ignored. Any other child blocks the save unless
                    // the main bill's item status is full approval or all returned.
                    QFilter filter = new QFilter("parentid", "=", data.getLong("id"));
                    filter.and(new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber()));
                    boolean exists = QueryServiceHelper.exists("eb_centralappbill", filter.toArray());
                    String itemstatus = data.getString("itemstatus");
                    //存在子单，但是没有审批完成
                    if (exists && !(AppBillSubStatusEnum.FULL_APPROVE.getNumber().equals(itemstatus) ||
                            AppBillSubStatusEnum.ALL_RETURN.getNumber().equals(itemstatus))) {
                        verifyResult.addResutInfo(ResManager.loadKDString("存在没有审批完成的子单，请稍候操作。", "", ""));
                        verifyResult.setSuccess(false);
                    }
                }
            }
        }
    }



    protected void doViewAjust() {
        Tab tab = this.getControl("tabap");
        String currentTab=tab.getCurrentTab();
        // This is the same tab-to-grid mapping as substring(3): "tabentryentity2" becomes
        // "entryentity2".
        String entityName =currentTab.replaceAll("tabentryentity","entryentity");
        EntryGrid entrygrid = this.getView().getControl(entityName);
        // A focus row of -1 means no row is focused, and then only a tip is shown.
        int currentRowIndex = entrygrid.getEntryState().getFocusRow();
        if (currentRowIndex>-1){
            selectRowDimInfo(currentRowIndex, entityName);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","BgApplyBillBasePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void doDataInit(BeforeDoOperationEventArgs args) {
        // The triggering operation is always cancelled, and the work moves to the modal form. Its
        // close result comes back under "btn_datainit".
        args.setCancel(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_bgapplybill_datainit");
        formShowParameter.setCustomParam("bizCtrlRangeId",this.getBizCtrlRangeId());
        Tab tabap = this.getView().getControl("tabap");
        String currentTab=tabap.getCurrentTab();
        String entryentityname=currentTab.substring(3);//去掉前缀
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig=entryTemplateConfig.get(entryentityname);

        formShowParameter.setCustomParam("modelId",this.getModelId());
        formShowParameter.setCustomParam("org",this.getBgOrgId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The chosen entry's template config is sent as JSON, keyed by the grid key derived from
        // the current tab.
        formShowParameter.setCustomParam("entityEntryTemplateConfig", SerializationUtils.toJsonString(entityEntryTemplateConfig));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_datainit"));
        formShowParameter.setCaption(ResManager.loadKDString("数据初始化维度选择", "BgApplyBillBasePlugin_8", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }


    /*-------------------------------业务行新增------------------------------------*/


    private void doBizEntryAddNew(BeforeDoOperationEventArgs args) {

        // The triggering operation is always cancelled. When the checks pass, the per-entry
        // operation is invoked in its place.
        args.setCancel(true);
        Tab tab = this.getView().getControl("tabap");
        String currentTab=tab.getCurrentTab();
        // The tab key is expected to start with the 14-character prefix "tabentryentity", and the
        // rest picks the operation. For example, "tabentryentity2" gives "biznewentry2". A key
        // shorter than 14 characters throws StringIndexOutOfBoundsException.
        String trueOperation ="biznewentry"+ currentTab.substring(14);
        // Dropping "tab" maps the tab key to its grid key, so "tabentryentity2" becomes
        // "entryentity2". This key also indexes the page cache and the template configs.
        String entryentityname=currentTab.substring(3);//去掉前缀
        String busPlanDetailRowInfo = (String)this.getView().getPageCache().get("combinedimension" + entryentityname);
        EntryGrid entrygrid = this.getView().getControl(entryentityname);
        int currentRow = entrygrid.getEntryState().getFocusRow();
        // A focus row of -1 means no row is focused.
        if (currentRow == -1){
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的“业务计划明细”。","BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig=entryTemplateConfig.get(entryentityname);
        String bizentityName="biz"+entryentityname;
        EntryTemplateConfig bizentityEntryTemplateConfig=entryTemplateConfig.get(bizentityName);
        // If either the entry or its "biz" entry has no template config, the add is dropped with
        // no tip.
        if(entityEntryTemplateConfig==null || bizentityEntryTemplateConfig==null) return;
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        Object value = this.getModel().getValue(busPlanDetailKey,currentRow);
        // Only a value whose text parses as "true" counts as ticked. The cached row info for this
        // entry must also be non-empty.
        if (value == null || !Boolean.parseBoolean(value.toString()) || StringUtils.isEmpty(busPlanDetailRowInfo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的“业务计划明细”。","BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
        }else {
            this.getView().invokeOperation(trueOperation);
        }
    }


    private void doSubmit(BeforeDoOperationEventArgs args) {
        try {
            BillVerifyResult verifyResult = new BillVerifyResult();
            // Saving runs first against the verify result. Only a failed result cancels the
            // submit.
            saveBillData(true, "", verifyResult);

            if (!verifyResult.isSuccess()) {
                args.setCancel(true);
                this.handleVerifyResult(args, verifyResult, ResManager.loadKDString("保存成功。",  "BgApplyBillBasePlugin_5", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存失败",  "BgApplyBillBasePlugin_6", "epm-eb-formplugin", new Object[0]));
                // This replaces the single-message cancel text set by handleVerifyResult with all
                // messages joined by ";". For example, messages "a" and "b" give "a;b".
                args.setCancelMessage(String.join(";", verifyResult.getResultInfo()));
            }
        }catch (Exception e){
            // Any exception during saving cancels the submit and shows its message.
            this.getView().showErrorNotification(ResManager.loadResFormat("提交失败：%1", "BgApplyBillBasePlugin_10", "epm-eb-formplugin", new Object[]{e.getMessage()}));
            args.setCancel(true);
        }
    }

    protected void handleVerifyResult(BeforeDoOperationEventArgs args, BillVerifyResult verifyResult, String sussCaption, String errorCaption) {
        // Either flag cancels the operation. The success caption only shows when a check asked to
        // cancel but did not fail. A failure with an empty message list cancels with no notice.
        if (verifyResult.isCancel() || !verifyResult.isSuccess()) {
            args.setCancel(true);
            if (verifyResult.isSuccess()) {
                this.getView().showSuccessNotification(sussCaption);
            } else {
                List<String> resultInfo = verifyResult.getResultInfo();
                // A single message goes into a tip and the cancel message. Two or more messages
                // open an error list form instead.
                if (resultInfo.size() == 1) {
                    this.getView().showTipNotification(errorCaption + ":" + resultInfo.get(0));
                    args.setCancelMessage(resultInfo.get(0));
                } else if (resultInfo.size() > 0) {
                    CommonServiceHelper.showErrorInfoForm(this.getView(), resultInfo, errorCaption);
                }
            }
        }

    }

    protected void checkBillExist(BillVerifyResult result) {
        if (!this.isApplyBill() && !this.isCollectBill()) {
            return;
        }

        if ( result.isSuccess()) {
            Long id = (Long)this.getValue("id", (Object)null);
            // Only new bills, with id null or 0, are checked. Saved bills skip this check.
            if (id == null || id.equals(0L)){
                // This local variable shadows the billType field.
                String billType = this.getBillType();
                ApplyBillType billTypeByNumber = ApplyBillType.getBillTypeByNumber(billType);
                Long yearId = (Long)this.getView().getFormShowParameter().getCustomParam("yearId");
                Long versionId = (Long)this.getView().getFormShowParameter().getCustomParam("versionId");
                Long dataTypeId = (Long)this.getView().getFormShowParameter().getCustomParam("dataTypeId");
                // There can be one bill per scheme, year, version, data type, organisation and
                // bill type. A match both fails and cancels the save.
                QFBuilder qfBuilder = new QFBuilder("applyscheme", "=", this.getSchemeId());
                qfBuilder.add("year", "=", yearId);
                qfBuilder.add("version", "=", versionId);
                qfBuilder.add("datatype", "=", dataTypeId);
                qfBuilder.add("org.id", "=", this.getBgOrgId());
                qfBuilder.add("billtype", "=", billType);
                if (QueryServiceHelper.exists("eb_bgapplybill", qfBuilder.toArrays())) {
                    result.setSuccess(false);
                    result.setCancel(true);
                    result.addResutInfo(ResManager.loadResFormat("该组织在该维度组合下的方案中已经存在“%1”。",  "BgApplybillListPlugin_2", "epm-eb-formplugin", new Object[]{billTypeByNumber.getName()}));
                }
            }
        }


    }

    protected void checkBillNumberRepeat(BillVerifyResult result) {
        if (!this.isApplyBill() && !this.isCollectBill()) {
            return;
        }

        if (result.isSuccess()) {
            Long id = (Long)this.getValue("id", (Object)null);
            String billNo = (String)this.getValue("billnumber", (Object)null);
            long modelId = this.getModelId();
            // Bill numbers are unique within one model. The current id is passed along with the
            // filter.
            QFilter qFilter = new QFilter("billnumber", "=", billNo);
            qFilter.and("model", "=", modelId);
            if (NumberCheckUtils.checkNumberExist("eb_bgapplybill", new QFilter[]{qFilter}, id)) {
                result.setSuccess(false);
                result.setCancel(true);
                result.addResutInfo(ResManager.loadKDString("编码已存在，请重新输入。",  "SaveCheck_1", "epm-eb-common", new Object[0]));
            }
        }

    }

    /**
     * 由申报方案进入的申报单才需要检查方案是否已下达给组织并进行提示。
     * 只在申报单新增的时候检验，编辑的时候不需要检验。
     * 如果方案已取消下达，则提示。
     */
    protected Boolean checkSchemeAssgin() {
        Boolean exist=true;
        if (!this.isApplyBill() && !this.isCollectBill()){
            return exist;
        }
        // This is checked only when the form opens in add-new status. Edits and other bill kinds
        // return true.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
            Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
            Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
            QFBuilder qfBuilder = new QFBuilder("scheme", "=", this.getSchemeId());
            qfBuilder.add("year", "=", yearId);
            qfBuilder.add("version", "=", versionId);
            qfBuilder.add("datatype", "=", dataTypeId);
            exist = QueryServiceHelper.exists("eb_schemeassign", qfBuilder.toArrays());
            if (!exist) {
                this.getView().showTipNotification(ResManager.loadKDString("组织所在的方案已取消下达。", "BgApplyBillBasePlugin_11", "epm-eb-formplugin", new Object[0]));
            }
        }
        return exist;
    }

    private DynamicObject getRejectLog(String spNumber, String bhNumber, Long curTemplateId, Long rejectUserId, Object[] rowData, String entityName, Object modifyRowData, boolean isLeafData) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_billrejectlog");
        
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();

        // entityName must have a template config here, or the next line throws
        // NullPointerException.
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();    //模板的所有列
        // Columns whose key ends in "_text" are left out before row values are mapped and
        // converted by unit.
        List<BaseColumn> baseColumns = entryColumns.stream().filter(t->!t.getKey().endsWith("_text")
        ).collect(Collectors.toList());

        String unit = entryTemplateConfig.getUnit();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();

        //修改的行数据
        if(modifyRowData != null && StringUtils.isNotEmpty(modifyRowData.toString())){
            // modifyRowData must be a List of Object[] rows. Each row adds one detail line to the
            // log.
            List<Object[]> modifyRowDataList = (List<Object[]>)modifyRowData;
            for (Object[] objects : modifyRowDataList) {
                Object[] newData = RejectBillService.getInstance().setRowDataToMap(objects, baseColumns);
                newData = RejectBillService.getInstance().changeRowMapValueByUnit(newData, unit, baseColumns, currencyColumnKeys, false);
                DynamicObjectCollection detailEntity = log.getDynamicObjectCollection("entryentity");
                DynamicObject detailRow = detailEntity.addNew();
                detailRow.set("fmodifyrowdatajson", SerializationUtils.toJsonString(newData));
                // Both JSON fields start with the same converted row.
                detailRow.set("fmodifyrowdatajsonnew", SerializationUtils.toJsonString(newData));
            }
        }

        log.set("model", this.getModelId());
        log.set("spbillnumber", spNumber);
        log.set("bhbillnumber", bhNumber);
        log.set("templateid", curTemplateId);

        Object[] newRowData = RejectBillService.getInstance().setRowDataToMap(rowData, baseColumns);
        newRowData = RejectBillService.getInstance().changeRowMapValueByUnit(newRowData, unit, baseColumns, currencyColumnKeys, false);
        String dataJson = JSON.toJSONString(newRowData);

        log.set("datajson", dataJson);

        //基础属性
        log.set("rejectstatus", RejectStatusEnum.reject.getCode());
        log.set("rejectuser", rejectUserId);
        log.set("creater", this.getUserId());
        log.set("createdate", new Date());
        return log;
    }

    /**
     * 退回额外数据放入
     */
    protected void getRejectLog(Object[] rowData, String entityName, DynamicObject log) {

        //默认不处理，子类可重写
    }

    private DynamicObject getRejectBill(String spNumber, String bhNumber, Long curTemplateId, RejectUserDto rejectUserDto,CentralAppShowInfo showInfo) {
        Long rejectUserId = rejectUserDto.getUserId();
        DynamicObject dyNew = BusinessDataServiceHelper.newDynamicObject("eb_bgapplybill");

        //根据单据编号去总单据中查找组织
        QFilter orgFilter = new QFilter("model", "=", this.getModelId());
        orgFilter.and(new QFilter("billno", "=", spNumber));
        // The org comes from the central bill with the same model and bill number. If no such bill
        // is found, org stays unset.
        DynamicObject centralbill = QueryServiceHelper.queryOne("eb_centralappbill", "reportentity", orgFilter.toArray());
        if (centralbill != null) {
            long reportentity = centralbill.getLong("reportentity");
            dyNew.set("org", reportentity);
        }
        dyNew.set("year", this.getModel().getValue("year"));//年
        dyNew.set("applyscheme", this.getReportSchemeId());
        dyNew.set("model", this.getModelId());//模型
        dyNew.set("billnumber", bhNumber);
        dyNew.set("srcbillnumber",spNumber);
        dyNew.set("budgetorg", this.getModel().getValue("budgetorg"));
        dyNew.set("creater", this.getUserId());
        dyNew.set("createdate", new Date());
        boolean applyAuditBill = isApplyAuditBill();
        // Audit-side bills produce an apply reject bill, and all others a collect reject bill.
        String billType = applyAuditBill ? ApplyBillType.APPLYREJECT.getNumber() : ApplyBillType.COLLECTREJECT.getNumber();
        dyNew.set("billtype", billType);
        dyNew.set("billstatus", "A");
        dyNew.set("templateid", curTemplateId);
        // The rejected user becomes the proposer, while creator, modifier and auditor are all the
        // current user.
        dyNew.set("proposer", rejectUserId);
        dyNew.set("modifier", this.getUserId());
        dyNew.set("modifydate", new Date());
        dyNew.set("auditor", this.getUserId());
        dyNew.set("auditdate", new Date());
        dyNew.set("createrorg", UserServiceHelper.getUserMainOrgId(this.getUserId()));
        //退回信息
        CentralAppShowInfo centralAppShowInfo = new CentralAppShowInfo();
        // The same bill number fills both the exact bill code and the rejected apply bill.
        centralAppShowInfo.setBillNo(rejectUserDto.getBillNo());//精确单据编码
        centralAppShowInfo.setCurPlans(rejectUserDto.getPlanCodeSet());//定位计划编码
        centralAppShowInfo.setRejectapprovebillno(rejectUserDto.getBillNo());//退回的申请单据
        // Level, adjust dimension and reject node are copied only when showInfo is given.
        if(showInfo != null){
            centralAppShowInfo.setAppDimMemLevel(showInfo.getAppDimMemLevel());
            centralAppShowInfo.setAdjustDimensionNumber(showInfo.getAdjustDimensionNumber());
            centralAppShowInfo.setRejectNode(showInfo.getRejectNode());//退回节点
            centralAppShowInfo.setRejectNodeName(showInfo.getRejectNodeName());
        }
        // The reject details are stored as JSON in auditpath.
        dyNew.set("auditpath", SerializationUtils.toJsonString(centralAppShowInfo));
        return dyNew;
    }

	protected List<Map<String, String>> getSelectedMemberScope(String entityName){
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		Long bizCtrlRangeId = getBizCtrlRangeId();
		Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		EntryGrid entryGrid = getControl(entityName);
		int[] selectRows = entryGrid.getSelectRows();
		// Columns whose key ends with "_text" are dropped, so the key lookup below matches only
		// the main column.
		List<BaseColumn> mainColumns = entryTemplateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());

		// Holds one map per selected row, in selection order, mapping dimension number to member
		// number.
		List<Map<String, String>> memberScopeList = new ArrayList<Map<String, String>>(selectRows.length);

		for (int rowIndex : selectRows) {
			Map<String, String> memberScope = new HashMap<String, String>(16);
			DynamicObject rowObj = getModel().getEntryRowEntity(entityName,rowIndex);
			for (String dimKey : entryTemplateConfig.getDimKeysList()) {
				// Every dimension key must have a matching main column; otherwise get() throws
				// NoSuchElementException.
				BaseColumn column = mainColumns.stream().filter(e -> e.getKey().equals(dimKey)).findFirst().get();
				String dimNumber;
				if(column instanceof DimensionColumn ){
					dimNumber = ((DimensionColumn) column).getDimNumber();

				}else if(column instanceof RowDimensionColumn){
					dimNumber = ((RowDimensionColumn)column).getDimNumber();
				}else {
					long dimId= ((RelationDimensionColumn) column).getDimensionId();
					dimNumber = modelCache.getDimension(Long.valueOf(dimId)).getNumber();
				}

				Object o = rowObj.get(column.getKey());
				// Each dimension cell of a selected row must hold a member object; an empty cell
				// fails here.
				long memberId = (Long)((DynamicObject)o).getPkValue();

				Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), Long.valueOf(memberId));

				memberScope.put(dimNumber, member.getNumber());
			}
			memberScopeList.add(memberScope);
		}
		return memberScopeList;
	}

/**
	 * @description 对选中的行打开其调整记录页面
	 * @param rowIndex
	 * @param entityName
	 */
	private void selectRowDimInfo(int rowIndex, String entityName) {
		DynamicObject row = getModel().getEntryRowEntity(entityName,rowIndex);
		// A row with id 0 has not been saved yet, so it has no adjustment record to show.
		if(row == null || row.getLong("id") == 0){
			//只针对存在数据Id的行，才可查看调整记录
			return;
		}

		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		FormShowParameter adjustShowPage = getAdjustRecordForm(entryTemplateConfig,row,entityName);
		if(adjustShowPage != null) {
			getView().showForm(adjustShowPage);
		}

		return;
	}

	/**
	 * Returns null by default, so no page opens unless a subclass overrides this.
	 */
	protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj,String entityNumber) {
		return null;
	}

	protected void afterSaveData(BillSaveEventArgs eventArgs) {
		lockFieldAfterSave();

		saveQuoteInfo(eventArgs);

		setEntryRowChanged();

		reCacheInitEntityData();

		// Attachments are deleted before new ones are saved.
		deleteAttachment();
		saveAttachment();

		// 写入操作日志
		MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BgApplyBillBasePlugin_27", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存单据“%1$s”成功", "BgApplyBillBasePlugin_28", "epm-eb-formplugin");
		// The log uses the bill number twice: as the log key and as the %1$s argument of the
		// description.
		writeLog(getBillNumber(), "save", opName, opDesc, new String[]{getBillNumber()});
	}

	protected void reCacheInitEntityData(){

	}

	protected void saveQuoteInfo(BillSaveEventArgs eventArgs){

	}
	/**
	 * 保存关联成员信息
	 */
	protected void saveQuteInfo4AuditBill(BillSaveEventArgs eventArgs) {
		//先查出当前保存修改的行
		Map<String, Map<Integer, Long>> newRowIndexMapId = eventArgs.getNewRowIndexMapId();
		if(newRowIndexMapId == null || newRowIndexMapId.isEmpty()) return;
		Map<String, Set<Integer>> selectRowIndex = new HashMap<>(newRowIndexMapId.size());
		// Only the row indexes are passed on; the new row ids are not used.
		newRowIndexMapId.forEach((k, v) -> selectRowIndex.put(k, v.keySet()));
		List<MemberQuoteDao> quoteList = selectMemberQList(selectRowIndex);
		// The quote service is called only when at least one dimension has members.
		if(quoteList.size() > 0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",new Object[]{quoteList});
		}
	}

	protected List<MemberQuoteDao> selectMemberQList(Map<String, Set<Integer>> selectRowIndex) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long billId = getBillId();

		List<MemberQuoteDao> quotes = Lists.newLinkedList();
		// A null map means every row of every entry. An entry with no key in the map is also taken
		// whole.
		if (selectRowIndex == null) {
			selectRowIndex = new HashMap<>(16);
		}
		// Linked map and sets keep first-seen order and drop member ids repeated across rows and
		// entries. This yields one quote per dimension.
		Map<Long, Set<Long>> dimMembers = Maps.newLinkedHashMap();
		for (Map.Entry<String, EntryTemplateConfig> templateConfig : this.getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
			Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getValue().getDatasetId());
			String entryKey = templateConfig.getKey();
			Map<String, String> dimColumnNumbers = BgApplyBillUtils.getInstance().getDimColumnNumbers(templateConfig.getValue(), modelCacheHelper);
			DynamicObjectCollection entity = getModel().getEntryEntity(entryKey);
			Set<Integer> rowIndexs = selectRowIndex.get(entryKey);
			// Zero-based and counted for every row, to match the selected index sets.
			int rowIndex = 0;
			for (DynamicObject entryRow : entity) {
				if (rowIndexs == null || rowIndexs.contains(rowIndex)) {
					dimColumnNumbers.forEach((key, value) -> {
						DynamicObject dimMember = entryRow.getDynamicObject(key);
						if (dimMember != null) {
							String number = dimMember.getString("number");
							Dimension dimension = modelCacheHelper.getDimension(value);
							if (dimension != null) {
								Set<Long> members = dimMembers.computeIfAbsent(dimension.getId(), k -> new LinkedHashSet<>());
								members.add(dimension.getMember(dimViewMap.get(dimension.getNumber()), number).getId());
							}
						}
					});
				}
				rowIndex++;
			}
		}
		dimMembers.forEach((dimensionId, memberIds) -> {
			quotes.add(new MemberQuoteDao(modelId, getBizCtrlRangeId(), dimensionId, memberIds, MemberQuoteResourceEnum.ApplyBill, billId));
		});
		return quotes;
	}

	private void lockFieldAfterSave() {
		// 锁定前端控件
		this.getView().setEnable(false, new String[] { "billnumber" });
	}

	protected void batchSetItemVisable(boolean visable, BillFieldStatus status){

	}

	/**
	 * 获取单据编号
	 * 
	 */
	@Override
	public String getBillNumber() {
		String billNumber = (String) this.getModel().getValue("billnumber");
		return billNumber;
	}

	/**
	 * 保存单据
	 * @param isSubmit true-提交  false-保存
	 * @param opKey
	 * @param verifyResult
	 */
	@Override
	public void saveBillData(boolean isSubmit,String opKey,BillVerifyResult verifyResult) {
		BillSaveEventArgs eventArgs = new BillSaveEventArgs();
		eventArgs.setOpKey(opKey);
		eventArgs.setSubmit(isSubmit);
		// Attaching the event args lets the checks read the op key and the submit flag.
		verifyResult.setEventArgs(eventArgs);

		doCheckBeforeSave(verifyResult);

		refreshOlapDataBeforeSave();

		LogHelper logHelper = new LogHelper(this.getBillNumber(), log);
		beforeSaveBillData(eventArgs);
		logHelper.addInfoLog("doCheckBeforeSave");
		// doCheckBeforeSave and beforeSaveBillData may mark the result as failed. In that case
		// nothing is saved and no exception is raised.
		if(verifyResult.isSuccess()){
			// The bill save, the pre-finish hook and the OLAP write share one OLAP transaction.
			// afterSaveData runs only after this handle is closed and nothing was thrown.
			try (OlapTXHandle tx = OlapTX.required("saveBillData")) {
				try {
					saveBillData(eventArgs);
					logHelper.addInfoLog("saveBillData");
					beforeFinishSaveData(eventArgs);
					logHelper.addInfoLog("beforeFinishSaveData");
					saveAllTemplateDataToOlap(eventArgs);
					logHelper.addInfoLog("saveAllTemplateDataToOlap");
				} catch (Throwable e) {
					// Only a numeric out-of-range SQL cause is turned into a KDBizException here;
					// any other error goes on below to mark the transaction for rollback and is
					// rethrown.
					checkSqlException(e);
					tx.markRollback();
					log.info(getClass().getName() + "saveBillData:" + ThrowableHelper.toString(e));
					throw e;
				}
			}
			afterSaveData(eventArgs);
			logHelper.addInfoLog("afterSaveData");
		}
	}

	/**
	 * 判断所有维度成员是否有修改成员的权限
	 */
	private ArrayList<String> checkWriteAuthority() {
		ArrayList<String> entityMesg = new ArrayList<>(16);
		// When notRejectBill holds, the check is skipped and an empty list is returned.
		if (notRejectBill(getBillType())){
			return entityMesg;
		}
		IModelCacheHelper modelCacheHelper  = ModelCacheContext.getOrCreate(getModelId());
		Map<String, EntryTemplateConfig> entityTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
		Set<Long> tempIds = new HashSet<>(16);
		entityTemplateConfig.values().forEach( config -> tempIds.add(config.getTemplateID()));
		// Template id 0 is removed so that no column config is queried for it.
		tempIds.remove(Long.valueOf(0L) );
		//是否为驳回状态且是否是公式计算列【被驳回就是不可编辑列，特殊处理公式计算列】
		Set<String> fromEditcloKey = new HashSet<>(16);
		String fromEditCloumn = getPageCache().get("fromEditCloumn");
		if (fromEditCloumn != null) {
			fromEditcloKey = SerializationUtils.fromJsonString(fromEditCloumn, HashSet.class);
		}
		// If the page cache holds no edited column keys, there is nothing to check.
		if (fromEditcloKey.size() == 0){
			return entityMesg;
		}

		FormTypeEnum byBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());

		Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(tempIds, byBillType);

		// Entries whose key starts with the BIZ area number are skipped.
		List<Map.Entry<String, EntryTemplateConfig>> entryList = entityTemplateConfig.entrySet().stream().filter( e -> !e.getKey().startsWith(ApplyDimAreaPanelEnum.BIZ.getNumber())).collect(Collectors.toList());
		for(Map.Entry<String, EntryTemplateConfig> entry :entryList){
			EntryTemplateConfig templateConfig = entry.getValue();
			Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
			//权限检查实例化
			DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(getModelId(), getDatasetId(entry.getKey()));
			DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(getModelId(), getDatasetId(entry.getKey()));
			Map<String, Long> allGroup = new HashMap<>(16);
			//获取当前模板各列的审计线索配置
			Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail = auditTrailAllCfg.get(templateConfig.getTemplateID());
			Map<String, Long> hideDimMembers = templateConfig.getHiddenDimMemMap();
			// allGroup lives for the whole entry. Hidden dimension members go in first, and later
			// puts of measure and row dimensions replace values for the same dimension.
			allGroup.putAll(hideDimMembers);
			List<BaseColumn> rowBaseColumn = templateConfig.getEntryColumns().stream().filter(e -> e instanceof RowDimensionColumn).collect(Collectors.toList());
			String subtotalKey = templateConfig.getSubtotalKey();
			// i is incremented before the subtotal skip, so the message shows the 1-based row
			// position including subtotal rows.
			int i = 0;
			for( DynamicObject row : getModel().getEntryEntity(entry.getKey())){
				i++;
				// The subtotal field must hold a non-null Boolean, or the unboxing throws.
				if ((Boolean) row.get(subtotalKey)) {
					//过滤掉小计行
					continue;
				}
				List<BaseColumn> measureCols = templateConfig.getEntryColumns().stream().filter(e -> e instanceof DimensionDataColumn && templateConfig.getModifKeys().contains(e.getKey())).collect(Collectors.toList());
				for(BaseColumn column:measureCols){
					if (column.getIspullfrommodel()){
						continue;
					}
					String remidMesg = "";
					Set<String> fromFormulaKey = new HashSet<>(16);
					if (((DimensionDataColumn)column).getOpenCalFormula()){
						String formula = ((DimensionDataColumn) column).getFormula();
						for (String key:fromEditcloKey){
							// Substring match: any formula whose text contains an edited column
							// key counts as dependent.
							if (formula.contains(key)){
								remidMesg = ResManager.loadResFormat("(公式计算列)", "BgApplyBillBasePlugin_39", "epm-eb-formplugin");
								fromFormulaKey.add(column.getKey());
								break;
							}
						}
					}
					// Formula columns found so far join the edited set, so later columns and rows
					// whose formulas reference them are also checked.
					fromEditcloKey.addAll(fromFormulaKey);
					if (!fromEditcloKey.contains(column.getKey())){
						continue;
					}
					Map<String, Long> dimMeasureGroup = BgApplyBillUtils.getInstance().getDimMembersFromMeasureColumnIds(modelCacheHelper,column);
					// The audit trail adjust member is added only for bill types other than APPLY,
					// and only when the column has an adjust member number.
					if (refAuditTrail != null && !getBillType().equals(ApplyBillType.APPLY.getNumber())){
						ApplyTemplateAtAllCfgEntity auditTrailNums = refAuditTrail.get(column.getKey());
						if(auditTrailNums != null && StringUtils.isNotEmpty(auditTrailNums.getAdjustMembNum())) {
							Member metric = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, auditTrailNums.getAdjustMembNum());
							dimMeasureGroup.put(SysDimensionEnum.AuditTrail.getNumber(), metric.getId());
						}
					}
					allGroup.putAll(dimMeasureGroup);
					Map<String, Long> rowDimGroup = new HashMap<>(16);
					for(BaseColumn rowColumn : rowBaseColumn){
						RowDimensionColumn rowBaseCol = (RowDimensionColumn) rowColumn;
						DynamicObject rowObject = row.getDynamicObject(rowColumn.getKey());
						String dimNumber = rowBaseCol.getDimNumber();
						// Stays 0 when the cell is empty or the number is not found in the dataset
						// view.
						long dimNumberKey = 0;
						if(rowObject != null ){
							String number = rowObject.getString("number");
							Member metric = modelCacheHelper.getMember(rowBaseCol.getDimNumber(), viewIds.get(rowBaseCol.getDimNumber()), number);
							if(metric != null ){
								dimNumberKey = metric.getId();
							}
						}
						rowDimGroup.put(dimNumber,dimNumberKey);
					}
					allGroup.putAll(rowDimGroup);
					//根据权限核实当前列是否直接过滤
					if (!writePermChecker.hasAllPerm() && !readPermChecker.hasAllPerm()) {
						Map<String, MemberItem> memberGroup = new HashMap<>(16);
						for (Map.Entry<String, Long> dimEntry : allGroup.entrySet()) {
							MemberItem mi = new MemberItem(true, dimEntry.getValue());
							memberGroup.put(dimEntry.getKey(), mi);
						}
						if (readPermChecker.check(memberGroup)) {
							if (!writePermChecker.check(memberGroup)){
								String message = ResManager.loadResFormat("预算申报信息-%1中第%2行%3列%4", "BgApplyBillBasePlugin_36", "epm-eb-formplugin", entry.getValue().getName(), i, column.getTitle(), remidMesg);
								entityMesg.add(message);
							}
						}
					}
				}
			}
		}
		if (entityMesg.isEmpty()){
			return entityMesg;
		}
		// The dialog is shown only when there is at least one message.
		sendRemindMessage(entityMesg);
		return entityMesg;
	}
	//拼接无效数据解析，并且出现弹框提醒
	private void sendRemindMessage(ArrayList<String> remends){
		if (remends.isEmpty()){
			return;
		}
		StringBuilder msg = new StringBuilder();
		int i = 1;
		String detail =ResManager.loadKDString("当前用户没有以下填报数据的写入权限，导致此部分数据修改无效，以下数据无法进行提交。", "BgApplyBillBasePlugin_37", "epm-eb-formplugin");
		for (String remend : remends){
			// Items are numbered from 1, one per line, separated by CRLF.
			msg.append(i).append(".").append(remend).append("\r\n");
			i++;
		}
		this.getView().showMessage(detail ,msg.toString(), MessageTypes.Default);
	}

	private void checkSqlException(Throwable e){
		Throwable cause = e.getCause();
		if(cause instanceof SQLException){
			String sqlState = ((SQLException) cause).getSQLState();
			// SQL state 22003 is the standard numeric out-of-range code. Only the direct cause is
			// inspected; a match becomes a business error with the 12-digit limit message, and
			// anything else returns so the caller rethrows the original.
			if("22003".equals(sqlState)){
				throw new KDBizException(ResManager.loadKDString("保存失败，单元格录入数值超出录入范围，请控制录入数据在12位以内。", "BgApplyBillBasePlugin_33", "epm-eb-formplugin"));
			}
		}
	}

	/**
	 * 查询单据
	 * @param billNumbers 单号集合
	 * @return <单号,单据对象> map
	 */
	protected Map<Object, DynamicObject> queryApplyBill(Set<String> billNumbers) {
		QFilter filter = new QFilter("billnumber", "in", billNumbers);
		return BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());
	}

	protected Map<Object, DynamicObject> queryCenApplyBill(Set<String> billNumbers) {
		QFilter filter = new QFilter("billno", "in", billNumbers);
		return BusinessDataServiceHelper.loadFromCache("eb_centralappbill", filter.toArray());
	}


    /**
     * The owner id comes first, then ids from the approval chain, then subclass ids. Duplicates
     * may occur.
     */
    protected List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);
        Long ownerBillId = this.getOwnerBillId();
        // A bill not yet saved has no id, so it contributes nothing.
        if (!IDUtils.isEmptyLong(ownerBillId)) {
            result.add(ownerBillId);
        }
        result.addAll(this.getRelationIdsFromChain());
        result.addAll(this.getOtherBillIds());
        return result;
    }

    /**
     * 主单据id
     */
    protected Long getOwnerBillId() {
        return IDUtils.toLong(this.getModel().getValue("id"));
    }

    /**
     * 其他关联单据id，默认为空
     */
    protected List<Long> getOtherBillIds() {
        // Subclasses override this to add more bills whose attachments are shown.
        return new ArrayList<>(16);
    }

    /**
     * 审批链上的单据信息
     */
    private List<Long> getRelationIdsFromChain() {
        List<Long> relationIds = new ArrayList<>(16);
        // 集团+分级关联单据的单据编码集合
        Set<String> numbers = new HashSet<>(16);
        //1、获取和casades相连的centralappbill单据
        CentralAppShowInfo config = this.getCentralAppShowInfo();
        if (config == null) {
            return relationIds;
        }
        CentralAppChain centralAppChain = config.getCentralAppChain();
        if (centralAppChain == null) {
            return relationIds;
        }
        List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(centralAppChain);
        for (List<String> appChain : centralAppChains) {
            numbers.addAll(appChain);
        }
        // Report bill numbers are merged with the chain numbers. The set keeps each number once
        // before querying.
        numbers.addAll(config.getReportBillNos());
        //2、根据编码获取填报申请单(分级单据，单据基础界面)
        Map<Object, DynamicObject> dynamicObjectMap = this.queryApplyBill(numbers);
        //3、根据编码获取填报申请单（集团，单据基础界面）
        Map<Object, DynamicObject> dynamicObjectMap1 = this.queryCenApplyBill(numbers);
        // Ids are taken from the map keys via their string form. Both the hierarchical and the
        // group bill queries contribute.
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap1.entrySet()) {
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        return relationIds;
    }


    /**
     * 设置单据附件
     */
    protected List<Map<String, Object>> setAttachments() {
        List<Map<String, Object>> attaches = new ArrayList<>(16);
        AttachmentPanel attachmentPanel = this.getAttachmentPanel();
        // A set, so each bill's attachments are fetched only once. With no ids, nothing is bound
        // and no temporary attachments are cached.
        Set<Long> relationIds = new HashSet<>(this.getRelationIds());
        if (CollectionUtils.isEmpty(relationIds)) {
            return attaches;
        }
        // Each id is queried under both bill forms, because it may belong to either form.
        List<Map<String, Object>> attachmentpanelap = this.getAttachments("eb_bgapplybill", relationIds, "attachmentpanelap");
        List<Map<String, Object>> attachmentpanelap1 = this.getAttachments("eb_centralappbill", relationIds, "attachmentpanelap");
        Long ownerBillId = this.getOwnerBillId();
        // The parent id of a group bill is looked up under the hierarchical bill form. Its
        // attachments are listed first.
        Long parentid = CheckIshaveChildFrom(ownerBillId);
        if (parentid != null) {
            List<Map<String, Object>> attachmentpanelap2 = this.getAttachments("eb_bgapplybill", Collections.singleton(parentid), "attachmentpanelap");
            attaches.addAll(attachmentpanelap2);
        }
        attaches.addAll(attachmentpanelap);
        attaches.addAll(attachmentpanelap1);
        // An empty list leaves the panel's current data untouched.
        this.bindAttachments("attachmentpanelap", attachmentPanel, attaches);
        // Unsaved uploads of both forms on this page are cached, so they can be read back later.
        List<Map<String, Object>> attachesTemp = AttachmentServiceHelper.getTempAttachments("eb_bgapplybill", this.getView().getPageId(), "attachmentpanelap");
        attachesTemp.addAll(AttachmentServiceHelper.getTempAttachments("eb_centralappbill", this.getView().getPageId(), "attachmentpanelap"));
        this.setAttPageCache(attachesTemp);
        this.setAttachPanelBtnVisible(attaches);
        return attaches;
    }

    private static Long CheckIshaveChildFrom(Long ownerBillId) {
        // 取集团申请单的父单据id，没有父单据时返回null
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ownerBillId, "eb_centralappbill");
        if (dynamicObject != null) {
            long parentid = dynamicObject.getLong("parentid");
            if (parentid == 0) {
                return null;
            } else {
                return parentid;
            }
        }
        return null;
    }

    protected void bindAttachments(String bindAttachId, AttachmentPanel panel, List<Map<String, Object>> attaches) {
        if (CollectionUtils.isEmpty(attaches)) {
            return;
        }
        panel.bindData(attaches);
    }

    /**
     * 获取关联单据附件
     */
    private List<Map<String, Object>> getAttachments(String formId, Set<Long> relationIdList, String attachId) {
        List<Map<String, Object>> attaches = new ArrayList<>(16);
        for (Long relationId : relationIdList) {
            // One service call per bill id.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, relationId, attachId);
            attaches.addAll(attachments);
        }
        return attaches;
    }

    /**
     * 添加附件信息
     */
    protected void setAttPageCache(List<Map<String, Object>> attachesTemp) {
        IPageCache cache = this.getView().getService(IPageCache.class);
        Map<String, Object> attachmentInfo = new HashMap<>(16);
        attachmentInfo.put("attachmentpanelap", attachesTemp);
        String cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        // The cache key includes the page id, so pages keep separate entries.
        cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    /**
     * 保存场景下，所有模版的数据保存到集市里面
     */
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {

    }

    /**
     * 保存一个模版对应的业务主题的数据到olap集市里面
     *
     * @param measureColKeys 未变动的度量字段，建单会不停修改模板，但是有些字段在单据维度上只能初始化一次，
     *                       第一次后续的保存不能再覆盖进集市
     */
    protected void saveTemplateDataToOlap(String entityKey, EntryTemplateConfig templateConfig,
                                          Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        // This return also skips the subtotal save below, so entities prefixed "biz" never reach
        // the mart.
        if (StringUtils.isNotEmpty(entityKey) && entityKey.startsWith("biz")) {
            //业务实体不进集市
            return;
        }
        //选出来本次保存需保存在olap的数据
        List<OlapDataEntry> templateData = this.getOlapByTemplateData(entityKey, templateConfig, initEntityData, measureColKeys);
        // The mart write is skipped when nothing changed.
        if (templateData.size() != 0) {
            //保存入olap
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            BgApplyBillUtils.getInstance().saveOlapData(templateData, templateConfig.getDatasetId(),
                    this.getUserId(), modelCacheHelper, templateConfig.getNumber());
        }

        //-----------处理明细展开小计数据,将小计数据保存到集市里------------
        Map<String, Map<String, SimpleDynamicObject>> subtotalCache = this.getSubtotalEntryCacheData().getBizEntryCache();
        if (subtotalCache != null) {
            Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = subtotalCache.get(entityKey);
            if (stringSimpleDynamicObjectMap != null) {
                Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
                List<OlapDataEntry> subtotaltemplateData = this.getSubtotalOlapByTemplateData(templateConfig, entityKey, new ArrayList<>(values));
                if (subtotaltemplateData.size() != 0) {
                    //保存入olap
                    IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                    BgApplyBillUtils.getInstance().saveOlapData(subtotaltemplateData, templateConfig.getDatasetId(),
                            this.getUserId(), modelCacheHelper, templateConfig.getNumber());
                }
            }
        }

    }

    /**
     * 筛选保存进olap集市的数据
     *
     * @param entityKey      单据体key
     * @param templateConfig 模板配置信息
     * @param initEntityData 模板的初始信息
     * @param measureColKeys 要排除的度量字段
     */
    protected List<OlapDataEntry> getOlapByTemplateData(String entityKey, EntryTemplateConfig templateConfig,
                                                        Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        List<OlapDataEntry> result = new ArrayList<>(16);
        //模板刚保存时的单据体数据
        List<Object[]> billData = initEntityData.get(entityKey);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        BigDecimal unitData = this.getUnitData(templateConfig.getUnit());

        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);

        List<BaseColumn> measureColumns = new ArrayList<>(16);
        //取自模型成员的 度量
        List<String> pullFromModelCols = new ArrayList<>(16);
        for (BaseColumn entryColumn : templateConfig.getEntryColumns()) {
            // These columns are written only on the first save for the bill's dimensions, so they
            // are excluded here.
            if (measureColKeys != null && measureColKeys.size() != 0 && measureColKeys.contains(entryColumn.getKey())) {
                continue;
            }
            // Calculated columns are always written. Measure and dimension-data columns are
            // written too, but are remembered when they pull values from the model, so they can be
            // skipped below.
            if (ColumnEnum.Cal == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                continue;
            }
            if (ColumnEnum.Measure == entryColumn.getType() ||
                    ColumnEnum.DimensionData == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                if (entryColumn.getIspullfrommodel()) {
                    pullFromModelCols.add(entryColumn.getKey());
                }
            }
        }
        //获取字段对应的维度（去掉公式配置成员的度量），仅作为配置参考
        Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(
                measureColumns, Long.valueOf(templateConfig.getDatasetId()), modelCacheHelper, true);
        //获取维度隐藏维度对应的成员
        Map<String, String> hideDimMembers = instance
                .getHideDimMembersFromTempConfig(modelCacheHelper, (EntryTemplateConfig) this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey.replace("biz", "")));

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();

        List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
        Map<Integer, Map<String, String>> modifyDimGroups = new HashMap<>(16);
        //比较单据体数据和模板数据，区分出哪些数据是新增的，哪些数据是修改的
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entityKey);

        String subtotalKey = templateConfig.getSubtotalKey();
        // "showsubtotal" must hold a non-null Boolean, because unboxing a null throws.
        boolean showsubtotalstatus = (Boolean) this.getModel().getValue("showsubtotal");

        if (billData != null) {
            for (Object[] billDatum : billData) {
                // The index of the entry row whose dimension columns match this template row, or
                // -1 when none matches.
                int i = instance.filterMemMapRow(entity, billDatum, columnIndex,
                        new ArrayList(refDimKeyMap.keySet()));
                Map<String, String> dimMember = new HashMap<>(16);
                //如果模板行数据在单据中的数据找不到了，说明单据体删除了数据，本次保存需要清空集市里面的数据
                if (i == -1) {
                    refDimKeyMap.forEach((key, value) -> {
                        // Template rows are arrays indexed by column position. Members are
                        // resolved through the dataset's view for that dimension. Members not
                        // found are left out of the group.
                        Object memberId = billDatum[columnIndex.get(key)];
                        Member member = modelCacheHelper.getMember(value, dimViewMap.get(value), IDUtils.toLong(memberId));
                        if (member != null) {
                            dimMember.put(value, member.getNumber());
                        }
                    });
                    deleteDimGroups.add(dimMember);
                    //找到了，是修改的数据
                } else {
                    DynamicObject rowEntry = (DynamicObject) entity.get(i);
                    refDimKeyMap.forEach((key, value) -> {
                        // Dimension values of live rows come from the "number" of the selected
                        // object. Empty dimension fields are left out.
                        DynamicObject dimDyn = (DynamicObject) rowEntry.getDynamicObject(key);
                        if (dimDyn != null) {
                            dimMember.put(value, dimDyn.getString("number"));
                        }
                    });
                    // Keyed by entry row index, so a row matched by several template rows is
                    // written only once.
                    modifyDimGroups.put(i, dimMember);
                }
            }
        }

        //如果单据体数据多，去掉删除，还有新增的数据，需要也即使进集市
        if (billData == null || entity.size() > (billData.size() - deleteDimGroups.size())) {
            for (int i = 0; i < entity.size(); i++) {
                if (!modifyDimGroups.containsKey(i)) {
                    Map<String, String> dimMember = new HashMap<>(16);
                    DynamicObject rowEntry = (DynamicObject) entity.get(i);
                    // When subtotals are hidden, rows flagged by the subtotal key are skipped.
                    // When subtotals are shown, those rows are written like any other row.
                    if (!showsubtotalstatus) {
                        boolean isshow = rowEntry.getBoolean(subtotalKey);
                        if (isshow) {
                            continue;
                        }
                    }
                    refDimKeyMap.forEach((key, value) -> {
                        DynamicObject dimDyn = (DynamicObject) rowEntry.getDynamicObject(key);
                        if (dimDyn != null) {
                            dimMember.put(value, dimDyn.getString("number"));
                        }
                    });
                    modifyDimGroups.put(i, dimMember);
                }
            }
        }

        if (modifyDimGroups.size() == 0 && deleteDimGroups.size() == 0) {
            return result;
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));
        //值型字段依赖的固定维度值，以及其他准确维度值
        Map<String, String> afterAddDimMembers = instance
                .getDefaultAddDimMembers(dimensionList, hideDimMembers,
                        colDimMembers.values().iterator().next(),
                        deleteDimGroups.size() == 0 ? modifyDimGroups.values().iterator().next() : deleteDimGroups.get(0));
        List<String> enableEditCols = this.getEnableEditCols(entityKey);
        // Each modified row yields one entry per editable column that is not pulled from the
        // model. Later putAll calls win on equal keys, so the order is: hidden dimensions, then
        // row dimensions, then column dimensions, and last the fixed members.
        for (Map.Entry<Integer, Map<String, String>> modifyDimGroup : modifyDimGroups.entrySet()) {
            Integer row = modifyDimGroup.getKey();
            DynamicObject rowEntry = (DynamicObject) entity.get(row);
            colDimMembers.forEach((key, value) -> {
                if (enableEditCols.contains(key) && !pullFromModelCols.contains(key)) {
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(modifyDimGroup.getValue());
                    dimGroup.putAll(value);
                    dimGroup.putAll(afterAddDimMembers);
                    olapDataEntry.setDimMemMap(dimGroup);
                    Object colValue = rowEntry.get(key);
                    //判断可编辑字段是不是货币度量，若是跟据单位换算成元
                    String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                    String metricMember = dimGroup.get(metricDimNumber);
                    // Currency metrics are converted by the template unit before storing. Dates
                    // become OA date numbers. Any other value is stored as it is.
                    if (BgApplyBillUtils.getInstance().isCurrency(modelCacheHelper, metricMember)) {
                        colValue = this.changeValByUnit(colValue, unitData);
                    }
                    //日期值转换为OA日期数值
                    else if (colValue instanceof Date) {
                        colValue = ConvertUtils.convertToOADate(ConvertUtils.toDate(colValue));
                    }
                    olapDataEntry.setValue(colValue);
                    result.add(olapDataEntry);
                }
            });
        }

        for (Map<String, String> deleteDimGroup : deleteDimGroups) {
            //数据要保存为空，最非空的维度组合值为依据比较合适
            colDimMembers.forEach((key, value) -> {
                if (enableEditCols.contains(key) && !pullFromModelCols.contains(key)) {
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(deleteDimGroup);
                    dimGroup.putAll(value);
                    dimGroup.putAll(afterAddDimMembers);
                    olapDataEntry.setDimMemMap(dimGroup);
                    // A null value clears the cell for a template row that was removed from the
                    // entry.
                    olapDataEntry.setValue(null);
                    result.add(olapDataEntry);
                }
            });
        }
        return result;
    }

    private List<OlapDataEntry> getSubtotalOlapByTemplateData(EntryTemplateConfig templateConfig, String entityKey, List<SimpleDynamicObject> billData) {

        List<OlapDataEntry> result = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        this.getUnitData(templateConfig.getUnit());

        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);

        //不聚合的度量字段
        Set<String> notaggkeys = ApplyTemplateUtils.notAggMetricColumn(templateConfig.getEntryColumns(), templateConfig.getModelId());
        // Only non-aggregated metric columns have stored subtotal values. With none, there is
        // nothing to clear.
        if (notaggkeys.isEmpty()) {
            return result;
        }

        List<BaseColumn> measureColumns = new ArrayList<>(16);
        //取自模型成员的 度量
        List<String> pullFromModelCols = new ArrayList<>(16);
        for (BaseColumn entryColumn : templateConfig.getEntryColumns()) {
            if (!notaggkeys.contains(entryColumn.getKey())) {
                continue;
            }
            if (ColumnEnum.Cal == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                continue;
            }
            if (ColumnEnum.Measure == entryColumn.getType() ||
                    ColumnEnum.DimensionData == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                if (entryColumn.getIspullfrommodel()) {
                    pullFromModelCols.add(entryColumn.getKey());
                }
            }
        }
        //获取字段对应的维度（去掉公式配置成员的度量），仅作为配置参考
        Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(
                measureColumns, Long.valueOf(templateConfig.getDatasetId()), modelCacheHelper, true);
        //获取维度隐藏维度对应的成员
        Map<String, String> hideDimMembers = instance
                .getHideDimMembersFromTempConfig(modelCacheHelper, (EntryTemplateConfig) this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey.replace("biz", "")));

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        //比较单据体小计数据和模板数据，区分出哪些数据是修改的
        DynamicObjectCollection nentrys = this.getModel().getEntryEntity(entityKey);

        String subtotalKey = templateConfig.getSubtotalKey();

        // 过滤出非小计行数据
        List<DynamicObject> notSubtotalEntrys = nentrys.stream().filter(s -> !s.getBoolean(subtotalKey))
                .collect(Collectors.toList());
        DynamicObjectCollection filterdatas = new DynamicObjectCollection(nentrys.getDynamicObjectType(), nentrys.getParent());
        filterdatas.addAll(notSubtotalEntrys);
        // 根据非小计行计算当前的小计行数据
        DynamicObjectCollection subtotalEntrys = BgApplyBillUtils.getSubtotalEntrys(templateConfig, modelCacheHelper, filterdatas, new ArrayList<>(16),false);

        List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
        Map<Integer, Map<String, String>> modifyDimGroups = new HashMap<>(16);
        if (billData != null) {
            for (int i = 0; i < billData.size(); i++) {
                // A cached subtotal row with no recomputed counterpart yields one clearing group.
                // Matched rows produce nothing.
                int j = instance.filterMemMapRow2(subtotalEntrys, billData.get(i), columnIndex,
                        new ArrayList<>(refDimKeyMap.keySet()));
                Map<String, String> dimMember = new HashMap<>(16);
                //缓存的小计行在当前小计行中找不到，需清空集市里对应的数据
                if (j == -1) {
                    SimpleDynamicObject rowEntry = billData.get(i);
                    refDimKeyMap.forEach((key, value) -> {
                        Object dimDyn = rowEntry.getValue(key);
                        // Cached dimension values are maps carrying "number". Values of any other
                        // type are left out of the group.
                        if (dimDyn instanceof Map) {
                            Map<String, Object> dimmap = (Map<String, Object>) dimDyn;
                            if (dimmap != null) {
                                dimMember.put(value, (String) dimmap.get("number"));
                            }
                        }
                    });
                    deleteDimGroups.add(dimMember);
                }
            }
        }
        if (modifyDimGroups.size() == 0 && deleteDimGroups.size() == 0) {
            return result;
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));

        //值型字段依赖的固定维度值，以及其他准确维度值
        Map<String, String> afterAddDimMembers = instance.getDefaultAddDimMembers(dimensionList, hideDimMembers,
                colDimMembers.values().iterator().next(),
                deleteDimGroups.size() == 0 ? modifyDimGroups.values().iterator().next() : deleteDimGroups.get(0));

        List<String> enableEditCols = this.getEnableEditCols(entityKey);
        for (Map<String, String> deleteDimGroup : deleteDimGroups) {
            //数据要保存为空，最非空的维度组合值为依据比较合适
            colDimMembers.forEach((key, value) -> {
                if (enableEditCols.contains(key) && !pullFromModelCols.contains(key)) {
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(deleteDimGroup);
                    dimGroup.putAll(value);
                    dimGroup.putAll(afterAddDimMembers);
                    olapDataEntry.setDimMemMap(dimGroup);
                    olapDataEntry.setValue(null);
                    result.add(olapDataEntry);
                }
            });
        }
        return result;
    }

    /**
     * 保存模板
     */
    protected void saveBillData(BillSaveEventArgs eventArgs) {

    }

    /**
     * 模板单据数据保存前事件，全保存场景
     */
    protected void beforeSaveBillData(BillSaveEventArgs eventArgs) {
        // 编码字段,使用编码规则服务回填
        this.setBillNumber(this.billType);
    }

    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
    }

    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {

    }


    /**
     * Assigns a number only when the bill has none, so an existing number is never overwritten. If
     * the code rule gives an empty number, saving stops with an error. For a collect bill, every
     * "-SB-" segment of the generated number is replaced with "-HZ-".
     */
    private void setBillNumber(String billType) {
        String billNumber = this.getBillNumber();
        if (StringUtils.isEmpty(billNumber)) {
            String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("eb_bgapplybill", this.getModel().getDataEntity());
            if (StringUtils.isEmpty(codeRuleNumber)) {
                throw new KDBizException("CodeRule not find");
            } else {
                if (isCollectBill()) {
                    codeRuleNumber = codeRuleNumber.replaceAll("-SB-", "-HZ-");
                }
                this.getModel().setValue("billnumber", codeRuleNumber);
            }
        }
    }


    /**
     * 值为空时按字段类型填充默认值
     * @param val 字段的值
     * @param column 字段配置
     */
    protected Object setDefaultData(Object val, BaseColumn column){
        // Fills in only a null value. Field types not listed here, such as dates and enums, stay
        // null. IntField gets an Integer 0 while BaseDataField gets a Long 0L, and the emptiness
        // checks below treat only the Long as empty.
        if(val==null){
            FieldTypeEnum fieldtype = column.getFieldtype();
            if(fieldtype!=null){
                switch (fieldtype){
                    case IntField:
                        val=0;
                        break;
                    case NumberField:
                        val=this.getZero();
                        break;
                    case TextField:
                    case LongText:
                        val="";
                        break;
                    case BaseDataField:
                        val=0L;
                        break;
                    case Boolean:
                        val=Boolean.FALSE;
                        break;
                }
            }
        }
        return val;
    }

    /**
     * Returns a new empty map when nothing is cached. Changes to the returned map are not kept
     * until cacheChangedRowIds is called with it.
     */
    protected Map<String, Set<Long>> getChangedRowIds() {
        String cacheStr = this.getPageCache().get("ChangedRowIds");
        if (cacheStr == null) {
            return new HashMap<>(16);
        } else {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }

    }


    protected void cacheChangedRowIds(Map<String, Set<Long>> changedRowIds) {
        this.getPageCache().put("ChangedRowIds", SerializationUtils.serializeToBase64(changedRowIds));

    }

    /**
     * 把一行的数据取出来
     * @param main_columns 选取数据的字段
     * @param rowObj 行数据
     * @param rowVal  接收数据的对象
     * @param unitData 金额数据需要修改值
     */
    protected void selectRowVal(List<BaseColumn> main_columns, DynamicObject rowObj, Object[] rowVal, Set<String> currencyColumnKeys, BigDecimal unitData) {
        // Column values start right after the fixed key slots, in the order of main_columns.
        // rowVal must hold at least fixEntityTableKey.length + main_columns.size() entries.
        int valIndex = ApplyBillConstant.fixEntityTableKey.length;
        for (BaseColumn column : main_columns) {
            Object columnVal = this.selectColumnVal(column, rowObj, currencyColumnKeys, unitData);
            rowVal[valIndex] = columnVal;
            valIndex++;
        }
    }

    /**
     * 从一行的数据取出维度顺序的成员值
     */
    protected String seletRowDimMembIds(Object[] rowVals, List<String> dimColumnKeys, Map<String,Integer> columnIndex){
        return BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVals, dimColumnKeys, columnIndex);
    }

    /**
     * 检查行维度是否有空的， 和修改字段是否空的
     * @param rowVal 行数据
     * @param modifKeys 修改字段
     * @param rowDimColumnKeys 维度字段的key
     * @param columnIndex 字段和位置的对应关系
     * @return first true 有空的维度字段 false 没有空的维度字段; second true 修改字段全部为空
     *                  false 修改字段不全部为空
     */
    protected Pair<Boolean,Boolean> checkRowValDimAndModifColVal(Object[] rowVal, Set<String> modifKeys,List<String> rowDimColumnKeys,Map<String,Integer> columnIndex){
        //是否有空的维度
        boolean rowDimHasEmpty = false;
        //修改字段都为null
        boolean modifColumnAllEmpty = true;

        // A dimension counts as empty when it is null or Long 0, which is how selectColumnVal
        // stores an unset base data field. Every key must be present in columnIndex, because
        // unboxing a missing index throws.
        for (String columnKey : rowDimColumnKeys) {
            int index = columnIndex.get(columnKey);
            if(rowVal[index]==null||rowVal[index].equals(0L)){
                rowDimHasEmpty = true;
                break;
            }
        }
        // With no modify keys, the row is reported as having all modify columns empty.
        for (String columnKey : modifKeys) {
            int index = columnIndex.get(columnKey);
            Object val = rowVal[index];
            if(!checkValIsEmpty(val)){
                modifColumnAllEmpty = false;
                break;
            }
        }
        return new Pair<>(rowDimHasEmpty,modifColumnAllEmpty);
    }

    /**
     * Only null, a BigDecimal equal to zero by compareTo (so 0.00 counts), an empty String and
     * Long 0 are empty. An Integer 0 or a Boolean is never empty.
     */
    private boolean checkValIsEmpty(Object val){
        if(val==null){
            return true;
        }
        if(val instanceof BigDecimal){
            if(BigDecimal.ZERO.compareTo((BigDecimal) val)==0){
                return true;
            }
        }
        if(val instanceof String){
            if(StringUtils.isEmpty((String) val)){
                return true;
            }
        }
        if(val instanceof Long){
            if(val.equals(0L)){
                return true;
            }
        }
        return false;
    }

    protected Object selectColumnVal(BaseColumn column, DynamicObject rowObj, Set<String> currencyColumnKeys, BigDecimal unitData) {
        Object val = rowObj.get(column.getKey());
        val = this.selectColumnVal(column,val,currencyColumnKeys, unitData);
        return val;

    }

    protected Object selectColumnVal(BaseColumn column,Object val,Set<String> currencyColumnKeys,BigDecimal unitData){
        // The field type must not be null, because a switch on a null enum throws. Types not
        // listed here pass through unchanged, and IntField values may stay null.
        switch (column.getFieldtype()) {
            case BaseDataField:
                // Base data is reduced to its primary key, and an unset value becomes 0L.
                val = val == null ? 0L : ((DynamicObject)val).getPkValue();
                break;
            case NumberField:
                if (val == null) {
                    val = BigDecimal.ZERO;
                    break;
                }
                // Only currency columns are scaled by the unit. A null number becomes ZERO without
                // scaling.
                if (currencyColumnKeys.contains(column.getKey())) {
                    val = this.changeValByUnit(val, unitData);
                    break;
                }
                break;
            case IntField:
                break;
            case Date:
                val = val == null ? null : this.formatDateToTimestamp((Date)val);
                break;
            case TextField:
                if (val == null) {
                    val = "";
                }
                break;
            case EnumField:
                val = val==null?"":val.toString();
                break;

        }
        return val;
    }

    protected Timestamp formatDateToTimestamp(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp;
    }


    protected void cleanChangeCache() {
        this.getPageCache().remove("ChangedRowIds");
        this.getPageCache().remove("ChangeAuditData");

    }

    /**
     * 字段按比例
     */
    protected Object changeValByUnit(Object oldVal, BigDecimal unit, boolean isUp) {
        // true multiplies by the unit, false divides by it.
        if (isUp) {
            
            return this.changeValByUnit(oldVal, unit);
        } else {
            
            return this.changeValByDivideUnit(oldVal, unit);
        }
    }


    protected Object changeValByUnit(Object oldVal, BigDecimal unit) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(oldVal);
        if (bigDecimal != null) {
            // Example: 12.5 with a unit of 10000 gives 125000 before deleNumberProces is applied
            // with 10. A value that cannot be converted becomes ZERO.
            return this.deleNumberProces(new BigDecimal(bigDecimal.multiply(unit).toString()), 10);
        } else {
            return BigDecimal.ZERO;
        }

    }

    /**
     * 字段除以比例
     */
    protected Object changeValByDivideUnit(Object oldVal,BigDecimal unit){
        // divide without a MathContext throws ArithmeticException for a zero unit or a
        // non-terminating quotient such as 1/3. Values that are not BigDecimal are only re-parsed
        // from their text and are not divided.
        if (oldVal instanceof BigDecimal){
            oldVal = ((BigDecimal) oldVal).divide(unit);
        }
        return this.deleNumberProces(new BigDecimal(oldVal.toString()),10);
    }

    protected BigDecimal getUnitData(String unitStr) {
        return BgApplyBillUtils.getInstance().getUnitData(unitStr);
    }

    /**
     * 获取或缓存分录的单位设置
     * @param unitSet 为 null 时从缓存读取，否则写入缓存
     */
    protected Map<String,String> getOrCacheEntityUnitSet(Map<String,String> unitSet){
        // With a null argument, the set is read from the cache, or an empty map is returned when
        // none is cached. With a non-null argument, the set is written to the cache and returned
        // as is.
        if (unitSet==null){
            String cacheStr = this.getPageCache().get("EntityUnitSet");
            if(cacheStr == null){
                unitSet = new HashMap<>(16);
            }else{
                unitSet = (Map<String,String>) SerializationUtils.fromJsonString(cacheStr, HashMap.class);
            }
        }else {
            this.getPageCache().put("EntityUnitSet",SerializationUtils.toJsonString(unitSet));
        }
        return unitSet;
    }

    protected void saveAuditDataToOlap(BillSaveEventArgs eventArgs) {
        // 相应的数据写入olap
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<String, List<AuditRecordObj>> allChangeRecord = eventArgs.getAllChangeRecord();
        // With no change records there is nothing to write, so the template config query is
        // skipped.
        if(allChangeRecord==null||allChangeRecord.isEmpty()){
            return;
        }
        Set<Long> tempIds = new HashSet<>(16);
        entryTemplateConfig.values().forEach(config -> {
            tempIds.add(config.getTemplateID());
        });
        // Template id 0 is dropped before the query.
        tempIds.remove(0L);
        FormTypeEnum formTypeEnum = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg  = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(tempIds, formTypeEnum);
        handleLogInfo("AuditTrailAllCfg",auditTrailAllCfg);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        entryTemplateConfig.forEach((key, value) -> {
            // Only main entries are written. Split entries are skipped.
            if (isMainEntry(key)) {
                // Source data may be absent as a whole or for this entry, and is then passed on as
                // null.
                DetailMembBillData detailMembBillData = eventArgs.getAllEntitySourceData()==null?null:(DetailMembBillData) eventArgs.getAllEntitySourceData().get(key);
                ApplyBillPluginUitl.saveAuditBillOlapData(eventArgs.isBlendedSaveOlap(),allChangeRecord.get(key),
                        value, detailMembBillData,
                        modelCacheHelper,auditTrailAllCfg.get(Long.valueOf(value.getTemplateID())),getBillType());
            }
        });

    }

    protected void handleLogInfo(String preSign,Object data){
        // The log is written only when a sign like "AuditTrailAllCfg-X001" (prefix, dash, bill
        // number) is among the form's log signs.
        String sign  = preSign+"-"+this.getBillNumber();
        Set<String> logSignsFromForm = getLogSignsFromForm();
        if(logSignsFromForm.contains(sign)){
            CommonServiceHelper.handleLog(this.getLog(),sign,SerializationUtils.toJsonString(data));
        }
    }


    /**
     * A new row has no initial values and no final data, so every non-null modified value counts
     * as a change.
     */
    protected AuditRecordObj selectNewRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig){
        return this.selectRowAuditRecord(rowVals, templateConfig,true,true,null,null);
    }


    /**
     * 把一行数据转换成批注
     * @param rowVals 行数据
     * @param templateConfig  字段的对应信息
     * @param initVals 行数据的原始值，新增一行时为null
     * @param finalData 字段对应的最终数据，新增一行时为null
     * @return null 是没有发生变化
     */
    protected AuditRecordObj selectRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig,boolean isNew, boolean isDetail,Map<String, Object> initVals,Map<String, BigDecimal> finalData){
        // 获取修改字段对应的值
        Map<String, Object> adjustVals = this.selectRowChangeVal(templateConfig.getModifKeys(), rowVals,initVals, templateConfig.getColumnIndex());
        // 从一行的数据取出维度顺序的成员值
        Map<String, Long> dimMembList = BgApplyBillUtils.getInstance().getDimMembList(templateConfig.getDimKeysList(),templateConfig.selectColumnMapDimNum(),rowVals,  templateConfig.getColumnIndex());
        AuditRecordObj recordObj = this.selectAuditRecord(adjustVals,initVals,finalData,templateConfig.selectColumnMap(),isNew,isDetail,dimMembList);
        return recordObj;
    }



    /**
     * 把批注对象增加模板信息， 两个id
     * @param templateConfig 模板配置
     * @param billNumber 单据编号
     * @param recordObj 批注对象
     * @param recordObjList 接收批注的列表
     */
    protected void addBaseInfo2AuditReocrd(EntryTemplateConfig templateConfig, String billNumber, AuditRecordObj recordObj, List<AuditRecordObj> recordObjList){
        if(recordObj!=null){
            recordObj.setTemplateId(templateConfig.getTemplateID());
            recordObj.setDataSetId(templateConfig.getDatasetId());
            recordObjList.add(recordObj);
        }
    }



    /**
     * 把变化的数据提取出来
     * @param nowVals 修改的数据，
     * @param rowObj 原始行数据
     * @param initVals 原始数据
     * @param templateConfig 模板配置
     */
    protected AuditRecordObj selectOldRowAuditRecord(Map<String, Object> nowVals, DynamicObject rowObj, Map<String, Object> initVals, EntryTemplateConfig templateConfig,boolean isNew, boolean isDetail){

        // initVals must not be null here, because a null result reaches adjustVals.isEmpty() in
        // selectAuditRecord.
        Map<String, Object> adjustVals = selectOldRowAdjustVal(initVals, nowVals);
        // 从一行的数据取出维度顺序的成员值
        Map<String,Long> dimMembList = getDimMembList(rowObj,templateConfig.getDimKeysList(),templateConfig.selectColumnMapDimNum());
        AuditRecordObj recordObj = this.selectAuditRecord(adjustVals,initVals,null, templateConfig.selectColumnMap(),isNew,isDetail,dimMembList);
        return recordObj;
    }



    /**
     * 选取当前行变化的数据批注对象
     * @param modifKeys 修改字段key
     * @param rowVals 当前行数据
     * @param changeRecord 批注记录
     * @param columnIndexKey 每个单元格对应的位置
     */
    private Map<String,Object> selectRowChangeVal(Set<String> modifKeys, Object[] rowVals, Map<String,Object> changeRecord, Map<String,Integer> columnIndexKey) {

        Map<String, Object>  changeVals = new HashMap<>(16);
        Map<String, EntryTemplateConfig> entityTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

        // Each key must be present in columnIndexKey.
        for (String key : modifKeys) {
            // 获取当前值
            Object nowVal = rowVals[columnIndexKey.get(key)];
            Object initVal = null;
            // 填充默认值
            initVal = setDefaultVal(key, initVal,entityTemplateConfig);
            // 非新增行
            if (changeRecord != null) {
                // On an existing row, a key missing from changeRecord has its current value
                // dropped. A number column then compares ZERO with ZERO and records nothing.
                if(!changeRecord.containsKey(key)){
                    nowVal = null;
                }else {
                    // 接收为 调整后的值 减去 修改前的值
                    initVal = changeRecord.get(key);
                }
            }
            selectOldRowAdjustVal(nowVal,initVal,key,changeVals);
        }
        return changeVals;
    }

    /**
     * Builds the empty value for the column by passing null through selectColumnVal: ZERO for
     * numbers, "" for text and enums, 0L for base data.
     */
    private Object setDefaultVal(String key, Object initVal, Map<String, EntryTemplateConfig> entityTemplateConfig) {
        EntryTemplateConfig templateConfig = entityTemplateConfig.get(getCurrentEntityKey());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(key)).findFirst();
        if(first.isPresent()){
            BaseColumn baseColumn = first.get();
            Object object = null;
            initVal = selectColumnVal(baseColumn, object, templateConfig.getCurrencyColumnKeys(), getUnitData(templateConfig.getUnit()));
        }
        return initVal;
    }

    /**
     * 把行数据填充， 过滤掉相同的数据
     * @param initVals 初始数据
     * @param nowVals 当前的值
     * @return 返回有变化的值
     */
    private Map<String, Object> selectOldRowAdjustVal(Map<String, Object> initVals, Map<String, Object> nowVals) {
        Map<String, Object> adjustVals = new HashMap<>(16);
        if (initVals == null) {
            return null;
        }
        // 减去调整前的值
        for (Map.Entry<String,Object> changedEntry: nowVals.entrySet()){
            String columnKey = changedEntry.getKey();
            Object nowVal = changedEntry.getValue();
            Object initVal = initVals.get(columnKey);
            selectOldRowAdjustVal(nowVal,initVal,columnKey, adjustVals);
        }
        return adjustVals;
    }

    /**
     * For numbers, the difference is stored: initial 100 and current 130 give 30, and a null
     * current value gives -100. A BigDecimal initial value requires a BigDecimal or null current
     * value. For text, the new value is stored. Other non-null initial types never record a
     * change. With no initial value, any non-null current value is recorded as is.
     */
    private void selectOldRowAdjustVal(Object nowVal,Object initVal, String columnKey,Map<String, Object> changeVals){
        if (initVal != null) {
            if (initVal instanceof BigDecimal) {
                if (nowVal == null) {
                    nowVal = BigDecimal.ZERO;
                }
                if (((BigDecimal) initVal).compareTo((BigDecimal) nowVal) != 0) {
                    changeVals.put(columnKey, ((BigDecimal) nowVal).subtract((BigDecimal) initVal));
                }
            }else if(initVal instanceof String){
                if(!initVal.equals(nowVal)){
                    changeVals.put(columnKey, nowVal);
                }
            }
        } else if (nowVal != null) {
            changeVals.put(columnKey, nowVal);
        }
    }

    /**
     * 选取批注
     * @param adjustVals 调整的数据
     * @param initVals 初始数据
     * @param finalData 最终数据
     * @param columnMap 字段配置
     * @param isNew 添加标识
     */
    private AuditRecordObj selectAuditRecord(Map<String,Object> adjustVals,Map<String,Object> initVals, Map<String, BigDecimal> finalData, Map<String, BaseColumn> columnMap, boolean isNew, boolean isDetail, Map<String,Long> dimMembInfo) {
        // An empty adjustment map means the row did not change, and null is returned. Every
        // adjusted key must be in columnMap.
        if(!adjustVals.isEmpty()){
            AuditRecordObj obj = new AuditRecordObj();
            obj.setNew(isNew);
            // 把修改数据填入
            for (Map.Entry<String, Object> adjustValEntry: adjustVals.entrySet()){
                // 调整字段key
                String columnKey = adjustValEntry.getKey();
                AdjustRecordColInfo adjustInfo  = new AdjustRecordColInfo();
                BaseColumn column = columnMap.get(columnKey);

                adjustInfo.setKey(columnKey);
                if(ApplyTemplateUtils.isMeasureColumn(column)){
                    adjustInfo.setType(AppRecordColType.MEASURE);
                }else {
                    adjustInfo.setType(AppRecordColType.NOT_MEASURE);
                }
                // 修改后的状态
                adjustInfo.setAdjust(adjustValEntry.getValue());
                // 有最终数据时，调整前的值由最终数据减去调整值得出
                if(finalData!=null&&finalData.containsKey(columnKey)){
                    // Example: final 500 and adjustment 30 give a pre-adjust value of 470 and an
                    // after-adjust value of 500.
                    BigDecimal afterData = finalData.get(columnKey);
                    BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
                    adjustInfo.setPreAdjust(afterData.subtract(adjData));
                    adjustInfo.setAfterAdjust(afterData);
                }else {
                    // 调整前
                    if(initVals!=null){
                        adjustInfo.setPreAdjust(initVals.get(columnKey));
                    }

                    if(column.getFieldtype()==FieldTypeEnum.NumberField){
                        // Example: pre-adjust 100 and adjustment 30 give 130. A missing pre-adjust
                        // value counts as zero.
                        BigDecimal preData = adjustInfo.getPreAdjust()==null?BigDecimal.ZERO: (BigDecimal) adjustInfo.getPreAdjust();
                        BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
                        adjustInfo.setAfterAdjust(preData.add(adjData));
                    }else if(column.getFieldtype()==FieldTypeEnum.IntField){
                        // The pre-adjust value is parsed from its text, while the adjustment must
                        // already be an Integer.
                        Integer preData = adjustInfo.getPreAdjust()==null?0: Integer.parseInt(adjustInfo.getPreAdjust().toString());
                        Integer adjData = (Integer)adjustInfo.getAdjust();
                        adjustInfo.setAfterAdjust(preData+adjData);
                    }else{
                        // Non-numeric columns store the new value itself, so before and after are
                        // the plain values.
                        adjustInfo.setAfterAdjust(adjustValEntry.getValue());
                    }
                }
                obj.getChangeDataInfos().add(adjustInfo);
            }

            obj.getRowDimGroup().putAll(dimMembInfo);

            obj.setDetail(isDetail);
            return  obj;
        }else {
            return  null;
        }
    }

    /**
     * Keys are dimension numbers and values are member ids. getDimMembNumList instead keys by
     * column and stores member numbers.
     */
    private Map<String,Long> getDimMembList(DynamicObject rowObj, List<String> dimKeysList,Map<String,String> columnMapDimNum) {
        Map<String,Long> dimMembs = new HashMap<>(dimKeysList.size());

        for (String dimColumnKey : dimKeysList) {
            String dimNum = columnMapDimNum.get(dimColumnKey);
            dimMembs.put(dimNum,rowObj.getDynamicObject(dimColumnKey).getLong("id"));
        }
        return dimMembs;
    }

    protected Map<String,String> getDimMembNumList(Long rowId, String entryKey, DynamicObject rowObj, List<String> dimKeysList) {
        // Without a row object, the row is looked up by id in the entry. If no row matches, an
        // empty map is returned.
        if(rowObj==null){
            DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
            for (DynamicObject row : rows) {
                if(rowId.equals(row.getLong("id"))){
                    rowObj = row;
                    break;
                }
            }
        }
        Map<String,String> dimMembs = new HashMap<>(dimKeysList.size());
        if(rowObj==null){
            return dimMembs;
        }
        for (String dimColumnKey : dimKeysList) {
            dimMembs.put(dimColumnKey,rowObj.getDynamicObject(dimColumnKey).getString("number"));
        }
        return dimMembs;
    }

    /**
     * 把各分录的行标记为已修改
     */
    protected void setEntryRowChanged() {
        BgApplyENtryInfo bgApplyENtryInfo = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.getEntryTemplateConfig();
        for (String entityname : entryconfiginfo.keySet()) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityname);
            for (DynamicObject row : entryEntity)  {
                // Every row of every configured entry is flagged, and each entry is then passed
                // back through updateEntryCache.
                row.getDataEntityState().setBizChanged(2, true);
            }
            this.getModel().updateEntryCache(entryEntity);
        }
    }

    protected String getCurrentEntityKey() {
        Tab tab = (Tab)this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Example: tab "tabentryentity1" maps to entry "entryentity1". Tab keys must follow this
        // pattern.
        return currentTab.replaceAll("tabentryentity", "entryentity");
    }


    private void initColumnMapEntry(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, String> columnMapEntry = new HashMap(16);
        // Split entries are added first, so when a column key appears in both, the main entry
        // overwrites it.
        this.initColumnMapEntry(bgApplyENtryInfo.getSplitEntryConfig(), columnMapEntry);
        this.initColumnMapEntry(bgApplyENtryInfo.getEntryTemplateConfig(), columnMapEntry);

        this.columnMapEntry = columnMapEntry;
        this.getPageCache().put("ColumnMapEntry", SerializationUtils.toJsonString(this.columnMapEntry));

    }

    private void initColumnMapEntry(Map<String, EntryTemplateConfig> entryConfig, Map<String, String> columnMapEntry) {
        entryConfig.forEach((entryKey, tempConfig) -> {
            tempConfig.getEntryColumns().forEach((column) -> {
                columnMapEntry.put(column.getKey(), entryKey);
            });
        });
    }

    private Map<String, String> getColumnMapEntry() {
        // The map is loaded once per plugin instance: from the page cache when present, otherwise
        // started empty. The JSON is read into a raw HashMap.
        if (columnMapEntry == null) {
            String cacheStr = this.getPageCache().get("ColumnMapEntry");
            if (StringUtils.isNotEmpty(cacheStr)) {
                columnMapEntry = SerializationUtils.fromJsonString(cacheStr, HashMap.class);
            } else {
                columnMapEntry = new HashMap<>(16);
            }
        }
        return this.columnMapEntry;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Only controls whose keys carry the dynamic-entry prefixes are built from the template.
        if (isDyItem(controlKey)) {
            BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
            Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();
            Map<String, String> columnMapEntry = getColumnMapEntry();
            String entryNumber = columnMapEntry.get(controlKey);
            // A key that is not in the column map is taken to be an entry key and its columns are
            // built. A known key is a column inside an entry and is handed to initControl with
            // that entry's column config.
            if (entryNumber == null) {
                entryNumber = controlKey;//分录模板可能配置的是多个分录,每个分录在页面模型中对应的key名称为分录key
                EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
                if (config != null) {
                    Control entryControl = e.getControl();
                    if (entryControl != null) {
                        EntryGrid entryGrid = (EntryGrid) entryControl;
                        // Up to 10000 rows are shown on a single page.
                        entryGrid.setPageRow(10000);
                        // Columns are built only while the grid is still empty. onGetControl can
                        // run again for the same key, and building again would add every column to
                        // the grid a second time.
                        if (entryGrid.getItems().isEmpty()) {
                            //创建列 分录编码，分录的行，列配置，
                            EntryAp entryAp = createEntryAp(entryNumber, config);
                            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                            addThisViewToEntryGrid(entryGrid, fieldEdits);
                        }
                    }
                }
            } else {
                EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
                EntryGrid grid = (EntryGrid) this.getControl(entryNumber);
                ApplyTemplateUtils.initControl(e, controlKey, entryNumber, grid, config.getEntryColumns());
            }
        }
    }

    /**
     * 判断控件是否是动态创建的
     */
    private boolean isDyItem(String controlKey) {
        return controlKey.startsWith("h_") || controlKey.startsWith("e_")
                || controlKey.startsWith("bizentryentity")
                || controlKey.startsWith("entryentity")
                || controlKey.startsWith("s_")
                || controlKey.startsWith("splitentryentity");
    }

    /**
     * 设置模板所有列的view,并加入分录控件
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        // Only top-level controls are added to the grid. Nested columns stay inside their
        // containers and only get the view set.
        for (Control fieldEdit : fieldEdits) {
            //处理容器控件
            if (fieldEdit instanceof Container) {
                // Operation columns are containers, but their children are not walked; only the
                // column itself gets the view.
                if (fieldEdit instanceof OperationColumn) {//操作列
                    fieldEdit.setView(getView());
                } else {
                    // Child columns get the view before their container.
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());//子列数据
                    fieldEdit.setView(getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 设置模板所有列的view
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            //处理容器控件
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {//操作列
                    fieldEdit.setView(getView());
                } else {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());//子列数据
                    fieldEdit.setView(getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(getView());
            }
        }
    }

    /**
     * 从页面缓存或页面参数中获取申报模板信息,申报模板详细规则json
     */
    protected BgApplyENtryInfo getEntryInfoFromFormParam() {
        // The result is kept in the field after the first call. The page cache takes priority over
        // the form parameter, and null is returned when neither holds the template.
        if (templateInfo == null) {
            String formatSetInfo = getPageCache().get("bgApplyENtryInfo");
            if (formatSetInfo != null) {
                templateInfo = SerializationUtils.fromJsonString(formatSetInfo, BgApplyENtryInfo.class);
            } else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String paramStr = (String) formShowParameter.getCustomParam("bgApplyENtryInfo");
                if (paramStr != null) {
                    templateInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
                }
            }
        }
        return templateInfo;
    }

    /**
     * 获取申报方案Id
     */
    protected Long getSchemeId() {
        // The scheme on the bill comes first, then the schemeId form parameter. When both are
        // missing, KDBizException is thrown.
        Long schemeId = (Long) this.getValue("applyscheme", "id");
        if (schemeId == null) {
            schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            if (schemeId == null) {
                throw new KDBizException(ResManager.loadKDString("获取关联申报方案失败。", "BgApplyBillBasePlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }
        return schemeId;
    }

    /**
     * 获取申报组织Id
     */
    protected Long getBgOrgId() {
        long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgId").toString());
        // An org id of 0 counts as missing and raises KDBizException.
        if (orgId == 0) {
            throw new KDBizException(ResManager.loadKDString("获取申报组织信息失败。", "BgApplyBillBasePlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        return orgId;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("viewrejectlog".equals(key)) {//查看驳回信息查询
            handleViewRejectClick();
        } else if ("btn_bizimport".equals(key)) {//业务导入
            bizEntryEntityImport();
        } else if ("btn_bizexport".equals(key)) {//业务导出
            bizEntryEntityExport();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String billType = getBillType();//涉及到单据类型
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_setting"://打开单据设置界面
                showOpenSettingFrom();
                break;
            case "btn_stats"://打开汇总处理界面
                handleOpenStatsForm();
                break;
            case "btn_viewappbill":
                //预算情况表
                openAppBillCollectForm();
                break;
            case "btn_selappbill":
                openAppSelBillForm();
                break;
            case "view_workflow"://查看审批流程
                viewWorkFlow();
                break;
            case "btn_changeshow0":
            case "btn_changeshow1":
            case "btn_changeshow2":
                updateMemberShow(itemKey);
                break;
            case "btn_circulation"://流转
                showCirculationPage();
                break;
            case "btn_circulationrecord"://流转记录
                showCirculationRecordPage();
                break;
            case "close":
                closePage();
                break;
            case "btn_adjrecord":
                openAppAdjPage();
                break;
            case "btn_allowaddsign":
                //加签
                showAllowAddSignPage();
                break;
            case "btn_coordinate":
                //协调
                showCoordinatePage();
                break;
            case "btn_transfer":
                //转办
                showTransferPage();
                break;
            case "btn_examine_report":
                //检查报告
                showExamineReportPage();
                break;
            case "btn_examinecheck":
                // Central audit bill types check the eb_centralappbill record using the
                // applyAuditParam custom parameter. Apply and collect types check the
                // eb_bgapplybill record. A failed check marks cells, a passing one clears earlier
                // marks, and any other bill type does nothing.
                if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)) {
                    //中央
                    DynamicObject dynamicObject_sp = BusinessDataServiceHelper.loadSingle(getBillId(),
                            "eb_centralappbill");
                    String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
                    CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
                    boolean examineCheck = new CommitExaminCheck().examineCheck2(Lists.newArrayList(new DynamicObject[]{dynamicObject_sp}),
                            this.getView(), this.getBillType(), showInfo);
                    if (!examineCheck) {
                        examineCheckMarkerColor();
                    } else {
                        restoreCellColor();
                    }
                } else if (billType.equals(ApplyBillType.APPLY.getNumber()) || billType.equals(ApplyBillType.COLLECY.getNumber())) {
                    //校验并给单元格标记颜色
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getBillId(),
                            "eb_bgapplybill");
                    boolean examineCheck = new CommitExaminCheck().examineCheck(Lists.newArrayList(new DynamicObject[]{dynamicObject}),
                            this.getView(), false);
                    if (!examineCheck) {
                        examineCheckMarkerColor();
                    } else {
                        restoreCellColor();
                    }
                }
                break;
            case "unsubmit":
            default:
                break;
        }
    }

    /**
     * 勾稽检查 标记颜色
     */
    private void examineCheckMarkerColor() {
        try {
            //恢复之前存在的颜色
            this.restoreCellColor();
            //标记颜色
            this.examineRemark();
        } catch (Exception e) {
            log.error("examine remark color error:",e);
            getView().showErrorNotification(ResManager.loadKDString("勾稽检查标记颜色失败。", "ReportPreparationListPlugin_45",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 重新标记之前,先恢复单元格的颜色
     */
    private void restoreCellColor() {

        String changeColorMapStr = this.getView().getPageCache().get("changeColorMapList");
        if (changeColorMapStr == null) {
            return;
        }
        List<Map<String, Map<String, List<String>>>> changeColorMapList =
                SerializationUtils.fromJsonString(changeColorMapStr, ArrayList.class);
        ArrayList<CellStyle> csList = new ArrayList<>();
        for(Map<String, Map<String, List<String>>> changeColorMap : changeColorMapList ) {
            Set<Map.Entry<String, Map<String, List<String>>>> changeColorMapEntrySet = changeColorMap.entrySet();

            for (Map.Entry<String, Map<String, List<String>>> entry : changeColorMapEntrySet) {
                AbstractGrid grid = (AbstractGrid) this.getView().getControl(entry.getKey());
                //循环行，设置行颜色
                for (Map.Entry<String, List<String>> rowColEntry : entry.getValue().entrySet()) {
                    for (String rowkey : rowColEntry.getValue()) {
                        //不清空的话，嵌套的单元格都会变色
                        csList.clear();
                        CellStyle cs = new CellStyle();
                        //背景色
                        cs.setBackColor("#ffffff");
                        //列
                        cs.setFieldKey(rowkey);
                        //行-从0开始
                        cs.setRow(Integer.parseInt(rowColEntry.getKey()));
                        csList.add(cs);
                        grid.setCellStyle(csList);
                    }
                }
            }
        }
    }

    /**
     * 报审、预算模板标记颜色
     */
    private void examineRemark() {
        //获取勾稽检查结果
        Long billId = getBillId();
        // A null or 0 bill id means there is no saved bill to look up results for, so no cells are
        // marked.
        if (billId != null && billId != 0) {
            List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListNew(Collections.singletonList(billId));
            // With no check reports the cells stay as restoreCellColor left them.
            if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
                return;
            }
            //根据勾稽编码 查询出来 勾稽公式的颜色
            Set<String> examineNumbers = examineCheckReportV1List.stream().map(ExamineCheckReportV1::getExamineNumber).collect(Collectors.toSet());
            Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, this.getModelId());
            //根据不同的勾稽结果，分别标记颜色。
            this.updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
        }
    }

    /**
     * 根据不同的勾稽结果标记颜色
     *
     * @param examineCheckReportV1List   勾稽检查结果
     * @param examineNoPassSignColor     勾稽标记颜色
     */
    public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List, Map<String, String> examineNoPassSignColor) {
        if (examineCheckReportV1List != null && !examineCheckReportV1List.isEmpty() && examineNoPassSignColor.size() != 0) {
            //通过view 或者 PageCache获取模板信息
            BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

            List<Map<String, Map<Integer, Set<String>>>> changeColorMapList = new ArrayList<>(16);
            for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
                //获取勾稽检查
                if (examineCheckReportV1.getExamineCheckResultEnum() != ExamineCheckResultEnum.NoExamine && examineCheckReportV1.getExamineCheckResultEnum() != ExamineCheckResultEnum.Pass) {
                    //获取勾稽检查结果的不通过成员
                    List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
                    for (ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
                        // Groups with no dimensions or no member keys cannot be placed in any cell
                        // and are skipped.
                        if (noPassMemberGroup.getDimNums() == null || noPassMemberGroup.getDimNums().length == 0 || noPassMemberGroup.getMemberKeys().size() == 0) {
                            continue;
                        }
                        //通过成员获取标记颜色单元格位置
                        Map<String, Map<Integer, Set<String>>> changeColorMap = this.obtainDimensionMember(entryInfoFromFormParam, noPassMemberGroup);
                        if (!changeColorMap.isEmpty()) {
                            //标注颜色，并收集
                            this.updateCellColorByPosition(changeColorMap, examineNoPassSignColor, examineCheckReportV1);
                            changeColorMapList.add(changeColorMap);
                        }
                    }
                }
            }

            //缓存
            this.getView().getPageCache().put("changeColorMapList", SerializationUtils.toJsonString(changeColorMapList));
        }
    }

    /**
     * 通过获取出来的单元格位置标记颜色
     *
     * @param changeColorMap         表单和标记颜色单元格映射
     * @param examineNoPassSignColor 勾稽标记颜色
     * @param examineCheckReportV1   勾稽检查结果
     */
    private void updateCellColorByPosition(Map<String, Map<Integer, Set<String>>> changeColorMap, Map<String, String> examineNoPassSignColor, ExamineCheckReportV1 examineCheckReportV1) {
        //  勾稽标记颜色
        String backColor = examineNoPassSignColor.get(examineCheckReportV1.getExamineNumber());
        ArrayList<CellStyle> csList = new ArrayList<>();
        Set<Map.Entry<String, Map<Integer, Set<String>>>> changeColorMapEntrySet = changeColorMap.entrySet();
        for (Map.Entry<String, Map<Integer, Set<String>>> entry : changeColorMapEntrySet) {
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(entry.getKey());
            //循环行，设置行颜色
            for (Map.Entry<Integer, Set<String>> rowColEntry : entry.getValue().entrySet()) {
                for (String rowkey : rowColEntry.getValue()) {
                    //不清空的话，嵌套的单元格都会变色
                    csList.clear();
                    CellStyle cs = new CellStyle();
                    //背景色
                    cs.setBackColor(backColor);
                    //列
                    cs.setFieldKey(rowkey);
                    //行-从0开始
                    cs.setRow(rowColEntry.getKey());
                    csList.add(cs);
                    grid.setCellStyle(csList);
                }
            }
        }
    }


    /**
     * 获取不通过成员组所在的单元格位置
     *
     * @param bgApplyENtryInfo   申报模板
     * @param noPassMemberGroup  成员组信息
     * @return 分录标识到行号及列标识的映射
     */
    protected Map<String, Map<Integer, Set<String>>> obtainDimensionMember(BgApplyENtryInfo bgApplyENtryInfo, ExamineCheckMemGroup noPassMemberGroup) {
        getBillType();
        //获取所有表单收集模板
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        //获取业务维度和业务、数据视图信息
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        //维度以及维度视图信息
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

        Map<String, Map<Integer, Set<String>>> changeColorMap = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            EntryTemplateConfig entryConfig = entry.getValue();
            String entityKey = entry.getKey();
            EntryGrid control = (EntryGrid) this.getView().getControl(entityKey);
            DynamicObject[] entryData = control.getEntryData().getDataEntitys();

            //跳过业务组织分录和无数据的分录
            if (entityKey.startsWith("bizentryentity") || (entryData == null || entryData.length == 0)) {
                continue;
            }
            // 拆分列的类型（类型一：维度成员列，类型二：明细列）
            List<BaseColumn> measureCols = new ArrayList<>(16);
            List<BaseColumn> dimensionCols = new ArrayList<>(16);
            //列对象
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
            // Columns whose key ends with "_text" are left out. Row and relation dimensions
            // identify rows, and DimensionData columns carry the column members.
            List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            for (BaseColumn column : columns) {
                if (column.getType() == ColumnEnum.RowDimension || column.getType() == ColumnEnum.RelationDimension) {
                    dimensionCols.add(column);
                } else if (column.getType() == ColumnEnum.DimensionData) {
                    measureCols.add(column);
                }
            }
            //获得每列的维度成员
            Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, Long.valueOf(entryConfig.getDatasetId()), modelCacheHelper, true);

            Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);

            // Row index i counts from 0, which matches the 0-based row used by CellStyle.setRow.
            for (int i = 0; i < entryData.length; i++) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, i);
                //每行维度成员
                Map<String, String> rowMemMap = new HashMap<>(16);
                for (BaseColumn column : dimensionCols) {
                    String dimNumber = null;
                    //维度行
                    if (column instanceof RowDimensionColumn) {
                        dimNumber = ((RowDimensionColumn) column).getDimNumber();
                    }
                    Object o = rowObj.get(column.getKey());
                    // Each dimension cell is read as a member object whose primary key is a Long
                    // member id. A member not found in the cached view is left out of the row's
                    // map.
                    long memberId = (Long) ((DynamicObject) o).getPkValue();
                    Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memberId);
                    if (member != null) {
                        rowMemMap.put(dimNumber, member.getNumber());
                    }
                }

                allRowDimMembers.put(i, rowMemMap);
            }

            //获取模板中设置所有默认和固定成员
            Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);

            //将所有的动态维度和隐藏维度放一起。将所有维度成员合并为一个Map
            Map<String, Set<String>> dimGroups = new HashMap<>(16);
            // All member maps are merged per dimension only to collect the set of dimension
            // numbers the entry uses.
            BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
            allRowDimMembers.values().forEach((e) -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
            allColDimMembers.values().forEach((e) -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));

            //判断模板中的所有维度是否都在勾稽检查出错的维度里
            Set<String> dimNumberSet = new HashSet<>(Arrays.asList(noPassMemberGroup.getDimNums()));
            // An entry qualifies only when every dimension it uses (fixed or default members, row
            // dimensions and column dimensions) is among the failed group's dimensions. For
            // example, a template using Entity, Account and Period matches a group over Entity,
            // Account, Period and Version, but is skipped for a group over Entity and Account
            // only.
            boolean isContains = dimNumberSet.containsAll(dimGroups.keySet());
            if (!isContains) {
                continue;
            }

            //获取出错维度的所有组合成员，查找出所在的单元格位置。
            HashMap<Integer, Set<String>> colorMap = new HashMap<>(16);
            for (String[] memberKey : noPassMemberGroup.getMemberKeys()) {
                Integer index = null;
                String key = null;
                Set<String> memberSet = new HashSet<>(Arrays.asList(memberKey));

                //用行成员去匹配，是不是所有维度成员都在行成员中。
                for (Map.Entry<Integer, Map<String, String>> mapEntry : allRowDimMembers.entrySet()) {
                    // The first row whose member numbers all appear in this key gives the row
                    // index, and the search stops there, so later rows with the same members are
                    // never marked. A row whose member map is empty matches every key.
                    if (memberSet.containsAll(mapEntry.getValue().values())) {
                        index = mapEntry.getKey();
                        break;
                    }
                }
                //没找到行，列没必要找。
                if (index == null) {
                    // Without a matching row there is no cell to mark, so the columns are not
                    // searched.
                    continue;
                }

                //行已经找到，找列的数据位置，将行列的位置取交集就是标记颜色的单元格。
                Set<String> colDimNums = entryConfig.getColDimNums();
                for (Map.Entry<String, Map<String, String>> colMapEntry : allColDimMembers.entrySet()) {
                    // The column's members are copied and narrowed to the template's column
                    // dimensions before matching, so members of other dimensions that this column
                    // carries cannot block the match. A column left with no members matches any
                    // key.
                    Map<String, String> map = new HashMap<>(colMapEntry.getValue());
                    map.entrySet().removeIf(e -> !colDimNums.contains(e.getKey()));
                    if (memberSet.containsAll(map.values())) {
                        key = colMapEntry.getKey();
                        break;
                    }
                }

                //如果列没找到，不用标识颜色
                if (key == null) {
                    continue;
                }

                //同一行可能有多个列需要标记，需要加入一个集合中
                colorMap.computeIfAbsent(index, k -> new HashSet<>(16)).add(key);
            }
            // Entries with no matched cell are left out, so an empty result means nothing to
            // color.
            if (!colorMap.isEmpty()) {
                changeColorMap.put(entityKey, colorMap);
            }
        }
        return changeColorMap;
    }

    /**
     * 查看检查结果报告
     */
    private void showExamineReportPage() {
        String pkid = getBillId().toString();
        // The page id is the current page id followed by the bill id, e.g. "p1" and 123 give
        // "p1123", so each bill gets its own report tab id.
        String pageId = this.getView().getPageId() + pkid;
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_examine_result_report");
        param.setFormId("eb_examine_report_list");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("modelId", getModelId());
        Map<String, Object> formCondition = new HashMap<>(16);
        formCondition.put("model", getModelId());
        formCondition.put("processId", Lists.newArrayList(pkid));
        formCondition.put("processType", ProcessTypeEnum.APPLY);
        // The filter is passed as a Base64 string, so the report list must deserialize it the same
        // way.
        param.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));
        param.setParentPageId(getView().getPageId());
        param.setPageId(pageId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("parentpageid", this.getView().getPageId());
        if (NewEbAppUtil.isNewEbForm(getView())) {
            param.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(param);
        getView().showForm(param);
    }

    private void openAppAdjPage() {
        getBillId();
        String billNo = getModel().getValue("billnumber").toString();
        String spBillNo = "";
        final FormShowParameter formShowParameterBillType = getView().getFormShowParameter();
        // The form must have been opened with a bill_type custom param.
        String billType = formShowParameterBillType.getCustomParam("bill_type").toString();
        String parentFormId = formShowParameterBillType.getParentFormId();
        if (!"eb_centralappbill".equals(parentFormId)) {

            List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, billType);
            // The approval number is taken only when exactly one approval bill matches. With no
            // match or several matches it stays empty, and the tip below is shown instead of
            // opening the adjust page.
            if(query!=null&&query.size()==1){
                ApproveBill bill = query.get(0);
                spBillNo = bill.getBillNo();
            }
        } else {
            // When the parent form is the central approval bill, this bill's own number is already
            // the approval bill number.
            spBillNo = billNo;
        }

        // 为空的判断
        if (StringUtils.isBlank(spBillNo)) {
            getView().showTipNotification(ResManager.loadKDString("所选记录的审批单据编号为空。","ApproveBillListNew_15","epm-eb-formplugin"));
            return;
        }
        //创建一个新的审批调整单

        FormShowParameter formShowParameter = CentralAppBillService.getInstance().getAdjustShowPage(spBillNo, Long.valueOf("0"), null, 0L, AdjustShowTypeEnum.ApproveAdjust, ApplyBillType.APPLYAUDIT, 0L, getModelId());
        getView().showForm(formShowParameter);
    }


    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {

        //单据状态不是作废
        QFilter qFilter = new QFilter("billstatus","!=" ,AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";
        if(billType.equals(ApplyBillType.APPLY.getNumber())){
            billNoField = "reportbillno";
            // For apply bills, match on the report bill number and only accept rows whose
            // sumbillno is empty, so report rows already rolled into a summary bill are skipped.
            // Other bill types match on sumbillno instead.
            qFilter.and("centralapprptentity.sumbillno","=","");
        }
        //增加billNo的过滤
        qFilter.and("centralapprptentity."+billNoField,"=",billNo);

        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    private void closePage() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            IFormView parentView1 = parentView.getParentView();
            if (parentView1 != null) {
                String entityId1 = parentView1.getEntityId();
                // The grandparent is closed when either the parent or the grandparent is a
                // workflow form, judged by the "wf" entity id prefix. sendFormAction is needed
                // because the close is issued on a view other than this one.
                if (entityId.startsWith("wf") || entityId1.startsWith("wf")) {
                    parentView1.close();
                    getView().sendFormAction(parentView1);
                }

            }
        }
    }

    private void viewWorkFlow() {
        if (getBillType().equals(ApplyBillType.APPLYAUDIT.getNumber()) ||
                getBillType().equals(ApplyBillType.COLLECYAUDIT.getNumber())) {
            // Audit bill types show the flowchart by record id, and an id of 0 means the bill has
            // no saved record, so nothing is shown. Other types are resolved by bill number
            // through the central service.
            Long pkId = (Long) this.getView().getModel().getValue("id");
            if (pkId != 0L) {
                AbstractViewFlowchart chart = new AbstractViewFlowchart();
                chart.setBillId(pkId);
                chart.showFlowchart(this.getView());
            }
            return;
        }
        CentralAppBillService.getInstance().viewWorkFlow(getBillNumber(), getBillType(), getView());
    }

    /**
     * 查看传阅记录
     */
    private void showCirculationRecordPage() {
        Long taskId = ConvertUtils.toLong(getApproveTaskId());
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculationlog");
        para.setCustomParam("taskid", taskId);
        para.setCaption(ResManager.loadKDString("传阅记录","BgApplyBillBasePlugin_22","epm-eb-formplugin"));
        getView().showForm(para);
    }

    /**
     * 传阅
     */
    private void showCirculationPage() {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("taskid", ConvertUtils.toLong(getApproveTaskId()));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务%s", "BgApplyBillBasePlugin_23", "epm-eb-formplugin",
                WfConfigurationUtil.getCirculationName()));
        para.setCustomParams(customParams);
        // The dialog opens on the grandparent view, and its close callback is routed to the
        // workflow approval page plugin, so the result is handled there rather than here. Nothing
        // opens when there is no grandparent.
        para.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "showCirculationPage"));
        para.setHasRight(true);
        para.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IFormView grandParentView = parentView.getParentView();

            if (grandParentView != null) {
                grandParentView.showForm(para);
                getView().sendFormAction(grandParentView);

            }
        }
    }

    /**
     * 转交
     */
    private void showTransferPage() {
        List<Long> taskIds = new ArrayList<>(16);
        taskIds.add(ConvertUtils.toLong(getApproveTaskId()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_transfertohandletask");
        parameter.setCaption(ResManager.loadKDString("任务%s", "BgApplyBillBasePlugin_23", "epm-eb-formplugin",
                WfConfigurationUtil.getTransferName()));
        parameter.setCustomParam("taskIds", taskIds);
        parameter.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "tasktransfercallback"));
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IFormView grandParentView = parentView.getParentView();

            if (grandParentView != null) {
                // Same pattern as circulation: the dialog is shown on the grandparent, and the
                // action is sent so the client renders it.
                grandParentView.showForm(parameter);
                getView().sendFormAction(grandParentView);
            }
        }
    }

    private void showCoordinatePage() {
        String taskId = getApproveTaskId();
        // Existence is checked before suspension, so a task that was already handled gets the "not
        // found" tip rather than an error.
        boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "BgApplyBillBasePlugin_24", "epm-eb-formplugin"));
            return;
        }
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%1$s或%2$s%3$s，请稍后再试或联系管理员解决。", "BgApplyBillBasePlugin_25", "epm-eb-formplugin"),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(),
                    WfConfigurationUtil.getTransferName()));
            return;
        }
        IFormView parentView = getView().getParentView();
        if (parentView == null)
            return;

        HashMap<String, Object> customParams = new HashMap<>(16);
        customParams.put("taskid", ConvertUtils.toLong(taskId));
        // The coordinate flag comes from the parent page cache. It is passed through to the dialog
        // and also selects the caption below.
        String taskCoordinate = parentView.getPageCache().get("is_taskcoordinate");
        customParams.put("is_taskcoordinate", taskCoordinate);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcoordinate");
        if (Boolean.parseBoolean(taskCoordinate)) {
            para.setCaption(String.format(ResManager.loadKDString("%1$s任务%2$s", "BgApplyBillBasePlugin_26", "epm-eb-formplugin"),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
        }
        else {
            para.setCaption(String.format(ResManager.loadKDString("任务%s", "BgApplyBillBasePlugin_23", "epm-eb-formplugin"),
                    WfConfigurationUtil.getCoordinateName()));
        }
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "showCoordinate"));
        para.setHasRight(true);
        customParams.put("isIgnoreLicense", Boolean.TRUE);
        IFormView grandParentView = parentView.getParentView();
        if (grandParentView != null) {
            grandParentView.showForm(para);
            getView().sendFormAction(grandParentView);
        }
    }

    private void showAllowAddSignPage() {
        IFormView parentView = getView().getParentView();
        if (parentView == null)
            return;
        IFormView grandParentView = parentView.getParentView();
        if (grandParentView == null)
            return;
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_addsignpage");
        parameter.setCustomParam("taskid", getApproveTaskId());
        // The process instance id is read from the grandparent page cache, the same page that
        // holds the task id.
        parameter.setCustomParam("processInstanceId", grandParentView.getPageCache().get("processInstanceId"));
        parameter.setCloseCallBack(new CloseCallBack(new ApprovalPageAddSignPlugin().getPluginName(), "showAddSignPageCallBack"));
        parameter.setHasRight(true);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        grandParentView.showForm(parameter);
        getView().sendFormAction(grandParentView);
    }

    /**
     * The approval task id lives in the grandparent page cache, which is the workflow page hosting
     * this form. "0" is returned when the form is not nested two levels deep. The value is null
     * when that cache has no task id.
     */
    private String getApproveTaskId() {
        IFormView parentView = getView().getParentView();
        if (parentView == null)
            return String.valueOf(0L);
        IFormView grandparentView = parentView.getParentView();
        if (grandparentView == null)
            return String.valueOf(0L);
        return grandparentView.getPageCache().get("taskid");
    }



    private boolean isFromAuditPage(){
        return ApproveUtils.getInstance().isFromAuditPage(getView());
    }

    /**
     * 显示打开设置页面
     */
    private void showOpenSettingFrom(){
        final FormShowParameter ShowParameter = getView().getFormShowParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        // 关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_buttonap"));
        // 打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("eb_displaysetting");
        String billType = (String) ShowParameter.getCustomParam("bill_type");
        formShowParameter.setCustomParam("bill_type",billType);
        // The member show type cached by updateMemberShow is passed so the dialog opens with the
        // current choice. It is null if nothing was cached.
        formShowParameter.setCustomParam("memberShowType",getView().getPageCache().get("memberShowType"));

        this.getView().showForm(formShowParameter);
    }

    private void updateMemberShow(String itemKey){
        // The item key minus the member show type prefix must equal a MemberShowType value.
        // Anything else resolves to null and is ignored.
        String showType = itemKey.replace(getMemberShowTypeNumber(), "");
        MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);

        if (showTypeEnum == null || needCheckSameShowType()) {
            return;
        }

        // The chosen type is cached before the display changes, so the display setting page opened
        // later receives the current value.
        getView().getPageCache().put("memberShowType", showType);
        switch (showTypeEnum){
            case NAME:showMemberName();break;
            case NUMBER:showMemberNumber();break;
            case NAME_NUMBER:showMemberNameNumber();break;
            case SIMPNAME:showMemberSimpName();break;
            case SIMPNAME_NUMBER:showMemberSimpNameNumber();break;
            default:break;
        }
    }

    /**
     * The default of true makes updateMemberShow return before caching or switching. Subclasses
     * must return false for the show-type handlers below to run.
     */
    protected boolean needCheckSameShowType(){
        return true;
    }

    /**
     * 显示成员名称
     */
    protected void showMemberName() {

    }

    /**
     * 显示成员编码
     */
    protected void showMemberNumber() {

    }

    /**
     * 显示成员编码名称
     */
    protected void showMemberNameNumber() {

    }

    /**
     * 显示成员简称
     */
    protected void showMemberSimpName() {

    }

    /**
     * 显示成员简称或编码
     */
    protected void showMemberSimpNameNumber() {

    }

    /**
     * 获取当前实体的维度键值
     * @return
     */
    protected List<String> getCurEntryDimKeys() {

        // An entry template config must exist for the current entity key. Only dimension, relation
        // dimension and row dimension columns are kept, in template order.
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(getCurrentEntityKey());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        List<String> dimKeys = entryColumns.stream()
                .filter(e -> e instanceof DimensionColumn || e instanceof RelationDimensionColumn || e instanceof RowDimensionColumn)
                .map(e -> e.getKey())
                .collect(Collectors.toList());
        return dimKeys;
    }

    /**
     * 查看退回记录
     */
    private void handleViewRejectClick(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_billrejectloglist");
        Object spNumber = getModel().getValue("billnumber");
        formShowParameter.setCustomParam("spNumber",spNumber);
        formShowParameter.setCustomParam("modelId",getModelId());
        formShowParameter.setCustomParam("entryTemplateCfg", SerializationUtils.toJsonString(getEntryInfoFromFormParam()));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);


        this.getView().showForm(formShowParameter);
    }

    /**
     * 格式调整入口
     */
    private void openFormatSetForm(){

        Long templateId = getCurrentTemplate();
        List<FormatColumn> editableColumn = getEditableColumn();

        // With no template for the current entity, nothing opens.
        if(templateId!=null){
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_formatset");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("modelId", getModelId());
            formShowParameter.setCustomParam("templateId", templateId);
            formShowParameter.setCustomParam("editableColumn", SerializationUtils.toJsonString(editableColumn));

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("eb_aptemplateformatset");
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 获取可编辑列
     * @return
     */
    private List<FormatColumn> getEditableColumn() {
        List<FormatColumn> templateColumns = new ArrayList<>(16);
        BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();
        if (templateColumnInfo!=null) {
            Map<String, EntryTemplateConfig> entryTemplateConfig = templateColumnInfo.getEntryTemplateConfig();
            // This assumes the current entity key has a config. Only base-visible columns are
            // offered, and keys ending in "_text" are left out.
            List<BaseColumn> entryColumns = entryTemplateConfig.get(getCurrentEntityKey()).getEntryColumns();
            if (entryColumns!=null&&entryColumns.size()>0) {
                entryColumns.forEach(c -> {
                    if (c.isBaseVisible()) {
                        FormatColumn column = new FormatColumn();
                        column.setKey(c.getKey());
                        column.setTitle(c.getTitle());
                        // The format dialog starts from the user's custom visibility, not the base
                        // visibility.
                        column.setVisible(c.isCustomVisible());
                        column.setFreeze(c.isFreeze());
                        if (!c.getKey().endsWith("_text")) {
                            templateColumns.add(column);
                        }
                    }
                });
            }
        }
        return templateColumns;
    }

    /**
     * 获取当前模板
     * @return
     */
    private Long getCurrentTemplate(){

        Long templateId =null;

        Map<String, Long> templateIds = getTemplateIds();
        // A null template map or an unmapped entity key both give null.
        if(templateIds!=null)
            templateId = templateIds.get(getCurrentEntityKey());

        return templateId;
    }


    /**
     * 关闭，统计单
     */
    private void handleClose() {
        // Statistics bills are marked unchanged so that closing does not treat them as edited.
        if (this.isAuditStatisticsBill() || this.isApplyStatisticsBill()) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 提交后事件
     */
    protected void afterSubmit() {

        BillFieldStatus status = new BillFieldStatus();

        updateStatusForSubmit(status);

        handleFieldUpdate(status);

        // Submitted data is marked unchanged after the field states are applied.
        getModel().setDataChanged(false);
    }

    /**
     * 提交后需要更新的状态
     * @param status
     */
    protected void updateStatusForSubmit(BillFieldStatus status) {
        //需要隐藏项
        status.addHideKeys("submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport");

        //需要显示项
        status.addShowKeys("unsubmit");

        //禁用字段
        status.addDisableKeys("applydate", "datetimefield", "proposer", "attachmentpanelap");
        status.addDisableKeys(ApplyBillConstant.entry_entryentity);
        status.addDisableKeys(ApplyBillConstant.entry_bizentryentity);

        batchSetItemVisable(false,status);
    }


    /**
     * 取消提交需要更新的状态
     * @param status
     */
    protected void updateStatusForUnSubmit(BillFieldStatus status) {
        //需要显示项
        status.addShowKeys("submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport");

        if(isApplyBill()){
            // The subtotal buttons are only shown again for apply bills.
            status.addShowKeys("hidesubtotal","showsubtotal");
        }

        //需要隐藏项
        status.addHideKeys("unsubmit");

        //启用字段
        status.addEnableKeys("applydate", "datetimefield", "proposer", "attachmentpanelap");
        status.addEnableKeys(ApplyBillConstant.entry_entryentity);
        status.addEnableKeys(ApplyBillConstant.entry_bizentryentity);

        batchSetItemVisable(true,status);
    }

    /**
     * 取消提交后的事件
     */
    protected void afterUnSumbit() {
        BillFieldStatus status = new BillFieldStatus();
        updateStatusForUnSubmit(status);
        handleFieldUpdate(status);

        // Only unsubmit reloads the entry data; submit keeps what is on screen.
        reloadEntityData();
    }

    /**
     * Scales every BigDecimal value found under a currency column key by unit, writing the result
     * back into the caller's maps. Missing keys, nulls and non-BigDecimal values are left as they
     * are, and a null map does nothing. For example, 12.5 with a unit of 10000 becomes 125000.0.
     */
    protected void updateAuditRecord(Set<String> currencyColumnKeys, Map<Long, Map<String, Object>> entityAllChangeVals, BigDecimal unit) {
        if (entityAllChangeVals == null) {
            return;
        }
        for (Map<String, Object> changeVal : entityAllChangeVals.values()) {
            for (String key : currencyColumnKeys) {
                Object o = changeVal.get(key);
                if (o instanceof BigDecimal) {
                    o = ((BigDecimal) o).multiply(unit);
                    changeVal.put(key, o);
                }
            }
        }
    }

    /**
     * Opens the eb_selectstatdim dialog so the user can pick dimension columns for item
     * statistics. Only the entry currently shown is offered. A non-empty message from
     * checkOpenStatsForm aborts before any dialog opens. The user's choice comes back through the
     * "openStatsForm" close callback.
     */
    private void handleOpenStatsForm() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<TemplateObj, List<DimColumnObj>> allDimColumnObj = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        String currentEntityKey = getCurrentEntityKey();
        String checkResult = checkOpenStatsForm();
        if (StringUtils.isNotEmpty(checkResult)) {
            this.getView().showTipNotification(checkResult);
            return;
        }
        entryTemplateConfig.forEach((entryKey, tempConfig) -> {
            if (!entryKey.equals(currentEntityKey)) {
                return;
            }
            List<String> dimKeysList = tempConfig.getDimKeysList();
            List<DimColumnObj> dimColumnObjList = new ArrayList<>(16);
            List<String> notTreeDimKeys = tempConfig.getNotTreeDimKeys();
            // getRowDimNums and getDimKeysList are read by the same index, so position N pairs
            // column key N with dimension number N. The number list must be at least as long as
            // the key list.
            for (int count = 0; count < dimKeysList.size(); count++) {
                String dimNum = (String) tempConfig.getRowDimNums().get(count);
                String columnKey = dimKeysList.get(count);
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                // The last argument is true unless the column key is listed in getNotTreeDimKeys.
                DimColumnObj dimColumnObj = new DimColumnObj(null, columnKey, dimNum, dimension.getName(), !notTreeDimKeys.contains(columnKey));
                dimColumnObjList.add(dimColumnObj);
            }
            TemplateObj tempInfo = new TemplateObj(entryKey, tempConfig.getTemplateID(), tempConfig.getNumber(), tempConfig.getName());
            allDimColumnObj.put(tempInfo, dimColumnObjList);
        });
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_selectstatdim");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // openStatsForm decodes the returned string back into this same map type.
        formShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(allDimColumnObj));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openStatsForm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验打开分项统计表单
     *
     * @return 校验结果
     */
    protected String checkOpenStatsForm() {
        return null;
    }

    /**
     * A null result means the dialog returned nothing, so no form opens. No form opens either when
     * the subclass gives no show parameter.
     */
    private void openStatsForm(Object returnData) {
        if (returnData == null) {
            return;
        }
        String billNumber = (String) this.getValue("billnumber", null);
        BaseShowParameter baseShowParameter = getStatsShowParameter();
        if (baseShowParameter == null) {
            return;
        }
        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = (Map<TemplateObj, List<DimColumnObj>>) SerializationUtils.deSerializeFromBase64((String) returnData);
        baseShowParameter.setCustomParam("billId", getModel().getValue("id"));
        Map<Long, Set<String>> statsDimColumnSet = new HashMap<>(allDimColumnInfo.size());
        allDimColumnInfo.forEach((tempInfo, dimColumnInfo) -> {
            // Keeps only the selected column keys, keyed by template id. A template with no
            // selection still gets an empty set.
            Set<String> statDimColumns = dimColumnInfo.stream().filter(column -> column.isSelected()).map(column -> column.getColumnKey()).collect(Collectors.toSet());
            statsDimColumnSet.put(tempInfo.getTemplateId(), statDimColumns);
        });
        baseShowParameter.setCustomParam("memberShowType", getMemberShowType().getValue());
        baseShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(statsDimColumnSet));
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCaption(ResManager.loadKDString("分项统计", "BgApplyBillBasePlugin_14", "epm-eb-formplugin", new Object[0]));
        baseShowParameter.setCustomParam("schemeId", getReportSchemeId());
        this.getView().showForm(baseShowParameter);
    }

    protected BaseShowParameter getStatsShowParameter() {
        return null;
    }

    /**
     * 从olap读取数据填充分录除了基础资料和文本以外的其它列
     */
    protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            EntryTemplateConfig entryConfig = entry.getValue();
            String entityKey = entry.getKey();
            List<Object[]> entityData = dataFromDB.get(entityKey);
            if (entityData == null || entityData.isEmpty()) {
                continue;
            }
            // Business entries are refreshed only when isLoadBizDataFromOlap allows it. Other
            // entries use the measure lookup below.
            if (entityKey.startsWith("bizentryentity")) {
                if (isLoadBizDataFromOlap()) {
                    replaceBizMeasureFromOlap(entryConfig, entityData);
                }
            } else {
                List<BaseColumn> measureCols = new ArrayList<>(16);
                List<BaseColumn> dimensionCols = new ArrayList<>(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());
                List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
                // Columns whose key ends in "_text" are skipped. Columns of any type other than
                // the dimension and measure types listed are also ignored.
                List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
                for (BaseColumn column : columns) {
                    if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                        dimensionCols.add(column);
                    } else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) {
                        measureCols.add(column);
                    }
                }
                //　分录中各列在entity的rowData的下标
                Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
                Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
                Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
                // 行维度读rowData中的维度数据
                dimensionCols.forEach(e -> {
                    // Key is the dimension number, value is the rowData index. If two columns
                    // resolve to the same dimension, the later one wins.
                    Integer integer = rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), columnIndexes.get(e.getKey()));
                });
                Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
                // 明细行
                for (int i = 0, irow = entityData.size(); i < irow; i++) {
                    Object[] data = entityData.get(i);
                    // Slot 3 holds the row data type. Only detail rows are looked up and
                    // overwritten; other rows keep their values.
                    String dataType = (String) data[3];
                    if (EntityRowDataType.isDetailData(dataType)) {
                        Map<String, String> rowMemMap = new HashMap<>(16);
                        rowDimColumnIndex.forEach((key, value) -> {
                            Object memberId = data[value.intValue()];
                            // A member id that cannot be resolved in the dataset's view is
                            // dropped, so that row's map lacks that dimension.
                            Member member = modelCacheHelper.getMember(key, dimViewMap.get(key), IDUtils.toLong(memberId));
                            if (member != null)
                                rowMemMap.put(key, member.getNumber());
                        });
                        allRowDimMembers.put(i, rowMemMap);
                    }
                }
                // 隐藏维
                Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
                // Collects every member number per dimension from hidden, row and column members,
                // so one OLAP query covers all cells of the entry.
                Map<String, Set<String>> dimGroups = new HashMap<>(16);
                BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
                allRowDimMembers.values().forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
                allColDimMembers.values().forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
                //补齐所有维度
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
                // Nothing to fill without measure columns or detail rows. This continue also skips
                // the row-count log below.
                if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
                    continue;
                }
                // Defaults come from the first column map and first row map only. This assumes
                // every row and column covers the same set of dimensions.
                Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
                BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
                Map<MembersKey, Object> membersKeyObjectMap = new HashMap<>(16);
                // notRejectBill is true for the three reject types. Those read via
                // queryOlapDataNotAuth; all other types use queryOlapData.
                if (!notRejectBill(getBillType())) {
                    membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true,entryConfig.getTemplateID());
                } else {
                    membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapDataNotAuth(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true,entryConfig.getTemplateID());
                }
                Map<MembersKey, Object> finalMembersKeyObjectMap = membersKeyObjectMap;
                Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
                allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
                    Object[] data1 = entityData.get(rowIndex);
                    // Later putAll calls overwrite earlier ones, so precedence is hidden < row <
                    // column < default members.
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(rowDimMembNums);
                    allColDimMembers.forEach((key, value) -> {
                        Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
                        dimGroup_tmp.putAll(value);
                        dimGroup_tmp.putAll(defaultMembers);
                        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                        Object cellValue = finalMembersKeyObjectMap.get(membersKey);
                        // Cells with no OLAP value get the column's default from setDefaultData.
                        if (cellValue == null) {
                            BaseColumn column1 = columnMap.get(key);
                            cellValue = this.setDefaultData(cellValue, column1);
                        }
                        // columnIndexes must hold an index for every measure column key, or
                        // unboxing the null index throws.
                        data1[columnIndexes.get(key)] = cellValue;
                    });
                });
            }
            log.info("rowCount:" + this.getBillNumber() + ":" + entryConfig.getNumber() + ":" + entityData.size());
        }
    }


    /**
     * True for APPLYREJECT, REJECT and COLLECTREJECT.
     */
    private static boolean notRejectBill(String byBillType) {
        return byBillType.equals(ApplyBillType.APPLYREJECT.getNumber()) || byBillType.equals(ApplyBillType.REJECT.getNumber()) || byBillType.equals(ApplyBillType.COLLECTREJECT.getNumber());
    }

    /**
     * 从数据库中加载单据数据
     *
     * @param bgApplyENtryInfo
     */
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        return null;
    }

    /**
     * 获取筛选后的明细ID
     */
    protected Set<Long> getSelAppBillIds() {
        // Returns null when the cached filter is missing or empty.
        if (getPageCache().get("selBillAfterFilter") != null && !getPageCache().get("selBillAfterFilter").isEmpty()) {
            return SerializationUtils.fromJsonString(getPageCache().get("selBillAfterFilter"), Set.class);
        } else {
            return null;
        }
    }

    /**
     * Order matters. handleClose runs first, then the model's changed flag is cleared. A cached
     * close flag of "true" closes with no prompts.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        handleClose();
        this.getModel().setDataChanged(false);
        //缓存标记为关闭时,不做判断直接关闭
        String close = getPageCache().get("close");
        if ("true".equals(close)) {
            return;
        }
        String changeDataList = getchangeDataList();
        HashMap<String, String> changeMap = (HashMap<String, String>) SerializationUtils.fromJsonString(changeDataList, Map.class);

        String tilteName = ResManager.loadKDString("隐藏", "BgApplyBillBasePlugin_31", "epm-eb-formplugin", new Object[0]);
        // Change keys containing the localized "hide" text are not counted as user edits. The list
        // is taken before the refresh below, so it reflects earlier changes.
        List<String> collect = changeMap.keySet().stream().filter(x -> !x.contains(tilteName)).collect(Collectors.toList());

        setDefaultValue();
        // Refreshes OLAP data and then re-reads the change list. A value longer than 2 characters
        // means more than an empty "{}" or "[]".
        refreshOlapDataBeforeSave();
        String isReFreshOlapData = getchangeDataList();
        String billstatus = (String) this.getValue("billstatus", null);
        // Statistics bills always close without prompting.
        if (isAuditStatisticsBill() || isApplyStatisticsBill()) {
            return;
        } else if (!isReFreshOlapData.isEmpty() && isReFreshOlapData.length() > 2 && billstatus.equals("A") && !isParentView()) {
            String handMsg1 = ResManager.loadKDString("表单数据已更新，请确认是否保存", "BgApplyBillBasePlugin_32", "epm-eb-formplugin", new Object[0]);
            String handMsg2 = "";
            showCustomConfirm(null, handMsg1, handMsg2);
            e.setCancel(true);
            return;
        }

        // Closing goes ahead when there are no non-hidden changes, the status is not "A", or the
        // form sits under a workflow view.
        if (!(collect.size() > 0 && billstatus.equals("A")) || isParentView()) {
            return;
        }

        String handMsg1 = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "BgApplyBillBasePlugin_29", "epm-eb-formplugin", new Object[0]);
        String handMsg2 = ResManager.loadKDString("若不保存，将丢失这些更改。", "BgApplyBillBasePlugin_30", "epm-eb-formplugin", new Object[0]);
        showCustomConfirm(collect, handMsg1, handMsg2);
        e.setCancel(true);

    }

    /**
     * True only when both a parent and a grandparent view exist and either entity id starts with
     * "wf". With only a parent, this returns false.
     */
    private boolean isParentView() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            IFormView parentView1 = parentView.getParentView();
            if (parentView1 != null) {
                String entityId1 = parentView1.getEntityId();
                if (entityId.startsWith("wf") || entityId1.startsWith("wf")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When nothing is cached, setDefaultValue is called to fill the cache before it is read again.
     */
    private String getchangeDataList() {
        String changeDataList = getPageCache().get("changeDataList");
        if (changeDataList == null) {
            setDefaultValue();
        }
        return getPageCache().get("changeDataList");
    }

    /**
     * The two messages are joined by a line break. The collected keys become the comma-separated
     * detail, which is empty when null. The answer returns under the callback id
     * "checkDataChange".
     */
    private void showCustomConfirm(List<String> collect, String msg2, String msg3) {
        String msg1 = "\r\n ";
        String msg = msg2 + msg1 + msg3;
        String detail = "";

        if (collect != null) {
            detail = String.join(",", collect);
        }
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("checkDataChange", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        String customValue = "paramStr";
        this.getView().showConfirm(msg, detail, options, confirmTypes, callBack, btnNameMaps, customValue);
    }

    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        // Permission filtering of columns is skipped for the three reject bill types.
        boolean isCheck = !((getBillType().equals(ApplyBillType.REJECT.getNumber()) || getBillType().equals(ApplyBillType.APPLYREJECT.getNumber())) || getBillType().equals(ApplyBillType.COLLECTREJECT.getNumber()));
        if (isCheck) {
            filterPermissionsColumns(fieldStatus, getEntryInfoFromFormParam().getEntryTemplateConfig());
        }

    }

    protected void setEntityDisable(BillFieldStatus fieldStatus) {
        fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
    }

    @Override
    public void tabSelected(TabSelectEvent tabevn) {
        String tabKey = tabevn.getTabKey();
        if (tabKey.startsWith("tabentryentity")) {
            // For example, "tabentryentity2" maps to entry "entryentity2".
            String entityKey = tabKey.replace("tabentryentity", "entryentity");
            afterMainEntityTabChange(entityKey);
        }
        if (tabKey.startsWith("tab_page_busplan_")) {
            filterBusPlanData(tabKey);
        }
    }

    private void updateUnitShow(String mainEntryKey) {
        EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
        this.getModel().setValue("moneyunit", tempConfig.getUnit());
    }

    /**
     * 处理业务计划页签
     */
    private void updateBizEntryShow(String mainEntryKey) {
        boolean needShowBizPlanColumn = needShowBizPlanColumn(getEntryInfoFromFormParam().getEntryTemplateConfig(), mainEntryKey);
        if (!needShowBizPlanColumn) {
            setAdvconapVisible(false);
            return;
        }
        // The suffix after "entryentity" must be an integer. For example, "entryentity2" gives 2;
        // a non-numeric suffix throws NumberFormatException.
        int showBizTab = Integer.parseInt(mainEntryKey.replace("entryentity", ""));
        setVisibleForBizEntry(showBizTab);
        setAdvconapVisible(true);

        EntryGrid entrygrid = (EntryGrid) getView().getControl(mainEntryKey);
        int selectRow = entrygrid.getEntryState().getFocusRow();
        // -1 means no row has focus, so the business plan tab is built with an empty list.
        if (selectRow != -1) {
            refreshBizPlanTabs(selectRow, mainEntryKey);
        } else {
            buildBusPlanTab(getCurrentTemplate(), new ArrayList<>(16), false);
        }
    }

    protected void afterMainEntityTabChange(String entityKey) {
        updateUnitShow(entityKey);
        updateBizEntryShow(entityKey);
    }

    /**
     * Recalculates calculate, number and dimension-data columns for the given rows. Aggregate keys
     * are excluded, and the method does nothing when no such column exists.
     */
    protected void updateRowsRelationValues(List<Integer> rowIndexs, EntryTemplateConfig entryTemplateConfig) {
        List<BaseColumn> columns = entryTemplateConfig.getEntryColumns();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
        BigDecimal unitData = this.getUnitData(entryTemplateConfig.getUnit());
        Set<String> aggKeys = entryTemplateConfig.getAggKeys();
        List<BaseColumn> formulaColumns = columns.stream().filter(c -> (c instanceof CalculateColumn || c instanceof NumberColumn
                || c instanceof DimensionDataColumn) && !aggKeys.contains(c.getKey())).collect(Collectors.toList());
        if (formulaColumns.isEmpty()) {
            return;
        }
        for (Integer integer : rowIndexs) {
            int index = integer;
            setOneEntryNeedUpdatedColumnValue(formulaColumns, index, unitData, currencyColumnKeys);
        }

    }


    /**
     * Recalculates every formula column of one grid row from the model and writes the results
     * back. The full formula map goes to the parser so one formula can see the other formula
     * columns.
     */
    private void setOneEntryNeedUpdatedColumnValue(List<BaseColumn> columns, int rowindex, BigDecimal unitData, Set<String> currencyKeys) {
        Map<String, String> allFormula = new HashMap<>(16);
        Map<String, String> allFormulaColName = new HashMap<>(16);
        for (BaseColumn column : columns) {
            String formula = null;
            String key = column.getKey();
            ColumnEnum type = column.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) column;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) column;
                    formula =  numberColumn.getFormula();
                    break;
                case DimensionData:
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                    formula = dimensionDataColumn.getFormula();
                    break;
            }
            if (!StringUtils.isEmpty(formula)) {
                allFormula.put(key, formula);
                allFormulaColName.put(key, column.getTitle());
            }
        }
        //公式
        allFormula.forEach((colKey, colFormula) -> {
            try {
                Iexpression exp = ExpressionParseHelper.parse(colFormula, allFormula);
                ExpressionContext context = new ExpressionContext(rowindex, this.getView(), this.getModel());
                context.setUnitData(unitData);
                context.setCurrencyColumnKeys(currencyKeys);
                exp.setContext(context);
                BigDecimal calculate = exp.calculate();
                if (calculate != null) {
                    calculate = deleNumberProces(calculate,10);
                    if (currencyKeys.contains(colKey)) {
                        // Exact division with no rounding mode: 12345.6 / 10000 gives 1.23456. A
                        // quotient with no finite decimal form, or a zero unit, throws, and the
                        // catch below turns that into a KDBizException.
                        calculate = calculate.divide(unitData);
                    }
                    calculate = checkNumSize(calculate, allFormulaColName.get(colKey));
                }
                // A null result is still written and clears the cell.
                this.getModel().setValue(colKey, calculate, rowindex);
            } catch (Exception e1) {
                log.error(e1);
                // The first failing column aborts the rest; columns already written keep their new
                // values.
                throw new KDBizException(e1.getMessage());
            }
        });

    }

    /**
     *  更新所有带公式的列
     * @param mainEntityKey  true : 只更新主体实体， false : 只跟新业务实体
     */
    private void updateCalculateData(BgApplyENtryInfo entryInfoFromFormParam,
                                     Map<String, List<Object[]>> billDataFromDB,
                                     boolean mainEntityKey) {

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
            // && binds tighter than ||. With true only main entities are kept; with false only
            // business entities are kept.
            if(mainEntityKey && !isMainEntry(entityKey) || !mainEntityKey && !isBizEntry(entityKey))
                continue;
            // needUpUnit is false here, so values from the database are not divided by the unit.
            this.updateCalculateData(billDataFromDB.get(entityKey), entityKey, entryTemplateConfig, false);
        }
    }

    /**
     * importDatas maps a grid row index to that row's values keyed by column key. Results are
     * written to the model at that row index. Only calculated and number columns are included, not
     * dimension-data columns.
     */
    protected void updateCalculateDataByValueMap(Map<Integer, Map<String, Object>> importDatas ,
                                                 List<BaseColumn> calCols,
                                                 String  entryKey){
        // Empty input returns early; null input is not handled.
        if(importDatas.size() == 0 || calCols.size() == 0)
            return;
        BgApplyENtryInfo applyENtryInfoCache = this.getEntryInfoFromFormParam();
        EntryTemplateConfig templateConfig = applyENtryInfoCache.getEntryTemplateConfig().get(entryKey);
        Map<String, String> toCalculateColumn = new HashMap<>(16);
        for (BaseColumn calCol : calCols) {
            String key = calCol.getKey();
            String formula = null;
            ColumnEnum type = calCol.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) calCol;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) calCol;
                    formula = numberColumn.getFormula();
                    break;
                default:
            }
            if (!StringUtils.isEmpty(formula)) {
                toCalculateColumn.put(key, formula);
            }
        }
        if (!toCalculateColumn.isEmpty()) {
            MapExpressionContext context = new MapExpressionContext();
            // entryKey must have a template config, or this throws.
            context.setUnitData(this.getUnitData(templateConfig.getUnit()));
            context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
            //遍历公式集合
            for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
                String columnKey = calInfo.getKey();
                String formula = calInfo.getValue();
                try {
                    Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
                    exp.setContext(context);
                    //遍历行
                    for (Map.Entry<Integer, Map<String, Object>> importData : importDatas.entrySet()) {
                        // One context is reused, and each row's value map replaces the previous
                        // one before calculating.
                        context.setRowDataValueMap(importData.getValue());
                        BigDecimal calculate = exp.calculate();
                        if (calculate != null) {
                            calculate = deleNumberProces(calculate,10);
                            if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
                                // RoundingMode.DOWN keeps the dividend's scale and truncates:
                                // 100.00 divided by 3 gives 33.33. The other methods divide
                                // exactly instead.
                                calculate = calculate.divide(context.getUnitData(),RoundingMode.DOWN);
                            }
                        }
                        this.getModel().setValue(columnKey, calculate, importData.getKey());
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
                }
            }

        }
    }



    /**
     * 更新所有带公式的列
     * @param allRowData  该实体内的数据行
     */
    protected void updateCalculateData(List<Object[]> allRowData,
                                       EntryTemplateConfig templateConfig,
                                       boolean needUpUnit){
        if (allRowData == null || allRowData.isEmpty()){
            return;
        }
        Map<String, String> toCalculateColumn = new HashMap<>(16);
        List<BaseColumn> columns = templateConfig.getEntryColumns();
        for (BaseColumn column : columns) {
            String formula = null;
            String key = column.getKey();
            ColumnEnum type = column.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) column;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) column;
                    formula =  numberColumn.getFormula();
                    break;
                case DimensionData:
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                    // Dimension-data formulas count only when getOpenCalFormula is set, unlike the
                    // single-row update.
                    if(dimensionDataColumn.getOpenCalFormula())
                        formula = dimensionDataColumn.getFormula();
                    break;
            }
            if (!StringUtils.isEmpty(formula)) {
                toCalculateColumn.put(key, formula);
            }
        }
        if(!toCalculateColumn.isEmpty()){
            ExpressionContextNoPage context = new ExpressionContextNoPage();
            // Without needUpUnit the context gets no unit or currency keys, and results are never
            // divided.
            if (needUpUnit){
                context.setUnitData(this.getUnitData(templateConfig.getUnit()));
                context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
            }
            Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
            context.setColumnIndex(columnIndex);
            //遍历公式集合
            for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
                String columnKey = calInfo.getKey();
                String formula = calInfo.getValue();
                try {
                    Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
                    exp.setContext(context);
                    //遍历行
                    for (Object[] rowData : allRowData) {
                        context.setRowData(rowData);
                        BigDecimal calculate = exp.calculate();
                        if (calculate != null) {
                            calculate = deleNumberProces(calculate,10);
                            if (needUpUnit){
                                if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
                                    calculate = calculate.divide(context.getUnitData());
                                }
                            }
                        }
                        // Every formula column must appear in columnIndex, or unboxing the missing
                        // index throws.
                        rowData[columnIndex.get(columnKey)] = calculate;
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
                }
            }
        }

    }

    /**
     * 更新所有带公式的列
     * @param allRowData  该实体内的数据行
     */
    protected void updateCalculateData(List<Object[]> allRowData,
                                       String entityName,
                                       Map<String, EntryTemplateConfig> entryTemplateConfig,
                                        boolean needUpUnit ){
        if (allRowData == null || allRowData.isEmpty()){
            return;
        }
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(entityName);
        boolean mainEntry = this.isMainEntry(entityName);
        List<String> sumhcolumnkeys = new ArrayList<>(16);
        //主体实体需要校验行
        if(mainEntry){
            // The business entity key comes from the main key by text replacement, so
            // "entryentity1" becomes "bizentryentity1". Every occurrence is replaced, and a
            // missing business config fails on the next line.
            String bizEntityKey = entityName.replace("entryentity", "bizentryentity");
            EntryTemplateConfig bizTempconfig = entryTemplateConfig.get(bizEntityKey);
            // Only the values of getBizSumColumns are collected; for non-main entities this list
            // stays empty, so no row is ever skipped below.
            sumhcolumnkeys = bizTempconfig.getBizSumColumns().values().stream().map(s -> s).collect(Collectors.toList());
        }
        String busPlanDetailKey = templateConfig.getBusPlanDetailKey();
        Map<String, String> toCalculateColumn = new HashMap<>(16);
        List<BaseColumn> columns = templateConfig.getEntryColumns();
        for (BaseColumn column : columns) {
            String formula = null;
            String key = column.getKey();
            ColumnEnum type = column.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) column;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) column;
                    formula =  numberColumn.getFormula();
                    break;
                case DimensionData:
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                    if(dimensionDataColumn.getOpenCalFormula())
                        formula = dimensionDataColumn.getFormula();
                    break;
            }
            if (!StringUtils.isEmpty(formula)) {
                toCalculateColumn.put(key, formula);
            }
        }

        if(!toCalculateColumn.isEmpty()){
            ExpressionContextNoPage context = new ExpressionContextNoPage();
            if (needUpUnit){
                context.setUnitData(this.getUnitData(templateConfig.getUnit()));
                context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
            }
            Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
            context.setColumnIndex(columnIndex);
            //遍历公式集合
            for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
                String columnKey = calInfo.getKey();
                String formula = calInfo.getValue();
                try {
                    Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
                    exp.setContext(context);
                    //遍历行
                    for (Object[] rowData : allRowData) {
                        context.setRowData(rowData);
                        BigDecimal calculate = exp.calculate();
                        if (calculate != null) {
                            calculate = deleNumberProces(calculate,10);
                            if (needUpUnit){
                                if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
                                    calculate = calculate.divide(context.getUnitData());
                                }
                            }
                        }
                        // The busPlanDetailKey cell is read only for sum columns, so it must be
                        // non-null on those rows or toString throws. Rows whose cell reads "1"
                        // keep their existing sum value; the result is computed but dropped.
                        if(sumhcolumnkeys.contains(columnKey) && rowData[columnIndex.get(busPlanDetailKey)].toString().equals("1")){
                            continue;
                        }
                        rowData[columnIndex.get(columnKey)] = calculate;
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
                }
            }
        }

    }

    /**
     * Finds every column whose key equals updateKey, in every entity, and reacts according to the
     * column type value. Types 1, 2, 3 and 5 only cast and change nothing.
     */
    private void setNeedUpdatedColumnValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey, int rowIndex,
                                           Object newValue,boolean isEmpty,String sourceKey) {
        // The cache is per model, and dimViewMap maps a dimension number to the view used for
        // member lookup.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String mapkey = entry.getKey();
            Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(entry.getValue().getDatasetId());
            List<BaseColumn> list = entry.getValue().getEntryColumns();
            for (BaseColumn column : list) {
                String key = column.getKey();
                if (key.equals(updateKey)) {
                    ColumnEnum type = column.getType();
                    switch (type.getValue()){
                        case 1:
                            DimensionColumn dimensionColumn = (DimensionColumn)column;
                            break;
                        case 2:
                            MeasureColumn measureColumn = (MeasureColumn) column;
                            break;
                        case 3:
                            TextColumn textColumn = (TextColumn) column;
                            break;
                        case 4:
                            RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
                            String dimensionrelationidtype = relationDimensionColumn.getDimensionrelationidtype();//是否为工作流交互下的维关联多维条件
                            // Workflow-interaction relations are handled entirely by
                            // updateFixValue.
                            if(StringUtils.equals("epm_multidimrelation",dimensionrelationidtype)){//工作流交互下的维关联多维条件
                                this.updateFixValue(entryTemplateConfig,updateKey,rowIndex,newValue,isEmpty);
                            }else { //非交互下的，维关联多维条件
                                // An empty new value clears this column and every fixed-value
                                // column. Keys starting with "biz" clear every row; other entities
                                // are set without a row index.
                                if(newValue==null||"".equals(newValue)){
                                    int entryRowCount = getModel().getEntryRowCount(mapkey);
                                    if (entryRowCount < 1) {
                                        break;
                                    }

                                    if(mapkey.startsWith("biz")){
                                        for (int i = 0; i < entryRowCount; i++) {
                                            getModel().setValue(updateKey, null, i);
                                        }
                                    }else{
                                        getModel().setValue(updateKey, null);
                                    }


                                    for (BaseColumn baseColumn : list) {
                                        if(ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()){
                                            if(mapkey.startsWith("biz")){
                                                for (int i = 0; i < entryRowCount; i++) {
                                                    getModel().setValue(baseColumn.getKey(), null, i);
                                                }
                                            }else{
                                                getModel().setValue(baseColumn.getKey(), null);
                                            }
                                        }
                                    }
                                }else{
                                    // A non-empty new value must be a DynamicObject carrying an
                                    // id.
                                    DynamicObject newValueDyn = (DynamicObject) newValue;
                                    long newId = newValueDyn.getLong("id");
                                    long dimensionId = relationDimensionColumn.getDimensionId();//主维设置
                                    long relationDimensionId = relationDimensionColumn.getRelationDimensionId();//关联维设置
                                    long dimensionBussSchemeId = relationDimensionColumn.getDimensionBussSchemeId();//业务方案设置
                                    //根据业务方案id查找出维关联多维对应的维度，判断哪个维是主维
                                    QFilter qFilter = new QFilter("id", "=", dimensionBussSchemeId);
                                    String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";
                                    DynamicObject[] load = BusinessDataServiceHelper.load("epm_dimensionrelation", select, new QFilter[]{qFilter});
                                    //一个业务方案对应多行数据（一对多对应的所有维度及其左右顺序，数据按左主右次排现存）
                                    if(load==null||load.length==0){
                                        log.info("epm_dimensionrelation is empty.");
                                        // A return here ends the whole method, so later columns
                                        // and entities are not processed. The breaks at
                                        // entryRowCount < 1 only leave the switch.
                                        return;
                                    }
                                    DynamicObjectCollection objects = load[0].getDynamicObjectCollection("entryentity");
                                    // At least two relation rows are needed. The first two give
                                    // the primary and related dimension numbers, lowercased to
                                    // match the cache keys.
                                    if(objects.size()<2)
                                        return;
                                    String num1 = ((DynamicObject) objects.get(0)).getString("dimension.number").toLowerCase();
                                    String num2 = ((DynamicObject) objects.get(1)).getString("dimension.number").toLowerCase();
                                    //qFilter2:通过业务方案id查找多维交互,查找结果按照（左主右次关系）
                                    QFilter qFilter2 = new QFilter("relationid", "=", dimensionBussSchemeId);
                                    Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "dimension1,dimension2", new QFilter[]{qFilter2});
                                    int entryRowCount = getModel().getEntryRowCount(mapkey);
                                    if (entryRowCount < 1) {
                                        break;
                                    }

                                    // Pairs are visited in map order. Each pair that matches
                                    // neither side clears the column and the fixed-value columns.
                                    // The first pair that does match sets the counterpart id and
                                    // leaves the loop, so clears from pairs visited before it
                                    // remain.
                                    for (DynamicObject query : querys.values()) {
                                        long id1 = query.getLong("dimension1");
                                        long id2 = query.getLong("dimension2");
                                        //新成员为主维
                                        if (newId == id1) {
                                            // The new member is on the primary side, so the
                                            // related member's id is written into the column.
                                            getModel().setValue(updateKey, id2, rowIndex);
                                            // 当是校验申请单和审批单模型时 不需要再更新前动参和后动参
                                            if(!isApplyBill() && !isApplyAuditBill()){
                                                // The text cell is only written outside apply and
                                                // audit bills. Property-change handling is switched
                                                // off around that write.
                                                setNeedDealPropchange(false);
                                                Member member = modelCache.getMember(num1, dimViewMap.get(num1), id1);
                                                if(member == null)
                                                    return;
                                                getModel().setValue(updateKey + "_text", getCellData(member.getName(), member.getNumber()), rowIndex);
                                                setNeedDealPropchange(true);
                                            }
                                            break;
                                            //新成员为关联维
                                        } else if (newId == id2) {
                                            // The new member is on the related side, so the
                                            // primary member's id is written.
                                            getModel().setValue(updateKey, id1, rowIndex);
                                            // 当是校验申请单和审批单模型时 不需要再更新前动参和后动参
                                            if(!isApplyBill() && !isApplyAuditBill()){
                                                setNeedDealPropchange(false);
                                                Member member = modelCache.getMember(num2, dimViewMap.get(num2), id2);
                                                if(member == null)
                                                    return;
                                                getModel().setValue(updateKey + "_text", getCellData(member.getName(), member.getNumber()), rowIndex);
                                                setNeedDealPropchange(true);
                                            }
                                            break;
                                        } else {
                                            //未满足维关联多维需继续置空
                                            if(mapkey.startsWith("biz")){
                                                for (int i = 0; i < entryRowCount; i++) {
                                                    getModel().setValue(updateKey, null, i);
                                                }
                                            }else{
                                                getModel().setValue(updateKey, null, rowIndex);
                                            }

                                            for (BaseColumn baseColumn : list) {
                                                if(ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()){
                                                    if(mapkey.startsWith("biz")){
                                                        for (int i = 0; i < entryRowCount; i++) {
                                                            getModel().setValue(baseColumn.getKey(), null, i);
                                                        }
                                                    }else{
                                                        getModel().setValue(baseColumn.getKey(), null);
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }

                            }
                            break;
                        case 5:
                            RelationValueColumn relationValueColumn = (RelationValueColumn) (Object) column;
                            break;
                        case 6:
                            this.handleCalculateColumnUpdate(rowIndex,updateKey,column,entry.getKey(),entry.getValue());
                            break;
                        case 7:
                            this.handleNumberColumnUpdate(rowIndex,updateKey,column, entry.getKey(),entryTemplateConfig,entry.getValue());
                            break;
                        case 11:
                            this.handleRowDimonsionUpdate(entry.getValue(), sourceKey, (RowDimensionColumn) column, mapkey, updateKey, rowIndex, newValue, modelCache);
                            break;
                        case 12:
                            // Dimension-data updates run only when rowIndex falls within the
                            // grid's loaded rows.
                            if (!checkBillEntity(entry.getKey(), rowIndex)) {
                                this.handleDimonsionDataColumnUpdate(rowIndex,updateKey,column,entry.getKey(),entryTemplateConfig,entry.getValue());
                            }
                            break;
                        default:
                    }
                }
            }

        }
    }

    // 行号超出分录表格已加载的数据行时返回 true
    protected boolean checkBillEntity(String entrykey, int rowIndex) {
        EntryGrid entryGrid = getView().getControl(entrykey);
        if (entryGrid != null) {
            DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
            if (dataentity.length < rowIndex + 1) {
                return true;
            }
        }
        return false;
    }


	/**
	 * Caps a computed value at BiggestNum and warns the user for 5000 ms. Only the upper bound is
	 * checked, so large negative values pass through unchanged. A value exactly equal to the cap
	 * also triggers the tip.
	 */
	protected BigDecimal checkNumSize(BigDecimal number, String colName) {

		if (number != null && number.compareTo(BiggestNum) >= 0) {
			this.getView().showTipNotification(ResManager.loadResFormat("当前列“%1”计算结果值“%2”过大，已设置为默认的最大值“%3”。",
					"BgApplyBillBasePlugin_20",
					"epm-eb-formplugin",
					colName,
					number.setScale(2, BigDecimal.ROUND_DOWN),
					BiggestNum), 5000);
			// The capped value replaces the result, so the cell never holds more than
			// 99999999999.99.
			return BiggestNum;
		}
		return number;
	}

	/**
	 * Evaluates the column's formula for one row and writes the result into the cell. Steps run in
	 * a fixed order: truncate to 10 decimals, convert by unit, then cap. A null result is still
	 * written, which clears the cell.
	 */
	private void handleCalculateColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, EntryTemplateConfig entryTemplateConfig) {
		CalculateColumn calculateColumn = (CalculateColumn) column;
		Set<String> currencyColumnKeys = new HashSet<>(16);
		// Entry keys starting with "bizentryentity" keep an empty currency set, so their results
		// are never divided by the unit.
		if (!entryentityName.startsWith("bizentryentity")) {
			// 非业务分录才取金额列
			currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		}
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());

		ExpressionContext expressionContext = new ExpressionContext(rowIndex, getView(), getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		String formula = calculateColumn.getFormula();
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (calculate != null) {
				// Truncates the result rather than rounding it, so later steps see at most 10
				// decimals.
				calculate = deleNumberProces(calculate, 10);

				if (expressionContext.getCurrencyColumnKeys().contains(column.getKey())) {
					// This is an exact divide with no scale. For example, 123456 with a unit of
					// 10000 gives 12.3456. A quotient with no finite decimal expansion throws
					// ArithmeticException, which the catch below rethrows as KDBizException.
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate,column.getTitle());
			}
			getModel().setValue(columnKey, calculate, rowIndex);
		} catch (Exception e1) {
			BgApplyBillBasePlugin.log.error(e1);
			// Any parse or evaluation failure is logged and then surfaced to the user as a
			// business exception carrying the original message.
			throw new KDBizException(e1.getMessage());
		}
	}

	/**
	 * 处理 维度数据列 数值
	 *
	 * @param rowIndex            行号
	 * @param column              维度数据列
	 * @param entryentityName     分录实体key
	 * @param entryTemplateConfig 模板配置数据
	 */
	protected void handleDimonsionDataColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, Map<String, EntryTemplateConfig> entryTemplateConfigMap, EntryTemplateConfig entryTemplateConfig) {
		DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;

		// This column type takes part in calculation only when its formula switch is on and a
		// formula is present.
		if (!dimensionDataColumn.getOpenCalFormula() || StringUtils.isEmpty(dimensionDataColumn.getFormula())) {
			// 没有打开开关，或者公式为空
			return;
		}
		Set<String> currencyColumnKeys = new HashSet<>(16);
		if (!entryentityName.startsWith("bizentryentity")) {
			// 非业务分录才取金额列
			currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		}
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());

		ExpressionContext expressionContext = new ExpressionContext(rowIndex, getView(), getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		String formula = dimensionDataColumn.getFormula();
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (calculate != null) {
				calculate = deleNumberProces(calculate, 10);

				boolean viewPercentageSign = dimensionDataColumn.isViewPercentageSign();
				//金额列且非百分比时按单位换算
				if (expressionContext.getCurrencyColumnKeys().contains(column.getKey()) && !viewPercentageSign) {
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate,column.getTitle());
			}

			EntryTemplateConfig templateConfig = entryTemplateConfigMap.get(entryentityName);
			String busPlanDetailKey = templateConfig.getBusPlanDetailKey();

			// On a main entry, the matching business entry is found by key, e.g. "entryentity1"
			// becomes "bizentryentity1".
			boolean mainEntry = isMainEntry(entryentityName);
			List<String> sumhcolumnkeys = new ArrayList<>(16);
			boolean isopen = false;

			if (mainEntry) {
				String bizEntityKey = entryentityName.replace("entryentity", "bizentryentity");
				EntryTemplateConfig bizTempconfig = entryTemplateConfigMap.get(bizEntityKey);
				sumhcolumnkeys = bizTempconfig.getBizSumColumns().values().stream().map(s -> s).collect(Collectors.toList());

				// The busPlanDetailKey field on the row decides whether the business detail drives
				// the row's totals.
				isopen = (boolean) getModel().getValue(busPlanDetailKey, rowIndex);

			}
			// When the row's detail switch is on and this column is one of the business-entry sum
			// columns, the calculated value is not written. The cell is left to the detail sum.
			if (!sumhcolumnkeys.contains(columnKey) || !isopen) {
				getModel().setValue(columnKey, calculate, rowIndex);
			}

		} catch (Exception e1) {
			BgApplyBillBasePlugin.log.error(e1);
			throw new KDBizException(e1.getMessage());
		}
	}

	/**
	 * Zero and null are returned as given, so they never go through the string truncation.
	 */
	private BigDecimal deleNumberProces(BigDecimal value, int index) {
		if (value != null && value.compareTo(BigDecimal.ZERO) != 0) {
			String rateStr = getRateStr(value.toString(), index);//保留小数点位数

			return new BigDecimal(rateStr);
		}
		return value;
	}

	/**
	 * Cuts the decimal part of a plain number string to at most index digits without rounding. For
	 * example, "3.14159265358979" with index 10 gives "3.1415926535", and "2.5" stays "2.5".
	 * Strings without a "." are returned unchanged.
	 */
	public String getRateStr(String rateStr, int index) {
		if (rateStr.indexOf(".") != -1) {
			int num = 0;
			num = rateStr.indexOf(".");
			String dianAfter = rateStr.substring(0, num + 1);
			String afterData = rateStr.replace(dianAfter, "");
			if (afterData.length() < index) {
				index = afterData.length();
			}
			return rateStr.substring(0, num) + "." + afterData.substring(0, index);
		}
		return rateStr;
	}

	/**
	 * 处理数值列计算
	 *
	 * @param rowIndex            行号
	 * @param column              数值列
	 * @param entryentityName     分录实体key
	 * @param entryTemplateConfig 模板配置数据
	 */
	protected void handleNumberColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, Map<String, EntryTemplateConfig> entryTemplateConfigMap, EntryTemplateConfig entryTemplateConfig) {
		NumberColumn numberColumn = (NumberColumn) column;

		String formula = numberColumn.getFormula();
		Set<String> currencyColumnKeys = new HashSet<>(16);
		if (!entryentityName.startsWith("bizentryentity")) {
			// 非业务分录才取金额列
			currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		}

		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());

		ExpressionContext expressionContext = new ExpressionContext(rowIndex, getView(), getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);

		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (calculate != null) {
				calculate = deleNumberProces(calculate, 10);

				boolean ispercentage = numberColumn.isIspercentage();

				//金额列且非百分比时按单位换算
				if (expressionContext.getCurrencyColumnKeys().contains(column.getKey()) && !ispercentage) {
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate,column.getTitle());
			}

			// The same skip rule as the dimension data column applies here. Business sum columns
			// of a main-entry row are only written when the row's detail switch is off.
			EntryTemplateConfig templateConfig = entryTemplateConfigMap.get(entryentityName);
			String busPlanDetailKey = templateConfig.getBusPlanDetailKey();
			boolean mainEntry = isMainEntry(entryentityName);
			List<String> sumhcolumnkeys = new ArrayList<>(16);
			boolean isopen = false;

			if (mainEntry) {
				String bizEntityKey = entryentityName.replace("entryentity", "bizentryentity");
				EntryTemplateConfig bizTempconfig = entryTemplateConfigMap.get(bizEntityKey);

				sumhcolumnkeys = bizTempconfig.getBizSumColumns().values().stream().map(s -> s).collect(Collectors.toList());

				isopen = (boolean) getModel().getValue(busPlanDetailKey, rowIndex);

			}

			if (!sumhcolumnkeys.contains(columnKey) || !isopen) {
				getModel().setValue(columnKey, calculate, rowIndex);
			}
		} catch (Exception e1) {
			BgApplyBillBasePlugin.log.error(e1);
			throw new KDBizException(e1.getMessage());
		}
	}

	/**
	 * Builds a reverse dependency map from each referenced column key to the keys of the columns
	 * whose value depends on it. For example, a column "c" with formula "[a]+[b]" adds "c" under
	 * both "a" and "b". A key referenced by several columns collects all of them, in entry order.
	 * Duplicates are kept.
	 */
	private Map<String, List<String>> getNeedUpdatedColumnKeys(Map<String, List<BaseColumn>> entryconfiginfo) {
		Map<String, List<String>> configMap = new HashMap<>(16);

		List<String> relationDimKeys = new ArrayList<>(16);
		Map<String, Long> relationDimAndSchemeMap = new HashMap<>(16);
		for (Map.Entry<String, List<BaseColumn>> entry : entryconfiginfo.entrySet()) {

			String mapkey = entry.getKey();

			List<BaseColumn> list = entry.getValue();
			for (BaseColumn column : list) {
				// A fresh copy is made per column, so the main-entry columns added for a business
				// entry never leak into the original list or into the next column.
				List<BaseColumn> newList = new ArrayList<>(list);
				String key = column.getKey();
				ColumnEnum type = column.getType();

				switch (type.getValue()) {
					case 1:
						DimensionColumn dimensionColumn = (DimensionColumn) column;
						break;
					case 7:
						NumberColumn numberColumn = (NumberColumn) column;
						String formula7 = numberColumn.getFormula();
						if (!"".equals(formula7)) {
							try {
								List<String> exprs = getExprs(formula7);
								for (String expr : exprs) {

									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}

							} catch (Exception e1) {
								// A formula that fails to parse is logged and skipped, so its
								// column simply gets no dependencies.
								BgApplyBillBasePlugin.log.error(e1);
							}
						}
						break;
					case 2:
						MeasureColumn measureColumn = (MeasureColumn) column;
						break;
					case 4:
						RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
						long relationDimensionId = relationDimensionColumn.getRelationDimensionId();
						// Business entries ("biz" prefix) may relate to a dimension held on their
						// main entry. The main entry's key is the same key with the first three
						// characters removed.
						if (mapkey.startsWith("biz")) {
							List<BaseColumn> baseColumns = entryconfiginfo.get(mapkey.substring(3));
							newList.addAll(baseColumns);
						}
						String relationkey = getDimensionRelationship(newList, relationDimensionId);
						// An empty key means no column carries the related dimension, so no
						// dependency is recorded. The column is still listed in relationDimKeys.
						if (relationkey.length() > 0) {
							if (configMap.get(relationkey + "") == null) {
								List<String> keyList = new ArrayList<>();
								keyList.add(key);
								configMap.put(relationkey + "", keyList);
							} else {
								configMap.get(relationkey + "").add(key);
							}
						}
						relationDimKeys.add(key);
						relationDimAndSchemeMap.put(key, relationDimensionColumn.getDimensionBussSchemeId());
						break;
					case 3:
						TextColumn textColumn = (TextColumn) column;
						break;
					case 6:
						CalculateColumn calculateColumn = (CalculateColumn) column;
						String formula6 = calculateColumn.getFormula();
						if (!"".equals(formula6)) {
							try {
								List<String> exprs = getExprs(formula6);
								for (String expr : exprs) {

									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}

							} catch (Exception e1) {
								BgApplyBillBasePlugin.log.error(e1);
							}
						}
						break;
					case 5:
						RelationValueColumn relationValueColumn = (RelationValueColumn) column;
						break;
					case 12:
						DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
						String formula11 = dimensionDataColumn.getFormula();
						// Dimension data columns register dependencies only under the same
						// condition used when they are calculated.
						if (StringUtils.isNotEmpty(formula11) && dimensionDataColumn.getOpenCalFormula()) {
							try {
								List<String> exprs = getExprs(formula11);
								for (String expr : exprs) {
									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}
							} catch (Exception e1) {
								BgApplyBillBasePlugin.log.error(e1);
							}
						}
						break;
				}

			}

		}
		// The relation-dimension keys and their scheme ids are kept in the page cache as JSON for
		// later requests. This is a side effect of building the map.
		getPageCache().put("relationDimKeys", SerializationUtils.toJsonString(relationDimKeys));
		getPageCache().put("relationDimAndSchemeMap", SerializationUtils.toJsonString(relationDimAndSchemeMap));

		return configMap;
	}

	/**
	 * Returns every bracketed reference in order, with double quotes removed. For example,
	 * `["amt"]*[rate]` gives "amt" and "rate". The non-greedy match stops at the first "]".
	 */
	private List<String> getExprs(String formula) {
		List<String> exprs = new ArrayList<>(16);
		// 解析公式中方括号内引用的列
		String regex = "\\[(.*?)]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(formula);
		while (m.find()) {
			String find = m.group(1).replaceAll("\"", "");
			exprs.add(find);
		}
		return exprs;
	}

	/**
	 * Returns the key of the first dimension, relation-dimension or row-dimension column whose
	 * dimension id matches, in list order. It returns "" when none matches.
	 */
	private String getDimensionRelationship(List<BaseColumn> list, long relationDimensionId) {
		for (BaseColumn column : list) {
			String key = column.getKey();
			ColumnEnum type = column.getType();

			switch (type.getValue()) {
				case 1:
					DimensionColumn dimensionColumn = (DimensionColumn) column;
					long dimensionId = dimensionColumn.getDimensionId();
					if (relationDimensionId == dimensionId) {
						return key;
					}
					break;
				case 4:
					RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;

					long relationDimensionColumnDimensionId = relationDimensionColumn.getDimensionId();
					if (relationDimensionId == relationDimensionColumnDimensionId) {
						return key;
					}
					break;
				case 11:
					RowDimensionColumn rowcolumn = (RowDimensionColumn) column;
					long rowdimensionId = rowcolumn.getDimensionId();
					if (relationDimensionId == rowdimensionId) {
						return key;
					}
					break;
			}

		}
		return "";
	}

	/**
	 * F7 过滤维度
	 */
	private void beforeFilterDimensionF7(Long datasetId, List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent event) {

		// The set starts empty and is only filled from the dataset's configured ranges. Without a
		// dataset or ranges, the F7 filter is given an empty set of numbers.
		Set<String> allMemberNumbers = new HashSet<>(16);
		Long bussModelId = 0L;
		String dimensionNumber = getCurrentDimNumber(event.getProperty().getName());
		if (dimensionNumber == null) {
			return;
		}
		Long viewId = null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

		DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
		if (dataset != null) {
			// 业务模型
			DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");
			bussModelId = bussRangeModel.getLong("id");
			// 视图Id
			Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));
			viewId = viewIds.get(dimensionNumber);

			if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
				// 数据集配置的范围值
				for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
					String memberNumber = dimensionMemberRange.getNumber();
					// The scope must be an integer string; parseInt throws otherwise.
					int range = Integer.parseInt(dimensionMemberRange.getScope());
					List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
					if (members != null && !members.isEmpty()) {
						for (Member member : members) {
							allMemberNumbers.add(member.getNumber());
						}
					}
				}
			}
		}

		// 按类型取得的维度成员过滤
		Set<String> qfDimMembNumberByType = this.getQfDimMembNumberByType(modelCacheHelper, dimensionNumber, viewId);
		if (qfDimMembNumberByType != null) {
			// When a type-based set exists, only members present both in the dataset range and in
			// that set remain.
			allMemberNumbers.retainAll(qfDimMembNumberByType);
		}
		// 只保留末级成员
		List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
		// Only leaf members are offered, so range members that have children are dropped here.
		allMemberNumbers = allMemberNumbers.stream().filter(i -> leafMembers.contains(i)).collect(Collectors.toSet());

		Long modelId = this.getModelId();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimensionNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bussModelId);

		// Only the Account dimension passes the dataset id to the F7.
		if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
			f7Param.setDatasetId(datasetId);
		}
		// The view is applied only when one was resolved for this dimension. It stays null when
		// the dataset could not be loaded.
		if (IDUtils.isNotNull(viewId)) {
			f7Param.setViewId(viewId);
		}

		f7Param.addCustomFilter(new QFilter("number", "in", allMemberNumbers));
		NewF7Utils.openF7(event, f7Param);
	}

	/**
	 * Builds the row-dimension F7 filter. It takes members in the configured ranges, narrows them
	 * by bill type, keeps only leaves, optionally narrows them by dimension relations, then opens
	 * the F7.
	 */
	private void beforeFilterRowDimensionF7(Long datasetId, List<DimensionMemberRange> dimensionMemberRanges,
			BeforeF7SelectEvent arg, RowDimensionColumn column, EntryTemplateConfig entryTemplateConfig,boolean isBusPlanDetail) {
		// This stays empty when the dataset is missing or has no ranges, which yields an "in"
		// filter over an empty set.
		Set<String> allMemberNumbers = new HashSet<>(16);
		Long bussModelId = 0L;
		String dimensionNumber = getCurrentDimNumber(arg.getProperty().getName());
		if (dimensionNumber == null) {
			return;
		}
		Long viewId = null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryTemplateConfig.getDatasetId()) ;
		DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
		if (dataset != null) {
			DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");
			bussModelId = bussRangeModel.getLong("id");
			Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(Long.valueOf(bussRangeModel.getLong("id")));
			viewId = viewIds.get(dimensionNumber);
			if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
				for(DimensionMemberRange dimensionMemberRange:dimensionMemberRanges) {
					String memberNumber = dimensionMemberRange.getNumber();
					// The scope must be numeric; any other text throws NumberFormatException.
					int range = Integer.parseInt(dimensionMemberRange.getScope());
					List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
					if (members != null && !members.isEmpty()) {
						for (Member member : members) {
							allMemberNumbers.add(member.getNumber());
						}
					}
				}
			}

		}
		// A null result means no restriction. A non-null but empty set removes every candidate, so
		// the F7 then offers nothing.
		Set<String> qfDimMembNumberByType = getQfDimMembNumberByType(modelCacheHelper, dimensionNumber, viewId);
		if (qfDimMembNumberByType != null) {
			allMemberNumbers.retainAll(qfDimMembNumberByType);
		}
		// 仅保留叶子
		List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber)
				.collect(Collectors.toList());
		// Non-leaf members are dropped even when a configured range included them.
		allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains).collect(Collectors.toSet());

		Long modelId = getModelId();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
				NewF7Utils.getDimension(modelId, dimensionNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bussModelId);
		if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
			f7Param.setDatasetId(datasetId);
		}

		if(IDUtils.isNotNull(viewId)) {
			f7Param.setViewId(viewId);
		}

		QFilter filter = new QFilter("number", "in", allMemberNumbers);
		// 这里也要根据关联维度过滤
		if(column.getEnableDimensionRelation() && !column.getDimensionRelationSchemas().isEmpty()) {
			Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entryTemplateConfig.getRowDimisionAutoUpdateColumnKeys();
			List<String> sourceKeys = new ArrayList<>(16);
			// The source keys are the columns whose auto-update list names this column, so their
			// current row values drive the relation filter.
			for (Map.Entry<String, List<String>> rowDim : rowDimisionAutoUpdateColumnKeys.entrySet()) {
				String key = rowDim.getKey();
				List<String> value = rowDim.getValue();
				if (value.contains(column.getKey()) && !sourceKeys.contains(key)) {
					sourceKeys.add(key);
				}
			}
			if(!sourceKeys.isEmpty()) {
				QFilter qFilter2 = new QFilter("relationid", "in", column.getDimensionRelationSchemas());
				// 启用
				qFilter2.and(new QFilter("status", "=", "1"));
				Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation",
						"dimension1,dimension2,dimension3,dimension4,dimension5,dimension6", new QFilter[] { qFilter2 });
				List<DynamicObject> datas = new ArrayList<>(querys.values());
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
				Set<Long> ids = new HashSet<>(16);
				for(String key:sourceKeys) {
					List<String> matchSourceKeys = new ArrayList<>(16);
					// split takes a regex, so the pipe is escaped. A key joined with "|" means
					// several source columns are matched together.
					if(key.contains("|")) {
						String[] arrs = key.split("\\|");
						matchSourceKeys.addAll(Arrays.asList(arrs));
					}else {
						matchSourceKeys.add(key);
					}
					if(!matchSourceKeys.isEmpty()) {
						Map<String,Long> matchKeyMapValue = new HashMap<>(16);
						for(String matchSourceKey:matchSourceKeys) {
							DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(matchSourceKey, arg.getRow());
							// An empty source cell becomes id 0 and still takes part in the
							// lookup.
							Long id = dynamicObject == null?0L:dynamicObject.getLong("id");
							matchKeyMapValue.put(matchSourceKey, id);
						}
						List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream().filter(s->matchSourceKeys.contains(s.getKey())).collect(Collectors.toList());
						List<List<Long>> allArrays = new ArrayList<>(16);
						for(BaseColumn findcolumn:columns) {
							Long dimId = 0L;
							if(findcolumn instanceof DimensionColumn) {
								DimensionColumn colum = (DimensionColumn) findcolumn;
								dimId = colum.getDimensionId();
							}else if(findcolumn instanceof RelationDimensionColumn) {
								RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
								dimId = colum.getDimensionId();
							}else if(findcolumn instanceof RowDimensionColumn) {
								RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
								dimId = colum.getDimensionId();
							}
							// Columns that are not dimension-type keep dimId 0 and add no list, so
							// they take no part in the combinations.
							if(dimId != 0L) {
								Dimension dimension = modelCache.getDimension(dimId);
								Long value = matchKeyMapValue.get(findcolumn.getKey());

								Long _viewId = dimViewMap.get(dimension.getNumber());

								Member member = modelCache.getMember(dimension.getNumber(), _viewId, value);
								// Each source value adds the id list getParents returns for its
								// member, not only the selected id.
								List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
								List<Long> subArrays = new ArrayList<>(16);
								parentOrgList.forEach(s->subArrays.add(s.getId()));
								allArrays.add(subArrays);
							}

						}
						List<List<Long>> results = new ArrayList<>(16);
						// Build every combination that takes one id from each source column's
						// list; for example lists [1,2] and [3] give [1,3] and [2,3]. Relation ids
						// are then collected for each combination.
						ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(16), 0, results);
						if(!results.isEmpty()) {
							for(List<Long> result:results) {
								Set<Long> allRelationValue = getAllRelationValue(datas, result, matchSourceKeys, true);
								ids.addAll(allRelationValue);
							}
						}
					}
				}
				// With no relation ids, no relation filter is added and the F7 is limited only by
				// the configured ranges. A relation member that has leaves is replaced by those
				// leaves.
				if(!ids.isEmpty()) {
					String dimNumber = column.getDimNumber();
					List<String> arrNumbers = new ArrayList<>();
					for(Long id:ids) {
						Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), id);
						if(member != null) {
							List<Member> leaf = member.getLeaf();
							if(leaf == null || leaf.isEmpty()) {
								arrNumbers.add(member.getNumber());
							}else {
								leaf.forEach(m->arrNumbers.add(m.getNumber()));
							}
						}
					}
					if(!arrNumbers.isEmpty()) {
						// This is ANDed with the range filter, so the relation can only narrow the
						// offered members.
						filter.and(new QFilter("number", "in", arrNumbers));
					}
				}
			}
		}

		// Business plan detail columns allow selecting one member only.
		if(isBusPlanDetail){
			f7Param.setMultiSelect(false);
		}

		// 自定义维度过滤
		f7Param.addCustomFilter(filter);
		//applybill 的模式则把选择的维度值带入过去，权限过滤使用
		Map<String, Set<Long>> members = getMembers(entryTemplateConfig,dimensionNumber, modelCacheHelper ,column);
		if(!members.isEmpty()) {
			f7Param.setCombPermMap(members);
		}
		NewF7Utils.openF7(arg, f7Param);
	}
	private Map<String,Set<Long>>  getMembers(EntryTemplateConfig entryTemplateConfig,String dimensionNumber, IModelCacheHelper modelCacheHelper  ,RowDimensionColumn column){
		Map<String,Set<Long>> combMembers = new HashMap<>(16);
		// 把column行维 上关联的行维取出来 在 bizentity中
		String entityKey = null;
		Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(),dimensionNumber);
		List<String> dimgroups = new ArrayList<>(refDimGroupNums.size());
		modelCacheHelper.getDimensionList().forEach(dimension->{
			if(refDimGroupNums.contains(dimension.getNumber())){
				dimgroups.add(dimension.getNumber());
			}
		});
		if(!dimgroups.isEmpty()) {
			// Columns prefixed "h_" read the current entity's row; others read the business
			// entry's row.
			if (column.getKey().startsWith("h_")) {
				entityKey = this.getCurrentEntityKey();
			} else {
				entityKey = this.getCurrentBizEntityKey();
			}
			int rowIndex = (int) this.getModel().getEntryCurrentRowIndex(entityKey);
			// With no current row there is nothing to combine, so no permission map is sent.
			if (rowIndex < 0) {
				return combMembers;
			}
			DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
			if (rowObj == null) {
				return combMembers;
			}
			List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream()
					.filter(s -> s instanceof RowDimensionColumn).collect(Collectors.toList());

			for (String refDimGroupNum : dimgroups) {
				Set<Long> members = new HashSet<>(16);
				// id is reset for each group. If several row columns share the group's dimension,
				// the last non-empty one wins.
				long id = 0L;
				for (BaseColumn baseColumn : columns) {
					RowDimensionColumn rowColumn = (RowDimensionColumn) baseColumn;
					if (!refDimGroupNum.equals(rowColumn.getDimNumber())) {
						continue;
					}
					String columnKey = rowColumn.getKey().toLowerCase();
					DynamicObject entityObj = rowObj.getDynamicObject(columnKey);
					if (entityObj == null) {
						continue;
					}
					id = entityObj.getLong("id");

				}
				// Groups with no value in the current row are left out of the map, and an empty
				// map means no combined permission filter is applied.
				if (id == 0L) {
					continue;
				}
				members.add(id);
				combMembers.put(refDimGroupNum, members);
			}
		}
		return combMembers;
	}
	public List<Object[]> getDataForSelectRows(String entityKey){
		EntryGrid entryGrid = getControl(entityKey);
		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
		// Companion "_text" columns are excluded. Each row array holds the main columns followed
		// by the fixed entity keys.
		List<BaseColumn> main_columns = entryTemplateConfig.getEntryColumns().stream().filter(ee->!ee.getKey().endsWith("_text")).collect(Collectors.toList());
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		int valLength = main_columns.size()+ ApplyBillConstant.fixEntityTableKey.length;
		int[] selectRows = entryGrid.getSelectRows();

		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		List<Object[]> result = new ArrayList<>(16);
		getDataForSelectRows(entityKey,selectRows,valLength,main_columns,entryTemplateConfig,currencyColumnKeys,unitData,result);
		return result;
	}
	/**
	 * This is a hook; the base version adds nothing, so result stays empty.
	 */
	protected void getDataForSelectRows(String entityKey,int[] selectRows,int valLength ,List<BaseColumn> main_columns,EntryTemplateConfig entryTemplateConfig,Set<String> currencyColumnKeys,BigDecimal unitData,List<Object[]> result){

	}
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String entryName = entryGrid.getEntryKey();
		if(entryName.startsWith("entryentity")){
			Tab tab = getControl("tabap");
			String currentTab = tab.getCurrentTab();
			// Clicking a row in "entryentityN" selects tab "tabentryentityN" unless that tab is
			// already shown.
			if(!currentTab.endsWith(entryName)){
				String entityNameKey = entryName.replaceAll("entryentity","tabentryentity");
				tab.selectTab(entityNameKey);
			}
		}
	}

	protected void entryentityRowClickToRefreshBizEntry(int row,String entryname){
		Long schemeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("schemeId"));
		// The panel is hidden for a closed scheme whether or not a row is selected.
		if (ReportSchemeService.getInstance().isSchemeClose(schemeId)){
			getView().setVisible(false,"flexpanelap7");
		}
		if(entryname.startsWith("entryentity") && row !=-1){
			//业务分录
			EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryname);
			String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();
			DynamicObject dataentity = getModel().getEntryRowEntity(entryname, row);
			String subtotalstatuskey = entryTemplateConfig.getSubtotalKey();
			boolean subtotal = dataentity.getBoolean(subtotalstatuskey);
			// Subtotal rows do not refresh the business entry.
			if(subtotal){
				return;
			}
			refreshBizEntryDataAndPutCombineInfo(dataentity, entryname,dataentity.getBoolean(busPlanDetailKey));
		}else if(entryname.startsWith("entryentity") && row ==-1){
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("biz"+entryname);
			entryEntity.clear();
			getView().getPageCache().put("combinedimension"+entryname, null);
			this.getView().updateView("biz"+entryname);

			this.getModel().updateEntryCache(entryEntity);
			getView().updateView("biz"+entryname);
		}
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {

	}
	/**
	 * 根据行列获取行维数据过滤，默认不过滤
	 */
	protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper, String dimNum, String columnKey, Long viewId, String entryKey, int rowIndex){
		// Null means no filter.
		return null;
	}
	/**
	 * 根据本单据的不同类型做不同处理
	 * @param modelCacheHelper
	 * @param currentDimNumber
	 * @param viewId
	 * @return
	 */
	protected Set<String> getQfDimMembNumberByType(IModelCacheHelper modelCacheHelper,String currentDimNumber,Long viewId){
		Set<String> qfNumbers = null;
		getBillType();

		// For collect bills, the entity dimension is limited to the org ids cached for the page.
		// Without that cache there is no limit.
		if(this.isCollectBill() && currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())){
			String cache = (String)this.getPageCache().get("orgIdsForCollectBill");
			if(cache !=null ){
				qfNumbers = new HashSet<>(16);
				Set<Long> orgIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cache);
				for(Long membId:orgIds){
					// Ids not found in the view are skipped.
					Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
					if(member != null){
						qfNumbers.add(member.getNumber());
					}
				}
			}
		}else if(this.isCollectAuditBill()){
			// For collect audit bills, only the account and entity dimensions are limited; for
			// other dimensions null is returned.
			String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
			CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);

			Set<Long> membIds = null;
			if(currentDimNumber.equals(SysDimensionEnum.Account.getNumber())){
				membIds = showInfo.getAccountSet();
			}else if(currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())){
				membIds = showInfo.getEntitySet();
			}
			if(membIds != null) {
				qfNumbers = new HashSet<>(16);
				for (Long membId : membIds) {
					Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
					if (member != null) {
						qfNumbers.add(member.getNumber());
					}
				}
			}
		}
		return qfNumbers;
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String backKey = closedCallBackEvent.getActionId();
		if(StringUtils.isEmpty(backKey)){
			return;
		}

		if(backKey.startsWith("dimMembSelect") && closedCallBackEvent.getReturnData() != null){
			ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if(rows.isEmpty()){
				return;
			}
			// The action id has the form "dimMembSelect<columnKey>_<row>". Splitting at the last
			// underscore lets the column key contain underscores, so "dimMembSelectrow_dim_3"
			// gives column "row_dim" and row 3.
			String dimColumnKeyInfo = backKey.replace("dimMembSelect","");
			//最后一个数字是 行号
			int i = dimColumnKeyInfo.lastIndexOf("_");
			String dimColumnKey = dimColumnKeyInfo.substring(0,i);
			String rowIndexStr = dimColumnKeyInfo.substring(i+1);
			int rowIndex = Integer.parseInt(rowIndexStr);

			// Only the first selected row is used.
			this.getModel().setValue(dimColumnKey,rows.get(0).getPrimaryKeyValue(),rowIndex);
			// The "_text" companion column is filled only for bills that are neither apply nor
			// apply-audit bills.
			if(!isApplyBill() && !isApplyAuditBill()){
				this.getModel().setValue(dimColumnKey+ "_text", getCellData(rows.get(0)),rowIndex);
			}
		}else if("btn_bizimport".equals(backKey)){
			Object returnData = closedCallBackEvent.getReturnData();
			// A null or empty import result is ignored.
			if(returnData == null || ((List)returnData).size() == 0){
				return;
			}
			bizImportBack((List<Map<String, Object>>) returnData);
		}else if(backKey.equalsIgnoreCase("btn_selappbill") && closedCallBackEvent.getReturnData() != null){
			// 选择申请单返回时不做处理
		} else if (StringUtils.equalsIgnoreCase("btn_datainit", backKey)) {
			Object returnData = closedCallBackEvent.getReturnData();
			handleDataInitClosedCallBack(returnData);
		} else if (backKey.equals("clearData")) {
			Object retData = closedCallBackEvent.getReturnData();
			if (retData != null) {
				// 拿到的删除行的数据map
				@SuppressWarnings("unchecked")
				Map<Long, List<Integer>> clearData =
						(Map<Long, List<Integer>>) SerializationUtils.deSerializeFromBase64(retData.toString());
				// An empty deletion map leaves all rows untouched.
				if (clearData.size() == 0) {
					return;
				}
				Map<String, Long> templateIds = getTemplateIds();
				Map<String, List<Integer>> toClearRow = getToClearRow(clearData, templateIds);
				clearRowData(toClearRow);
			}
		}else if(backKey.equals("btn_formatset")){
			refreshCurTab();
		}else if(StringUtils.equals(backKey,"eb_billrejectuserlist")){
			handleViewRejectAction(closedCallBackEvent);
		}else if(backKey.equals("openStatsForm")){
			openStatsForm(closedCallBackEvent.getReturnData());
		} else if (backKey.equals("btn_buttonap")) {
			if (closedCallBackEvent.getReturnData() != null){
				String value =  (String) closedCallBackEvent.getReturnData();
				// The current member show type number is prefixed to the returned value before it
				// is applied.
				value = getMemberShowTypeNumber() + value;
				updateMemberShow(value);
			}
		}
	}
	@Override
	public void dealMsg(CommandParam com) {
		String operation = com.getOperation();
		if("updatMemberShowType".equals(operation)){
			List<Object> param = com.getParam();
			// Only the first parameter is stored as the member show type.
			this.getView().getPageCache().put("memberShowType", param.get(0).toString());
		}
	}

	protected Long getDatasetId(String entityName){
		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		return entryTemplateConfig.getDatasetId();
	}


    //驳回人选择后的回调：生成驳回单及驳回日志，通知驳回人，并标记所选行为驳回
    private void handleViewRejectAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        RejectUserDto rejectUserDto = (RejectUserDto) returnData;
        Long userId = rejectUserDto.getUserId();
        String spNumber = getBillNumber();
        String bhNumber = RejectBillService.getInstance().getBhNumber(spNumber);
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Maps the current tab key to its entry key, e.g. "tabentryentity2" becomes
        // "entryentity2". Template ids, grids and configs are all keyed by the entry key.
        String entityName = currentTab.replaceAll("tabentryentity", "entryentity");
        Map<String, Long> templateIds = getTemplateIds();
        Long curTemplateId = templateIds.get(entityName);
        EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
        int[] selectRows = entryGrid.getSelectRows();
        List<Object[]> selectDataRows = getDataForSelectRows(entityName);
        EntryTemplateConfig templateConfig = (EntryTemplateConfig) getEntryInfoFromFormParam().getEntryTemplateConfig()
                .get(entityName);
        templateConfig.getEntryColumns();
        //当前模板下状态为驳回的日志
        List<RejectLog> rejectLogs = RejectBillService.getInstance()
                .listRejectLogBySpnumber(spNumber, Long.valueOf(templateConfig.getTemplateID())).stream()
                .filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());
        Map<Long, List<Object[]>> userBillMap = new HashMap<>(16);
        for (Object[] rowData : selectDataRows) {
            // Every selected row is filed under the one user picked in the dialog, so this map
            // holds at most one entry.
            userBillMap.computeIfAbsent(userId, v -> new ArrayList<>(10)).add(rowData);
        }
        List<DynamicObject> saveList = new ArrayList<>(10);
        List<DynamicObject> logs = new ArrayList<>(10);
        // Keeps the first reject bill number before the loop can advance bhNumber. The message
        // query and the message text both use this first number.
        String bhNumberMessage = bhNumber;
        for (Map.Entry<Long, List<Object[]>> entry : userBillMap.entrySet()) {
            Long rejectUserId = entry.getKey();
            List<Object[]> rows = entry.getValue();
            Optional<RejectLog> rejectLog = rejectLogs.stream()
                    .filter(e -> e.getSpbillNumber().equals(spNumber)
                    && e.getTemplateId().equals(templateConfig.getTemplateID())
                    && rejectUserId.equals(e.getRejectuser())).findFirst();
            String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
            CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr,
                    CentralAppShowInfo.class);
            String adjustNumber = "";
            if (showInfo != null) {
                adjustNumber = showInfo.getAdjustDimensionNumber();
            }
            DynamicObject dyNew = getRejectBill(spNumber, bhNumber, curTemplateId, rejectUserDto, showInfo);
            saveList.add(dyNew);
            for (int i = 0; i < rows.size(); i++) {
                Object[] rowData = rows.get(i);
                String modifyRowDataMap = getPageCache().get("modifyRowDataMap");
                if (StringUtils.isNotEmpty(modifyRowDataMap)) {
                    //有修改过的行数据时，按修改后的数据记录日志
                    Map<Integer, Object> map = (Map<Integer, Object>) SerializationUtils.deSerializeFromBase64(modifyRowDataMap);
                    // The lookup key is the row's position in the selection (0, 1, ...), not its
                    // grid row number. Once any modified data is cached, a selected row with no
                    // entry here gets no reject log.
                    Object modifyRowData = map.get(i);
                    if (modifyRowData != null) {
                        DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId, rowData,
                                entityName, modifyRowData, false);
                        logs.add(log);
                    }
                } else {
                    List<Object[]> data = new ArrayList<>(16);
                    data.add(rowData);
                    DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId, rowData,
                            entityName, data, true);
                    logs.add(log);
                }
            }
            // A new reject bill number is drawn only when this user has no reject log yet for this
            // bill and template. Otherwise the current number is kept.
            if (!rejectLog.isPresent()) {
                bhNumber = RejectBillService.getInstance().getNextBhNumber(bhNumber);
            }
        }
        // Reject bills are saved before their logs.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        //发送驳回消息
        DynamicObject dynamicObjecttwo = QueryServiceHelper.queryOne("eb_bgapplybill",
                "id,applyscheme,org,billtype,billnumber",
                new QFilter[]{new QFilter("billnumber", "in", bhNumberMessage), new QFilter("model", "=", getModelId())});
        // A message is sent only when a bill with the first reject number exists in this model.
        // Only the chosen user receives it.
        if (dynamicObjecttwo != null) {
            Long id = (Long) dynamicObjecttwo.get("id");
            ArrayList<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageTitle(new LocaleString(ResManager.loadKDString("单据数据被驳回",
                    "BgApplyBillBasePlugin_34", "epm-eb-formplugin", new Object[0])));
            messageInfo.setUserIds(userIds);
            messageInfo.setMessageContent(new LocaleString(ResManager.loadResFormat("单据%1数据被驳回，驳回单号为：%2",
                    "BgApplyBillBasePlugin_35", "epm-eb-formplugin", new Object[]{spNumber, bhNumberMessage})));
            messageInfo.setType("message");
            messageInfo.setEntityNumber("eb_bgapplybill");
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        List<BaseColumn> dimCols = mainColumn.stream().filter(t -> StringUtils.isNotEmpty(t.getBaseEntityId()))
                .collect(Collectors.toList());
        //标记驳回行，并缓存驳回行的维度成员
        List<Map<String, Long>> rejectDimMapList = new ArrayList<>(16);
        // Each selected row's dimension members are collected into one map per row. Every
        // dimension column of a selected row is expected to hold a member.
        for (int rowNum : selectRows) {
            setRowRejectStatus(RejectStatusEnum.reject.getDesc(), entityName, rowNum, entryEntity, mainColumn,
                    iModelCacheHelper, rejectLogs);
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowNum);
            Map<String, Long> map = new HashMap<>(16);
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                map.put(key, dynamicObject.getDynamicObject(key).getLong("id"));
            }
            rejectDimMapList.add(map);
        }
        // Cached as JSON for later reading by the view-reject action, which is enabled next.
        getPageCache().put("rejectRowData", SerializationUtils.toJsonString(rejectDimMapList));
        getView().setEnable(Boolean.TRUE, new String[]{"btn_viewreject"});
        getView()
                .showSuccessNotification(ResManager.loadKDString("驳回成功。",
                "BgApplyBillBasePlugin_15", "epm-eb-formplugin", new Object[0]));
        getView().updateView();
    }

    protected void setRowRejectStatus(String text, String entityName, int currentRow,
                                      DynamicObjectCollection entryEntity,
                                      List<BaseColumn> mainColumn,
                                      IModelCacheHelper iModelCacheHelper,
                                      List<RejectLog> logs) {

        EntryTemplateConfig tempConfig = getTempConfig(entityName);
        boolean collectAuditBill = isCollectAuditBill();
        List<String> dimKeysList = tempConfig.getDimKeysList();
        List<String> notTreeDimKeys = tempConfig.getNotTreeDimKeys();
        boolean  isstatic = true;


        // isstatic turns false when every dimension key is a non-tree key, i.e. the two lists hold
        // the same keys. For example, ["a","b"] and ["b","a"] give false.
        if(dimKeysList.size() == notTreeDimKeys.size()
                && new HashSet<>(dimKeysList).containsAll(notTreeDimKeys)) {
            isstatic = false;
        }

        // Only collect-audit bills whose dimensions are all non-tree stop after the current row.
        boolean isOnlySetCurrentRow = collectAuditBill && !isstatic;
        // Takes the first column whose key starts with the reject-status prefix. Without such a
        // column no status text is written, but rows are still locked.
        Optional<String> opt =  mainColumn.stream().map(BaseColumn::getKey)
                .filter(e->e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();


        opt.ifPresent(col-> getModel().setValue(col, text, currentRow));
        //当前行锁定
        lockRejectRow(mainColumn, currentRow, text);


        //非填报的(申报的单据)
        if (isApplyAuditBill() || isOnlySetCurrentRow) {
            // For apply-audit bills, or in the case above, only the current row is marked.
            return;
        }

        //统计的单据下级状态为驳回、已处理
        //维度列
        List<BaseColumn> dimCols = mainColumn.stream()
                .filter(t->StringUtils.isNotEmpty(t.getBaseEntityId()))
                .collect(Collectors.toList());

        // The scan starts at currentRow, so the current row is evaluated again against the logs.
        // Rows above it are never changed.
        for (int i = currentRow; i < entryEntity.size(); i++) {
            // Copied so the lambdas below can capture a fixed row index.
            int index = i;
            DynamicObject entryRowEntity = (DynamicObject) entryEntity.get(i);
            //获取每一行的维度信息, 顺序封装后, 判断是否有驳回
            List<String> dimMemberIdList = new ArrayList<>(16);
            //标识为是否是一个完整的行数据
            boolean isCompleteRow = true;
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                DynamicObject dynamicObject = entryRowEntity.getDynamicObject(key);
                if (dynamicObject == null) {
                    isCompleteRow = false;
                    break;
                }
                Long rowMemberId = dynamicObject.getLong("id");
                dimMemberIdList.add(rowMemberId + "");
            }

            // A row with any empty dimension cannot be matched to a reject key and keeps its
            // status.
            if (!isCompleteRow) {
                continue;
            }

            //获取当前行的维度对应驳回信息状态

            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(String.join(",", dimMemberIdList), tempConfig, logs);
            //驳回了就不查询下级子孙共节点，因为父节点是驳回，则子节点肯定被包含在其中
            if (StringUtils.equals(txt, RejectStatusEnum.reject.getDesc())) {
                opt.ifPresent(col-> getModel().setValue(col, txt, index));
                lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
            } else {
                //某一个维度被驳回，其辖下的所有单据均变为驳回
                //此方法返回驳回和已处理的维度成员
                Map<String, Set<String>> allDimChildCombination = RejectBillService.getInstance()
                        .getAllDimChildCombination(tempConfig, logs, getModelCacheHelper());
                if (allDimChildCombination != null) {
                    Set<String> reject = allDimChildCombination.get("reject");
                    Set<String> handle = allDimChildCombination.get("handle");

                    //本行是直接被驳回或间接被驳回了
                    boolean flag = true;

                    // A row counts as rejected only if every one of its members is in the reject
                    // set. One member outside the set is enough to fail the check.
                    for (String memberId : dimMemberIdList) {

                        if (!reject.contains(memberId)) {
                            flag = false;
                            break;
                        }
                    }

                    if (flag) {
                        opt.ifPresent(col-> getModel().setValue(col, RejectStatusEnum.reject.getDesc(), index));
                        lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
                        continue;
                    }

                    // The handled check runs only for rows that are not rejected, so reject wins
                    // when both would match.
                    flag = true;

                    for (String memberId : dimMemberIdList) {
                        if (!handle.contains(memberId)) {
                            flag = false;
                            break;
                        }
                    }

                    if (flag) {
                        opt.ifPresent(col-> getModel().setValue(col, RejectStatusEnum.handled.getDesc(), index));
                        lockRejectRow(mainColumn, index, RejectStatusEnum.handled.getDesc());
                        continue;
                    }

                    //清除本行的驳回状态
                    opt.ifPresent(col-> getModel().setValue(col, "", index));
                    lockRejectRow(mainColumn, index, "");
                }
            }
        }
    }


    //获取该节点所有的子节点,递归获取
    protected void getAllMemberChildren(Member member, List<Long> childIds) {

        // Appends all descendants depth-first in pre-order. The member itself is not added. The
        // list is not de-duplicated, so calling this twice on the same node adds the ids twice.
        if (member == null || childIds == null) {
            return;
        }

        List<Member> memberChildren = member.getChildren();

        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }

        //递归处理
        for (Member memberChild : memberChildren) {
            childIds.add(memberChild.getId());
            getAllMemberChildren(memberChild, childIds);
        }
    }

    //刷新当前页签的模板列
    private void refreshCurTab() {
        String currentEntityKey = getCurrentEntityKey();
        Long templateId = getCurrentTemplate();
        Map<String, FormatColumn> templateColumnsFormat = BgUserTemplateFormatService.getInstance().getSingleTemplateColumnsFormat(templateId, getModelId());

        BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = templateColumnInfo.getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(currentEntityKey);
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();

        for (BaseColumn column : entryColumns) {
            // Text columns carry their format under the base key without the five-character
            // "_text" suffix, e.g. "dim1_text" is looked up as "dim1".
            if (column.getKey().contains("_text")
                    && templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)) != null) {
                column.setCustomVisible(templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)).isVisible());
                column.setFreeze(templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)).isFreeze());
                continue;
            }
            if (templateColumnsFormat.get(column.getKey()) != null) {
                column.setCustomVisible(templateColumnsFormat.get(column.getKey()).isVisible());
                column.setFreeze(templateColumnsFormat.get(column.getKey()).isFreeze());
                continue;
            }
            // Columns with no saved format fall back to defaults. Base-hidden ones stay untouched,
            // and the others become visible and unfrozen.
            if (!column.isBaseVisible()) {
                continue;
            }
            if (!column.isCustomVisible()) {
                column.setCustomVisible(true);
            }
            if (column.isFreeze()) {
                column.setFreeze(false);
            }
        }
        // Cached after the column flags change, so the stored entry info matches the grid about to
        // be built.
        cacheTemplateInfo(templateColumnInfo);
        EntryAp entryAp = createEntryAp(currentEntityKey, templateConfig);
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);

        Map<String, Object> control = entryAp.createControl();
        putFreezeFiled(control, entryColumns);
        // Sends the rebuilt columns to the client grid of the current tab only.
        clientViewProxy.preInvokeControlMethod(currentEntityKey, "createGridColumns", new Object[]{control});
    }


    //创建分录控件
    protected EntryAp createEntryAp(String entityNumber, EntryTemplateConfig templateConfig){
        List<BaseColumn> columnList = templateConfig.getEntryColumns();

        Set<String> summaryDisplayKeys = templateConfig.getSummaryDisplayKeys();
        for (BaseColumn columnInfo : columnList) {
            String key = columnInfo.getKey();

            columnInfo.getFieldtype();

            // Only number, measure and dimension-data columns take the summary flag. Other listed
            // keys are ignored.
            if (summaryDisplayKeys != null && summaryDisplayKeys.contains(key)) {
                //汇总显示的列单独设置下summaryDisplay
                if (columnInfo instanceof NumberColumn) {
                    ((NumberColumn)columnInfo).setSummaryDisplay(true);
                }
                if (columnInfo instanceof MeasureColumn) {
                    ((MeasureColumn)columnInfo).setSummaryDisplay(true);
                }
                if (columnInfo instanceof DimensionDataColumn) {
                    ((DimensionDataColumn)columnInfo).setSummaryDisplay(true);
                }
            }
        }
        return ApplyTemplateUtils.createEntryAp(entityNumber, columnList, false,setOrderAndFilter(templateConfig), this.getMemberShowType());
    }

    /**
     * Falls back to NAME when there is no view, nothing is cached, or the cached value is not a
     * known type.
     */
    protected MemberShowType getMemberShowType(){
        IFormView view = this.getView();
        if (view == null) {
            return MemberShowType.NAME;
        }
        String showType = view.getPageCache().get("memberShowType");
        if (StringUtils.isEmpty(showType)) {
            return MemberShowType.NAME;
        }
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        if (enumByValue == null) {
            return MemberShowType.NAME;
        }
        return enumByValue;
    }

    //是否显示维度序时簿和过滤
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig){
        return checkIsOrdAndFilter(templateConfig);
    }

    //汇总类单据且模板中没有统计类维度时，才启用排序和过滤
    private boolean checkIsOrdAndFilter(EntryTemplateConfig tempConfig) {
        // Only the three collect-type bills can enable ordering and filtering.
        if(! checkIsCollectBill()){
            return false;
        }

        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(tempConfig.getTemplateID());
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgListByTemplateId) {
            // A single statistics dimension in the template disables ordering and filtering.
            if(applyTemplateDimCfgEntity.getUsetype().equals(DimUseTypeEnum.STATISTICS.getValue())){
                return false;
            }
        }
        return true;
    }

    private boolean checkIsCollectBill() {
        if(!isCllectRejectBill() && !isCollectBill() && !isCollectAuditBill()){
            return false;
        }
        return true;
    }

    //缓存模板列信息
    protected void cacheTemplateInfo(BgApplyENtryInfo templateColumnInfo) {
        getPageCache().put("bgApplyENtryInfo", SerializationUtils.toJsonString(templateColumnInfo));
    }

    /**
     * 取所有需要清除行的页签标记
     * @param clearData 按模板id分组的待清除行号
     * @param templateIds 页签标识与模板id的对应
     * @return 按页签标识分组的待清除行号
     */
    private Map<String, List<Integer>> getToClearRow(Map<Long, List<Integer>> clearData, Map<String, Long> templateIds) {

        // Tabs whose template has no rows to clear are left out. Tabs sharing a template get the
        // same row list.
        Map<String, List<Integer>> toClearRow = new HashMap<>(16);

        for (Map.Entry<String, Long> templateId : templateIds.entrySet()) {
            Long template = templateId.getValue();

            List<Integer> rows = clearData.get(template);
            if (rows != null) {
                toClearRow.put(templateId.getKey(), rows);
            }
        }
        return toClearRow;
    }

    /**
     * 清行
     * @param toClearRow 需要清除的行
     */
    private void clearRowData(Map<String, List<Integer>> toClearRow) {

        for (Map.Entry<String, List<Integer>> clearRow : toClearRow.entrySet()) {

            String entityKey = clearRow.getKey();
            List<Integer> rows = clearRow.getValue();
            int[] rowsArr = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Stored row numbers are 1-based while the model uses 0-based indexes, e.g. row 3
                // deletes index 2.
                rowsArr[i] = rows.get(i) - 1;
            }
            getModel().deleteEntryRows(entityKey, rowsArr);
        }
    }

    /**
     * Takes the JSON list of dimension maps returned by the data-init dialog and builds rows from
     * it. Rows that conflict with dimension relations or already exist are dropped, and the rest
     * are appended to the entry of the current tab. A null return does nothing.
     */
    private void handleDataInitClosedCallBack(Object returnData) {
        if (returnData != null) {
            List<Map<String, String>> resultDimMapList = SerializationUtils.fromJsonString(returnData.toString(), List.class);
            Tab tabap = this.getView().getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            // The current tab key is the entry entity key with a three-character prefix.
            String entryEntityKey = currentTab.substring(3);
            BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
            if (entryInfoFromFormParam == null) {
                return;
            }
            Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
            EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entryEntityKey);
            List<Map<String, Object>> applyBillInitData2 =
                    ApplyBillServiceHelper.getInstance().getApplyBillInitData(getModelId(), entryTemplateConfig, resultDimMapList);

            List<Map<String, Object>> applyBillInitData = filterDimensionRelation2(applyBillInitData2, entryTemplateConfig, getModelCacheHelper());

            // 排除已经存在的明细行
            removeExistEntryDimCombination(applyBillInitData, entryTemplateConfig, entryEntityKey);

            List<String> dimKeysList = entryTemplateConfig.getDimKeysList();

            List<ApplyTemplateBizRange> bizRanges = entryTemplateConfig.getApplyTemplateBizRanges();
            // 获取Biz分录任务范围配置
            String bizEntryName = entryEntityKey.replace("entryentity", "bizentryentity");
            // The biz entry config is looked up under the entry key with "entryentity" replaced by
            // "bizentryentity". It must exist, because the next line dereferences it.
            EntryTemplateConfig bizEntryTempconfig = entryTemplateConfigMap.get(bizEntryName);
            Map<String, String> bizSumColumns = bizEntryTempconfig.getBizSumColumns();

            if (CollectionUtils.isNotEmpty(applyBillInitData)) {
                BigDecimal unitData = this.getUnitData(entryTemplateConfig.getUnit());

                int rowCount = getModel().getEntryRowCount(entryEntityKey);
                // 要锁定到的行
                int[] lockRowIndex = new int[applyBillInitData.size() + rowCount];

                // 要锁定的行
                for (int i = 0; i < applyBillInitData.size() + rowCount; i++) {
                    lockRowIndex[i] = i;
                }

                // Values are written between beginInit and endInit, and the grid is redrawn once
                // with updateView afterwards.
                getModel().beginInit();
                getModel().batchCreateNewEntryRow(entryEntityKey, applyBillInitData.size());
                // 货币度量列映射
                Map<String, BaseColumn> moneyMeasureColumnMap = new HashMap<>(16);
                // New rows are appended after the existing ones, so row i takes data item i -
                // rowCount.
                for (int i = rowCount; i < applyBillInitData.size() + rowCount; i++) {
                    Map<String, Object> data = applyBillInitData.get(i - rowCount);
                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                        String key = mapEntry.getKey();
                        Object value = mapEntry.getValue();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        if (dimKeysList.contains(key)) {
                            getModel().setValue(key, value, i);
                        }
                    }

                    // 维度初始化完毕后，获取当前行业务任务范围
                    boolean businessPlanStatus = getBusinessPlanStatus(bizRanges, dimKeysList, i);

                    getModel().setValue(entryTemplateConfig.getBusPlanDetailKey(), businessPlanStatus, i);

                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                        String key = mapEntry.getKey();
                        Object value = mapEntry.getValue();
                        if (value == null || StringUtils.isEmpty(key)) {
                            continue;
                        }
                        if (entryTemplateConfig.getDimKeysList().contains(key)) {
                            continue;
                        }

                        // Only keys found to be money columns are cached, so other keys are looked
                        // up again on every row. Money values are divided by the entry's unit
                        // before they are set.
                        BaseColumn measureColumn = moneyMeasureColumnMap.get(key);
                        if (measureColumn == null) {
                            BaseColumn moneyColumn = getMoneyColumn(key, entryTemplateConfig.getEntryColumns());
                            if (moneyColumn != null) {
                                value = changeValByDivideUnit(value, unitData);
                                moneyMeasureColumnMap.put(key, moneyColumn);
                            }
                        } else {
                            value = changeValByDivideUnit(value, unitData);
                        }

                        // BusinessPlanStatus控制状态设置
                        if (bizSumColumns.values().contains(key) && businessPlanStatus) {
                            value = 0;
                        }

                        getModel().setValue(key, value, i);

                        setDataInitColumnUpdate(key, entryTemplateConfig, i, entryEntityKey, entryTemplateConfigMap);
                    }
                }

                lockCellsByRows(entryEntityKey, lockRowIndex, false, true);

                getModel().endInit();
                getView().updateView(entryEntityKey);
            }
            // This is shown whenever there is return data and an entry config, even if no row was
            // added.
            getView().showSuccessNotification(ResManager.loadKDString("数据初始化已完成。", "BgApplyBillBasePlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    private List<Map<String, Object>> filterDimensionRelation2(List<Map<String, Object>> applyBillInitData,
                                                               EntryTemplateConfig config,
                                                               IModelCacheHelper modelCache) {
        long startTime = System.currentTimeMillis();
        Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(config.getDatasetId());
        Map<String, ApplyTemplateDimensionRelation> targetKeyMapApplyTemplateDimensionRelations =
                ApplyBillPluginUitl.getTargetKeyMapApplyTemplateDimensionRelations(config.getEntryColumns());
        long query = System.currentTimeMillis();
        logger.info("filterDimensionRelation: getApplyTemplateDimensionRelations data time is " + (query - startTime) + " ms");
        // Without dimension relations the rows are returned unfiltered and not deduplicated.
        if (targetKeyMapApplyTemplateDimensionRelations.isEmpty()) {
            return applyBillInitData;
        }
        Map<String, String> columnMapDimNum = config.selectColumnMapDimNum();
        // This inverts column-to-dimension. Two columns on the same dimension make toMap throw
        // IllegalStateException.
        Map<String, String> dimMapColumnKey = columnMapDimNum.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        List<String> dimKeysList = config.getDimKeysList();

        Iterator<Map<String, Object>> iterator = applyBillInitData.iterator();
        List<Map<String, String>> reRowNum = new ArrayList<>(16);
        while (iterator.hasNext()) {
            Map<String, Object> data = iterator.next();
            for (Map.Entry<String, ApplyTemplateDimensionRelation> stringApplyTemplateDimensionRelationEntry : targetKeyMapApplyTemplateDimensionRelations.entrySet()) {
                // 目标字段key
                String relationDimKey = stringApplyTemplateDimensionRelationEntry.getKey();
                ApplyTemplateDimensionRelation value = stringApplyTemplateDimensionRelationEntry.getValue();
                Map<Long, Map<String, Set<Long>>> relationIdMapSourceIdjoinMapTargetIds = value.getRelationIdMapSourceIdjoinMapTargetIds();
                String relationDimNumber = columnMapDimNum.get(relationDimKey);
                boolean isfind = false;

                Map<Long, List<String>> relationIdMapsourceDimNumbersMap = value.getRelationIdMapsourceDimNumbersMap();

                // 获取当前行的目标值
                Long relationDimMemberId = (Long) data.get(relationDimKey);
                for (Map.Entry<Long, Map<String, Set<Long>>> longMapEntry : relationIdMapSourceIdjoinMapTargetIds.entrySet()) {
                    Long relationId = longMapEntry.getKey();
                    Map<String, Set<Long>> sourceIdStrMapTargetIds = longMapEntry.getValue();
                    // 获取关系的sourceDim
                    List<String> sourceDimNumbers = relationIdMapsourceDimNumbersMap.get(relationId);

                    List<String> dataSourceMemberIds = new ArrayList<>(sourceDimNumbers.size());
                    Map<String, Long> dimNumberMapMemberId = new LinkedHashMap<>(16);
                    for (String sourceDimNumber : sourceDimNumbers) {
                        String columnKey = dimMapColumnKey.get(sourceDimNumber);
                        // Every source dimension of a relation needs a column in this entry and a
                        // value in the row, otherwise this throws.
                        String eid = data.get(columnKey).toString();
                        dataSourceMemberIds.add(eid);
                        dimNumberMapMemberId.put(sourceDimNumber, Long.valueOf(eid));
                    }
                    // The source key is the member ids in the relation's source-dimension order,
                    // joined by "_". For example, ids 101 and 205 give "101_205". It must match
                    // the keys of getRelationIdMapSourceIdjoinMapTargetIds.
                    String source = String.join("_", dataSourceMemberIds);
                    // 获取当前关系sourceId对应的目标成员
                    Set<Long> targetDimMemberIds = sourceIdStrMapTargetIds.get(source);
                    if (targetDimMemberIds != null) { // 如果当前成员对应目标成员不为空
                        // Several candidate targets keep the row but clear its target member and
                        // every non-dimension value. Overwriting existing keys while looping over
                        // entrySet is not a structural change, so the iteration stays valid.
                        if (targetDimMemberIds.size() > 1) {
                            isfind = true;
                            data.put(relationDimKey, null);
                            for (Map.Entry<String, Object> other : data.entrySet()) {
                                if (dimKeysList.contains(other.getKey())) {
                                } else {
                                    data.put(other.getKey(), null);
                                }
                            }
                        } else if (targetDimMemberIds.size() == 1) {
                            // One target equal to the row's current target member keeps the row as
                            // it is. A different single target drops this row (isfind stays false)
                            // and queues the same dimension combination, with the target swapped
                            // in and given by member number, for a fresh OLAP read.
                            if (targetDimMemberIds.iterator().next().equals(relationDimMemberId)) { // 目标值与当前目标值相同则保留
                                isfind = true;
                            } else { // 与当前目标值不同，按新的目标成员生成新行
                                // 转换为number格式，存放到reRowNum中
                                Map<String, String> newRowDimMap = new HashMap<>(16);
                                for (String dimkey : dimKeysList) {
                                    String dimNumber = columnMapDimNum.get(dimkey);
                                    Long memberId = 0L;
                                    if (dimNumber.equals(relationDimNumber) && !CollectionUtils.isEmpty(targetDimMemberIds)) {
                                        memberId = targetDimMemberIds.iterator().next();
                                    } else {
                                        memberId = (Long) data.get(dimkey);
                                    }
                                    Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memberId);
                                    if (member != null) {
                                        newRowDimMap.put(dimNumber, member.getNumber());
                                    }
                                }
                                reRowNum.add(newRowDimMap);
                            }
                        } else {
                            // No target for this relation, so the next relation for the same
                            // target key is tried. Only the first relation that yields targets
                            // decides the row, through the break below.
                            continue;
                        }
                        // 如果获取到当前关系对应的目标成员，不再进行下面的操作
                        break;
                    } else { // 当前成员没有直接对应的目标成员时，按上级成员组合匹配
                        // dimNumberMapMemberId有序
                        List<List<Long>> allArrays = new ArrayList<>(16);
                        for (Map.Entry<String, Long> stringLongEntry : dimNumberMapMemberId.entrySet()) {
                            Long viewId = dimViewMap.get(stringLongEntry.getKey());
                            Member member = modelCache.getMember(stringLongEntry.getKey(), viewId, stringLongEntry.getValue());
                            List<Member> parentOrgList = modelCache.getParents(viewId, member, true);
                            List<Long> subArrays = new ArrayList<>(16);
                            parentOrgList.forEach(s -> subArrays.add(s.getId()));
                            allArrays.add(subArrays);
                        }

                        List<List<Long>> arrays = new ArrayList<>(16);
                        // Every combination produced from the ancestor lists is looked up as a
                        // source key, and the targets from all hits are unioned. The union is then
                        // judged like the direct case.
                        ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(16), 0, arrays);
                        Set<Long> targetDimMemberIds2 = new HashSet<>(16);

                        if (!arrays.isEmpty()) {
                            for (List<Long> array : arrays) {
                                String source2 = String.join("_", array.stream().map(s -> String.valueOf(s)).collect(Collectors.toList()));
                                Set<Long> targetDimMemberIdss = sourceIdStrMapTargetIds.get(source2);
                                if (targetDimMemberIdss != null && !targetDimMemberIdss.isEmpty()) {
                                    // 获取当前sourceStr对应的目标成员
                                    targetDimMemberIds2.addAll(targetDimMemberIdss);
                                }
                            }

                        }
                        if (targetDimMemberIds2.size() == 1) {
                            if (targetDimMemberIds2.iterator().next().equals(relationDimMemberId)) {
                                isfind = true;
                            } else {
                                Map<String, String> newRowDimMap = new HashMap<>(16);
                                for (String dimkey : dimKeysList) {
                                    String dimNumber = columnMapDimNum.get(dimkey);
                                    Long memberId = 0L;
                                    if (dimNumber.equals(relationDimNumber)) {
                                        memberId = targetDimMemberIds2.iterator().next();
                                    } else if (data.get(dimkey) != null) {
                                        memberId = (Long) data.get(dimkey);
                                    }
                                    Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memberId);
                                    if (member != null) {
                                        newRowDimMap.put(dimNumber, member.getNumber());
                                    }
                                }
                                reRowNum.add(newRowDimMap);
                            }
                        } else if (targetDimMemberIds2.size() > 1) {
                            isfind = true;
                            data.put(relationDimKey, null);
                            for (Map.Entry<String, Object> other : data.entrySet()) {
                                if (dimKeysList.contains(other.getKey())) {
                                } else {
                                    data.put(other.getKey(), null);
                                }
                            }
                        } else {
                            continue;
                        }

                        break;
                    }
                }
                // A row is removed when its target key resolves to no target under any relation,
                // or to one target that differs from the current one. Checking stops at that
                // target key, so later relation targets are not evaluated for this row.
                if (!isfind) {
                    log.info("BgApplyBillBasePlugin.filterDimensionRelation.removedata" + SerializationUtils.toJsonString(data));
                    iterator.remove();
                    break;
                }
            }
        }
        long query2 = System.currentTimeMillis();
        logger.info("filterDimensionRelation: compare data time is " + (query2 - query) + " ms");

        if (!reRowNum.isEmpty()) {
            log.info("BgApplyBillBasePlugin.filterDimensionRelation.reRowNum" + SerializationUtils.toJsonString(reRowNum));
            List<Map<String, Object>> olapData = getOlapData(config, reRowNum, modelCache);
            log.info("BgApplyBillBasePlugin.filterDimensionRelation.reRowNum.olap" + SerializationUtils.toJsonString(olapData));
            applyBillInitData.addAll(olapData);
            long query3 = System.currentTimeMillis();
            logger.info("filterDimensionRelation: getOlapData data time is " + (query3 - query2) + " ms");
        }
        long query4 = System.currentTimeMillis();
        // Rows are deduplicated on their dimension values joined with "_", with a null written as
        // "#", so {a:1, b:null} keys as "1_#_". The TreeSet keeps the first row for a key, so a
        // surviving input row wins over an OLAP row appended later. The result comes back sorted
        // by that key, not in input order.
        List<Map<String, Object>> results = applyBillInitData.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(
                                () -> new TreeSet<>(Comparator.comparing(o -> {
                                    StringBuilder compare = new StringBuilder();
                                    for (String s : dimKeysList) {
                                        Object o1 = o.get(s);
                                        String str = "#_";
                                        if (o1 != null) {
                                            str = o1 + "_";
                                        }
                                        compare.append(str);
                                    }
                                    return compare.toString();
                                }))), ArrayList::new
                        )
                );
        long query5 = System.currentTimeMillis();
        logger.info("filterDimensionRelation: repeat data time is " + (query5 - query4) + " ms");
        return results;
    }

    /**
     * 从OLAP取数
     *
     * @param entryConfig
     * @param rowDimNumberMapMemberNumbers 行维度字段对应成员number
     */
    private List<Map<String, Object>> getOlapData(EntryTemplateConfig entryConfig, List<Map<String, String>> rowDimNumberMapMemberNumbers
            , IModelCacheHelper modelCacheHelper) {
        List<Map<String, Object>> results = new ArrayList<>(16);

        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> entryColumns = entryConfig.getEntryColumns();

        // The "_text" companion columns are not queried.
        List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());


        for (BaseColumn column : columns) {
            if (column.getType() == ColumnEnum.Measure) {
                measureCols.add(column);
            } else if (column.getType() == ColumnEnum.DimensionData) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                // Dimension-data columns with an active formula are skipped. The others are read
                // from OLAP like measures.
                if (dimensionDataColumn.getOpenCalFormula() && !StringUtils.isEmpty(dimensionDataColumn.getFormula())) {
                    continue;
                }
                measureCols.add(column);
            }
        }
        // 获取字段对应的维度成员
        Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
        Map<String, String> columnMapDimNum = entryConfig.selectColumnMapDimNum();
        Map<String, String> dimMapColumnKey = columnMapDimNum.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // 获取隐藏维度字段也就是默认维度成员
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
        // Members per dimension are merged from the hidden dimensions, every requested row and
        // every column, so that one OLAP query covers all cells.
        Map<String, Set<String>> dimGroups = new HashMap<>(16);
        BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
        rowDimNumberMapMemberNumbers.forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
        allColDimMembers.values().forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());
        // With no queried columns or no requested rows, the result is empty.
        if (allColDimMembers.size() != 0 && rowDimNumberMapMemberNumbers.size() != 0) {
            // Default members are derived from the first column and the first row only.
            Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList,
                    hideDimMembers, allColDimMembers.values().iterator().next(), rowDimNumberMapMemberNumbers.get(0));
            BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);

            Map<MembersKey, Object> finalMembersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true, entryConfig.getTemplateID());

            // 遍历行维度，然后找每一行对应的列
            rowDimNumberMapMemberNumbers.forEach(x -> {
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                dimGroup.putAll(x);
                Map<String, Object> data = new HashMap<>(16);
                for (Map.Entry<String, String> mapx : x.entrySet()) {
                    String dimNumber = mapx.getKey();
                    String memberNumber = mapx.getValue();
                    String colkey = dimMapColumnKey.get(dimNumber);
                    Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
                    // Row members missing from the cache are left out of the row.
                    if (member != null) {
                        data.put(colkey, member.getId());
                    }
                }

                boolean isHaveColvalue = false;
                for (Map.Entry<String, Map<String, String>> map : allColDimMembers.entrySet()) {
                    String colkey = map.getKey();
                    Map<String, String> value = map.getValue();
                    // Cell key precedence starts with the hidden members, overridden by the row,
                    // then by the column, then by the defaults, which are applied last.
                    Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
                    dimGroup_tmp.putAll(value);
                    dimGroup_tmp.putAll(defaultMembers);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                    Object cellValue = finalMembersKeyObjectMap.get(membersKey);
                    if (cellValue != null) {
                        isHaveColvalue = true;
                        data.put(colkey, cellValue);
                    }
                }
                // A row is returned only if at least one column has an OLAP value. Requested rows
                // with no data are dropped.
                if (isHaveColvalue) {
                    results.add(data);
                }

            });
            return results;
        } else {
            return results;
        }
    }


    /**
     * 获取行数据业务范围
     *
     * @param dimRange     业务范围配置
     * @param dimKeysList  获取的维度key
     * @param rowIndex     行索引
     * @return boolean 获取业务范围是否分配该任务
     */
    private boolean getBusinessPlanStatus(List<ApplyTemplateBizRange> dimRange, List<String> dimKeysList, int rowIndex) {
        boolean flag = false;

        // 空直接返回false 表示没有业务范围
        if (CollectionUtils.isNotEmpty(dimRange)) {
            List<ApplyTemplateBizRange> applyTemplateBizRanges = dimRange;

            // Ranges are narrowed dimension by dimension. The result is true only if every
            // dimension value is a member object and at least one range survives all of them. A
            // non-member value, an empty key list or empty ranges give false.
            for (String dimKey : dimKeysList) {
                Object value = getModel().getValue(dimKey, rowIndex);
                if (!(value instanceof DynamicObject)) {
                    flag = false;
                    break;
                }
                DynamicObject valueObj = (DynamicObject) value;
                DynamicObject dimension = valueObj.getDynamicObject("dimension");
                String dimensionNum = dimension.getString("number");
                long id = valueObj.getLong("id");

                // 获取根据成员过滤的业务范围
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges, dimensionNum, id);

                // 获取剩余业务范围不为空，则标识取值为true
                flag = applyTemplateBizRanges.isEmpty() ? false : true;

                if (flag) {
                    continue;
                } else {
                    break;
                }
            }

        }

        return flag;
    }


    private List<BaseColumn> getAllDimCols(List<BaseColumn> columns) {
        if (CollectionUtils.isEmpty(columns)) {
            return new ArrayList<>(16);
        }
        return columns.stream()
                .filter(t -> t.getType() == ColumnEnum.Dimension || t.getType() == ColumnEnum.RelationDimension || t.getType() == ColumnEnum.RowDimension)
                .collect(Collectors.toList());
    }


    /**
     * 移除已经存在分录里面的维度组合结果集
     *
     * @param resultDimMapList      查询出来的维度组合结果集
     * @param entryTemplateConfig   模板配置
     * @param entryEntityKey        分录key
     */
    private void removeExistEntryDimCombination(List<Map<String, Object>> resultDimMapList, EntryTemplateConfig entryTemplateConfig, String entryEntityKey) {

        // Dimension, row-dimension and relation-dimension columns are mapped by dimension number,
        // so two columns on the same dimension keep only the last one's key. Relation columns
        // whose dimension is not in the model cache are skipped.
        List<BaseColumn> dimensionColumns = getAllDimCols(entryTemplateConfig.getEntryColumns());

        Map<String, String> dimNumberKeyMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (BaseColumn dimensionColumn : dimensionColumns) {
            if (dimensionColumn instanceof DimensionColumn) {
                DimensionColumn dimColumn = (DimensionColumn) dimensionColumn;
                dimNumberKeyMap.put(dimColumn.getDimNumber(), dimColumn.getKey());
            } else if (dimensionColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) dimensionColumn;
                dimNumberKeyMap.put(rowDimensionColumn.getDimNumber(), rowDimensionColumn.getKey());
            } else if (dimensionColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn relationColumn = (RelationDimensionColumn) dimensionColumn;
                Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(relationColumn.getDimensionId()));
                if (dimension == null) {
                    continue;
                }
                dimNumberKeyMap.put(dimension.getNumber(), relationColumn.getKey());
            }
        }
        // column -> {memberId -> Set<entry_index>}
        Map<String, Map<Long, Set<Integer>>> entryColMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryEntityKey);

        // With no rows in the entry, no combination can already exist and the result list is left
        // untouched.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                for (Map.Entry<String, String> entry : dimNumberKeyMap.entrySet()) {
                    String colKey = entry.getValue();
                    DynamicObject memberObject = dynamicObject.getDynamicObject(colKey);
                    Map<Long, Set<Integer>> memberIndexMap = entryColMap.computeIfAbsent(colKey, t -> new HashMap<>(16));
                    if (memberObject == null) {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(0L, t -> new HashSet<>(16));
                        integers.add(i);
                    } else {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(memberObject.getLong("id"), t -> new HashSet<>(16));
                        integers.add(i);
                    }
                }
            }

            // A result combination is removed when some single row holds every one of its Long
            // member values. For example, {colA: 5L, colB: 7L, colC: "x"} gives count 1 and size
            // 2. If row 3 has A=5 and B=7, then index 3 collects two entries and the combination
            // is dropped.
            Iterator<Map<String, Object>> iterator = resultDimMapList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                boolean flag = true;
                // index -> column_size
                Map<Integer, List<Integer>> indexCountMap = new HashMap<>(16);
                int count = 0;

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String colKey = entry.getKey();
                    Object memberNumber = entry.getValue();
                    // Values that are not Long, and keys that are not dimension columns of this
                    // entry, take no part in the match. They are counted so that they can be
                    // subtracted from the required size.
                    if (!(memberNumber instanceof Long)) {
                        count++;
                        continue;
                    }
                    Map<Long, Set<Integer>> memberIndexSetMap = entryColMap.get(colKey);
                    if (memberIndexSetMap == null) {
                        count++;
                        continue;
                    }
                    Set<Integer> integers = memberIndexSetMap.get(memberNumber);
                    // No row holds this member, so no row can match the whole combination and it
                    // is kept.
                    if (CollectionUtils.isEmpty(integers)) {
                        flag = false;
                        break;
                    }

                    for (Integer integer : integers) {
                        List<Integer> indexList = indexCountMap.computeIfAbsent(integer, t -> new ArrayList<>(16));
                        // Only the size of each list matters here: it is the number of matched
                        // columns for that row index.
                        indexList.add(integer);
                    }
                }

                // If every value was skipped, indexCountMap is empty and the combination is kept,
                // not removed.
                if (flag && indexCountMap.size() > 0) {
                    int size = map.size() - count;
                    boolean hasFullMatch = false;
                    for (Map.Entry<Integer, List<Integer>> entry : indexCountMap.entrySet()) {
                        List<Integer> value = entry.getValue();
                        if (value.size() == size) {
                            hasFullMatch = true;
                            break;
                        }
                    }
                    if (hasFullMatch) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Returns the column with this key only if it is a Measure or DimensionData column whose data
     * mapping includes a Metric member of currency data type. Otherwise it returns null.
     */
    private BaseColumn getMoneyColumn(String columnKey, List<BaseColumn> entryColumns) {
        for (BaseColumn entryColumn : entryColumns) {
            if (StringUtils.equals(columnKey, entryColumn.getKey())) {
                List<DataMapDimension> dataMapDimensions = null;
                if (entryColumn.getType() == ColumnEnum.Measure) {
                    MeasureColumn measureColumn = (MeasureColumn) entryColumn;
                    dataMapDimensions = measureColumn.getDataMapDimensions();
                } else if (entryColumn.getType() == ColumnEnum.DimensionData) {
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) entryColumn;
                    dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
                }
                if (dataMapDimensions != null) {
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        long dimensionId = dataMapDimension.getDimensionId();
                        Dimension dimension = this.getIModelCacheHelper().getDimension(dimensionId);
                        if (dimension == null) {
                            continue;
                        }
                        // 如果是度量
                        if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimension.getNumber())) {
                            Member member = this.getIModelCacheHelper().getMember(dimension.getNumber(), 0L, dimensionRememberId);
                            String datatype = member.getDatatype();
                            // 如果度量是金额类型
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)) {
                                return entryColumn;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * 设置数据初始化数据列 更新
     *
     * @param key                    列key
     * @param entryTemplateConfig    分录模板配置
     * @param rowIndex               行号
     * @param entryEntityKey         分录key
     * @param entryTemplateConfigMap 分录模板 mapping
     */
    private void setDataInitColumnUpdate(String key, EntryTemplateConfig entryTemplateConfig, int rowIndex, String entryEntityKey, Map<String, EntryTemplateConfig> entryTemplateConfigMap) {
        // Both cache entries are read as JSON. When "monitorColumnKeyList" is absent, no dependent
        // column is updated.
        String monitorColumnKeyListStr = this.getPageCache().get("monitorColumnKeyList");
        List<String> monitorColumnKeyList = SerializationUtils.fromJsonString(monitorColumnKeyListStr, List.class);
        Map<String, List<String>> updateColumnKeyMap = SerializationUtils.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
        if (monitorColumnKeyListStr != null) {
            if (monitorColumnKeyList.contains(key)) {
                // distinct() keeps a dependent column from being recalculated twice for one change
                // of key.
                List<String> updateKeyList = updateColumnKeyMap.get(key).stream().distinct().collect(Collectors.toList());
                for (String updateKey : updateKeyList) {
                    List<BaseColumn> list = entryTemplateConfig.getEntryColumns();
                    for (BaseColumn column : list) {
                        String columnKey = column.getKey();
                        if (columnKey.equals(updateKey)) {
                            ColumnEnum type = column.getType();
                            // 按列类型的取值分派更新
                            switch (type.getValue()) {
                                // Calculated columns are recalculated in this row.
                                case 6: {
                                    handleCalculateColumnUpdate(rowIndex, updateKey, column, entryEntityKey, entryTemplateConfig);
                                    break;
                                }
                                // Number columns are refreshed with the full template mapping,
                                // because they may read from other entries.
                                case 7: {
                                    handleNumberColumnUpdate(rowIndex, updateKey, column, entryEntityKey, entryTemplateConfigMap, entryTemplateConfig);
                                    break;
                                }
                                case 12: {
                                    handleDimonsionDataColumnUpdate(rowIndex, updateKey, column, entryEntityKey, entryTemplateConfigMap, entryTemplateConfig);
                                    // A refreshed dimension-data column can itself be monitored,
                                    // so its dependents are updated in turn. Dependencies in
                                    // updateColumnKeyMap must not form a cycle, or this recursion
                                    // does not end.
                                    this.setDataInitColumnUpdate(updateKey, entryTemplateConfig, rowIndex, entryEntityKey, entryTemplateConfigMap);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns null for a null cell. Otherwise it indents two spaces per level above 1 before the
     * sign: level 3 gives four spaces.
     */
    protected String formatSign(String sign, Object cellBaseData) {
        if (cellBaseData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (cellBaseData instanceof EntityCellBaseData) {
            int level = ((EntityCellBaseData) cellBaseData).getLevel();
            if (level > 1) {
                for (int i = 1; i < level; i++) {
                    sb.append(' ').append(' ');
                }
            }
        }
        sb.append(sign);
        sb.append(getCellData(cellBaseData));
        return sb.toString();
    }

    /**
     * Builds the text shown for a member according to the member display setting. NAME_NUMBER
     * gives "number#name".
     */
    protected String getCellData(String name, String number) {
        String cellData = name;
        MemberShowType memberShowType = getMemberShowType();
        switch (memberShowType) {
            case NAME:
                cellData = name;
                break;
            case NUMBER:
                cellData = number;
                break;
            case NAME_NUMBER:
                cellData = number + "#" + name;
                break;
            case SIMPNAME:
                // The simple-name modes return the enum's property, not the passed name or number.
                cellData = MemberShowType.SIMPNAME.getProp();
                break;
            case SIMPNAME_NUMBER:
                cellData = MemberShowType.SIMPNAME_NUMBER.getProp();
                break;
            default:
                break;
        }
        // A bare "#" comes from NAME_NUMBER with both parts empty, so it is shown as blank.
        if ("#".equals(cellData)) {
            cellData = "";
        }
        return cellData;
    }

    /**
     * Only EntityCellBaseData, ListSelectedRow and DynamicObject are understood. Any other type
     * yields null.
     */
    protected String getCellData(Object cellBaseData) {
        String name, number;
        if (cellBaseData instanceof EntityCellBaseData) {
            EntityCellBaseData data = (EntityCellBaseData) cellBaseData;
            name = data.getName();
            number = data.getNumber();
        } else if (cellBaseData instanceof ListSelectedRow) {
            ListSelectedRow selectedRow = (ListSelectedRow) cellBaseData;
            name = selectedRow.getName();
            number = selectedRow.getNumber();
        } else if (cellBaseData instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) cellBaseData;
            name = dyn.getString("name");
            number = dyn.getString("number");
        } else {
            return null;
        }
        return getCellData(name, number);
    }

    /**
     * Returns true when any member selected in "panel1" of the template's cached layout is not a
     * leaf. A dimensionId listed twice keeps its last memberId.
     */
    private boolean setHiddenDimensionCache(DynamicObject templateModel) {
        boolean hiddenisLock = false;
        if (templateModel == null)
            return hiddenisLock;
        String json = templateModel.getString("cachedata_Tag");
        if (StringUtils.isNotEmpty(json)) {
            List<Map<String, String>> allList = SerializationUtils.fromJsonString(json, List.class);
            if (allList == null || allList.isEmpty()) {
                return hiddenisLock;
            }
            List<Map<String, String>> finds = allList.stream().filter(s -> s.get("panel").equals("panel1"))
                    .collect(Collectors.toList());
            if (!finds.isEmpty()) {
                Map<String, String> dimIdMapMemberId = new HashMap<>(16);
                for (Map<String, String> map : finds) {
                    dimIdMapMemberId.put(map.get("dimensionId"), map.get("memberId"));
                }

                // JSON keys are strings, so they are converted to long ids for the query. The id
                // read back as a string must match the JSON key to find its member.
                QFilter qFilter = new QFilter("id", "in",
                        dimIdMapMemberId.keySet().stream().map(IDUtils::toLong).collect(Collectors.toSet()));
                DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimension", "id,membermodel",
                        new QFilter[]{qFilter});
                if (datas == null || datas.length <= 0) {
                    return hiddenisLock;
                }
                List<Boolean> states = new ArrayList<>(16);
                for (DynamicObject data : datas) {
                    String memberId = dimIdMapMemberId.get(data.getString("id"));
                    // Members that no longer exist in their member entity are ignored and do not
                    // affect the result.
                    if (QueryServiceHelper.exists(data.getString("membermodel"), memberId)) {
                        DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(memberId,
                                data.getString("membermodel"));
                        if (memberModel == null) {
                            continue;
                        }
                        states.add(memberModel.getBoolean("isleaf"));
                    }
                }

                if (!states.isEmpty() && states.contains(false)) {
                    hiddenisLock = true;
                }

            }

        }
        return hiddenisLock;
    }

    /**
     * islock is passed straight to setEnable, so true makes the cells editable and false locks
     * them. Dimension and fixed-value columns and the keys in notIncloudkeys are never touched.
     * Relation and row-dimension columns are toggled along with the rest.
     */
    private void lockRow(List<BaseColumn> columns, boolean islock, int rowIndex, List<String> notIncloudkeys) {
        if (columns == null || columns.isEmpty())
            return;
        List<String> keys = new ArrayList<>(10);
        for (BaseColumn s : columns) {
            boolean filter = s.getType() != ColumnEnum.Dimension && s.getType() != ColumnEnum.FixedValue && !notIncloudkeys.contains(s.getKey());
            if (filter) {
                keys.add(s.getKey());
            }
        }
        if (keys.size() > 0) {
            this.getView().setEnable(islock, rowIndex, keys.toArray(new String[0]));
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input. Callers must check for null.
     */
    private List<BaseColumn> getDimensionColumns(List<BaseColumn> columns) {
        if (columns == null || columns.isEmpty())
            return null;
        List<BaseColumn> finds = columns.stream().filter(s -> s.getType() == ColumnEnum.Dimension)
                .collect(Collectors.toList());
        return finds;
    }

    /**
     * The per-entry lock flags travel to the opened form as a JSON custom parameter. getCacheLock
     * reads them back from there.
     */
    private void setCacheLock(FormShowParameter formShowParameter, Map<String, Boolean> entryMap) {
        formShowParameter.setCustomParam("hiddenisLock", SerializationUtils.toJsonString(entryMap));
    }

    private Map<String, Boolean> getCacheLock() {
        String cachstr = (String) this.getView().getFormShowParameter().getCustomParam("hiddenisLock");
        if (StringUtils.isNotEmpty(cachstr)) {
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    /**
     * Collects the key of every dimension, relation-dimension and row-dimension column across all
     * entries into "dissKeys". An empty list is still written when the entry info is missing.
     */
    private void setDissmenColumnKeys(FormShowParameter formShowParameter) {
        List<String> dissKeys = new ArrayList<>();
        BgApplyENtryInfo mApplyENtryInfo = null;
        String paramStr = (String) formShowParameter.getCustomParam("bgApplyENtryInfo");
        if (paramStr != null) {
            mApplyENtryInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
        }
        if (mApplyENtryInfo != null) {
            Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
            if (result != null) {
                Collection<List<BaseColumn>> values = new ArrayList<>(16);
                for (Map.Entry<String, EntryTemplateConfig> entry : result.entrySet()) {
                    values.add(entry.getValue().getEntryColumns());
                }
                for (List<BaseColumn> list : values) {
                    List<String> keys = list.stream()
                            .filter(s -> s.getType() == ColumnEnum.Dimension
                                    || s.getType() == ColumnEnum.RelationDimension || s.getType() == ColumnEnum.RowDimension)
                            .map(BaseColumn::getKey).collect(Collectors.toList());
                    dissKeys.addAll(keys);
                }
            }
        }
        formShowParameter.setCustomParam("dissKeys", SerializationUtils.toJsonString(dissKeys));
    }

    private List<String> getDissmenColumnKeys() {
        String cachstr = (String) this.getView().getFormShowParameter().getCustomParam("dissKeys");
        if (StringUtils.isNotEmpty(cachstr)) {
            return SerializationUtils.fromJsonString(cachstr, List.class);
        }
        return new ArrayList<>();
    }

    /**
     * A change to a dimension column re-evaluates the row's lock. A null value leaves the lock
     * state as it is.
     */
    protected void updateLock(String key, Object value, int rowIndex) {
        if (value == null)
            return;
        List<String> dissKeys = getDissmenColumnKeys();
        if (dissKeys.contains(key)) {
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null) {
                String entrykey = keys.get(key);
                if (entrykey == null) {
                    return;
                }
                Map<String, Boolean> states = getCacheLock();
                if (states != null) {
                    // Entries with no stored flag are not locked or unlocked here.
                    if (!states.containsKey(entrykey)) {
                        return;
                    }
                    boolean state = states.get(entrykey);
                    BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                    if (mApplyENtryInfo != null) {
                        Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                        if (result != null) {
                            List<BaseColumn> columns = result.get(entrykey).getEntryColumns();
                            List<String> notLockKeys = new ArrayList<>(16);
                            // The business plan detail column is always left out of locking.
                            notLockKeys.add(result.get(entrykey).getBusPlanDetailKey());
                            // The template's hidden dimension holds a non-leaf member, so the
                            // whole row is locked whatever the visible dimensions hold.
                            if (state) {
                                lockRow(columns, false, rowIndex, notLockKeys);
                            } else {
                                List<BaseColumn> disColumns = getDimensionColumns(columns);
                                List<Boolean> rowstates = new ArrayList<>();
                                if (disColumns != null && !disColumns.isEmpty()) {
                                    for (BaseColumn baseColumn : disColumns) {
                                        String disKey = baseColumn.getKey();
                                        // Only Dimension columns with a value are checked. A
                                        // member that cannot be loaded is ignored.
                                        DynamicObject disModel = (DynamicObject) this.getModel().getValue(disKey);
                                        if (disModel == null) {
                                            continue;
                                        }

                                        long id = disModel.getLong("id");
                                        String entityId = baseColumn.getBaseEntityId();
                                        DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(id, entityId);
                                        if (memberModel == null) {
                                            continue;
                                        }
                                        boolean fieldState = memberModel.getBoolean("isleaf");
                                        rowstates.add(fieldState);
                                    }
                                }
                                // If no dimension value could be checked, the row keeps its
                                // current state. Otherwise it is editable only when every member
                                // is a leaf.
                                if (!rowstates.isEmpty()) {
                                    long count = rowstates.stream().filter(s -> s == false).count();
                                    lockRow(columns, count <= 0, rowIndex, notLockKeys);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 维度字段重复校验
     *
     * @param key
     * @param value
     * @param rowIndex
     */
    private void validateDimensionCombIsRepeat(String key, Object value, int rowIndex) {
        // A cleared cell is never checked. This also ends the flow when the duplicate check itself
        // clears the field.
        if (value == null) {
            return;
        }
        //获取维度字段集合
        List<String> dissKeys = getDissmenColumnKeys();
        if (dissKeys.contains(key)) {
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null) {
                String entrykey = keys.get(key);
                BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                if (mApplyENtryInfo != null) {
                    Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                    EntryTemplateConfig templateConfig = result.get(entrykey);
                    if (templateConfig != null) {
                        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                        List<BaseColumn> disColumns = new LinkedList<>();
                        List<BaseColumn> measureColumns = new LinkedList<>();
                        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
                        //动态列处理
                        if (isBizEntry(entrykey)) {
                            // 获取当前业务规划页签key
                            String currnetBizPlanTabKeyNotPrefix = getCurrnetBizPlanTabKeyNotPrefix();
                            if (StringUtils.isEmpty(currnetBizPlanTabKeyNotPrefix)) {
                                return;
                            }
                            // On a business-plan entry, only the columns of the currently selected
                            // plan tab count. With no tab key there is nothing to compare, so the
                            // method returns without any check.
                            entryColumns = entryColumns.stream().filter(s -> currnetBizPlanTabKeyNotPrefix.equals(s.getBizPlanTabKey())).collect(Collectors.toList());
                        }
                        for (BaseColumn column : entryColumns) {
                            // These three column types make up the row's dimension combination.
                            // Measure columns, and dimension-data columns without an active
                            // formula, are the ones whose values get recomputed.
                            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() ==ColumnEnum.RowDimension) {
                                disColumns.add(column);
                            } else if (column.getType() == ColumnEnum.Measure) {
                                measureColumns.add(column);
                            } else if (column.getType() == ColumnEnum.DimensionData) {
                                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                                // A dimension-data column is left out only when its formula switch
                                // is on and the formula text is non-empty.
                                if (!(dimensionDataColumn.getOpenCalFormula() && !StringUtils.isEmpty(dimensionDataColumn.getFormula()))) {
                                    measureColumns.add(column);
                                }
                            }

                        }
                        if (!disColumns.isEmpty()) {
                            // Filled with the member ids of the dimension columns, appended in
                            // column order with no separator. Two rows match when these strings
                            // are equal.
                            StringBuilder currentValue = new StringBuilder();
                            //校验维度(单据)
                            boolean hasValue = isHasValueForDimensionColumn(disColumns, rowIndex, currentValue);
                            //是否是业务规划页签
                            if (isBizEntry(entrykey) && hasValue && !measureColumns.isEmpty()) {
                                //重新计算业务规划页签的金额
                                BgApplyBillUtils.getInstance().updateBizPlanMeasureValue(modelCacheHelper, getCurrnetBizPlanTabKeyNotPrefix(), templateConfig,
                                        this.getModel(), Collections.singleton(rowIndex), getUnitData(templateConfig.getUnit()));
                                return;
                            }
                            // Main entries run the duplicate check. Amounts are recomputed only
                            // when no other row has the same combination. Entries that are neither
                            // main nor business-plan are left untouched.
                            if (isMainEntry(entrykey) && hasValue) {
                                boolean b = compareDimensionValue(entrykey, currentValue.toString(), disColumns, rowIndex, key);
                                //如果选择的维度字段值没有重复，重新计算金额。否则释放值。
                                if (!b) {
                                    if (!measureColumns.isEmpty()) {
                                        BgApplyBillUtils.getInstance().updateMeasureValue(modelCacheHelper, templateConfig, this.getModel(), Collections.singleton(rowIndex), getUnitData(templateConfig.getUnit()));
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns false at the first empty dimension column. The builder may then hold only part of
     * the ids, so callers read it only when true is returned.
     */
    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns, int rowIndex, StringBuilder stringBuilder) {
        for (BaseColumn baseColumn : columns) {
            String disKey = baseColumn.getKey();
            DynamicObject disModel = (DynamicObject) this.getModel().getValue(disKey, rowIndex);
            if (disModel == null) {
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }


    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns, DynamicObject entry, StringBuilder stringBuilder) {
        for (BaseColumn baseColumn : columns) {
            String disKey = baseColumn.getKey();
            DynamicObject disModel = entry.getDynamicObject(disKey);
            if (disModel == null) {
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }


    /**
     * 比较维度
     *
     * @param entrykey
     * @param currentvalue
     * @param columns
     * @param rowIndex
     * @param key
     */
    protected boolean compareDimensionValue(String entrykey, String currentvalue, List<BaseColumn> columns, int rowIndex, String key) {
        // Returns true at the first other row with an identical, fully filled combination. Rows
        // with any empty dimension column never count as duplicates, and an empty entry returns
        // false.
        DynamicObjectCollection entrys = getModel().getEntryEntity(entrykey);
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entrys) {
            int index = entrys.indexOf(entry);
            if (rowIndex == index) {
                continue;
            }
            StringBuilder stringBuilder = new StringBuilder();
            boolean isall = isHasValueForDimensionColumn(columns, entry, stringBuilder);
            if (isall) {
                if (StringUtils.equals(currentvalue, stringBuilder.toString())) {
                    //提示
                    getView().showErrorNotification(ResManager.loadResFormat("维度组合中，与第%1行存在重复", "BgApplyBillPlugin_11", "epm-eb-formplugin", index + 1));
                    // Only the field just edited is cleared on the edited row. The other dimension
                    // values stay as entered.
                    getModel().setValue(key, null, rowIndex);
                    return true;
                }
            }

        }
        return false;
    }

    private void setCacheColumnKeyMapEntryKey(FormShowParameter formShowParameter, Map<String, String> keyMapKey) {
        formShowParameter.setCustomParam("fieldKeyMapEntryKey", SerializationUtils.toJsonString(keyMapKey));
    }

    /**
     * Reads the column-key to entry-key map written as JSON by setCacheColumnKeyMapEntryKey under
     * the same parameter name. When it is absent, an empty map is returned.
     */
    private Map<String, String> getCacheColumnKeyMapEntryKey() {
        String cachstr = (String) this.getView().getFormShowParameter().getCustomParam("fieldKeyMapEntryKey");
        if (StringUtils.isNotEmpty(cachstr)) {
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();
        // The summary-organization field gets a close callback tagged "collectorg". Every other
        // field gets the relation-based list filter. Both paths continue to the business-model
        // check and switchF7 below.
        if (StringUtils.equals("collectorg",key)){
            // 汇总组织F7设置关闭回调
            ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            CloseCallBack cb = new CloseCallBack(this,"collectorg");
            showParameter.setCloseCallBack(cb);
        }else { // 处理多主维度
            this.handleMultiMainDimColumnF7(beforeF7SelectEvent);
        }

        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        // A business model id of 0 stops every F7 here with an error.
        if (bizCtrlRangeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("业务模型为空。", "BgApplyBillBasePlugin_16", "epm-eb-formplugin"));
        }
        Long datasetId = getDatasetId(entryKey);
        SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
        singleTreeF7Parameter.getDataSetIds().add(datasetId);
        switchF7(beforeF7SelectEvent, bizCtrlRangeId, singleTreeF7Parameter);

    }

    /**
     * 处理多主维度，关系维度的F7
     *
     * @param beforeF7SelectEvent
     */
    private void handleMultiMainDimColumnF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();
        List<Long> mainDimMemberIds = new ArrayList<>(16);
        String mainDimNumber = "";
        // 处理多主维度
        BillAllMultiRelationDomain multiDimRelationList = this.getMultiDimRelationList();
        if (multiDimRelationList != null) {
            if (multiDimRelationList.columnKeyIsMainColumn(key)) {
                // Ids cached per entry take precedence over rebuilding them from the relation
                // scheme. In that case mainDimNumber stays empty, so the dataset condition below
                // is not added.
                String cacheRelationItemsStr = this.getPageCache().get("cacheRelationMainDimIds" + '#' + entryKey);
                if (StringUtils.isNotEmpty(cacheRelationItemsStr)) {
                    mainDimMemberIds = SerializationUtils.fromJsonString(cacheRelationItemsStr, List.class);
                } else {
                    MultiDimRelationScheme multiDimRelationScheme = multiDimRelationList.getSchemeMap().get(entryKey);
                    List<MultiDimRelationItem> multiDimRelationItems = getMultiDimRelationItems(multiDimRelationScheme, rowIndex, entryKey);
                    for (MultiDimRelationItem multiDimRelationItem : multiDimRelationItems) {
                        // Only leaf main-dimension members are offered. mainDimNumber keeps the
                        // dimension number of the last leaf seen.
                        if (multiDimRelationItem.getMainDimMember().isLeaf()){
                            mainDimNumber = multiDimRelationItem.getMainDimMember().getDimNumber();
                            mainDimMemberIds.add(multiDimRelationItem.getMainDimMember().getDimMemberId());
                        }
                    }
                }
            }
        } else {
            // 处理关系维度下拉
            List<String> relationDimKeys = SerializationUtils.fromJsonString(this.getPageCache().get("relationDimKeys"), List.class);
            if (relationDimKeys.contains(key)) {
                mainDimMemberIds =  relationDimensionF7Select(beforeF7SelectEvent, key);
            }
        }

        // The filter is set even when no branch above filled the id list.
        QFilter filter = new QFilter("id", "in", mainDimMemberIds);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Long datasetId = getDatasetId(entryKey);
        DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        if (datasetObj != null) {
            // The dataset restriction applies only when the main dimension is the account
            // dimension.
            if (StringUtils.equals(mainDimNumber, SysDimensionEnum.Account.getNumber())) {
                filter.and("dataset", "=", datasetObj.getLong("id"));
            }
        }

        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(filter);
        // Replaces the list's filter parameter with this single filter.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * 关系维度源头数据
     *
     * @param evt
     * @return List<Long>
     */
    private List<Long> relationDimensionF7Select(BeforeF7SelectEvent evt, String key){
        // 返回的id 集合
        List<Long> idList = new ArrayList<>(16);
        //根据参数的key寻找对应值
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String entityKey = source.getEntryKey();
        //获得当前key对应的方案id
        Map<String, Long> relationDimAndSchemeMap = (Map<String, Long>)SerializationUtils.fromJsonString(this.getPageCache().get("relationDimAndSchemeMap"), Map.class);
        Map<String, List<String>> relationMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
        String prekey = "";
        //获得前置关联主数据key
        for(Map.Entry<String, List<String>> map : relationMap.entrySet()){
            List<String> valueList = map.getValue();
            if(valueList.contains(key)){
                prekey = map.getKey();
                break;
            }
        }
        int rowIndex = evt.getRow();
        // key以e开头时，取主分录的焦点行
        if(key.startsWith("e")) {
            String mainKey = entityKey.substring(3);
            EntryGrid entryGrid = (EntryGrid)this.getControl(mainKey);
            rowIndex = entryGrid.getEntryState().getFocusRow();
        }
        // Returns null when no upstream field is configured, but an empty list when the upstream
        // field is configured and has no value.
        if(StringUtils.isEmpty(prekey)){
            return null;
        }
        //通过前置维度id与关系维度id查询所需维度
        Object dimobj = this.getModel().getValue(prekey, rowIndex);
        if(dimobj == null || "".equals(dimobj) ){
            return idList;
        }
        DynamicObject dim = (DynamicObject)dimobj;
        long dimId = dim.getLong("id");
        long dimensionBussSchemeId = relationDimAndSchemeMap.get(key);
        //查询关系维度子表数据
        QFilter qFilter2 = new QFilter("relationid", "=", dimensionBussSchemeId);
        DynamicObjectCollection querys = QueryServiceHelper.query("epm_dimmemberrelation", "dimension1, dimension2",
                new QFilter[] { qFilter2 });

        //双向记录关系维度成员的对应关系
        Map<Long, Set<Long>> idm1 = new HashMap<>(16);
        Map<Long, Set<Long>> idm2 = new HashMap<>(16);
        //处理单查询语句返回数据
        for (DynamicObject query : querys) {
            long id1 = query.getLong("dimension1");
            long id2 = query.getLong("dimension2");
            Set<Long> set1 = idm1.getOrDefault(id1, new HashSet<>(10));
            set1.add(id2);
            idm1.put(id1, set1);

            Set<Long> set2 = idm2.getOrDefault(id2, new HashSet<>(10));
            set2.add(id1);
            idm2.put(id2, set2);
        }
        if(idm1.containsKey(dimId)){
            idList.addAll(idm1.get(dimId));
        }else if(idm2.containsKey(dimId)){
            idList.addAll(idm2.get(dimId));
        }
        // The related members are narrowed to leaf members under the column's dimension and view.
        // If that dimension is not found, the list is kept unfiltered.
        if(idList.size() > 0){
            EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            String dimNum = tempConfig.selectColumnMapDimNum().get(key);
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(tempConfig.getDatasetId(),dimNum);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if(dimension != null){
                List<Member> members = dimension.getMember(viewId, idList);
                Set<Long> detailMembIds = members.stream().filter(Member::isLeaf).map(BaseCache::getId).collect(Collectors.toSet());
                idList.removeIf(id -> {
                    return !detailMembIds.contains(id);
                });
            }
        }
        return idList;
    }

    /**
     * 锁定各分录的单元格
     */
    private void lockEntryCells() {
        // Covers every row of every configured entry. Business-plan entries never lock dimension
        // columns. Other entries lock them unless the bill is an apply bill.
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entryConfigEntry : entryTemplateConfig.entrySet()) {
            int rowCount = getModel().getEntryRowCount(entryConfigEntry.getKey());
            int[] rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }
            boolean lockDim;
            //业务规划页签默认不锁定。
            if (isBizEntry(entryConfigEntry.getKey())) {
                lockDim = false;
            } else {
                lockDim = !isApplyBill();
            }
            lockCellsByRows(entryConfigEntry.getKey(), rows, lockDim, true);
        }
    }

    /**
     * 按照某些行将对应的cell单元格【不可修改】属性设置为灰色填充
     *
     * @param entryentity
     * @param rows
     * @param isLockDim
     * @param isLockFixVal
     */
    protected void lockCellsByRows(String entryentity, int[] rows, boolean isLockDim, boolean isLockFixVal) {
        // Only entries whose key contains "entryentity" are handled, and only when rows are given.
        if (!entryentity.contains("entryentity") || rows.length == 0) {
            return;
        }
        BgApplyENtryInfo em = getEntryInfoFromFormParam();
        EntryTemplateConfig templateConfig = em.getEntryTemplateConfig().get(entryentity);
        Set<String> lockCellKeys = getLockCellsKey(entryentity, templateConfig, isLockDim);


        IFormView iFormView = getView();
        //  锁定这些关键字段
        for (int row : rows) {
            // Cells are only disabled here, never re-enabled. With isLockDim false the key set is
            // empty and nothing changes.
            iFormView.setEnable(Boolean.FALSE, row, lockCellKeys.toArray(new String[]{}));
        }
    }

    /**
     * 获取需锁定的关键字段
     *
     * @param entryentity
     * @param templateConfig
     * @param isLockDim
     * @return
     */
    private Set<String> getLockCellsKey(String entryentity, EntryTemplateConfig templateConfig, boolean isLockDim) {
        // An entry with no rows yields an empty set. Otherwise the locked fields are the dimension
        // keys plus every column whose key ends with "_text".
        Set<String> lockCellKeys = new HashSet<>(16);
        int count = getModel().getEntryRowCount(entryentity);
        if (count == 0) {
            return lockCellKeys;
        }
        if (isLockDim) {
            lockCellKeys.addAll(templateConfig.getDimKeysList());
            for (BaseColumn column : templateConfig.getEntryColumns()) {
                if (column.getKey().endsWith("_text")) {
                    lockCellKeys.add(column.getKey());
                }
            }
        }
        return lockCellKeys;
    }

    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {

    }

    /**
     * Loads the fixed-value settings of one business model, limited to the given fixed types. The
     * list follows the iteration order of the returned map.
     */
    private List<DynamicObject> queryFixedValue(long busModelid, Set<String> valueFields) {
        QFBuilder qfBuilder = new QFBuilder("bizmodel", "=", busModelid);
        qfBuilder.add("fixedtype", "in", valueFields);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_fixedvaluesetting"
                , "id,fixedtype,accountjson,entryentity.dimension," +
                        "entryentity1.orgjson,entryentity1.dimjson1,entryentity1.dimjson2," +
                        "entryentity1.dimjson3,entryentity1.dimjson4,entryentity1.dimjson5,entryentity1.dimjson6," +
                        "entryentity1.dimjson7,,entryentity1.dimjson8,entryentity1.dimjson9," +
                        "entryentity1.fixedvalue"
                , qfBuilder.toArray());
        return new ArrayList<>(objectMap.values());
    }

    /**
     * 获取对应申报的模板信息
     *
     * @param entryKey
     * @return
     */
    protected ApplyTemplateModel getTemplateInfo(String entryKey) {
        // A "biz" prefix is stripped, so a business-plan entry uses the template of the entry it
        // was derived from.
        if (entryKey.startsWith("biz")) {
            entryKey = entryKey.substring(3);
        }
        String cache = this.getPageCache().get("templateInfos");
        Map<String, ApplyTemplateModel> infos = null;
        if (cache == null) {
            infos = new HashMap<>(16);
        } else {
            infos = (Map<String, ApplyTemplateModel>) SerializationUtils.deSerializeFromBase64(cache);
        }
        Map<String, Long> templateIds = getTemplateIds();
        Long templateid = templateIds.get(entryKey);
        if (templateid == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        //获取模板信息
        ApplyTemplateModel applyTemplateModel = infos.computeIfAbsent(entryKey, v -> this.applyTempInstance(templateid));
        this.getPageCache().put("templateInfos", SerializationUtils.serializeToBase64(infos));
        return applyTemplateModel;
    }

    /**
     * Throws when the template record cannot be loaded, rather than returning an empty model.
     */
    private ApplyTemplateModel applyTempInstance(Long templateid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(templateid, "eb_applytemplate");
        if (object == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        ApplyTemplateModel applyTemplateModel = new ApplyTemplateModel();
        applyTemplateModel.setId(templateid);
        applyTemplateModel.setNumber(object.getString("number"));
        applyTemplateModel.setBizModelid(object.getLong("dataset.id"));
        applyTemplateModel.setAmountunit(object.getString("amountunit"));
        applyTemplateModel.setColumnList(object.getString("entrycfgjson_tag"));
        applyTemplateModel.setModelid(object.getLong("model.id"));
        applyTemplateModel.setName(object.getString("name"));
        return applyTemplateModel;
    }


    /**
     *
     * 填充固定值
     * @param entryKey
     * @param row
     * @return 是否有固定值填充
     */
    protected boolean fillFixedValue(String entryKey, int row){
        boolean flag=false;
        if(!entryKey.contains("entryentity")){
            return flag;
        }
        IDataModel iDataModel = getModel();
        ApplyTemplateModel info = getTemplateInfo(entryKey);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(info.getModelid());
        Map<String, Long> dimViewMap = orCreate.getViewsByBusModel(info.getBizModelid());
        // Keys starting with "biz" are business entries (prefix e), and all others use prefix h.
        String keyPrefix=entryKey.startsWith("biz")?"e":"h";
        Collection<BaseColumn> columns = info.getColumnList().getColumns();
        Map<String/*fixedtype*/,FixedValueColumn> fixedValueColumnMap=new HashMap<>(16);
        Map<String /*dimnumber*/,BaseColumn> dimensinColumnMap=new HashMap<>(16);
        int mainSelectRow=row;
        if("e".equals(keyPrefix)){
            //分录时需要使用主表 当前选中行 查出对应的外键的名称
            String mainKey = entryKey.substring(3);
            EntryGrid mainGrid = this.getControl(mainKey);
            mainSelectRow=mainGrid.getEntryState().getFocusRow();
        }
        for (BaseColumn column : columns) {
            // Header entries only look at columns of their own category, while business entries
            // consider every column.
            if(column.getCategory().equals(keyPrefix) || "e".equals(keyPrefix)){
                if(column instanceof RowDimensionColumn){
                    RowDimensionColumn dim= (RowDimensionColumn) column;
                    dimensinColumnMap.put(dim.getDimNumber(),dim);
                    // Every row dimension must already have a value on the main selected row,
                    // otherwise nothing is filled.
                    if(iDataModel.getValue(dim.getKey(),mainSelectRow)==null){
                        return flag;
                    }
                    continue;
                }
                if(column instanceof FixedValueColumn){
                    FixedValueColumn fix= (FixedValueColumn) column;
                    fixedValueColumnMap.put(fix.getValueFields(),fix);
                    continue;
                }
                if(column instanceof RelationDimensionColumn){
                    RelationDimensionColumn dim= (RelationDimensionColumn) column;
                    // For business entries, relation columns whose key starts with h are inherited
                    // columns and are not used for matching.
                    if("e".equals(keyPrefix)&& dim.getKey().startsWith("h")){
                        //继承列不需要 即不去获取主表的数据
                    }else {
                        Dimension dimension = orCreate.getDimension(dim.getDimensionId());
                        if(dimension !=null){
                            dimensinColumnMap.put(dimension.getNumber(),dim);
                            // An empty dimension value on the current row clears every fixed value
                            // column whose key shares its first letter, then stops without
                            // matching.
                            if(iDataModel.getValue(dim.getKey(),row)==null){
                                //当前行的维度成员还没有值的时候不匹配出来
                                for (BaseColumn baseColumn : columns) {
                                    if(baseColumn instanceof FixedValueColumn){
                                        if(dim.getKey().substring(0,1).equals(baseColumn.getKey().substring(0,1))){
                                            FixedValueColumn fix= (FixedValueColumn) baseColumn;
                                            fixedValueColumnMap.put(fix.getValueFields(),fix);
                                            iDataModel.setValue(baseColumn.getKey(),null,row);
                                        }
                                    }
                                }
                                return flag;
                            }
                        }
                    }
                }
            }
        }
        // Matching needs at least one fixed value column and at least one dimension column on the
        // page.
        if(fixedValueColumnMap.size()==0||dimensinColumnMap.size()==0){
            //页面上没有固定值 或者没有选维度
            return flag;
        }
        //查询预算类别有没有填值
        List<DynamicObject> fixedValues = this.queryFixedValue(info.getBizModelid(),fixedValueColumnMap.keySet());
        if(fixedValues.size()==0){
            //没有维护的固定值
            return flag;
        }
        List<Member> member=null;
        // The label lets a dimension missing from the page skip straight to the next fixed value
        // record.
        L2:for (DynamicObject fixedValue : fixedValues) {
            JSONObject jsonObject=null;
            Set<String> memberNumbers=new HashSet<>(16);
            // Records whose fixed type has no column on this template are skipped.
            FixedValueColumn fixedValueColumn = fixedValueColumnMap.get(fixedValue.getString("fixedtype"));
            if(fixedValueColumn == null){
                continue;
            }
            jsonObject=JSONObject.parseObject(fixedValue.getString("accountjson"))
                    .getJSONObject("Account");
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                // Account members are looked up with view 0. Each JSON value must be an integer
                // string, or parseInt throws.
                member = orCreate.getMember("Account", 0L, entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                memberNumbers.addAll(member.stream().map(m->m.getNumber()).collect(Collectors.toSet()));
            }
            BaseColumn dimensionColumn = dimensinColumnMap.get("Account");
            if(dimensionColumn==null){
                //如果页面上没有选择预算科目 则不匹配 即继续下一条固定值
                continue;
            }
            String memNumber = ((DynamicObject) iDataModel.getValue(dimensionColumn.getKey(), mainSelectRow))
                    .getString("number");
            // Set.add returns true only when the page's account number was not among the record's
            // account members, so a true result means this fixed value record does not apply and
            // the next record is tried.
            if(memberNumbers.add(memNumber)){
                continue;
            }
            DynamicObjectCollection entryentity = fixedValue.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryentity1 = fixedValue.getDynamicObjectCollection("entryentity1");
            for (DynamicObject dimJson : entryentity1) {
                int i=0;
                int size= entryentity.size();
                for (DynamicObject object : entryentity) {
                    // Cleared for each dimension, which also drops the account members collected
                    // above; they are not needed once the account has matched.
                    memberNumbers.clear();
                    String dimnum = object.getString("dimension.number");
                    // One dimension of the record that is not on the page disqualifies the whole
                    // record, not just this value row.
                    if(dimensinColumnMap.get(dimnum)==null){
                        //页面上没有选择固定值中的维度和维度成员
                        continue L2;
                    }
                    // Entity members come from orgjson, while every other dimension reads
                    // dimjson1, dimjson2, and so on, in the order it appears in entryentity, so i
                    // counts only the non-Entity dimensions.
                    String keyName = "Entity".equals(dimnum)?"orgjson":"dimjson"+(++i);
                    if("Entity".equals(dimnum)){
                        // Size is reduced for Entity so that it equals the number of dimjson
                        // columns. For example, dimensions Entity, A and B give a size of 2, and a
                        // full match leaves i at 2.
                        --size;
                    }
                    jsonObject=JSONObject.parseObject(dimJson.getString(keyName)).getJSONObject(dimnum);
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        // Other dimensions use the view that the business model assigns to that
                        // dimension.
                        member = orCreate.getMember(dimnum,dimViewMap.get(dimnum), entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                        memberNumbers.addAll(member.stream().map(m->m.getNumber()).collect(Collectors.toSet()));
                    }
                    String dimkey = dimensinColumnMap.get(dimnum).getKey();
                    // Dimension columns of the business entry read the current row, while header
                    // and account columns read the main grid's selected row.
                    if(dimkey.startsWith("e")){
                        //分录列取当前行
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey,row)).getString("number");
                    }else {
                        //表头和基础资料（预算科目）是传当前选中行
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey,mainSelectRow)).getString("number");
                    }
                    // Same membership test for each dimension: a number not already in the set
                    // means this value row fails, so i is set to -1 to make the i==size check
                    // below fail.
                    if(memberNumbers.add(memNumber)){
                        i=-1;
                        break;
                    }
                }
                // Only a row whose every dimension matched reaches here with i==size, and the
                // first such row wins. With an empty entryentity, i and size are both 0, so the
                // first value row matches.
                if(i==size){
                    flag=true;
                    iDataModel.setValue(fixedValueColumn.getKey(),dimJson.get("fixedvalue"),row);
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * Runs only when earlier checks succeeded, and stops at the first entry that reports a missing
     * value.
     */
    protected void validateMustInput(BillVerifyResult verifyResult) {
        if (verifyResult.isSuccess()) {
            for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
                String entityKey = templateConfigEntry.getKey();
                EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
                entryEntityDataValidate(entityKey, templateConfig,verifyResult);
                if(!verifyResult.isSuccess()){
                    return;
                }
            }
        }
    }


    /**
     * Reports only the first missing required value, with a 1-based row number, and marks the
     * result as failed.
     */
    private void entryEntityDataValidate(String entryKey, EntryTemplateConfig templateConfig,BillVerifyResult verifyResult) {
        List<BaseColumn> collect = templateConfig.getEntryColumns();
        boolean isCollectBill = isCollectBill() || isSplitBill();
        IDataModel iDataModel = getModel();
        int rowCount = iDataModel.getEntryRowCount(entryKey);
        String templateName = templateConfig.getName();
        for (int i = 0; i < rowCount; i++) {
            for (BaseColumn baseColumn : collect) {
                // Only required columns that are enabled and base-visible are checked. A null
                // value, or one whose text is empty, counts as missing.
                if (baseColumn.getIsmustinput() && baseColumn.isEnable() && baseColumn.isBaseVisible()) {
                    if(isCollectBill && (baseColumn instanceof DimensionColumn
                            || baseColumn instanceof RelationDimensionColumn)){
                        //汇总单据维度列可编辑，但是无法录入数据，所以不在校验范围内
                        continue;
                    }
                    Object value = iDataModel.getValue(baseColumn.getKey(), i);
                    if (value != null && !StringUtils.isEmpty(value.toString())) {
                        continue;
                    }
                    verifyResult.addResutInfo(ResManager.loadResFormat("%1:第%2行存在必填项未填写数据:%3",
                            "BgApplyBillPlugin_26", "epm-eb-formplugin", templateName, i + 1, baseColumn.getTitle()));
                    verifyResult.setSuccess(false);
                    return;
                }
            }
        }
    }


    /**
     * Does nothing when no collecting org is chosen. The bills already selected, kept in the page
     * cache, are passed to the status page.
     */
    private void openAppBillCollectForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        if (org != null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("selappbills", getPageCache().get("selappbills"));
            //单据状态查询-业务方案过滤
            CentralAppBillService.getInstance().getApproveBillStatusShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, getSchemeId());

            getView().showForm(formShowParameter);
        }
    }


    private void openAppSelBillForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        if (org != null) {
            // The close callback id lets this plugin receive the bills picked in the selection
            // page.
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_selappbill");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("selappbills", getPageCache().get("selappbills"));
            CentralAppBillService.getInstance().getApproveBillSelShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, getSchemeId());

            getView().showForm(formShowParameter);
        }
    }

    private void bizEntryEntityImport() {
        Tab tabap = (Tab) getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        //entryentity_XX
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        if(entryInfoFromFormParam==null){
            //当前没有分录信息
            return;
        }
        Map<String, EntryTemplateConfig> templateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryConfig = templateConfig.get(entryEntityKey);
        EntryTemplateConfig bizEntryConfig = templateConfig.get(bizEntryEntityKey);
        if (entryConfig != null && bizEntryConfig != null) {
            EntryGrid control = (EntryGrid) getControl(entryEntityKey);
            int focusRow = control.getEntryState().getFocusRow();
            // A value of -1 means no row of the main entry is focused.
            if(focusRow==-1){
                //没有选择预算申报信息的行，则提示
                getView().showTipNotification(ResManager.loadKDString("请选择预算申报信息分录的模板行。","BgApplyBillBasePlugin_17",
                        "epm-eb-formplugin",new Object[0]));
                return;
            }
            String busPlanDetailKey = entryConfig.getBusPlanDetailKey();
            Object value = getModel().getValue(busPlanDetailKey, focusRow);
            // The business plan detail flag must be checked on the focused row before business
            // details can be imported.
            if (!(Boolean) value) {
                //没有勾选预算申报信息当前行的“业务计划明细”字段，则提示
                getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的“业务计划明细”。","BgApplyBillBasePlugin_9",
                        "epm-eb-formplugin",new Object[0]));
                return;
            }

            openImportPage(bizEntryConfig);
        }
    }

    private void bizEntryEntityExport() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        // The business entry key is derived by replacing "entryentity" with "bizentryentity" in
        // the current key.
        String bizEntityKey = getCurrentEntityKey().replace("entryentity", "bizentryentity");
        EntryTemplateConfig config = entryTemplateConfig.get(bizEntityKey);
        XSSFWorkbook importTemplate = new XSSFWorkbook();
        List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(config);
        List<TemplateBizPlan> templateBizPlans = getTemplateBizPlans();
        //获得当前的组合维度的值
        String dimStr = this.getView().getPageCache().get("combinedimension" + getCurrentEntityKey());
        String combineDimensionKey = config.getCombineDimensionKey();
        //导出模板
        List<ImportEntity> templateDatas;
        // Ends up holding the name of the last template processed, which names the downloaded
        // file. It stays empty when there are no business plans.
        String templateName = ""; //存放每个业务分录的模板名称
        BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
        Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
        Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizEntityKey);

        List<TemplateBizPlan.BizPlan> bizplans = getBizplansBytemplateId(templateBizPlans, config.getTemplateID());
        if (!bizplans.isEmpty()) {
            templateDatas = BizEntityImAndExpUtil.getInstance().getBizTemplateDatas(config, bizplans);
            for (ImportEntity importEntity : templateDatas) {
                templateName = importEntity.getTemplateName();
                FileImportUtils fileImportUtils = new FileImportUtils(importEntity);
                fileImportUtils.createImportSheetIndex(importTemplate, 0);
            }

            for (TemplateBizPlan.BizPlan bizplan : bizplans) {
                // Each business plan is expected to have a sheet named after its tab, created from
                // the template data above.
                XSSFSheet sheet = importTemplate.getSheet(bizplan.getTabName());
                // Data rows are appended after the last existing row, and the first row holds the
                // titles.
                int lastRowNum = sheet.getLastRowNum();//第一行是标题
                Set<String> fields = bizplan.getFields();//需要填充的字段
                if (bizEntryData != null) {//组合维度和业务计划页签均需要匹配
                    List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
                    String currnetBizPlanTabKey = bizplan.getTabkey();
                    for (SimpleDynamicObject entry : bizEntryData.values()) {
                        Object combineDimensions = entry.getValue(combineDimensionKey);
                        Object tabkey = entry.getValue(config.getBizPlanTabKey());
                        // An entry is exported only when its combined dimensions match the current
                        // ones and it belongs to this plan's tab.
                        if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr) && currnetBizPlanTabKey.equals(tabkey)) {
                            matchEntry.add(entry);
                        }
                    }
                    if (!matchEntry.isEmpty()) {
                        for (int index = 0; index < matchEntry.size(); index++) {
                            SimpleDynamicObject entry = matchEntry.get(index);
                            XSSFRow row = sheet.createRow(++lastRowNum);
                            int i = 0;
                            // i advances only for written columns, so cells are packed to the left
                            // in column order, skipping fields the plan does not use.
                            for (BaseColumn column : columns) {
                                String key = column.getKey();
                                if (!fields.contains(key)) {//模板没有需要填充的字段
                                    continue;
                                }
                                Object value = entry.getValue(key);
                                if (value == null) {
                                    value = "";
                                } else if (value instanceof Map) {
                                    value = ((Map) value).get("number");
                                } else if (value instanceof BigDecimal) {
                                    // Amounts keep two decimals, rounding half up, so 12.345
                                    // becomes 12.35.
                                    value = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
                                } else if (value instanceof Date) {
                                    value = new Timestamp(((Date) value).getTime());
                                }
                                // Enum fields are written with their Chinese caption instead of
                                // the stored value, and a value with no matching item is written
                                // unchanged.
                                if (FieldTypeEnum.EnumField == column.getFieldtype()) {
                                    List<ComboItem> enumData = column.getEnumdata();
                                    for (ComboItem enumDatum : enumData) {
                                        String enumValue = (String) enumDatum.getValue();
                                        if (enumValue.equals(value.toString())) {
                                            value = enumDatum.getCaption().get(LanguageUtils.getLang(kd.bos.lang.Lang.zh_CN).toString());
                                            break;
                                        }
                                    }
                                }
                                // Every cell is written as text.
                                XSSFCell cell = row.createCell(i, CellType.STRING);
                                cell.setCellValue(value.toString());
                                i++;
                            }
                        }
                    }
                }
            }
        }
        String url = new FileImportUtils().saveFileAsUrl(importTemplate, templateName); // 设置导出模板名称
        // The download is triggered only when saving returned a URL.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    private void openImportPage(EntryTemplateConfig bizEntryConfig) {
        String plugin = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportPlugin";
        String caption = ResManager.loadKDString("导入", "BgApplyBillBasePlugin_18", "epm-eb-formplugin", new Object[0]);
        String actionId = "btn_bizimport";
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("model", getModelId());
        // The config is passed as a JSON string so the import page can rebuild it.
        customParams.put("bizEntryConfig", SerializationUtils.toJsonString(bizEntryConfig));
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(getModelId(),getReportSchemeId(),getYearId(),getVersionId(),getDataTypeId());
        BgApplyBillUtils.getInstance().showImportBasePage(this.getView(), this, caption, plugin, actionId, customParams,schemeAssignDimGroup);
    }

    /**
     * 业务数据导入回调，将导入数据写入当前分录对应的业务数据缓存并刷新
     *
     * @param data 导入的数据
     */
    private void bizImportBack(List<Map<String, Object>> data) {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // The first three characters of the current tab key are dropped to get the entry key, and
        // "biz" is prefixed to that for the biz entry key. A tab key shorter than three characters
        // throws.
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;
        EntryTemplateConfig bizEntryTempCfg = getEntryInfoFromFormParam().getEntryTemplateConfig().get(bizEntryEntityKey);
        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entryEntityKey);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizEntryEntityKey);
        DynamicObjectCollection entrys = new DynamicObjectCollection(entryEntity.getDynamicObjectType(),
            entryEntity.getParent());
        Long modelId = bizEntryTempCfg.getModelId();
        // With no combined-dimension info cached for this entry, the import is silently dropped.
        if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
            Map<String, BaseColumn> baseColumnMap = bizEntryTempCfg.selectColumnMap();
            for (Map<String, Object> datum : data) {
                DynamicObject dynamicObject = entrys.addNew();
                for (Map.Entry<String, Object> entry : datum.entrySet()) {
                    String key = entry.getKey();
                    BaseColumn column = baseColumnMap.get(key);
                    //维度列按编码查询基础资料
                    if (column instanceof RowDimensionColumn) {
                        // A dimension value is kept only when the column is a base-data field and
                        // a record with that number exists in the model. Otherwise the field stays
                        // unset. Dimension columns of other field types are skipped entirely.
                        if (entry.getValue() != null && FieldTypeEnum.BaseDataField == column.getFieldtype()) {
                            QFilter filter = new QFilter("model", "=", modelId);
                            filter.and(new QFilter("number", "=", entry.getValue()));
                            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(column.getBaseEntityId(),
                                filter.toArray());
                            if (baseData != null) {
                                dynamicObject.set(key, baseData);
                            }
                        }
                        continue;
                    }
                    // The import key "biztabkey" is stored under the template's configured tab-key
                    // field.
                    if (key.equals("biztabkey")) {
                        dynamicObject.set(bizEntryTempCfg.getBizPlanTabKey(), entry.getValue());
                        continue;
                    }
                    dynamicObject.set(key, entry.getValue());
                }
                // Set after the column loop, so these values overwrite any imported column with
                // the same key. Every imported row gets a new global id as its detail key.
                dynamicObject.set(bizEntryTempCfg.getCombineDimensionKey(), busPlanDetailRowInfo);
                dynamicObject.set(bizEntryTempCfg.getBizDetailKey(), String.valueOf(DBServiceHelper.genGlobalLongId()));
            }
            // The rows are built in a detached collection and stored in the biz entry cache keyed
            // by the detail key. They are not added to the grid model directly.
            addBizEntryCacheData(bizEntryEntityKey, bizEntryTempCfg.getBizDetailKey(), entrys);
            BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
            Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = bizEntryCacheData.getBizEntryDynamicObjCol(bizEntryEntityKey);
            // If the cache holds nothing for this biz entry, the page cache is not rewritten and
            // the grid is not refreshed.
            if (stringSimpleDynamicObjectMap != null) {
                Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
                replaceBizMeasureFromOlapBeforeSave(bizEntryTempCfg, values, false);
                // Serialised only after the measure replacement, so the page cache holds the
                // replaced values.
                this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
                reCalcSummaryField(bizEntryEntityKey);
                EntryGrid entrygrid = this.getView().getControl(entryEntityKey);
                int selectRow = entrygrid.getEntryState().getFocusRow();
                // -1 means no focused main-entry row, so there is no biz entry to refresh.
                if (selectRow != -1) {
                    entryentityRowClickToRefreshBizEntry(selectRow, entryEntityKey);
                }
            }
        }
    }

    /**
     * 提交、撤销提交时校验对应的权限项
     *
     * @param operation 操作
     */
    private void checkItemPerm(String operation) {
        // Only submit and unsubmit are permission-checked here. Every other operation returns
        // without a check.
        if (operation.equals("submit")) {
            operation = "btn_submit";
        } else {
            if (!operation.equals("unsubmit")) {
                return;
            }
            operation = "btn_unsubmit";
        }
        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get("eb_bgapplyhome");
        if (entityItems != null) {
            String permItem = entityItems.get(operation);
            if (permItem != null) {
                //权限项配置以@分隔
                String[] items = permItem.split("@");
                // The item must have at least three "@"-separated parts. For example, "a@b@c"
                // checks ("a", "b", "c"). Extra parts are ignored, and fewer than three skips the
                // check without error.
                if (items != null && items.length >= 3) {
                    doEBCheckPermission(items[0], items[1], items[2]);
                }
            }
        }
    }

    protected ApplyBillModel getApplyBillInfo() {
        return SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter()
            .getCustomParam("billInfos"), ApplyBillModel.class);
    }

    private void cacheColConfig(FormShowParameter formShowParameter, Map<String, Map<String, ColCfgPropEnum>> colConfig) {
        // A null or empty config sets no parameter, and getColConfig then returns an empty map.
        if (colConfig != null && colConfig.size() != 0) {
            formShowParameter.setCustomParam("colConfig", ObjectSerialUtil.toByteSerialized(colConfig));
            return;
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, ColCfgPropEnum>> getColConfig() {
        Map<String, Map<String, ColCfgPropEnum>> colCfgPropEnumMap = new HashMap<>(16);
        String colConfig = (String) this.getView().getFormShowParameter().getCustomParam("colConfig");
        // Returns an empty mutable map when the parameter is absent or empty.
        if (StringUtils.isNotEmpty(colConfig)) {
            colCfgPropEnumMap = (Map<String, Map<String, ColCfgPropEnum>>) ObjectSerialUtil.deSerializedBytes(colConfig);
        }
        return colCfgPropEnumMap;
    }

    protected List<String> getEnableEditCols(String entityNum) {
        Map<String, Map<String, ColCfgPropEnum>> colConfigs = getColConfig();
        Map<String, ColCfgPropEnum> colConfig = colConfigs.get(entityNum);
        return BgApplyBillUtils.getInstance().getEnableViewCols(colConfig);
    }

    /**
     * Results are keyed by template id. Two entries with the same id keep only the last one's
     * columns.
     */
    protected Map<Long, List<String>> getEnableEditCols(Map<String, Long> templates) {
        Map<Long, List<String>> colInfos = new HashMap<>(16);
        for (Map.Entry<String, Long> template : templates.entrySet()) {
            String key = template.getKey();
            List<String> enableEditCols = getEnableEditCols(key);
            colInfos.put(template.getValue(), enableEditCols);
        }
        return colInfos;
    }

    protected Map<String, List<Object[]>> getAuditBillData(BgApplyENtryInfo bgApplyENtryInfo, boolean needBizEnitiyData) {
        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
        String billNumber = (String) getValue("billnumber", null);
        return BgApplyBillUtils.getInstance().getAuditBillDataNew(showInfo, billNumber,
            bgApplyENtryInfo.getEntryTemplateConfig(), needBizEnitiyData, needClearNotDetail());
    }

    protected boolean needClearNotDetail() {
        return false;
    }

    @Override
    public Log getLog() {
        return log;
    }

    protected BigDecimal getZero() {
        return zero;
    }

    /**
     * 从主分录key中取出序号，如 entryentity1 返回 1
     */
    protected int getEntrySeqByMainEntryKey(String mainEntryKey) {
        // For example, "entryentity12" gives 12. Any text left after removing "entryentity" makes
        // parseInt throw NumberFormatException.
        String index = mainEntryKey.replace("entryentity", "");
        return Integer.parseInt(index);
    }

    private void collectAuditSubmit(BeforeDoOperationEventArgs args) {
        // Does nothing if an earlier handler already cancelled the operation.
        if (args.cancel) {
            return;
        }
        String billType = getBillType();
        if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.COLLECYAUDIT.getNumber()
            .equals(billType)) {
            //集团层申请审核、汇总审核直接调用集团层提交

            //更新集团的申请单
            String spbillno = getBillNumber();
            Long modelId = getModelId();
            QFilter filter = new QFilter("billno", "=", spbillno);
            filter.and(new QFilter("model", "=", modelId));
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill",
                "id,centralapprptentity.sumbillno,centralapprptentity.reportbillno", filter.toArray());
            // If no group-level bill matches this bill number and model, nothing below runs and
            // the operation is not cancelled, so the normal submit goes ahead.
            if (data != null) {
                //执行集团层提交
                OperateOption op = OperateOption.create();
                op.setVariableValue("currbizappid", "bgmd");
                OperationServiceHelper.executeOperate("submit", "eb_centralappbill",
                    new Object[]{data.getLong("id")}, op);

                //更新下游编制层申请单状态
                DynamicObjectCollection centralapprptentity = data.getDynamicObjectCollection(
                    "centralapprptentity");
                if (centralapprptentity != null && !centralapprptentity.isEmpty()) {
                    // Only the first report row is read. Its summary bill number wins over the
                    // report bill number unless it is empty or only whitespace.
                    DynamicObject entry = centralapprptentity.get(0);
                    String sumbillno = entry.getString("sumbillno");
                    String reportbillno = entry.getString("reportbillno");
                    String applybillno = reportbillno;
                    if (StringUtils.isNotEmpty(sumbillno) && StringUtils.isNotEmpty(sumbillno.trim())) {
                        applybillno = sumbillno;
                    }
                    QFilter applyFilter = new QFilter("billnumber", "=", applybillno);
                    applyFilter.and(new QFilter("model", "=", modelId));
                    //只能更新申请、审核中的
                    applyFilter.and(new QFilter("billstatus", "in", new String[]{"E", "A"}));
                    DynamicObject[] updatas = BusinessDataServiceHelper.load("eb_bgapplybill", "id,billstatus",
                        applyFilter.toArray());
                    if (updatas.length > 0) {
                        for (DynamicObject updata : updatas) {
                            updata.set("billstatus", "C");
                        }
                        SaveServiceHelper.save(updatas);
                    }
                }

                //审核被驳回，更新下游申请单状态,下游申请单状态由审核中转换为已提交
                QFilter rejectFilter = new QFilter("srcbillnumber", "=", spbillno);
                rejectFilter.and(new QFilter("model", "=", modelId));
                //只能更新审核中的
                rejectFilter.and(new QFilter("billstatus", "=", "A"));
                DynamicObject[] updatas = BusinessDataServiceHelper.load("eb_bgapplybill", "id,billstatus",
                    rejectFilter.toArray());
                if (updatas.length > 0) {
                    for (DynamicObject updata : updatas) {
                        updata.set("billstatus", "C");
                    }
                    SaveServiceHelper.save(updatas);
                }

                // The submit has already run against the group-level bill above, so the form's own
                // submit is cancelled here to keep it from running a second time on this bill.
                args.setCancel(true);
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
                //隐藏提交、保存等按钮，禁用表头字段和分录
                BillFieldStatus status = new BillFieldStatus();
                status.addHideKeys(
                    new String[]{"submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport"});
                status.addDisableKeys(
                    new String[]{"applydate", "datetimefield", "proposer", "attachmentpanelap"});
                status.addDisableKeys(ApplyBillConstant.entry_entryentity);
                status.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
                this.batchSetItemVisable(false, status);
                this.handleFieldUpdate(status);
                // Clears the dirty flag so the locked-down form does not prompt about unsaved
                // changes.
                this.getModel().setDataChanged(false);
            }
        } else if (billType.equals(ApplyBillType.APPLY.getNumber()) || billType.equals(ApplyBillType.COLLECY.getNumber())) {
            //申请提交时，需要先保存
            DynamicObject[] datas = BusinessDataServiceHelper.load(new Object[]{getBillId()}, MetadataServiceHelper.getDataEntityType("eb_bgapplybill"));
            //新增时获取不到值
            if (datas == null || datas.length == 0) {
                getView().invokeOperation("save");
                MutexHelper.release(getModel().getDataEntityType().getName(), "modify", getModel().getDataEntity().getPkValue().toString());
            }
            // 基本提交校验
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getBillId(), "eb_bgapplybill");
            // A failed check marks the offending cells and cancels the submit. Only a passing
            // check reaches the colour reset below.
            if (!new CommitExaminCheck().examineCheck(Lists.newArrayList(dynamicObject), this.getView(), true)) {
                //校验不通过时标记对应单元格颜色
                examineCheckMarkerColor();
                args.setCancel(true);
                return;
            }
            restoreCellColor();
        }
    }

    private void buildBusPlanTab(Long templateId, List<String> tabkeys, boolean isshow) {

        //有业务数据填报的页签才处理
        Map<String, Boolean> hasBizPlan = getHasBizPlan();
        String entityName = getCurrentEntityKey();
        Boolean exist = hasBizPlan.get(entityName);
        if (!exist) {
            this.setAdvconapVisible(false);
            return;
        }
        List<TemplateBizPlan> templateBizPlans = getTemplateBizPlans();
        // With no biz plans configured at all, this returns before the container visibility or the
        // tab control is touched.
        if (templateBizPlans.isEmpty()) {
            return;
        }
        List<TemplateBizPlan.BizPlan> bizplans = getBizplansBytemplateId(templateBizPlans, templateId);
        //判断公共页签是否显示
        if(!isshow)
        {
            bizplans = new ArrayList<>(16);
        }

        Tab tabEdit = this.getControl("tabapbusplan");
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        //当前行没有选择或者当前行的查看业务数据填报页签没有勾选，则不构造页签
        EntryGrid entrygrid = this.getView().getControl(entityName);
        int selectRow = entrygrid.getEntryState().getFocusRow();
        // Pages are built only for a focused row whose view-biz-data flag is set. With no focus or
        // no flag, the tab is rebuilt empty.
        if (selectRow != -1) {
            Map<String, EntryTemplateConfig> entryTemplateConfigMap = getEntryInfoFromFormParam().getEntryTemplateConfig();
            EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
            String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();//查看公共页签

            DynamicObject dataentity = this.getModel().getEntryRowEntity(entityName, selectRow);//当前行

            boolean isopen = dataentity.getBoolean(busPlanDetailKey);
            if (!isopen) {
                bizplans = new ArrayList<>(16);
            }
        } else {
            bizplans = new ArrayList<>(16);
        }
        //默认停在第一个页签，先用一个空字符串代替
        String defaultSelectTabkey = "";

        int i = 0;

        //根据tabkey过滤一些不需要显示的页签
        if (tabkeys != null && !tabkeys.isEmpty()) {
            // A null or empty tabkeys list means no filtering.
            bizplans = bizplans.stream().filter(s -> tabkeys.contains(s.getTabkey())).collect(Collectors.toList());
        }
        boolean showadvconap = false;
        if (!bizplans.isEmpty()) {
            showadvconap = true;
        }
        this.setAdvconapVisible(showadvconap);
        for (TemplateBizPlan.BizPlan bizplan : bizplans) {
            //构造页签

            TabPageAp page = new TabPageAp();

            page.setKey("tab_page_busplan_" + bizplan.getTabkey());
            // The first page in configuration order becomes the selected tab.
            if (i == 0) {
                //标记第一个页签
                defaultSelectTabkey = "tab_page_busplan_" + bizplan.getTabkey();
            }

            // The page key carries the "tab_page_busplan_" prefix while the id is the bare tabkey.
            // filterBusPlanData strips that prefix back off.
            page.setId(bizplan.getTabkey());
            page.setName(new LocaleString(bizplan.getTabName()));
            tabap.getItems().add(page);
            i++;
        }
        // The rebuilt metadata replaces the tab's existing pages.
        Map<String, Object> features = tabap.createControl();
        this.getView().updateControlMetadata(tabap.getKey(), features);

        //默认回到第一个页签，页签顺序和后台获取顺序一致
        tabEdit.selectTab(defaultSelectTabkey);
        tabEdit.activeTab(defaultSelectTabkey);
    }

    /**
     * 根据tabkey获取业务数据字段
     *
     * @param templateBizPlans 业务数据模板配置
     * @param templateId       模板id
     * @param tabkey           要过滤的业务数子模板key
     * @param iscontain        true 返回tabkey下的字段，false 返回排除tabkey下的字段
     * @return 业务数据字段
     */
    private List<String> getBizFieldsByTabkey(List<TemplateBizPlan> templateBizPlans, Long templateId, String tabkey, boolean iscontain) {
        List<String> fields = new ArrayList<>(16);
        if (templateBizPlans.isEmpty()) {
            return fields;
        }
        List<TemplateBizPlan> tbizPlans = templateBizPlans.stream().filter(s -> s.getTemplateId().equals(templateId)).collect(Collectors.toList());
        for (TemplateBizPlan tbizPlan : tbizPlans) {
            List<TemplateBizPlan.BizPlan> bizPlansBytabkey = null;

            List<TemplateBizPlan.BizPlan> bizPlans = tbizPlan.getBizPlans();//所有页签配置

            // With iscontain false, this collects the fields of every other tab. Fields are
            // appended without removing duplicates across templates.
            if (iscontain) {
                bizPlansBytabkey = bizPlans.stream().filter(s -> s.getTabkey().equals(tabkey)).collect(Collectors.toList());
            } else {
                bizPlansBytabkey = bizPlans.stream().filter(s -> !s.getTabkey().equals(tabkey)).collect(Collectors.toList());
            }

            for (TemplateBizPlan.BizPlan bizPlan : bizPlansBytabkey) {
                fields.addAll(bizPlan.getFields());
            }
        }

        return fields;
    }

    /**
     * 根据模板获取业务模板配置
     *
     * @param templateBizPlans 所有模板的业务模板配置
     * @param templateId       模板id
     * @return 业务模板配置
     */
    private List<TemplateBizPlan.BizPlan> getBizplansBytemplateId(List<TemplateBizPlan> templateBizPlans, Long templateId) {
        List<TemplateBizPlan.BizPlan> bizPlans = new ArrayList<>(16);
        if (templateBizPlans.isEmpty()) {
            return bizPlans;
        }
        List<TemplateBizPlan> tbizPlans = templateBizPlans.stream().filter(s -> s.getTemplateId().equals(templateId)).collect(Collectors.toList());
        for (TemplateBizPlan tbizPlan : tbizPlans) {
            bizPlans.addAll(tbizPlan.getBizPlans());
        }

        return bizPlans;
    }

    /**
     * 按页签过滤业务字段的显隐性，并刷新当前分录对应的业务数据填报
     *
     * @param tabkey 页签key (tab_page_busplan_ycje  tab_page_busplan_bplj)
     */
    private void filterBusPlanData(String tabkey) {
        List<TemplateBizPlan> templateBizPlans = getTemplateBizPlans();
        if (templateBizPlans.isEmpty()) {
            return;
        }
        //切换到对应的页签把对应页签的字段显示
        String realtabkey = tabkey.replace("tab_page_busplan_", "");
        List<String> showkeys = getBizFieldsByTabkey(templateBizPlans, getCurrentTemplate(), realtabkey, true);
        List<String> hidekeys = getBizFieldsByTabkey(templateBizPlans, getCurrentTemplate(), realtabkey, false);
        String currentBizEntityKey = getCurrentBizEntityKey();
        //设置可见性
        getView().setVisible(true, showkeys.toArray(new String[0]));
        getView().setVisible(false, hidekeys.toArray(new String[0]));
        //刷新当前分录对应的业务数据填报
        String bizentityName = currentBizEntityKey;
        // The biz grid is cleared before being refilled from the cache for the focused row, so
        // rows from the previous tab do not linger.
        getModel().deleteEntryData(bizentityName);

        String entityName = getCurrentEntityKey();
        EntryGrid entryGrid = this.getView().getControl(entityName);
        int indexRow = entryGrid.getEntryState().getFocusRow();

        this.entryentityRowClickToRefreshBizEntry(indexRow, entityName);
    }

    /**
     * 将业务模板配置保存在formshow参数
     *
     * @param plans               模板
     * @param formShowParameter 表单
     */
    private void setTemplateBizPlans(List<TemplateBizPlan> plans, FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("templatebizplans", SerializationUtils.toJsonString(plans));
    }

    /**
     * 获取formshow参数中保存的业务模板配置
     *
     * @return 各个模板的配置
     */
    private List<TemplateBizPlan> getTemplateBizPlans() {
        List<TemplateBizPlan> plans = new ArrayList<>(16);
        String plansjson = (String) this.getView().getFormShowParameter().getCustomParam("templatebizplans");
        if (StringUtils.isNotEmpty(plansjson)) {
            plans = SerializationUtils.fromJsonStringToList(plansjson, TemplateBizPlan.class);
        }
        return plans;
    }

    /**
     * 获取业务实体key
     *
     * @return 当前分录对应的业务实体名字
     */
    private String getCurrentBizEntityKey() {
        String currentEntityKey = this.getCurrentEntityKey();
        // For example, "entryentity1" becomes "bizentryentity1". The pattern has no regex
        // metacharacters, so replaceAll behaves like a plain replace.
        return currentEntityKey.replaceAll("entryentity", "bizentryentity");
    }

    /**
     * 获取当前业务数据页签
     *
     * @return 当前业务数据页签（带前缀）tab_page_busplan_bplj
     */
    private String getCurrentBizPlanTabkey() {
        Tab tab = this.getView().getControl("tabapbusplan");
        String key = tab.getCurrentTab();
        return key;
    }

    /**
     * 获取当前业务数据页签不带前缀
     *
     * @return 当前业务数据页签（不带前缀）
     */
    private String getCurrnetBizPlanTabKeyNotPrefix() {
        String key = this.getCurrentBizPlanTabkey();
        // A null current tab yields an empty string.
        return key == null ? "" : key.replace("tab_page_busplan_", "");
    }

    /**
     * Fills the row-dimension cell updateKey at rowIndex from the active dimension member
     * relations that match the row's source columns. The cell is cleared when there is no match,
     * when the match is ambiguous, or when read permission is missing.
     */
    private void handleRowDimonsionUpdate(EntryTemplateConfig entryTemplateConfig, String sourceKey, RowDimensionColumn column, String entryName, String updateKey, int rowIndex, Object newValue, IModelCacheHelper modelCache) {

        int entryRowCount = getModel().getEntryRowCount(entryName);
        if (entryRowCount < 1) {
            return;
        }

        Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(entryTemplateConfig.getDatasetId());
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        List<BaseColumn> findcolumns = entryColumns.stream().filter(s -> s.getKey().equals(sourceKey)).collect(Collectors.toList());
        Long sourceDimId = 0L;

        for (BaseColumn findcolumn : findcolumns) {

            if (findcolumn instanceof DimensionColumn) {
                DimensionColumn colum = (DimensionColumn) findcolumn;
                sourceDimId = colum.getDimensionId();
                break;
            }
            else if (findcolumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
                sourceDimId = colum.getDimensionId();
                break;
            }
            else if (findcolumn instanceof RowDimensionColumn) {
                RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
                sourceDimId = colum.getDimensionId();
                break;
            }
        }

        Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entryTemplateConfig.getRowDimisionAutoUpdateColumnKeys();
        List<String> sourceKeys = new ArrayList<>(16);
        // Collects, without duplicates, every source column whose auto-update list names
        // updateKey. Only these columns decide the target value.
        for (Map.Entry<String, List<String>> rowDim : rowDimisionAutoUpdateColumnKeys.entrySet()) {
            String key = rowDim.getKey();
            List<String> value = rowDim.getValue();

            if (value.contains(updateKey) && !sourceKeys.contains(key)) {
                sourceKeys.add(key);
            }
        }

        if (sourceKeys.isEmpty()) {
            return;
        }

        DynamicObject newValueDyn = (DynamicObject) newValue;
        long newId = newValueDyn == null ? 0L : newValueDyn.getLong("id");
        List<Long> dimensionSchemeIds = column.getDimensionRelationSchemas();
        String updatekeyDimnumber = column.getDimNumber();

        List<DimensionMemberRange> dimensionMemberRanges = column.getDimensionMemberRanges();
        Set<String> allMemberNumbers = new HashSet<>(16);
        Long viewId = null;
        // viewId and the allowed member set come only from this record. If it is not found,
        // allMemberNumbers stays empty and viewId stays null.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(Long.valueOf(column.getBussinessModelId()), "eb_dataset");

        if (dataset != null) {
            DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));
            viewId = viewIds.get(updatekeyDimnumber);
            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                    String memberNumber = dimensionMemberRange.getNumber();
                    // The scope is stored as text and must parse as an int. Any other text throws
                    // NumberFormatException.
                    int range = Integer.parseInt(dimensionMemberRange.getScope());
                    List<Member> members = modelCache.getMember(updatekeyDimnumber, viewId, memberNumber, range);
                    if (members != null && !members.isEmpty()) {
                        for (Member member : members) {
                            allMemberNumbers.add(member.getNumber());
                        }
                    }

                }
            }
        }

        Set<String> qfDimMembNumberByType = getQfDimMembNumberByType(modelCache, updatekeyDimnumber, viewId);
        // A null result means no restriction by type. Otherwise only members in both sets are
        // kept.
        if (qfDimMembNumberByType != null) {
            allMemberNumbers.retainAll(qfDimMembNumberByType);
        }
        List<String> leafMembers = modelCache.getMembers(viewId, updatekeyDimnumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber)
                .collect(Collectors.toList());
        // Only leaf members of the target dimension may be filled in.
        allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains).collect(Collectors.toSet());

        List<Member> members = modelCache.getMembers(updatekeyDimnumber, viewId, allMemberNumbers);

        // Ids are kept as strings, so later checks compare String.valueOf(id) against this list.
        List<String> dimensionMemberRangeIds = members.stream().map(s -> String.valueOf(s.getId())).collect(Collectors.toList());
        List<String> matchSourceKeys = ApplyBillPluginUitl.getMatchSourceKeys(sourceKeys, rowIndex, getModel());

        // With no source key to match on, or no configured member range, the target has nothing to
        // derive from and is cleared.
        if (matchSourceKeys.isEmpty() || dimensionMemberRanges.isEmpty()) {
            getModel().setValue(updateKey, null, rowIndex);
            return;
        }

        List<Long> compareValues = new ArrayList<>(16);
        Map<String, Long> matchKeyMapValue = new HashMap<>(16);

        for (String matchSourceKey : matchSourceKeys) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(matchSourceKey, rowIndex);
            // An empty source cell compares as 0. Relation slots never hold 0 once read, so an
            // empty source matches nothing.
            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");
            compareValues.add(id);
            matchKeyMapValue.put(matchSourceKey, id);
        }

        // Only relations with status "1" from the column's relation schemes take part.
        QFilter qFilter2 = new QFilter("relationid", "in", dimensionSchemeIds);
        qFilter2.and(new QFilter("status", "=", "1"));
        Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,relationid", new QFilter[]{qFilter2});

        QFilter qSchemaFilter = new QFilter("id", "in", dimensionSchemeIds);
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation", "id,entryentity.seq,entryentity.dimension", new QFilter[]{qSchemaFilter});

        // relation scheme id -> ("dimension" + seq -> dimension number)
        Map<Long, Map<String, String>> relationIdMaps = new HashMap<>(16);
        schemes.values().forEach(s -> {

            Long relationId = s.getLong("id");
            DynamicObjectCollection entryentity = s.getDynamicObjectCollection("entryentity");

            for (DynamicObject dynamicObject1 : entryentity) {

                Long dimensionId = dynamicObject1.getLong("dimension_id");
                int seq = dynamicObject1.getInt("seq");
                Dimension dimension = modelCache.getDimension(dimensionId);

                if (dimension != null) {
                    String dimNumber = dimension.getNumber();
                    Map<String, String> stringStringMap1 = relationIdMaps.computeIfAbsent(relationId, x -> new HashMap<>(16));
                    stringStringMap1.put("dimension" + seq, dimNumber);
                }
            }

        });

        List<DynamicObject> datas = new ArrayList<>(16);

        // Keeps a relation only if its target-dimension member lies in the allowed leaf range. Any
        // Account member it holds must belong to this entry's dataset. Every non-zero slot is
        // expected to have a dimension in its scheme's mapping.
        for (DynamicObject query : querys.values()) {

            long reid = query.getLong("relationid.id");
            Map<String, String> stringStringMap = relationIdMaps.get(reid);

            if (stringStringMap == null || stringStringMap.isEmpty()) {
                continue;
            }

            boolean ismatch = true;
            for (int i = 1; i <= 6; i++) {

                String key = "dimension" + i;
                long id = query.getLong(key);
                if (id != 0L) {

                    String dimonNumber = stringStringMap.get(key);

                    if (dimonNumber.equals(updatekeyDimnumber) && !dimensionMemberRangeIds.contains(String.valueOf(id))) {
                        ismatch = false;
                        break;
                    }

                    if (SysDimensionEnum.Account.getNumber().equals(dimonNumber)) {
                        Member member = modelCache.getMember(dimonNumber, dimViewMap.get(dimonNumber), id);
                        if (member != null) {
                            long datasetId = member.getDatasetId();
                            if (entryTemplateConfig.getDatasetId() != datasetId) {
                                ismatch = false;
                                break;
                            }
                        }
                    }
                }
            }

            if (ismatch) {
                datas.add(query);
            }

        }

        // Passing false stops the scan as soon as two different values are found, because that is
        // enough to treat the result as ambiguous.
        Set<Long> relationValues = getAllRelationValue(datas, compareValues, matchSourceKeys, false);
        // More than one candidate cannot be chosen between, so the cell is cleared rather than
        // guessed.
        if (relationValues.size() > 1) {
            getModel().setValue(updateKey, null, rowIndex);
            return;
        }
        else if (relationValues.isEmpty()) {
            // no direct match: retry with every combination of the source values' parent members
            List<BaseColumn> columns = entryColumns.stream().filter(s -> matchSourceKeys.contains(s.getKey())).collect(Collectors.toList());
            List<List<Long>> allArrays = new ArrayList<>();
            for (BaseColumn findcolumn : columns) {

                Long dimId = 0L;
                if (findcolumn instanceof DimensionColumn) {
                    DimensionColumn colum = (DimensionColumn) findcolumn;
                    dimId = colum.getDimensionId();
                }
                else if (findcolumn instanceof RelationDimensionColumn) {
                    RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
                    dimId = colum.getDimensionId();
                }
                else if (findcolumn instanceof RowDimensionColumn) {
                    RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
                    dimId = colum.getDimensionId();
                }

                // Columns without a dimension add no list, so their value takes no part in the
                // parent combinations.
                if (dimId != 0L) {
                    Dimension dimension = modelCache.getDimension(dimId);
                    Long value = matchKeyMapValue.get(findcolumn.getKey());
                    Long _viewId = dimViewMap.get(dimension.getNumber());
                    Member member = modelCache.getMember(dimension.getNumber(), _viewId, value);
                    List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
                    List<Long> subArrays = new ArrayList<>(16);
                    parentOrgList.forEach(s -> subArrays.add(s.getId()));
                    allArrays.add(subArrays);
                }
            }
            List<List<Long>> results = new ArrayList<>();

            ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(), 0, results);
            if (results.isEmpty()) {
                getModel().setValue(updateKey, null, rowIndex);
                return;
            }
            else {

                // Values from all combinations are pooled. Two combinations that lead to different
                // members make the result ambiguous.
                for (List<Long> result : results) {

                    relationValues.addAll(getAllRelationValue(datas, result, matchSourceKeys, false));
                    if (relationValues.size() > 1) {
                        break;
                    }

                }

                if (relationValues.size() > 1) {
                    getModel().setValue(updateKey, null, rowIndex);
                    return;
                }
                if (!relationValues.isEmpty()) {
                    getModel().setValue(updateKey, relationValues.stream().findFirst().get(), rowIndex);
                    return;
                }
                if (relationValues.isEmpty()) {
                    getModel().setValue(updateKey, null, rowIndex);
                }
                return;
            }


        }
        else {

            Long dimensionId = relationValues.stream().findFirst().get();

            if (dimensionId == 0L) {
                getModel().setValue(updateKey, null, rowIndex);
                return;
            }

            Map<String, Long> viewMap = getViewIds();
            Long dimViewId = viewMap.get(column.getDimNumber());

            // Read permission on the member for this model and business control range. A null set
            // means no restriction.
            Set<Long> permissionsColumns = DimMembPermHelper.getPermMembIds(column.getDimNumber(), getModelId(), getBizCtrlRangeId(), dimViewId, DimMembPermType.READ, true);

            if (permissionsColumns != null && !permissionsColumns.contains(dimensionId)) {
                getModel().setValue(updateKey, null, rowIndex);
                return;
            }

            Map<String, Set<Long>> memberMap = getMembers(entryTemplateConfig, column.getDimNumber(), modelCache, column);
            // Second check against permissions grouped by the template's member ranges. Again,
            // null means no restriction.
            Set<Long> longSet = DimMembPermHelper.getPermMembIdsByGroup(column.getDimNumber(), getModelId(), getBizCtrlRangeId(), dimViewId, memberMap, DimMembPermType.READ);

            if (longSet != null && !longSet.contains(dimensionId)) {
                getModel().setValue(updateKey, null, rowIndex);
            }
            else {
                getModel().setValue(updateKey, dimensionId, rowIndex);
            }

            return;

        }
    }

    /**
     * A relation row has six member slots, and 0 marks an empty slot. Only rows with exactly one
     * filled slot per source key plus one more are considered. The related value is the single
     * filled member not among compareValues. Example: slots 11,22,33 with compareValues [11,22]
     * give 33. With compareValues [11,99], 22 and 33 are both left, so the row gives nothing.
     * Order of compareValues does not matter.
     */
    private Set<Long> getAllRelationValue(List<DynamicObject> datas, List<Long> compareValues, List<String> matchSourceKeys, boolean isall) {

        Set<Long> results = new HashSet<>(16);

        for (DynamicObject query : datas) {
            long id1 = query.getLong("dimension1");
            long id2 = query.getLong("dimension2");
            long id3 = query.getLong("dimension3");
            long id4 = query.getLong("dimension4");
            long id5 = query.getLong("dimension5");
            long id6 = query.getLong("dimension6");
            List<Long> values = new ArrayList<>(6);
            values.add(id1);
            values.add(id2);
            values.add(id3);
            values.add(id4);
            values.add(id5);
            values.add(id6);
            values.removeIf(s -> s.equals(0L));
            int length = matchSourceKeys.size() + 1;
            if (length != values.size()) {
                continue;
            }
            // the single member not among the compared values is the related value
            List<Long> subs = values.stream().filter(s -> !compareValues.contains(s)).collect(Collectors.toList());
            if (subs.size() == 1) {
                results.add(subs.get(0));
            }
            // With isall false, the scan stops once the set holds two values, because the caller
            // only needs to know that it is not unique.
            if (!isall && results.size() > 1) {
                return results;
            }
        }

        return results;

    }

    private void setHasBizPlan(Map<String, Boolean> map) {
        // Stored as JSON in the page cache so it survives between requests of the same page.
        getPageCache().put("HasBizPlan", SerializationUtils.toJsonString(map));
    }

    private Map<String, Boolean> getHasBizPlan() {
        Map<String, Boolean> map = (Map<String, Boolean>) SerializationUtils.fromJsonString(getPageCache().get("HasBizPlan"), Map.class);
        return map;
    }

    /**
     * Returns, per budget sum field, the business plan column keys that sum into it for the ranges
     * matching dataentity. Non-empty results are cached in the page cache under key alone, so key
     * has to tell apart rows that can give different results. Early empty returns are not cached
     * and are recomputed on every call.
     */
    protected final Map<String, Set<String>> getBizPlanRangeSumKeys(String key, String mainentryname, DynamicObject dataentity) {

        String cache = getPageCache().get("BizPlanRangeSumKeys");
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cache)) {
            map = (Map<String, Map<String, Set<String>>>) SerializationUtils.fromJsonString(getPageCache().get("BizPlanRangeSumKeys"), Map.class);
        }

        Map<String, Set<String>> stringSetMap = map.get(key);
        if (stringSetMap != null) {
            return stringSetMap;
        }

        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig mainentryTemplateConfig = entryTemplateConfig.get(mainentryname);
        // The business plan entry is found by name. For example, "entryentity1" becomes
        // "bizentryentity1", and every occurrence of the text is replaced.
        String bizEntryName = mainentryname.replace("entryentity", "bizentryentity");
        EntryTemplateConfig bizEntryTempconfig = entryTemplateConfig.get(bizEntryName);
        List<BaseColumn> bizEntryColumns = bizEntryTempconfig.getEntryColumns();
        Map<String, String> bizSumColumns = bizEntryTempconfig.getBizSumColumns();
        Map<String, List<String>> hcolMapSumKeys = new HashMap<>(16);

        // Inverts the mapping from plan column to sum field. For example, {b1:amt, b2:amt} becomes
        // {amt:[b1,b2]}.
        for (Map.Entry<String, String> stringStringEntry : bizSumColumns.entrySet()) {
            String key1 = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();
            List<String> sumkeys = hcolMapSumKeys.computeIfAbsent(value, s -> new ArrayList<>(16));
            sumkeys.add(key1);
        }

        List<ApplyTemplateBizRange> applyTemplateBizRanges = mainentryTemplateConfig.getApplyTemplateBizRanges();
        if (applyTemplateBizRanges.isEmpty()) {
            return new HashMap<>(16);
        }

        // Only the first range's members decide which dimensions the row is matched on.
        Map<String, List<Long>> members = applyTemplateBizRanges.get(0).getMembers();
        if (members.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<String, String> columnMapDimNum = mainentryTemplateConfig.selectColumnMapDimNum();
        Set<String> rangeDimNumbers = members.keySet();
        Set<String> rangeDimKeys = new HashSet<>(16);

        // Each range dimension is linked to the first main-entry column bound to it.
        for (String rangeDimNumber : rangeDimNumbers) {
            for (Map.Entry<String, String> stringStringEntry : columnMapDimNum.entrySet()) {
                if (stringStringEntry.getValue().equals(rangeDimNumber)) {
                    rangeDimKeys.add(stringStringEntry.getKey());
                    break;
                }
            }
        }

        // Each range dimension column narrows the ranges to those holding the row's member. A cell
        // without a member object means no range can match, so the result is empty.
        for (String dimKey : rangeDimKeys) {
            Object value = dataentity.get(dimKey);
            if (value instanceof DynamicObject) {
                DynamicObject valueObj = (DynamicObject) value;
                DynamicObject dimension = valueObj.getDynamicObject("dimension");
                String dimensionNum = dimension.getString("number");
                long id = valueObj.getLong("id");
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges, dimensionNum, id);
                if (applyTemplateBizRanges.isEmpty()) {
                    return new HashMap<>(16);
                }
            }
            else {
                return new HashMap<>(16);
            }
        }

        if (applyTemplateBizRanges.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<String, Set<String>> result = new HashMap<>(16);

        // A range contributes only when it has a sum field, columns summing into it and plan tabs.
        // The contributed columns must sit on one of those tabs and sum into that field. Keys from
        // several ranges with the same field are merged.
        for (ApplyTemplateBizRange applyTemplateBizRange : applyTemplateBizRanges) {
            String budgetSumFieldKey = applyTemplateBizRange.getBudgetSumFieldKey();
            List<String> bizPlanKeys = applyTemplateBizRange.getBizPlanKeys();
            List<String> sumkeys = hcolMapSumKeys.get(budgetSumFieldKey);
            if (StringUtils.isNotEmpty(budgetSumFieldKey) && CollectionUtils.isNotEmpty(sumkeys) && CollectionUtils.isNotEmpty(bizPlanKeys)) {
                List<BaseColumn> finds = bizEntryColumns.stream().filter(s -> bizPlanKeys.contains(s.getBizPlanTabKey()) && sumkeys.contains(s.getKey()))
                        .collect(Collectors.toList());
                Set<String> strings = result.computeIfAbsent(budgetSumFieldKey, s -> new HashSet<>(16));
                strings.addAll(finds.stream().map(s -> s.getKey()).collect(Collectors.toSet()));
            }
        }
        map.put(key, result);
        getPageCache().put("BizPlanRangeSumKeys", SerializationUtils.toJsonString(map));
        return map.get(key);
    }
    /**
     * 获取业务计划范围内主行汇总字段对应的子行汇总字段，结果缓存在页面缓存中
     */
    private Map<String, Set<String>> getBizPlanRangeSumKeys(String key, Object[] data, String mainentryname){
        String cache = this.getPageCache().get("BizPlanRangeSumKeys");
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        if(StringUtils.isNotEmpty(cache)){
            map = SerializationUtils.fromJsonString(this.getPageCache().get("BizPlanRangeSumKeys"), Map.class);
        }
        Map<String, Set<String>> stringSetMap = map.get(key);
        if(stringSetMap!=null){
            return stringSetMap;
        }
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig mainentryTemplateConfig = entryTemplateConfig.get(mainentryname);
        Map<String, Integer> mainColumnIndex = mainentryTemplateConfig.getColumnIndex();
        // Sub-row entities are named by replacing "entryentity" with "bizentryentity" in the main
        // entry name. The config for that name must exist.
        String bizEntryName = mainentryname.replace("entryentity", "bizentryentity");
        EntryTemplateConfig bizEntryTempconfig = entryTemplateConfig.get(bizEntryName);
        List<BaseColumn> bizEntryColumns = bizEntryTempconfig.getEntryColumns();
        Map<String, String> bizSumColumns = bizEntryTempconfig.getBizSumColumns();
        //<主表汇总字段----子行汇总字段>
        Map<String, List<String>> hcolMapSumKeys = new HashMap<>(16);
        for(Map.Entry<String,String> stringStringEntry : bizSumColumns.entrySet()){
            String key1 = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();
            // This inverts bizSumColumns (sub-row field to main field) into main field to the list
            // of sub-row fields feeding it.
            List<String> sumkeys = hcolMapSumKeys.computeIfAbsent(value, s -> new ArrayList<>(16));
            sumkeys.add(key1);
        }
        //根据主表维度区域获取业务计划配置的业务行维度的字段,
        List<ApplyTemplateBizRange> applyTemplateBizRanges = mainentryTemplateConfig.getApplyTemplateBizRanges();
        if(applyTemplateBizRanges.isEmpty()){
            return new HashMap<>(16);
        }
        // The dimensions to match are taken from the first range only. Each one maps to the first
        // main column bound to that dimension number.
        Map<String, List<Long>> members = applyTemplateBizRanges.get(0).getMembers();
        if(members.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, String> columnMapDimNum = mainentryTemplateConfig.selectColumnMapDimNum();
        Set<String> rangeDimNumbers = members.keySet();
        Set<String> rangeDimKeys = new HashSet<>(16);
        for(String rangeDimNumber:rangeDimNumbers){
            for(Map.Entry<String,String> stringStringEntry:columnMapDimNum.entrySet()){
                if(stringStringEntry.getValue().equals(rangeDimNumber)){
                    rangeDimKeys.add(stringStringEntry.getKey());
                    break;
                }
            }
        }
        // Without row data no range can be matched. Empty results returned above are never cached,
        // but a computed empty result is cached and short-circuits later calls.
        if(data!=null){
            //筛选出业务计划范围的维度字段
            for(String dimKey : rangeDimKeys){
                Integer colindex = mainColumnIndex.get(dimKey);
                Object value = data[colindex];
                String dimensionNum;
                Long id;
                if(value instanceof Long){
                    dimensionNum = columnMapDimNum.get(dimKey);
                    id=(Long) value;
                }else{
                    // A non-Long member id in a range dimension column means the row cannot be
                    // matched, so no range applies.
                    return new HashMap<>(16);
                }
                // Each range dimension narrows the candidate ranges in turn. As soon as none
                // remain, the row has no business-plan sum fields.
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges,
                        dimensionNum, id);
                if(applyTemplateBizRanges.isEmpty()){
                    return new HashMap<>(16);
                }
            }
            if(applyTemplateBizRanges.isEmpty()){
                return new HashMap<>(16);
            }
            //获取匹配当前维度的业务计划行字段
            Map<String,Set<String>> result = new HashMap<>(16);
            for(ApplyTemplateBizRange applyTemplateBizRange:applyTemplateBizRanges){
                String budgetSumFieldKey = applyTemplateBizRange.getBudgetSumFieldKey();
                List<String> bizPlanKeys = applyTemplateBizRange.getBizPlanKeys();
                final List<String> sumkeys = hcolMapSumKeys.get(budgetSumFieldKey);
                if(StringUtils.isNotEmpty(budgetSumFieldKey)&&CollectionUtils.isNotEmpty(sumkeys)&&CollectionUtils.isNotEmpty(bizPlanKeys)){
                    //过滤业务计划区域范围内的字段
                    List<BaseColumn> finds = bizEntryColumns.stream().filter(s -> bizPlanKeys.contains(
                            s.getBizPlanTabKey())&& sumkeys.contains(s.getKey())).collect(
                            Collectors.toList());
                    Set<String> arrays = result.computeIfAbsent(budgetSumFieldKey, s -> new HashSet<>(16));
                    arrays.addAll(finds.stream().map(s->s.getKey()).collect(Collectors.toSet()));
                }
            }
            map.put(key, result);
        }
        // The whole map is written back. When data is null nothing new is added, so the return is
        // the cached entry for this key or null.
        this.getPageCache().put("BizPlanRangeSumKeys",SerializationUtils.toJsonString(map));
        return map.get(key);
    }

    /**
     * 从OLAP加载业务计划行数据回填
     */
    private void replaceBizMeasureFromOlap(EntryTemplateConfig entryConfig,List<Object[]> allentityData){
        String bizPlanTabKey = entryConfig.getBizPlanTabKey();
        Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();

        Map<String,List<Object[]>> tabkeyMapDatas = new HashMap<>(16);
        for(Object[] data:allentityData){
            Integer tabkeyindex = columnIndexes.get(bizPlanTabKey);
            Object planTabkeyValue = data[tabkeyindex];
            // Rows with no plan tab key belong to no tab and keep their values untouched.
            if(planTabkeyValue==null||planTabkeyValue.toString().equals("")){
                continue;
            }
            List<Object[]> simpleDynamicObjects = tabkeyMapDatas.computeIfAbsent(planTabkeyValue.toString(),s->new ArrayList<>(16));
            simpleDynamicObjects.add(data);
        }
        for(Map.Entry<String,List<Object[]>> map:tabkeyMapDatas.entrySet()){
            String tabkey = map.getKey();
            List<Object[]> entityData = map.getValue();
            if(entityData==null||entityData.isEmpty()){
                return;
            }
            List<BaseColumn> measureCols = new ArrayList<>(16);
            List<BaseColumn> dimensionCols = new ArrayList<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Map<String, Long> dimViewMap =modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
            List<BaseColumn> columns = entryColumns.stream().filter(ee -> {
                return tabkey.equals(ee.getBizPlanTabKey())&&!ee.getKey().endsWith("_text");
            }).collect(Collectors.toList());
            for (BaseColumn column : columns) {
                if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                    dimensionCols.add(column);
                } else if ((column.getType() == ColumnEnum.Measure|| column.getType() == ColumnEnum.DimensionData) && column.getIspullfrommodel()) {
                    measureCols.add(column);
                }
            }
            // Rows missing any dimension member are dropped only from this tab's working list.
            // Their arrays in allentityData are left as loaded.
            for(Iterator<Object[]> iterator = entityData.iterator(); iterator.hasNext();){
                Object[] rowData = iterator.next();
                boolean ismatch = true;
                for(BaseColumn dimensionCol:dimensionCols){
                    Integer index = columnIndexes.get(dimensionCol.getKey());
                    Object value = rowData[index];
                    if(value==null){
                        ismatch =false;
                        break;
                    }
                }
                if(!ismatch){
                    iterator.remove();
                }
            }

            Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols,
                    entryConfig.getDatasetId(), modelCacheHelper, true);

            Map<String,String> rowDimNumberMapDimKey = new HashMap<>(16);
            dimensionCols.forEach(e->{
                // If two columns resolve to the same dimension number, the later column's key is
                // kept.
                String s = rowDimNumberMapDimKey.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
            });
            //tab关联的过滤维度
            Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = BgApplyBillUtils.getInstance().getBizHideDimMembersFromTempConfig(modelCacheHelper,entryConfig);
            Map<String, String> hideDimMembers = bizHideDimMembersFromTempConfig.get(tabkey);

            //index,dimValueMap
            Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
            Map<String,Object[]> rowMap = new HashMap<>(16);
            int i = 0;
            // Row arrays are shared with allentityData, so cells written below update the caller's
            // data in place. The string index here lines up with allRowDimMembers.
            for (Object[] data : entityData) {
                rowMap.put(String.valueOf(i),data);
                Map<String, String> rowMemMap = new HashMap<>(16);
                rowDimNumberMapDimKey.forEach((key,value)->{
                    Integer index = columnIndexes.get(value);
                    Object memberId = data[index];
                    // A member id that resolves to no member is left out of the row's group rather
                    // than stored as null.
                    Member member = modelCacheHelper.getMember(key, dimViewMap.get(key), IDUtils.toLong(memberId));
                    if(member!=null){
                        rowMemMap.put(key, member.getNumber());
                    }
                });
                allRowDimMembers.put(i,rowMemMap);
                i++;
            }
            Map<String, Set<String>> dimGroups = new HashMap<>(16);
            //合并
            BgApplyBillUtils.getInstance().mergeMap(hideDimMembers,dimGroups);
            allRowDimMembers.values().forEach(e-> BgApplyBillUtils.getInstance().mergeMap(e,dimGroups));
            allColDimMembers.values().forEach(e-> BgApplyBillUtils.getInstance().mergeMap(e,dimGroups));
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
            // A tab with no pulled measure columns or no complete rows is skipped before any OLAP
            // query. Defaults below are derived from the first column and the first row only.
            if(allColDimMembers.size()==0||allRowDimMembers.size()==0) {
                continue;
            }
            Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers,
                    allColDimMembers.values().iterator().next(),
                    allRowDimMembers.values().iterator().next());
            BgApplyBillUtils.getInstance().mergeMap(defaultMembers,dimGroups);
            //加载olap数据
            Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, this.getModelId(), entryConfig.getDatasetId(), dimGroups,true,entryConfig.getTemplateID());
            Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
            allRowDimMembers.forEach((rowIndex,rowDimMembNums)->{
                Object[] data = rowMap.get(String.valueOf(rowIndex));
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                dimGroup.putAll(rowDimMembNums);

                allColDimMembers.forEach((key,value) -> {
                    Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
                    dimGroup_tmp.putAll(value);
                    //补充缺失的默认值
                    dimGroup_tmp.putAll(defaultMembers);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                    Object cellValue = membersKeyObjectMap.get(membersKey);
                    // Cells with no OLAP value get the column's default instead of keeping the old
                    // value.
                    if(cellValue==null){
                        BaseColumn column = columnMap.get(key);
                        cellValue = setDefaultData(cellValue, column);
                    }
                    Integer index = columnIndexes.get(key);
                    data[index] = cellValue;
                });
            });
            log.info("rowCount:"+this.getBillNumber()+":"+entryConfig.getNumber()+":"+entityData.size());
        }
    }
    /**
     * 刷新区间维度汇总数据区段
     */
    private void updateSummaryField(BgApplyENtryInfo entryInfoFromFormParam, Map<String, List<Object[]>> billDataFromDB) {
        // Outside the OLAP-loading states, the summary fields keep their stored values.
        if(!isLoadBizDataFromOlap()){//非需从OLAP加载业务数据的状态，无需汇总
            return;
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        for(Map.Entry<String,EntryTemplateConfig> templateConfigEntry:entryTemplateConfig.entrySet()){
            String entityKey = templateConfigEntry.getKey();
            if(!isBizEntry(entityKey)){//判断是否是业务计划子行字段，是则继续执行
                continue;
            }
            List<Object[]> bizDatas = billDataFromDB.get(entityKey);//获取业务计划子行的字段数据
            // The main entry is found by reversing the "bizentryentity" naming, so a sub-row
            // config is paired only with its own main entry.
            String mainEntryName = entityKey.replace("bizentryentity", "entryentity");//获取编报主行实体名称
            List<Object[]> mainDatas = billDataFromDB.get(mainEntryName);//获取编报主行的字段数据
            if(bizDatas==null||bizDatas.isEmpty()||mainDatas==null||mainDatas.isEmpty()){//未填写业务计划，则无需继续汇总
                continue;
            }
            EntryTemplateConfig bizTemplateConfig = templateConfigEntry.getValue();//子行单据模板
            EntryTemplateConfig mainTemplateConfig = entryTemplateConfig.get(mainEntryName);//主行单据模板

            Map<String, Integer> bizcolumnIndex = bizTemplateConfig.getColumnIndex();//子行字段index
            Map<String, Integer> maincolumnIndex = mainTemplateConfig.getColumnIndex();//主行字段index
            String combineDimensionKey = bizTemplateConfig.getCombineDimensionKey();//业务计划组合维度
            Set<String> dimKeysList = new HashSet<>(mainTemplateConfig.getDimKeysList());
            //编报单元行维度字段
            Map<String, String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
            List<BaseColumn> dimCollect = mainTemplateConfig.getEntryColumns().stream().filter(ee -> {
                return dimKeysList.contains(ee.getKey());
            }).collect(
                    Collectors.toList());
            for(Object[] mainData:mainDatas){//遍历编报单元主行数据，将业务计划子行数据匹配对应的汇总字段进行更新
                StringBuilder dimStr = new StringBuilder();
                for(BaseColumn col : dimCollect) {
                    int index = maincolumnIndex.get(col.getKey());
                    Object value = mainData[index];
                    // The main-row key joins dimension values with a trailing "_", and null
                    // becomes "0". For example, 101, null and 205 give "101_0_205_".
                    dimStr.append(value == null ? "0" : value.toString()).append("_");
                }
                final String dimStr2 = dimStr.toString();
                List<Object[]> subDatas = new ArrayList<>(16);//用于存放当前主行符合匹配关系的子行数据
                for(Object[] bizData:bizDatas){//遍历业务计划子行数据
                    // Sub-rows with no combined dimension value never match a main row.
                    int index = bizcolumnIndex.get(combineDimensionKey);//匹配业务计划子行的组合维度是否一致
                    Object combineDimensions = bizData[index];
                    if(combineDimensions == null){
                        continue;
                    }
                    if(isMatchEntry(combineDimensions.toString(),dimStr2)){
                        subDatas.add(bizData);
                    }
                }
                // A main row with no matching sub-rows keeps its stored summary values.
                if(subDatas.isEmpty()){//无匹配的业务计划子行，无需继续计算
                    continue;
                }
                //<主表汇总字段----子行汇总字段>
                Map<String, Set<String>> hcolumnMapSumKeys = new HashMap<>(16);
                for(Map.Entry<String,String> column : bizSumColumns.entrySet()){
                    String sumfield = column.getKey();
                    String hcolumnkey = column.getValue();
                    Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey, s -> new HashSet<>(16));
                    sumkeys.add(sumfield);
                }
                //获取业务计划范围定义的汇总字段（缓存于页面缓存）
                final String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(bizTemplateConfig.getTemplateID()), dimStr2);
                Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, mainData, mainEntryName);
                log.info("bizPlanRangeSumKeys：" + SerializationUtils.toJsonString(bizPlanRangeSumKeys));
                for(Map.Entry<String,Set<String>> stringSetEntry:hcolumnMapSumKeys.entrySet()){
                    String hcolumkey = stringSetEntry.getKey();
                    Set<String> sumfield = stringSetEntry.getValue();
                    Set<String> findsumfields = null;
                    //从缓存反序列化时集合可能为ArrayList
                    Object data = bizPlanRangeSumKeys.get(hcolumkey);
                    if(data instanceof ArrayList){
                        findsumfields = ((ArrayList<String>) data).stream().collect(Collectors.toSet());
                    }else{
                        findsumfields = (Set<String>) data;
                    }
                    // An empty or missing range result leaves all configured sub-row fields in the
                    // sum. Otherwise only the fields the range allows are kept.
                    if(findsumfields!=null&&!findsumfields.isEmpty()){
                        sumfield.retainAll(findsumfields);
                    }
                    //处理汇总数据
                    BigDecimal sumresult = BigDecimal.ZERO;
                    for(int index = 0; index < subDatas.size(); index++){
                        Object[] entry = subDatas.get(index);
                        for(int colindex = 0; colindex < entry.length; colindex++){
                            Object entryValue = entry[colindex];
                            BigDecimal bvalue = BigDecimal.ZERO;
                            List<Integer> sumindexs = sumfield.stream().map(s -> bizcolumnIndex.get(s)).collect(
                                    Collectors.toList());
                            if(sumindexs.contains(colindex)){
                                // Only BigDecimal and Integer cells are added. Any other type, or
                                // null, counts as zero. For example, 100.50 and 20 across two
                                // sub-rows give 120.50.
                                if (entryValue instanceof BigDecimal) {
                                    bvalue = (BigDecimal) entryValue;
                                } else if (entryValue instanceof Integer) {
                                    bvalue = new BigDecimal((Integer) entryValue);
                                }
                                sumresult = sumresult.add(bvalue);
                            }
                        }
                    }
                    // The main field is always overwritten, even with zero when no summed cell
                    // holds a counted number.
                    mainData[maincolumnIndex.get(hcolumkey)] = sumresult;
                }
            }
        }
    }

    private boolean isLoadBizDataFromOlap(){
        String billStatus = (String) getValue("billstatus",null);
        // Business data is refreshed from OLAP, and sums are rebuilt, only on an apply bill whose
        // status is "A" or "E".
        List<String> billstatusArr = Arrays.asList(new String[]{"A", "E"});
        return isApplyBill()&&billstatusArr.contains(billStatus);
    }
    //刷新当前主行对应的业务计划页签
    protected void refreshBizPlanTabs(int row, String entryname){
        // Sub-row entities start with "bizentryentity", so they are excluded here. A row of -1
        // means no row is selected.
        if(!entryname.startsWith("entryentity")||row==-1){
            return;
        }
        DynamicObject dataentity = this.getModel().getEntryRowEntity(entryname,row);
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        //根据编报主行拼接的组合维度字段加载业务计划范围的组合维度是否一致，是则获取配置的汇总字段
        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entryname);
        long templateID = entryTemplateConfig1.getTemplateID();
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns().stream().filter(ee -> {
            return dimKeysList.contains(ee.getKey());
        }).collect(
                Collectors.toList());
        String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
        //在业务计划范围配的维度和当前拼接的维度一致，并且分样式有配汇总字段，那就显示对应的业务计划风格
        final String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(templateID), dimStr);
        Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, entryname,
                dataentity);
        List<String> tabkeys = new ArrayList<>(16);
        // A null or empty range result leaves tabkeys empty, and buildBusPlanTab is still called
        // with that empty list.
        if(bizPlanRangeSumKeys!=null&&!bizPlanRangeSumKeys.isEmpty()){
            String bizentityName =  entryname.replace("entryentity", "bizentryentity");
            EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
            //判断业务计划范围定义了哪些列
            List<String> keys = new ArrayList<>(16);
            for(Map.Entry<String,Set<String>> stringSetEntry:bizPlanRangeSumKeys.entrySet()){
                keys.addAll(stringSetEntry.getValue());
            }
            //匹配业务计划子实体列的风格
            tabkeys = bizEntryCfg.getEntryColumns().stream().filter(s -> keys.contains(s.getKey())).map(
                    s->s.getBizPlanTabKey()).collect(Collectors.toList());
        }
        //根据算出来的keys查询，主行的组合维度和业务计划定义的范围一致，返回对应业务计划样式的风格
        buildBusPlanTab(templateID, tabkeys,true);
    }
	protected void rowDimensionChangeBizPlanTabs(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is examined; any further rows in a batch change
		// are ignored here.
		ChangeData changeData = e.getChangeSet()[0];
		String entityname = changeData.getDataEntity().getDataEntityType().getName();
		// Only main entries (keys starting with "entryentity") drive the business-plan tabs; other
		// entities return at once.
		if(StringUtils.isEmpty(entityname) || !entityname.startsWith("entryentity")){
			return;
		}
		Object newValue = changeData.getNewValue();
		// The row refreshed is the entity's current row, not a row index taken from the change
		// data.
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entityname);

		BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		EntryTemplateConfig entityEntryTemplateConfig=entryTemplateConfig.get(entityname);
		List<String> dimKeysList = entityEntryTemplateConfig.getDimKeysList();
		String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
		if(dimKeysList.contains(name) || name.equals(busPlanDetailKey)){
			this.refreshBizPlanTabs(rowIndex,entityname);
		}
        return;
    }


	/**
	 * 保存前获取模型实时数据
	 */
	private void refreshOlapDataBeforeSave() {
		boolean loadBizDataFromOlap = isLoadBizDataFromOlap();
		if (!loadBizDataFromOlap) {
			return;
		}

		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {

			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			if (!entityKey.startsWith("bizentryentity")) {
				continue;
			}
			BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
			Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = bizEntryCacheData
					.getBizEntryDynamicObjCol(entityKey);
			if (stringSimpleDynamicObjectMap == null) {
				continue;
			}
			Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
			this.replaceBizMeasureFromOlapBeforeSave(entryConfig, values, false);
			// The page cache keeps a JSON copy, so the replaced values must be serialized back
			// before the summary fields are recalculated, or they are lost.
			this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
			reCalcSummaryFieldEveryRow(entityKey);
		}

		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			if (!entityKey.startsWith("entryentity")) {
				continue;
			}
			DynamicObjectCollection dynamicObjectCollection= getModel().getEntryEntity(entityKey);
			this.replaceMainMeasureFromOlapBeforeSave(entryConfig, dynamicObjectCollection);
		}


	}

	/**
	 * Groups the cached business rows by the value of their plan-tab field, then for each tab
	 * fills every pulled measure column from one OLAP query and reruns the column formulas. Rows
	 * with a null or empty tab value are never touched.
	 */
	private void replaceBizMeasureFromOlapBeforeSave(EntryTemplateConfig entryConfig,
													 Collection<SimpleDynamicObject> allentityData,
													 boolean needUpUnit) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());

		String bizPlanTabKey = entryConfig.getBizPlanTabKey();

		Map<String, List<SimpleDynamicObject>> tabkeyMapDatas = new HashMap<>(16);
		for (SimpleDynamicObject data : allentityData) {
			Object planTabkeyValue = data.getValue(bizPlanTabKey);
			if (planTabkeyValue == null || planTabkeyValue.toString().equals("")) {
				continue;
			}
			List<SimpleDynamicObject> simpleDynamicObjects = tabkeyMapDatas.computeIfAbsent(planTabkeyValue.toString(), s -> new ArrayList<>(16));
			simpleDynamicObjects.add(data);
		}

		for (Map.Entry<String, List<SimpleDynamicObject>> map : tabkeyMapDatas.entrySet()) {
			String tabkey = map.getKey();
			List<SimpleDynamicObject> entityData = map.getValue();
			if(entityData == null || entityData.isEmpty()){
				return;
			}
			List<BaseColumn> measureCols = new ArrayList<>(16);
			List<BaseColumn> dimensionCols = new ArrayList<>(16);
			List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
			// Columns ending in "_text" are left out, so only value columns are classified as
			// dimensions or pulled measures.
			List<BaseColumn> columns = entryColumns.stream().filter(ee -> tabkey.equals(ee.getBizPlanTabKey()) && !ee.getKey().endsWith("_text")).collect(Collectors.toList());
			for (BaseColumn column : columns) {
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
					dimensionCols.add(column);
				} else if ((column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) && column.getIspullfrommodel()) {
					measureCols.add(column);
				}
			}
			Iterator<SimpleDynamicObject> iterator = entityData.iterator();
			while (iterator.hasNext()) {
				SimpleDynamicObject rowData = iterator.next();
				boolean ismatch = true;
				for (BaseColumn dimensionCol : dimensionCols) {
					Object value = rowData.getValue(dimensionCol.getKey());
					if (value == null) {
						ismatch = false;
						break;
					}
				}
				if (!ismatch) {
					// Removing a row only drops it from this tab's working list; the row stays in
					// the cache with its previous measure values.
					iterator.remove();
				}
			}

			// Keyed by measure column key; each value maps dimension number to member number for
			// that column.
			Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
			Map<String, String> rowDimNumberMapDimKey = new HashMap<>(16);
			// Maps dimension number to column key. If two columns resolve to the same dimension
			// number, the later column wins.
			dimensionCols.forEach(e -> {
				String s = rowDimNumberMapDimKey.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
			});

			Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = BgApplyBillUtils.getInstance().getBizHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
			Map<String, String> hideDimMembers = bizHideDimMembersFromTempConfig.get(tabkey);

			Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
			Map<String, SimpleDynamicObject> rowMap = new HashMap<>(16);
			int i = 0;
			for (SimpleDynamicObject data : entityData) {
				rowMap.put(String.valueOf(i), data);
				Map<String, String> rowMemMap = new HashMap<>(16);
				rowDimNumberMapDimKey.forEach((key, value1) -> {
					Object memberId = data.getValue(value1);
					// Cached business rows hold base data as a map with an "id" entry. A member
					// not found in the dataset view is left out of the row's members.
					if(memberId instanceof Map){
						Map<String,Object> mmap=(Map<String,Object>)memberId;
						if(mmap!=null){
							Object id = mmap.get("id");
							Member member = modelCacheHelper.getMember(key, dimViewMap.get(key), IDUtils.toLong(id));
							if (member != null) {
								rowMemMap.put(key, member.getNumber());
							}
						}
					}
				});
				allRowDimMembers.put(i, rowMemMap);
				i++;
			}

			// The union of all member numbers per dimension lets one OLAP query cover every cell,
			// instead of one query per cell.
			Map<String, Set<String>> dimGroups = new HashMap<>(16);
			BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
			allRowDimMembers.values().forEach(e -> {
				BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
			});
			allColDimMembers.values().forEach(e -> {
				BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
			});

			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());

			// A tab with no pulled measure columns or no remaining rows is skipped; other tabs
			// still run.
			if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
				continue;
			}

			// Defaults are derived from the first column map and the first row map only, so all
			// columns and rows are taken to cover the same dimensions.
			Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
			BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
			Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true, entryConfig.getTemplateID());
			Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
			allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
				SimpleDynamicObject data = rowMap.get(String.valueOf(rowIndex));
				Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
				// Later puts override earlier ones: hidden members, then row members, then column
				// members, then defaults. For example, a row member for a dimension that also has
				// a default is replaced by the default.
				dimGroup.putAll(rowDimMembNums);
				allColDimMembers.forEach((key, value1) -> {
					Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
					dimGroup_tmp.putAll(value1);
					dimGroup_tmp.putAll(defaultMembers);
					MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
					Object cellValue = membersKeyObjectMap.get(membersKey);
					// A cell absent from the query result gets the column's default value instead
					// of staying null.
					if (cellValue == null) {
						BaseColumn column = columnMap.get(key);
						cellValue = setDefaultData(cellValue, column);
					}
					data.setValue(key, cellValue);
				});
			});
			log.info("rowCount:"+getBillNumber()+":"+entryConfig.getNumber()+":"+entityData.size());
			Map<String, String> toCalculateColumn = new HashMap<>(16);
			// Formulas come from calculated and number columns, and from dimension-data columns
			// only when their formula is switched on.
			for (BaseColumn column : columns) {
				String key = column.getKey();
				ColumnEnum type = column.getType();
				String formula = null;
				switch (type) {
				case Cal:
					CalculateColumn calculateColumn = (CalculateColumn) column;
					formula = calculateColumn.getFormula();
					break;
				case NumberC:
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				case DimensionData:
					DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
					if (dimensionDataColumn.getOpenCalFormula()) {
						formula = dimensionDataColumn.getFormula();
					}
					break;
				default:
					break;
				}
				if (!StringUtils.isEmpty(formula)) {
					toCalculateColumn.put(key, formula);
				}
			}
			if (!toCalculateColumn.isEmpty()) {
				ExpressionContextNoPage context = new ExpressionContextNoPage();
				if(needUpUnit) {
					context.setUnitData(getUnitData(entryConfig.getUnit()));
					context.setCurrencyColumnKeys(entryConfig.getCurrencyColumnKeys());
				}
				entryConfig.getColumnIndex();
				for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
					String columnKey = calInfo.getKey();
					String formula = calInfo.getValue();
					try {
						Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
						exp.setContext(context);
						for (SimpleDynamicObject rowData : entityData) {

							context.setColumnIndex(rowData.getColumnIndex());
							context.setRowData(rowData.getValues().toArray());
							BigDecimal calculate = exp.calculate();
							if (null != calculate) {
								calculate = deleNumberProces(calculate, 10);
								// Unit division applies only to currency columns when needUpUnit
								// is set. refreshOlapDataBeforeSave passes false, so on that path
								// results stay unscaled.
								if(needUpUnit && entryConfig.getCurrencyColumnKeys().contains(columnKey)) {
									calculate = calculate.divide(context.getUnitData());
								}
							}
							rowData.setValue(columnKey, calculate);
						}
					} catch (Exception e) {
						log.error(e);
						throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));

					}
				}
			}
		}
	}
	/**
	 * Same matching as the business-plan version, but for a main entry: hidden members come from
	 * the whole template rather than per tab, and values are written through the form model after
	 * unit conversion.
	 */
	private void replaceMainMeasureFromOlapBeforeSave(EntryTemplateConfig entryConfig, DynamicObjectCollection entityData) {
		if(entityData == null || entityData.isEmpty()){
			return;
		}
		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> dimensionCols = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());

		List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn column : columns) {
			if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
				dimensionCols.add(column);
			} else if ((column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) && column.getIspullfrommodel()) {
				measureCols.add(column);
			}
		}
		Iterator<DynamicObject> iterator = entityData.iterator();
		while (iterator.hasNext()) {
			DynamicObject rowData = iterator.next();
			boolean ismatch = true;
			for (BaseColumn dimensionCol : dimensionCols) {
				Object value = rowData.get(dimensionCol.getKey());
				if (value == null) {
					ismatch = false;
					break;
				}
			}
			if (!ismatch) {
				// Rows lacking any dimension value are removed before row indexes are assigned, so
				// the indexes count only the remaining rows.
				iterator.remove();
			}
		}

		Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
		Map<String, String> rowDimNumberMapDimKey = new HashMap<>(16);
		dimensionCols.forEach(e -> {
			String s = rowDimNumberMapDimKey.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
		});


		Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
		Map<String, DynamicObject> rowMap = new HashMap<>(16);
		int i = 0;
		for (DynamicObject data : entityData) {
			rowMap.put(String.valueOf(i), data);
			Map<String, String> rowMemMap = new HashMap<>(16);
			rowDimNumberMapDimKey.forEach((key, value1) -> {
				Object memberId = data.get(value1);
				// Main entry rows hold base data as a DynamicObject, not a map.
				if(memberId instanceof DynamicObject && memberId!=null){
					Member member = modelCacheHelper.getMember(key, dimViewMap.get(key),IDUtils.toLong(((DynamicObject) memberId).get("id")));
					if (member != null) {
						rowMemMap.put(key, member.getNumber());
					}
				}
			});
			allRowDimMembers.put(i, rowMemMap);
			i++;
		}

		Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);

		Map<String, Set<String>> dimGroups = new HashMap<>(16);
		BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
		allRowDimMembers.values().forEach(e -> {
			BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
		});
		allColDimMembers.values().forEach(e -> {
			BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
		});

		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());

		// Nothing is pulled when there are no pulled measure columns or no rows left after
		// filtering.
		if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
			return;
		}

		Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers,
				allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
		BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
		Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true,
				entryConfig.getTemplateID());
		Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
		// The unit factor is read once and applied to every cell, including defaults, before
		// setValue.
		BigDecimal unitData = getUnitData(entryConfig.getUnit());
		allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
			DynamicObject data = rowMap.get(String.valueOf(rowIndex));
			Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
			dimGroup.putAll(rowDimMembNums);
			allColDimMembers.forEach((key, value1) -> {
				Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
				dimGroup_tmp.putAll(value1);
				dimGroup_tmp.putAll(defaultMembers);
				MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
				Object cellValue = membersKeyObjectMap.get(membersKey);
				if (cellValue == null) {
					BaseColumn column = columnMap.get(key);
					cellValue = setDefaultData(cellValue, column);
				}
				cellValue = changeValByUnit(cellValue, unitData, false);
				this.getModel().setValue(key, cellValue, rowIndex);
			});
		});

	}

	/**
	 * 显示小计行
	 */
	private void showSubtotal() {
		// The cache is reset before anything else, so returning early when subtotals are off still
		// leaves no subtotal rows from an earlier pass in the page cache.
		clearSubtotalEntryCacheData();
		boolean showsubtotal = false;
		if (isApplyBill()) {
			showsubtotal = (boolean) this.getModel().getValue("showsubtotal");
		} else if (isApplyAuditBill()) {
			// 审批页面从集中审批单查询是否显示小计行
			String spbillno = this.getBillNumber();
			Long modelId = this.getModelId();
			QFilter filter = new QFilter("billno", "=", spbillno);
			filter.and(new QFilter("model", "=", modelId));
			// 查询集中审批单
			DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill",
					"id,centralapprptentity.sumbillno,centralapprptentity.reportbillno", filter.toArray());
			if (data != null) {
				DynamicObjectCollection centralapprptentity = data
						.getDynamicObjectCollection("centralapprptentity");
				if (centralapprptentity != null && !centralapprptentity.isEmpty()) {
					// 查询被集中的申请单，根据编号查询，是否显示小计行
					DynamicObject entry = centralapprptentity.get(0);
					String applybillno = entry.getString("reportbillno");
					QFilter appfilter = new QFilter("billnumber", "=", applybillno);
					appfilter.and(new QFilter("model", "=", this.getModelId()));
					DynamicObject ebapplybill = QueryServiceHelper.queryOne("eb_bgapplybill", "showsubtotal",
							appfilter.toArray());
					if (ebapplybill != null) {
						showsubtotal = ebapplybill.getBoolean("showsubtotal");
					}

				}
			}
		}
		// 是否显示小计行
		if (!showsubtotal) {
			return;
		}
		BgApplyENtryInfo entryInfo = this.getEntryInfoFromFormParam();
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
		// 筛选主分录配置
		List<Map.Entry<String, EntryTemplateConfig>> mainConfigs = entryTemplateConfig.entrySet().stream()
				.filter(s -> isMainEntry(s.getKey())).collect(Collectors.toList());
		for (Map.Entry<String, EntryTemplateConfig> mainConfig : mainConfigs) {
			EntryTemplateConfig maincfg = mainConfig.getValue();
			Set<String> sumkeys = maincfg.getSummaryDisplayKeys();
			Map<String, Integer> sumScaleMap = new HashMap<>(16);
			maincfg.selectColumnMapDimNum();
			if (!sumkeys.isEmpty()) {
				List<BaseColumn> sumColumns = maincfg.getEntryColumns().stream()
						.filter(s -> sumkeys.contains(s.getKey())).collect(Collectors.toList());
				for (BaseColumn sumColumn : sumColumns) {
					int defaultscale = 0;
					// Scale rule: a number column takes its decimal digits (0 when unset), plus 2
					// when it is a percentage, so 2 digits shown as a percentage give scale 4.
					// Other columns use their own scale.
					if (sumColumn instanceof NumberColumn) {
						NumberColumn numberColumn = (NumberColumn) sumColumn;
						Integer decimaldigit = numberColumn.getDecimaldigit();
						if (decimaldigit != null) {
							defaultscale = decimaldigit;
						}
						if (numberColumn.isIspercentage()) {
							defaultscale += 2;
						}
					} else {
						defaultscale = sumColumn.getScale();
					}
					sumScaleMap.put(sumColumn.getKey(), defaultscale);
				}
			}
			// 非合计列
			List<String> notlockCellsKey = new ArrayList<>();
			notlockCellsKey.addAll(ApplyTemplateUtils.notAggMetricColumn(maincfg.getEntryColumns(), maincfg.getModelId()));

			// Every column not returned as a non-aggregated metric column is disabled on subtotal
			// rows further down.
			List<String> lockCellsKey = maincfg.getEntryColumns().stream()
					.filter(s -> !notlockCellsKey.contains(s.getKey())).map(s -> s.getKey()).collect(Collectors.toList());
			String entityKey = mainConfig.getKey();
			maincfg.getDimKeysList();
			String subtotalstatuskey = maincfg.getSubtotalKey();
			List<String> groupKeys = new ArrayList<>(16);
			maincfg.selectColumnMap();

			ApplyTemplateSubTotal applyTemplateSubTotal = maincfg.getApplyTemplateSubTotal();
			if (applyTemplateSubTotal.isShowSubTotal() && !applyTemplateSubTotal.getSubTotalConfigs().isEmpty()) {
				DynamicObjectCollection nentrys = this.getModel().getEntryEntity(entityKey);
				DynamicObjectCollection subtotalEntrys = BgApplyBillUtils.getSubtotalEntrys(maincfg, modelCacheHelper,
						nentrys, groupKeys, true);
				// The entry collection is refilled in place with the returned rows, which carry
				// the subtotal status flag, so positions counted below cover detail and subtotal
				// rows alike.
				nentrys.clear();
				nentrys.addAll(subtotalEntrys);
				BgApplyBillUtils.replaceSubtotalOlap(maincfg, nentrys, getUnitData(maincfg.getUnit()));
				EntryGrid grid = getView().getControl(entityKey);
				List<DynamicObject> detaildatas = nentrys.stream().filter(s -> !s.getBoolean(subtotalstatuskey))
						.collect(Collectors.toList());
				List<DynamicObject> subtotaldatas = nentrys.stream().filter(s -> s.getBoolean(subtotalstatuskey))
						.collect(Collectors.toList());
				// The subtotal cache is written only when there are non-aggregated columns and at
				// least one subtotal row; otherwise it stays as the empty cache set at the start.
				if (!notlockCellsKey.isEmpty() && !subtotaldatas.isEmpty()) {
					// 小计行数据的缓存
					Set<String> dimKeys = new HashSet<>(maincfg.getDimKeysList());
					List<BaseColumn> dimCollect = maincfg.getEntryColumns().stream()
							.filter(ee -> dimKeys.contains(ee.getKey())).collect(Collectors.toList());
					// 将小计信息放到界面缓存中
					addSubtotalEntryCacheData(entityKey, dimCollect, subtotaldatas);
				}

				Map<String, BigDecimal> sumTotalMap = new HashMap<>(16);
				// Only detail rows are summed, so subtotal values are not counted twice. A value
				// that converts to null counts as zero; for example 10.5, empty and 2 total 12.5.
				for (DynamicObject detaildata : detaildatas) {
					for (String sumkey : sumkeys) {
						BigDecimal vv = sumTotalMap.computeIfAbsent(sumkey, s -> BigDecimal.ZERO);
						BigDecimal data = ConvertUtils.toDecimal(detaildata.get(sumkey));
						if (data == null) {
							data = BigDecimal.ZERO;
						}
						vv = vv.add(data);
						sumTotalMap.put(sumkey, vv);
					}
				}
				// 若需要合计行、需设置统计金额列(非度量项)小数位进行取值
				for (Map.Entry<String, BigDecimal> stringBigDecimalEntry : sumTotalMap.entrySet()) {
					String key = stringBigDecimalEntry.getKey();
					BigDecimal value = stringBigDecimalEntry.getValue();
					// A summary key with no scale from the column loop falls back to two decimals.
					int defaultscale = 2;
					Integer sumscale = sumScaleMap.get(key);
					if (sumscale != null) {
						defaultscale = sumscale;
					}
					value = value.setScale(defaultscale, RoundingMode.HALF_UP);
				}
				// The counter is the row's position in the refilled collection, which is the row
				// index passed to setEnable and setRowBackcolor.
				int i = 0;// 记录每一行从0开始的顺序号，便于处理小计行
				List<Integer> subtotalIndex = new ArrayList<>(16);
				for (DynamicObject entry : nentrys) {
					boolean subtotal = entry.getBoolean(subtotalstatuskey);
					if (subtotal) {
						subtotalIndex.add(i);
						getView().setEnable(Boolean.FALSE, i, lockCellsKey.toArray(new String[0]));
					}
					i++;// 处理完结果后进行累加
				}
				int[] rowindex = new int[subtotalIndex.size()];
				for (int j = 0; j < subtotalIndex.size(); j++) {
					rowindex[j] = subtotalIndex.get(j);
				}
				grid.setRowBackcolor("#FBF6D9", rowindex);
			}
		}
	}

	/**
	 * 从界面缓存获取小计行缓存数据，没有则新建后返回
	 * 
	 * @return BizEntryCacheData
	 */
	protected BizEntryCacheData getSubtotalEntryCacheData() {
		// When the cache key is absent or empty, a new empty object is returned without being
		// written back.
		String bizEntryCacheStr = getView().getPageCache().get("subtotalEntryCache");
		BizEntryCacheData bizEntryCacheData;
		if (StringUtils.isEmpty(bizEntryCacheStr)) {
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		return bizEntryCacheData;
	}

	/**
	 * 新增小计行缓存数据到界面缓存
	 * 
	 * @param bizEntityName  实体标识
	 * @param dimCollect     维度列
	 * @param entrys         单据体记录集合
	 */
	protected void addSubtotalEntryCacheData(String bizEntityName, List<BaseColumn> dimCollect,
			List<DynamicObject> entrys) {
		// The whole cached object is read, extended and serialized again, so rows added by earlier
		// calls for other entities are kept.
		String bizEntryCacheStr = getView().getPageCache().get("subtotalEntryCache");
		BizEntryCacheData bizEntryCacheData;
		if (StringUtils.isEmpty(bizEntryCacheStr)) {
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		for (DynamicObject entry : entrys) {
			String dimStr = joinCombineDimensionIds(dimCollect, entry);
			bizEntryCacheData.addBizEntryRowToCache(bizEntityName, dimStr, entry);
		}
		getView().getPageCache().put("subtotalEntryCache",
				SerializationUtils.toJsonString(bizEntryCacheData));
	}

	/**
	 * 清空小计行缓存数据到界面缓存
	 */
	protected void clearSubtotalEntryCacheData() {
		// An empty serialized object is stored rather than removing the key, so later reads
		// deserialize an empty cache.
		BizEntryCacheData bizEntryCacheData = new BizEntryCacheData();
		getView().getPageCache().put("subtotalEntryCache",
				SerializationUtils.toJsonString(bizEntryCacheData));
	}

	/**
	 * 根据选中数据行的创建日期筛选符合驳回条件的退回人员
	 * @param rejectUserList
	 * @param entityName
	 * @param entryTemplateConfig
	 * @return
	 */
	protected List<RejectUserDto> filterRejectUser(List<RejectUserDto> rejectUserList,String entityName,EntryTemplateConfig entryTemplateConfig) {
		EntryGrid entryGrid = getControl(entityName);
		int[] selectRows = entryGrid.getSelectRows();
		List<Long> selectIds = new ArrayList(16);
		// Selected grid row indices are turned into entry ids of the model rows.
		for (int rowIndex : selectRows) {
			DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);
			Long id = rowObj.getLong("id");
			selectIds.add(id);
		}
		String entryTable = entryTemplateConfig.getEntryTable();
		QFilter filter = new QFilter("fentryid","in",selectIds);
		String sql = "SELECT fentryid,fcreatedate FROM  " + entryTable + " WHERE " + filter;
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql);
		Iterator<Row> iterator = dataSet.iterator();
		HashMap<Long, Date> createDateHashMap = new HashMap<>(16);
		while (iterator.hasNext()){
			Row row = iterator.next();
			// Ids not found in the table are left out of the map, so only rows that exist affect
			// the latest creation date.
			createDateHashMap.put(row.getLong("fentryid"),row.getDate("fcreatedate"));
		}
		Collection<Date> createDates = createDateHashMap.values();
		// With no selected rows or no matches, the list is returned unfiltered. Otherwise only
		// users approving on or after the latest creation date are kept; rows created at times 3
		// and 7 keep approvals at 7 or later.
		if(createDates.size()>0) {
			Date maxCreateDate = Collections.max(createDates);
			List<RejectUserDto> rejectUserDtos = rejectUserList.stream().filter(e -> e.getApproveDate().compareTo(maxCreateDate) >= 0).collect(Collectors.toList());
			return rejectUserDtos;
		}
		return rejectUserList;
	}
}
