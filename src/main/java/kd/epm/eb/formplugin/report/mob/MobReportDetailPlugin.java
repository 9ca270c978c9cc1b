/*
 * Shows a budget report as a mobile table for one approval entry. It finds the template from the
 * approval bill entry and loads the template's mobile display configuration. It then queries OLAP
 * values for the chosen page and viewpoint members and fills the table row by row through a
 * package-data handler registered on the table control. initMoreItems sets up the page-dimension
 * pickers: the first two page dimensions get title pickers, and the rest go to a floating "more"
 * form. Choices from either path land in the page cache and re-run loadReportData and
 * bindAttachment. A download click exports the report to xlsx, stores it as an attachment and
 * opens a preview, whose links stay cached until the queried member set changes.
 */
package kd.epm.eb.formplugin.report.mob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.AttachmentView;
import kd.bos.entity.param.BillParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.parameter.MobileListParam;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Registered as the form plugin. It also acts as F7 listener for every picker in EBF7_KEY_LIST,
 * builds the mobile table columns itself, and returns the central dimension ranges of the approval
 * bill as the report filter. Instance fields only memoize values; anything needed across requests
 * is written to the page cache under the string keys below.
 */
public class MobReportDetailPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener, IBeforeCreateMobTableColumnsListener, IReportFilterSupport {

	private final static Log log = LogFactory.getLog(MobReportDetailPlugin.class);

	private static String TEMPLATE_MODEL = "TemplateModel";
	private static String BGTEMPLATE_INFO = "bgtemplate_info";
	private static String FIRST_LOAD = "firstLoad";
	private static String DEFAULT_ORG = "defaultOrg";
	/**
	 * Shared formatters: the first renders date-type metric cells, the second the time label shown
	 * beside the file name.
	 */
	private static final SimpleDateFormat    simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat    detailDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Collects the numbers of dimensions for which the current user ends up with no usable member.
	 * otherDimInPage, entityOrPeriodInPageView and the more-item loop add to it, and initMoreItems
	 * reports them all in one error notification at its end.
	 */
	private  List<String> noPremDimName=new ArrayList<>(16);



	/**
	 * ORG_CACHE holds the permitted entity member ids as JSON. PERIOD_CACHE holds the budget
	 * period ids allowed in a title picker. MORE_CAHCE holds the serialized MobMoreItemEntry
	 * handed to the "more" form. PAGE_SELECT holds the MobMoreSelectEntry that form returns.
	 */
	private static String ORG_CACHE = "orgIdCache";
	private static String PERIOD_CACHE = "peiodCache";
	private static String MORE_CAHCE = "morecache";
	private static String PAGE_SELECT = "pageSelect";

	/**
	 * TITLE_DIMMEMBERS maps a picker key to the member ids that its F7 tree may offer.
	 * TITLE_DIM_MAP maps a dimension number to the picker key showing it, so picker values can be
	 * read back per dimension.
	 */
	private static String TITLE_DIMMEMBERS = "titleDimmembers";
	private static String TITLE_DIM_MAP = "titleDimNumberMap";
	/**
	 * Eleven base keys, each with a second key suffixed "1", giving 22 pickers. Page dimension 0
	 * uses the base key and page dimension 1 the suffixed key. All 22 are registered for F7
	 * events, so each must exist on the form as a base-data field.
	 */
	private List<String> EBF7_KEY_LIST = Lists.newArrayList("ebf7_org", "ebf7_org1", "ebf7_period", "ebf7_period1", "ebf7_account", "ebf7_account1", "ebf7_changetype", "ebf7_changetype1", "ebf7_version", "ebf7_version1", "ebf7_audittrail", "ebf7_audittrail1", "ebf7_internalcompany", "ebf7_internalcompany1", "ebf7_currency", "ebf7_currency1", "ebf7_datatype", "ebf7_datatype1", "ebf7_metric", "ebf7_metric1", "ebf7_customize", "ebf7_customize1");
	private static Map<String, String> EBF7_KEY_MAP;

	/**
	 * VISABLE_KEYS lists the pickers made visible, and ENABLE_KEYS lists the pickers that were
	 * disabled. downloadReport reads both to restore picker state after an export.
	 */
	private static String VISABLE_KEYS = "visableKeysInfo";
	private static String ENABLE_KEYS = "enableKeysInfo";

	/**
	 * PAGEMEMBER_CHACHE keeps the JSON of the last queried member set. PREVIEWMAP keeps the
	 * preview and download link map of the last exported file.
	 */
	private static String PAGEMEMBER_CHACHE = "pageMemberCache";
	private static String PREVIEWMAP = "previewMap";

	static {
		// Maps a dimension number to its base picker key. Any dimension not listed here uses
		// "ebf7_customize". beforeF7Select matches keys with startsWith, so "ebf7_org1" still
		// resolves to the entity dimension.
		EBF7_KEY_MAP = new HashMap<>(11);
		EBF7_KEY_MAP.put(SysDimensionEnum.Entity.getNumber(), "ebf7_org");
		EBF7_KEY_MAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), "ebf7_period");
		EBF7_KEY_MAP.put(SysDimensionEnum.Account.getNumber(), "ebf7_account");
		EBF7_KEY_MAP.put(SysDimensionEnum.ChangeType.getNumber(), "ebf7_changetype");
		EBF7_KEY_MAP.put(SysDimensionEnum.Version.getNumber(), "ebf7_version");
		EBF7_KEY_MAP.put(SysDimensionEnum.AuditTrail.getNumber(), "ebf7_audittrail");
		EBF7_KEY_MAP.put(SysDimensionEnum.InternalCompany.getNumber(), "ebf7_internalcompany");
		EBF7_KEY_MAP.put(SysDimensionEnum.Currency.getNumber(), "ebf7_currency");
		EBF7_KEY_MAP.put(SysDimensionEnum.DataType.getNumber(), "ebf7_datatype");
		EBF7_KEY_MAP.put(SysDimensionEnum.Metric.getNumber(), "ebf7_metric");
		EBF7_KEY_MAP.put("customize","ebf7_customize");
	}

	@Override
	public void initialize() {
		super.initialize();
		// The handler lambda reads getOlapDatas only when the table asks for data. It therefore
		// works on whatever the latest loadReportData stored, including values restored from the
		// page cache.
		MobTable mobtable = (MobTable) getControl("mobtableap");
		if (mobtable != null) {
			mobtable.addBeforeCreateMobTableColumnsListener(this);
			mobtable.addMobTablePackageDataHandlerListener((event) -> {
				event.setMobTablePackageDataHandler(new MobTableDataHandler(getOlapDatas()));
			});
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// getControl's result is used without a null check, so every listed key must be present on
		// the form.
		for (String key : EBF7_KEY_LIST) {
			BasedataEdit basedataEdit = this.getControl(key);
			basedataEdit.addBeforeF7SelectListener(this);
		}
		// Both keys are handled in click: the "more" button and the attachment card that starts a
		// download.
		addClickListeners("f7_flex_more", "attachment_card");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs before loading data because it fills ORG_CACHE, DEFAULT_ORG, TITLE_DIM_MAP and the
		// picker values. getApproveOrgId and getCurrentPageDimMembers read these while
		// loadReportData builds the query.
		initMoreItems();
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel != null) {
			if (getMobReportDisplayConfig() != null) {
				// FIRST_LOAD tells loadReportData to skip refreshMobTable on this initial load and
				// remove the flag instead. Later loads, from the callbacks, do refresh the table.
				this.getPageCache().put(FIRST_LOAD, "1");
				loadReportData();
			} else {
				this.getView().setVisible(false, new String[]{"mobtableap"});
			}
			if(this.getControl("label_name") != null) {
				((Label)this.getControl("label_name")).setText(this.getTemplateBaseInfo().getName() + ".xlsx");
			}
			if(this.getControl("label_time") != null) {
				((Label)this.getControl("label_time")).setText(this.detailDateFormat.format(TimeServiceHelper.now()));
			}
		} else {
			// Without a template neither the table nor the attachment area has anything to show.
			this.getView().setVisible(false, new String[]{"mobtableap","attachmentfp"});
		}
		// The attachment panel only displays files, so it is always disabled.
		this.getView().setEnable(false, new String[]{"attachmentpanelap"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel != null) {
			bindAttachment();
		}
	}

	/**
	 * Shows the report attachments stored for the current page-dimension members. It keeps only
	 * the page dimensions of getPageViewDimMembers and passes them through
	 * AttachmentHelper.sortDimNumByKey before serializing to JSON. That JSON serves two purposes:
	 * it detects whether the members changed since the last bind, and getAttachementPk uses it as
	 * search text. With no report process, or no matching record, the panel gets an empty list.
	 */
	private void bindAttachment() {
		AttachmentPanel attachmentPanel = (AttachmentPanel)getControl("attachmentpanelap");
		// Drops this page's temporary attachment entry before the panel is bound again.
		getPageCache().remove("TampAttCache" + getView().getPageId());
		Map<String, String> pageViewDimMembers = getPageViewDimMembers();

		Map<String,String> pageDimNum = new HashMap<>(16);
		for (IPageDimensionEntry entry : getTemplateModel().getPagemembentry()) {
			pageDimNum.put(entry.getDimension().getNumber(),pageViewDimMembers.get(entry.getDimension().getNumber()));
		}
		pageViewDimMembers = AttachmentHelper.sortDimNumByKey(pageDimNum);
		String memberskey = SerializationUtils.toJsonString(pageViewDimMembers);
		// Identical members give an identical key, so a repeated call returns here without
		// querying. The new key is stored before the lookup runs.
		if(StringUtils.isNotEmpty(getPageCache().get("attachmentMemberKey")) && memberskey.equals( getPageCache().get("attachmentMemberKey"))) {
			return ;
		}
		getPageCache().put("attachmentMemberKey", memberskey);
		Long reportProcessId = getReportProcessId();
		Object attachementPk =  reportProcessId == null ? null : getAttachementPk(reportProcessId, memberskey);
		if (attachementPk == null) {
			attachmentPanel.bindData(new ArrayList<>(16));
		} else {
			List<Map<String, Object>> eb_reportattachment = AttachmentServiceHelper.getAttachments("eb_reportattachment", attachementPk, "attachmentpanelap");
			attachmentPanel.bindData(eb_reportattachment);
		}
	}


	/**
	 * Searches the template-type attachment records of one report process, newest modification
	 * first. It returns the id of the first record whose stored memberskey contains the given JSON
	 * as a substring, so a stored key holding more text around it still matches. It returns null
	 * when no record matches.
	 */
	public Object getAttachementPk(long reportProcessId, String memberskey) {
		Object pk = null;
		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("type", "=", AttachementTypeEnum.TEMPLATE.getValue()));
		filters.add(new QFilter("reportprocess", "=", reportProcessId));
		DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]), "modifytime desc");
		if (doc != null && doc.size() > 0) {
			Optional<DynamicObject> first = doc.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).findFirst();
			if (first.isPresent()) {
				DynamicObject dynamicObject = first.get();
				pk = dynamicObject.getLong("id");
			}
		}
		return pk;
	}

	/**
	 * Sets up the page-dimension pickers and prepares the data for the "more" form. Page dimension
	 * 0 goes to the base picker key and dimension 1 to the key plus "1"; dimensions from index 2
	 * on go to morePageDimNumber. Entity and budget period title pickers are filled by
	 * entityOrPeriodInPageView, other title pickers by otherDimInPage. Results are written to the
	 * page cache under VISABLE_KEYS, TITLE_DIMMEMBERS, TITLE_DIM_MAP and MORE_CAHCE.
	 */
	private void initMoreItems() {
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null) {
			return;
		}
		// Two or more page dimensions show both picker rows, one shows only the first row, and
		// none hides both.
		if (templateModel.getPagemembentry() != null && templateModel.getPagemembentry().size() >= 2) {
			this.getView().setVisible(true, new String[]{"f7_flex_01", "f7_flex_02"});
		} else if (templateModel.getPagemembentry() != null && templateModel.getPagemembentry().size() == 1) {
			this.getView().setVisible(false, new String[]{"f7_flex_02"});
			this.getView().setVisible(true, new String[]{"f7_flex_01"});
		} else {
			this.getView().setVisible(false, new String[]{"f7_flex_01", "f7_flex_02"});
		}

		// Every picker is hidden first, and the loop below shows only the keys the page dimensions
		// need.
		this.getView().setVisible(false, EBF7_KEY_LIST.toArray(new String[EBF7_KEY_LIST.size()]));

		List<String> morePageDimNumber = new ArrayList<>(16);
		//标题中展示的维度映射
		Map<String, String> titleDimMap = new HashMap<>(2);
		Map<String, Set<Long>> titleDimMember = new HashMap<>(2);
		List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		List<String> visableKey = new ArrayList<>(16);
		for (int i = 0; i < pagemembentry.size(); i++) {
			IPageDimensionEntry entry = pagemembentry.get(i);
			String controlStr = EBF7_KEY_MAP.get(entry.getDimension().getNumber());
			// For "ebf7_customize" and "ebf7_customize1", the page cache also maps the key to the
			// real dimension number. beforeF7Select uses that entry to learn which dimension the
			// picker stands for. Two custom dimensions therefore never collide, because their keys
			// differ by the suffix.
			if(StringUtils.isEmpty(controlStr)){
				controlStr = "ebf7_customize";
			}
			String dimNumber = entry.getDimension().getNumber();
			if (i == 0) {
				this.getView().setVisible(true, new String[]{controlStr});
				visableKey.add(controlStr);

				titleDimMap.put(entry.getDimension().getNumber(), controlStr);
				// Entity and budget period are left to entityOrPeriodInPageView, which fills them
				// from the org view and the approval period.
				if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
					otherDimInPage(titleDimMember, entry, controlStr, dimNumber);
					getPageCache().put(controlStr,dimNumber);
				}
			} else if (i == 1) {
				String key = controlStr + "1";
				this.getView().setVisible(true, new String[]{key});
				visableKey.add(key);
				titleDimMap.put(entry.getDimension().getNumber(), key);

				if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
					otherDimInPage(titleDimMember, entry, controlStr + "1", dimNumber);
					getPageCache().put(controlStr+"1",dimNumber);
				}
			} else {
				morePageDimNumber.add(dimNumber);
			}
		}
		if(visableKey.size() > 0){
			getPageCache().put(VISABLE_KEYS, SerializationUtils.toJsonString(visableKey));
		}
		// Runs after the slot loop because it needs the complete titleDimMap. The ORG_CACHE and
		// PERIOD_CACHE it writes are read again further down in this method.
		entityOrPeriodInPageView(templateModel, titleDimMap, titleDimMember);

		if (titleDimMember.size() > 0) {
			getPageCache().put(TITLE_DIMMEMBERS, SerializationUtils.toJsonString(titleDimMember));
		}
		if (titleDimMap.size() > 0) {
			getPageCache().put(TITLE_DIM_MAP, SerializationUtils.toJsonString(titleDimMap));
		}

		if (templateModel != null && getMobReportDisplayConfig() != null) {
			MobMoreItemEntry mobMoreItemEntry = new MobMoreItemEntry();
			templateModel.getPagemembentry();
			String dataUnitStr = null;
			// Finds the DataUnitEnum value whose index, as a string, equals getDataUnit. For
			// example, a data unit of "3" picks the enum value with index 3, and its number
			// becomes the default unit offered by the "more" form.
			for (DataUnitEnum value : DataUnitEnum.values()) {
				if(String.valueOf(value.getIndex()).equals(getDataUnit())){
					dataUnitStr = value.getNumber();
				}
			}
			if(StringUtils.isNotEmpty(dataUnitStr)){
				mobMoreItemEntry.setDefaultUnit(dataUnitStr);
			}

			Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
			//1.加载模型id
			mobMoreItemEntry.setModelId(getModelId());
			//2.加载下拉维度和下拉维度成员
			List<String> pageDimNumbers = new ArrayList<>(16);
			Map<String, String> pageDimMemberTreeModelMap = new HashMap<>(16);
			Map<String, Set<Long>> pageDimMembers = new HashMap<>(16);
			Map<String, Long> defaultMemberMap = new HashMap<>(16);
			// Only dimensions from the third page slot on reach the "more" form. Data type and
			// version are listed, but get no member set, because the approval entry fixes them.
			// Entity and period reuse the permitted ids already cached when present.
			for (IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry()) {
				String dimNumber = pageDimensionEntry.getDimension().getNumber();
				Long modelId = getModelId();
				Long viewId = dimemsionViews.get(dimNumber);
				if (!morePageDimNumber.contains(dimNumber)) {
					continue;
				}
				String titleDim = titleDimMap.get(dimNumber);
				if (StringUtils.isNotEmpty(titleDim)) {
					continue;
				}
				pageDimNumbers.add(dimNumber);

				if (dimNumber.equals(SysDimensionEnum.DataType.getNumber()) || dimNumber.equals(SysDimensionEnum.Version.getNumber())) {
					continue;
				}
				pageDimMemberTreeModelMap.put(dimNumber, pageDimensionEntry.getDimension().getMemberModel());
				if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
					String entityStr = this.getPageCache().get(ORG_CACHE);
					if (StringUtils.isNotEmpty(entityStr)) {
						Set<Long> hashSet = SerializationUtils.fromJsonString(entityStr, HashSet.class);
						pageDimMembers.put(dimNumber, hashSet);
						continue;
					}
				}
				if (dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
					String period = this.getPageCache().get(PERIOD_CACHE);
					if (StringUtils.isNotEmpty(period)) {
						Set<Long> hashSet = SerializationUtils.fromJsonString(period, HashSet.class);
						pageDimMembers.put(dimNumber, hashSet);
						continue;
					}
				}
				// Each template member is expanded with its scope through the model cache. The
				// LinkedHashSet keeps template order, so the first expanded id becomes the default
				// member.
				Set<Long> memberIds = new LinkedHashSet<>(16);
				for (IDimensionMember member : pageDimensionEntry.getMembers()) {
					List<Member> tempMember = getModelCacheHelper().getMember(dimNumber, viewId, member.getNumber(), member.getScope());
					for (Member member1 : tempMember) {
						memberIds.add(member1.getId());
					}
				}

				// Users who are not model managers are reduced to members with READ permission. An
				// empty permission result leaves the set unfiltered.
				if (!ModelServiceHelper.isModelManager(getModelId())) {
					Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, getBusinessmodel(), viewId, DimMembPermType.READ, true);
					if (CollectionUtils.isNotEmpty(permMembIds)) {
						memberIds.retainAll(permMembIds);
					}
				}
				pageDimMembers.put(dimNumber, memberIds);
				// A dimension with no members left is reported later. It still gets an entry in
				// pageDimMembers, but no default member.
				if(CollectionUtils.isEmpty(memberIds)){
					noPremDimName.add(pageDimensionEntry.getDimension().getNumber());
				}
				if (memberIds.size() > 0) {
					defaultMemberMap.put(dimNumber, memberIds.iterator().next());
				}
			}
			mobMoreItemEntry.setDefaultMemberMap(defaultMemberMap);
			mobMoreItemEntry.setPageDimMembers(pageDimMembers);
			mobMoreItemEntry.setPageDimMemberTreeModelMap(pageDimMemberTreeModelMap);
			mobMoreItemEntry.setPageDimNumbers(pageDimNumbers);
			//3.加载数据集ID及组织、期间、版本、数据类型
			mobMoreItemEntry.setDataSetId(getDatasetId());
			mobMoreItemEntry.setOrgId(getApproveOrgId());
			mobMoreItemEntry.setOrgViewId(getOrgViewId());
			mobMoreItemEntry.setPeriodId(getPeriodId());
			mobMoreItemEntry.setVersionId(getVersioinId());
			mobMoreItemEntry.setDataTypeId(getDataTypeId());
			mobMoreItemEntry.setDimemsionViews(dimemsionViews);
			getPageCache().put(MORE_CAHCE, SerializationUtils.toJsonString(mobMoreItemEntry));
			// Any dimension without usable members leads to one notification that lists all of
			// them. It also hides the attachment and page areas.
			if(CollectionUtils.isNotEmpty(noPremDimName)){
				this.getView().showErrorNotification(ResManager.loadResFormat("当前用户无维度编码%1的权限，请配置权限。","MobReportDetailPlugin_2","epm-eb-formplugin",String.join(",",noPremDimName)));
				this.getView().setVisible(false,new String[]{"attachmentfp","pagepanel","attachmentpanelap"});

			}
		}
	}

	// 将其他维度填入页面
	private void otherDimInPage(Map<String, Set<Long>> titleDimMember, IPageDimensionEntry entry, String key, String dimNumber) {
		Set<Long> memberIds = new LinkedHashSet<>(16);
		// Keys disabled by an earlier slot are read back first, so the two title slots add to one
		// list instead of overwriting it.
		String enableKeysInfo = getPageCache().get(ENABLE_KEYS);
		List<String> enableKeys = new ArrayList<>(16);
		if (StringUtils.isNotEmpty(enableKeysInfo)) {
			enableKeys = SerializationUtils.fromJsonString(enableKeysInfo, List.class);
		}
		ITemplateModel templateModel = getTemplateModel();
		Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();

		for (IDimensionMember member : entry.getMembers()) {
			Boolean passCheckPerm = DimMembPermUtil.isPassCheckPerm(dimNumber, getModelId());
			Long viewId = dimemsionViews.get(dimNumber);
			if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
				if (passCheckPerm) {
					getModel().setValue(key, getDataTypeId());
				} else {
					IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(), getModelId(), getBusinessmodel(), dimNumber);
					Member member1 = getModelCacheHelper().getMember(dimNumber, viewId, getDataTypeId());
					// When permission is checked and the pinned member is flagged as
					// no-permission, the picker stays unset. The key is still disabled and the id
					// still becomes the picker's only member.
					if (member1 != null && build.isNoperm(dimNumber, member1.getNumber(), viewId)) {
						this.noPremDimName.add(dimNumber);
					} else {
						getModel().setValue(key, getDataTypeId());
					}
				}
				enableKeys.add(key);
				this.getView().setEnable(false, new String[]{key});
				memberIds.add(getDataTypeId());
			} else if (dimNumber.equals(SysDimensionEnum.Version.getNumber())) {
				if (passCheckPerm) {
					getModel().setValue(key, getVersioinId());
				} else {
					IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(), getModelId(), getBusinessmodel(), dimNumber);
					Member member1 = getModelCacheHelper().getMember(dimNumber, viewId, getVersioinId());
					if (member1 != null && build.isNoperm(dimNumber, member1.getNumber(), viewId)) {
						this.noPremDimName.add(dimNumber);
					} else {
						getModel().setValue(key, getVersioinId());
					}
				}
				enableKeys.add(key);
				this.getView().setEnable(false, new String[]{key});
				memberIds.add(getVersioinId());
			} else {
				List<Member> tempMember = getModelCacheHelper().getMember(dimNumber, viewId, member.getNumber(), member.getScope());
				if (passCheckPerm || dimNumber.equals(SysDimensionEnum.Currency.getNumber()) || dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber()) || dimNumber.equals(SysDimensionEnum.Period.getNumber())) {
					for (Member member1 : tempMember) {
						memberIds.add(member1.getId());
					}
					getModel().setValue(key,memberIds.iterator().next());
				} else {
					IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(), getModelId(), getBusinessmodel(), dimNumber);
					for (Member member1 : tempMember) {
						if (!build.isNoperm(dimNumber, member1.getNumber(), viewId)) {
							memberIds.add(member1.getId());
						}
					}
				}
				if (CollectionUtils.isNotEmpty(memberIds)) {
					getModel().setValue(key,memberIds.iterator().next());
				} else {
					this.getView().setEnable(false, new String[]{key});
					this.noPremDimName.add(dimNumber);
				}
			}
			if(enableKeys.size() > 0){
				getPageCache().put(ENABLE_KEYS,SerializationUtils.toJsonString(enableKeys));
			}
			// The allowed ids are stored under the picker key; beforeF7Select limits the tree to
			// exactly this set.
			titleDimMember.put(key, memberIds);
		}
	}

	/**
	 * 获取当前页面视图中【主体+期间】
	 *
	 * @param templateModel
	 */
	private void entityOrPeriodInPageView(ITemplateModel templateModel, Map<String, String> titleMap, Map<String, Set<Long>> titleDimMember) {
		for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
			String key = titleMap.get(entry.getDimension().getNumber());
			String dimNumber = entry.getDimension().getNumber();

			if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
				Member member1 = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), getApproveOrgId());
				List<Member> member2 = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), member1.getNumber(), RangeEnum.ALL.getIndex());
				Set<Long> taskOrSchemeOrgMembers = member2.stream().map(x -> {
					return x.getId();
				}).collect(Collectors.toSet());
				if (CollectionUtils.isNotEmpty(taskOrSchemeOrgMembers)) {
					Set<Long> hasPremMembers = new HashSet<>(taskOrSchemeOrgMembers.size());
					IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(), getModelId(), getBusinessmodel(), SysDimensionEnum.Entity.getNumber());
					if (!ModelServiceHelper.isModelManager(getModelId())) {
						for (Long taskOrSchemeOrgMember : taskOrSchemeOrgMembers) {
							Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), taskOrSchemeOrgMember);
							Dimension dimension = getModelCacheHelper().getDimension(entry.getDimension().getNumber());
							if (member != null && dimension != null && !build.isNoperm(dimension.getId(), member.getNumber(), getOrgViewId())) {
								hasPremMembers.add(taskOrSchemeOrgMember);
							}
						}
					} else {
						hasPremMembers = taskOrSchemeOrgMembers;
					}
					if (hasPremMembers.size() > 0) {
						getPageCache().put(ORG_CACHE, SerializationUtils.toJsonString(hasPremMembers));
						if (StringUtils.isNotEmpty(key)) {
							titleDimMember.put(key, hasPremMembers);
							// Example: approval org 1001 with permitted ids {1002, 1003}. The
							// picker gets whichever id the HashSet returns first, and DEFAULT_ORG
							// stores it, so getApproveOrgId returns that id instead of the custom
							// parameter from then on.
							if (hasPremMembers.contains(getApproveOrgId())) {
								getModel().setValue(key,getApproveOrgId());
							} else {
								Long next = hasPremMembers.iterator().next();
								getModel().setValue(key,next);
								getPageCache().put(DEFAULT_ORG, next + "");
							}
							this.getView().setEnable(true,new String[]{key});
						}else{
							// Without a title slot, the default org is still replaced when the
							// approval org is not permitted, so queries and exports use a
							// permitted entity.
							if (!hasPremMembers.contains(getApproveOrgId())) {
								Long next = hasPremMembers.iterator().next();
								getPageCache().put(DEFAULT_ORG, next + "");
							}
						}
					} else {
						this.noPremDimName.add(SysDimensionEnum.Entity.getNumber());
					}
				}
			}

			if (StringUtils.isNotEmpty(key) && dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
				Set<Long> budgetPeriodSet = new HashSet<>(16);
				for (IDimensionMember member : entry.getMembers()) {
					List<Member> tempMember = getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, member.getNumber(), member.getScope());
					budgetPeriodSet.addAll(tempMember.stream().map(x -> {
                        return x.getId();
                    }).collect(Collectors.toSet()));
					// Adding the approval period guarantees that the value set on the picker below
					// is one of the members the F7 tree offers.
					budgetPeriodSet.add(getPeriodId());
				}

				if (budgetPeriodSet.size() > 0) {
					getPageCache().put(PERIOD_CACHE, SerializationUtils.toJsonString(budgetPeriodSet));
					if (StringUtils.isNotEmpty(key)) {
						titleDimMember.put(key, budgetPeriodSet);
						getModel().setValue(key,getPeriodId());
						this.getView().setEnable(true,new String[]{key});
					}
				}
			}
		}
	}

	/**
	 * 获任务或方案的视图
	 *
	 * @return
	 */
	private Long getTaskOrSchemeViewId() {
		if (ProcessTypeEnum.REPORT.getNumber().equals(getRptProcessType())) {
			DynamicObject orgview = BusinessDataServiceHelper.loadSingle(getSourceId(), "eb_rptscheme", "orgview.id");
			if (orgview != null) {
				return orgview.getLong("orgview.id");
			}
		} else {
			String sqlStr = "select ted.forgview from  t_eb_tasklist  ted where ted.fid  = ? ";
			DataSet dataSet = DB.queryDataSet("approveorg", DBRoute.of("epm"), sqlStr, new Object[]{getSourceId()});
			List<Long> id = new ArrayList<>(16);
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				id.add(next.getLong("forgview"));
			}
			if (CollectionUtils.isNotEmpty(id)) {
				return id.get(0);
			}
		}
		return 0L;
	}


	/**
	 * 获取当前页签中额外选择的维度（组织，期间，版本，账户等）
	 *
	 * @return
	 */
	private Map<String, String> getCurrentPageDimMembers() {
		Map<String, String> members = new HashMap<>(16);
		String pageSelectStr = this.getPageCache().get(PAGE_SELECT);
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

		if (StringUtils.isEmpty(pageSelectStr)) {
			String pageMemberStr = this.getPageCache().get(MORE_CAHCE);
			MobMoreItemEntry mobMoreItemEntry = new MobMoreItemEntry();
			if (StringUtils.isNotEmpty(pageMemberStr)) {
				mobMoreItemEntry = SerializationUtils.fromJsonString(pageMemberStr, MobMoreItemEntry.class);
			} else {
				mobMoreItemEntry = null;
			}
			for (IPageDimensionEntry pageDimensionEntry : getTemplateModel().getPagemembentry()) {
				if (!members.containsKey(pageDimensionEntry.getDimension().getNumber()) && pageDimensionEntry.getMembers().size() > 0) {
					if (SysDimensionEnum.DataType.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
						Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), null, getDataTypeId());
						members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
					} else if (SysDimensionEnum.Version.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
						Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), null, getVersioinId());
						members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
					} else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
						Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), null, getPeriodId());
						members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
					} else {
						// When the default map holds entries but none for this dimension, the
						// dimension gets no entry here.
						if (mobMoreItemEntry != null && mobMoreItemEntry.getDefaultMemberMap().size() > 0) {
							Long memberId = mobMoreItemEntry.getDefaultMemberMap().get(pageDimensionEntry.getDimension().getNumber());
							if (memberId != null && memberId != 0L) {
								Long viewId = getTemplateModel().getDimemsionViews().get(pageDimensionEntry.getDimension().getNumber());
								Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), viewId, memberId);
								if (member != null) {
									members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
								}
							}
						} else {
							members.put(pageDimensionEntry.getDimension().getNumber(), pageDimensionEntry.getMembers().get(0).getNumber());
						}
					}
				} else if (!members.containsKey(pageDimensionEntry.getDimension().getNumber()) && pageDimensionEntry.getMembers().size() == 0 && SysDimensionEnum.Entity.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
					Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), getOrgViewId(), getApproveOrgId());
					members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
				}
			}
		} else {
			MobMoreSelectEntry mobMoreSelectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
			Map<String, String> dimMemberMap = mobMoreSelectEntry.getDimMemberMap();
			for (Map.Entry<String, String> stringStringEntry : dimMemberMap.entrySet()) {
				members.put(stringStringEntry.getKey(), stringStringEntry.getValue());
			}
		}

		String titleMapStr = getPageCache().get(TITLE_DIM_MAP);
		if (StringUtils.isNotEmpty(titleMapStr)) {
			HashMap<String, String> titleMap = SerializationUtils.fromJsonString(titleMapStr,HashMap.class);
			for (Map.Entry<String, String> entry : titleMap.entrySet()) {
				// Picker fields hold base-data objects, so the member number is read from their
				// "number" property. An empty picker leaves the earlier value in place.
				DynamicObject orgDyn = (DynamicObject)getModel().getValue(entry.getValue());
				if (orgDyn != null) {
					members.put(entry.getKey(), orgDyn.getString("number"));
				}
			}
		}
		return members;
	}

	/**
	 * The dataset's dimension order is loaded once per instance and gives every MembersKey the
	 * same slot layout.
	 */
	private String[] dimensionNums = null;
	private String[] getDimensionNums() {
		if (dimensionNums == null) {
			dimensionNums = this.getModelCacheHelper().getDimensionNums(this.getDatasetId());
		}
		return dimensionNums;
	}

	/**
	 * Builds the lookup key for one cell. The array has one slot per dataset dimension plus one
	 * more; slot 0 is left empty and slot i+1 holds the member of dimension i. Later maps override
	 * earlier ones, and a dimension found in no map gets its short number plus "None". Example:
	 * dimensions [Entity, Account], maps {Entity:E01} then {Account:A1}, give [null, E01, A1].
	 * Both the query results and the cell lookups go through this method, so their keys match.
	 */
	private MembersKey getMembersKeyFromMap(Map<String, String>... maps) {

		if (maps != null) {
			this.dimensionNums = getDimensionNums();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

			int memsKeysSize = dimensionNums.length + 1;
			String[] memsKey = new String[memsKeysSize];
			for (int i = 0; i < dimensionNums.length; i++) {
				String memNumber;
				boolean isOldDim = false;
				for (Map<String, String> map : maps) {
					if ((memNumber = map.get(dimensionNums[i])) != null) {
						memsKey[i + 1] = memNumber;
						isOldDim = true;
					}
				}
				if(!isOldDim) {
					Dimension dimension = modelCacheHelper.getDimension(dimensionNums[i]);
					memsKey[i + 1] = dimension.getShortNumber() + "None";
				}
			}
			return new MembersKey(memsKey);
		}
		return null;
	}

	/**
	 * Keys every returned cell by its member map. Cells that produce equal keys keep the value of
	 * the last one, and a null list gives null.
	 */
	private Map<MembersKey, Object> toMembersKey(List<BGCell> bgCells) {
		if (bgCells != null) {
			Map<MembersKey, Object> map = new HashMap<>(bgCells.size());
			bgCells.forEach(bgCell -> {
				map.put(this.getMembersKeyFromMap(bgCell.getMemberMap()), bgCell.getValue());
			});
			return map;
		}
		return null;
	}

	/**
	 * Collects the members used for this view, memoized on the instance. Budget period, version,
	 * data type and entity viewpoints take the approval entry ids when these are non-zero, and the
	 * template member otherwise. Page-dimension members from getCurrentPageDimMembers are written
	 * last, so they override any viewpoint entry for the same dimension.
	 */
	private Map<String, String> pageViewDimMembers = null;
	private Map<String, String> getPageViewDimMembers() {
		if (pageViewDimMembers == null) {
			ITemplateModel templateModel = getTemplateModel();
			pageViewDimMembers = new HashMap<>(16);
			IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
			for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
				String number = entry.getDimension().getNumber();
				if (number.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
					if (getPeriodId() != 0L) {
						String number1 = orCreate.getMember(number, null, getPeriodId()).getNumber();
						pageViewDimMembers.put(number, number1);
					} else {
						pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
					}

				}
				if (number.equals(SysDimensionEnum.Version.getNumber())) {
					if (getVersioinId() != 0L) {
						String number1 = orCreate.getMember(number, null, getVersioinId()).getNumber();
						pageViewDimMembers.put(number, number1);
					} else {
						pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
					}
				}

				if (number.equals(SysDimensionEnum.DataType.getNumber())) {
					if (getDataTypeId() != 0L) {
						String number1 = orCreate.getMember(number, null, getDataTypeId()).getNumber();
						pageViewDimMembers.put(number, number1);
					} else {
						pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
					}
				}

				if (number.equals(SysDimensionEnum.Entity.getNumber())) {
					if (getApproveOrgId() != 0L) {
						String number1 = orCreate.getMember(number, getOrgViewId(), getApproveOrgId()).getNumber();
						pageViewDimMembers.put(number, number1);
					} else {
						pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
					}
				}
				// Other viewpoint dimensions take the template member; the four special ones keep
				// the member set above.
				pageViewDimMembers.putIfAbsent(entry.getDimension().getNumber(), entry.getMember().getNumber());
			}
			for (Map.Entry<String, String> entry : getCurrentPageDimMembers().entrySet()) {
				pageViewDimMembers.put(entry.getKey(), entry.getValue());
			}
		}
		return pageViewDimMembers;
	}


	/**
	 * Queries OLAP values for the current selection. Each page or viewpoint dimension contributes
	 * a one-member set. The configuration's row and column members then replace the set for their
	 * dimension, and checkAllDimensions fills the remaining dimensions with their none member. The
	 * result is stored with setOlapDatas so the table handler can read it in a later request.
	 */
	private void loadReportData() {

		MobReportDisplayConfig mobReportDisplayConfig = getMobReportDisplayConfig();
		// Without a display configuration, or without its member grid, nothing can be shown, so
		// the table is hidden.
		if (mobReportDisplayConfig == null || (mobReportDisplayConfig != null && mobReportDisplayConfig.getMembers() == null)) {
			this.getView().setVisible(false, new String[]{"mobtableap"});

			return;
		}
		// Rows and columns are both required; either list being empty stops the load with a
		// business error.
		if (CollectionUtils.isEmpty(mobReportDisplayConfig.getColNames()) || CollectionUtils.isEmpty(mobReportDisplayConfig.getRowNames())) {
			log.info("loadReportData colNames:{} ,rowNames:{}", mobReportDisplayConfig.getColNames().size(), mobReportDisplayConfig.getColNames().size());
			throw new KDBizException(ResManager.loadKDString("移动设置错误：行或列未设置值", "MobReportDetailPlugin_1", "epm-eb-formplugin"));
		}

		Map<String, Set<String>> allDimMembers = new HashMap<>(16);
		Map<String, String> pageViewDimMems = getPageViewDimMembers();
		pageViewDimMems.forEach((k, v) -> {
			Set<String> set = allDimMembers.put(k, Collections.singleton(v));
		});

		// A dimension used both on the page and in rows or columns is queried with the full row or
		// column member set.
		mobReportDisplayConfig.retrieveQuoteMembers().forEach((k, v) -> {
			Set<String> set = allDimMembers.put(k, new HashSet<>(v));
		});

		checkAllDimensions(allDimMembers);

		String pageMemberCache = this.getPageCache().get(PAGEMEMBER_CHACHE);
		// A changed selection drops the cached preview, so the next download rebuilds the file for
		// the new members; the new selection is stored as well.
		if(pageMemberCache != null && !pageMemberCache.equals(SerializationUtils.toJsonString(allDimMembers))){
			this.getPageCache().remove(PREVIEWMAP);
			this.getPageCache().put(PAGEMEMBER_CHACHE,SerializationUtils.toJsonString(allDimMembers));
		} else {
			this.getPageCache().put(PAGEMEMBER_CHACHE,SerializationUtils.toJsonString(allDimMembers));
		}
		Map<String, Long> dimensionView = getTemplateModel().getDimensionView();
		// The entity dimension is queried in the task or scheme org view, which the entity member
		// ids were resolved against, instead of the template's view.
		if (dimensionView.containsKey(SysDimensionEnum.Entity.getNumber())) {
			dimensionView.put(SysDimensionEnum.Entity.getNumber(), getOrgViewId());
		}
		QueryRequest request = new QueryRequest(getModelId(), getDatasetId(), dimensionView, allDimMembers, new ArrayList<>(allDimMembers.keySet()));

		Options options = request.getOptions();
		// Creates options when the request has none, so the mobile-approval flag is always set.
		if(options == null){
			options = new Options();
			request.setOptions(options);
		}
		options.setMobApprove(true);
		/************ querying data **********/
		setOlapDatas(toMembersKey(OlapReportService.getInstance().reportQuery(this.getTemplateId(), Collections.singletonList(request))));
		if (StringUtils.isNotEmpty(this.getPageCache().get(FIRST_LOAD))) {
			this.getPageCache().remove(FIRST_LOAD);
		} else {
			refreshMobTable();
		}

	}

	/**
	 * 将所有的维度都填上去
	 * @param allDimMembers
 	 */
	private void checkAllDimensions( Map<String, Set<String>> allDimMembers){
		this.dimensionNums = getDimensionNums();
		if (dimensionNums != null && allDimMembers != null && dimensionNums.length > allDimMembers.size()) {
			for (String dimNumber : dimensionNums) {
				if(!allDimMembers.containsKey(dimNumber)){
					allDimMembers.put(dimNumber, Collections.singleton(getModelCacheHelper().getDimension(dimNumber).getNoneNumber()));
				}
			}
		}
	}

	private boolean isVarTemplate() {
		return "1".equals(this.getTemplateBaseInfo().getVarBase());
	}

	private Map<String, Map<String, String>> varValues = null;
	/**
	 * Returns the variable values of a variable template, cached in the page under "varValues".
	 * Report processes resolve them from the scheme assignment, and tasks from the task list and
	 * template. A template without variables and without a cached entry returns null.
	 */
	private Map<String, Map<String, String>> getVarValues() {
		if (varValues == null) {
			String varValuesStr = this.getPageCache().get("varValues");
			if (StringUtils.isNotEmpty(varValuesStr)) {
				varValues = SerializationUtils.fromJsonString(varValuesStr, Map.class);
			} else if (isVarTemplate()) {
				varValues = ProcessTypeEnum.REPORT.getNumber().equals(this.getRptProcessType()) ?
						ReportVarUtil.getVarValues(this.getRptProcessType(), this.getModelId(), this.getSchemeAssignId(), "1") :
						ReportVarUtil.getVarValueByTaskList(this.getModelId(), this.getSourceId(), this.getTemplateId());
				getPageCache().put("varValues", varValues == null ? null : SerializationUtils.toJsonString(varValues));
			}

		}
		return varValues;
	}

	private Map<MembersKey, Object> olapDatas = null;
	/**
	 * Query results are kept in the page cache as Base64 of the serialized map, so the handler can
	 * rebuild values in a later request without querying again.
	 */
	private Map<MembersKey, Object> getOlapDatas() {
		if (olapDatas == null) {
			String olapDatasStr = this.getPageCache().get("olapDatas");
			if (StringUtils.isNotEmpty(olapDatasStr)) {
				this.olapDatas = (Map<MembersKey, Object>) SerializationUtils.deSerializeFromBase64(olapDatasStr);
			}
		}
		return olapDatas;
	}

	private void setOlapDatas(Map<MembersKey, Object> datas) {
		this.olapDatas = datas;
		this.getPageCache().put("olapDatas", datas == null ? null : SerializationUtils.serializeToBase64(datas));
	}

	/**
	 * Asks the view to redraw the table control so it picks up the newly stored values.
	 */
	private void refreshMobTable() {
		this.getView().updateView("mobtableap");
	}


	MobReportDisplayConfig mobReportDisplayConfig = null;

	/**
	 * Loads the mobile display configuration of the template and caches its JSON in the page. The
	 * stored field is Base64 of GZIP-compressed JSON. The configuration counts as missing when its
	 * member grid is empty or holds only null arrays. Variable templates have their variables
	 * resolved before caching. When no record exists nothing is cached, so each call queries
	 * again.
	 */
	private MobReportDisplayConfig getMobReportDisplayConfig() {
		if (mobReportDisplayConfig == null) {
			String mobReportDisplayConfigStr_cached = this.getPageCache().get("mobReportDisplayConfig");
			String mobReportDisplayConfigStr = null;
			if (StringUtils.isNotEmpty(mobReportDisplayConfigStr_cached)) {
				mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr_cached, MobReportDisplayConfig.class);
			} else {
				DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig", new QFilter("template", "=", getTemplateId()).toArray());
				if (dyna != null && StringUtils.isNotEmpty(dyna.getString("mobconfig"))) {
					mobReportDisplayConfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dyna.getString("mobconfig"))));
					mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
					//判断是否为空
					boolean isAllEmpty = true;
					if (CollectionUtils.isEmpty(mobReportDisplayConfig.getMembers())) {
						mobReportDisplayConfig = null;
						return null;
					}
					for (List<String[]> member : mobReportDisplayConfig.getMembers()) {
						for (String[] strings : member) {
							if(strings != null){
								isAllEmpty = false;
								break;
							}
						}
					}
					if(isAllEmpty){
						mobReportDisplayConfig.setMembers(null);
						mobReportDisplayConfig = null;
						return null;
					}
					if (isVarTemplate()) {
						MobReportHelper.resolveVar(getModelId(), mobReportDisplayConfig, getVarValues());
					}
					getPageCache().put("mobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
				}
			}
		}
		return mobReportDisplayConfig;
	}

	private String dataUnit = null;

	/**
	 * A unit chosen in the "more" form wins when DataUnitEnum knows its name; otherwise the
	 * template's data unit applies. The result is the unit index as a string, such as "0" for no
	 * scaling.
	 */
	private String getDataUnit() {
		String pageSelectStr = this.getPageCache().get(PAGE_SELECT);
		if (StringUtils.isNotEmpty(pageSelectStr)) {
			MobMoreSelectEntry selectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
			String indexByNumber = DataUnitEnum.getIndexByNumber(selectEntry.getUnitName());
			if (StringUtils.isNotEmpty(indexByNumber)) {
				dataUnit = indexByNumber;
			} else {
				dataUnit = this.getTemplateBaseInfo().getDataunit();
			}
		} else {
			dataUnit = this.getTemplateBaseInfo().getDataunit();
		}
		return dataUnit;
	}

	/**
	 * Replaces the standard F7 for every picker starting with "ebf7_". It finds the dimension from
	 * the key prefix, or from the page cache for custom pickers, and opens the
	 * "mob_report_singlef7" tree list limited to the ids stored for that key. The callback's
	 * action id is the picker key, so closedCallBack knows which field to set.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (key.startsWith("ebf7_")) {
			e.setCancel(true);
			String dimNumber = null;
			for (Map.Entry<String, String> entry : EBF7_KEY_MAP.entrySet()) {
				if (key.startsWith(entry.getValue())) {
					dimNumber = entry.getKey();
					break;
				}
			}
			if (StringUtils.isEmpty(dimNumber)) {
				return;
			}
			if("customize".equals(dimNumber)){
				dimNumber = getPageCache().get(key);
			}
			String idSetStr = getPageCache().get(TITLE_DIMMEMBERS);
			if (StringUtils.isNotEmpty(idSetStr) && StringUtils.isNotEmpty(dimNumber)) {
				// Sets read back from JSON may arrive as lists, so both forms are accepted. A key
				// without stored ids gives an empty set.
				HashMap<String, HashSet<Long>> idSet = (HashMap) SerializationUtils.fromJsonString(idSetStr, Map.class);
				Object longs = idSet.get(key);
				HashSet<Long> result = new HashSet<>(16);
				if (longs instanceof HashSet) {
					result = (HashSet<Long>) longs;
				} else if (longs instanceof ArrayList) {
					result = new HashSet<>((ArrayList<Long>) longs);
				}

				String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
				BillParam billParam = ParameterHelper.getBillParam(memberTreemodelByNumber);
				FormShowParameter customMobileTreeListF7ShowForm = ShowFormHelper.createCustomMobileTreeListF7ShowForm(memberTreemodelByNumber, (ListShowParameter) e.getFormShowParameter(), billParam.getMobileListF7Config().getPrimaryField(), billParam.getMobileListF7Config().getPageRow());

				// The mobile list parameters are serialized with the entity types they contain
				// registered. A failure is only logged, and the form still opens without this
				// parameter.
				try {
					MobileListParam mobileListParam = new MobileListParam();
					mobileListParam.setListShowParameter((ListShowParameter) e.getFormShowParameter());
					List<IDataEntityType> dataEntityTypes = new ArrayList<>();
					dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
					dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
					dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
					dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
					DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
					customMobileTreeListF7ShowForm.setCustomParam("mobileListParam", dcJsonSerializer.serializeToString(mobileListParam, null));
				} catch (Exception exception) {
					log.error("构建mobileListParam 报错：{}", exception);
				}
				customMobileTreeListF7ShowForm.setFormId("mob_report_singlef7");

				customMobileTreeListF7ShowForm.setCustomParam("showFrequent", false);
				IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
				// Entity trees use the task or scheme org view; other dimensions use the
				// template's view for that dimension.
				Long viewId = 0L;
				if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
					viewId = getOrgViewId();
				} else {
					Map<String, Long> dimemsionViews = getTemplateModel().getDimemsionViews();
					viewId = dimemsionViews.get(dimNumber);
				}
				customMobileTreeListF7ShowForm.setCustomParam("tree", MobReportHelper.buildAllTree(orCreate, result, dimNumber, viewId));
				CloseCallBack closeCallBack = new CloseCallBack(this, key);
				customMobileTreeListF7ShowForm.setCloseCallBack(closeCallBack);
				e.setFormShowParameter(customMobileTreeListF7ShowForm);
				this.getView().showForm(customMobileTreeListF7ShowForm);
			}
		}
	}

	private ITemplateModel templateModel = null;

	/**
	 * Returns the parsed template, memoized on the instance and kept as raw JSON in the page
	 * cache. On a cache miss it reads the template record, which also builds and caches the base
	 * info. The cached JSON still holds the variable members, so each parse of a variable template
	 * replaces viewpoint and page member numbers with the real members again.
	 */
	public ITemplateModel getTemplateModel() {
		if (this.templateModel != null) {
			return this.templateModel;
		}
		String template = this.getPageCache().get(TEMPLATE_MODEL);
		if (StringUtils.isEmpty(template)) {
			String selectFields = "id,name,number,templatetype,dataunit,dataset,data,varbaseforeb";
			DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", this.getTemplateId()).toArray());
			if (dyna != null) {
				template = dyna.getString("data");

				this.templateBaseInfo = new BgTemplate();
				this.templateBaseInfo.setModelID(this.getModelId());
				this.templateBaseInfo.setDatasetID(this.getDatasetId());
				this.templateBaseInfo.setNumber(dyna.getString("number"));
				this.templateBaseInfo.setName(dyna.getString("name"));
				this.templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
				this.templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
				this.templateBaseInfo.setDataunit(dyna.getString("dataunit"));

				getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(this.templateBaseInfo));
			}
		}
		if (StringUtils.isNotEmpty(template)) {
			this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
			getPageCache().put(TEMPLATE_MODEL, template);
		}
		if (this.templateModel != null && isVarTemplate()) {
			this.varValues = getVarValues();
			if (varValues != null && varValues.size() > 0) {
				for (IViewPointDimensionEntry entry : this.templateModel.getViewpointmembentry()) {
					String dimNumber = entry.getDimension().getNumber();
					if (varValues.containsKey(dimNumber) && entry.getMember() != null) {
						entry.getMember().setNumber(ReportVarUtil.getRealDimByVar(getModelId(), entry.getMember().getNumber(), dimNumber, varValues));
					}
				}
				for (IPageDimensionEntry entry : this.templateModel.getPagemembentry()) {
					String dimNumber = entry.getDimension().getNumber();
					if (varValues.containsKey(dimNumber) && entry.getMembers() != null) {
						for (IDimensionMember member : entry.getMembers()) {
							member.setNumber(ReportVarUtil.getRealDimByVar(getModelId(), member.getNumber(), dimNumber, varValues));
						}
					}
				}
			}
		}

		return this.templateModel;
	}

	private BgTemplate templateBaseInfo = null;

	/**
	 * Base info comes from the page cache as a byte-serialized BgTemplate, or is rebuilt from the
	 * template record with the same fields getTemplateModel sets.
	 */
	private BgTemplate getTemplateBaseInfo() {
		if (this.templateBaseInfo == null) {
			String templateinfo = this.getPageCache().get(BGTEMPLATE_INFO);
			if (StringUtils.isNotEmpty(templateinfo)) {
				this.templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
			} else {
				String selectFields = "id,name,number,templatetype,dataunit,varbaseforeb";
				DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", this.getTemplateId()).toArray());
				if (dyna != null) {
					this.templateBaseInfo = new BgTemplate();
					this.templateBaseInfo.setModelID(this.getModelId());
					this.templateBaseInfo.setDatasetID(this.getDatasetId());
					this.templateBaseInfo.setNumber(dyna.getString("number"));
					this.templateBaseInfo.setName(dyna.getString("name"));
					this.templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
					this.templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
					this.templateBaseInfo.setDataunit(dyna.getString("dataunit"));

					getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(this.templateBaseInfo));
				}
			}
		}
		return this.templateBaseInfo;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getActionId().equals("moreCloseCallBack")) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				MobMoreSelectEntry mobMoreSelectEntry = (MobMoreSelectEntry) returnData;
				getPageCache().put(PAGE_SELECT, SerializationUtils.toJsonString(mobMoreSelectEntry));
				loadReportData();
				bindAttachment();
			}
		} else if (closedCallBackEvent.getActionId().startsWith("ebf7_")) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
				if (CollectionUtils.isNotEmpty(result)) {
					getModel().setValue(closedCallBackEvent.getActionId(), result.get(0).getPrimaryKeyValue());
					loadReportData();
					bindAttachment();
				}
			}
		}
	}

	private Long getModelId() {
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}

	private Long getBusinessmodel() {
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("businessmodel"));
	}

	/**
	 * An entity chosen by entityOrPeriodInPageView, stored as DEFAULT_ORG, takes precedence over
	 * the approval org passed in.
	 */
	private Long getApproveOrgId() {
		String defaultOrgIdStr = getPageCache().get(DEFAULT_ORG);
		if (StringUtils.isNotEmpty(defaultOrgIdStr)) {
			return IDUtils.toLong(defaultOrgIdStr);
		}
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("approveOrgId"));
	}

	private Long getPeriodId() {
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("period"));
	}

	private Long getOrgViewId() {
		Long taskOrSchemeViewId = this.getTaskOrSchemeViewId();
		return taskOrSchemeViewId;
	}

	/**
	 * The parameter must be present. Only the REPORT index maps to REPORT; every other value is
	 * treated as TASK.
	 */
	private String getRptProcessType() {
		String rptProcessType = (String) getView().getFormShowParameter().getCustomParam("rptProcessType");
		if (rptProcessType.equals(ProcessTypeEnum.REPORT.getIndex() + "")) {
			return ProcessTypeEnum.REPORT.getNumber();
		}
		return ProcessTypeEnum.TASK.getNumber();
	}

	private Long getDatasetId() {
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dataset"));
	}
	private Long getDataTypeId(){return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("datatype"));}

	private Long getVersioinId(){return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("version"));}
	/**
	 * Resolves the template from the approval bill entry given by "pkid", returning 0 when no row
	 * matches. The query runs on every call.
	 */
	private Long getTemplateId() {

		Long pkid = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("pkid"));
		String sql = "select ftempid from t_eb_approvebillentry where fentryid = ?";
		DataSet dataSet = DB.queryDataSet("tempid", DBRoute.of("epm"), sql, new Object[]{pkid});
		Long ftempid = 0L;
		if (dataSet.hasNext()) {
			Row next = dataSet.next();
			ftempid = next.getLong("ftempid");
		}
		return ftempid;
	}

	private Long getSourceId() {
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("sourceid"));

	}

	/**
	 * Finds the scheme assignment for the model, period, scheme, data type and version, taking the
	 * first hit, or 0 when none exists.
	 */
	private Long getSchemeAssignId() {
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and(new QFilter("year", "=", getPeriodId()));
		qFilter.and(new QFilter("scheme", "=", getSourceId()));
		qFilter.and(new QFilter("datatype", "=", getDataTypeId()));
		qFilter.and(new QFilter("version", "=", getVersioinId()));
		DynamicObjectCollection ids = QueryServiceHelper.query("eb_schemeassign", "id", new QFilter[]{qFilter});
		if (CollectionUtils.isNotEmpty(ids)) {
			return IDUtils.toLong(ids.get(0).getLong("id"));
		}
		return 0L;

	}

	IModelCacheHelper modelCacheHelper = null;

	private IModelCacheHelper getModelCacheHelper() {
		if (this.modelCacheHelper == null) {
			this.modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		}
		return this.modelCacheHelper;
	}

	/**
	 * The first column is the localized row-header caption; the configured column names follow in
	 * order.
	 */
	private LinkedList<LocaleString> getTableColumnNames() {
		LinkedList<LocaleString> result = new LinkedList();
		List<String> colNames = getSelectedColNames();
		result.add(ResManager.getLocaleString("主要指标", "MobReportDetailPlugin_0", "epm-eb-formplugin"));
		String colName;
		for (int i = 1; i <= colNames.size(); ++i) {
			colName = colNames.get(i - 1);
			result.add(new LocaleString(colName));
		}

		return result;
	}

	private List<String> getSelectedColNames() {
		List<String> colNames = new ArrayList<>(2);
		MobReportDisplayConfig mobReportDisplayConfig = getMobReportDisplayConfig();
		if (mobReportDisplayConfig != null && mobReportDisplayConfig.getColNames() != null) {
			return mobReportDisplayConfig.getColNames();
		} else {
			return colNames;
		}
	}

	/**
	 * Rebuilds the table columns. Each field key is the caption with dots replaced by underscores
	 * plus the column index: caption "Q1.Plan" at index 2 becomes "Q1_Plan2". The first column is
	 * marked fixed only when MobTable declares a "freezeList" field, which is checked by
	 * reflection.
	 */
	public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
		List<MobTableColumn> tableColumns = event.getMobTableColumns();
		LinkedList<LocaleString> columnNames = this.getTableColumnNames();
		List<MobTableColumn> tableColumns2 = new LinkedList<>();
		Control mobtableap = this.getView().getControl("mobtableap");
		boolean canFixedCol = false;
		if (mobtableap != null) {
			Field[] declaredFields = MobTable.class.getDeclaredFields();
			for (Field declaredField : declaredFields) {
				if (declaredField.getName().equals("freezeList")) {
					canFixedCol = true;
					break;
				}
			}
		}
		for (int i = 0; i < columnNames.size(); ++i) {
			LocaleString columnName = (LocaleString) columnNames.get(i);
			MobTableColumn mobTableColumn = new MobTableColumn();
			TextField textField = new TextField();
			textField.setMustInput(true);
			mobTableColumn.setFieldKey(columnName.toString().replace(".", "_") + i);
			mobTableColumn.setCustomEditor(textField.createEditor());
			mobTableColumn.setCaption(columnName);
			if (i == 0 && canFixedCol) {
				Map<String, Object> custom = new HashMap<String, Object>(16);
				custom.put("isFixed", true);
				mobTableColumn.setColumnMeta(custom);
			}
			tableColumns2.add(mobTableColumn);
		}
		// The default columns are replaced in place, so the table uses exactly the list built
		// here.
		tableColumns.clear();
		tableColumns.addAll(tableColumns2);
	}

	/**
	 * Holds the value map captured when the table requested its data and turns it into row data.
	 */
	private class MobTableDataHandler extends MobTablePackageDataHandler {

		private Map<MembersKey, Object> olapDatas;

		public MobTableDataHandler(Map<MembersKey, Object> olapDatas) {
			this.olapDatas = olapDatas;
		}

		@Override
		public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
			MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
			mobTableHandleResult.setMobTableRowDataList(this.createMobTableRowDatas(getMobReportDisplayConfig(), args.getMobTableColumns(), this.olapDatas));
			return mobTableHandleResult;
		}

		/**
		 * Builds one row per configured row name. Each column is matched to a configured column by
		 * caption, and the cell's members are combined with the page members into a MembersKey.
		 * The value found is formatted by metric type and unit, then masked as "***" when the
		 * report filter excludes the page or the cell.
		 */
		private List<MobTableRowData> createMobTableRowDatas(MobReportDisplayConfig config, List<MobTableColumn> mobTableColumns, Map<MembersKey, Object> olapDatas) {
			log.info("olapDatas：{}",olapDatas);
			List<MobTableRowData> mobTableRowDataList = new LinkedList<MobTableRowData>();

			if (config == null) {
				return mobTableRowDataList;
			}
			// 获取列名对应序号以及colkey
			List<Integer> sheetColIndexes = new LinkedList<>(); // 对应rowBean中memNumbers的维度成员项列号
			List<String> fieldKeys = new LinkedList<>();		// 列名集合—colKey集合
			List<String> rowNames = config.getRowNames();
			List<String> colNames = config.getColNames();
			String[] dimNumbers = config.getDimensions().toArray(new String[0]);
			List<List<String[]>> memNumbers = config.getMembers();
			// The row-header column matches no configured name and is skipped, so each position in
			// sheetColIndexes lines up with the same position in fieldKeys.
			for (MobTableColumn mobTableColumn : mobTableColumns) {
				for (int i = 0; i < colNames.size(); i++) {
					if (colNames.get(i).equals(mobTableColumn.getCaption().getDefaultItem())) {
						sheetColIndexes.add(i);
						fieldKeys.add(mobTableColumn.getFieldKey());
						break;
					}

				}
			}
			List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(16);
			// Filter ranges are resolved relative to the approval org, and only when that org
			// exists in the org view.
			if (CollectionUtils.isNotEmpty(getReportFilter())) {
				MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(MobReportDetailPlugin.this.getModelId());
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(MobReportDetailPlugin.this.getModelId());
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), getApproveOrgId());
				if (member != null) {
					ReportDimFilterUtils.resolveFilterMember(getReportFilter(), memberPropCache, modelCacheHelper, filterMemberNumberList, getBusinessmodel(), member.getNumber());
				}
			}

			// 缓存Metric number和datatype
			QFilter qFilter = new QFilter("model", "=", getModelId());
			DynamicObject[] metricList = BusinessDataServiceHelper.load(SysDimensionEnum.Metric.getMemberTreemodel(), "number,datatype", qFilter.toArray());
			Map<String, String> metricDatypeMap = new HashMap<>(metricList.length);
			for (DynamicObject dynamicObject : metricList) {
				metricDatypeMap.put(dynamicObject.getString("number"), dynamicObject.getString("datatype"));
			}
			log.info("metricDatypeMap:{}",JSONUtils.toString(metricDatypeMap));

			//获取单位
			String dataunit = getDataUnit();
			// The unit is ten to the data unit's power, so "4" gives 10000. Empty or "0" leaves
			// values unscaled.
			BigDecimal unit = null;
			if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
				unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
			}
			//特殊格式
			List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
			Map<String, String> pageViewDimMembers = getPageViewDimMembers();
			//页面上的取值指标
			Map<String, String> cellMetricTypeMapInPage = getCellMetricTypeMapInPage(pageViewDimMembers, metricDatypeMap);

			// 构建MobTableRowData
			Set<Boolean> hiddenSet = new HashSet<>(16);

			// A filter map counts as visible unless one of its non-empty member sets excludes a
			// page or viewpoint member. The loop stops after the first visible map. The whole
			// table is masked only when at least one map was checked and none was visible.
			for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
				if(stringSetMap == null || stringSetMap.size() == 0){
					continue;
				}
				if(hiddenSet.contains(true)){
					break;
				}
				boolean canVisable = true;
				for (Map.Entry<String, String> entry : pageViewDimMembers.entrySet()) {
					if (stringSetMap.containsKey(entry.getKey())) {
						Set<String> members = stringSetMap.get(entry.getKey());
						if (CollectionUtils.isNotEmpty(members) && !members.contains(entry.getValue())) {
							canVisable = false;
						}
					}
				}
				hiddenSet.add(canVisable);
			}
			if(CollectionUtils.isNotEmpty(hiddenSet) && !hiddenSet.contains(true)) {
				log.info("hidden by page or viewpoint ");
			}
			boolean isNeedHiddenByPageOrHiddenDim = CollectionUtils.isNotEmpty(hiddenSet) && !hiddenSet.contains(true);

			for (int i = 0; i < rowNames.size(); i++) {
				MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(i - 1, mobTableColumns);
				mobTableRowDataList.add(mobTableRowData);
				LocaleString rowHeadTitle = ResManager.getLocaleString("主要指标", "MobReportDetailPlugin_0", "epm-eb-formplugin");
				// The caption plus "0" is the field key the first column receives in
				// beforeCreateMobTableColumns.
				mobTableRowData.setValue(rowHeadTitle.toString() + 0, rowNames.get(i));

				if (olapDatas != null && olapDatas.size() > 0) {
					for (int j = 0; j < sheetColIndexes.size(); j++) {
						// 需要动态设置成<key,value>对的形式，防止顺序不一致的问题
						Integer colIndex = sheetColIndexes.get(j);
						List<String[]> members = memNumbers.get(i);
						String[] numbers = null;
						// A row with fewer member arrays than the column index leaves the cell
						// empty.
						if(members.size() > colIndex) {
							numbers = memNumbers.get(i).get(sheetColIndexes.get(j));
						}
						if (numbers != null) {
							Map<String, String> map = MobReportHelper.toMap(dimNumbers, numbers);
							// Page members come first, so the cell's own row and column members
							// override them in the key.
							MembersKey membersKey = getMembersKeyFromMap(pageViewDimMembers,map);
							Set<Boolean> cellNeedHidden = new HashSet<>(16);
							// Every entry of every filter map adds one flag. The cell is masked
							// only when all flags are true.
							for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
								for (Map.Entry<String, Set<String>> tempMap : stringSetMap.entrySet()) {
									String cellMember = map.get(tempMap.getKey());
									Set<String> strings = tempMap.getValue();
									if (CollectionUtils.isNotEmpty(strings) && !strings.contains(cellMember)) {
										cellNeedHidden.add(true);
									} else {
										cellNeedHidden.add(false);
									}
								}
							}
							Object value = olapDatas.get(membersKey);
							// A metric chosen on the page decides the format of every cell. Only
							// without one is the metric looked up in the cell's own members.
							Map<String, String> cellMetricTypeMap = cellMetricTypeMapInPage;
							if (cellMetricTypeMapInPage == null || cellMetricTypeMapInPage.size() == 0) {
								cellMetricTypeMap = getCellMetricTypeMapInRowOrCol(dimNumbers, numbers, metricDatypeMap);
							}
							log.info("membersKey:{} , value:{},cellMetricTypeMap:{}",membersKey,value,cellMetricTypeMap);
							value = getCellValue(value, cellMetricTypeMap, unit, metricCellStyleInfo, dataunit);
							if((CollectionUtils.isNotEmpty(cellNeedHidden) && !cellNeedHidden.contains(false) || isNeedHiddenByPageOrHiddenDim) && value != null){
								log.info("隐藏数据：",value);
								value = "***";
							}
							log.info("value:{}",value);
							mobTableRowData.setValue(fieldKeys.get(j), value);
						}
					}
				}
			}
			return mobTableRowDataList;
		}

		/**
		 * 获取页面上的取值指标
		 * @param pageViewDimMembers
		 * @param metricDatypeMap
		 * @return
		 */
		private Map<String, String> getCellMetricTypeMapInPage(Map<String, String> pageViewDimMembers, Map<String, String> metricDatypeMap) {
			Map<String, String> result = new HashMap<>(2);
			if (pageViewDimMembers != null) {
				String value = pageViewDimMembers.get(SysDimensionEnum.Metric.getNumber());
				if (value != null) {
					String datatype = metricDatypeMap.get(value);
					result.put("number", value);
					result.put("datatype", datatype);
					return result;
				}
			}
			return result;
		}

		// 当行列存在取值指标时，获取指标和指标类型
		private Map<String, String> getCellMetricTypeMapInRowOrCol(String[] dimNumbers, String[] numbers, Map<String, String> metricDatypeMap) {
			Map<String, String> result = new HashMap<>(2);
			if (dimNumbers.length > 0){
				for(int i = 0; i < dimNumbers.length; i++){
					if (SysDimensionEnum.Metric.getNumber().equals(dimNumbers[i])) {
						String number = numbers[i];
						String datatype = metricDatypeMap.get(number);
						if (datatype != null) {
							result.put("number", number);
							result.put("datatype", datatype);
							return result;
						}
					}
				}
			}
			return result;
		}

		/**
		 * 根据指标、单位信息和特殊指标格式、获取返回值
		 *
		 * @param value                指标value
		 * @param cellMetricTypeMap    指标map
		 * @param unit                 单位
		 * @param metricCellStyleInfo  特殊指标样式
		 * @param dataunit             数据单位
		 * @return
		 */
		private Object getCellValue(Object value, Map<String, String> cellMetricTypeMap, BigDecimal unit, List<MetricCellStyleInfo> metricCellStyleInfo, String dataunit) {
			if (value == null || cellMetricTypeMap.size() == 0) {
				return value;
			}
			String datatype = cellMetricTypeMap.get("datatype");
			String number = cellMetricTypeMap.get("number");
			if (datatype != null) {
				if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
					return getSpecialCellStyleInfoByMetric(number, metricCellStyleInfo, value, unit, dataunit);
				} else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
					return getSpecialCellStye_percent(value);
				}  else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
					return getSpecialCellStye_date(value);
				} else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
					return value;
				}
			}
			return value;
		}

		/**
		 * The value is first parsed from its string form and then converted directly; when both
		 * fail the raw value is returned.
		 */
		private Object getSpecialCellStye_date(Object value) {
			Date from = ConvertUtils.from(value.toString());
			if (from != null) {
				return simpleDateFormat.format(from);
			}
			Date date = ConvertUtils.toDate(value);
			if (date != null) {
				return simpleDateFormat.format(date);
			}
			return value;
		}
		/**
		 * Scales by 100 and adds "%": 0.1234 becomes "12.34%", and 1234.5 becomes "123,450.00%".
		 */
		private Object getSpecialCellStye_percent(Object value) {
			BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
			BigDecimal temp = bigDecimal.multiply(new BigDecimal(100));
			DecimalFormat df1 = new DecimalFormat("#,##0.00");
			String cellvalue = df1.format(temp);
			cellvalue = cellvalue + "%";

			return cellvalue;
		}

		// 根据指标、单位信息和特殊指标格式、获取特殊指标的返回值
		private Object getSpecialCellStyleInfoByMetric(String number, List<MetricCellStyleInfo> metricCellStyleInfos, Object value, BigDecimal unit, String dataunit) {
			String fm = null;
			if (StringUtils.isNotEmpty(number) && CollectionUtils.isNotEmpty(metricCellStyleInfos)) {
				for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
					if (number.equals(metricCellStyleInfo.getMetricNumber()) && metricCellStyleInfo.getFm() != null) {
						fm = metricCellStyleInfo.getFm();
						break;
					}
				}
			}
			if(fm == null){
				if ("Amount".equals(number)) {
					fm = "#,##0";
				} else {
					fm = "#,##0.00";
				}
			}
			if(!"0".equals(dataunit) && unit != null){
				BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
				value = bigDecimal.divide(unit,2, BigDecimal.ROUND_HALF_UP);
			}
			DecimalFormat df1 = new DecimalFormat(fm);
			String cellvalue = df1.format(value);
			log.info("getSpecialCellStyleInfoByMetric value:{}",cellvalue);
			return cellvalue;
		}
	}

	/**
	 * Finds the report process for the approval period, data type, version, model, entity and
	 * template, or returns null.
	 */
	private Long getReportProcessId(){
		QFBuilder qfBuilder = new QFBuilder("period", "=",getPeriodId());
		qfBuilder.add(new QFilter("datatype", "=", getDataTypeId()));
		qfBuilder.add(new QFilter("version","=",getVersioinId()));
		qfBuilder.add(new QFilter("model","=",getModelId()));
		qfBuilder.add(new QFilter("entity", "in",getApproveOrgId()));
		qfBuilder.add(new QFilter("template","in",getTemplateId()));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "id", qfBuilder.toArrays());
		if (dynamicObject != null) {
			return dynamicObject.getLong("id");
		}
		return null;
	}

	/**
	 * For tasks, it maps the source and report process to a task process id and takes the first
	 * value returned. For schemes, it returns the scheme assignment matching scheme, year, version
	 * and data type. It returns null when nothing is found.
	 */
	private Long getProcessId() {
		boolean isFromTask = ProcessTypeEnum.TASK.getNumber().equals(getRptProcessType());
		Long sourceId = getSourceId();
		if (isFromTask) {
			Map<String, Long> processIds = BgTaskProcessHelper.getTaskProcessIdSetFromRptProcess(
					Collections.singleton(sourceId), Collections.singleton(getReportProcessId()), this.getModelId());
			if(processIds != null && processIds.size() > 0){
				return processIds.values().iterator().next();
			}
		} else {
			QFilter qFilter = new QFilter("scheme", "=", sourceId);
			qFilter.and("year", "=", getPeriodId());
			qFilter.and("version", "=", getVersioinId());
			qFilter.and("datatype", "=", getDataTypeId());
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
			if (dynamicObject != null) {
				return dynamicObject.getLong("id");
			}
		}
		return null;
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control obj = (Control) evt.getSource();
		String key = obj.getKey();
		switch (key) {
			case "f7_flex_more":
				MobileFormShowParameter showParameter = new MobileFormShowParameter();
				showParameter.setFormId("eb_mobreportdetail_more");
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				showParameter.setCloseCallBack(new CloseCallBack(this, "moreCloseCallBack"));
				showParameter.setCustomParam("entityJson", this.getPageCache().get(MORE_CAHCE));
				showParameter.setCustomParam("select", this.getPageCache().get(PAGE_SELECT));
				this.getView().showForm(showParameter);
				break;
			case "attachment_card":
				this.getView().showLoading(ResManager.getLocaleString("下载中...", "MobReportDetailPlugin_3", "epm-eb-formplugin"));
				downloadReport();
				break;
		}
	}

	/**
	 * Reuses the cached preview when the member set is unchanged. Otherwise it exports the report
	 * through POIExportCommand4Mob, which stores the file and opens the preview. The export
	 * request uses the template name for both file and sheet, includes page dimensions, does not
	 * split cells, and carries the current members as defaults. Afterwards the picker visibility
	 * and disabled state are reapplied from the page cache.
	 */
	private void downloadReport() {
		String previewMapStr = this.getPageCache().get(PREVIEWMAP);
		if(StringUtils.isNotEmpty(previewMapStr)) {
			Map<String,Object> previewMap = SerializationUtils.fromJsonString(previewMapStr,Map.class);
			log.info("previewMap:{}",previewMap);
			getView().previewAttachment(previewMap);
			return;
		}
		Long templateId = getTemplateId();
		Long entityId = getApproveOrgId();
		Long entityViewId = getOrgViewId();
		// getReportProcessId fills the request's process id, and getProcessId its report process
		// id, in that order.
		Long processId = getReportProcessId();
		ProcessTypeEnum processType = ProcessTypeEnum.getProcessTypeByNumber(getRptProcessType());
		Long reportProcessId = getProcessId();
		Boolean isDivideCell = Boolean.FALSE;
		Boolean isIncludePageDim = Boolean.TRUE;
		Map<String, String> defaultDimMemberMap = getPageViewDimMembers();
		String fileName = getTemplateBaseInfo().getName();
		String sheetName = getTemplateBaseInfo().getName();
		log.info("downloadReport request templateid=" + templateId +",entityId="+entityId+",entityViewId="+entityViewId+",processId="+processId
				+",reportProcessId="+reportProcessId+",processType="+processType+",modelId=" + this.getModelId()+",defaultDimMemberMap="+defaultDimMemberMap);
		ReportExportDataRequest request = new ReportExportDataRequest(templateId, entityId, entityViewId,processId, reportProcessId, processType,getModelId(),isDivideCell,
				isIncludePageDim, defaultDimMemberMap, fileName, sheetName, ReportExportTypeEnum.EXPORT_DATA, true);
		request.setShowDimName(true);
		request.setFormId(this.getView().getFormShowParameter().getFormId());
		long beginTime = System.currentTimeMillis();
		ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance()
				.createReportExportTaskRequest(Collections.singletonList(request), 3600L);
		POIExportCommand4Mob exportCommand = new POIExportCommand4Mob(reportExportTaskRequest);
		exportCommand.setFormView(getView());
		ExportExceptionHelper.getInstance().setTimeout(reportExportTaskRequest.getExportLogId() + "", reportExportTaskRequest.getExportTimeout());
		exportCommand.setExportDataRequests(Collections.singletonList(request));
		// The command holds this same request object, so setting the filter after
		// setExportDataRequests still reaches the export.
		request.setFilterMemberList(this.getReportFilter());
		try {
			exportCommand.doExecute();
		}catch (KDBizException e){
			getView().showErrorNotification(e.getMessage());
		}
		long endTime = System.currentTimeMillis();
		getView().hideLoading();
		log.info("downloadReport spend time = " + (endTime - beginTime));
		getView().setVisible(false, EBF7_KEY_LIST.toArray(new String[EBF7_KEY_LIST.size()]));
		String visableKeyInfo = getPageCache().get(VISABLE_KEYS);
		if(StringUtils.isNotEmpty(visableKeyInfo)){
			List<String> visableKey = SerializationUtils.fromJsonString(visableKeyInfo,List.class);
			getView().setVisible(true,visableKey.toArray(new String[visableKey.size()]));
		}
		String enableKeysInfo = getPageCache().get(ENABLE_KEYS);
		if(StringUtils.isNotEmpty(enableKeysInfo)){
			List<String> enableKeys = SerializationUtils.fromJsonString(enableKeysInfo,List.class);
			getView().setEnable(false,enableKeys.toArray(new String[enableKeys.size()]));
		}

	}

	/**
	 * Export command that keeps its own form view and replaces the workbook download: the file is
	 * stored as an attachment and previewed on the mobile view.
	 */
	public static class POIExportCommand4Mob extends POIExportCommand {
		private IFormView formView;


		public POIExportCommand4Mob(ReportExportTaskRequest request) {
			super(request);
		}

		@Override
		public IFormView getFormView() {
			return formView;
		}

		@Override
		public void setFormView(IFormView formView) {
			this.formView = formView;
		}

		/**
		 * No workbook means nothing to store; otherwise the file is written, uploaded to the
		 * temporary cache, and attached.
		 */
		@Override
		public void downloadWorkBook(final Workbook workbook, final String fileName) {

			if (workbook == null) {
				return;
			}
			File file = getFile(workbook, fileName+".xlsx");
			//把文件缓存到临时文件服务器
			Map<String, Object> map = uploadFileToCache(file);
			setAttaPanelVal(map);
		}

		//设置附件面板

		private void setAttaPanelVal(Map<String, Object> map) {
			Long pkId = GlobalIdUtil.genGlobalLongId();
			String urlstr = AttachmentServiceHelper.saveTempToFileService((String) map.get("url"), "epm", "eb_mobreportdetail", pkId, (String) map.get("name"));
			DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
			newDynamicObject.set("fBillType", "eb_mobreportdetail");
			newDynamicObject.set("fnumber", map.get("uid"));
			newDynamicObject.set("fInterID", pkId);
			newDynamicObject.set("fFileId", urlstr);
			newDynamicObject.set("fAttachmentName", map.get("name"));
			newDynamicObject.set("fExtName", map.get("type"));
			newDynamicObject.set("fAttachmentSize", map.get("size"));
			newDynamicObject.set("FBillStatus", "A");
			newDynamicObject.set("fCreateMen_Id", UserUtils.getUserId());
			newDynamicObject.set("fCreateTime", map.get("createdate"));
			newDynamicObject.set("fModifyMen_Id", UserUtils.getUserId());
			newDynamicObject.set("fModifyTime", map.get("lastModified"));
			newDynamicObject.set("fattachmentpanel", "attachmentfield");
			SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});

			List<Map<String, Object>> attachmentfield = AttachmentServiceHelper.getAttachments("eb_mobreportdetail", pkId, "attachmentfield");
			if (CollectionUtils.isNotEmpty(attachmentfield)) {
				Map<String, Object> map1 = attachmentfield.get(0);
				//拼接url，用于预览附件
				final String url = EncreptSessionUtils.encryptSession(UrlService.getAttachmentPreviewUrl(urlstr));
				String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
				String previewUrl = url;
				// Links already carrying the "kdedcba" parameter are not encrypted a second time.
				if (!previewUrl.contains("&kdedcba=")) {
					previewUrl = EncreptSessionUtils.encryptSession(previewUrl);
				}
				previewUrl = previewUrl + "&fId=eb_mobreportdetail&kd_cs_ticket=" + csrfTokenValue;
				String downloadUrl = (String) map1.get("url");
				String domainUrl = UrlService.getDomainContextUrl();
				if (domainUrl == null) {
					throw new RuntimeException("domain.contextUrl is empty");
				} else {
					// A relative path is turned into the platform download endpoint under the
					// domain context URL.
					if (!downloadUrl.startsWith("http")) {
						downloadUrl = domainUrl + "/attachment/download.do?path=" + downloadUrl;
					}
					if (!downloadUrl.contains("&kdedcba=")) {
						downloadUrl = EncreptSessionUtils.encryptSession(downloadUrl);
					}
					downloadUrl = downloadUrl + "&fId=eb_mobreportdetail&kd_cs_ticket=" + csrfTokenValue;
					Map<String, Object> previewMap = new HashMap<>(16);
					previewMap.put("downloadUrl", downloadUrl);
					previewMap.put("fileDownloadUrl", downloadUrl);
					previewMap.put("fileExt", map.get("type"));
                    previewMap.put("fileId", map.get("uid"));
                    previewMap.put("fileName", map.get("name"));
					previewMap.put("previewUrl", previewUrl);
					log.info("previewMap put:{}", previewMap);
					String resutlt = AttachmentView.sendGet(previewUrl, (String) null);
					// A reply that cannot be parsed is ignored and the preview still opens.
					try {
						JSONObject resultMap = (JSONObject) JSON.parse(resutlt);
						if (resultMap != null && "error".equals(resultMap.get("status"))) {
							formView.showTipNotification(resultMap.get("description").toString());
							return;
						}
					} catch (Exception e) {
					}
					getFormView().getPageCache().put(PREVIEWMAP,SerializationUtils.toJsonString(previewMap));
					getFormView().previewAttachment(previewMap);
				}
			} else {
				getFormView().showErrorNotification(ResManager.loadKDString("附件下载失败", "MobReportDetailPlugin_4", "epm-eb-formplugin"));
			}
		}

		/**
		 * Writes the workbook into the working directory, using only the last path part of the
		 * name. Errors are logged, and the file handle is returned either way.
		 */
		private File getFile(Workbook workbook, String fileName) {
			OutputStream outputStream = null;
			File file = new File(FilenameUtils.getName(fileName));
			try {
				outputStream = new FileOutputStream(file);
				workbook.write(outputStream);
				outputStream.close();
			} catch (Exception e) {
				log.error(e);
			}
			return file;
		}

		/**
		 * Stores the file in the temporary file cache for 7200 seconds and describes it in an
		 * upload-style map. The URL gets the client context path with a trailing slash, the type
		 * is the text after the last dot, and the uid is "rc-upload-" plus the current millis and
		 * a random 0 to 99. On an I/O error the map holds only what was filled before the failure.
		 */
		private Map<String, Object> uploadFileToCache(File file) {
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			InputStream in = null;
			String url = null;
			int size = 0;

			Map<String, Object> attaMap = new HashMap<>();

			try {
				in = new FileInputStream(file);
				size = in.available();
				url = cache.saveAsUrl(file.getName(), in, 7200);
				String prefix = RequestContext.get().getClientFullContextPath();
				if (!prefix.endsWith("/")) {
					prefix = prefix + "/";
				}

				url = prefix + url;
				String fileName = file.getName();
				log.info("文件 " + fileName + " 已上传至临时文件服务器, 其临时存储路径: " + url);

				attaMap.put("name", fileName);
				attaMap.put("size", size);
				String fileType = "";
				String[] fileNames = fileName.trim().split("\\.");
				if (fileNames.length < 2) {
					log.error("获取文件类型失败");
				} else {
					fileType = fileNames[fileNames.length - 1];
				}

				attaMap.put("type", fileType);
				StringBuilder uid = new StringBuilder("rc-upload-");
				SecureRandom secureRandom = new SecureRandom();
				int index = secureRandom.nextInt(100);
				uid.append((new Date()).getTime()).append("-").append(index);
				attaMap.put("uid", uid.toString());
				attaMap.put("url", url);
				attaMap.put("status", "success");
				attaMap.put("client", "mobile");
				long time = (new Date()).getTime();
				attaMap.put("createdate", time);
				attaMap.put("lastModified", time);
			}catch (FileNotFoundException e) {
				log.error(e.getMessage());
				return attaMap;
			} catch (IOException e) {
				log.error(e.getMessage());
				return attaMap;
			} finally {
				close(in);
			}

			return attaMap;
		}

		private void close(InputStream in) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					log.error(e);
				}
			}
		}

	}

	@Override
	public List<Map<String, List<MemberCondition>>> getReportFilter() {
		return ApproveUtils.getInstance().getCentralDimRange(getApproveBillId());
	}


	/**
	 * A missing bill id becomes 0.
	 */
	private Long getApproveBillId() {
		Long approveBillId = (Long) this.getView().getFormShowParameter().getCustomParam("approveBillId");
		if (approveBillId == null) {
			approveBillId = 0L;
		}
		return approveBillId;
	}

}
