/*
 * Helps the budget report form compare the current version and data type of an open report with a
 * target version and data type. buildParam gathers, from the live report plugin, the check range,
 * the sheet coordinates of every current-version cell, float rows, page members, views and units.
 * doQueryVersionConstrast reads the cube through a temporary virtual version filled by calc rules.
 * It then reads the current and target values, stores a header record plus one report row per
 * differing cell, and keeps the result tree in a VersionConstrastCheckDto. The rendering, paging,
 * sorting, filtering and cache-key methods redraw that result in the comparison list form. They
 * share state through page-cache keys of the form versionconstrastcache!key!processId.
 */
package kd.epm.eb.formplugin.versionconstrast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.awt.Point;
import java.io.Closeable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.ICalcRuleInvoke;
import kd.epm.eb.common.olapdao.IOlapSandboxManager;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapSandboxBaseManager;
import kd.epm.eb.common.olapdao.valueConverter.TypeDateValueConverter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.common.versionconstrast.VersionConstrastSimpleData;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;


/**
 * 差异操作类
 * Collects, for version comparison, the report cells whose members carry the current version and
 * data type, keyed by dimension id to member id, with their sheet coordinates.
 */
public class VersionConstrastHelper implements VersionConstrastConstants {
	private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);
	


	/**
	 * 切换浮动窗口
	 * 
	 * @param com
	 * @param formView
	 * @param formPlugin
	 */
	public static void switchFloating(CommandParam com, IFormView formView, IFormPlugin formPlugin) {
		// The command parameters are positional: index 1 holds the custom-parameter map for the
		// new list form, index 2 an optional Boolean floating flag, and index 3 an optional cached
		// comparison result.
		try {
			// Defaults to a floating window when the command carries only two parameters.
			Boolean showFloating = true;
			if (com.getParam().size() > 2) {
				showFloating = (Boolean) com.getParam().get(2);
			}

			FormShowParameter showParameter = new FormShowParameter();
			IFormView predictView = null;
			// If a comparison list page is already open, its custom parameters, its cached key
			// parameters and its process id are copied into the new show parameter, so the
			// replacement page starts on the same report.
			if (formView.getPageCache().get("versionconstrast_page_id") != null) {
				predictView = formView.getView(formView.getPageCache().get("versionconstrast_page_id"));
				if (predictView != null) {
					showParameter.setCustomParams(predictView.getFormShowParameter().getCustomParams());

					// 传递showParameter.setCustomParam的关键参数
					String cusParam = predictView.getPageCache()
							.get(new VersionConstrastHelper().getCacheKey(predictView, "showparameter.setcustomparam"));
					// The cached value is a JSON map of extra custom parameters, stored under the
					// page's process-specific cache key.
					if (StringUtils.isNotEmpty(cusParam)) {
						Map<String, String> cusParamMap = (Map<String, String>) JSONUtils.parse(cusParam, Map.class);
						if (cusParamMap != null) {
							cusParamMap.entrySet()
									.forEach(f -> showParameter.setCustomParam(f.getKey(), f.getValue()));
						}
					}

					// The process id comes from the old page's own cache (currenctprocessId), not
					// from the command, so the new page keeps showing the report the old one
					// showed.
					showParameter.setCustomParam("processId",
							new VersionConstrastHelper().getProcessId(predictView));
				}

			}

			// The page id ends with the floating flag, so floating and in-container pages never
			// share an id, e.g. parentId + "bgm_versionconstrast_list" + "true" versus ... +
			// "false".
			String pageId = formView.getPageId() + "bgm_versionconstrast_list" + showFloating;
			// The id is registered in the parent's pagePool before the form is shown.
			cachePageId(formView.getPageCache(), "bgm_versionconstrast_list", pageId);
			showParameter.setFormId("bgm_versionconstrast_list");
			// The command's own parameter map is applied after the values copied from the previous
			// page.
			showParameter.setCustomParams((Map) com.getParam().get(1));
			// 缓存版本对比结果
			if (com.getParam().size() >= 4) {
				showParameter.setCustomParam("versionConstrastCacheMap", com.getParam().get(3));
			}
			showParameter.setParentPageId(formView.getPageId());
			// The close callback name lets the owning plugin react when the list form is closed.
			showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "versionConstastCloseCallback"));

			// Floating mode opens a 700x600 window docked right-center without taking focus and
			// hides the embedded panel. Otherwise the form is placed inside the
			// versionconstrastpanel container.
			if (showFloating) {
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				showParameter.setPageId(pageId);
				StyleCss css = new StyleCss();
				css.setWidth("700px");
				css.setHeight("600px");
				showParameter.getOpenStyle().setInlineStyleCss(css);
				showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
				showParameter.getOpenStyle().setNoSwitchFocus(true);
				showParameter.setShowTitle(true);
				showParameter.setShowClose(true);
				formView.setVisible(false, new String[]{"versionconstrastpanel"});
			} else {
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);
				showParameter.setPageId(pageId);
				showParameter.getOpenStyle().setTargetKey("versionconstrastpanel");
				formView.setVisible(true, new String[]{"versionconstrastpanel"});
				showParameter.setShowTitle(false);
				showParameter.setShowClose(false);
				formView.setVisible(true, new String[]{"versionconstrastpanel"});
				// Task-execution plugins are also told to open their report's comparison panel, so
				// the embedded container becomes visible there.
				if (formPlugin instanceof IBgTaskExecutePlugin) {
					IBgTaskExecutePlugin plugin = (IBgTaskExecutePlugin) formPlugin;
					if (plugin.getReportProcessPlugin() != null) {
						plugin.getReportProcessPlugin().openVersionConstastPanel(true);
					}
				}
			}
			// The previous page is marked with isClose before closing, and the close action is
			// pushed to the client through the parent view.
			if(predictView != null) {
				predictView.getPageCache().put("isClose", "true");
				predictView.close();
				formView.sendFormAction(predictView);;
			}
			
			// versionconstastShow and the new page id are cached only after showForm, so a later
			// switch finds and replaces this page.
			formView.getPageCache().put("versionconstastShow", String.valueOf(true));
			formView.showForm(showParameter);
			formView.getPageCache().put("versionconstrast_page_id", pageId);
		} catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealExceptionNoShowForm(formView, "switchFloating",
					new RuntimeException(e));
		}

	}
	
	/**
	 * Keeps a JSON map of pageId to formId under pagePool. The map is read, extended and written
	 * back, and starts empty when nothing is cached yet.
	 */
	public static void cachePageId(IPageCache pageCache, String formId, String pageId) {
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if (cache != null) {
			map = SerializationUtils.fromJsonString(cache, Map.class);
		}
		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));
	}
	
	/**
	 * Returns null for a null view or an empty cache entry. Otherwise the cached comparison result
	 * is decompressed with CommonShowDetail and parsed from JSON. The cache key includes the
	 * view's current process id, so each report keeps its own result.
	 */
	public VersionConstrastCheckDto getCurrentDto(IFormView view) {
		if(view ==null) {
			return null;
		}
		String  jsonStr = view.getPageCache().get( new VersionConstrastHelper().getCacheKey(view, "constrastVersionDto"));
		if(!StringUtils.isEmpty(jsonStr)) {
			return (VersionConstrastCheckDto) JSONUtils.parse(CommonShowDetail.unCompressDetail(jsonStr) , VersionConstrastCheckDto.class);
		}
		return null;
	}

    /**
     * Looks up the stored comparison header (bgm_versioncontrast) whose report field equals the
     * given report process id; returns null when none exists.
     */
    public DynamicObject queryVersionConstrastObject(Long processId){
        QFilter filter =new QFilter("report","=",processId);
        DynamicObject vco = BusinessDataServiceHelper.loadSingle("bgm_versioncontrast", filter.toArray());
        return vco;
    }
    
    /**
     * Loads only the listed report-process fields from cache. buildParam reads version.name,
     * datatype.name and the ids from this object.
     */
    public DynamicObject loadReportBaseInfo( Long processId){
    	return BusinessDataServiceHelper.loadSingleFromCache(processId, "eb_reportprocess",
				"id,model,model.id,version,version.id,version.number,version.name,datatype,datatype.id,datatype.number,datatype.name");
    }
    

    /**
     * Prepares the comparison header for one report. An existing header is reused, otherwise a new
     * one gets a global id and a link to the report process. In both cases the versions, data
     * types, creator, date and unit are reset and diffcount is set to 0.
     */
    public DynamicObject beforeVersionConstrastObject(Long processId, String unit,
            DynamicObject curversion, DynamicObject curdatatype, DynamicObject targetversion, DynamicObject targetdatatype) {
    	
        DynamicObject vco=queryVersionConstrastObject(processId);
        
        boolean hasVco = vco != null;
        // Only a newly created header is saved here. Changes to an existing header stay in memory
        // until a later save, such as the one in deleteHistory or the showdimensions save in
        // doQueryVersionConstrast.
        if (vco==null){
        	vco= BusinessDataServiceHelper.newDynamicObject("bgm_versioncontrast");
        	vco.set("id", DBServiceHelper.genGlobalLongId());
        	vco.set("report", BusinessDataServiceHelper.loadSingleFromCache(processId, "eb_reportprocess", "id"));
        }
        
        

        vco.set("curversion", curversion);
        vco.set("curdatatype", curdatatype);
        vco.set("targetversion", targetversion);
        vco.set("targetdatatype", targetdatatype);
        vco.set("createdate", new Date());
        vco.set("creater", RequestContext.get().getCurrUserId());
        vco.set("sorttype", "0");
        vco.set("unit", unit);
        vco.set("diffcount", 0);
        vco.set("gptresult","");
        if(!hasVco) {
            // Saved in its own new transaction (TX.requiresNew) so the header row exists before
            // any report rows refer to it.
            try(TXHandle tx = TX.requiresNew("saveVersionConstrast");){
            	SaveServiceHelper.save(new DynamicObject[]{vco});
            }
        }
        return vco;

    }

    /**
     * 差异查询
     */
    public VersionConstrastCheckDto doQueryVersionConstrast(AbstractFormPlugin plugin,
            DynamicObject vco, VersionConstrastPojo pojo, VersionConstrastParam param) {
        // Before querying, the comparison list asks its parent report form to remove the old
        // difference marks, using the removeVersionMark command.
        IFormView parentview = null;
        if (plugin instanceof VersionConstrastPlugin) {
            VersionConstrastPlugin versionconstrastPlugin = (VersionConstrastPlugin) plugin;
            parentview = versionconstrastPlugin.getView().getParentView();
            String formId = parentview.getFormShowParameter().getFormId();
            CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId, "removeVersionMark", new Object[0]);
            versionconstrastPlugin.sendMsg(versionconstrastPlugin.getView(), cmd);
        }
        VersionConstrastCheckDto dto = new VersionConstrastCheckDto();
        // An incomplete parameter (no check range or no row/column map) yields an empty result
        // instead of an error.
        if (param == null || param.getReportCheckRange() == null || param.getRowCol() == null) {
            return dto;
        }
        dto.setCurrentEntityViewId(param.getCurrentEntityViewId());
        dto.setDimensions(param.getRowCol().getDimensions());

        // Merges every check range into one dimension-number to member-number union, which becomes
        // the cube read filter.
        Map<String, Set<String>> memberInfo = new HashMap<>(10);
        for (CheckRange range : param.getReportCheckRange().getCheckRangeList()) {
            if (range.getCheckRange() == null) {
                continue;
            }
            for (Map.Entry<String, Set<String>> entry : range.getCheckRange().entrySet()) {
                memberInfo.computeIfAbsent(entry.getKey(), f -> new HashSet<>(10)).addAll(entry.getValue());
            }
        }

        // The current version and data type numbers are later used to tell current values apart
        // from target values in the second read.
        String curversion = vco.getString("curversion.number");
        String curdatatype = vco.getString("curdatatype.number");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(param.getReportCheckRange().getDatasetId());
        String cubeNumber = AlgoCalcUtils.getCubeNumber(param.getReportCheckRange().getDatasetId());
        dto.setDataSetId(param.getReportCheckRange().getDatasetId());
        dto.setViewGroupViewsMap(param.getViewGroupViewsMap());

        // 默认值
        if (param.getDefaultDimMember() != null) {
            dto.setDefaultDimMember(new HashMap<>(param.getDefaultDimMember().size()));
            for (Map.Entry<String, Long> entry : param.getDefaultDimMember().entrySet()) {
                // Page-dimension members arrive as ids and are turned into numbers through the
                // view-aware getMember, so the DTO can later rebuild the page context.
                dto.getDefaultDimMember().put(entry.getKey(), getMember(entry.getKey(), entry.getValue(),dto.getViewGroupViewsMap(), modelCache).getNumber());
            }
        }

        // 确定维度顺序
        List<String> allDims =
            Arrays.asList(modelCache.getDimensionNums(param.getReportCheckRange().getDatasetId()));
        List<String> selectDims = Lists.newArrayListWithExpectedSize(allDims.size());

        // 统一虚拟处理
        Map<String, Map<String, String>> functionVirtualMap = new HashMap<>(1);
        // Builds a virtual version number that does not exist in the model. Starting from
        // constrastversion plus the current millis, a counter is appended until the number is
        // free, e.g. constrastversionT taken gives constrastversionT1, then constrastversionT2.
        Map<String, Member> allVesion = modelCache.getDimension(SysDimensionEnum.Version.getNumber()).getAllMemberMap();
        String versionnumber = "constrastversion" + System.currentTimeMillis();
        String _vnumber = versionnumber;
        int index = 0;
        for (; allVesion.containsKey(versionnumber); versionnumber = _vnumber + (++index)) {}
        // The virtual member is registered for the Version dimension, and the read filter for
        // Version is replaced by that single member, so the first read returns only calculated
        // difference values.
        functionVirtualMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashMap<>(1)).put(versionnumber, versionnumber);
        memberInfo.remove(SysDimensionEnum.Version.getNumber());
        memberInfo.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashSet<>(1)).add(versionnumber);
        // Keeps the dataset's dimension order but only for dimensions present in the filter;
        // BGCells.of and the value converter rely on this order.
        for (String dimNumber : allDims) {
            if (memberInfo.containsKey(dimNumber)) {
                selectDims.add(dimNumber);
            }
        }

        Map<String, String> metricDataTypes = new HashMap<>(10);
        Map<String, Integer> decimalnums = new HashMap<>(10);
        // 获取小数位数
        queryDecimalnums(modelCache, metricDataTypes, decimalnums);
        // 临时视图公式计算
        List<Map<String, Set<String>>> calcMembers = new ArrayList<>(2);
        List<List<Pair<String, String>>> calcRules = new ArrayList<>(2);
        // CalcRuleInvoke receives both lists by reference. Entry i of calcMembers is the member
        // scope for rule list i, so they must always be appended together.
        CalcRuleInvoke invoke = new CalcRuleInvoke();
        invoke.cubeNumber = cubeNumber;
        invoke.memberInfo = calcMembers;
        invoke.rules = calcRules;
        invoke.model = modelCache.getModelobj();

        // 数值型指标
        boolean hasMetric = true;
        Map<String, Set<String>> numricMember = new HashMap<>(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            // For non-metric dimensions backup is the original set itself; it is only read, so the
            // original filter is untouched.
            Set<String> backup = entry.getValue();
            Set<String> numbers = new HashSet<>(entry.getValue().size());
            if (SysDimensionEnum.Metric.getNumber().equals(entry.getKey())) {
                backup = new HashSet<>(entry.getValue());
                for (Iterator<String> it = backup.iterator(); it.hasNext();) {
                    if (!MetricDataTypeEnum.isNumber(metricDataTypes.get(it.next()))) {
                        it.remove();
                    }
                }
                if (backup.isEmpty()) {
                    hasMetric = false;
                }
            }
            numricMember.put(entry.getKey(), numbers);
            for (String n : backup) {
                List<Member> members = getMember(entry.getKey(), n, RangeEnum.ALL.getIndex(),param.getViewGroupViewsMap(), modelCache);
                if (members != null) {
                    members.forEach(f -> numbers.add(f.getNumber()));
                }
            }

        }
        // The numeric rule sets the virtual version to current minus target. With version numbers
        // V1 and V2 and data types D1 and D2 the right side reads
        // v('<Version>@V1,<DataType>@D1')-v('<Version>@V2,<DataType>@D2').
        if (hasMetric) {
            String left = SysDimensionEnum.Version.getNumber() + "@" + versionnumber;
            StringBuilder right = new StringBuilder();
            right.append("v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("curversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("curdatatype").getString("number")).append("')");
            right.append("-");
            right.append("v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("targetversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("targetdatatype").getString("number")).append("')");
            calcRules.add(Lists.newArrayList(Pair.onePair(left, right.toString())));
            calcMembers.add(numricMember);
        }
        // 非数值型指标
        hasMetric = true;
        Map<String, Set<String>> noNumricMember = new HashMap<>(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> numbers = new HashSet<>(entry.getValue());
            if (SysDimensionEnum.Metric.getNumber().equals(entry.getKey())) {

                for (Iterator<String> it = numbers.iterator(); it.hasNext();) {
                    if (MetricDataTypeEnum.isNumber(metricDataTypes.get(it.next()))) {
                        it.remove();
                    }
                }
                if (numbers.isEmpty()) {
                    hasMetric = false;
                }
            }
            noNumricMember.put(entry.getKey(), numbers);
        }
        // The non-numeric rule yields null when current equals target and 1 otherwise, so only
        // differing text, date or enum cells get a value in the virtual version.
        if (hasMetric) {
            String left = SysDimensionEnum.Version.getNumber() + "@" + versionnumber;
            StringBuilder right = new StringBuilder();
            right.append("(v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("curversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("curdatatype").getString("number")).append("')");
            right.append("==");
            right.append("v('").append(SysDimensionEnum.Version.getNumber()).append("@")
                .append(vco.getDynamicObject("targetversion").getString("number")).append(",")
                .append(SysDimensionEnum.DataType.getNumber()).append("@")
                .append(vco.getDynamicObject("targetdatatype").getString("number")).append("')");
            right.append(")");
            right.append("?null:1");
            calcRules.add(Lists.newArrayList(Pair.onePair(left, right.toString())));
            calcMembers.add(noNumricMember);
        }

        // 查询数据
        List<Closeable> closeableList = new ArrayList<>(10);
        IOlapSandboxManager sandboxManager = new OlapSandboxBaseManager();
        List<DynamicObject> reports = new ArrayList<>(1000);
        Map<Long, Long> memberMap = new HashMap<>(10);
        Map<String, Set<String>> queryMemberMap = new HashMap<>(10);
        // Counts virtual-version cells that have no coordinates in the report's row/column map;
        // only logged.
        int skipcount = 0; // 不在报表范围内跳过
        // 单位转换
        DataUnitEnum unitEnum = this.getUnit(param);
        // Per-metric unit settings of the template; setUnitPrecision reads them for each cell.
        Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> styleMap = buildStyleMap(param);

        // 当前版本、数据类型id
        Long curverisonid = vco.getLong("curversion.id");
        Long curdatatypeid = vco.getLong("curdatatype.id");

        TypeDateValueConverter convert = new TypeDateValueConverter(selectDims, modelCache);
        OlapReadOption option = new OlapReadOption();
        // The reader is asked to leave out null or default values, so cells the non-numeric rule
        // left as null are not returned.
        option.setExcludeNullOrDefault(true);
        // Member id to detail flag, shared by all cells of this read so each member's children are
        // checked once.
        Map<Long, Boolean> isDetailMap = new HashMap<>(16);
        // 查两个版本的合并数据
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, memberInfo,
            selectDims, option, dataSet, functionVirtualMap, closeableList, sandboxManager, invoke);) {
            while (reader.hasNext()) {
                Object[] datas = reader.next();
                BGCell cell = BGCells.of(datas, selectDims);

                // 构建维度成员
                memberMap.clear();
                // Besides building dimension-id to member-id keys, this records every member
                // number seen into queryMemberMap, which becomes the filter of the second read.
                buildMemberId(modelCache, memberMap, queryMemberMap, curverisonid, curdatatypeid, cell,
                    param.getReportCheckRange().getDatasetId(), dto);
                // A cell without coordinates is outside the current report layout and is skipped.
                List<Point> points = param.getRowCol().getPoints(memberMap);
                if (points == null || points.isEmpty()) {
                    skipcount++;
                    continue;
                }
                VersionConstrastData data = new VersionConstrastData();
                String metricNumber = (String) cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                // Only numeric metrics get a difference value; it is the converted first element
                // of the row. Non-numeric differences only mark the cell as differing.
                if (MetricDataTypeEnum.isNumber(metricDataTypes.get(metricNumber))) {
                    // 数值型
                    convert.convert(datas);
                    data.setDiffValue(String.valueOf(datas[0]));
                }
                // These initial sequences are replaced by setSeq once all differing cells are
                // known.
                data.setColSeq(points.get(0).y);
                data.setRowSeq(points.get(0).x);
                data.setId(DBServiceHelper.genGlobalLongId());
                data.setMetricDataType(MetricDataTypeEnum.getByIndex(metricDataTypes.get(metricNumber)));
                setUnitPrecision(decimalnums, unitEnum, styleMap, metricNumber, data);
                if (MetricDataTypeEnum.isNumber(data.getMetricDataType().getIndex())) {
                }
                // 判断是否是明细数据
                boolean isDetail = true;
                Member m = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getMember(0L,
                    memberMap.get(modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId()));
                // 是否是聚合的指标
                if (m != null && m.hasAgg()) {
                    for (Map.Entry<Long, Long> entry : memberMap.entrySet()) {
                        Dimension dim = modelCache.getDimension(entry.getKey());
                        // A dimension unknown to the model cache counts as detail and ends the
                        // check.
                        if (dim == null) {
                            // 维度不存在，计算值则为明细数据
                            isDetail = true;
                            break;
                        }
                        if (isDetailMap.containsKey(entry.getValue())) {
                            isDetail = isDetailMap.get(entry.getValue());
                        } else {
                            isDetail = true;
                            m = getMember(dim.getNumber(), entry.getValue(), param.getViewGroupViewsMap(),modelCache);
                            // A member that cannot be resolved is treated as detail and only
                            // logged.
                            if (m == null) {
                                isDetail = true;
                                log.info("setDetail-member-null:" + entry.getKey() + ":" + entry.getValue());
                            } else if (!m.isLeaf()) {
                                // 直接下级中存在非忽略聚合的成员，则为非明细
                                List<Member> members = getMember(dim.getNumber(), m.getNumber(),
                                    RangeEnum.DIRECTSUB_EXCLUDE.getIndex(),param.getViewGroupViewsMap(), modelCache);
                                // A non-leaf member whose direct children all have SKIP
                                // aggregation still counts as detail.
                                if (members != null) {
                                    for (Member child : members) {
                                        // 忽略的聚合类型，直接忽略
                                        if (AggOprtEnum.SKIP.getSign().equals(child.getAggType())) {
                                            continue;
                                        } else {
                                            isDetail = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The result is cached by member id for later cells of the same read.
                            isDetailMap.put(entry.getValue(), isDetail);
                        }
                        if (!isDetail) {
                            // 非明细，不在往下判断
                            break;
                        }
                    }
                }
                data.setDetail(isDetail);

                // Stores the data in the result tree under its member path together with all of
                // its sheet points.
                dto.add(memberMap, data, points);

            }
        }

        log.info("skipcount" + skipcount);

        // Second read, only when differences were found. The filter keeps the member numbers seen
        // in the first read, but Version and DataType are replaced by the current and target
        // members so raw values of both sides come back.
        if (!queryMemberMap.isEmpty()) {
            queryMemberMap.remove(SysDimensionEnum.Version.getNumber());
            String targetversion = vco.getString("targetversion.number");
            queryMemberMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashSet<>(1)).add(curversion);
            queryMemberMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), f -> new HashSet<>(1)).add(targetversion);
            queryMemberMap.remove(SysDimensionEnum.DataType.getNumber());
            String targetdatatype = vco.getString("targetdatatype.number");
            queryMemberMap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(1)).add(curdatatype);
            queryMemberMap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(1)).add(targetdatatype);
            // 查当前值目标值
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber,
                queryMemberMap, selectDims, null);) {
                while (reader.hasNext()) {
                    Object[] datas = reader.next();
                    convert.convert(datas);
                    BGCell cell = BGCells.of(datas, selectDims);
                    // Version and data type are again mapped to the current ids, so a current-side
                    // row and a target-side row resolve to the same DTO entry. A cell with no
                    // entry (no difference) is skipped.
                    buildMemberId(modelCache, memberMap, queryMemberMap, curverisonid, curdatatypeid, cell,
                        param.getReportCheckRange().getDatasetId(), dto);
                    VersionConstrastData data = dto.getData(memberMap);
                    if (data == null) {
                        continue;
                    }
                    // The cell's actual version and data type decide which side the value belongs
                    // to; the value is converted to display decimals right away.
                    if (curversion.equals(cell.getMemberMap().get(SysDimensionEnum.Version.getNumber()))
                        && curdatatype.equals(cell.getMemberMap().get(SysDimensionEnum.DataType.getNumber()))) {
                        data.setCurValue(String.valueOf(datas[0]));
                        data.convertCurDecimal();// 转换小数 显示当前值
                    } else if (targetversion.equals(cell.getMemberMap().get(SysDimensionEnum.Version.getNumber()))
                        && targetdatatype.equals(cell.getMemberMap().get(SysDimensionEnum.DataType.getNumber()))) {
                        data.setTargetValue(String.valueOf(datas[0]));
                        data.convertTargetDecimal();
                    }
                }
            }
        }
        // Difference rates are computed over the whole tree once both sides are filled.
        dto.getRoot().calcDiffRate();
        // 与原先数据不同的场景的维度
        List<VersionConstrastNode> leafNodes = new ArrayList<>(16);
        // Each leaf node is one differing cell; their count becomes the header's diffcount.
        dto.getRoot().getLeafNodes(leafNodes);
        vco.set("diffcount", leafNodes.size());
        // With no differences, only float rows are still compared, and the result returns without
        // writing report rows.
        if (leafNodes.isEmpty()) {
            try {
                queryFloatRows(plugin, param, vco, dto);
            } catch (Throwable e) {
                log.error(e);
            }
            return dto;
        }
        // Row sort first, column sort second. Each call sorts the shared list in place and writes
        // its index, e.g. A at row 1 column 2 and B at row 2 column 1 get rowSeq A=0, B=1 and
        // colSeq B=0, A=1.
        setSeq(leafNodes, true); // 行排序
        setSeq(leafNodes, false); // 列排序

        // A dimension is shown in the short member name if it is Account or if more than one of
        // its members appeared in the first read; Version and DataType are never shown.
        List<Long> showDimensions = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
            if (SysDimensionEnum.Version.getNumber().equals(entry.getKey()) || SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
                continue;
            }
            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey()) || entry.getValue().size() > 1) {
                showDimensions.add(modelCache.getDimension(entry.getKey()).getId());
            }
        }
        // Copying in dto.getDimensions order keeps shown dimensions in dataset order rather than
        // hash-map order.
        for (Long dimensionId : dto.getDimensions()) {
            if (showDimensions.contains(dimensionId)) {
                dto.getShowDimensions().add(dimensionId);
            }
        }
        // 保存显示维度字段
        vco.getDynamicObjectCollection("showdimensions").clear();
        for (Long dimId : dto.getShowDimensions()) {
            DynamicObject sd = vco.getDynamicObjectCollection("showdimensions").addNew();
            sd.set("fbasedataid", dimId);
        }
        try (TXHandle tx = TX.requiresNew("saveVersionContrastDims");) {
            SaveServiceHelper.save(new DynamicObject[] {vco});
        }

        memberMap.clear();
        List<String> orderDims =
            Arrays.asList(modelCache.getDimensionNums(param.getReportCheckRange().getDatasetId()));
        // Cell annotations keyed by member combination in dataset dimension order;
        // BuildMemberNames looks up current and target notes from them.
        Map<MembersKey, String> attachs = AttachmentHelper.getTaskCellKeys(modelCache.getModelobj().getId(), orderDims);

        // One global id is reserved per differing cell; buildReport pops them and generates single
        // ids once the list runs out.
        long[] idArray = DB.genGlobalLongIds(leafNodes.size());
        LinkedList<Long> ids = new LinkedList<>();
        for (long id : idArray) {
            ids.add(id);
        }
        // Walks the result tree and turns each leaf into a report row. BuildMemberNames flushes to
        // the database whenever more than 1000 rows are pending.
        buildDtoMember(dto, pojo, modelCache, new BuildMemberNames(reports, attachs, orderDims, ids, vco));
        // The rest of the rows are saved after deleteHistory, which removes the previous report
        // rows only once per query even if a flush already ran.
        if (!reports.isEmpty()) {
            deleteHistory(dto, vco);
            try (TXHandle tx = TX.requiresNew("saveVersionContrastReport");) {
                SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
                reports.clear();
            }
        }

        // 同步
        syncDatas(leafNodes);
        // Float-row comparison may fail independently; its errors are logged and the cell result
        // is still returned.
        try {
            queryFloatRows(plugin, param, vco, dto);
        } catch (Throwable e) {
            log.error(e);
        }
        return dto;
    }

    /**
     * Runs the collected calc rules on the cube connection of the read. For each index i it calls
     * calcRule on the Version dimension with member scope memberInfo[i] and rule list rules[i]. An
     * empty or null scope list does nothing.
     */
    static class CalcRuleInvoke implements ICalcRuleInvoke {
        Model model = null;
        String cubeNumber = null;
        List<Map<String, Set<String>>> memberInfo = null;
        List<List<Pair<String, String>>> rules = null;

        @Override
        public void invoke(OlapConnection conn) {
            if (memberInfo == null || memberInfo.isEmpty()) {
                return;
            }
            for (int i = 0; i < memberInfo.size(); i++) {
                BgmdShrekDao.getInstance().calcRule(conn, model, cubeNumber,
                    SysDimensionEnum.Version.getNumber(), memberInfo.get(i), rules.get(i), false);
            }
        }
    }



	/**
	 * Returns members of a number under a range. When the dimension has view ids, the results of
	 * all views are merged into one list, which may be empty. Otherwise the default view 0 is used
	 * and the cache's own result, possibly null, is returned.
	 */
	public List<Member> getMember(String dimNumber, String number, int range, Map<String, List<Long>> viewGroupViewsMap, IModelCacheHelper cachehelper) {
		List<Member> members = new ArrayList<>(10);
		List<Long> viewIds = viewGroupViewsMap == null ? null : viewGroupViewsMap.get(dimNumber);
		if (viewIds != null && !viewIds.isEmpty()) {
			for (Long viewId : viewIds) {
				List<Member> _members = cachehelper.getMember(dimNumber, viewId, number, range);
				if (_members != null) {
					members.addAll(_members);
				}
			}
			return members;
		} else {
			return cachehelper.getMember(dimNumber, 0L, number, range);
		}

	}


	/**
	 * Finds a member by id in the first of the dimension's views that has it, or null if none
	 * does. Without views the default view 0 is used.
	 */
	public Member getMember(String dimNumber, Long memberId, Map<String, List<Long>> viewGroupViewsMap, IModelCacheHelper cachehelper) {
		List<Long> viewIds = viewGroupViewsMap == null ? null : viewGroupViewsMap.get(dimNumber);
		if (viewIds != null && !viewIds.isEmpty()) {
			for (Long viewId : viewIds) {
				Member m = cachehelper.getMember(dimNumber, viewId, memberId);
				if (m != null) {
					return m;
				}
			}
			return null;
		} else {
			return cachehelper.getMember(dimNumber, 0L, memberId);
		}

	}

	/**
	 * Same view search as the id variant, but by member number; buildMemberId and others call
	 * getId or getNumber on the result directly.
	 */
	public Member getMember(String dimNumber, String memberNumber, Map<String, List<Long>> viewGroupViewsMap, IModelCacheHelper cachehelper) {
		List<Long> viewIds = viewGroupViewsMap == null ? null : viewGroupViewsMap.get(dimNumber);
		if (viewIds != null && !viewIds.isEmpty()) {
			for (Long viewId : viewIds) {
				Member m = cachehelper.getMember(dimNumber, viewId, memberNumber);
				if (m != null) {
					return m;
				}
			}
			return null;
		} else {
			return cachehelper.getMember(dimNumber, 0L, memberNumber);
		}

	}

	/**
	 * 保存版本对比并删除其历史对比报告数据（每个dto只执行一次）
	 */
	private void deleteHistory(VersionConstrastCheckDto dto, DynamicObject vco) {
		// The hasDeletedHistory flag on the DTO makes the delete happen at most once per query,
		// although it is reached from batch flushes, the final save and the float-row save. The
		// header is saved and its old report rows deleted in one new transaction.
		if (dto == null || dto.isHasDeletedHistory()) {
			return;
		} else {
			dto.setHasDeletedHistory(true);
			try( TXHandle tx = TX.requiresNew("deleteVersionContrastReport")){
				SaveServiceHelper.save(new DynamicObject[]{vco});
				QFilter filter = new QFilter("verconstrast.id", "=", vco.getLong("id"));
				DeleteServiceHelper.delete("bgm_versioncontrastreport", filter.toArray());
			}



		}

	}

	/**
	 * 查询目标报表
	 */
	private DynamicObject queryTargetProcess(VersionConstrastParam param, Long targetversionid, Long targetdatatypeid) {
		// Finds the report process of the same model, template, entity and period as the current
		// one but with the target version and data type. Returns null if the current process or
		// such a target process is missing.
		DynamicObject curProcess = BusinessDataServiceHelper.loadSingleFromCache(param.getProcessId(), "eb_reportprocess", "id,template.id,entity.id,period.id");
		if (curProcess == null) {
			return null;
		}
		QFilter filter = new QFilter("model.id", "=", param.getModelId());
		filter.and("template.id", "=", curProcess.getLong("template.id"));
		filter.and("entity.id", "=", curProcess.getLong("entity.id"));
		filter.and("period.id", "=", curProcess.getLong("period.id"));
		filter.and("version.id", "=", targetversionid);
		filter.and("datatype.id", "=", targetdatatypeid);
		DynamicObject targetProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "id,template.id", filter.toArray());
		return targetProcess;
	}

	/**
	 * 判断浮动行是否相同
	 */
	private void queryFloatRows(AbstractFormPlugin plugin, VersionConstrastParam param, DynamicObject vco, VersionConstrastCheckDto dto) {

		// Compares float rows of the current report with those of the target report and adds one
		// synthetic report row when the target has extra rows. Only runs when all inputs are
		// present and the report has float areas.
		if (plugin == null || param == null || param.getFloatRow() == null || vco == null || dto == null) {
			return;
		}
		//是否有浮动行
		if (!param.isHasFloat()) {
			return;
		}
		// Target scheme and process type are cleared first, so a failed lookup leaves no stale
		// values for openReport.
		dto.setTargetProcessType(null);
		dto.setTargetSchemeId(null);
		//查询目标结果
		DynamicObject targetProcess = queryTargetProcess(param, vco.getLong("targetversion.id"), vco.getLong("targetdatatype.id"));
		if (targetProcess == null) {
			return;
		}
		// The target template is built with the current entity view when one is set.
		ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(targetProcess.getLong("template.id")), plugin.getPageCache(), StringUtils.isNotEmpty(param.getCurrentEntityViewId()) ? IDUtils.toLong(param.getCurrentEntityViewId()) : null);
		templateModel.setModelId(param.getModelId());

		// A standalone FixReportProcess is bound to the main view when called from the comparison
		// list, otherwise to the plugin's own view, and set to the target process.
		AbstractReportPlugin reportPlugin = new FixReportProcess();
		if (plugin instanceof VersionConstrastPlugin) {
			reportPlugin.setView(plugin.getView().getMainView());
		} else {
			reportPlugin.setView(plugin.getView());
		}

		reportPlugin.initialize();
		reportPlugin.setProcessId(targetProcess.getLong("id"));
		reportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(targetProcess.getLong("id"), "eb_reportprocess");
		boolean isFromTask = ProcessTypeEnum.TASK.getNumber().equals(param.getProcessType());
		if (dynamicObject == null) {
			log.info("queryTargetProcess-dynamicObject-null");
			return;
		}
		long modelId = dynamicObject.getLong("model.id");
		// The target process must be referenced by a task or a scheme. Without references there is
		// no context to open it in, so the method stops.
		Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(dynamicObject.getLong("id"), modelId);
		//如果没有报表的引用 直接返回
		if (quotes == null || quotes.isEmpty()) {
			log.info("queryTargetProcess-quotes-null");
			return;
		}
		Long reportOrTaskIdLong = null;
		//当前是报表取编制方案，当前是任务取任务
		if (ProcessTypeEnum.REPORT.getNumber().equals(param.getProcessType())) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(), "eb_schemeassign");
			reportOrTaskIdLong = obj.getLong("scheme.id");
		} else if (param.getProcessType().equals(ProcessTypeEnum.TASK.getNumber())) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(), "eb_taskprocess");
			reportOrTaskIdLong = obj.getLong("task.id");
		}
		//遍历引用类型进行查找
		reportPlugin.setTaskProcessId(0L);
		// From a task: prefer the task reference whose task id matches the current task (only when
		// the current task process id is set), otherwise the first task reference visited. Without
		// task references the first scheme reference is used, with its getSourceId.
		if (isFromTask) {
			//找当前的任务引用 能不能找到
			ReportProcessQuote quoto = null;
			Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
			if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
				for (ReportProcessQuote q : reportProcessQuotes) {
					if (IDUtils.isNotNull(param.getTaskProcessId())&&   q.getReportOrTaskIdLong().equals(reportOrTaskIdLong)) {
						quoto = q;
						break;
					}
					if (quoto == null) {
						quoto = q;
					}
				}


				if (quoto != null) {
					reportPlugin.setTaskProcessId(quoto.getSourceId2());
					reportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
				}

			} else {
				log.info("没有找到任务找编制方案看能否找到引用");
				reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
				if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
					ReportProcessQuote next = reportProcessQuotes.iterator().next();
					reportPlugin.setTaskProcessId(next.getSourceId());
					reportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
				}

			}

		} else {
			// From a report: prefer a scheme reference whose getSourceId2 is one of the current
			// scheme's assignments in this model, otherwise the first scheme reference visited.
			ReportProcessQuote quoto = null;
			Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
			if (!CollectionUtils.isEmpty(reportProcessQuotes) && IDUtils.isNotNull(reportOrTaskIdLong)) {

				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and("scheme", "=", reportOrTaskIdLong);
				DynamicObjectCollection id = QueryServiceHelper.query("eb_schemeassign", "id",
						new QFilter[]{qFilter});

				if (!CollectionUtils.isEmpty(id)) {


					Set<Long> idSet = id.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

					for (ReportProcessQuote q : reportProcessQuotes) {
						if (idSet.contains(q.getSourceId2())) {
							quoto = q;
							break;
						}
						if (quoto == null) {
							quoto = q;


						}


					}

					if (quoto != null) {
						reportPlugin.setTaskProcessId(quoto.getSourceId2());
					}
				}


			}

			// If no scheme reference fits, the first task reference is used, and the process type
			// switches to task.
			if (IDUtils.isNull(reportPlugin.getTaskProcessId())) {

				reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
				log.info("没有找到方案找任务看能否找到引用");
				if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
					ReportProcessQuote next = reportProcessQuotes.iterator().next();
					reportPlugin.setTaskProcessId(next.getSourceId2());
					reportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
				}
			}








		}

		if (IDUtils.isNull(reportPlugin.getTaskProcessId())) {
			log.info("no-found-taskprocessid");
			return;
		}
		// The chosen context is kept in the DTO; openReport uses it to open the target report in
		// the same context.
		dto.setTargetSchemeId(reportPlugin.getTaskProcessId());
		dto.setTargetProcessType(reportPlugin.getProcessType());


		//处理默认维度值
		Map<String, String> defaultDimMemberMap = new HashMap<>(10);
		IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(param.getModelId());
		if (param.getDefaultDimMember() != null) {
			for (Map.Entry<String, Long> entry : param.getDefaultDimMember().entrySet()) {
				if (SysDimensionEnum.Version.getNumber().equals(entry.getKey())) {
					defaultDimMemberMap.put(entry.getKey(), cachehelper.getDimension(entry.getKey()).getMember(0L, vco.getLong("targetversion.id")).getNumber());
				} else if (SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
					defaultDimMemberMap.put(entry.getKey(), cachehelper.getDimension(entry.getKey()).getMember(0L, vco.getLong("targetdatatype.id")).getNumber());
				} else {
					defaultDimMemberMap.put(entry.getKey(), this.getMember(entry.getKey(), entry.getValue(), param.getViewGroupViewsMap(), cachehelper).getNumber());
				}
			}
		}

		templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(defaultDimMemberMap, templateModel, cachehelper);

		reportPlugin.setTemplateModel(templateModel);
		reportPlugin.setCurrentEntityNumber(param.getCurrentEntityNumber());
		reportPlugin.setCurrentEntityLongNumber(param.getCurrentEntityLongNumber());
		reportPlugin.setCurrentEntityViewId(param.getCurrentEntityViewId());
		// Template base info and the current period are placed in the page cache before
		// afterCreateNewData builds the target report.
		plugin.getView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		if (StringUtils.isNotEmpty(param.getPeriodId())) {
			plugin.getView().getPageCache().put("CURRENT_PERIOD", param.getPeriodId());
		}

		reportPlugin.setFilterMemberMap(new ArrayList<>(1));
		reportPlugin.afterCreateNewData(null);
		//获取浮动行
		Set<String> targetFloatRows = buildFloatRow(reportPlugin);
		if (targetFloatRows == null || targetFloatRows.isEmpty()) {
			return;
		}
		// Keys also present in the current report are removed, so only rows that exist in the
		// target alone remain.
		targetFloatRows.removeAll(param.getFloatRow());
		if (!targetFloatRows.isEmpty()) {
			// The extra rows become one synthetic data item. Its member text and current-value
			// text say how many rows the target has over the current version, and its diff value
			// is the count.
			VersionConstrastData data = new VersionConstrastData();
			data.setDynamicrow(true);
			data.setMember(ResManager.loadKDString("差异的浮动行", "VersionConstrastHelper_3", "epm-eb-formplugin"));
			data.setCurValue(
					ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin", vco.getString("targetversion.name"),
							vco.getString("targetdatatype.name"), vco.getString("curversion.name"), vco.getString("curdatatype.name"),
							targetFloatRows.size()));
			data.setDiffValue(String.valueOf(targetFloatRows.size()));
			DynamicObject floatObj = buildReport(data, vco, new HashMap<>(), cachehelper, new LinkedList<>());
			// The synthetic row is saved as a report row and raises diffcount by one;
			// deleteHistory runs first in case no cell rows were saved.
			if (floatObj != null) {
				vco.set("diffcount", vco.getInt("diffcount") + 1);
				deleteHistory(dto, vco);
				try(TXHandle tx= TX.requiresNew("saveVersionContrastFloat")){
					SaveServiceHelper.save(new DynamicObject[]{floatObj});
				}



			}

			// The extra row keys are kept as JSON in curNote; openReport passes this note when
			// opening the target report.
			data.setCurNote(JSONUtils.toString(targetFloatRows));
			dto.setFloatRow(data);
		}
	}

	/**
	 * 获取显示单位
	 */
	private DataUnitEnum getUnit(VersionConstrastParam param) {
		String unit = param.getUnit();
		DataUnitEnum unitEnum = DataUnitEnum.YUAN;
		if (StringUtils.isNotEmpty(unit)) {
			unitEnum = DataUnitEnum.getEnumByIndex(Integer.parseInt(unit));
		}
		return unitEnum;
	}

	/**
	 * 构建指标样式
	 */
	private Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> buildStyleMap(VersionConstrastParam param) {
		return param.getUnitSetting();
	}


	/**
	 * 查询指标的数据类型和小数位
	 */
	public void queryDecimalnums(IModelCacheHelper modelCache, Map<String, String> metricDataTypes, Map<String, Integer> decimalnums) {

		// Reads every metric member of the model's metric dimension and fills both maps keyed by
		// metric number.
		QFilter filter = new QFilter("model", "=", modelCache.getModelobj().getId());
		filter.and(new QFilter("dimension", "=", modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId()));
		DynamicObjectCollection col = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "id,number,datatype,decimalnum", filter.toArray());
		if (col != null) {
			col.forEach(f -> {
				metricDataTypes.put(f.getString("number"), f.getString("datatype"));
				decimalnums.put(f.getString("number"), f.getInt("decimalnum"));
			});

		}

	}

	/**
	 * Lazily filled map from DataUnitEnum value string to enum, used to resolve a metric's own
	 * unit from its style.
	 */
	private Map<String, DataUnitEnum> dataunits =  new HashMap<>();

	public Map<String, DataUnitEnum> getDataunits(){
		if(dataunits.isEmpty()){
			for(DataUnitEnum dataunit:DataUnitEnum.values()){
				dataunits.put(dataunit.getValue(),dataunit);
			}
		}
		return dataunits;
	}


	/**
	 * 构建精度和单位
	 */
	private void setUnitPrecision(Map<String, Integer> decimalnums, DataUnitEnum unitEnum, Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean,
					BigDecimal>> styleMap, String metricNumber,
			VersionConstrastSimpleData data) {
		// Precision always comes from the metric's decimal places. Without a style or with p1 true
		// the report unit is used. Otherwise p2's integer value is looked up as a string, e.g. p2
		// of 1000 looks up "1000", and an unknown value falls back to YUAN.
		kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal> style = styleMap.get(metricNumber);
		data.setPrecision(decimalnums.get(metricNumber));
		if (style == null) {
			data.setUnit(unitEnum);
		} else {
			if (style.p1) {
				data.setUnit(unitEnum);
			} else {
				data.setUnit(getDataunits().get(String.valueOf(style.p2.intValue())));
			}
			if (data.getUnit() == null) {
				data.setUnit(DataUnitEnum.YUAN);

			}
		}
	}

	/**
	 * 同步数据
	 */
	private void syncDatas(List<VersionConstrastNode> leafNodes) {
		// Passes the clear flag to every node's syncData; it is true only when there are more than
		// 10000 leaves.
		if (leafNodes != null) {
			//true是清空值
			boolean isClearData = leafNodes.size() > 10000;
			for (VersionConstrastNode node : leafNodes) {
				node.syncData(isClearData);
			}
		}
	}



	private static final double HEIGH = 36;

	public static final String BORDER = "1px solid #D9D9D9";

	private static final String ALIGN_CENTER = "center";

	private static final String ALIGN_TEXT_LEFT = "flex-start";

	private static final String ALIGN_PANEL_LEFT = "flex-start";

	public static final String HEAD_BACKGROUP = "#F2F2F2";


    /**
     * Callback run for each data node of the result tree. memberMap holds dimension id to member
     * id and memberNumberMap holds dimension number to member number for the node's full path.
     */
    public static interface IBuildMember {
        /**
         * 构建节点数据
         */
        void build(@NotNull VersionConstrastNode node, @NotNull Map<Long, Long> memberMap, @NotNull Map<String, String> memberNumberMap,
                   @NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo, @NotNull IModelCacheHelper modelCache);
    }

    /**
     * 构建维度成员
     */
    public void buildDtoMember(@NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo,
                               @NotNull IModelCacheHelper modelCache, IBuildMember builder) {
        // Starts the tree walk at the root and the first dimension with empty path maps.
        Map<Long, Long> memberMap = new HashMap<>(10);
        Map<String, String> memberNumberMap = new HashMap<>(10);

        buildDtoMember(dto, dto.getRoot(), pojo, dto.getDimensions(), dto.getShowDimensions(),
                memberMap, memberNumberMap, modelCache, 0, builder);
    }

    /**
     * Each tree level is one dimension in dto.getDimensions order, and a child's key is the
     * member's index in that dimension's member id list. The path maps are overwritten level by
     * level, so at a data node they describe the complete path.
     */
    private void buildDtoMember(@NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastNode node,
                                @NotNull VersionConstrastPojo pojo, @NotNull List<Long> dimensions, @NotNull List<Long> showDimensions,
                                @NotNull Map<Long, Long> memberMap, @NotNull Map<String, String> memberNumberMap,
                                @NotNull IModelCacheHelper modelCache, int dimIndex, IBuildMember builder) {
        if (node.getData() != null) {
            if (builder != null) {
                builder.build(node, memberMap, memberNumberMap, dto, pojo, modelCache);
            }
        } else if ((node.getChildNode() != null) && (!node.getChildNode().isEmpty())) {
            for (Map.Entry<Long, VersionConstrastNode> entry : node.getChildNode().entrySet()) {
                Long dimid = dimensions.get(dimIndex);
                // E.g. key 3 at the level of dimension D puts dto.getMemberIdList().get(D).get(3)
                // into the path.
                memberMap.put(dimid, dto.getMemberIdList().get(dimid).get(entry.getKey().intValue()));
                memberNumberMap.put(modelCache.getDimension(dimid).getNumber(),
                        getMember(modelCache.getDimension(dimid).getNumber(), memberMap.get(dimid), dto.getViewGroupViewsMap(), modelCache).getNumber());
                buildDtoMember(dto, entry.getValue(), pojo, dimensions, showDimensions, memberMap, memberNumberMap, modelCache, dimIndex + 1, builder);
            }
        }
    }

    /**
     * 构建成员key
     */
    private MembersKey buildMemberKey(Map<String, String> memberNumberMap, List<String> orderDims) {
        // The number map is serialized to JSON and parsed by AttachmentHelper into a key in
        // dataset dimension order, matching the keys of getTaskCellKeys.
        String keyStr = JSONUtils.toString(memberNumberMap);
        return AttachmentHelper.getMembersKeyByStr(keyStr, orderDims);
    }

    /**
     * 构建版本对比表
     */
    private DynamicObject buildReport(VersionConstrastData data, DynamicObject vco, Map<Long, Long> memberMap, IModelCacheHelper modelCache, @NotNull LinkedList<Long> ids) {
        // Maps one data item to a bgm_versioncontrastreport row. The id comes from the reserved
        // list when possible and is also written back to the data item, so list rows can be
        // matched to stored rows by id.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bgm_versioncontrastreport");
        if (ids.isEmpty()) {
            data.setId(DBServiceHelper.genGlobalLongId());
        } else {
            data.setId(ids.pop());
        }

        report.set("id", data.getId());
        report.set("verconstrast", vco);
        report.set("member", data.getMember());
        report.set("rowseq", data.getRowSeq());
        report.set("colseq", data.getColSeq());
        report.set("dynamicrow", data.isDynamicrow());
        report.set("detail", data.isDetail());
        // Version and DataType are not stored per row; they live in the header. User-defined
        // dimensions go into the userdefined collection. Every other member goes into the field
        // named after the lower-cased dimension number, e.g. Entity into entity.
        for (Map.Entry<Long, Long> entry : memberMap.entrySet()) {
            String dimNumber = modelCache.getDimension(entry.getKey()).getNumber();
            if (SysDimensionEnum.Version.getNumber().equals(dimNumber) ||
                    SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                continue;
            }
            if (BgDimensionServiceHelper.hasUserDefinedDimension(modelCache.getDimension(entry.getKey()))) {
                DynamicObject uobj = report.getDynamicObjectCollection("userdefined").addNew();
                uobj.set("fbasedataid", entry.getValue());
                continue;
            } else {
                report.set(dimNumber.toLowerCase(), entry.getValue());
            }

        }

        report.set("curvalue", data.getCurValue());
        report.set("targetvalue", data.getTargetValue());
        report.set("diffvalue", data.getDiffValue());
        report.set("diffrate", data.getDifRate());
        report.set("curnote", data.getCurNote());
        report.set("targetnote", data.getTargetNote());
        report.set("unit", String.valueOf(data.getUnit().getIndex()));
        report.set("precision", data.getPrecision());
        // Long texts are cut before saving to stay under the field length.
        checkLength(report, "member", 2000);
        checkLength(report, "fullmember", 2000);
        checkLength(report, "curvalue", 2000);
        checkLength(report, "targetvalue", 2000);
        checkLength(report, "diffvalue", 2000);
        return report;
    }

    /**
     * A value of maxLength or more characters is cut to maxLength - 10, e.g. a 2500-character text
     * with a limit of 2000 keeps its first 1990.
     */
    private void checkLength(DynamicObject report, String prop, int maxLength) {
        String value = report.getString(prop);
        if (StringUtils.isNotEmpty(value) && (value.length() >= maxLength)) {
            report.set(prop, value.substring(0, maxLength - 10));
        }
    }

    /**
     * 设置序号
     *
     * @param leafNodes 对比项节点列表
     * @param isRow     是否是行节点
     */
    private void setSeq(List<VersionConstrastNode> leafNodes, boolean isRow) {
        // Sorts the list in place by minimal sheet point and writes each node's index as its row
        // or column sequence; nodes without data keep their old value.
        if (leafNodes == null || leafNodes.isEmpty()) {
            return;
        }
        // 先按坐标点排序
        leafNodes.sort(new RowColSort(isRow));
        // 写序
        for (int index = 0; index < leafNodes.size(); index++) {
            VersionConstrastNode node = leafNodes.get(index);
            if (node.getData() == null) {
                continue;
            }
            if (isRow) {
                node.getData().setRowSeq(index);
            } else {
                node.getData().setColSeq(index);
            }
        }
    }

    /**
     * 行/列方向队列排序
     */
    static class NodeSort implements Comparator<VersionConstrastNode> {
        /**
         * 是否是行排序
         */
        private boolean isRow = true;

        /**
         * Orders nodes by stored sequences, row sequence first in row mode and column sequence
         * first in column mode, with the other as a tie-breaker. A null node or null sequence
         * sorts first.
         */
        public NodeSort(boolean isRow) {
            this.isRow = isRow;
        }

        @Override
        public int compare(VersionConstrastNode o1, VersionConstrastNode o2) {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            int r = 0;
            if (isRow) {
                r = compare(o1.getRowSeq(), o2.getRowSeq());
                if (r != 0) {
                    return r;
                }
                return compare(o1.getColSeq(), o2.getColSeq());
            } else {
                r = compare(o1.getColSeq(), o2.getColSeq());
                if (r != 0) {
                    return r;
                }
                return compare(o1.getRowSeq(), o2.getRowSeq());
            }
        }

        private int compare(Integer value1, Integer value2) {
            if (value1 == null) {
                return -1;
            }
            if (value2 == null) {
                return 1;
            }
            return value1.compareTo(value2);
        }

    }

    /**
     * 根据坐标节点排序
     */
    static class RowColSort implements Comparator<VersionConstrastNode> {
        /**
         * 是否是行排序
         */
        private boolean isRow = true;

        /**
         * Orders nodes by their top-most/left-most sheet point. Nodes without data or points sort
         * first. Point.y is the sheet row and Point.x the column.
         */
        public RowColSort(boolean isRow) {
            this.isRow = isRow;
        }

        @Override
        public int compare(VersionConstrastNode o1, VersionConstrastNode o2) {
            if (o1 == null || o1.getData() == null || o1.getPoints() == null || o1.getPoints().isEmpty()) {
                return -1;
            }
            if (o2 == null || o2.getData() == null || o2.getPoints() == null || o2.getPoints().isEmpty()) {
                return 1;
            }

            Point point1 = getMinPoint(o1, isRow);
            Point point2 = getMinPoint(o2, isRow);
            if (point1 == null) {
                return -1;
            }
            if (point2 == null) {
                return 1;
            }

            if (isRow) {
                // Row mode compares rows, then columns.
                int r = Integer.compare(point1.y, point2.y);
                if (r == 0) {
                    return Integer.compare(point1.x, point2.x);
                }
                return r;
            } else {
                int r = Integer.compare(point1.x, point2.x);
                if (r == 0) {
                    return Integer.compare(point1.y, point2.y);
                }
                return r;
            }

        }

        /**
         * Row mode picks the point with the smallest row, breaking ties by smallest column; column
         * mode the reverse.
         */
        private Point getMinPoint(VersionConstrastNode node, boolean isRow) {
            Point p = null;
            for (Point p1 : node.getPoints()) {
                if (p == null) {
                    p = p1;
                    continue;
                }
                if (isRow) {
                    if ((p1.y < p.y) || ((p1.y == p.y) && (p1.x < p.x))) {
                        p = p1;
                    }
                } else {
                    if ((p1.x < p.x) || ((p1.x == p.x) && (p1.y < p.y))) {
                        p = p1;
                    }
                }
            }
            return p;
        }

    }

    /**
     * 成员编码转换为参数的成员id
     */
    private void buildMemberId(IModelCacheHelper modelCache, Map<Long, Long> memberMap,
                               Map<String, Set<String>> queryMemberMap, Long curverisonid, Long curdatatypeid,
                               BGCell cell, Long datasetid, VersionConstrastCheckDto dto) {
        // Turns a cell's member numbers into dimension id to member id. Version and DataType
        // always take the current ids, whatever the cell holds, so virtual-version, current-side
        // and target-side cells share one key. Every number is also added to queryMemberMap.
        memberMap.clear();
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            queryMemberMap.computeIfAbsent(entry.getKey(), f -> new HashSet<>(10)).add(entry.getValue());
            Long memberId = null;
            if (SysDimensionEnum.Version.getNumber().equals(entry.getKey())) {
                memberId = curverisonid;
            } else if (SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
                memberId = curdatatypeid;
            } else {
                memberId = getMember(entry.getKey(), entry.getValue(), dto.getViewGroupViewsMap(), modelCache).getId();
            }
            memberMap.put(modelCache.getDimension(entry.getKey()).getId(), memberId);
        }
    }

    /**
     * 构建版本对比参数实体
     */
    public VersionConstrastParam buildParam(@NotNull IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportPlugin) {
        // Builds the comparison parameter from the live report. Returns null, after a tip where
        // relevant, when the report info is missing, the check range is empty or no cell of the
        // current version and data type exists.
        VersionConstrastParam param = new VersionConstrastParam();
        param.setModelId(bgFormPlugin.getModelId());
        param.setProcessId(reportPlugin.getProcessId());
        DynamicObject report = loadReportBaseInfo(reportPlugin.getProcessId());
        if (report == null) {
            return null;
        }
        AbstractReportPlugin reportProcessPlugin = reportPlugin;
        param.setTaskProcessId(reportProcessPlugin.getTaskProcessId());
        param.setProcessType(reportProcessPlugin.getProcessType());
        param.setViewGroupViewsMap(buildViewGroupViewsMap(reportPlugin.getTemplateModel(),
                reportPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID(), ModelCacheContext.getOrCreate(param.getModelId()),
                reportPlugin.getCurrentEntityViewId()));
        // Only fixed reports with float areas compare float rows.
        if (reportPlugin instanceof FixReportProcess && reportPlugin.getSpreadManager().isHasFloat()) {
            param.setHasFloat(true);
        }
        // Report variable values for the process, passed to the template range calculation so
        // variable members resolve to real members.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(reportProcessPlugin.getProcessType(),
                bgFormPlugin.getModelId(), reportProcessPlugin.getTaskProcessId(), "1");

        ReportCheckRange reportCheckRange = getReportCheckRange(bgFormPlugin, reportPlugin, varValues);
        if (reportCheckRange == null) {
            bgFormPlugin.getView().showTipNotification(ResManager.loadResFormat("当前报表中没有%1%2的数据。", "VersionConstrastHelper_5",
                    "epm-eb-formplugin", report.getString("version.name"), report.getString("datatype.name")));
            return null;
        }
        param.setCheckRange(reportCheckRange);

        IModelCacheHelper cacheHelper = reportPlugin.getModelCacheHelper();
        if (cacheHelper == null) {
            cacheHelper = ModelCacheContext.getOrCreate(param.getModelId());
        }
        // Collects readable member numbers per dataset dimension, as a union over the dimension's
        // views or from view 0. A null set means no restriction for that dimension.
        List<Dimension> dimensions = cacheHelper.getDimensionList(reportCheckRange.getDatasetId());
        Map<String, Set<String>> permNumbers = new HashMap<>(dimensions.size());
        Long busModelid = cacheHelper.getBusModelByDataSet(param.getDataSetId());
        for (Dimension dim : dimensions) {
            List<Long> viewIds = param.getViewGroupViewsMap().get(dim.getNumber());
            Set<String> numbers = null;
            if (viewIds != null && !viewIds.isEmpty()) {
                for (Long viewId : viewIds) {
                    Set<String> _numbers = DimMembPermHelper.getPermMembNumbers(dim.getNumber(), param.getModelId(),
                            busModelid, viewId, DimMembPermType.READ, true);
                    if (_numbers != null) {
                        if (numbers == null) {
                            numbers = new HashSet<>(10);
                        }
                        numbers.addAll(_numbers);
                    }
                }
            } else {
                numbers = DimMembPermHelper.getPermMembNumbers(dim.getNumber(), param.getModelId(),
                        busModelid, 0L, DimMembPermType.READ, true);
            }
            permNumbers.put(dim.getNumber(), numbers);
        }
        // Removes members the user cannot read from every check range, in place, so the cube read
        // never covers unreadable members.
        if (reportCheckRange.getCheckRangeList() != null) {
            for (CheckRange range : reportCheckRange.getCheckRangeList()) {
                Iterator<String> it;
                for (Map.Entry<String, Set<String>> entry : range.getCheckRange().entrySet()) {
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    Set<String> numbers = permNumbers.get(entry.getKey());
                    if (numbers != null) {
                        it = entry.getValue().iterator();
                        while (it.hasNext()) {
                            if (!numbers.contains(it.next())) {
                                it.remove();
                            }
                        }
                    }
                    if (entry.getValue().isEmpty()) {
                    }
                }
            }
        }


        // Maps the sheet coordinates of all cells whose version and data type equal the report's
        // own; the query uses this map to locate each difference.
        VersionConstrastCheckDto rowCol = buildRowCol(bgFormPlugin, reportPlugin, report.getLong("version.id"),
                report.getLong("datatype.id"), param.getViewGroupViewsMap());

        param.setRowCol(rowCol);
        if (rowCol == null || rowCol.isEmpty()) {
            bgFormPlugin.getView().showTipNotification(ResManager.loadResFormat("当前报表中没有%1%2的数据。", "VersionConstrastHelper_5",
                    "epm-eb-formplugin", report.getString("version.name"), report.getString("datatype.name")));
            return null;
        }

        // Current float-row keys; queryFloatRows subtracts them from the target's keys.
        param.setFloatRow(buildFloatRow(reportPlugin));

        // 当前页多维度编码
        Map<String, Long> pageViews = new HashMap<>(10);
        if (reportPlugin.getSpreadManager().getPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> entry :
                    reportPlugin.getSpreadManager().getPageViewDims().entrySet()) {

                pageViews.put(entry.getKey(), getMember(entry.getKey(), entry.getValue().getNumber(),
                        param.getViewGroupViewsMap(), cacheHelper).getId());
            }
        }
        param.setDefaultDimMember(pageViews);


        param.setCurrentEntityLongNumber(reportPlugin.getCurrentEntityLongNumber());
        param.setCurrentEntityNumber(reportPlugin.getCurrentEntityNumber());
        param.setCurrentEntityViewId(reportPlugin.getCurrentEntityViewId());
        // The current period comes from the report page's cache entry CURRENT_PERIOD.
        param.setPeriodId(reportPlugin.getView().getPageCache().get("CURRENT_PERIOD"));
        String dataunit = reportPlugin.getTemplateModel().getTemplateBaseInfo().getDataunit();
        param.setUnit(dataunit);
        param.setUnitSetting(OlapQuerySync.getUnitSettings(reportPlugin.getTemplateModel()));
        return param;
    }


    /**
     * 构建多维度集合编码
     */
    public Map<String, List<Long>> buildViewGroupViewsMap(ITemplateModel templateModel, Long dataSetId,
                                                          IModelCacheHelper cacheHelper, String orgViewId) {
        // Collects view ids per dimension, template views first and dataset views next, so the
        // getMember helpers try template views first. The current entity view is appended to the
        // Entity list.
        Map<String, List<Long>> views = new HashMap<>(5);
        List<Dimension> dimensions = cacheHelper.getDimensionList(dataSetId);
        if (dimensions != null && !dimensions.isEmpty()) {
            Set<String> dimNumbers = new HashSet<>(dimensions.size());
            for (Dimension dim : dimensions) {
                dimNumbers.add(dim.getNumber());
            }

            Map<String, Long> dimViews = templateModel.getDimemsionViews();

            addViewIds(views, dimNumbers, dimViews);
            if (IDUtils.isNotNull(dataSetId)) {
                Map<String, Long> viewsByDataSet = cacheHelper.getViewsByDataSet(dataSetId);
                addViewIds(views, dimNumbers, viewsByDataSet);
            }
        }

        if (StringUtils.isNotEmpty(orgViewId)) {
            views.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), f -> new ArrayList<>(3)).
                    add(Long.parseLong(orgViewId));
        }

        return views;
    }

    /**
     * A key matches a dimension either exactly or by its part before the first underscore, e.g.
     * Entity_2 is added under Entity. A key starting with an underscore or naming no dataset
     * dimension is ignored.
     */
    public void addViewIds(Map<String, List<Long>> views, Set<String> dimNumbers,
                           Map<String, Long> dimViews) {
        if (dimViews != null) {
            String dimNumber;
            for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
                dimNumber = null;
                if (dimNumbers.contains(entry.getKey())) {
                    dimNumber = entry.getKey();
                    if (dimNumber != null) {
                        views.computeIfAbsent(entry.getKey(), f -> new ArrayList<>(3)).add(entry.getValue());
                    }
                    continue;
                } else if (entry.getKey().indexOf("_") > 0) {
                    dimNumber = entry.getKey().substring(0, entry.getKey().indexOf("_"));
                    if (dimNumbers.contains(dimNumber)) {
                        views.computeIfAbsent(dimNumber, f -> new ArrayList<>(3)).add(entry.getValue());
                    }
                }
            }
        }
    }

	/**
	 * Returns the float-row keys of a fixed report, or null when the report is not fixed or has no
	 * float areas.
	 */
	private Set<String> buildFloatRow(AbstractReportPlugin reportPlugin) {
		if(!(reportPlugin instanceof FixReportProcess) || !reportPlugin.getSpreadManager().isHasFloat()) {
			return null;
		}
		Set<String> floatRow = null;
		try{
			FixReportProcess fixPlugin = (FixReportProcess)reportPlugin;
			IModelCacheHelper modelcache = fixPlugin.getModelCacheHelper();
			// The result set is created only when some area has float settings; otherwise the
			// query still runs but null is returned.
			if (fixPlugin.getTemplateModel() != null && fixPlugin.getTemplateModel().getAreaRanges() != null) {
				for (IMultiAreaSetting area : fixPlugin.getTemplateModel().getAreaRanges()) {
					if(area.getFloatInfos() != null && !area.getFloatInfos().isEmpty()) {
						floatRow = new HashSet<>(16);
						break;
					}
				}
			}
			OlapQuerySync olapQuerySync = new OlapQuerySync(fixPlugin.getTemplateModel(),fixPlugin.getSpreadManager(),fixPlugin.getspreadContainer(), modelcache);
			olapQuerySync.setProcessId(fixPlugin.getTaskProcessId());
			olapQuerySync.setProcessType(fixPlugin.getProcessType());
			// The current entity is resolved in the entity view so the float query uses its number
			// and long number; the long number is also written back to the plugin.
			Member orgMember =  modelcache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(fixPlugin.getCurrentEntityViewId()), fixPlugin.getCurrentEntityNumber());
			if(orgMember != null) {
				olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
				olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
				fixPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
			}
			// Template and centralized filters are resolved to member numbers so only float rows
			// within those filters are listed.
			List<Map<String, List<MemberCondition>>> filterMemberList = fixPlugin
					.getFilterWithFilterAndCentralized();
			List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
			if (CollectionUtils.isNotEmpty(filterMemberList)) {
				Long modelId = modelcache.getModelobj().getId();
				MemberPropCache memberPropCache = fixPlugin.getModelPropCache(modelId);
				IModelCacheHelper modelCacheHelper = fixPlugin.getModelCacheHelper(modelId);
				Long bizModel = fixPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel();
				ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache,
						modelCacheHelper, filterMemberNumberList, bizModel, fixPlugin.getCurrentEntityNumber());
			}
			if (CollectionUtils.isNotEmpty(filterMemberNumberList)) {
				olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
			}
			List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
			if(floatRows != null && floatRow != null){
				// Each key is the float row's number followed by "!dim_member" per float
				// dimension, e.g. row number R with dimensions Account and Entity and items X and
				// Y gives R!Account_X!Entity_Y.
				StringBuilder key = new StringBuilder();
				for(FloatRows row:floatRows){
					if(row.getFloatRows() != null){
						for(FloatRows.FloatRow oneRow:row.getFloatRows()){
							key.setLength(0);
							key.append(row.getNumber());
							for(int d=0;d<row.getFloatDims().size();d++){
								key.append("!");
								key.append(row.getFloatDims().get(d)).append("_");
								key.append(oneRow.getColItems().get(d));
							}
							floatRow.add(key.toString());
						}
					}
				}
			}
		}catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealException(reportPlugin.getView(), "buildFloatRow", e);
		}
		return floatRow;
	}

	//构建行列
	private VersionConstrastCheckDto buildRowCol(@NotNull IBgTaskExecutePlugin bgFormPlugin, AbstractReportPlugin reportPlugin, Long curversionid, Long curdatatypeid, Map<String, List<Long>> viewGroupViewsMap) {
		// Dynamic and fixed reports keep their row/column members differently; any other plugin
		// yields null, which buildParam treats as no data.
		if (reportPlugin instanceof kd.epm.eb.formplugin.report.reportview.DynamicReportProcess) {
			return buildDynamicReportColRow((kd.epm.eb.formplugin.report.reportview.DynamicReportProcess) reportPlugin, curversionid, curdatatypeid, viewGroupViewsMap);
		} else if (reportPlugin instanceof FixReportProcess) {
			return buildFixReportColRow(bgFormPlugin, (FixReportProcess) reportPlugin, curversionid, curdatatypeid, viewGroupViewsMap);
		}
		return null;
	}

	private VersionConstrastCheckDto buildFixReportColRow(IBgTaskExecutePlugin bgFormPlugin, FixReportProcess reportPlugin, Long curversionid, Long curdatatypeid, Map<String, List<Long>> viewGroupViewsMap) {
		// Walks every value cell of every area of a fixed report. It combines page, area-page, row
		// and column members, and keeps the point of each cell whose version and data type equal
		// the current ones.
		VersionConstrastCheckDto rowCol = new VersionConstrastCheckDto();
		IEbSpreadManager spreadManager=reportPlugin.getSpreadManager();
		IModelCacheHelper modelcache=ModelCacheContext.getOrCreate(bgFormPlugin.getModelId());
		modelcache.getDimensionList(spreadManager.getDatasetid()).forEach(f -> rowCol.getDimensions().add(f.getId()));
		Long versionDimId = modelcache.getDimension(SysDimensionEnum.Version.getNumber()).getId();
		Long datatypeDimId = modelcache.getDimension(SysDimensionEnum.DataType.getNumber()).getId();
		Map<Long, Long> members = new HashMap<>(10);
		Map<Long, Long> pagemembers = new HashMap<>(10);
		Map<Long, Long> rowmembers = new HashMap<>(10);
		// Page members are resolved in the view that applies to the dimension; a failure is logged
		// with key, number and view, then rethrown.
		if (spreadManager.getPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> f : spreadManager.getPageViewDims().entrySet()) {
            	Long viewId = null;
				try{
					Dimension dim = modelcache.getDimension(f.getKey());
					viewId = DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), dim.getNumber(), null);
					pagemembers.put(dim.getId(), modelcache.getMember(f.getKey(), viewId, f.getValue().getNumber()).getId());
				}catch (Throwable e) {
					log.info("key:" + f.getKey() + " number = " + f.getValue().getNumber() + " viewId = " + viewId);
					throw e;
				}
            }
        }
		// For float reports virtualModelCallBack is called with a window of rows 0 to 1000000 and
		// columns 0 to the value area's x_end before the walk. Failures are only debug-logged.
		if(spreadManager.isHasFloat()) {
			try{
				LinkedHashMap dataInfo=new LinkedHashMap(10);
				LinkedHashMap<String ,Integer> data=new LinkedHashMap<>(16);
				dataInfo.put("data",data);
				data.put("topRow",0);
				data.put("bottomRow",1000000);
				data.put("leftCol",0);
				data.put("rightCol",((FixSpreadManager)spreadManager).getValueStartEnds().getX_end());
				reportPlugin.virtualModelCallBack(dataInfo);
			}catch (Throwable e) {
				log.debug("", e);
			}
		}
		for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
			MultiAreaManager.ValueArea valueRowColStart=multiAreaManager.getValueAreaStart();
			int row_start=valueRowColStart.getRow_start(); //数据区域开始的行
			int col_start=valueRowColStart.getCol_start(); //数据区域开始的列
			List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
			List<String> col_dimnums = multiAreaManager.getColpartitionDims();
			// The row header count defaults to the number of row dimensions and is replaced by the
			// actual row headers when present.
			int rowHeadDimsCount = row_dimnums.size();
			if (multiAreaManager.getRowHeaders() != null){
				rowHeadDimsCount = multiAreaManager.getRowHeaders().size();
			}
			int colHeadDimsCount = col_dimnums.size();
			int rowSize = multiAreaManager.getRowpartitionDimMems().size();
			int colSize = multiAreaManager.getColpartitionDimMems().size();
			Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
			// Area page members are written into the shared page map, so they also apply to later
			// areas unless overwritten.
			if (areaPageViewDims != null) {
				areaPageViewDims.entrySet().forEach(f -> {
					pagemembers.put(modelcache.getDimension(f.getKey()).getId(),
							modelcache.getMember(f.getKey(),
									DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(),
											spreadManager.getDatasetid(), f.getKey(), multiAreaManager.getAreaIndex()),
									f.getValue().getNumber()).getId());
				});
			}
			//row的计算需要加上列的层级
			for (int y = 0; y <= multiAreaManager.getAreaRange().getY_end() + row_start + colHeadDimsCount; y++) {
				//行坐标
				//浮动情况下行rows(Y)不一定能代表绝对行
				int row = multiAreaManager.getFloatonWhere() == 1 ? y - row_start - colHeadDimsCount : y - row_start;
				if (row < 0 || row > rowSize - 1) {
					continue;
				}
				List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
				if (row_dimMembers == null || row_dimMembers.size() == 0) continue;
				//从成员来
				long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
				if (row_dimnums.size() != rowDimCount) {
					continue;
				}
				rowmembers.clear();
				buildMembers(viewGroupViewsMap, row_dimnums, row_dimMembers, multiAreaManager.getRowDimPosMap(), modelcache, rowmembers);
				//从维度来
				for (Integer x = 0; x <= multiAreaManager.getAreaRange().getX_end() + col_start + rowHeadDimsCount; x++) {
					//列坐标
					int col = multiAreaManager.getFloatonWhere() == 0 ? x - col_start - rowHeadDimsCount : x - col_start;
					if (col < 0 || col > colSize - 1) {
						continue;
					}
					int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col + rowHeadDimsCount : col;
					List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
					if (col_dimMembers == null || col_dimMembers.size() == 0) continue;

					// The page map goes in first and row and column members override it, so cell
					// members win over page members for the same dimension.
					members.clear();
					members.putAll(pagemembers);
					members.putAll(rowmembers);
					buildMembers(viewGroupViewsMap, col_dimnums, col_dimMembers, multiAreaManager.getColDimPosMap(), modelcache, members);
					if (curversionid.equals(members.get(versionDimId)) && curdatatypeid.equals(members.get(datatypeDimId))) {
						rowCol.add(members, null, Lists.newArrayList(new Point(x, y)));
					}
				}
			}
		}
		return rowCol;
	}


	private VersionConstrastCheckDto buildDynamicReportColRow(DynamicReportProcess reportPlugin, Long curversionid, Long curdatatypeid, Map<String, List<Long>> viewGroupViewsMap) {
		// Walks the first sheet of a dynamic report from the value-area start to the real maximum
		// row and column. Row and column member lists are indexed directly by absolute sheet row
		// and column.
		VersionConstrastCheckDto rowCol = new VersionConstrastCheckDto();
		IEbSpreadManager spreadManager=reportPlugin.getSpreadManager();
		ISheet sheet = spreadManager.getEbook().getSheet(0);
		int valueAreaRowStart = sheet.getValueAreaRowStart();
		int valueAreaColStart = sheet.getValueAreaColStart();
		int realMaxRows = sheet.getRealMaxRows();
		int realMaxCols = sheet.getRealMaxCols();
		List<String> row_dimnums = spreadManager.getRowpartitionDims();
		List<String> col_dimnums = spreadManager.getColpartitionDims();
		IModelCacheHelper modelcache=reportPlugin.getIModelCacheHelper();
		modelcache.getDimensionList(spreadManager.getDatasetid()).forEach(f -> rowCol.getDimensions().add(f.getId()));
		Long versionDimId = modelcache.getDimension(SysDimensionEnum.Version.getNumber()).getId();
		Long datatypeDimId = modelcache.getDimension(SysDimensionEnum.DataType.getNumber()).getId();

		Map<Long, Long> members = new HashMap<>(10);
		Map<Long, Long> pagemembers = new HashMap<>(10);
		Map<Long, Long> rowmembers = new HashMap<>(10);
		if (spreadManager.getPageViewDims() != null) {
			spreadManager.getPageViewDims().entrySet().forEach(f -> {
				pagemembers.put(modelcache.getDimension(f.getKey()).getId(), modelcache.getMember(f.getKey(), DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), f.getKey(), null), f.getValue().getNumber()).getId());
			});
		}
		for (int y = valueAreaRowStart; y < realMaxRows; y++) {
			List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(y);
			if (row_dimMembers == null || row_dimMembers.size() == 0) continue;
			rowmembers.clear();
			buildMembers(viewGroupViewsMap, row_dimnums, row_dimMembers, null, modelcache, rowmembers);
			//从维度来
			for (int x = valueAreaColStart; x < realMaxCols; x++) {
				//列坐标
				List<CellDimMember> col_dimMembers = spreadManager.getColpartitionDimMems().get(x);
				if (col_dimMembers == null || col_dimMembers.size() == 0) continue;
				members.clear();
				members.putAll(pagemembers);
				members.putAll(rowmembers);
				buildMembers(viewGroupViewsMap, col_dimnums, col_dimMembers, null, modelcache, members);
				if (curversionid.equals(members.get(versionDimId)) && curdatatypeid.equals(members.get(datatypeDimId))) {
					rowCol.add(members, null, Lists.newArrayList(new Point(x, y)));
				}
			}
		}
		return rowCol;
	}


	/**
	 * Puts one dimension id to member id entry per dimension into the target map. When a position
	 * map is given, a dimension's member is taken from its mapped position rather than its list
	 * index. Empty positions are skipped, and resolution errors are logged and rethrown.
	 */
	private void buildMembers(Map<String, List<Long>> viewGroupViewsMap, List<String> row_dimnums, List<CellDimMember> row_dimMembers, Map<String, Integer> dimensionIndexMap, IModelCacheHelper modelcache, Map<Long, Long> rowmembers) {
		for (int i = 0; i < row_dimnums.size(); i++) {
			int dimIndex = i;
			if (dimensionIndexMap != null && dimensionIndexMap.get(row_dimnums.get(i)) != null) {
				dimIndex = dimensionIndexMap.get(row_dimnums.get(i));
			}
			//行成员集合
			if (row_dimMembers.get(dimIndex) == null || StringUtils.isEmpty(row_dimMembers.get(dimIndex).getDimMemberNumber())) {
				continue;
			}
			try {
				rowmembers.put(modelcache.getDimension(row_dimnums.get(i)).getId(), getMember(row_dimnums.get(i), row_dimMembers.get(dimIndex).getDimMemberNumber(), viewGroupViewsMap, modelcache).getId());
			} catch (Throwable e) {
				log.info("index = " + i + "row-dimnums = " + JSONUtils.toString(row_dimnums) + " row_dimMembers = " + JSONUtils.toString(row_dimMembers) + "dimensionIndex = " + JSONUtils.toString(dimensionIndexMap));
				throw e;
			}
		}
	}


    private ReportCheckRange getReportCheckRange(@NotNull IBgTaskExecutePlugin bgFormPlugin, AbstractReportPlugin reportPlugin, Map<String, Map<String, String>> varValues) {
        // Builds the cube range to check: one CheckRange per fixed-report area, or a single one
        // for a dynamic report. It also records dataset, template, process, business model,
        // current period and dimension relations, and is narrowed by the central approval bill of
        // the page.
        IModelCacheHelper modelCache = reportPlugin.getModelCacheHelper();
        IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        List<CheckRange> mapList = new ArrayList<>(16);
        //查找当前内容范围
        ITemplateModel templateModel = reportPlugin.getTemplateModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        // Dimension views are initialized from the dataset before getDimemsionViews is read for
        // the areas.
        templateModel.initDimensionViewsFromDataSet();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(bgFormPlugin.getModelId());
        // 处理 页面展开成员配置
        Long processId = reportPlugin.getProcessId();
        // Page dimensions Version and DataType are pinned to the process's own members before the
        // range is computed.
        allDimMems = replacePageDim(modelCache, allDimMems, templateModel, processId);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        Map<String, Collection<String>> pageDims = new HashMap<>(pagemembentry.size());
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            String number = pageDimensionEntry.getDimension().getNumber();
            pageDims.put(number, allDimMems.get(number));
        }


        String entityViewId = reportPlugin.getCurrentEntityViewId();
        String entityNumber = reportPlugin.getCurrentEntityNumber();
        String entityLongNumber = reportPlugin.getCurrentEntityLongNumber();
        FixReportUtils fixReportUtils = new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(entityNumber);
        fixReportUtils.setCurrentOrgLongNumber(entityLongNumber);
        // 需要先计算出浮动两个轴时，单元格对应的成员
        Map<String, Set<String>>  floatMemberMap = fixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues,true);
        Set<String> entityNumberSet = new HashSet<>(16);
        // The current entity and all members returned by getAllMembers are passed to
        // addFloatRelationList.
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(entityViewId), entityNumber);
        entityNumberSet.addAll(orgMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));

        Map<String,List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(bgFormPlugin.getModelId(), memberPropCache, varValues);

        if(templateModel instanceof FixTemplateModel){
            FixTemplateModel fixModel = (FixTemplateModel) templateModel;
            fixReportUtils.addFloatRelationList(null, fixModel, reportRelationMap, entityNumberSet);
            for(IMultiAreaSetting multiAreaSetting : fixModel.getAreaRanges()){
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(
                    allDimMems.size());
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixModel.retrieveRowColMembersWithScope(areaIndex);
                if(MapUtils.isEmpty(areaRowColMembers)){
                    continue;
                }
                // Each area member is resolved through report variables. An ONLY range adds just
                // that number; any other range is expanded through the model cache under the
                // area's view.
                for(Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()){
                    // 处理 范围 和 只用
                    Set<String> areaMembers = new HashSet<>(16);
                    for(kd.epm.eb.common.model.Member member : entry.getValue()){
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                            member.getNumber(), entry.getKey(), varValues);
                        if(RangeEnum.ONLY.getIndex() == member.getRange()){
                            areaMembers.add(realDimByVar);
                        }else{
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(
                                templateModel.getDimemsionViews(),
                                datasetId,
                                entry.getKey(),
                                areaIndex);
                            List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            if(cacheMems != null){
                                areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        }

                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
                // 加入范围限制
                if(0 == multiAreaSetting.getFloatOnWhere()){
                    if(MapUtils.isEmpty(floatMemberMap)){
                        continue;
                    }

                    boolean hasEmpty = false;
                    for(Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()){
                        Set<String> floatMembers = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if(floatMembers == null){
                            continue;
                        }

                        memNumbers.retainAll(floatMembers);
                        if(memNumbers.isEmpty()){
                            hasEmpty = true;
                            break;
                        }
                    }
                    if(hasEmpty){
                        // 跳过
                        continue;
                    }
                }
                // 补全剩余维度
                for(Dimension dimension : dimensionList){
                    String dimNumber = dimension.getNumber();
                    if(areaMemberMap.containsKey(dimNumber)){
                        continue;
                    }
                    areaMemberMap.put(dimNumber, allDimMems.get(dimNumber)==null? new HashSet<>(16) : allDimMems.get(dimNumber));
                }
                // Relations are looked up by the area's range; a dynamic report uses the key
                // dynamic.
                mapList.add(new CheckRange(1, dimensionViews,areaMemberMap, reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        }else{
            mapList.add(new CheckRange(1, dimensionViews, allDimMems, reportRelationMap.get("dynamic")));
        }


        // 报表过程信息
        List<ReportProcess> reportProcessList =
            ReportProcessServiceImpl.getInstance().getReportProcess(
                Lists.newArrayList(processId));

        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(reportPlugin.getProcessId());
        reportCheckRange.setCheckRangeList(mapList);
        reportCheckRange.setBizModelId(templateModel.getTemplateBaseInfo().getBizModel());
        // The period is taken from the first process returned for this report's process id.
        reportCheckRange.setCurrPeriodId(reportProcessList.get(0).getPeriodId());
        reportCheckRange.setDimRelList(templateModel.getTemplateBaseInfo().getDimRelations());
        reportCheckRange.setDimRelMap(DimensionRelationUtils.getRelationMap(
            bgFormPlugin.getModelId(), reportCheckRange.getBizModelId(), reportCheckRange.getDimRelList()));
        ApproveUtils.getInstance().filterExamineRangeByCentralBill(
            reportCheckRange,
            ApproveBillHelper.getAppBillIdFromPage(reportPlugin.getView()),
            modelCache);
        return reportCheckRange;
    }

    /**
     * 展开维度成员配置处理
     */
    private Map<String, Set<String>> replacePageDim(IModelCacheHelper modelCache,
        Map<String, Set<String>> allDimMems,
        ITemplateModel templateModel, Long processId) {
        // Replaces the member sets of the page dimensions DataType and Version by the report
        // process's own members. Other dimensions keep their sets. The input map is returned
        // unchanged when there is no process, no page entry or nothing replaced.
        List<ReportProcess> reportProcessList =
            ReportProcessServiceImpl.getInstance().getReportProcess(
                Lists.newArrayList(processId));
        ReportProcess reportProcess = null;
        if (CollectionUtils.isNotEmpty(
            reportProcessList)) {
            reportProcess = reportProcessList.get(0);
        }
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        // 过程为空或展开维度为空时不替换
        if (reportProcess == null || CollectionUtils.isEmpty(
            pageMems)) {
            return allDimMems;
        }
        Map<String, Set<String>> newDimMembers = Maps.newHashMapWithExpectedSize(allDimMems.size());
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimNumber = pageMem.getDimension().getNumber();
            switch (dimNumber) {
                case "DataType":
                    Long dataTypeId = reportProcess.getDataTypeId();
                    Member member = modelCache.getMember(dimNumber, 0L, dataTypeId);
                    newDimMembers.put(dimNumber,
                        Sets.newHashSet(member.getNumber()));
                    break;
                case "Version":
                    Long versionId = reportProcess.getVersionId();
                    member = modelCache.getMember(dimNumber, 0L, versionId);
                    newDimMembers.put(dimNumber,
                        Sets.newHashSet(member.getNumber()));
                    break;
                default:
                    break;
            }
        }
        // 为空说明界面未出现场景&版本维度
        if (newDimMembers.isEmpty()) {
            return allDimMems;
        }
        allDimMems.forEach((dimNum, memNumbers) -> {
            if (!newDimMembers.containsKey(dimNum)) {
                newDimMembers.put(dimNum, memNumbers);
            }
        });

        return newDimMembers;
    }

    /**
     * Runs the comparison without the refresh flag.
     */
    public void versionconstast(IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin) {
        versionconstast(bgFormPlugin, reportProcessPlugin, false);
    }

    /**
     * 开启版本对比
     *
     * @param bgFormPlugin
     * @param reportProcessPlugin
     */
    public void versionconstast(IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin, boolean isRefresh) {
        // Only the version-check failure is rethrown to the caller; every other error is logged
        // and shown without a form.
        boolean isVersionCheckError = false;
        try {
            VersionConstrastParam param = buildParam(bgFormPlugin, reportProcessPlugin);
            // Nothing is compared when no current-version cell was mapped.
            if (param == null || param.getReportCheckRange() == null || param.getRowCol() == null || param.getRowCol().getRoot() == null || param.getRowCol().getRoot().getChildNode() == null || param.getRowCol().getRoot().getChildNode().isEmpty()) {
                return;
            }

            //校验版本范围
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
            // The cube client and server must be at least 9.10.0, the version named in the error
            // text.
            boolean equalsVersion = ShrekServerHelper.get().equalsVersion(modelCache.getModelobj(),
                    modelCache.getDataSet(param.getReportCheckRange().getDatasetId()),
                    9, 10, 0);
            if (!equalsVersion) {
                isVersionCheckError = true;
                throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.10.0及以上。", "VersionConstrastHelper_1", "epm-eb-formplugin", new Object[0]));
            }
            reportProcessPlugin.versionconstrast(param, getVersionConstrastView(bgFormPlugin), isRefresh);
            // The process id is recorded as having a comparison, which tabSelected and closeTab
            // rely on.
            addVersionProcessId(bgFormPlugin, reportProcessPlugin.getProcessId());
        } catch (Throwable ex) {
            if (isVersionCheckError) {
                throw ex;
            }
            log.error(ex);
            CommonServiceHelper.dealExceptionNoShowForm(reportProcessPlugin.getView(), "versionconstrast", ex);
        }
    }

    /**
     * 切换案例时清除界面数据
     *
     * @param versionconstrastplugin
     */
    public void clearVersionConstrast(VersionConstrastPlugin versionconstrastplugin) {
        // Drops the parent's record of compared reports and of the list page id, pushes that
        // change to the client, then tells the parent form to clear its comparison state.
        if (versionconstrastplugin == null || versionconstrastplugin.getView().getParentView() == null) {
            return;
        }
        versionconstrastplugin.getView().getParentView().getPageCache().remove("versionconstrastprocessid");
        versionconstrastplugin.getView().getParentView().getPageCache().remove("versionconstrast_page_id");
        versionconstrastplugin.getView().sendFormAction(versionconstrastplugin.getView().getParentView());

        String formId = versionconstrastplugin.getView().getParentView().getFormShowParameter().getFormId();
        CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId, "clearVersionConstrast", new Object[0]);
        versionconstrastplugin.sendMsg(versionconstrastplugin.getView(), cmd);
    }

    /**
     * 增加后台缓存报表Id
     *
     * @param bgFormPlugin
     * @param processId
     */
    private void addVersionProcessId(IBgTaskExecutePlugin bgFormPlugin, Long processId) {
        // The set of compared process ids is stored as a JSON list of strings under
        // versionconstrastprocessid.
        Set<String> vcp = getProcessIds(bgFormPlugin);
        vcp.add(String.valueOf(processId));
        bgFormPlugin.getView().getPageCache().put("versionconstrastprocessid", JSONUtils.toString(vcp));
    }

    /**
     * 删除后台缓存报表Id
     *
     * @param bgFormPlugin
     * @param processIds
     */
    private void removeVersionProcessId(IBgTaskExecutePlugin bgFormPlugin, Set<String> processIds) {
        Set<String> vcp = getProcessIds(bgFormPlugin);
        vcp.removeAll(processIds);
        bgFormPlugin.getView().getPageCache().put("versionconstrastprocessid", JSONUtils.toString(vcp));
    }

    /**
     * 获取已经打开的报表ID
     *
     * @param bgFormPlugin
     * @return
     */
    private Set<String> getProcessIds(IBgTaskExecutePlugin bgFormPlugin) {
        // Returns a new mutable set; it is empty when nothing is cached.
        String vp = (String) bgFormPlugin.getView().getPageCache().get("versionconstrastprocessid");
        Set<String> vcp = new HashSet<>();
        if (StringUtils.isNotEmpty(vp)) {
            vcp.addAll((Set) JSONUtils.parse(vp, Set.class));
        }
        return vcp;
    }

    /**
     * 缓存版本对比页面Id
     *
     * @param bgFormPlugin
     * @param pageId
     */
    public void cacheVersionConstrastPageId(IBgTaskExecutePlugin bgFormPlugin, String pageId) {
        bgFormPlugin.getView().getPageCache().put("versionconstrast_page_id", pageId);
    }

    public String getVersionConstrastPageId(IBgTaskExecutePlugin bgFormPlugin) {
        return bgFormPlugin.getView().getPageCache().get("versionconstrast_page_id");
    }

    /**
     * The comparison page remembers its current report under currenctprocessId; every
     * process-specific cache key depends on this value.
     */
    public Long getProcessId(IFormView versionconstrastview) {
        return IDUtils.toLong(versionconstrastview.getPageCache().get("currenctprocessId"));
    }

    public void setProcessId(IFormView versionconstrastview, Long currentProcessId) {
        versionconstrastview.getPageCache().put("currenctprocessId", String.valueOf(currentProcessId));
    }

    /**
     * 页签切换事件
     *
     * @param bgFormPlugin
     * @param reportProcessPlugin
     */
    public void tabSelected(IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin) {
        // On tab switch: if the newly selected report has a comparison, its panel is opened and
        // the list is switched to it with the switchprocess operation (unless it already shows
        // it). Otherwise the panel is closed and, if the list is in full-screen mode, flexpanelap8
        // is shown again.
        IFormView versionconstrastview = getVersionConstrastView(bgFormPlugin);
        if (versionconstrastview == null) {
            return;
        }
        if (getProcessIds(bgFormPlugin).contains(String.valueOf(reportProcessPlugin.getProcessId()))) {
            if (!reportProcessPlugin.isOpenVersionConstrast()) {
                reportProcessPlugin.openVersionConstastPanel(true);
            }
            if (reportProcessPlugin.getProcessId().equals(getProcessId(versionconstrastview))) {
                return;
            }
            versionconstrastview.getFormShowParameter().setCustomParam("processId", String.valueOf(reportProcessPlugin.getProcessId()));
            versionconstrastview.invokeOperation("switchprocess");
            bgFormPlugin.getView().sendFormAction(versionconstrastview);
        } else {
            if (reportProcessPlugin.isOpenVersionConstrast()) {
                reportProcessPlugin.openVersionConstastPanel(false);
            }
            if (Boolean.parseBoolean(versionconstrastview.getPageCache().get("showFullScreen"))) {
                bgFormPlugin.getView().setVisible(true, new String[]{"flexpanelap8"});
            }
        }

    }

    /**
     * Removes every process-specific cache key ending in !processId and every vc_status!processId
     * key for the given reports, in one batch.
     */
    public void clearVersionConstrast(VersionConstrastPlugin plugin, Set<String> reportIds) {
        if (plugin == null || plugin.getPageCache() == null) {
            log.info("closeTab-PageCache-null");
            return;
        }
        VersionConstrastHelper helper = new VersionConstrastHelper();
        List<String> removeKeys = new ArrayList<>(plugin.getPageCache().getAll().size());
        for (String key : plugin.getPageCache().getAll().keySet()) {
            for (String processId : reportIds) {
                if (helper.isCacheKey(key, processId) || ("vc_status!" + processId).equals(key)) {
                    removeKeys.add(key);
                    break;
                }
            }
        }
        plugin.getPageCache().batchRemove(removeKeys);
    }

    /**
     * 关闭页签事件
     *
     * @param bgFormPlugin
     * @param reportIds
     */
    public void closeTab(IBgTaskExecutePlugin bgFormPlugin, Set<String> reportIds) {
        // Forgets the closed reports' comparison ids and cached results on the report page, then
        // tells the comparison list page, if open, to close their tables.
        if (bgFormPlugin == null || reportIds == null || reportIds.isEmpty()) {
            return;
        }

        removeVersionProcessId(bgFormPlugin, reportIds);
        for (String id : reportIds) {
            bgFormPlugin.getView().getPageCache().remove("versionConstrastResult" + id);
        }

        IFormView versionconstrastview = getVersionConstrastView(bgFormPlugin);
        if (versionconstrastview == null) {
            return;
        }
        CommandParam cmd = new CommandParam(bgFormPlugin.getView().getEntityId(), "bgm_versionconstrast_list", "closeTable", new Object[]{reportIds});
        bgFormPlugin.sendMsg(cmd);
    }

    /**
     * 获取版本对比页
     *
     * @param bgFormPlugin
     * @return
     */
    private IFormView getVersionConstrastView(IBgTaskExecutePlugin bgFormPlugin) {
        // Returns null when no list page id is cached; otherwise the view registered under that
        // id, which may also be null.
        String pageId = getVersionConstrastPageId(bgFormPlugin);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        IFormView versionconstrastview = bgFormPlugin.getView().getView(pageId);
        return versionconstrastview;
    }

    /**
     * Relative column widths; calcWidths scales the widths of the shown columns so they add up to
     * WIDTH_TOTAL.
     */
    private int WIDTH_TOTAL = 680;
    private int WIDTH_MEMBER = 235;
    private int WIDTH_VALUE = 115;
    private int WIDTH_DIFF = 65;
    private int WIDTH_SET = 24;

    /*
    数据，格式化相关，行方法
     */
    public void fillValue(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel,
                          IModelCacheHelper cacheHelper,
                          VersionConstrastPojo versionconstrastobj,
                          VersionConstrastCheckDto dto,
                          VersionConstrastParam param) {
        // Rebuilds the list form: the header and the rows are generated as flex-panel metadata and
        // replace the items of the head and billlist controls. The target version and data type
        // combos are then set.
        if (versionConstrastPlugin == null || cacheHelper == null || versionconstrastobj == null || dto == null) {
            return;
        }

        try {
            // isFillValue is true while the list is rebuilt and is cleared in finally even when
            // rendering fails.
            this.setFillValue(versionConstrastPlugin, true);

            List<String> showColumns = getShowColumns(versionConstrastPlugin);

            Map<String, Integer> colWidths = calcWidths(showColumns);

            FlexPanelAp head = FlexPanelBuilder.buildMainAp("head", "column", "flex-start", "stretch")
                    .setGrow(1).setShrink(1)
                    .addItems(drawTitle(versionConstrastPlugin, showColumns, colWidths, cacheHelper, versionconstrastobj))
                    .setName("mainHead").get();

            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "head");
            mapHead.put("items", head.createControl().get("items"));
            versionConstrastPlugin.getView().updateControlMetadata("head", mapHead);

            FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("billlist", "column", "flex-start", "stretch")
                    .setGrow(1).setShrink(1)
                    .addItems(drawGrid(versionConstrastPlugin, dataModel, versionconstrastobj, dto, showColumns, colWidths, cacheHelper, param)).setName("mainList").get();
            mapHead = new HashMap<>();
            mapHead.put("id", "billlist");
            mapHead.put("items", gridflex.createControl().get("items"));
            versionConstrastPlugin.getView().updateControlMetadata("billlist", mapHead);

            dataModel.setValue("targetversionlist", versionconstrastobj.getTargetVersion().getNumber());
            dataModel.setValue("targetdatatypelist", versionconstrastobj.getTargetDataType().getNumber());
            versionConstrastPlugin.getView().updateView("targetversionlist");
            versionConstrastPlugin.getView().updateView("targetdatatypelist");

        } catch (Throwable ex) {
            log.error(ex);
            CommonServiceHelper.dealExceptionNoShowForm(versionConstrastPlugin.getView(), "fillValue", ex);
        } finally {
            this.setFillValue(versionConstrastPlugin, false);
        }
    }

    public void setFillValue(VersionConstrastPlugin versionConstrastPlugin, boolean isFillValue) {
        if (isFillValue) {
            versionConstrastPlugin.getView().getPageCache().put("isFillValue", "1");
        } else {
            versionConstrastPlugin.getView().getPageCache().remove("isFillValue");
        }
    }

    public boolean isFillValue(VersionConstrastPlugin versionConstrastPlugin) {
        return StringUtils.isNotEmpty(versionConstrastPlugin.getView().getPageCache().get("isFillValue"));
    }


    /**
     * 渲染数据
     *
     * @param versionConstrastPlugin
     * @param dataModel
     * @param versionconstrastobj
     */
    protected ControlAp<?> drawGrid(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel,
                                    VersionConstrastPojo versionconstrastobj,
                                    VersionConstrastCheckDto dto,
                                    List<String> showColumns,
                                    Map<String, Integer> colWidths,
                                    IModelCacheHelper cacheHelper,
                                    VersionConstrastParam param) {
        // Only the current page's items are drawn; the page is chosen by the page size and current
        // page fields.
        List<VersionConstrastData> datas = queryCurrPageDatas(versionConstrastPlugin, dataModel, versionconstrastobj, dto, cacheHelper, param);

        int size = datas.size();
        if (size == 0) {
            size = 10;
        }

        // Height is 36px per row plus 8px, e.g. 20 rows give 728.0px. An empty page reserves ten
        // rows' height for the empty-state panel.
        String height = 36.0 * size + 8.0 + "px";

        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", true, "100%", height)
                .addBorder(null, null, null, null)
                .setOverflow("hidden")
                .setDirection("column")
                .setKey("mainlist")
                .setAlignItems("stretch")
                .addPadding("0px", "0px", "0px", "0px")
                .setGrow(1).setShrink(1);

        // With no rows an icon and the message that both versions are identical are centered in
        // the list.
        if (datas == null || datas.isEmpty()) {
            builder.setDirection("column");
            builder.setJustifyContent("center");
            builder.setAlignItems("center");
            builder.addBorder(null, null, null, "1px solid #D9D9D9");

            FlexPanelBuilder icon = FlexPanelBuilder.build("flex-end", true, "81px", "50%")
                    .setDirection("column")
                    .setAlignItems("center")
                    .setOverflow("hidden");
            icon.addItems(FlexPanelBuilder.build().setFontSize(81)
                    .addVector("epmtydatas", "kdfont kdfont-kongbaiyemian", "81px", "81px", "#D6DCE7", null, "81px", "81px", false).setGrow(0).setShrink(0).setOverflow("hidden").get());
            builder.addItems(icon.get());

            FlexPanelBuilder text = FlexPanelBuilder.build("flex-start", true, "100%", "50%")
                    .setDirection("column")
                    .setAlignItems("center")
                    .setOverflow("hidden");
            String value = ResManager.loadKDString("两个版本数据完全一致，无差异。", "VersionConstrastHelper_2", "epm-eb-formplugin");
            text.addItems(getBuilder().addCell(value, "100%", "20px", "#212121").setGrow(0).setShrink(0).get());
            builder.addItems(text.get());
        } else {
            for (VersionConstrastData data : datas) {
                builder.addItems(drawRow(versionConstrastPlugin, versionconstrastobj, data, showColumns, colWidths));
            }
        }

        return builder.get();
    }

    /**
     * 渲染行
     */
    private ControlAp<?> drawRow(VersionConstrastPlugin versionConstrastPlugin,
                                 VersionConstrastPojo versionconstrastobj,
                                 VersionConstrastData data,
                                 List<String> showColumns,
                                 Map<String, Integer> colWidths) {

        // Only real cell rows get a vcrow key and are clickable; the synthetic float row is not.
        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", false, "100%", "36.0px")
                .setDirection("row").setOverflow("hidden")
                .addBorder(null, null, "1px solid #D9D9D9", "1px solid #D9D9D9")
                .setGrow(0).setShrink(0);
        if (!data.isDynamicrow()) {
            builder.setKey(this.getRowKey(data.getId()));
            builder.setClickable(true);
        }

        List<String> curValues = getValueColKeys(showColumns, "curvalue");
        List<String> targetValues = getValueColKeys(showColumns, "targetvalue");
        String tips = null;
        if (!data.isDynamicrow()) {
            tips = data.getFullMember();
        }

        builder.addItems(
                getBuilder().addCell(data.getMember(), tips, null, this.getWidth(colWidths, "member") + "px", "36.0px", false, null).setJustifyContent("flex-start").setAlignItems("center")
                        .addPadding(null, null, null, "12px").setOverflow("hidden")
                        .addBorder(null, "1px solid #D9D9D9", null, null)
                        .setClickable(false)
                        .get());

        FlexPanelBuilder allValuePanel = this.drawAllValuePanel(showColumns, colWidths, 1);
        allValuePanel.addBorder(null, "1px solid #D9D9D9", null, null);
        // The float row shows its count as a link inside the localized sentence. The sentence is
        // formatted with a placeholder for the count and split around it, e.g.
        // "A比B多%%FLOATROW%%行内容。" gives the text before, the link, then the text after.
        if (data.isDynamicrow()) {
            tips = ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin",
                    versionconstrastobj.getTargetVersion().getName(), versionconstrastobj.getTargetDataType().getName(), versionconstrastobj.getCurVersion().getName()
                    , versionconstrastobj.getCurDataType().getName(), data.getDiffValue());
            FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, "100%", "36.0px")
                    .setJustifyContent("flex-start").setOverflow("hidden").setDirection("row")
                    .addPadding(null, null, null, "12px").setAlignItems("stretch");
            String floatRowKey = "%%FLOATROW%%";
            String msg = ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin",
                    versionconstrastobj.getTargetVersion().getName(), versionconstrastobj.getTargetDataType().getName(), versionconstrastobj.getCurVersion().getName(),
                    versionconstrastobj.getCurDataType().getName(), floatRowKey);
            String[] msgs = msg.split(floatRowKey);
            FlexPanelAp href_float = this.getBuilder().addHyperLink(data.getDiffValue(), tips, "href_float", null, null, "#FB5F1F")
                    .addPadding(null, "1px", null, "1px").setShrink(0).setGrow(0)
                    .get();
            if (msg.startsWith(floatRowKey)) {
                valuePanel.addItems(href_float);
                valuePanel.addItems(this.getBuilder().addCell(msgs[0], tips, null, null, null, false, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
            } else if (msg.endsWith(floatRowKey)) {
                valuePanel.addItems(this.getBuilder().addCell(msgs[0], tips, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
                valuePanel.addItems(href_float);
            } else {
                valuePanel.addItems(this.getBuilder().addCell(msgs[0], tips, null, null, null, false, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
                valuePanel.addItems(href_float);
                valuePanel.addItems(this.getBuilder().addCell(msgs[1], tips, null, null, null, false, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
            }
            allValuePanel.addItems(valuePanel.get());
        } else {
            // Current value and note share the curvalue width, each taking 100/n percent, e.g. 50%
            // each when both are shown.
            if (!curValues.isEmpty()) {
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "curvalue") + "px", "36.0px")
                        .setJustifyContent("flex-start").setOverflow("hidden").setDirection("row")
                        .setAlignItems("stretch");

                if (curValues.contains("curvalue")) {
                    FlexPanelBuilder cell = null;
                    // Detail cells and exported views show plain text. Aggregated cells get a
                    // viewdetail key and a clickable orange style.
                    if (data.isDetail() || VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
                        cell = getBuilder().addCell(this.formatValue(data, data.getCurValue(), false), 100 / curValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    } else {
                        cell = getBuilder().addCell(this.formatValue(data, data.getCurValue(), false), null, this.getDataKey("curvalue", data.getId()), 100 / curValues.size() + "%", "36.0px", true, "#FB5F1F").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    }
                    if (curValues.size() > 1) {
                        cell.addBorder(null, "1px solid #D9D9D9", null, null);
                    }
                    valuePanel.addItems(cell.get());
                }
                if (curValues.contains("curnote")) {
                    valuePanel.addItems(getBuilder().addCell(data.getCurNote(), 100 / curValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").get());
                }
                allValuePanel.addItems(valuePanel.get());
            }
            // Target columns follow the same rules; they get a left border only when current
            // columns precede them.
            if (!targetValues.isEmpty()) {
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "targetvalue") + "px", "36.0px").setJustifyContent("flex-start")
                        .setOverflow("hidden").setDirection("row")
                        .setAlignItems("stretch");
                if (!curValues.isEmpty()) {
                    valuePanel.addBorder(null, null, null, "1px solid #D9D9D9");
                }
                if (targetValues.contains("targetvalue")) {
                    FlexPanelBuilder cell = null;
                    if (data.isDetail() || VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
                        cell = getBuilder().addCell(this.formatValue(data, data.getTargetValue(), false), 100 / targetValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    } else {
                        cell = getBuilder().addCell(this.formatValue(data, data.getTargetValue(), false), null, this.getDataKey("targetvalue", data.getId()), 100 / targetValues.size() + "%", "36.0px", true, "#FB5F1F").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    }
                    if (targetValues.size() > 1) {
                        cell.addBorder(null, "1px solid #D9D9D9", null, null);
                    }
                    valuePanel.addItems(cell.get());
                }
                if (targetValues.contains("targetnote")) {
                    valuePanel.addItems(getBuilder().addCell(data.getTargetNote(), 100 / targetValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").get());
                }
                allValuePanel.addItems(valuePanel.get());
            }
            if (showColumns.contains("diffvalue")) {

                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "diffvalue") + "px", "36.0px")
                        .setDirection("row").setAlignItems("stretch").setGrow(1).setShrink(1)
                        .setJustifyContent("flex-start").setOverflow("hidden");
                if (data.isDetail() || VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
                    valuePanel.addItems(getBuilder().addCell(this.formatValue(data, data.getDiffValue(), false), this.getWidth(colWidths, "diffvalue") + "px", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").addBorder(null, null, null, "1px solid #D9D9D9").setOverflow("hidden").get());
                } else {
                    valuePanel.addItems(getBuilder().addCell(this.formatValue(data, data.getDiffValue(), false), null, this.getDataKey("diffvalue", data.getId()), this.getWidth(colWidths, "diffvalue") + "px", "36.0px", true, "#FB5F1F").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").addBorder(null, null, null, "1px solid #D9D9D9").setOverflow("hidden").get());
                }
                allValuePanel.addItems(valuePanel.get());
            }
            // The rate column is always formatted as a percentage with two decimals, through
            // formatValue with isRate true.
            if (showColumns.contains("diffrate")) {
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "diffrate") + "px", "36.0px").setGrow(1).setShrink(1)
                        .setJustifyContent("flex-start").setOverflow("hidden").setDirection("row")
                        .setAlignItems("stretch");
                valuePanel.addItems(getBuilder().addCell(this.formatValue(data, StringUtils.toNoEmptyString(data.getDifRate()), true), this.getWidth(colWidths, "diffrate") + "px", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                        .addPadding(null, null, null, "12px").addBorder(null, null, null, "1px solid #D9D9D9").setOverflow("hidden").get());
                allValuePanel.addItems(valuePanel.get());
            }
        }
        builder.addItems(allValuePanel.get());

        return builder.get();
    }

    /**
     * Row keys are vcrow plus the report row id; getRowId reverses this and returns 0 for any
     * other key.
     */
    public String getRowKey(Long id) {
        return "vcrow" + id;
    }

    public Long getRowId(String key) {
        if (key != null && key.startsWith("vcrow")) {
            try {
                return Long.parseLong(key.substring("vcrow".length()));
            } catch (Throwable t) {

            }
        }
        return 0L;
    }

    /**
     * All non-digits are stripped, so a key such as viewdetailcurvalue123 gives 123; this works
     * because the column keys contain no digits.
     */
    public Long getDataId(String key) {
        if (StringUtils.isNotEmpty(key) && key.startsWith("viewdetail")) {
            try {
                return Long.parseLong(key.replaceAll("[^0-9]", ""));
            } catch (Throwable t) {

            }
        }
        return 0L;
    }

    public String getDataKey(String colkey, Long dataId) {
        return "viewdetail" + colkey + dataId;
    }

    /**
     * 右侧所有值的容器
     *
     * @param showColumns 显示的列
     * @param colWidths   宽度元数据
     * @param heighsize   所有值面板的行高倍数
     */
    private FlexPanelBuilder drawAllValuePanel(List<String> showColumns, Map<String, Integer> colWidths, int heighsize) {
        // The value area spans the widths of all columns but member; heighsize sets the height in
        // 36px rows.
        int totalWidth = 0;
        //减去前面的left的宽度
        for (Map.Entry<String, Integer> entry : colWidths.entrySet()) {
            if (!"member".equals(entry.getKey())) {
                totalWidth += entry.getValue();
            }
        }

        FlexPanelBuilder allValuePanel = FlexPanelBuilder.build("flex-start", false, totalWidth + "px", 36.0 * heighsize + "px")
                .setJustifyContent("flex-start").setOverflow("hidden")
                .setDirection("row").setAlignItems("stretch")
                .setGrow(1);
        return allValuePanel;
    }

    private DecimalFormat format = null;

    /**
     * Lazily created parser used to read stored numeric strings.
     */
    public DecimalFormat getFormat() {
        if (this.format == null) {
            this.format = new DecimalFormat("#.#");
        }
        return this.format;
    }

    private Format dateFormat = null;
    public static final String dateFormatString = "yyyy-MM-dd";

    public Format getDateFormat() {
        if (this.dateFormat == null) {
            this.dateFormat = new SimpleDateFormat(dateFormatString);
        }
        return this.dateFormat;
    }

	/**
	 * Numeric metrics are parsed, divided by the unit unless shown as a rate, and formatted with
	 * HALF_UP rounding at the metric's precision. Rate metrics always use the rate format. Date
	 * metrics stored as epoch millis become yyyy-MM-dd. Empty values are returned as they are.
	 */
	public String formatValue(VersionConstrastSimpleData d, String v, boolean isRate) {
		if(StringUtils.isEmpty(v)){
			return v;
		}
		if(MetricUtils.isNumeric(d.getMetricDataType().getIndex())){
			try{
				if(MetricDataTypeEnum.RATE.getIndex().equals(d.getMetricDataType().getIndex())){
					isRate = true;
				}
                BigDecimal value = this.getNumberValue(d, v, isRate);
				DecimalFormat df =new DecimalFormat(getNumberFormat(d, isRate));
				df.setRoundingMode(RoundingMode.HALF_UP);
				v = df.format(value);
			}catch(ParseException e){
				log.error(e);
			}
		}else if (MetricDataTypeEnum.isDate(d.getMetricDataType().getIndex())) {
			Date value = this.getDateValue(v);
			return getDateFormat().format(value);
		}
		return v;
	}

	public Date getDateValue(String v) {
		if(StringUtils.isEmpty(v)){
			return null;
		}
		return new Date(Convert.toLong(v));
	}
	/**
	 * Returns null for empty input. Non-rate values are divided by the unit's value with
	 * DECIMAL128 precision, e.g. 1234567 with a unit value of 10000 becomes 123.4567.
	 */
	public BigDecimal getNumberValue(VersionConstrastSimpleData d, String v,
			boolean isRate) throws ParseException {
		if(StringUtils.isEmpty(v)){
			return null;
		}
		if(MetricDataTypeEnum.RATE.getIndex().equals(d.getMetricDataType().getIndex())){
			isRate = true;
		}
		BigDecimal value = Convert.toBigDecimal(getFormat().parse(v));
		if(!isRate){
			value = value.divide(new BigDecimal(d.getUnit().getValue()), MathContext.DECIMAL128);
		}
		return value;
	}
	/**
	 * A rate flag passed in fixes the precision at 2 and adds %. A RATE metric called with the
	 * flag false keeps its own precision but still gets %. formatValue always passes true for RATE
	 * metrics, so it shows them with 2 decimals.
	 */
	public String getNumberFormat(VersionConstrastSimpleData d, boolean isRate) {
		int precision =d.getPrecision();
		if (isRate)
			precision = 2;
		if(MetricDataTypeEnum.RATE.getIndex().equals(d.getMetricDataType().getIndex())){
			isRate = true;
		}
		if(isRate){
			return MetricUtils.decimal2FormatStr(precision)+"%";
		}else{
			return MetricUtils.decimal2FormatStr(d.getPrecision());
		}
	}

	/**
	 * 展示当前页data
	 * @param versionConstrastPlugin
	 * @param dataModel
	 * @param versionconstrastobj
	 * @param dto
	 * @param cacheHelper
	 * @param param
	 * @return
	 */
	protected List<VersionConstrastData> queryCurrPageDatas(VersionConstrastPlugin versionConstrastPlugin,IDataModel dataModel,VersionConstrastPojo versionconstrastobj,VersionConstrastCheckDto dto, IModelCacheHelper cacheHelper, VersionConstrastParam param) {
		// Current page from textpage and page size from pagesize; the empty object only serves to
		// create data instances.
		int onePageSize = getOnePageSize(versionConstrastPlugin, dataModel);
		int page = getCurPageInfo(versionConstrastPlugin, dataModel);
		return queryVersionConstrastDatas(versionConstrastPlugin, dto, cacheHelper, param, onePageSize, page, true, new VersionConstrastData());
	}

	public <T extends VersionConstrastSimpleData> List<T> queryVersionConstrastDatas(
			VersionConstrastPlugin versionConstrastPlugin,VersionConstrastCheckDto dto, IModelCacheHelper cacheHelper, VersionConstrastParam param,
			int onePageSize, int page, boolean isUseSelected,T newObj) {
		// Takes one page of leaf nodes, from the cell-click selection if one is active, sorted by
		// the current row or column mode. Nodes already holding data are used directly; the rest
		// are loaded from the stored report rows by id. List capacity is capped at 16 when the
		// page size is over 10000.
		List<T> datas = new ArrayList<>(onePageSize>10000?16:onePageSize);

		List<VersionConstrastNode> leafNodes  = new ArrayList<>(onePageSize>10000?16:onePageSize);
		if(isUseSelected && dto.getSelectedNodes()!= null && !dto.getSelectedNodes().isEmpty()){
			leafNodes  = dto.getSelectedNodes();
		}else{
			dto.getRoot().getLeafNodes(leafNodes);
		}
		leafNodes.sort(new NodeSort(isRowSort(versionConstrastPlugin)));

		Map<Long, T> queryDatas = new LinkedHashMap<>(16);

		// Page numbers start at 1, e.g. page 3 with 20 rows per page starts at index 40. Nodes
		// without an id are skipped and do not count towards the page.
		for (int index = onePageSize * (page - 1); index < leafNodes.size(); index++) {
			VersionConstrastNode node = leafNodes.get(index);
			if(IDUtils.isNotNull(node.getId())){
				if(node.getData()!= null){
					datas.add(node.getData());
				}else{
					T data = (T) newObj.newInstance();
					data.setId(node.getId());
					queryDatas.put(data.getId(), data);
					datas.add(data);
				}
			}
			if(datas.size()>=onePageSize){
				break;
			}
		}

		// Placeholders are filled from bgm_versioncontrastreport with the metric type, unit and
		// precision applied as in the query.
		if(!queryDatas.isEmpty()){
			DataUnitEnum unitEnum = getUnit(param);
			Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> styleMap = buildStyleMap(param);
			Map<String, Integer> decimalnums = new HashMap<>(10);
			Map<String, String> metricDataTypes = new HashMap<>(10);
			this.queryDecimalnums(cacheHelper, metricDataTypes, decimalnums);
			QFilter filter = new QFilter("id", "in", queryDatas.keySet());
			DynamicObjectCollection col = QueryServiceHelper.query("bgm_versioncontrastreport", VersionConstrastData.queryFields,
					filter.toArray());
			for(DynamicObject obj: col){
				T data = queryDatas.get(obj.getLong("id"));
				if(data == null){
					log.info("queryCurrPageDatas-data-is-null:"+obj.getLong("id"));
					continue;
				}
				this.buildVersionConstrastData(cacheHelper, unitEnum, styleMap, decimalnums, metricDataTypes, obj, data);
			}
		}

		// The synthetic float row is appended only on the last page and only when no cell
		// selection narrows the list.
		if(dto.getFloatRow()!= null && getPageCount(versionConstrastPlugin)<=page &&
				(dto.getSelectedNodes() == null || dto.getSelectedNodes().isEmpty())){// 如果是通过选择的维度数量计算分页的，如果在选择维度时候选,不添加合计行
			datas.add(dto.getFloatRow());
		}
		return datas;
	}

	/**
	 * 从查询结果构建data
	 * @param cacheHelper
	 * @param unitEnum
	 * @param styleMap
	 * @param decimalnums
	 * @param metricDataTypes
	 * @param obj
	 * @param data
	 */
	public void buildVersionConstrastData(IModelCacheHelper cacheHelper, DataUnitEnum unitEnum,
			Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> styleMap, Map<String, Integer> decimalnums,
			Map<String, String> metricDataTypes, DynamicObject obj, VersionConstrastSimpleData data) {
		// Fills the item from the stored row, then sets metric type, unit and precision from the
		// metric's settings.
		data.build(obj);
		String metricNumber = this.setMetricDataType(cacheHelper, metricDataTypes, data);
		this.setUnitPrecision(decimalnums, unitEnum, styleMap, metricNumber, data);
	}

	/**
	 * @param cacheHelper
	 * @param metricDataTypes
	 * @param data
	 * @return String 指标编码
	 */
	public String setMetricDataType(IModelCacheHelper cacheHelper, Map<String, String> metricDataTypes,
			VersionConstrastSimpleData data) {
		// The metric is resolved by id in the default view and its type looked up by number.
		String metricNumber = cacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()).getMember(Long.valueOf(0), data.getMetricId()).getNumber();
		data.setMetricDataType(MetricDataTypeEnum.getByIndex(metricDataTypes.get(metricNumber)));
		return metricNumber;
	}

	/**
	 * Row sort is the default, also when nothing is cached or no plugin is given.
	 */
	public boolean isRowSort(VersionConstrastPlugin plugin) {
		if(plugin == null){
			return true;
		}
		String sorttype =  plugin.getPageCache().get(getCacheKey(plugin.getView(),"versionconstrastsorttype"));
		return Convert.toBool(sorttype, true);
	}

	public void setRowSort(VersionConstrastPlugin plugin, boolean isRowSort) {
		plugin.getPageCache().put(getCacheKey(plugin.getView(),"versionconstrastsorttype"),String.valueOf(isRowSort));
	}

	/**
	 * 绘制标题
	 * @param versionConstrastPlugin
	 * @param showColumns
	 * @param colWidths
	 * @param cacheHelper
	 * @param versionconstrastobj
	 * @return
	 */
	protected ControlAp<?> drawTitle(VersionConstrastPlugin versionConstrastPlugin,
			List<String> showColumns, Map<String, Integer> colWidths,IModelCacheHelper cacheHelper, VersionConstrastPojo versionconstrastobj) {
		// The header is three rows (108px) high: a member column, then grouped value columns. When
		// only the member column is shown, the value area holds just the column settings button.
		FlexPanelBuilder headAp = FlexPanelBuilder.build("flex-start", false, "100%", "108.0px")
				.addBorder("1px solid #D9D9D9",null,"1px solid #D9D9D9","1px solid #D9D9D9").setBackColor("#F2F2F2").setKey("maintitle").setOverflow("hidden").addPadding("0px","0px","0px","0px").setGrow(0).setShrink(0);
		//成员列标题
		addMemberTitle(versionConstrastPlugin, headAp, colWidths);
		//值列标题
		FlexPanelBuilder allValuePanel = drawAllValuePanel(showColumns, colWidths,3);
		if(showColumns.size()==1){
			allValuePanel.setWidth(getOneWidth("set") +"px");
			addSet(versionConstrastPlugin, allValuePanel, 3);
		}else {
			addValueTitle(versionConstrastPlugin, showColumns, allValuePanel,
					"curvalue", cacheHelper, versionconstrastobj, colWidths);
			addValueTitle(versionConstrastPlugin, showColumns, allValuePanel,
					"targetvalue", cacheHelper, versionconstrastobj, colWidths);
			addDiffTitle(versionConstrastPlugin, showColumns, allValuePanel, "diffvalue", colWidths);
			addDiffTitle(versionConstrastPlugin, showColumns, allValuePanel, "diffrate", colWidths);
		}
		headAp.addItems(allValuePanel.get());
		return headAp.get();
	}

	/**
	 * 表头单元格共用的构建器（字号13）
	 */
	private FlexPanelBuilder builder = null;
	private FlexPanelBuilder getBuilder(){
		if(builder == null){
			builder = FlexPanelBuilder.build().setFontSize(13);
		}
		return builder;
	}


	/**
	 * The member title names the active sort mode. Outside export it adds the sort toggle and
	 * filter buttons, and the filter icon turns blue while a cell selection filter is active.
	 */
	private void addMemberTitle(VersionConstrastPlugin versionConstrastPlugin, FlexPanelBuilder headAp,
			Map<String, Integer> colWidths) {
		String colKey= "member";
		FlexPanelBuilder memberPanel = FlexPanelBuilder.build("flex-start", true, getWidth(colWidths, colKey)+"px", "100%")
				.addBorder(null,"1px solid #D9D9D9",null,null)
				.addPadding(null,"12px",null,"12px").setJustifyContent("flex-start")
				.setOverflow("hidden");

		String title= isRowSort(versionConstrastPlugin) ?
				ResManager.loadKDString("按行排序","VersionConstrastPlugin_3", "epm-eb-formplugin",new Object[0])
				:ResManager.loadKDString("按列排序","VersionConstrastPlugin_4", "epm-eb-formplugin",new Object[0]);

		FlexPanelAp titleFlex = getBuilder()
				.addCell(title, "60px", "100%")
				.setJustifyContent("flex-start")
				.get();
		memberPanel.addItems(titleFlex);

		if(!VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView()) ){
			FlexPanelAp sortFlex = FlexPanelBuilder.build().setFontSize(14)
					.addVector("btn_sorttype","kdfont kdfont-zongxiangxianshi","16px","16px",null
							,"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG7CoMKgdHJhbnNmb3JtOiByb3RhdGUoMTgwZGVnKTtcbsKgfVxuIn0=",null,null,true)
					.setOverflow("hidden").setGrow(0).setShrink(0).get();
			memberPanel.addItems(sortFlex);

			String forceColor = null;
			if(isVersionConstrastSelected(versionConstrastPlugin)){
				forceColor = "#276FF5";
			}
			FlexPanelAp filterFlex = FlexPanelBuilder.build().setFontSize(14)
					.addVector("btn_filter","kdfont kdfont-guolv_mian","16px","16px",forceColor,null,null,null,true)
					.addPadding("5px",null,null,null)
					.setOverflow("hidden").setGrow(0).setShrink(0).get();
			memberPanel.addItems(filterFlex);
		}
		headAp.addItems(memberPanel.get());
	}

	/**
	 * Returns the value and note keys of one side that are actually shown, value before note.
	 */
	private List<String> getValueColKeys(List<String> showColumns,
			String colKey) {
		List<String> colKeys = new ArrayList<>();
		if("curvalue".equals(colKey)){
			colKeys.add("curvalue");colKeys.add("curnote");
		}else{
			colKeys.add("targetvalue");colKeys.add("targetnote");
		}
		colKeys.retainAll(showColumns);//保留交集
		return colKeys;
	}

	private void addValueTitle(VersionConstrastPlugin versionConstrastPlugin,
			List<String> showColumns, FlexPanelBuilder headAp, String colKey,IModelCacheHelper cacheHelper, VersionConstrastPojo versionconstrastobj,
			Map<String, Integer> colWidths) {
		// A value group has a 72px upper part with version and data type and a 36px lower part
		// with Value/Note labels. The current side shows names; the target side shows selectable
		// combos unless exporting.
		List<String> colKeys = getValueColKeys(showColumns, colKey);//保留交集
		if(colKeys.isEmpty()){
			return;
		}
		int width = getWidth(colWidths, colKey);
		boolean isLast = isLastColumn(showColumns, colKeys);

		FlexPanelBuilder titilPanel = FlexPanelBuilder.build("flex-start", false, width + "px", "108.0px")
				.addBorder(null,"1px solid #D9D9D9",null,null)
				.setJustifyContent("flex-start")
				.setOverflow("hidden").setDirection("column").setAlignItems("stretch");

		FlexPanelBuilder groupPanel = FlexPanelBuilder.build("flex-start", false, "100%", "72.0px")
		.setJustifyContent("flex-start")
		.setOverflow("hidden").setDirection("row").setAlignItems("stretch");


			// When this group is the last column the settings button takes part of the width, e.g.
			// width 200 and set width 24 give 176*100/200 = 88%.
			int groupwidth = width;
			if (isLast) {
				groupwidth -= getOneWidth("set");
			}
			FlexPanelBuilder groupPanel1 = FlexPanelBuilder.build("flex-start", false, groupwidth*100/width + "%", "100%")
					.setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start")
					.setOverflow("auto");
			
			

			if("curvalue".equals(colKey)){
				FlexPanelAp versionFlex = getBuilder()
						.addCell(versionconstrastobj.getCurVersion().getName(), "100%", "36.0px")
						.setJustifyContent("flex-start")
						.addBorder(null,null,"1px solid #D9D9D9",null)
						.addPadding(null,null,null,"12px")
						.get();
				groupPanel1.addItems(versionFlex);

				FlexPanelAp datatypeFlex = getBuilder()
						.addCell(versionconstrastobj.getCurDataType().getName(), "100%", "36.0px")
						.setJustifyContent("flex-start")
						.addBorder(null,null,"1px solid #D9D9D9",null)
						.addPadding(null,null,null,"12px")
						.get();
				groupPanel1.addItems(datatypeFlex);
			} else {
				if (VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
					FlexPanelAp versionFlex = getBuilder()
							.addCell(versionconstrastobj.getTargetVersion().getName(), "100%", "36.0px")
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding(null, null, null, "12px")
							.get();
					groupPanel1.addItems(versionFlex);

					FlexPanelAp datatypeFlex = getBuilder()
							.addCell(versionconstrastobj.getTargetDataType().getName(), "100%", "36.0px")
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding(null, null, null, "12px")
							.get();
					groupPanel1.addItems(datatypeFlex);
				} else {
					FlexPanelAp versionFlex = getBuilder()
							.addCombox("targetversionlist", "","targetversionlist", "100%", "36.0px", false,
									"#F2F2F2", getComboItems(cacheHelper, SysDimensionEnum.Version.getNumber()),
									versionconstrastobj.getTargetVersion().getNumber())
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding("25px", "12px", "-1px", "12px").setOverflow("hidden")
							.get();
					groupPanel1.addItems(versionFlex);

					FlexPanelAp datatypeFlex = getBuilder()
							.addCombox("targetversionlist", "","targetdatatypelist", "100%", "36.0px", false,
									"#F2F2F2", getComboItems(cacheHelper, SysDimensionEnum.DataType.getNumber()),
									versionconstrastobj.getTargetDataType().getNumber())
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding("25px", "12px", "-1px", "12px").setOverflow("hidden")
							.get();
					groupPanel1.addItems(datatypeFlex);

				}
			}

			groupPanel.addItems(groupPanel1.get());
			if(isLast){
				addSet(versionConstrastPlugin, groupPanel, 2);
			}


			//值+批注
			FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, "100%", "36.0px")
					.setJustifyContent("flex-start").setOverflow("hidden")
					.setDirection("row");


			if (colKeys.contains("curvalue") || colKeys.contains("targetvalue")) {
				FlexPanelBuilder valueFlex = getBuilder()
						.addCell(ResManager.loadKDString("值","VersionConstrastPlugin_5", "epm-eb-formplugin",new Object[0]), "50%", "36.0px")
						.setJustifyContent("flex-start")
						.addPadding(null,null,null,"12px")
						;
				if(colKeys.size() > 1){
					valueFlex.addBorder(null,"1px solid #D9D9D9",null,null) ;
				}
				valuePanel.addItems(valueFlex.get());
			}

			if (colKeys.contains("curnote") || colKeys.contains("targetnote")) {
				FlexPanelBuilder valueFlex = getBuilder()
						.addCell(ResManager.loadKDString("批注","VersionConstrastPlugin_6", "epm-eb-formplugin",new Object[0]), "50%", "36.0px")
						.setJustifyContent("flex-start")
						.addPadding(null,null,null,"12px")
						;
				valuePanel.addItems(valueFlex.get());
			}

			titilPanel.addItems(groupPanel.get());
			titilPanel.addItems(valuePanel.get());

		headAp.addItems(titilPanel.get());
	}

    /**
     * True when the last shown column belongs to the given keys; that column hosts the settings
     * button.
     */
    private boolean isLastColumn(List<String> showColumns, List<String> colKeys) {
        return colKeys.contains(showColumns.get(showColumns.size() - 1));
    }

    /**
     * Offers all enabled members of the dimension except the one whose number equals the dimension
     * number; the index counts only added items.
     */
    private List<ComboItem> getComboItems(IModelCacheHelper cacheHelper, String dimNumber) {
        List<ComboItem> items = new ArrayList<>();
        List<Member> members = cacheHelper.getMembers(0L, dimNumber);
        if (members != null) {
            int index = 0;
            for (Member m : members) {
                if (!dimNumber.equals(m.getNumber()) && !m.isDisable())
                    items.add(new ComboItem(index++, new LocaleString(m.getName()), m.getNumber()));
            }
        }
        return items;
    }


    /**
     * Difference and rate titles carry tooltips with their formulas; the settings button is added
     * when the column is last.
     */
    private void addDiffTitle(VersionConstrastPlugin versionPlugin, List<String> showColumns, FlexPanelBuilder headAp, String colKey, Map<String, Integer> colWidths) {
        if (!showColumns.contains(colKey))
            return;
        boolean isLast = isLastColumn(showColumns, Lists.newArrayList(colKey));
        int width = getWidth(colWidths, colKey);
        FlexPanelBuilder titleFlex = FlexPanelBuilder
                .build("flex-start", false, width + "px", "108.0px")
                .addBorder(null, "1px solid #D9D9D9", null, null)
                .setJustifyContent("flex-start")
                .setDirection("row")
                .setAlignItems("stretch")
                .setOverflow("hidden");
        if (isLast) {
            width -= getOneWidth("set");
        }
        FlexPanelBuilder leftFlex = FlexPanelBuilder
                .build("flex-start", true, "50%", "108.0px")
                .setAlignItems("center")
                .setOverflow("hidden").setShrink(1).setGrow(1);
        String title = "diffrate".equals(colKey) ? ResManager.loadKDString("差异率", "VersionConstrastPlugin_8", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("差异", "VersionConstrastPlugin_7", "epm-eb-formplugin", new Object[0]);
        String tips = "diffrate".equals(colKey) ? ResManager.loadKDString("差异率=（当前版本值 – 对比版本值）/当前版本值*100%", "VersionConstrastPlugin_10", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("差异=当前版本值-对比版本值", "VersionConstrastPlugin_9", "epm-eb-formplugin", new Object[0]);
        leftFlex.addItems(getBuilder()
                .addCell(title, tips, null, "100%", "108.0px", false, null)
                .setJustifyContent("flex-start")
                .addPadding(null, null, null, "12px")
                .setOverflow("hidden")
                .get());
        titleFlex.addItems(leftFlex.get());
        if (isLast) {
            addSet(versionPlugin, titleFlex, 3);
        }
        headAp.addItems(titleFlex.get());
    }

    /**
     * Not drawn in export. The three-row version has no bottom border, shorter versions do.
     */
    private void addSet(VersionConstrastPlugin versionPlugin, FlexPanelBuilder headAp, int hsize) {
        if (VersionConstrastExportHelper.isExport(versionPlugin.getView())) {
            return;
        }
        FlexPanelBuilder leftFlex = FlexPanelBuilder
                .build("center", true, getOneWidth("set") + "px", (36.0 * hsize) + "px")
                .addBorder(null, null, null, "1px solid #D9D9D9")
                .setShrink(0)
                .setGrow(0)
                .setDirection("row")
                .setJustifyContent("center")
                .setAlignItems("center")
                .setOverflow("hidden");
        if (hsize != 3) {
            leftFlex.addBorder(null, null, "1px solid #D9D9D9", null);
        }
        FlexPanelAp setFlex = getBuilder()
                .addVector("btn_tableset", "kdfont kdfont-biaotoushezhi", "16px", (36.0 * hsize) + "px", null, null, null, null, true)
                .setJustifyContent("center")
                .setAlignItems("center").get();
        leftFlex.addItems(setFlex);
        headAp.addItems(leftFlex.get());
    }


    /**
     * A note column shares its value column's width. The ratios of the remaining columns are
     * scaled to WIDTH_TOTAL with integer division. E.g. member, curvalue, targetvalue and
     * diffvalue: 235+115+115+65=530, so member gets 235*680/530=301, each value 147 and diffvalue
     * 83.
     */
    private Map<String, Integer> calcWidths(List<String> showColumns) {
        Map<String, Integer> widths = new HashMap<>(10);
        Set<String> gcloumns = new LinkedHashSet<>(16);
        // 1.备注列与对应的数值列共用宽度
        for (String c : showColumns) {
            String c1 = c;
            if (c1.equals("curnote"))
                c1 = "curvalue";
            if (c1.equals("targetnote"))
                c1 = "targetvalue";
            gcloumns.add(c1);
        }
        // 2.约定每个字段的比率
        int totalWidth = 0;
        for (String c : gcloumns) {
            totalWidth += getOneWidth(c);
        }
        // 3.计算每个字段的宽度
        for (String c : gcloumns) {
            widths.put(c, getOneWidth(c) * WIDTH_TOTAL / totalWidth);
        }
        return widths;
    }

    private int getWidth(Map<String, Integer> colWidths, String colKey) {
        return colWidths.get(colKey);
    }

    /**
     * Unknown keys have weight 0.
     */
    private int getOneWidth(String colKey) {
        switch (colKey) {
            case "member":
                return WIDTH_MEMBER;
            case "curvalue":
                return WIDTH_VALUE;
            case "curnote":
                return WIDTH_VALUE;
            case "targetvalue":
                return WIDTH_VALUE;
            case "targetnote":
                return WIDTH_VALUE;
            case "diffvalue":
                return WIDTH_DIFF;
            case "diffrate":
                return WIDTH_DIFF;
            case "set":
                return WIDTH_SET;
            default:
                return 0;
        }
    }

    //---------------------------------------------------- 分页 ↓ start ↓ ----------------------------------------------------

    public void setPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, VersionConstrastPojo obj, boolean isNull) {
        // Passing isNull as true shows the pager as empty without querying the count.
        int totalCount = isNull ? 0 : queryTotalCount(versionConstrastPlugin, obj);// 差异数
        setPageInfo(versionConstrastPlugin, dataModel, totalCount);
    }

    private void setPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, int totalCount) {
        versionConstrastPlugin.getPageCache().put("totalcount", String.valueOf(totalCount));
        if (totalCount == 0) {
            versionConstrastPlugin.getView().setVisible(false, new String[]{"pagepanelap"});
        } else {
            versionConstrastPlugin.getView().setVisible(true, new String[]{"pagepanelap"});
            int onepagesize = getOnePageSize(versionConstrastPlugin, dataModel);
            // Page count rounds up, e.g. 45 rows at 20 per page give (44/20)+1 = 3, while 40 rows
            // give 2. With no rows the pager is hidden.
            int pagecount = (totalCount - 1) / onepagesize + 1;
            setPageCount(versionConstrastPlugin, pagecount);
            Label label = (Label) versionConstrastPlugin.getControl("labeltotalpage");
            label.setText(String.valueOf(pagecount));
        }
    }

    public void setPageCount(VersionConstrastPlugin versionConstrastPlugin, int pageCount) {
        versionConstrastPlugin.getPageCache().put(getCacheKey(versionConstrastPlugin, "pagecount"), String.valueOf(pageCount));
        // The page field accepts only values from 1 to the page count.
        DecimalEdit txt = (DecimalEdit) versionConstrastPlugin.getControl("textpage");
        IntegerProp prop = (IntegerProp) txt.getProperty();
        prop.setMin(new BigDecimal(1));
        prop.setMax(new BigDecimal(pageCount));
        prop.setDataScope("[1," + pageCount + "]");
    }

    public int getPageCount(VersionConstrastPlugin versionConstrastPlugin) {
        String pc = versionConstrastPlugin.getPageCache().get(getCacheKey(versionConstrastPlugin, "pagecount"));
        if (StringUtils.isEmpty(pc))
            return 0;
        return Integer.parseInt(pc);
    }

    public void setOnePageSize(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, int pageSize) {
        dataModel.setValue("pagesize", pageSize);
    }

    /**
     * Default page size is 20 when the field is empty.
     */
    public int getOnePageSize(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel) {
        String pc = StringUtils.toNoEmptyString(dataModel.getValue("pagesize"));
        if (StringUtils.isEmpty(pc))
            return 20;
        return Integer.parseInt(pc);
    }

    /**
     * With an active cell selection the count is the number of selected nodes. Otherwise the
     * stored report rows of the header are counted, including the synthetic float row.
     */
    private int queryTotalCount(VersionConstrastPlugin versionConstrastPlugin, VersionConstrastPojo obj) {
        if (obj == null)
            return 0;
        if (isVersionConstrastSelected(versionConstrastPlugin)) {
            VersionConstrastCheckDto dto = versionConstrastPlugin.getVersionConstastDto();
            if (dto == null)
                return 0;
            if (dto.getSelectedNodes() == null)
                return 0;
            return dto.getSelectedNodes().size();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select count(fid) from t_eb_versioncontrastrpt ");
        sql.append("where fverconstrast = ?", obj.getId());
        try (DataSet ds = DB.queryDataSet("queryVersionConstrastTotalCount", BgBaseConstant.epm, sql)) {
            return ds == null || !ds.hasNext() ? 0 : ds.next().getInteger(0);
        }
    }

    public void setCurPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, int curPage) {
        dataModel.setValue("textpage", curPage);
        versionConstrastPlugin.getView().updateView("textpage");
    }

    /**
     * Returns 0 when the page field holds no number.
     */
    public int getCurPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel) {
        return Convert.toInt(dataModel.getValue("textpage"), 0);
    }
    //---------------------------------------------------- 分页 ↑ end ↑ ----------------------------------------------------

    //---------------------------------------------------- cache ↓ start ↓ ----------------------------------------------------
    public String getCacheKey(VersionConstrastPlugin versionConstrastPlugin, String key) {
        return getCacheKey(versionConstrastPlugin.getView(), key);
    }

    /**
     * Keys depend on the view's current process id, so each report's paging, sort and selection
     * state stays separate.
     */
    public String getCacheKey(IFormView versionConstrastView, String key) {
        return getCacheKey(key, this.getProcessId(versionConstrastView));
    }

    /**
     * E.g. key pagecount and process 123 give versionconstrastcache!pagecount!123.
     */
    public String getCacheKey(String key, Object processId) {
        return "versionconstrastcache!" + key + "!" + processId;
    }

    public boolean isCacheKey(String key) {
        return key != null && key.startsWith("versionconstrastcache!");
    }

    /**
     * The key must start with the cache prefix and end with !processId, e.g.
     * versionconstrastcache!pagecount!123 matches 123 but not 23.
     */
    public boolean isCacheKey(String key, Object processId) {
        if (key == null)
            return false;
        return isCacheKey(key) && key.endsWith("!" + processId);
    }

    //---------------------------------------------------- cache ↑ end ↑ ----------------------------------------------------

    //---------------------------------------------------- FactoryListColumn ↓ start ↓ ----------------------------------------------------
    /**
     * 固定的列设置（key和visible一一对应）
     */
    public List<Map<String, Object>> createFactorySetColumnMap() {
        // Default column layout used when the user has no saved setting. Captions come from the
        // report entity's field names; curvalue, targetvalue and diffvalue get visible 8, the
        // notes and the rate 0, read by isListColumnVisible.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bgm_versioncontrastreport");
        List<Map<String, Object>> factorySetColumnListMap = new ArrayList<>();
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("curvalue", BgRegisterUtils.getFieldName(entityType, "curvalue"), 8));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("curnote", BgRegisterUtils.getFieldName(entityType, "curnote"), 0));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("targetvalue", BgRegisterUtils.getFieldName(entityType, "targetvalue"), 8));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("targetnote", BgRegisterUtils.getFieldName(entityType, "targetnote"), 0));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("diffvalue", BgRegisterUtils.getFieldName(entityType, "diffvalue"), 8));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("diffrate", BgRegisterUtils.getFieldName(entityType, "diffrate"), 0));
        return factorySetColumnListMap;
    }

    private Map<String, Object> getFactoryConfigColumnSetting(String listFieldKey, String caption, int visible) {
        Map<String, Object> listColumnMap = new HashMap<>();
        listColumnMap.put("listFieldKey", listFieldKey);
        listColumnMap.put("caption", caption);
        listColumnMap.put("visible", visible);
        setDefaultColumnSet(listColumnMap);
        return listColumnMap;
    }

    /**
     * Fills only missing entries, so saved user values are kept.
     */
    public void setDefaultColumnSet(Map<String, Object> listColumnMap) {
        if (listColumnMap != null) {
            if (listColumnMap.get("textAlign") == null)
                listColumnMap.put("textAlign", "right");
            if (listColumnMap.get("fixed") == null)
                listColumnMap.put("fixed", false);
            if (listColumnMap.get("isHeaderField") == null)
                listColumnMap.put("isHeaderField", true);
            if (listColumnMap.get("entityCaption") == null)
                listColumnMap.put("entityCaption", "");
        }
    }
    //---------------------------------------------------- FactoryListColumn ↑ end ↑ ----------------------------------------------------

    /**
     * 批量查询存在差异的版本对比
     */
    public Set<Long> queryHasVersionConstrast(Set<Long> queryIds) {
        // Returns which of the given report processes have a comparison header with at least one
        // difference; empty input gives an empty set without a query.
        Set<Long> hasVersionConstrastIds = new HashSet<>(10);
        if (queryIds == null || queryIds.isEmpty()) {
            return hasVersionConstrastIds;
        }
        QFilter filter = new QFilter("report.id", "in", queryIds);
        filter.and("diffcount", ">", 0);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryHasVersionConstrastIds","bgm_versioncontrast", "report.id", filter.toArray(), null)) {
            while (ds != null && ds.hasNext()) {
                hasVersionConstrastIds.add(ds.next().getLong(0));
            }
        }
        return hasVersionConstrastIds;
    }

    /**
     * 标记存在版本对比差异的流程
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics) {
        // Sets versionconstrast to true on each given process that has differences; others are
        // left unchanged.
        if (processDynamics == null || processDynamics.isEmpty()) {
            return;
        }
        Set<Long> queryIds = new HashSet<>(processDynamics.size());
        for (DynamicObject processDynamic : processDynamics) {
            Long processId = processDynamic.getLong("id");
            queryIds.add(processId);
        }
        queryIds = queryHasVersionConstrast(queryIds);
        for (DynamicObject processDynamic : processDynamics) {
            Long processId = processDynamic.getLong("id");
            if (queryIds.contains(processId)) {
                processDynamic.set("versionconstrast", Boolean.TRUE);
            }
        }
    }

	/**
	 * Opens the target report matching the current one. Page members are taken over with Version
	 * and DataType swapped to the target ones, if present. The task or scheme context found by
	 * queryFloatRows takes priority over the one derived from the parameters.
	 */
	public void openReport(VersionConstrastPlugin versionConstrastPlugin, VersionConstrastParam param, Long targetversionid, Long targetdatatypeid) {
		if (versionConstrastPlugin == null) return;

		try {
			// 获取 报表process信息
			DynamicObject targetProcess = queryTargetProcess(param, targetversionid, targetdatatypeid);
			if (targetProcess == null) return;

			ReportProcessPojo pojo = new ReportProcessPojo();
			pojo.setReportProcessIdLong(targetProcess.getLong("id"));
			pojo.setReportOrTaskIdLong(targetProcess.getLong("id"));
			pojo.setReportProcessTypeString(param.getProcessType());

			// Stays null when the report has no page members, so the report opens without preset
			// page members.
			Map<String, String> dimensionAndMemberNumberMap = null;
			if(param.getDefaultDimMember() != null && !param.getDefaultDimMember().isEmpty()){
				dimensionAndMemberNumberMap = new HashMap<>(10);
				IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(param.getModelId());
				for (Map.Entry<String, Long> entry : param.getDefaultDimMember().entrySet()){
					dimensionAndMemberNumberMap.put(entry.getKey(), getMember(entry.getKey(), entry.getValue(), param.getViewGroupViewsMap(), cachehelper).getNumber());
				}
				if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Version.getNumber())){
					dimensionAndMemberNumberMap.put(SysDimensionEnum.Version.getNumber(), cachehelper.getDimension(SysDimensionEnum.Version.getNumber()).getMember(0L, targetversionid).getNumber());
				}
				if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.DataType.getNumber())){
					dimensionAndMemberNumberMap.put(SysDimensionEnum.DataType.getNumber(), cachehelper.getDimension(SysDimensionEnum.DataType.getNumber()).getMember(0L, targetdatatypeid).getNumber());
				}
			}

			if (param.getProcessType() != null && IDUtils.isNotNull(param.getTaskProcessId())) {
				if(param.getProcessType().equals(ProcessTypeEnum.REPORT.getNumber())) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(),
							"eb_schemeassign");
					pojo.setReportOrTaskIdLong(dynamicObject.getLong("scheme.id"));
				}else if(param.getProcessType().equals(ProcessTypeEnum.TASK.getNumber())){
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(),"eb_taskprocess");
					pojo.setReportOrTaskIdLong(dynamicObject.getLong("task.id"));
				}
			}

			VersionConstrastCheckDto dto = getCurrentDto(versionConstrastPlugin.getView());
			if (dto != null && dto.getTargetProcessType() != null && dto.getTargetSchemeId() != null){
				pojo.setReportProcessTypeString(dto.getTargetProcessType());
				pojo.setReportOrTaskIdLong(dto.getTargetSchemeId());
			}

			// The extra float-row keys of the comparison are passed along as a note.
			VersionConstrastCheckDto constastDto = versionConstrastPlugin.getVersionConstastDto();
			String floatRowNote = (constastDto == null || constastDto.getFloatRow() == null) ? null : constastDto.getFloatRow().getCurNote();
			ReportOpenUtil.openReoprt(versionConstrastPlugin.getView(), pojo, dimensionAndMemberNumberMap, null, floatRowNote);
			
		} catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealExceptionNoShowForm(versionConstrastPlugin.getView(), "openReport", e);
		}
	}

	public void versionConstrastRemark(Object versionConstrastDto) {
	}

	public void setVersionConstrastSelected(VersionConstrastPlugin versionConstrastPlugin, boolean isSelected) {
		if (isSelected) versionConstrastPlugin.getPageCache().put(getCacheKey(versionConstrastPlugin, "versionConstrastSelected"), Boolean.TRUE.toString());
		else versionConstrastPlugin.getPageCache().remove(getCacheKey(versionConstrastPlugin, "versionConstrastSelected"));
	}

	public boolean isVersionConstrastSelected(VersionConstrastPlugin versionConstrastPlugin) {
		return Convert.toBool(versionConstrastPlugin.getPageCache().get(getCacheKey(versionConstrastPlugin, "versionConstrastSelected")), false);
	}

	public void cellClick(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, SpreadSelector selector, VersionConstrastCheckDto dto, VersionConstrastPojo versionConstrastObj, VersionConstrastParam param) {
		// Ignored while a selection filter is active. The DTO narrows its selected nodes to the
		// clicked spread range; if any are found the selection is cached, paging is recomputed
		// from their count and page 1 is redrawn.
		if (isVersionConstrastSelected(versionConstrastPlugin)) return;
		if (dto == null || versionConstrastObj == null || param == null || dto.getRoot() == null || dto.getRoot().getChildNode().isEmpty()) return;

		dto.filterCellClick(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
		if (dto.getSelectedNodes() == null || dto.getSelectedNodes().isEmpty()) return;
		versionConstrastPlugin.cacheVersionConstrastDto(dto);
		setVersionConstrastSelected(versionConstrastPlugin, true);
		setPageInfo(versionConstrastPlugin, dataModel, versionConstrastObj, dto == null || dto.isEmpty());
		setCurPageInfo(versionConstrastPlugin, dataModel, 1);
		fillValue(versionConstrastPlugin, dataModel, ModelCacheContext.getOrCreate(param.getModelId()), versionConstrastObj, dto, param);
	}

	public void clearCellClick(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, VersionConstrastCheckDto dto, VersionConstrastPojo versionConstrastObj, VersionConstrastParam param) {
		// Clears the selection filter and redraws page 1 with all differences.
		setVersionConstrastSelected(versionConstrastPlugin, false);
		if (dto == null) return;
		dto.setSelectedNodes(null);
		versionConstrastPlugin.cacheVersionConstrastDto(dto);
		setPageInfo(versionConstrastPlugin, dataModel, versionConstrastObj, dto == null || dto.isEmpty());
		setCurPageInfo(versionConstrastPlugin, dataModel, 1);
		fillValue(versionConstrastPlugin, dataModel, ModelCacheContext.getOrCreate(param.getModelId()), versionConstrastObj, dto, param);
	}

	public void rowClick(VersionConstrastPlugin versionConstrastPlugin, Long rowId, VersionConstrastCheckDto dto, VersionConstrastParam param) {
		if (versionConstrastPlugin == null || IDUtils.isNull(rowId) || param == null) return;

		// A click is ignored when it comes within 600 ms of the previous click on the same row or
		// within 400 ms of any click, which keeps a double click from navigating twice.
		String last = versionConstrastPlugin.getPageCache().get("versionConstrastLastRowClick");
		String last1 = rowId + "," + System.currentTimeMillis();
		versionConstrastPlugin.getPageCache().put("versionConstrastLastRowClick", last1);
		if (StringUtils.isNotEmpty(last)) {
			String[] lss = last.split(",");
			long lasttime = Long.parseLong(lss[1]);
			// 单双击间隔判断
			if ((lss[0].equals(String.valueOf(rowId)) && System.currentTimeMillis() - lasttime < 600) || System.currentTimeMillis() - lasttime < 400) {
				return;
			}
		}

		// 取最上、最左的单元格，发送定位消息
		VersionConstrastNode node = dto.getRoot().indexOf(rowId);
		if (node == null || node.getPoints() == null || node.getPoints().isEmpty()) return;
		Point result = null;
		for (Point p : node.getPoints()) {
			if (result == null || (p.y < result.y || (p.y == result.y && p.x < result.x))) result = p;
		}
		if (result == null) return;

		String formId1 = versionConstrastPlugin.getView().getParentView().getFormShowParameter().getFormId();
		CommandParam cmd1 = new CommandParam("bgm_versionconstrast_list", formId1, "versionConstrastRowClick", new Object[] {result.y, result.x});
		versionConstrastPlugin.sendMsg(versionConstrastPlugin.getView(), cmd1);
	}

	// 插入spread行时，调整行
	public void insertFloatRows(VersionConstrastPlugin versionConstrastPlugin, VersionConstrastCheckDto dto, int startRow, int count, int startCol, int endCol) {
		// After rows are inserted in the spread, stored points below the insert are shifted, and
		// the DTO is cached again only if something moved.
		if (versionConstrastPlugin == null || dto == null || dto.getRoot() == null || dto.getRoot().getChildNode() == null || dto.getRoot().getChildNode().isEmpty() || count <= 0) return;
		List<VersionConstrastNode> nodes = new ArrayList<>(16);
		dto.getRoot().getLeafNodes(nodes);
		boolean isChange = insertFloatRows(nodes, startRow, count, startCol, endCol);
		isChange = isChange || insertFloatRows(dto.getSelectedNodes(), startRow, count, startCol, endCol);
		if (isChange) versionConstrastPlugin.cacheVersionConstrastDto(dto);
	}

	/**
	 * Points strictly below startRow and within the column range move down by count. E.g.
	 * inserting 2 rows at row 5 in columns 3 to 8 moves a point at row 7, column 4 to row 9, but
	 * not one at row 5 or in column 10.
	 */
	private boolean insertFloatRows(List<VersionConstrastNode> nodes, int startRow, int count, int startCol, int endCol) {
		if (nodes == null || nodes.isEmpty() || count <= 0 || startRow < 0 || startCol < 0 || endCol < 0) return false;

		boolean isChange = false;
		for (VersionConstrastNode node : nodes) {
			if (node.getPoints() == null) continue;

			for (Point p : node.getPoints()) {
				if (p.y > startRow && p.x >= startCol && p.x <= endCol) {
					p.y += count;
					isChange = true;
				}
			}
		}
		return isChange;
	}

	// 统计
	public boolean isShowGptStats(VersionConstrastPlugin versionConstrastPlugin) {
		return Convert.toBool(versionConstrastPlugin.getPageCache().get(getCacheKey(versionConstrastPlugin, "showgptstate")), false);
	}

	// 统计
	public void setShowGptStats(VersionConstrastPlugin versionConstrastPlugin, boolean isShow) {
		if (isShow) versionConstrastPlugin.getPageCache().put(getCacheKey(versionConstrastPlugin, "showgptstate"), Boolean.TRUE.toString());
		else versionConstrastPlugin.getPageCache().remove(getCacheKey(versionConstrastPlugin, "showgptstate"));
	}

	/**
	 * member is always the first column; other columns follow the user setting in stored order
	 * when isListColumnVisible accepts them.
	 */
	public List<String> getShowColumns(@NotNull AbstractFormPlugin formPlugin) {
		List<Map<String, Object>> listColumns = getUserSetting(formPlugin);
		List<String> showColumns = new ArrayList<>(10);
		showColumns.add("member");
		for (Map<String, Object> columns : listColumns) {
			if (ListFieldsControlPlugin.isListColumnVisible(columns, isList(), isLookup())) {
				showColumns.add(StringUtils.toNoEmptyString(columns.get("listFieldKey")));
			}
		}
		return showColumns;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getUserSetting(@NotNull AbstractFormPlugin formPlugin) {
		// The user's column setting is read once per page and cached; an empty string is cached
		// when none exists so the user config is not read again.
		String settingString = formPlugin.getPageCache().get("vc_settingString");
		if (settingString == null) {
			settingString = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "bgm_versionconstrast_list");
			if (settingString == null) settingString = "";
			formPlugin.getPageCache().put("vc_settingString", settingString);
		}

		List<Map<String, Object>> listColumns = null;
		if (StringUtils.isNotEmpty(settingString)) {
			listColumns = SerializationUtils.fromJsonStringToList(settingString, Map.class);
			if (listColumns != null && !listColumns.isEmpty()) {
				for (Map<String, Object> listColumn : listColumns) {
					new VersionConstrastHelper().setDefaultColumnSet(listColumn);
				}
			}
		}

		// Without saved columns the factory layout is used; saved columns get their captions
		// refreshed from the report entity.
		if (listColumns == null || listColumns.isEmpty()) {
			listColumns = new VersionConstrastHelper().createFactorySetColumnMap();
		} else {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("bgm_versioncontrastreport");
			for (Map<String, Object> map : listColumns) {
				if (map == null) continue;
				String listFieldKey = StringUtils.toNoEmptyString(map.get("listFieldKey"));
				if (StringUtils.isEmpty(listFieldKey)) continue;
				map.put("caption", BgRegisterUtils.getFieldName(entityType, listFieldKey));
			}
		}
		return listColumns;
	}

	private String reportFields = null;
	/**
	 * Lazily joined, duplicate-free union of the fixed report fields and
	 * VersionConstrastData.queryFields; the field order follows the HashSet.
	 */
	public String getReportFields() {
		if (reportFields == null) {
			Set<String> fields = new HashSet<>(16);
			fields.addAll(Arrays.asList(("id,verconstrast.id,verconstrast.report.id,entity.id,account.id,budgetperiod.id,currency.id,changetype.id,audittrail.id,metric.id,internalcompany.id,dynamicrow," +
					"curvalue,targetvalue,diffvalue,diffrate,curnote,targetnote,unit,precision").split("\\s*,\\s*")));
			fields.addAll(Arrays.asList(VersionConstrastData.queryFields.split("\\s*,\\s*")));
			reportFields = StringUtils.join(fields, ",");
		}
		return reportFields;
	}

	public boolean isLookup() {
		return false;
	}

	public boolean isList() {
		return false;
	}

	/**
	 * Callback that turns each leaf of the result tree into a stored report row, filling short and
	 * full member names and notes on the way. It shares the pending row list and the reserved ids
	 * with doQueryVersionConstrast.
	 */
	class BuildMemberNames implements IBuildMember {
		private DynamicObject vco = null;
		private LinkedList<Long> ids = null;
		private List<String> orderDims = null;
		private Map<MembersKey, String> attachs = null;
		private List<DynamicObject> reports = null;
		private StringBuilder names = new StringBuilder();

		private BuildMemberNames(@NotNull List<DynamicObject> reports, Map<MembersKey, String> attachs,
								 @NotNull List<String> orderDims, @NotNull LinkedList<Long> ids, @NotNull DynamicObject vco) {

			this.attachs = attachs;
			this.reports = reports;
			this.orderDims = orderDims;
			this.ids = ids;
			this.vco = vco;
		}
		@Override
		public void build(@NotNull VersionConstrastNode node, @NotNull Map<Long, Long> memberMap,
						  @NotNull Map<String, String> memberNumberMap,
						  @NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo,
						  @NotNull IModelCacheHelper modelCache) {
			// The short name lists the shown dimensions' member names separated by commas; the
			// full name lists Dimension:Member for every dimension on the path.
			names.setLength(0);
			for (Long dimId : dto.getShowDimensions()) {
				if (names.length() > 0) names.append(",");
				names.append(getMember(modelCache.getDimension(dimId).getNumber(), memberMap.get(dimId), dto.getViewGroupViewsMap(), modelCache).getName());
			}
			node.getData().setMember(names.toString());
			names.setLength(0);
			for (Long dimId : dto.getDimensions()) {
				if (memberMap.get(dimId) == null) continue;
				if (names.length() > 0) names.append(",");
				names.append(modelCache.getDimension(dimId).getName()).append(":").append(getMember(modelCache.getDimension(dimId).getNumber(), memberMap.get(dimId), dto.getViewGroupViewsMap(), modelCache).getName());
			}
			node.getData().setFullMember(names.toString());

			// Notes are looked up with the path's Version and DataType set first to the current
			// and then to the target members, so each side gets its own annotation.
			if (attachs != null && !attachs.isEmpty()) {
				memberNumberMap.put(SysDimensionEnum.Version.getNumber(), pojo.getCurVersion().getNumber());
				memberNumberMap.put(SysDimensionEnum.DataType.getNumber(), pojo.getCurDataType().getNumber());
				node.getData().setCurNote(attachs.get(buildMemberKey(memberNumberMap, orderDims)));
				memberNumberMap.put(SysDimensionEnum.Version.getNumber(), pojo.getTargetVersion().getNumber());
				memberNumberMap.put(SysDimensionEnum.DataType.getNumber(), pojo.getTargetDataType().getNumber());
				node.getData().setTargetNote(attachs.get(buildMemberKey(memberNumberMap, orderDims)));
			}
			reports.add(buildReport(node.getData(), vco, memberMap, modelCache, ids));

			// Pending rows are flushed once there are more than 1000, i.e. at 1001; deleteHistory
			// runs before the first flush so old rows are removed first.
			if (reports.size() > 1000) {
				deleteHistory(dto, vco);
				try(TXHandle tx = TX.requiresNew("saveVersionContrastReport")) {
					SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
					reports.clear();
				}
			}
		}
	}
}
