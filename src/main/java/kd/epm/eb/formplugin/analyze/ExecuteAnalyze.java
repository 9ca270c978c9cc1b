/*
 * Drives a budget execution-analysis list page. The user picks a model, an analysis scheme, an
 * entity, year, period, version, currency and accounts. Balances come from BgControlCallerImpl and
 * fill an account tree grid with period and year-to-date figures, a top-ten budget/actual bar
 * chart, a top-ten pie chart of year-to-date execution, and a month/quarter/half-year trend chart.
 * Field changes in propertyChanged and dialog results in closedCallBack lead to loadData, which
 * runs refreshEntryentity for the grid and the top-ten charts and then yearAnaylzeData for the
 * trend chart. State between requests lives in the page cache: model id, display unit exponent
 * under "yuan", serialized account maps, chart maxima, and a "userMemory" flag that mutes reloads
 * while saved choices are restored. A refresh that gets balances saves the selection to the
 * history entity, and userMemory reads it back when a model is chosen.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.OperationContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.ModelDetailPeriodEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;

/**
 * 执行分析
 *
 */
public class ExecuteAnalyze extends AbstractListPlugin implements TreeNodeClickListener, RowClickEventListener, ClickListener, EBPermission, HyperLinkClickListener, BasedataFuzzySearchListener, BeforeF7SelectListener {

    // 非数字
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");

    /**
     * Formats the execution rate computed in buildLevel and calculationCumulative; a rate of
     * 0.7500 is written as "75.00%".
     */
    private static final java.text.DecimalFormat DECIMAL_FORMAT = new java.text.DecimalFormat("0.00%");
    /**
     * Model field keys that allValueNotNull requires, clearDimValue empties, and whose change in
     * propertyChanged reloads the page; closedCallBack also uses it to recognise member F7 results
     * by action id.
     */
    private static final List<String> dimKeys = Lists.newArrayList("currency", "period", "year",
            "version", "entity", "subject");
    /**
     * Year-total member numbers that analysisDimensionRange drops from a scheme range and
     * getDimQFilter excludes from the period F7.
     */
    private static final List<String> YEARLISTS = Lists.newArrayList("Q_YearTotal", "HF_YearTotal", "M_YearTotal", "AllYear");
    /**
     * Period numbers for which refreshEntryentity also queries the earlier sibling periods, so
     * calculationCumulative can add them into the year-to-date columns.
     */
    private static final List<String> PERIODLISTS = Lists.newArrayList("M_HF2", "Q_HF2", "HF_HF2", "M_Q2", "M_Q3", "M_Q4", "Q_Q2", "Q_Q3", "Q_Q4");
    /**
     * Dimensions whose range JSON is read from the scheme field named by the dimension number plus
     * "rang_tag"; accounts are absent because they come from the scheme's accountrang collection
     * instead.
     */
    private static final List<String> DimensionList = Lists.newArrayList(SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Entity.getNumber());
    // 缓存体系key
    private static final String modelCacheKey = "KEY_MODEL_ID";
    /**
     * Page-cache key holding a serialized DynamicInfoCollection that getCurrentDimNum reads to map
     * a custom control key to its dimension number.
     */
    private static final String customDimsInfoCache = "customDimsInfoCache";

    /**
     * Entity and form ids: the per-user selection history, analysis schemes, the analysis-way
     * dialog, the relevance-analysis page, the scheme picker, and the grid control key.
     */
    public static final String EB_EXECUTEANALYZEHISTORY = "eb_executeanalyzehistory";
    public static final String EB_COSTTYPE = "eb_costtype";
    public static final String EB_ANALYZEWAY = "eb_analyzeway";
    public static final String EB_RELEVANCEANALYZE = "eb_relevanceanalyze";
    public static final String EB_ANALYZESINGLEF_7 = "eb_analyzesinglef7";
    public static final String TREEENTRYENTITY = "treeentryentity";
    private DynamicInfoCollection customdimInfo = null;

    private static final Log log = LogFactory.getLog(ExecuteAnalyze.class);

    /**
     * Registers costtypetext as a custom control, which lets onGetControl below supply the
     * BasedataEdit with the custom fuzzy-search columns for that key.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls("costtypetext");
    }

    /**
     * Before any control click is handled, the clicked control's key goes through the EBPermission
     * check with this view.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Wires toolbar and float-menu item clicks, the F7 hook for every dimension field and the
     * scheme field, and hyperlink clicks on grid amounts that open the analysis dialogs.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap", "floatmenuap");
        addF7SelectListeners("model", "entity", "year", "period", "version", "currency", "costtypetext", "subject");
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("model");
        basedataEdit.addBeforeF7SelectListener(this);
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.addHyperClickListener(this);
    }

    /**
     * Entry point when the page opens. With a remembered or default model it seeds the page cache,
     * restores the user's last choices, and draws the grid, top-ten charts and trend chart;
     * without one it only sets the unit and shows a tip.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a model nothing loads, only the unit is set, and only a tip is shown.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            // The model id is cached before setValue because userMemory, saveUserSelect and other
            // helpers read it from modelCacheKey rather than from the field.
            getPageCache().put(modelCacheKey, modelId.toString());
            getModel().setValue("model", modelId);
            // "yuan" holds the unit exponent (0 for yuan); createEntry divides amounts by ten to
            // this power. OldpageIndex, initstate and pageRow start paging at the first page, and
            // initstate "1" makes createEntry redraw the charts.
            getPageCache().put("yuan", "0");
            getPageCache().put("OldpageIndex", "1");
            getPageCache().put("initstate", "1");
            getPageCache().put("pageRow", "10");
            // Order matters: userMemory fills the scheme and dimensions first, setDetailValue
            // disables and clears the trend checkboxes, then the grid is built, and
            // yearAnaylzeData(true) ticks the checkbox that matches the period prefix.
            this.userMemory(modelId);
            this.getView().setVisible(false, new String[]{"costtype"});
            this.getView().setVisible(false, new String[]{"labelap3"});
            // 禁用并清空月季半年选项
            setDetailValue(true);
            this.refreshEntryentity();
            yearAnaylzeData(true);
            // Shows any queryBalance error text that the loading steps above left under "message".
            this.viewMessage();
        } else {
            getPageCache().put("yuan", "0");
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExecuteAnalyze_25", "epm-eb-formplugin"));
        }
    }

    /**
     * Shows the error text that getBudget or refreshEntryentity stores under "message" when a
     * balance query throws; nothing is shown when the key is absent or empty.
     */
    private void viewMessage() {
        String message = getPageCache().get("message");
        if (message != null && !message.isEmpty()) {
            this.getView().showTipNotification(message);
        }
    }

    /**
     * Routes field edits to reloads. While userMemory restores a saved selection, its setValue
     * calls come back here; the "userMemory" flag makes the dimension and scheme branches skip, so
     * the model branch loads once afterwards.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 切换体系
        if ("model".equals(key)) {
            // A new model resets the trend checkboxes, then restores that model's remembered
            // selection, or clears scheme and dimensions when the model was cleared, before
            // loadData(true) picks default trend granularity.
            setDetailValue(true);
            if (getModel().getValue("model") != null) {
                Long model = ((DynamicObject) getModel().getValue("model")).getLong("id");
                this.userMemory(model);
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), model);
            } else {
                getModel().setValue("costtypetext", null);
                clearDimValue();
            }
            loadData(true);
        } else if ("costtypetext".equals(key) && getPageCache().get("userMemory") == null) {
            // A scheme change clears dimensions and fills them from the new scheme's first range
            // members and first ten accounts.
            initDimensions();
        } else if (dimKeys.contains(key) && getPageCache().get("userMemory") == null) {
            // 切换期间
            if ("period".equals(key)) {
                // setDetailValue(false) only unticks the trend checkboxes without disabling them,
                // so loadData(true) can tick the one matching the new period prefix.
                setDetailValue(false);
            }
            loadData(true);
        } else if ("entity".equals(key) && getPageCache().get("userMemory") == null) {
            loadData(false);
        } else if ("mon".equals(key) || "que".equals(key) || "hef".equals(key)) {
            // Toggling a trend granularity only redraws the trend chart; the grid and top-ten
            // charts are left alone.
            yearAnaylzeData(false);
        }
    }

    /**
     * Clears every dimension and, when a scheme is set, fills dimensions and accounts from its
     * ranges. It then reloads with loadData(false), which reads the trend checkboxes as they are.
     */
    private void initDimensions() {
        this.clearDimValue();
        if (getModel().getValue("costtypetext") != null) {
            getPageCache().put("initstate", "1");
            this.initDimmensionRangPageCache();
        }
        this.loadData(false);
    }

    // 切换体系（界面获取上一次选中的方案；方案之外的维度取方案之内）
    private void userMemory(Long model) {
        this.getPageCache().put(modelCacheKey, model.toString());
        QFilter qFilter = new QFilter("model", QCP.equals, IDUtils.toLong(model));
        QFilter userFilter = new QFilter("modifyer", QCP.equals, UserUtils.getUserId());
        String selectFields = "model,costtype,entity,year,version,currency,period,modifyer,application,formid,subject";
        // Reads the record by model and current user only; saveUserSelect also filters by
        // application and form id when it writes.
        DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache(EB_EXECUTEANALYZEHISTORY, selectFields, new QFilter[]{qFilter, userFilter});
        DynamicObjectCollection objectCollection = this.searchCostTypeValue();
        List<String> typeIds = new ArrayList<>(objectCollection.size());
        for (DynamicObject dynamicObject : objectCollection) {
            typeIds.add(dynamicObject.getString("id"));
        }
        if (query != null && isVoidJudgment(query)) {
            UserUtils.getUserId();
            if (typeIds.contains(query.getString("costtype_id"))) {
                // Set before any setValue so the cascading propertyChanged calls for scheme and
                // dimensions skip their own reloads; it is removed at the end of this block.
                this.getPageCache().put("userMemory", "1");
                // 方案成员范围
                Map<String, List<Long>> stringListMap = this.getStringListMap(query.getString("costtype_id"));
                // 分析科目
                List<Long> accountLongs = this.getAccountLongs(query.getString("costtype_id"));
                getModel().setValue("costtypetext", query.get("costtype_id"));
                // 组织(混合模型下公共组织)
                Long modelId = this.getModelId();
                // A null permission set is treated as "no restriction" here and in every later
                // permission check in this class.
                Set<Long> perm = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(),modelId, 0L, null, true);

                long entityId = query.getLong("entity_id");
                // The saved entity is restored only when readable; otherwise the entity field is
                // left as it was.
                if (perm == null || perm.contains(entityId)) {
                    setDimensionId(query, stringListMap, "entity", "entity_id");
                }
                // 财年
                setDimensionId(query, stringListMap, "year", "year_id");
                // 期间
                setDimensionId(query, stringListMap, "period", "period_id");
                Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Version.getNumber(),modelId, 0L, null, true);
                long versionId = query.getLong("version_id");
                if (permMembIds == null || permMembIds.contains(versionId)) {
                    setDimensionId(query, stringListMap, "version", "version_id");
                }
                // 币种
                setDimensionId(query, stringListMap, "currency", "currency_id");
                // 获取科目
                List<Long> subiects = new ArrayList<>(16);
                // Collects saved accounts, skipping empty references and the account dimension's
                // root member, whose number equals the dimension number.
                DynamicObjectCollection subject = (DynamicObjectCollection) query.get("subject");
                subject.forEach(su -> {
                    if (su.get("fbasedataid") != null) {
                        if (!((DynamicObject) su.get("fbasedataid")).getString("number").equals(SysDimensionEnum.Account.getNumber())) {
                            subiects.add(su.getLong("fbasedataid_id"));
                        }
                    }
                });
                Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(),
                        modelId, 0L, null, true);
                List<Long> account = new ArrayList<>(16);
                for (Long subiect : subiects) {
                    if (readPermMembIds != null) {
                        if(readPermMembIds.contains(subiect)) {
                            account.add(subiect);
                        }
                    }else {
                        account.add(subiect);
                    }
                }
                List<Long> accounts = new ArrayList<>(16);
                // Walks the scheme's accounts, so restored accounts follow the scheme's order and
                // any saved account no longer in the scheme is dropped.
                for (Long e : accountLongs) {
                    if (account.contains(e)) {
                        accounts.add(e);
                    }
                }
                // When none of the saved accounts survive, setAccountF7 falls back to the scheme's
                // first ten readable accounts.
                if (accounts.size() > 0) {
                    getModel().setValue("subject", accounts.toArray());
                } else {
                    DynamicObject costtypetext = (DynamicObject) getModel().getValue("costtypetext");
                    setAccountF7(costtypetext);
                }
                getPageCache().remove("userMemory");
            }
        } else {
            setCostTypeValue();
        }
    }

    /**
     * Restores one dimension field from the saved record. The parameter names say year but the
     * method serves any dimension. With range [11, 12], saved 12 is kept and saved 99 becomes 11;
     * an empty or missing range leaves the field unchanged.
     */
    private void setDimensionId(DynamicObject query, Map<String, List<Long>> stringListMap, String year, String yearId) {
        if (stringListMap.get(year) != null) {
            List<Long> e = stringListMap.get(year);
            if (e.contains(query.getLong(yearId))) {
                this.getModel().setValue(year, query.get(yearId));
            }else {
                if(e.size() > 0) {
                    this.getModel().setValue(year, e.get(0));
                }
            }
        }

    }

    /**
     * Returns true only when the saved record has a scheme, entity, year, period, version and
     * currency. None of entity, year, period, version or currency may be its dimension's root
     * member, year is not AllYear, period is not one of the three year totals, and the scheme is
     * still in searchCostTypeValue's visible list.
     */
    private boolean isVoidJudgment(DynamicObject query) {
        if ((query.get("costtype") != null)) {
            if ((query.get("entity") != null)) {
                if ((query.get("year") != null)) {
                    if ((query.get("period") != null)) {
                        if ((query.get("version") != null)) {
                            if ((query.get("currency") != null)) {
                                DynamicObject entity = (DynamicObject) query.get("entity");
                                if (!SysDimensionEnum.Entity.getNumber().equals(entity.get("number"))) {
                                    DynamicObject year = (DynamicObject) query.get("year");
                                    if ((!SysDimensionEnum.Year.getNumber().equals(year.get("number"))) && !("AllYear").equals(year.get("number"))) {
                                        DynamicObject period = (DynamicObject) query.get("period");
                                        if ((!SysDimensionEnum.Period.getNumber().equals(period.get("number")))
                                                && !("HF_YearTotal").equals(period.get("number"))
                                                && !("Q_YearTotal").equals(period.get("number"))
                                                && !("M_YearTotal").equals(period.get("number"))) {
                                            DynamicObject version = (DynamicObject) query.get("version");
                                            if (!SysDimensionEnum.Version.getNumber().equals(version.get("number"))) {
                                                DynamicObject currency = (DynamicObject) query.get("currency");
                                                if (!SysDimensionEnum.Currency.getNumber().equals(currency.get("number"))) {
                                                    List<String> cost = new ArrayList<>(16);
                                                    DynamicObjectCollection objectCollection = this.searchCostTypeValue();
                                                    objectCollection.forEach(e -> cost.add(e.getString("id")));
                                                    if (query.get("costtype") != null) {
                                                        if (cost.contains(((DynamicObject) query.get("costtype")).getString("id"))) {
                                                            return true;
                                                        } else {
                                                            return false;
                                                        }
                                                    } else {
                                                        return true;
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
            }
        }
        return false;
    }

    /**
     * 页面要显示的月季半，默认隐藏
     *
     * @param isEnable 是否可编辑
     */
    private void setDetailValue(Boolean isEnable) {
        // A true argument disables the three trend checkboxes; both modes untick them.
        // setEnableByPeriod re-enables the ones allowed by the model's detail-period settings.
        if (isEnable) {
            getView().setEnable(false, "mon", "que", "hef");
        }
        getModel().setValue("mon", false);
        getModel().setValue("que", false);
        getModel().setValue("hef", false);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * Handles toolbar and float-menu items. "refresh" resets paging and initstate so createEntry
     * redraws both top-ten charts before the trend chart is rebuilt.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "close": {
                this.getView().close();
            }
            break;
            case "refresh": {
                getPageCache().put("OldpageIndex", "1");
                getPageCache().put("initstate", "1");
                getPageCache().put("pageRow", "10");
                refreshEntryentity();
                yearAnaylzeData(false);
            }
            break;
            case "floatmenuitemap":
                switchHideShowPageDims();
                break;
            case "btn_export":
                exportData();
                break;
            default:
                break;
        }
        // Unit buttons are matched by key substring after the switch, so any key containing
        // "btn_unit" changes the unit whatever case above ran.
        if (key.contains("btn_unit")) {
            switchingUnit(key);
        }
    }

    /**
     * Exports the grid into the classpath template. It needs the account map cached by
     * refreshEntryentity and all six selections, otherwise it shows a no-data tip. The header
     * block gets model, entity, year, period, version and currency rows, with period and
     * year-to-date captions above the data. Data rows start at position (10, 3).
     */
    private void exportData() {
        IDataModel model = getModel();
        Map<String, DynamicObject> accountMapChache = getAccountMapChache();
        if (accountMapChache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的有效数据。", "ExecuteAnalyze_38", "epm-eb-formplugin"));
            return;
        }
        DynamicObject period = (DynamicObject) model.getValue("period");
        DynamicObject modelValue = (DynamicObject) model.getValue("model");
        DynamicObject entity = (DynamicObject) model.getValue("entity");
        DynamicObject year = (DynamicObject) model.getValue("year");
        DynamicObject version = (DynamicObject) model.getValue("version");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (period == null || modelValue == null || entity == null || year == null || version == null || currency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的有效数据。", "ExecuteAnalyze_38", "epm-eb-formplugin"));
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath("datacollection/execute_export.xlsx");
        excelWriter.setStarPosition(2, 0);
        excelWriter.createRow(ResManager.loadKDString("体系", "ExecuteAnalyze_39", "epm-eb-formplugin"), modelValue.getString("shownumber"), modelValue.getString("name"));

        excelWriter.setStarPosition(3, 0);
        excelWriter.createRow(ResManager.loadKDString("组织", "ExecuteAnalyze_40", "epm-eb-formplugin"), entity.getString("number"), entity.getString("name"));

        excelWriter.setStarPosition(4, 0);
        excelWriter.createRow(ResManager.loadKDString("财年", "ExecuteAnalyze_41", "epm-eb-formplugin"), year.getString("number"), year.getString("name"));

        excelWriter.setStarPosition(5, 0);
        excelWriter.createRow(ResManager.loadKDString("期间", "ExecuteAnalyze_42", "epm-eb-formplugin"), period.getString("number"), period.getString("name"));

        excelWriter.setStarPosition(6, 0);
        excelWriter.createRow(ResManager.loadKDString("版本", "ExecuteAnalyze_43", "epm-eb-formplugin"), version.getString("number"), version.getString("name"));

        excelWriter.setStarPosition(7, 0);
        excelWriter.createRow(ResManager.loadKDString("币种", "ExecuteAnalyze_44", "epm-eb-formplugin"), currency.getString("number"), currency.getString("name"));
        excelWriter.setStarPosition(8, 4);
        // Six empty cells place the year-to-date caption above the second group of columns, after
        // the account name, five amounts and the rate of the first group.
        excelWriter.createRow(period.getString("name"), "", "", "", "", "", ResManager.loadKDString("本年累计", "ExecuteAnalyze_37", "epm-eb-formplugin"));

        excelWriter.setStarPosition(10, 3);
        // 数字格式
        CellStyle numberCellStyle = excelWriter.getWorkbook().createCellStyle();
        CreationHelper creationHelper = excelWriter.getWorkbook().getCreationHelper();
        // POI number format with thousands separators and two decimals, applied to amount cells
        // only; name and rate cells are written unstyled.
        numberCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0.00"));

        // Grid rows whose id is not a selected account are skipped, such as ancestor rows added
        // only to complete the tree. Exported amounts are already divided by the display unit.
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(TREEENTRYENTITY)) {
            DynamicObject dynamicObject = accountMapChache.get(row.getString("id"));
            if (dynamicObject == null) {
                continue;
            }
            DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");
            String account = fbasedataid.getString("name");
            BigDecimal budget = row.getBigDecimal("budget");
            BigDecimal acturechanges = row.getBigDecimal("acturechanges");
            BigDecimal occupy = row.getBigDecimal("occupy");
            BigDecimal execute = row.getBigDecimal("execute");
            BigDecimal balance = row.getBigDecimal("balance");
            String decimalfield = row.getString("decimalfield");
            BigDecimal budget1 = row.getBigDecimal("budget1");
            BigDecimal acturechanges1 = row.getBigDecimal("acturechanges1");
            BigDecimal occupy1 = row.getBigDecimal("occupy1");
            BigDecimal execute1 = row.getBigDecimal("execute1");
            BigDecimal balance1 = row.getBigDecimal("balance1");
            String decimalfield1 = row.getString("decimalfield1");
            List<Pair<CellStyle, Object>> rows = new ArrayList<>();
            rows.add(Pair.onePair(null, account));
            rows.add(Pair.onePair(numberCellStyle, budget));
            rows.add(Pair.onePair(numberCellStyle, acturechanges));
            rows.add(Pair.onePair(numberCellStyle, occupy));
            rows.add(Pair.onePair(numberCellStyle, execute));
            rows.add(Pair.onePair(numberCellStyle, balance));
            rows.add(Pair.onePair(null, decimalfield));
            rows.add(Pair.onePair(numberCellStyle, budget1));
            rows.add(Pair.onePair(numberCellStyle, acturechanges1));
            rows.add(Pair.onePair(numberCellStyle, occupy1));
            rows.add(Pair.onePair(numberCellStyle, execute1));
            rows.add(Pair.onePair(numberCellStyle, balance1));
            rows.add(Pair.onePair(null, decimalfield1));
            // Each row is 13 cells: account name, budget, actual change, occupied, executed,
            // balance and rate text for the period, then the same six for year-to-date.
            excelWriter.createRow(rows);
        }
        String fileName = ResManager.loadKDString("执行分析数据导出.xlsx", "ExecuteAnalyze_36", "epm-eb-formplugin");
        String url = excelWriter.getDownloadUrl(fileName);
        this.getView().getService(IClientViewProxy.class).addAction("download", url);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "ExecuteAnalyze_45", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("执行分析数据导出成功。", "ExecuteAnalyze_46", "epm-eb-formplugin");
        // Writes an operation-log entry for the export after the download action is queued.
        writeLog("", "", opName, opDesc, null);
    }

    /**
     * The unit exponent follows the fixed 8-character prefix "btn_unit", so "btn_unit4" gives 4.
     * The button caption is always updated; the data reloads only when the exponent differs from
     * the cached one, and the grid then returns to the page it was on.
     */
    private void switchingUnit(String key) {
        int newUnitSize = Integer.parseInt(key.substring(8));
        changeDataUnitDisplay(newUnitSize);
        if (!(newUnitSize + "").equals(getPageCache().get("yuan"))) {
            getPageCache().put("yuan", newUnitSize + "");
            if (getPageCache().get("OldpageIndex") != null) {
                int oldpageIndex = Integer.parseInt(getPageCache().get("OldpageIndex"));
                // loadData(false) rebuilds the grid and the trend chart with amounts divided by
                // the new power of ten.
                this.loadData(false);
                if (getModel().getEntryEntity(TREEENTRYENTITY).size() != 0) {
                    TreeEntryGrid control = this.getControl(TREEENTRYENTITY);
                    control.beginInit();
                    control.setPageIndex(oldpageIndex);
                    control.endInit();
                    this.getView().updateView(TREEENTRYENTITY);
                }
            }
        }
    }

    /**
     * Returns 0 when no model is selected; beforeF7Select and getDimQFilter treat 0 as "no model".
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = this.getSelModel();
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    protected DynamicObject getSelModel() {
        return (DynamicObject) this.getModel().getValue("model");
    }


    /**
     * 取当前登录人
     *
     * @return
     */
    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    /**
     * 是否检查体系
     *
     * @return true:检查 false:不检查
     */
    @Override
    public boolean isCheckModel() {
        return true;
    }

    /**
     * Opens the right picker for each F7 field. Every field except model requires a model first.
     * The scheme field gets the scheme list via openCosttype. Dimension fields get a member F7
     * limited to the scheme's range: accounts are multi-select, entity and period allow non-leaf
     * members, and the others allow leaves only.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        long modelId = this.getModelId();
        String propName = event.getProperty().getName();
        if (modelId == 0L && !"model".equals(propName)) {
            //请先选择体系
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "ExecuteAnalyze_30", "epm-eb-formplugin"));
        }
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        showP.getListFilterParameter().getQFilters();
        if (!"model".equals(propName)) {
            if ("costtypetext".equals(propName)) {
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                if (model != null) {
                    openCosttype(model, event);
                }
            } else {
                DynamicObject dimObj = NewF7Utils.getDimension(getModelId(), getCurrentDimNum(propName));
                MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(), dimObj, ListSelectedRow.class.getName());
                // 科目多选
                if (SysDimensionEnum.Account.getNumber().equals(f7Param.getDimensionNumber())) {
                    f7Param.setMultiSelect(true);
                } else if (SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber()) || SysDimensionEnum.Period.getNumber().equals(f7Param.getDimensionNumber())) {
                } else {
                    // 选叶子节点
                    f7Param.setOnlySelLeaf(true);
                }
                // Limits the member list to the ids in the scheme's range for this field, as built
                // by getDimQFilter.
                f7Param.addCustomFilter(getDimQFilter(propName));
                NewF7Utils.openF7(event, f7Param);
            }
        } else {
            this.setModelFilter(event);
        }
    }

    /**
     * Combines the filters already set on the model control with the model filters from ModelUtil
     * and installs them as the F7 list filter.
     */
    private void setModelFilter(BeforeF7SelectEvent event) {//体系过滤
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>(16);
        }
        qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Receives dialog results keyed by action id. Member F7s use the field key as action id and
     * return selected rows: subject takes all of them, other fields the first. "schemeCatalog"
     * sets the scheme, whose propertyChanged reloads dimensions, and "analyze" passes the
     * analysis-way result on to openAnalyze.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        if ("showaccount".equals(key)) {
            Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
            if (resultMap != null && resultMap.size() > 0) {
                DynamicObject[] dynamicObjects = (DynamicObject[]) resultMap.get("selectRows");
                if (dynamicObjects != null) {
                    List<Object> collect = Stream.of(dynamicObjects).map(DynamicObject::getPkValue).collect(Collectors.toList());
                    // Writes the selected primary keys to the field named by the action id.
                    getModel().setValue(key, collect.toArray());
                }
            }
        }
        // A null return means the dialog was closed without choosing, so the field keeps its
        // value.
        if (e.getReturnData() != null && (dimKeys.contains(key) || "entity".equals(key))) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
            if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
                if ("subject".equals(key)) {
                    List<Object> accounts = new ArrayList<>(16);
                    for (ListSelectedRow selectedRow : selectedRowCollection) {
                        accounts.add(selectedRow.getPrimaryKeyValue());
                    }
                    getModel().setValue(key, accounts.toArray());
                } else {
                    ListSelectedRow returnData = selectedRowCollection.get(0);
                    getModel().setValue(key, returnData.getPrimaryKeyValue());
                }
            }
        }
        if ("schemeCatalog".equals(key)) {
            DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
            if (dynamicObject == null) {
                return;
            }
            getModel().setValue("costtypetext", dynamicObject.getString("id"));
        }
        if ("analyze".equals(key)) {
            Map<String, String> resultMap = (Map<String, String>) e.getReturnData();
            if (resultMap != null) {
                openAnalyze(resultMap);
            }
        }
    }


    /**
     * 构造树
     *
     * @param iBudgetBalances
     * @param
     */
    private void createEntry(Collection<IBudgetBalance> iBudgetBalances, Collection<IBudgetBalance> yeariBudgetBalances, List<Collection<IBudgetBalance>> iBudgetBalanceList) {
        // Keeps only the period balances for the selected accounts, matched by account number, and
        // builds the tree grid from them. Year balances are keyed by account number for the
        // year-to-date columns. Chart data is redrawn when initstate is "1".
        DynamicObjectCollection subject = (DynamicObjectCollection) getModel().getValue("subject");
        List<IBudgetBalance> balanceList = new LinkedList<>();
        for (DynamicObject dynamicObject : subject) {//取到选中的科目
            for (IBudgetBalance iBudgetBalance : iBudgetBalances) {//预算余额科目
                if (dynamicObject.get("fbasedataid") != null) {
                    if (iBudgetBalance.getAccount(true).getNumber().equals(((DynamicObject) dynamicObject.get("fbasedataid")).getString("number"))) {
                        balanceList.add(iBudgetBalance);
                    }
                }
            }
        }
        // Sorts the incoming collection in place by budget, largest first, with null budgets
        // counted as zero; any input that is not an ArrayList throws.
        if (iBudgetBalances instanceof ArrayList) {
            ((ArrayList<IBudgetBalance>) iBudgetBalances).sort(new Comparator<IBudgetBalance>() {
                @Override
                public int compare(IBudgetBalance o1, IBudgetBalance o2) {
                    BigDecimal b1 = o1.getBudget();
                    BigDecimal b2 = o2.getBudget();
                    if (b1 == null) {
                        b1 = BigDecimal.ZERO;
                    }
                    if (b2 == null) {
                        b2 = BigDecimal.ZERO;
                    }
                    return b2.compareTo(b1);
                }
            });
        } else {
            throw new KDBizException("ExecuteAnalyze createEntry()");
        }

        getAccountName(balanceList);
        //以账户维度为主键
        HashMap<String, IBudgetBalance> yeariBudgetBalancesMap = new HashMap<>(16);
        for (IBudgetBalance yeariBudgetBalance : yeariBudgetBalances) {
            yeariBudgetBalancesMap.put(yeariBudgetBalance.getAccount(true).getNumber(), yeariBudgetBalance);
        }
        IDataModel model = this.getModel();
        // Clears the grid before BuildEntryTree pre-creates exactly one row per tree node.
        model.deleteEntryData(TREEENTRYENTITY);
        if (balanceList.size() > 0) {
            getPageCache().remove("accountNumber");
            getPageCache().put("batchstates", "1");
            // Builds the divisor as 1 followed by "yuan" zeros, so exponent 4 gives 10000. A
            // missing or unparsable value leaves the exponent 0 and the divisor 1.
            int weis = 0;
            try {
                weis = Integer.parseInt(getPageCache().get("yuan"));
            } catch (Exception e) {
            }
            StringBuilder priceStr = new StringBuilder("1");
            for (int i = 0; i < weis; i++) {
                priceStr.append("0");
            }
            BigDecimal price = new BigDecimal(priceStr.toString());
            Map<Integer, String> accountNumberMap = new HashMap<>(balanceList.size());
            //构造树
            Map<Long, DynamicObject> accountParent = getAccountParent();
            TreeNode root = getTreeNode(accountParent);
            TreeNodeUtils.ListSortByDseq(root);
            Map<String, IBudgetBalance> balanceMap = transitionBalanceListToMap(balanceList);
            BuildEntryTree(root, balanceMap, price, iBudgetBalanceList, yeariBudgetBalancesMap);
            getPageCache().put("accountNumber", SerializationUtils.serializeToBase64(accountNumberMap));
        }
        this.getView().updateView(TREEENTRYENTITY);
        // 页面图表最大值
        if (getPageCache().get("maxValue") == null) {
            getPageCache().put("maxValue", "0");
        }
        if ("1".equals(getPageCache().get("initstate"))) {
            this.refreshpicture();
        }
        getPageCache().remove("batchstates");
    }


    /**
     * Pre-creates count - 1 grid rows, where count includes the synthetic root, then fills them in
     * pre-order. For root, A and A's children B and C, count is 4, three rows are created, and A,
     * B, C land in rows 0, 1, 2.
     */
    private void BuildEntryTree(TreeNode root, Map<String, IBudgetBalance> balanceMap, BigDecimal price,
                                List<Collection<IBudgetBalance>> iBudgetBalanceList, HashMap<String, IBudgetBalance> yeariBudgetBalancesMap) {
        Map<Integer, String> accountNumberMap = new HashMap<>(16);
        List<TreeNode> children = root.getChildren();
        int count = TreeNodeUtils.getTreeNodesCount(root);
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, count - 1);
        if (children != null && children.size() > 0) {
            buildLevel(children, 0, balanceMap, price, accountNumberMap, iBudgetBalanceList, yeariBudgetBalancesMap);
        }
    }

    /**
     * Fills one tree level depth-first and returns the next free row index. Nodes without a
     * balance, such as unselected ancestors, keep only id and pid but their subtrees are still
     * filled. A node with children is marked as a group row.
     */
    private int buildLevel(List<TreeNode> children, int row, Map<String, IBudgetBalance> balanceMap,
                           BigDecimal price, Map<Integer, String> accountNumberMap,
                           List<Collection<IBudgetBalance>> iBudgetBalanceList, HashMap<String, IBudgetBalance> yeariBudgetBalancesMap) {
        if (children == null || children.size() == 0) {
            return row;
        }
        // Each level caches its own largest budget when it ends. Outer levels finish last, so
        // top-level siblings win: a top-level A of 500 with child B of 900 leaves "maxValue" at
        // 500.
        BigDecimal maxBudget = null;
        for (TreeNode child : children) {
            DynamicObject rowObject = getModel().getEntryRowEntity(TREEENTRYENTITY, row);
            // A node with no balance in balanceMap keeps only its id and parent, and its subtree
            // is still built.
            IBudgetBalance balance = balanceMap.get(child.getId());
            if (balance == null) {
                rowObject.set("id", IDUtils.toLong(child.getId()));
                rowObject.set("pid", child.getParentid());
                row = buildLevel(child.getChildren(), ++row, balanceMap, price, accountNumberMap, iBudgetBalanceList, yeariBudgetBalancesMap);
                continue;
            }
            // 记录maxValue
            if (maxBudget == null) {
                maxBudget = balance.getBudget();
            } else {
                if (balance.getBudget() != null && maxBudget.compareTo(balance.getBudget()) < 0) {
                    maxBudget = balance.getBudget();
                }
            }
            accountNumberMap.put(row, balance.getAccount(true).getNumber());
            rowObject.set("id", balance.getAccount(true).getId());
            rowObject.set("accountname", balance.getAccount(true).getName());
            rowObject.set("pid", child.getParentid());
            if (balance.getBudget() != null) {
                // The divisor is a power of ten, so this exact division always terminates and
                // cannot throw ArithmeticException.
                rowObject.set("budget", balance.getBudget().divide(price));
            }
            if (balance.getOccupation() != null) {
                rowObject.set("occupy", balance.getOccupation().divide(price));
            }
            // The actual-change column is hidden on every zero or null value; showactualchange
            // makes it visible again once any row cached a non-zero value.
            if ((balance.getActualChanges() != null) && (BigDecimal.ZERO.compareTo(balance.getActualChanges()) != 0)) {
                rowObject.set("acturechanges", balance.getActualChanges().divide(price));
                getPageCache().put("acturechanges", "1");
            } else {
                this.getView().setVisible(false, new String[]{"acturechanges"});
            }
            if (balance.getExecute() != null) {
                rowObject.set("execute", balance.getExecute().divide(price));
            }
            if (balance.getBalance() != null) {
                rowObject.set("balance", balance.getBalance().divide(price));
            }
            // Execution rate is (budget - balance) / budget on the unscaled figures, rounded to
            // four places: budget 1000 and balance 250 give 0.7500, shown as "75.00%". A zero
            // budget leaves the rate empty.
            if ((balance.getBalance() != null) && (balance.getBudget()) != null && (BigDecimal.ZERO.compareTo(balance.getBudget()) != 0)) {
                String format = balance.getBudget().subtract(balance.getBalance()).divide(balance.getBudget(), 4, BigDecimal.ROUND_HALF_UP).toPlainString();
                rowObject.set("decimalfield", DECIMAL_FORMAT.format(new BigDecimal(format)));
            }
            // When earlier sibling periods were queried, year-to-date is summed from them;
            // otherwise it comes from the year-type balance of the same account number.
            if (iBudgetBalanceList.size() > 0) {//计算累计值
                calculationCumulative(balance, iBudgetBalanceList, price, rowObject);
            } else {
                IBudgetBalance yeariBudgetBalance = yeariBudgetBalancesMap.get(balance.getAccount(true).getNumber());
                String period = ((DynamicObject) getModel().getValue("period")).getString("number");
                // For a first quarter or first half-year, the year-to-date figures are the
                // period's own balance.
                if ("M_Q1".equals(period) || "Q_Q1".equals(period) || "HF_HF1".equals(period)) {
                    yeariBudgetBalance = balance;
                }
                if (yeariBudgetBalance != null) {
                if (yeariBudgetBalance.getBudget() != null) {
                    rowObject.set("budget1", yeariBudgetBalance.getBudget().divide(price));
                }
                if (yeariBudgetBalance.getOccupation() != null) {
                    rowObject.set("occupy1", yeariBudgetBalance.getOccupation().divide(price));
                }
                if (yeariBudgetBalance.getExecute() != null) {
                    rowObject.set("execute1", yeariBudgetBalance.getExecute().divide(price));
                }
                if (yeariBudgetBalance.getBalance() != null) {
                    rowObject.set("balance1", yeariBudgetBalance.getBalance().divide(price));
                }
                // 实际变更
                if ((yeariBudgetBalance.getActualChanges() != null) && (BigDecimal.ZERO.compareTo(yeariBudgetBalance.getActualChanges()) != 0)) {
                    rowObject.set("acturechanges1", yeariBudgetBalance.getActualChanges().divide(price));
                    getPageCache().put("acturechanges1", "1");
                } else {
                    this.getView().setVisible(false, new String[]{"acturechanges1"});
                }
                if ((yeariBudgetBalance.getBalance() != null) && ((yeariBudgetBalance.getBudget()) != null) && (BigDecimal.ZERO.compareTo(yeariBudgetBalance.getBudget()) != 0)) {
                    String format = yeariBudgetBalance.getBudget().subtract(yeariBudgetBalance.getBalance()).divide(yeariBudgetBalance.getBudget(), 4, BigDecimal.ROUND_HALF_UP).toPlainString();
                    rowObject.set("decimalfield1", DECIMAL_FORMAT.format(new BigDecimal(format)));
                }
                }
            }
            // 设置是否为分组行
            List<TreeNode> children1 = child.getChildren();
            if (children1 != null && children1.size() > 0) {
                rowObject.set("isgroupnode", true);
            }
            // Pre-increments the row so children start right after their parent, and continues
            // from the index the subtree returns.
            row = buildLevel(children1, ++row, balanceMap, price, accountNumberMap, iBudgetBalanceList, yeariBudgetBalancesMap);
        }
        if (maxBudget != null) {
            getPageCache().put("maxValue", maxBudget.divide(price).toPlainString());
        }
        return row;
    }

    /**
     * Keys balances by account id as a string to match TreeNode ids; a later balance for the same
     * id replaces an earlier one, and empty ids are skipped.
     */
    private Map<String, IBudgetBalance> transitionBalanceListToMap(List<IBudgetBalance> balanceList) {
        Map<String, IBudgetBalance> balanceMap = new HashMap<>(balanceList.size());
        for (IBudgetBalance balance : balanceList) {
            String id = balance.getAccount(true).getId().toString();
            if (StringUtils.isNotEmpty(id)) {
                balanceMap.put(id, balance);
            }
        }
        return balanceMap;
    }

    /**
     * Maps each selected account's member id to its subject entry; getTreeNodes uses the key set
     * to know which accounts are selected.
     */
    private Map<Long, DynamicObject> getAccountParent() {
        Map<Long, DynamicObject> accParent = new HashMap<>(16);
        DynamicObjectCollection subject = (DynamicObjectCollection) getModel().getValue("subject");
        for (DynamicObject object : subject) {
            long fbasedataidId = object.getLong("fbasedataid_id");
            accParent.put(fbasedataidId, object);
        }
        return accParent;
    }

    /**
     * Builds the account tree under a synthetic root with id "0" and parent "0", using the model
     * cache to find ancestors of selected accounts that are not themselves selected.
     */
    private TreeNode getTreeNode(Map<Long, DynamicObject> accParent) {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText("root");
        root.setParentid("0");
        root.setChildren(new ArrayList<>(16));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Set<Long> longs = accParent.keySet();
        List<TreeNode> treeNodes = getTreeNodes(accParent, root, modelCache, longs);
        buildTreeNode(treeNodes);
        return root;
    }


    /**
     * 按所选科目构造节点树，并把已挂在其他树下的子树合并
     * @param accParent
     * @param root
     * @param modelCache
     * @param longs
     * @return
     */
    private List<TreeNode> getTreeNodes(Map<Long, DynamicObject> accParent, TreeNode root, IModelCacheHelper modelCache, Set<Long> longs) {
        List<TreeNode> nodeList = new ArrayList<>(16);
        TreeNode lifeNode, nodeValue, treeNode;
        for (Map.Entry<Long, DynamicObject> entry : accParent.entrySet()) {
            Long key = entry.getKey();
            DynamicObject value = entry.getValue();
            nodeValue = lookupTreeNode(nodeList, value);
            //按父节点查找已有节点树，找不到则构造节点树
            treeNode = handleValue(root,modelCache, longs, nodeList, key, value,nodeValue);
            //查找以当前科目为根的节点树，有则并入
            lifeNode = lookupTreeNode(nodeList,key);
            if (lifeNode != null && lifeNode.getId() != null && lifeNode.getChildren() != null) {

                List<TreeNode> children = treeNode.getChildren();
                for (TreeNode node : children) {
                    if (node.getId().equals(lifeNode.getId())) {
                        List<TreeNode> children1 = node.getChildren();
                        if (children1 == null) {
                            List<TreeNode> treeNodes = new ArrayList<>(16);
                            treeNodes.addAll(lifeNode.getChildren());
                            node.setChildren(treeNodes);
                        } else {
                            children1.addAll(lifeNode.getChildren());
                        }
                    }
                }
                //删除已并入的节点树
                deleteTreeNodeId(nodeList, lifeNode);
            }
        }
        return nodeList;
    }

    /**
     * 不同树中相同节点的子节点需要合并
     * @param treeNodes
     */
    private void buildTreeNode(List<TreeNode> treeNodes) {
        TreeNode addTreeNode=null ,dleTreeNode=null;
        if (treeNodes.size() > 1) {
            for (TreeNode node : treeNodes) {
                List<TreeNode> lifeNode = getTreeNodes(treeNodes, node.getId());
                if (lifeNode.size() > 1) {
                    for (TreeNode treeNode1 : lifeNode) {
                        String parentid = treeNode1.getParentid();
                        if (!"0".equals(parentid)) {
                            addTreeNode = treeNode1;
                        } else {
                            dleTreeNode = treeNode1;
                        }
                    }
                    if (addTreeNode != null && dleTreeNode != null) {

                        List<TreeNode> nodeChildren = addTreeNode.getChildren();
                        if (nodeChildren == null) {
                            if (dleTreeNode.getChildren() != null) {
                                List<TreeNode> treeNodes1 = new ArrayList<>(16);
                                treeNodes1.addAll(dleTreeNode.getChildren());
                                addTreeNode.setChildren(treeNodes1);
                            }
                        } else {
                            if (dleTreeNode.getChildren() != null) {
                                nodeChildren.addAll(dleTreeNode.getChildren());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every top-level tree whose root id equals the merged node's id.
     */
    private void deleteTreeNodeId(List<TreeNode> nodeList, TreeNode lifeNode) {
        nodeList.removeIf(next -> next.getId().equals(lifeNode.getId()));
    }

    /**
     * Adds one account node and returns the node that now holds it. If the direct parent node
     * exists, the account becomes its child. If the direct parent is selected but has no node yet,
     * a separate tree is started with a placeholder parent. Otherwise recursion finds the nearest
     * selected ancestor, or 0 for the root.
     */
    private TreeNode handleValue(TreeNode root, IModelCacheHelper modelCache, Set<Long> longs, List<TreeNode> nodeList, Long key, DynamicObject account, TreeNode node) {
        DynamicObject fbasedataid = (DynamicObject) account.get("fbasedataid");
        Long value = fbasedataid.getLong("parent_id");
        if (node == null) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(String.valueOf(key));
            setTreeNodeData(key, fbasedataid, treeNode);
            if (longs.contains(value)) {
                TreeNode treeNode1 = new TreeNode();
                treeNode1.setId(String.valueOf(value));
                treeNode.setParentid(String.valueOf(value));
                treeNode1.setParentid("0");
                //set parent msg
                setTreeNodeParentData(modelCache, value, treeNode1);
                List<TreeNode> treeNodes = new ArrayList<>(16);
                treeNodes.add(treeNode);
                treeNode1.setChildren(treeNodes);
                nodeList.add(treeNode1);
                return treeNode1;
            } else {
                // Walks up the model cache from the direct parent; 0 means no selected ancestor
                // exists, so the account attaches to the root.
                Long recursion = recursion(longs, modelCache, value);
                if (recursion == 0L) {
                    TreeNode treeNode2 = lookupTreeNode(nodeList, recursion);
                    TreeNode treeNode1 = new TreeNode();
                    treeNode1.setId(String.valueOf(key));
                    treeNode1.setParentid("0");
                    setTreeNodeData(key, fbasedataid, treeNode1);
                    if (treeNode2 == null) {
                        List<TreeNode> children = root.getChildren();
                        children.add(treeNode1);

                        // The root joins nodeList only the first time; after that lookupTreeNode
                        // finds it by id "0" and new top-level accounts are appended there.
                        nodeList.add(root);
                        return root;
                    } else {
                        List<TreeNode> children = treeNode2.getChildren();
                        children.add(treeNode1);
                        return treeNode2;
                    }
                } else {
                    TreeNode treeNode2 = lookupTreeNode(nodeList, recursion);
                    TreeNode treeNode1 = new TreeNode();
                    treeNode1.setId(String.valueOf(key));
                    treeNode1.setParentid(String.valueOf(recursion));

                    setTreeNodeData(key, fbasedataid, treeNode1);
                    if (treeNode2 == null) {
                        // The ancestor is selected but has no node yet, so a placeholder carrying
                        // its cached number, level and sequence starts a new tree; getTreeNodes
                        // merges it once that account is processed.
                        TreeNode node1 = new TreeNode();
                        node1.setId(String.valueOf(recursion));
                        setTreeNodeParentData(modelCache, recursion, node1);
                        List<TreeNode> treeNodes = new ArrayList<>(16);
                        treeNodes.add(treeNode1);
                        node1.setChildren(treeNodes);
                        nodeList.add(node1);
                        return node1;

                    } else {
                        List<TreeNode> children = treeNode2.getChildren();
                        children.add(treeNode1);
                        return treeNode2;
                    }
                }
            }

        } else {
            List<TreeNode> nodeChildren = node.getChildren();
            TreeNode lifeNode = new TreeNode();
            lifeNode.setId(String.valueOf(key));
            lifeNode.setParentid(String.valueOf(value));
            setTreeNodeData(key, fbasedataid, lifeNode);
            if (nodeChildren == null) {
                List<TreeNode> treeNodes = new ArrayList<>(16);
                treeNodes.add(lifeNode);
                node.setChildren(treeNodes);
            } else {
                nodeChildren.add(lifeNode);
            }
            return node;
        }
    }


    /**
     * Fills node data for an account known only from the model cache: number, id, level, and the
     * member sequence stored as "dseq" for ListSortByDseq.
     */
    private void setTreeNodeParentData(IModelCacheHelper modelCache, Long recursion, TreeNode node1) {
        Map<String, Object> dataRecursion = new HashMap<>(16);
        dataRecursion.put("number", modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, recursion).getNumber());
        dataRecursion.put("id", String.valueOf(recursion));
        dataRecursion.put("level", modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, recursion).getLevel());
        dataRecursion.put("dseq", modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, recursion).getSeq());
        node1.setData(dataRecursion);
    }

    /**
     * Fills node data for a selected account from its basedata reference; "dseq" drives sibling
     * ordering after the tree is built.
     */
    private void setTreeNodeData(Long key, DynamicObject fbasedataid, TreeNode treeNode) {
        Map<String, Object> data = new HashMap<>(16);
        data.put("number", fbasedataid.getString("number"));
        data.put("id", String.valueOf(key));
        data.put("level", fbasedataid.get("level"));
        data.put("dseq", fbasedataid.get("dseq"));
        treeNode.setData(data);
    }

    /**
     * Returns the first node with the given id found in any tree, searched to the depth of 20
     * passed to TreeNode.getTreeNode.
     */
    private TreeNode lookupTreeNode(List<TreeNode> children, Long key) {
        for (TreeNode child : children) {
            TreeNode treeNode = child.getTreeNode(String.valueOf(key), 20);
            if (treeNode != null) {
                return treeNode;
            }
        }
        return null;
    }

    /**
     * Same search, keyed by the account's direct parent id, so handleValue can attach the account
     * under an existing parent node.
     */
    private TreeNode lookupTreeNode(List<TreeNode> children, DynamicObject key) {
        DynamicObject fbasedataid = (DynamicObject) key.get("fbasedataid");
        long parenId = fbasedataid.getLong("parent_id");
        for (TreeNode child : children) {
            TreeNode treeNode = child.getTreeNode(String.valueOf(parenId), 20);
            if (treeNode != null) {
                return treeNode;
            }
        }
        return null;
    }

    /**
     * Collects the matching node from every tree, so buildTreeNode can see duplicates of one id
     * across trees.
     */
    private List<TreeNode> getTreeNodes(List<TreeNode> children, String key) {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        for (TreeNode child : children) {
            TreeNode treeNode = child.getTreeNode(key, 20);
            if (treeNode != null) {
                treeNodes.add(treeNode);
            }
        }
        return treeNodes;
    }


    /**
     * Climbs the account parent chain in the model cache until a parent is selected or the top is
     * reached. If account 7 has unselected parent 6 whose parent 2 is selected, the call with 6
     * returns 2. A top-level parent or a member missing from the cache gives 0.
     */
    private Long recursion(Set<Long> memberIds, IModelCacheHelper modelCache, Long value) {
        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, value);
        if (member != null) {
            Long parentId = member.getParentId();
            if (parentId == 0L) {
                return parentId;
            }
            if (memberIds.contains(parentId)) {
                return parentId;
            } else {
                return recursion(memberIds, modelCache, parentId);
            }
        }
        return 0L;
    }

    /**
     * 计算行累计值
     *
     * @param balance
     * @param iBudgetBalanceList
     * @param price
     * @param rowObject
     */
    private void calculationCumulative(IBudgetBalance balance, List<Collection<IBudgetBalance>> iBudgetBalanceList,
                                       BigDecimal price, DynamicObject rowObject) {
        BigDecimal budget = new BigDecimal(0);
        if (balance.getBudget() != null) {
            budget = balance.getBudget();
        }
        BigDecimal occupy = new BigDecimal(0);
        if (balance.getOccupation() != null) {
            occupy = balance.getOccupation();
        }
        BigDecimal execute = new BigDecimal(0);
        if (balance.getExecute() != null) {
            execute = balance.getExecute();
        }
        BigDecimal balances = new BigDecimal(0);
        if (balance.getBalance() != null) {
            balances = balance.getBalance();
        }
        BigDecimal acturechanges = new BigDecimal(0);
        if (balance.getActualChanges() != null) {
            acturechanges = balance.getActualChanges();
        }

        for (Collection<IBudgetBalance> collection : iBudgetBalanceList) {
            for (IBudgetBalance iBudgetBalance : collection) {
                if (iBudgetBalance.getAccount(true).getNumber().equals(balance.getAccount(true).getNumber())) {
                    if (iBudgetBalance.getBudget() != null) {
                        budget = budget.add(iBudgetBalance.getBudget());
                    }
                    if (iBudgetBalance.getOccupation() != null) {
                        occupy = occupy.add(iBudgetBalance.getOccupation());
                    }
                    if (iBudgetBalance.getExecute() != null) {
                        execute = execute.add(iBudgetBalance.getExecute());
                    }
                    if (iBudgetBalance.getBalance() != null) {
                        balances = balances.add(iBudgetBalance.getBalance());
                    }
                    if (iBudgetBalance.getActualChanges() != null) {
                        acturechanges = acturechanges.add(iBudgetBalance.getActualChanges());
                    }
                }
            }
        }
        BigDecimal divide = budget.divide(price, 2, BigDecimal.ROUND_HALF_UP);
        rowObject.set("budget1", divide);
        BigDecimal divide1 = occupy.divide(price, 2, BigDecimal.ROUND_HALF_UP);
        rowObject.set("occupy1", divide1);
        BigDecimal divide2 = execute.divide(price, 2, BigDecimal.ROUND_HALF_UP);
        rowObject.set("execute1", divide2);
        BigDecimal divide3 = balances.divide(price, 2, BigDecimal.ROUND_HALF_UP);
        rowObject.set("balance1", divide3);
        // Actual change is written only when the sum is non-zero; otherwise the column is hidden
        // until showactualchange re-shows it.
        if (BigDecimal.ZERO.compareTo(acturechanges) != 0) {
            BigDecimal divide4 = acturechanges.divide(price, 2, BigDecimal.ROUND_HALF_UP);
            rowObject.set("acturechanges1", divide4);
            getPageCache().put("acturechanges1", "1");
        } else {
            this.getView().setVisible(false, new String[]{"acturechanges1"});
        }
        // The rate needs non-zero integer parts: budget 1000 with balance 0, or a budget of 0.5,
        // leaves the rate empty.
        if (!(balances.toBigInteger().equals(BigInteger.ZERO)) && !(budget.toBigInteger().equals(BigInteger.ZERO))) {
            String format = budget.subtract(balances).divide(budget, 4, BigDecimal.ROUND_HALF_UP).toPlainString();
            rowObject.set("decimalfield1", DECIMAL_FORMAT.format(new BigDecimal(format)));
        }
    }

    //刷新图表数据
    private void refreshpicture() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        this.drawColumn(entryentity);
        this.drawpie(entryentity);
    }

    /**
     * 数据单位切换功能
     *
     * @param newUnitSize : 0表示元；3表示千元；4表示万元
     */
    private void changeDataUnitDisplay(int newUnitSize) {
        String unitName = "";
        switch (newUnitSize) {
            case 0:
                unitName = "";
                break;
            case 3:
                unitName = ResManager.loadKDString("千", "ExecuteAnalyze_0", "epm-eb-formplugin");
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "ExecuteAnalyze_1", "epm-eb-formplugin");
                break;
            default:
                break;
        }
        getPageCache().put("unitName", ResManager.loadResFormat("(%1元)", "ExecuteAnalyze_2", "epm-eb-formplugin", unitName));
        Map<String, Object> language = new HashMap<>(16), parm = new HashMap<>(16);
        language.put("zh_CN", ResManager.loadResFormat("%1元表", "ExecuteAnalyze_3", "epm-eb-formplugin", unitName));
        parm.put("text", language);
        this.getView().updateControlMetadata("btn_dataunit", parm);
    }

    /**
     * 近年执行分析
     * @param isFirst : 是否按期间默认选中月季半年
     *
     */
    public void yearAnaylzeData(Boolean isFirst) {
        // 1、拿到维度值
        if (this.allValueNotNull()) {
            this.getView().updateView(TREEENTRYENTITY);
            DynamicObjectCollection subject = (DynamicObjectCollection) this.getModel().getValue("subject");
            List<Long> idList = new ArrayList<>(16);
            if (subject.size() > 0) {
                subject.forEach(e -> idList.add(e.getLong("fbasedataid_id")));
            }
            List<Map<String, String>> dimlist = new ArrayList<>(16);
            Map<String, String> accountMap = null;
            long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            Collection<String> type = new ArrayList<>();
            // Enables only the granularities the model is detailed to; disabling is done earlier
            // by setDetailValue.
            String exitQuarterAndHalf = isExitQuarterAndHalf(modelid);
            this.setEnableByPeriod(exitQuarterAndHalf);
            // Loads number and leaf flag for each selected account; the numbers feed the query
            // dimensions built per period.
            DynamicObjectCollection query = QueryServiceHelper.query("epm_accountmembertree", "id,number,isleaf", new QFilter[]{new QFilter("id", "in", idList)});
            Collection<IBudgetBalance> allIBudgetBalances = new ArrayList<>();
            if (isFirst) {
                setDefaultValue(query, dimlist, accountMap, type);
                getBudget(allIBudgetBalances, modelid, dimlist, type);
            } else {
                getselectPriod(allIBudgetBalances, modelid, query, dimlist, accountMap, type);
            }
            if (allIBudgetBalances.size() != 0) {
                //7、获取累加实际值，取最大值
                //对月季半数值合并显示

                List<BigDecimal> monBudgetList = new ArrayList<>(16);
                List<BigDecimal> monExecuteList = new ArrayList<>(16);
                String showType = getShowType();
                getShowTypePeriodBudget(showType, allIBudgetBalances, monBudgetList, monExecuteList);
                //先序列化保留原列表，求最大值后再反序列化展示
                String obmonBudgetList = ObjectSerialUtil.toByteSerialized(monBudgetList);
                String obmonExecuteList = ObjectSerialUtil.toByteSerialized(monExecuteList);
                //获取最大值
                BigDecimal maxValue = getMaxValue(monBudgetList, monExecuteList);
                if (maxValue != null) {
                    getPageCache().put("yearmaxValue", maxValue.toPlainString());
                }
                //8、根据卡片绘制柱状图
                monBudgetList = (List<BigDecimal>) ObjectSerialUtil.deSerializedBytes(obmonBudgetList);        //预算数
                monExecuteList = (List<BigDecimal>) ObjectSerialUtil.deSerializedBytes(obmonExecuteList);        //实际数
                drawyearColumn(monBudgetList, monExecuteList, showType);
            } else {
                drawyearColumn(null, null, null);
            }
        } else {
            drawyearColumn(null, null, null);
        }
    }

    /**
     * Appends one budget and one executed value per fixed period, always months first, then
     * quarters, then half-years. This matches the label order of setXvalue, so month plus quarter
     * gives 16 values.
     */
    private void getShowTypePeriodBudget(String showType, Collection<IBudgetBalance> allIBudgetBalances,
                                         List<BigDecimal> monBudgetList,
                                         List<BigDecimal> monExecuteList) {
        double weis = Double.parseDouble(getPageCache().get("yuan"));//单位
        if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber())) {
            for (int j = 1; j <= 12; j++) {         //月
                String period = "M_M" + String.format("%02d", j);
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOQUARTER.getNumber())) {
            for (int j = 1; j <= 4; j++) {         //季
                String period = "Q_Q" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOHALFYEAR.getNumber())) {
            for (int j = 1; j <= 2; j++) {         //半
                String period = "HF_HF" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTHANDQUARTER.getNumber())) {
            for (int j = 1; j <= 12; j++) {         //月
                String period = "M_M" + String.format("%02d", j);
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
            for (int j = 1; j <= 4; j++) {         //季
                String period = "Q_Q" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOQUARTERANDHALFYEAR.getNumber())) {
            for (int j = 1; j <= 4; j++) {         //季
                String period = "Q_Q" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
            for (int j = 1; j <= 2; j++) {         //半
                String period = "HF_HF" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEAR.getNumber())) {
            for (int j = 1; j <= 12; j++) {         //月
                String period = "M_M" + String.format("%02d", j);
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
            for (int j = 1; j <= 2; j++) {         //半
                String period = "HF_HF" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEARANDUARTER.getNumber())) {
            for (int j = 1; j <= 12; j++) {         //月
                String period = "M_M" + String.format("%02d", j);
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
            for (int j = 1; j <= 4; j++) {         //季
                String period = "Q_Q" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
            for (int j = 1; j <= 2; j++) {         //半
                String period = "HF_HF" + j;
                getSamePeriodBudget(allIBudgetBalances, period, monBudgetList, monExecuteList, weis);
            }
        }
    }

    /**
     * Runs one balance query and appends its result. On failure the error text is cached under
     * "message" and logged, and the collection keeps what earlier queries added.
     */
    private void getBudget(Collection<IBudgetBalance> allIBudgetBalances, long modelid, List<Map<String, String>> dimlist, Collection<String> type) {
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;
        try {
            iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true);
            allIBudgetBalances.addAll(iBudgetBalances);
        } catch (Exception e) {
            this.getPageCache().put("message", e.getMessage());
            log.error("queryBalance:error" + e.getMessage());
        }
    }

    /**
     * Queries each ticked granularity on its own, clearing the dimension list and setting types
     * between queries, and accumulates all results. With nothing ticked nothing is queried, so the
     * trend chart is hidden.
     */
    private void getselectPriod(Collection<IBudgetBalance> allIBudgetBalances, long modelid, DynamicObjectCollection query, List<Map<String, String>> dimlist, Map<String, String> accountMap, Collection<String> type) {
        boolean mon = (boolean) getModel().getValue("mon");//月
        boolean que = (boolean) getModel().getValue("que");//季
        boolean hef = (boolean) getModel().getValue("hef");//半
        if (mon && !que && !hef) {
            dealMonth(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        } else if (!mon && que && !hef) {
            dealQuarter(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        } else if (!mon && !que && hef) {
            dealHalf(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        } else if (mon && que && !hef) {
            dealMonth(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);

            clearData(dimlist, type);
            dealQuarter(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        } else if (mon && !que && hef) {
            dealMonth(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);

            clearData(dimlist, type);
            dealHalf(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        } else if (!mon && que && hef) {
            dealQuarter(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);

            clearData(dimlist, type);
            dealHalf(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        } else if (mon && que && hef) {
            dealMonth(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);

            clearData(dimlist, type);
            dealQuarter(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);

            clearData(dimlist, type);
            dealHalf(query, accountMap, dimlist, type);
            getBudget(allIBudgetBalances, modelid, dimlist, type);
        }
    }

    private void clearData(List<Map<String, String>> dimlist, Collection<String> type) {
        dimlist.clear();
        type.clear();
    }

    /**
     * Encodes the ticked checkboxes as the model detail-period number that getShowTypePeriodBudget
     * and setXvalue switch on; with nothing ticked it falls back to month.
     */
    private String getShowType() {
        boolean mon = (boolean) getModel().getValue("mon");//月
        boolean que = (boolean) getModel().getValue("que");//季
        boolean hef = (boolean) getModel().getValue("hef");//半
        if (mon && !que && !hef) {
            return ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber();
        } else if (!mon && que && !hef) {
            return ModelDetailPeriodEnum.ISDETAILTOQUARTER.getNumber();
        } else if (!mon && !que && hef) {
            return ModelDetailPeriodEnum.ISDETAILTOHALFYEAR.getNumber();
        } else if (mon && que && !hef) {
            return ModelDetailPeriodEnum.ISDETAILTOMONTHANDQUARTER.getNumber();
        } else if (mon && !que && hef) {
            return ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEAR.getNumber();
        } else if (!mon && que && hef) {
            return ModelDetailPeriodEnum.ISDETAILTOQUARTERANDHALFYEAR.getNumber();
        } else if (mon && que && hef) {
            return ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEARANDUARTER.getNumber();
        }
        return ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber();
    }


    //期间求和
    private void getSamePeriodBudget(Collection<IBudgetBalance> iBudgetBalances, String period, List<BigDecimal> monBudgetList, List<BigDecimal> monExecuteList, double weis) {
        BigDecimal bigDecimalBudget = null;
        BigDecimal bigDecimalExecute = null;
        for (IBudgetBalance iBudgetBalance : iBudgetBalances) {
            if (iBudgetBalance.getPeriod(true).getNumber().equals(period)) {
                if (iBudgetBalance.getAccount(true).isLeaf()) {
                    if (bigDecimalBudget == null) {
                        bigDecimalBudget = iBudgetBalance.getBudget();
                    } else {
                        if (iBudgetBalance.getBudget() != null) {
                            bigDecimalBudget = iBudgetBalance.getBudget().add(bigDecimalBudget);
                        }
                    }
                    if (bigDecimalExecute == null) {
                        bigDecimalExecute = iBudgetBalance.getExecute();
                    } else {
                        if (iBudgetBalance.getExecute() != null) {
                            bigDecimalExecute = iBudgetBalance.getExecute().add(bigDecimalExecute);
                        }
                    }
                }
            }
        }
        if (bigDecimalBudget != null) {
            monBudgetList.add(bigDecimalBudget.divide(BigDecimal.valueOf(Math.pow(10, weis))));
        } else {
            monBudgetList.add(BigDecimal.ZERO);
        }
        if (bigDecimalExecute != null) {
            monExecuteList.add(bigDecimalExecute.divide(BigDecimal.valueOf((Math.pow(10, weis)))));
        } else {
            monExecuteList.add(BigDecimal.ZERO);
        }

    }

    /**
     * Enables the checkboxes for the detail levels returned by isExitQuarterAndHalf; an unknown
     * value enables none.
     */
    private void setEnableByPeriod(String exitQuarterAndHalf) {
        if (ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "mon");
        } else if (ModelDetailPeriodEnum.ISDETAILTOQUARTER.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "que");
        } else if (ModelDetailPeriodEnum.ISDETAILTOHALFYEAR.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "hef");
        } else if (ModelDetailPeriodEnum.ISDETAILTOMONTHANDQUARTER.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "mon", "que");
        } else if (ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEAR.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "mon", "hef");
        } else if (ModelDetailPeriodEnum.ISDETAILTOQUARTERANDHALFYEAR.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "que", "hef");
        } else if (ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEARANDUARTER.getNumber().equals(exitQuarterAndHalf)) {
            this.getView().setEnable(true, "que", "hef", "mon");
        }
    }

    //默认选中
    private void setDefaultValue(DynamicObjectCollection query, List<Map<String, String>> dimlist, Map<String, String> accountMap, Collection<String> type) {
        String periodNumber = ((DynamicObject) this.getModel().getValue("period")).getString("number");
        if (periodNumber.startsWith("Q_")) {
            this.getModel().setValue("que", true);
            dealQuarter(query, accountMap, dimlist, type);
        } else if (periodNumber.startsWith("M_")) {
            this.getModel().setValue("mon", true);
            dealMonth(query, accountMap, dimlist, type);
        } else if (periodNumber.startsWith("HF_")) {
            this.getModel().setValue("hef", true);
            dealHalf(query, accountMap, dimlist, type);
        }
    }

    /**
     * Adds the quarter setting type and one dimension map per account for each of Q_Q1 to Q_Q4, so
     * three accounts give twelve maps.
     */
    private void dealQuarter(DynamicObjectCollection query, Map<String, String> accountMap, List<Map<String, String>> dimlist, Collection<String> type) {
        type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        for (int i = 1; i <= 4; i++) {
            String periodNumber = "Q_Q" + i;
            addDimension(query, accountMap, periodNumber, dimlist);
        }
    }

    /**
     * Adds the month setting type and one dimension map per account for M_M01 to M_M12, with
     * two-digit month numbers.
     */
    private void dealMonth(DynamicObjectCollection query, Map<String, String> accountMap, List<Map<String, String>> dimlist, Collection<String> type) {
        type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        for (int i = 1; i <= 12; i++) {
            String periodNumber = "M_M" + String.format("%02d", i);
            addDimension(query, accountMap, periodNumber, dimlist);
        }
    }

    /**
     * Adds the half-year setting type and one dimension map per account for HF_HF1 and HF_HF2.
     */
    private void dealHalf(DynamicObjectCollection query, Map<String, String> accountMap, List<Map<String, String>> dimlist, Collection<String> type) {
        type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        for (int i = 1; i <= 2; i++) {
            String periodNumber = "HF_HF" + i;
            addDimension(query, accountMap, periodNumber, dimlist);
        }
    }

    //设置维度
    private void addDimension(DynamicObjectCollection query, Map<String, String> accountMap, String periodNumber, List<Map<String, String>> dimlist) {
        for (DynamicObject dynamicObject : query) {
            accountMap = new HashMap<>(16);
            accountMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
            accountMap.put(SysDimensionEnum.Account.getNumber(), dynamicObject.getString("number"));
            String entityNumber = ((DynamicObject) this.getModel().getValue("entity")).getString("number");
            accountMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            String currencyNumber = ((DynamicObject) this.getModel().getValue("currency")).getString("number");
            accountMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            String yearNumber = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            accountMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
            String versionNumber = ((DynamicObject) this.getModel().getValue("version")).getString("number");
            accountMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimlist.add(accountMap);
        }
    }


    //获取模型设置中半年或者是季度设置项
    private String isExitQuarterAndHalf(long modelid) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "isdetailtomonth,isdetailtoqrt,isdetailtohalfyear", new QFilter[]{new QFilter("id", "=", modelid)});
        if (model != null) {
            if (model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt") && !model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber();
            } else if (!model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt") && !model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOQUARTER.getNumber();
            } else if (!model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt") && model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOHALFYEAR.getNumber();
            } else if (model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt") && !model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOMONTHANDQUARTER.getNumber();
            } else if (model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt") && model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEAR.getNumber();
            } else if (!model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt") && model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOQUARTERANDHALFYEAR.getNumber();
            } else if (model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt") && model.getBoolean("isdetailtohalfyear")) {
                return ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEARANDUARTER.getNumber();
            }
            return ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ExecuteAnalyze_20", "epm-eb-formplugin"));
            return ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber();
        }
    }

    /**
     * description:刷新表格
     */
    private void refreshEntryentity() {
        if (this.allValueNotNull()) {
            setEntryPeriod();
            DynamicObjectCollection subject = (DynamicObjectCollection) getModel().getValue("subject");
            this.setAccountMapChache(subject);
            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            List<Map<String, String>> dimlist = new ArrayList<>(16);
            Map<String, String> accountMap = null;
            long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            for (DynamicObject dynamicObject : subject) {
                accountMap = new HashMap<>(16);
                DynamicObject basedoc = (DynamicObject) dynamicObject.get("fbasedataid");
                // An account entry without a basedata reference is still queried, with a null
                // account number.
                if (basedoc == null) {
                    accountMap.put(SysDimensionEnum.Account.getNumber(), null);
                } else {
                    accountMap.put(SysDimensionEnum.Account.getNumber(), basedoc.getString("number"));
                }
                String entityNumber = ((DynamicObject) getModel().getValue("entity")).getString("number");
                accountMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
                String currencyNumber = ((DynamicObject) getModel().getValue("currency")).getString("number");
                accountMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                String yearNumber = ((DynamicObject) getModel().getValue("year")).getString("number");
                accountMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                String periodNumber = ((DynamicObject) getModel().getValue("period")).getString("number");
                accountMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                String versionNumber = ((DynamicObject) getModel().getValue("version")).getString("number");
                accountMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimlist.add(accountMap);
            }
            Collection<String> type = dealSettingType();
            String periodNumber = ((DynamicObject) getModel().getValue("period")).getString("number");
            List<Collection<IBudgetBalance>> iBudgetBalanceList = new ArrayList<>(16);
            if (PERIODLISTS.contains(periodNumber)) {
                // Queries M_Q1 and M_Q2 for M_Q3, and so on, into iBudgetBalanceList before the
                // main query runs.
                getDimensionCoyes(iBudgetBalanceList, dimlist, periodNumber, modelid, type);
            }
            Collection<IBudgetBalance> iBudgetBalances = null;
            try {
                iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true);
                log.info("[ExecuteAnalze][refreshEntryentity][Qfilter]" + dimlist.toString());
            } catch (Exception e) {
                this.getPageCache().put("message", e.getMessage());
                log.error("queryBalance:error" + e.getMessage());
            }
            if (iBudgetBalances == null) {
                getModel().deleteEntryData(TREEENTRYENTITY);
                DynamicObjectCollection entryentity = getModel().getEntryEntity(TREEENTRYENTITY);
                drawColumn(entryentity);
                drawpie(entryentity);
            } else {
                Collection<IBudgetBalance> yeariBudgetBalances = new ArrayList<>(16);
                Collection<IBudgetBalance> moniBudgetBalances = new ArrayList<>(16);
                List<String> list = new ArrayList<>(16);
                Iterator<String> iterator = type.iterator();
                if (iterator.hasNext()) {
                    list.add(iterator.next());
                }
                for (IBudgetBalance ib : iBudgetBalances) {
                    // The first setting type is the period type. Matching balances fill the period
                    // columns, and when it is the only type, as for year totals, the same balance
                    // also fills year-to-date. Other types, such as quarter add-up, go only to
                    // year-to-date.
                    if (ib.getSetting().getSettingType().getNumber().equals(list.get(0))) {
                        moniBudgetBalances.add(ib);
                        if (list.size() == 1) {
                            yeariBudgetBalances.add(ib);
                        }
                    } else {
                        yeariBudgetBalances.add(ib);
                    }
                }
                if (iBudgetBalanceList.size() > 0) {//剔除累计值
                    // Keeps only first-type balances in the earlier-period lists so add-up figures
                    // are not summed into the cumulative totals.
                    this.isIBuggetBalance(iBudgetBalanceList, list);
                }
                this.createEntry(moniBudgetBalances, yeariBudgetBalances, iBudgetBalanceList);
                this.showactualchange();//实际变更
                this.saveUserSelect();
            }
            this.getView().setVisible(true, new String[]{"labelap3"});
        } else {
            getModel().deleteEntryData(TREEENTRYENTITY);
            this.refreshpicture();
        }
    }

    /**
     * Caches subject entries keyed by account id string; exportData and getStringDynamicObjectMap
     * use it to map a grid row id back to its account.
     */
    private void setAccountMapChache(DynamicObjectCollection subject) {
        Map<String, DynamicObject> accountMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : subject) {
            accountMap.put(dynamicObject.getString("fbasedataid_id"), dynamicObject);
        }
        getPageCache().put("accountMap", SerializationUtils.serializeToBase64(accountMap));
    }

    private Map<String, DynamicObject> getAccountMapChache() {
        String map = this.getPageCache().get("accountMap");
        if (StringUtils.isNotEmpty(map)) {
            return (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(map);
        }
        return null;
    }

    /**
     * Re-shows the actual-change columns when any row cached a non-zero value, undoing the per-row
     * hides done while the rows were filled.
     */
    private void showactualchange() {
        if (getPageCache().get("acturechanges") != null) {
            this.getView().setVisible(true, new String[]{"acturechanges"});
        }
        if (getPageCache().get("acturechanges1") != null) {
            this.getView().setVisible(true, new String[]{"acturechanges1"});
        }
    }

    /**
     * Replaces each earlier-period collection, in place, with only the balances whose setting type
     * number equals the first entry of list.
     */
    private void isIBuggetBalance(List<Collection<IBudgetBalance>> iBudgetBalances, List<String> list) {//筛选出与当前设置类型一致的余额
        List<Collection<IBudgetBalance>> collections = new ArrayList<>(16);
        Collection<IBudgetBalance> moniBudgetBalances = null;
        for (Collection<IBudgetBalance> collection : iBudgetBalances) {
            moniBudgetBalances = new ArrayList<>(16);
            for (IBudgetBalance ib : collection) {
                if (ib.getSetting().getSettingType().getNumber().equals(list.get(0))) {
                    moniBudgetBalances.add(ib);
                }
            }
            collections.add(moniBudgetBalances);
        }
        iBudgetBalances.clear();
        iBudgetBalances.addAll(collections);
    }

    //维度集合 期间为月季半年时，获取累计预算余额中的，非同种期间的值
    private List<Collection<IBudgetBalance>> getDimensionCoyes(List<Collection<IBudgetBalance>> iBudgetBalanceList, List<Map<String, String>> dimlist, String periodNumber, long modelid, Collection<String> type) {
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances = null;
        Matcher matcher = NON_DIGIT_PATTERN.matcher(periodNumber);
        String trim = matcher.replaceAll("").trim();
        String substring = null;//月份字符
        if (trim.equals(periodNumber.substring(periodNumber.length() - 2))) {
            substring = periodNumber.substring(0, periodNumber.length() - 2);
        } else if (trim.equals(periodNumber.substring(periodNumber.length() - 1))) {
            substring = periodNumber.substring(0, periodNumber.length() - 1);
        } else {
            return iBudgetBalanceList;
        }
        int month = Integer.parseInt(trim);
        if (month > 1) {
            List<Map<String, String>> dimlists = new ArrayList<>(dimlist.size());
            Map<String, String> dimMap = null;
            for (Map<String, String> map : dimlist) {
                dimMap = new HashMap<>(16);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    dimMap.put(entry.getKey(), entry.getValue());
                }
                dimlists.add(dimMap);
            }
            for (int i = 0; i < month - 1; i++) {
                List<Map<String, String>> arrayList = new ArrayList<>(dimlist.size());
                Map<String, String> hashMap = null;
                for (Map<String, String> map : dimlists) {
                    hashMap = new HashMap<>(16);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        hashMap.put(entry.getKey(), entry.getValue());
                    }
                    arrayList.add(hashMap);
                }
                for (Map<String, String> map : arrayList) {
                    // Pads the period digit to the original digit count, so a one-digit period
                    // stays one digit.
                    map.put(SysDimensionEnum.Period.getNumber(), substring + String.format("%0" + trim.length() + "d", i + 1));

                }
                try {
                    iBudgetBalances = bgControlCaller.queryBalance(modelid, arrayList, type, true);
                    iBudgetBalanceList.add(iBudgetBalances);
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                }
            }
        }
        return iBudgetBalanceList;
    }

    //动态设置期间列的表头
    private void setEntryPeriod() {
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        TreeEntryGrid grid = getControl(TREEENTRYENTITY);
        grid.setColumnProperty("entryfield", "header", new LocaleString(period.getString("name")));
    }

    /**
     * description:获取不同期间对应的控制设置类型
     */
    private Collection<String> dealSettingType() {
        Collection<String> type = new ArrayList<>();
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String periodNumber = period.getString("number");
        if (periodNumber.startsWith("M_Q")) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            //月 季度内累计值
            type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());
        } else if (periodNumber.startsWith("Q_Q")) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            //季度内累计值
            type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());

        } else if (periodNumber.startsWith("M_HF")) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
        } else if (periodNumber.startsWith("Q_HF")) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            //季度半年累计值
            type.add(BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getNumber());
        } else if (periodNumber.endsWith("_YearTotal")) {
            type.add(BgControlSettingTypeEnum.YEAR.getNumber());
        } else if (periodNumber.startsWith("HF_")) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            //半年累计值
            type.add(BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber());
        } else {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
        }
        return type;
    }


    //根据用户id和体系id获取分析方案
    private DynamicObjectCollection searchCostTypeValue() {
        QFilter qFilter1 = new QFilter("typemodifyer", QCP.equals, UserUtils.getUserId()).or(
                new QFilter("typemodifyer", QCP.equals, 0).and(new QFilter("schemetype", QCP.equals, "2")
                        .or(new QFilter("schemetype", QCP.equals, "1").and(new QFilter("creater", QCP.equals, UserUtils.getUserId())))));
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        QFilter modelQf = new QFilter("model", QCP.equals, model.getLong("id"));
        List<String> sourceIds = this.getSourceIds(model.getLong("id"));
        QFilter qFilter2 = new QFilter("id", QCP.not_in, IDUtils.toLongs(sourceIds));
        return QueryServiceHelper.query(EB_COSTTYPE, "typename,accountrang,id", new QFilter[]{qFilter1, qFilter2, modelQf});
    }

    /**
     * Collects the sourceid of every scheme in the model whose typemodifyer is the current user
     * and whose sourceid is set and non-zero.
     */
    private List<String> getSourceIds(Long modelId) {
        String selects = "id,schemetype,sourceid,typemodifyer";
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EB_COSTTYPE, selects, new QFilter[]{qFilter});
        List<String> ids = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.get("sourceid") != null && dynamicObject.getLong("sourceid") != 0L &&
                    dynamicObject.get("typemodifyer") != null && UserUtils.getUserId().equals(dynamicObject.getLong("typemodifyer"))) {
                ids.add(dynamicObject.get("sourceid").toString());
            }
        }
        return ids;
    }

    //获取第一个方案
    private void setCostTypeValue() {
        DynamicObjectCollection dcs = this.searchCostTypeValue();
        if (dcs.size() > 0) {
            getModel().setValue("costtypetext", dcs.get(0).getString("id"));
            this.initDimensions();
        } else {
            this.clearDimValue();
            getModel().setValue("costtypetext", null);
            this.getView().showTipNotification(ResManager.loadKDString("体系无分析方案。", "ExecuteAnalyze_27", "epm-eb-formplugin"));
        }
    }

    //获取科目对应名称
    private Map<String, String> getAccountName(Collection<IBudgetBalance> iBudgetBalances) {
        Map<String, String> accountMap = new HashMap<>(iBudgetBalances.size());
        for (IBudgetBalance iba : iBudgetBalances) {
            kd.epm.eb.common.model.Member member = iba.getAccount(true);
            accountMap.put(member.getNumber(), member.getName());
        }
        return accountMap;
    }


    /**
     * 柱形图
     */
    private void drawColumn(DynamicObjectCollection docs) {
        DynamicObject[] doc;
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (int i = 0; i < docs.size(); i++) {
            if (i < 10) {
                collection.add(docs.get(i));
            }
        }
        doc = new DynamicObject[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            doc[i] = (DynamicObject) collection.get(i);
        }
        HistogramChart customchart = this.getControl("histogramchartap");
        customchart.clearData();
        if (docs.size() == 0) {
            this.getView().setVisible(false, new String[]{"histogramchartap"});
        } else {
            this.getView().setVisible(true, new String[]{"histogramchartap"});
            setHandlechartXaxisTick(customchart, doc);
            setHandleChartData(customchart, doc);
        }
    }


    /**
     * Draws budget and executed bars and sizes the value axis from the cached "maxValue" string. A
     * leading non-zero digit d with k+1 integer digits gives a maximum of (d+1)×10^k and a step of
     * 10^k, so 3456.78 gives 4000 and 1000. A leading zero uses the first non-zero decimal place
     * as the step; "0" gives maximum 0 and step 1.
     */
    private void setHandleChartData(HistogramChart customchart, DynamicObject[] docs) {
        String budget;
        String budgetone;
        Axis taskNumberAxis = null;

        if (getPageCache().get("unitName") == null) {
            taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(元)", "ExecuteAnalyze_6", "epm-eb-formplugin"), AxisType.value);
        } else {
            taskNumberAxis = customchart.createYAxis(getPageCache().get("unitName"), AxisType.value);//元(万元)
        }
        Map<String, Object> map = new HashMap<>(16);
        int[] padding = {0, 0, 0, 10};
        map.put("padding", padding);
        taskNumberAxis.setPropValue("nameTextStyle", map);
        customchart.setTitlePropValue("x", "center");
        Map<String, Object> map3 = new HashMap<>(16);
        map3.put("color", "#7F93BC");
        map3.put("fontSize", 20);
        map3.put("fontWeight", "lighter");
        customchart.setTitlePropValue("textStyle", map3);
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("预算数", "ExecuteAnalyze_7", "epm-eb-formplugin"));
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);
        Double[] handleTaskData = this.getHandleChartData(docs);
        expireSeries.setData(handleTaskData);
        map = new HashMap<>(16);
        Map<String, Object> normap = new HashMap<>(16);
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#6DDBDC'}, {\"offset\": 1, \"color\": '#5CC0DA'}])");
        normap.put("normal", map);
        expireSeries.setPropValue("itemStyle", normap);
        ArrayList<Object> list = new ArrayList<Object>(16);
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries.addFuncPath(list);
        expireSeries.setLabel((Label) null);

        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("实际数", "ExecuteAnalyze_8", "epm-eb-formplugin"));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(0);

        Double[] handleTaskData2 = this.getHandleChartData2(docs);
        expireSeries2.setData(handleTaskData2);
        map = new HashMap<>(16);
        normap = new HashMap<>(16);
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#7DBFFF'}, {\"offset\": 1, \"color\": '#568DFF'}])");
        normap.put("normal", map);
        expireSeries2.setPropValue("itemStyle", normap);
        list = new ArrayList<Object>(16);
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries2.addFuncPath(list);
        expireSeries2.setLabel((Label) null);

        if (getPageCache().get("maxValue") != null) {
            budget = getPageCache().get("maxValue");
            int m;
            int serachws = 0;
            double gap;
            double j = 0d;
            int i = 0;
            // A leading minus sign is skipped when taking the first digit.
            if (budget.startsWith("-")) {
                budgetone = budget.substring(1, 2);
            } else {
                budgetone = budget.substring(0, 1);
            }
            String replace;
            if (budget.contains(".")) {
                replace = budget.substring(0, budget.indexOf("."));
            } else {
                replace = budget;
            }
            if ("0".equals(budgetone)) {
                m = budget.indexOf(".");
                if (m == -1) {
                    j = 0d;
                } else {
                    int n = 1;
                    int c = 2;
                    serachws = serachws(budget, n, c);//搜索小数点后第几位开始大于0
                    gap = 1.0 / (Math.pow(10, serachws));
                    j = (Double.parseDouble(budget) + gap);
                    j = ((int) (j / gap)) * gap;
                }
                taskNumberAxis.setMax(j);
                taskNumberAxis.setInterval(1.0 / (Math.pow(10, serachws)));
            } else {
                i = Integer.parseInt(budgetone);
                int k = replace.length() - 1;
                if (!"0".equals(getPageCache().get("yuan"))) {
                    j = (int) (((i + 1) * Math.pow(10, k)));
                } else {
                    // With exponent "0" the divisor is 10^0, so both branches give the same
                    // maximum.
                    j = (int) (((i + 1) * Math.pow(10, k)) / Math.pow(10, Double.parseDouble(getPageCache().get("yuan"))));
                }
                taskNumberAxis.setMax(j);
                // Multiplying and dividing by the same power of ten leaves the step at 10^k.
                taskNumberAxis.setInterval(Math.pow(10, k) * (Math.pow(10, Double.parseDouble(getPageCache().get("yuan")))) / (Math.pow(10, Double.parseDouble(getPageCache().get("yuan")))));
            }
        } else {
            taskNumberAxis.setMax(0);
            taskNumberAxis.setInterval(0);
        }
        Map<String, Object> axisTick = new HashMap<>(16);
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(16);
        Map<String, Object> lineStyle = new HashMap<>(16);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);

        setLineColor(taskNumberAxis);

        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);

        customchart.setShowTooltip(true);
        customchart.bindData((BindingContext) null);
    }

    /**
     * Returns the 1-based decimal place of the first non-zero digit after the point. For example,
     * "0.045" gives 2. When there is no such digit, it gives the last decimal place.
     */
    private int serachws(String budget, int n, int c) {
        String replace;
        if (budget.indexOf(".") + c > budget.length()) {
            return n - 1;
        }
        replace = budget.substring(budget.indexOf(".") + n, budget.indexOf(".") + c);
        if (Integer.parseInt(replace) > 0) {
            return n;
        } else {
            n++;
            c++;
            return this.serachws(budget, n, c);
        }
    }


    /**
     * Converts each row's unit-scaled budget to a double in row order, aligned with the category
     * labels.
     */
    private Double[] getHandleChartData(DynamicObject[] docs) {
        Double[] budDouble = new Double[docs.length];
        for (int i = 0; i < docs.length; i++) {
            budDouble[i] = docs[i].getBigDecimal("budget").doubleValue();
        }
        return budDouble;
    }

    /**
     * Same conversion for the executed amount, used as the second bar series.
     */
    private Double[] getHandleChartData2(DynamicObject[] docs) {
        Double[] budDouble = new Double[docs.length];
        for (int i = 0; i < docs.length; i++) {
            budDouble[i] = docs[i].getBigDecimal("execute").doubleValue();
        }
        return budDouble;
    }

    private void setLineColor(Axis axix) {
        Map<String, Object> axisLineMap = new HashMap<>(16);
        Map<String, Object> lineStyleMap = new HashMap<>(16);
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }


    /**
     * Uses account names as categories, shows every label rotated 45 degrees, and shifts the axis
     * name left by its rendered width measured with an AWT font. Any Throwable from the
     * measurement leaves the default offset of -48.
     */
    private void setHandlechartXaxisTick(HistogramChart customchart, DynamicObject[] docs) {

        String axisName = ResManager.loadKDString("(科目)", "ExecuteAnalyze_9", "epm-eb-formplugin");
        Axis xaxis = customchart.createXAxis(axisName, AxisType.category);
        List<String> xDimensions = new ArrayList<>(docs.length);
        for (DynamicObject doc : docs) {
            xDimensions.add(doc.getString("accountname"));
        }
        xaxis.setCategorys(xDimensions);

        xaxis.setPosition(Position.bottom);
        xaxis.setPropValue("barCategoryGap", "0");
        Map<String, Object> map = new HashMap<>(docs.length);
        int[] padding = {0, 0, -30, -48};
        try {
            Font f = new Font("SimSun", Font.BOLD, 14);
            Rectangle2D rectangle = f.getStringBounds(axisName, new FontRenderContext(null, false, false));
            padding[3] = 0 - (int) rectangle.getWidth();
        } catch (Throwable e) {
        }
        map.put("padding", padding);
        xaxis.setPropValue("nameTextStyle", map);
        Map<String, String> axisLabel = new HashMap<>(docs.length);
        axisLabel.put("interval", "0");
        axisLabel.put("rotate", "45");
        xaxis.setPropValue("axisLabel", axisLabel);

        Map<String, Object> axisTick = new HashMap<>(docs.length);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);

        setLineColor(xaxis);
    }

    /**
     * 环形图
     */
    private void drawpie(DynamicObjectCollection entryentity) {
        PieChart pieChart = this.getControl("handlechart");
        pieChart.clearData();
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("TOP10累计执行结构分析", "ExecuteAnalyze_28", "epm-eb-formplugin"));
        //鼠标悬浮
        pieChart.setShowTooltip(true);
        if (entryentity.size() != 0) {
            this.getView().setVisible(true, new String[]{"handlechart"});
            ItemValue[] items = getDefaultProfitData(entryentity);
            series.setData(items);
            pieChart.setShowLegend(true);
            pieChart.setLegendVertical(true);
            Label label = new Label();
            label.setFormatter("{b}:{c}({d}%)");
            label.setPosition(Position.insideRight);
            label.setShow(false);
            series.setLabel(label);

            Map<String, Object> map = new HashMap<>(16);
            map.put("color", "#7F93BC");
            map.put("fontSize", 20);
            map.put("fontWeight", "lighter");
            pieChart.setTitlePropValue("textStyle", map);

            //排版
            map = new HashMap<>(16);
            Map<String, Object> normalMap = new HashMap<>(16);
            map.put("normal", normalMap);
            normalMap.put("show", Boolean.FALSE);
            series.setPropValue("labelLine", map);

            series.setRadius("110");
            pieChart.setLegendPropValue("right", "5");
            pieChart.setLegendPropValue("top", "30");
            pieChart.bindData((BindingContext) null);
        } else {
            this.getView().setVisible(false, new String[]{"handlechart"});
            pieChart.clearData();
        }
    }

    /**
     * Takes at most ten rows, so the ten-entry color list always covers the item index.
     */
    private ItemValue[] getDefaultProfitData(DynamicObjectCollection entryentity) {
        Map<Integer, String> accountNumberMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("accountNumber"));
        List<String> color = Lists.newArrayList("#4471A6", "#AA4643", "#89A54E", "#6A5284", "#4198AF", "#DB843D", "#93A9CF", "#D29392", "#B9CD96", "#393E2E");
        if (entryentity.size() > 10) {
            ItemValue[] items = new ItemValue[10];
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (int i = 0; i < entryentity.size(); i++) {
                if (i < 10) {
                    collection.add(entryentity.get(i));
                }
            }
            getItemValue(collection, accountNumberMap, color, items);
            return items;
        } else {
            ItemValue[] items = new ItemValue[entryentity.size()];
            getItemValue(entryentity, accountNumberMap, color, items);
            return items;
        }
    }

    /**
     * Names that occur more than once among the charted rows get a suffix from the cached
     * accountNumber map entry for that row index; unique names are used as is.
     */
    private void getItemValue(DynamicObjectCollection entryentity, Map<Integer, String> accountNumberMap, List<String> color, ItemValue[] items) {
        ItemValue item;
        Set<String> itemSet = new HashSet<>(16);
        List<String> itemList = new ArrayList<>(entryentity.size());
        List<String> itemRepeatList = new ArrayList<>(16);
        for (DynamicObject object : entryentity) {
            itemList.add(object.getString("accountname"));
        }
        for (String item1 : itemList) {
            if (itemSet.contains(item1)) {
                itemRepeatList.add(item1);
            } else {
                itemSet.add(item1);
            }
        }
        for (int i = 0; i < entryentity.size(); i++) {
            if (itemRepeatList.contains(((DynamicObject) entryentity.get(i)).getString("accountname"))) {
                //重名科目显示为 accountname(number)
                String accountNumber = accountNumberMap.get(i);
                item = new ItemValue(((DynamicObject) entryentity.get(i)).getString("accountname") + "(" + accountNumber + ")", (((DynamicObject) entryentity.get(i)).getBigDecimal("execute1")), color.get(i));

            } else {
                item = new ItemValue(((DynamicObject) entryentity.get(i)).getString("accountname"), (((DynamicObject) entryentity.get(i)).getBigDecimal("execute1")), color.get(i));
            }
            items[i] = item;
        }
    }

    //近几年月季半-柱状图
    private void drawyearColumn(List<BigDecimal> monBudgetList, List<BigDecimal> monExecuteList, String showType) {
        HistogramChart customchart = this.getControl("histogramchartap1");
        customchart.clearData();
        if (monBudgetList == null && monExecuteList == null) {
            this.getView().setVisible(false, new String[]{"histogramchartap1"});
            customchart.clearData();
        } else {
            this.getView().setVisible(true, new String[]{"histogramchartap1"});
            customchart.setShowTitle(true);//设置标题
            setyearHandlechartXaxisTick(customchart, showType);//大X
            setyearHandleChartData(customchart, monBudgetList, monExecuteList);//坐标 小y
            customchart.setMargin(Position.right, "30px");
            customchart.setMargin(Position.top, "30px");
            customchart.setLegendPropValue("itemWidth", 10);
            customchart.setLegendPropValue("itemHeight", 10);
        }
    }

    //近几年月季半年设置坐标
    private void setyearHandleChartData(HistogramChart customchart, List<BigDecimal> monBudgetList, List<BigDecimal> monExecuteList) {
        String budget;
        String budgetone;
        Axis taskNumberAxis = null;
        if (getPageCache().get("unitName") == null) {
            taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(元)", "ExecuteAnalyze_6", "epm-eb-formplugin"), AxisType.value);
            //设置坐标显示名字
        } else {
            taskNumberAxis = customchart.createYAxis(getPageCache().get("unitName"), AxisType.value);//元(万元)
            //设置坐标显示名字
        }
        taskNumberAxis.setPropValue("nameGap", "10");
        Map<String, Object> map = new HashMap<>(16);
        int[] padding = {0, 0, 5, -5};
        map.put("padding", padding);
        taskNumberAxis.setPropValue("nameTextStyle", map);
        customchart.setTitlePropValue("x", "center");
        Map<String, Object> map3 = new HashMap<>(16);
        map3.put("color", "#7F93BC");
        map3.put("fontSize", 20);
        map3.put("fontWeight", "lighter");
        customchart.setTitlePropValue("textStyle", map3);
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("预算数", "ExecuteAnalyze_7", "epm-eb-formplugin"));
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);
        if (monBudgetList != null) {
            Double[] handleTaskData = this.getyearHandleChartData(monBudgetList);
            expireSeries.setData(handleTaskData);
        }
        map = new HashMap<>(16);
        Map<String, Object> normap = new HashMap<>(16);
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#6DDBDC'}, {\"offset\": 1, \"color\": '#5CC0DA'}])");
        normap.put("normal", map);
        expireSeries.setPropValue("itemStyle", normap);
        ArrayList<Object> list = new ArrayList<Object>(16);
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries.addFuncPath(list);
        expireSeries.setLabel((Label) null);
        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("实际数", "ExecuteAnalyze_8", "epm-eb-formplugin"));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(0);
        if (monExecuteList != null) {
            Double[] handleTaskData2 = this.getyearHandleChartData2(monExecuteList);
            expireSeries2.setData(handleTaskData2);
        }
        map = new HashMap<>(16);
        normap = new HashMap<>(16);
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#7DBFFF'}, {\"offset\": 1, \"color\": '#568DFF'}])");
        normap.put("normal", map);
        expireSeries2.setPropValue("itemStyle", normap);
        list = new ArrayList<Object>(16);
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries2.addFuncPath(list);
        expireSeries2.setLabel((Label) null);

        if (getPageCache().get("yearmaxValue") != null) {
            budget = getPageCache().get("yearmaxValue");
            String replace = null;
            if (budget.contains(".")) {
                replace = budget.substring(0, budget.indexOf("."));
            } else {
                replace = budget;
            }
            budgetone = budget.substring(0, 1);
            int j = 0;
            int i = 0;
            if ("0".equals(budgetone)) {
                int m = budget.indexOf(".");
                if (m == -1) {
                    j = 0;
                } else {
                    j = 10 / (int) Math.pow(10, m);
                }
                taskNumberAxis.setMax(j);
                taskNumberAxis.setInterval(10.0 / (Math.pow(10, (m + 1))));
            } else {
                i = Integer.parseInt(budgetone);
                i = Integer.parseInt(budgetone);
                int k = replace.length() - 1;
                if (!"0".equals(getPageCache().get("yuan"))) {
                    j = (int) (((i + 1) * Math.pow(10, k)));
                } else {
                    j = (int) (((i + 1) * Math.pow(10, k)) / Math.pow(10, Double.parseDouble(getPageCache().get("yuan"))));
                }
                taskNumberAxis.setMax(j);
                taskNumberAxis.setInterval(Math.pow(10, k) * (Math.pow(10, Double.parseDouble(getPageCache().get("yuan")))) / (Math.pow(10, Double.parseDouble(getPageCache().get("yuan")))));
            }
        } else {
            taskNumberAxis.setMax(0);
            taskNumberAxis.setInterval(0);
        }
        Map<String, Object> axisTick = new HashMap<>(16);
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(16);
        Map<String, Object> lineStyle = new HashMap<>(16);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);
        setyearLineColor(taskNumberAxis);

        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        //提示信息
        customchart.setShowTooltip(true);
        customchart.bindData((BindingContext) null);
    }

    /**
     * Converts the budget list to doubles in list order.
     */
    private Double[] getyearHandleChartData(List<BigDecimal> monBudgetList) {        //month预算数
        Double[] budDouble = new Double[monBudgetList.size()];
        for (int i = 0; i < monBudgetList.size(); i++) {
            budDouble[i] = monBudgetList.get(i).doubleValue();
        }
        return budDouble;
    }

    /**
     * Same for executed amounts, with any null entry drawn as 0.
     */
    private Double[] getyearHandleChartData2(List<BigDecimal> monExecuteList) {           //month实际数
        Double[] budDouble = new Double[monExecuteList.size()];
        for (int i = 0; i < monExecuteList.size(); i++) {
            if (monExecuteList.get(i) != null) {
                budDouble[i] = monExecuteList.get(i).doubleValue();
            } else {
                budDouble[i] = 0d;
            }
        }
        return budDouble;
    }

    //坐标左侧纵向的线
    private void setyearLineColor(Axis axix) {
        Map<String, Object> axisLineMap = new HashMap<>(16);
        Map<String, Object> lineStyleMap = new HashMap<>(16);
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /***
     * 设置近几年周期
     *
     * @param customchart
     */
    private void setyearHandlechartXaxisTick(HistogramChart customchart, String showType) {

        Axis xaxis = customchart.createXAxis(null, AxisType.category);
        List<String> xDimensions = new ArrayList<>(16);
        setXvalue(showType, xDimensions);
        xaxis.setCategorys(xDimensions);
        xaxis.setPosition(Position.bottom);
        xaxis.setPropValue("nameGap", "9");
        Map<String, Object> map = new HashMap<>(16);
        int[] padding = {0, 0, -30, -10};
        map.put("padding", padding);
        xaxis.setPropValue("nameTextStyle", map);
        Map<String, String> axisLabel = new HashMap<>(16);
        axisLabel.put("interval", "0");
        xaxis.setPropValue("axisLabel", axisLabel);
        Map<String, Object> axisTick = new HashMap<>(16);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis);
    }

    //设置X的坐标
    private void setXvalue(String showType, List<String> xDimensions) {
        if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTH.getNumber())) {
            for (int i = 1; i <= 12; i++) {
                xDimensions.add(ResManager.loadResFormat("%1月", "ExecuteAnalyze_12", "epm-eb-formplugin", i));
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOQUARTER.getNumber())) {
            for (int i = 1; i <= 4; i++) {
                xDimensions.add(ResManager.loadResFormat("%1季", "ExecuteAnalyze_21", "epm-eb-formplugin", i));
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOHALFYEAR.getNumber())) {
            for (int i = 1; i <= 2; i++) {
                if (i == 1) {
                    xDimensions.add(ResManager.loadKDString("上半年", "ExecuteAnalyze_22", "epm-eb-formplugin"));
                }
                if (i == 2) {
                    xDimensions.add(ResManager.loadKDString("下半年", "ExecuteAnalyze_23", "epm-eb-formplugin"));
                }
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTHANDQUARTER.getNumber())) {
            for (int i = 1; i <= 16; i++) {
                if (i <= 12) {
                    xDimensions.add(ResManager.loadResFormat("%1月", "ExecuteAnalyze_12", "epm-eb-formplugin", i));
                } else {
                    xDimensions.add(ResManager.loadResFormat("%1季度", "ExecuteAnalyze_24", "epm-eb-formplugin", i - 12));
                }

            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEAR.getNumber())) {
            for (int i = 1; i <= 14; i++) {
                if (i <= 12) {
                    xDimensions.add(ResManager.loadResFormat("%1月", "ExecuteAnalyze_12", "epm-eb-formplugin", i));
                } else {
                    if (i == 13) {
                        xDimensions.add(ResManager.loadKDString("上半年", "ExecuteAnalyze_22", "epm-eb-formplugin"));
                    }
                    if (i == 14) {
                        xDimensions.add(ResManager.loadKDString("下半年", "ExecuteAnalyze_23", "epm-eb-formplugin"));
                    }
                }
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOQUARTERANDHALFYEAR.getNumber())) {
            for (int i = 1; i <= 6; i++) {
                if (i <= 4) {
                    xDimensions.add(ResManager.loadResFormat("%1季度", "ExecuteAnalyze_24", "epm-eb-formplugin", i));
                } else {
                    if (i == 5) {
                        xDimensions.add(ResManager.loadKDString("上半年", "ExecuteAnalyze_22", "epm-eb-formplugin"));
                    }
                    if (i == 6) {
                        xDimensions.add(ResManager.loadKDString("下半年", "ExecuteAnalyze_23", "epm-eb-formplugin"));
                    }
                }
            }
        } else if (showType.equals(ModelDetailPeriodEnum.ISDETAILTOMONTHANDHALFYEARANDUARTER.getNumber())) {
            for (int i = 1; i <= 18; i++) {
                if (i <= 12) {
                    xDimensions.add(ResManager.loadResFormat("%1月", "ExecuteAnalyze_12", "epm-eb-formplugin", i));
                } else if (i <= 16) {
                    xDimensions.add(ResManager.loadResFormat("%1季度", "ExecuteAnalyze_24", "epm-eb-formplugin", i - 12));
                } else {
                    if (i == 17) {
                        xDimensions.add(ResManager.loadKDString("上半年", "ExecuteAnalyze_22", "epm-eb-formplugin"));
                    }
                    if (i == 18) {
                        xDimensions.add(ResManager.loadKDString("下半年", "ExecuteAnalyze_23", "epm-eb-formplugin"));
                    }
                }
            }
        }
    }

    //获取图表最大值
    private BigDecimal getMaxValue(List<BigDecimal> monBudgetList, List<BigDecimal> monExecuteList) {
        int result = 2;
        monBudgetList.removeIf(Objects::isNull);
        monExecuteList.removeIf(Objects::isNull);
        if (monBudgetList.size() > 1) {
            Collections.sort(monBudgetList);
        }
        if (monExecuteList.size() > 1) {
            Collections.sort(monExecuteList);
        }
        if (monBudgetList.size() > 0 && monExecuteList.size() > 0) {
            result = monBudgetList.get(monBudgetList.size() - 1).compareTo(monExecuteList.get(monExecuteList.size() - 1));
        }
        if (result == -1) {
            return monExecuteList.get(monExecuteList.size() - 1);
        } else if (result == 2) {
            if (monBudgetList.size() == 0 && monExecuteList.size() > 0) {
                return monExecuteList.get(monExecuteList.size() - 1);
            } else if (monBudgetList.size() > 0 && monExecuteList.size() == 0) {
                return monBudgetList.get(monBudgetList.size() - 1);
            } else {
                return null;
            }
        } else {
            return monBudgetList.get(monBudgetList.size() - 1);
        }
    }

    /**
     * Rebuilds the grid and top-ten charts, then the trend chart; isFirst makes the trend chart
     * tick the granularity matching the period.
     */
    public void loadData(Boolean isFirst) {
        refreshEntryentity();//刷新表格
        yearAnaylzeData(isFirst);//近几年月季半年-柱状图
    }


    /**
     * description:获取默认维度数据
     */
    private void initDimmensionRangPageCache() {
        DynamicObject costtype = (DynamicObject) getModel().getValue("costtypetext");
        if (costtype != null && kd.bos.util.StringUtils.isNotEmpty(costtype.getString("id"))) {
            QFilter ctIdQf = new QFilter("id", QCP.equals, costtype.getLong("id"));
            String selectFields = "id,entityrang_tag,yearrang_tag,periodrang_tag,versionrang_tag,currencyrang_tag," +
                    "entitybdf,yearbdf,periodbdf,versionbdf,currencybdf";
            DynamicObjectCollection eb_cosstype = QueryServiceHelper.query(EB_COSTTYPE, selectFields, new QFilter[]{ctIdQf});
            Map<String, List<Long>> accountMap = new HashMap<>(16);
            if (eb_cosstype.size() == 1) {
                DynamicObject dynamicObject = (DynamicObject) eb_cosstype.get(0);
                for (String dimKey : DimensionList) {
                    String dimJsonString = dynamicObject.getString(dimKey + "rang_tag");
                    this.analysisDimensionRange(dimJsonString, dimKey, accountMap);
                }
                Map<String, List<Long>> dimTree = new HashMap<>(16);
                for (Map.Entry<String, List<Long>> stringListEntry : accountMap.entrySet()) {
                    String key = stringListEntry.getKey();
                    if (SysDimensionEnum.Entity.getNumber().equals(key)) {
                        this.getLegitimate(dimTree, stringListEntry, SysDimensionEnum.Entity);
                    } else if(SysDimensionEnum.Version.getNumber().equals(key)){
                        this.getLegitimate(dimTree, stringListEntry, SysDimensionEnum.Version);
                    } else {
                        dimTree.put(this.getLetterDim(stringListEntry.getKey()), stringListEntry.getValue());
                    }
                }
                for (Map.Entry<String, List<Long>> dimMap : dimTree.entrySet()) {
                    if (dimMap.getValue().size() > 0) {
                        getModel().setValue(dimMap.getKey(), dimMap.getValue().get(0));
                    }
                }
            }
            this.setAccountF7(costtype);
        }
    }

    // 打开页面时候获取方案成员
    private Map<String, List<Long>> getStringListMap(String costtype) {
        QFilter ctIdQf = new QFilter("id", QCP.equals, IDUtils.toLong(costtype));
        String selectFields = "id,entityrang_tag,yearrang_tag,periodrang_tag,versionrang_tag,currencyrang_tag," +
                "entitybdf,yearbdf,periodbdf,versionbdf,currencybdf";
        DynamicObjectCollection eb_cosstype = QueryServiceHelper.query(EB_COSTTYPE, selectFields, new QFilter[]{ctIdQf});
        Map<String, List<Long>> accountMap = new HashMap<>(16);
        Map<String, List<Long>> dimTree = new HashMap<>(16);
        if (eb_cosstype.size() == 1) {
            DynamicObject dynamicObject = (DynamicObject) eb_cosstype.get(0);
            for (String dimKey : DimensionList) {
                String dimJsonString = dynamicObject.getString(dimKey + "rang_tag");
                this.analysisDimensionRange(dimJsonString, dimKey, accountMap);
            }
            for (Map.Entry<String, List<Long>> stringListEntry : accountMap.entrySet()) {
                String key = stringListEntry.getKey();
                if (SysDimensionEnum.Entity.getNumber().equals(key)) {
                    this.getLegitimate(dimTree, stringListEntry, SysDimensionEnum.Entity);
                } else if(SysDimensionEnum.Version.getNumber().equals(key)){
                    this.getLegitimate(dimTree, stringListEntry, SysDimensionEnum.Version);
                } else {
                    String listEntryKey = stringListEntry.getKey();
                    String letterDim = this.getLetterDim(listEntryKey);
                    dimTree.put(letterDim, stringListEntry.getValue());
                }
            }
        }
        return dimTree;
    }

    /**
     * Keeps the readable members of one range for the dimension passed in (the parameter name says
     * version but entity is passed too). A range with no readable member adds no entry.
     */
    private void getLegitimate(Map<String, List<Long>> dimTree, Map.Entry<String, List<Long>> stringListEntry, SysDimensionEnum version) {
        Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(version.getNumber(), this.getModelId(), 0L, null, true);
        List<Long> value = stringListEntry.getValue();
        List<Long> legitimate = new ArrayList<>(16);
        for (Long aLong : value) {
            if (readPermMembIds != null) {
                if (!readPermMembIds.contains(aLong)) {
                    continue;
                }
            }
            legitimate.add(aLong);
        }
        if (legitimate.size() > 0) {
            String entryKey = stringListEntry.getKey();
            String letters = this.getLetterDim(entryKey);
            dimTree.put(letters, legitimate);
        }
    }

    /**
     * Maps a dimension number to its field key case-insensitively; any other number gives null.
     */
    private String getLetterDim(String entryKey) {
        String letters = null;
        if ("entity".equalsIgnoreCase(entryKey)) {
            letters = "entity";
        } else if ("account".equalsIgnoreCase(entryKey)) {
            letters = "account";
        } else if ("year".equalsIgnoreCase(entryKey)) {
            letters = "year";
        } else if ("period".equalsIgnoreCase(entryKey)) {
            letters = "period";
        } else if ("version".equalsIgnoreCase(entryKey)) {
            letters = "version";
        } else if ("currency".equalsIgnoreCase(entryKey)) {
            letters = "currency";
        }
        return letters;
    }

    /**
     * 默认显示前10个
     *
     * @param costtype
     */
    private void setAccountF7(DynamicObject costtype) {
        DynamicObject doc = BusinessDataServiceHelper.loadSingle(costtype.getString("id"), EB_COSTTYPE);
        DynamicObjectCollection dcs = (DynamicObjectCollection) doc.get("accountrang");
        if (dcs.size() > 0) {
            int count = 0;
            List<Long> countList = new ArrayList<>(16);
            for (DynamicObject dc : dcs) {
                if (count < 10) {
                    if (dc.get("fbasedataid") != null) {
                        if (!((DynamicObject) dc.get("fbasedataid")).getString("number").equals(SysDimensionEnum.Account.getNumber())) {
                            countList.add(dc.getLong("fbasedataid_id"));
                        }
                    }
                }
                count++;
            }
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(),
                    this.getModelId(), 0L, null, true);
            List<Long> accounts = new ArrayList<>(16);
            for (Long aLong : countList) {
                if (readPermMembIds != null) {
                    if (!readPermMembIds.contains(aLong)) {
                        continue;
                    }
                }
                accounts.add(aLong);
            }
            getModel().setValue("subject", accounts.toArray());
        }
    }

    //方案内有读权限的科目
    private List<Long> getAccountLongs(String costtype) {
        DynamicObject doc = BusinessDataServiceHelper.loadSingle(costtype, EB_COSTTYPE);
        DynamicObjectCollection dcs = (DynamicObjectCollection) doc.get("accountrang");
        List<Long> accounts = new ArrayList<>(16);
        if (dcs.size() > 0) {
            int count = 0;
            List<Long> countList = new ArrayList<>(16);
            for (DynamicObject dc : dcs) {
                if (dc.get("fbasedataid") != null) {
                    if (!((DynamicObject) dc.get("fbasedataid")).getString("number").equals(SysDimensionEnum.Account.getNumber())) {
                        countList.add(dc.getLong("fbasedataid_id"));
                    }
                }
                count++;
            }
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(),
                    this.getModelId(), 0L, null, true);
            for (Long aLong : countList) {
                if (readPermMembIds != null) {
                    if (!readPermMembIds.contains(aLong)) {
                        continue;
                    }
                }
                accounts.add(aLong);
            }
        }
        return accounts;
    }

    /**
     * description:获取维度范围
     *
     * @param dimJsonString
     * @param dimKey
     * @param accountMap
     */
    private Map<String, List<Long>> analysisDimensionRange(String dimJsonString, String dimKey, Map<String, List<Long>> accountMap) {
        List<Long> accountIds = new ArrayList<>(16);
        if (!dimJsonString.isEmpty()) {
            List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(dimJsonString, Map.class);
            IModelCacheHelper model = ModelCacheContext.getOrCreate(getModelId());
            for (Map<String, String> stringMap : serialize) {
                List<Member> members = ModelCacheServiceHelper.getMember(
                        model.getModelobj(), dimKey, stringMap.get("number"), Integer.parseInt(stringMap.get("scope")));
                for (Member member : members) {
                    if (!dimKey.equals(member.getNumber()) && !YEARLISTS.contains(member.getNumber())) {
                        accountIds.add(member.getId());
                    }
                }
                accountMap.put(dimKey, accountIds);
            }
        }
        return accountMap;
    }

    /**
     * 清空维度值
     */
    private void clearDimValue() {
        getModel().beginInit();
        for (String dimKey : dimKeys) {
            getModel().setValue(dimKey, null);
        }
        getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 按用户、应用、表单、体系保存用户选择到【eb_executeanalyzehistory】。
     */
    private void saveUserSelect() {
        // The model id comes from the page cache, set in afterCreateNewData and userMemory, not
        // from the field.
        String model = this.getPageCache().get(modelCacheKey);
        QFilter userFilter = new QFilter("modifyer", QCP.equals, UserUtils.getUserId());
        QFilter appFilter = new QFilter("application", QCP.equals, ApplicationTypeEnum.EB.getAppnum());
        QFilter formFilter = new QFilter("formid", QCP.equals, getView().getFormShowParameter().getFormId());
        QFilter modelFilter = new QFilter("model", QCP.equals, IDUtils.toLong(model));
        String selectFields = "model,costtype,entity,year,version,currency,period,modifyer,application,formid,subject";
        DynamicObject userSelectHistory = BusinessDataServiceHelper.loadSingle(EB_EXECUTEANALYZEHISTORY,
                selectFields, new QFilter[]{userFilter, appFilter, formFilter, modelFilter});
        if (userSelectHistory == null) {
            userSelectHistory = ORM.create().newDynamicObject(EB_EXECUTEANALYZEHISTORY);
            userSelectHistory.set("modifyer", UserUtils.getUserId());
            userSelectHistory.set("application", ApplicationTypeEnum.EB.getAppnum());
            userSelectHistory.set("formid", this.getView().getFormShowParameter().getFormId());
            userSelectHistory.set("model", model);
        }
        // Copies the current field values into the record, creating it with user, application,
        // form and model when none exists. Without a scheme nothing is saved.
        List<String> saveData = Arrays.asList("entity", "year", "version", "currency", "period", "model", "subject");
        for (String saveDatum : saveData) {
            Object value = getModel().getValue(saveDatum);
            userSelectHistory.set(saveDatum, value);
        }
        if (getModel().getValue("costtypetext") == null) {
            return;
        }
        String costtype = ((DynamicObject) getModel().getValue("costtypetext")).getString("id");
        if (kd.bos.util.StringUtils.isEmpty(costtype)) {
            userSelectHistory.set("costtype", null);
        } else {
            userSelectHistory.set("costtype", costtype);
        }
        // Saves the record and writes an operation-log entry for it.
        SaveServiceHelper.save(new DynamicObject[]{userSelectHistory});
        String opName = ResManager.loadKDString("保存", "ExecuteAnalyze_16", "epm-eb-formplugin");
        String opDescription = ResManager.loadKDString("用户选择已成功保存。", "ExecuteAnalyze_17", "epm-eb-formplugin");
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), opName, opDescription);
    }

    /**
     * Expects a scheme to be selected; callers check the field first.
     */
    private String getCostTypeId() {
        return ((DynamicObject) this.getModel().getValue("costtypetext")).getString("id");
    }

    /**
     * description:查询所有的值是否都不为null
     */
    private boolean allValueNotNull() {
        if (getModel().getValue("model") == null) {
            return false;
        }
        if (getModel().getValue("costtypetext") == null) {
            return false;
        }
        if (!QueryServiceHelper.exists(EB_COSTTYPE, getCostTypeId())) {
            return false;
        }
        if (getModel().getValue("entity") == null) {
            return false;
        }
        for (String dimKey : ExecuteAnalyze.dimKeys) {
            if ("subject".equals(dimKey)) {
                if (((DynamicObjectCollection) getModel().getValue("subject")).size() == 0) {
                    return false;
                }
            }
            if (getModel().getValue(dimKey) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clicking a grid amount opens the analysis-way dialog for that row and field, after caching
     * both for the follow-up step. A zero amount only shows a tip, and a missing scheme raises an
     * error.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        DynamicObject costtypetext = (DynamicObject) getModel().getValue("costtypetext");
        if (costtypetext != null) {
            String fieldName = event.getFieldName();
            int rowIndex = event.getRowIndex();
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY, rowIndex);
            if (entryRowEntity != null) {
                BigDecimal big = (BigDecimal) entryRowEntity.get(fieldName);
                if (big.compareTo(new BigDecimal(0)) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度无有效数据。", "ExecuteAnalyze_35", "epm-eb-formplugin"));
                    return;
                }
                getPageCache().put("fieldName", fieldName);
                getPageCache().put("rowIndex", String.valueOf(rowIndex));
                this.openAnalyze(null);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("体系无此分析方案。", "ExecuteAnalyze_29", "epm-eb-formplugin"));
        }
    }

    /**
     * Two-step flow. Called with null, it opens the modal analysis-way dialog with model id and
     * dimension map, whose close returns under "analyze". Called with that result, it opens the
     * relevance-analysis page in a new tab with the cached field name, the result map, the
     * scheme's accounts and the dimension map.
     */
    private void openAnalyze(Map<String, String> retureMap) {
        IPageCache pageCache = getPageCache();
        if (retureMap == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId(EB_ANALYZEWAY);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelId", String.valueOf(this.getModelId()));
            Map<String, DynamicObject> dimenMap = this.getStringDynamicObjectMap();
            formShowParameter.setCustomParam("dimenMap", SerializationUtils.serializeToBase64(dimenMap));
            formShowParameter.setCustomParam("dc", "1");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "analyze"));
            this.getView().showForm(formShowParameter);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId(EB_RELEVANCEANALYZE);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("modelId", String.valueOf(this.getModelId()));
            formShowParameter.setCustomParam("fieldName", pageCache.get("fieldName"));
            formShowParameter.setCustomParam("retureMap", SerializationUtils.serializeToBase64(retureMap));
            DynamicObject costtypetext = (DynamicObject) getModel().getValue("costtypetext");
            DynamicObject doc = BusinessDataServiceHelper.loadSingle(costtypetext.getString("id"), EB_COSTTYPE);
            DynamicObjectCollection dcs = (DynamicObjectCollection) doc.get("accountrang");
            List<DynamicObject> accountList = new ArrayList<>(dcs.size());
            for (DynamicObject dynamicObject : dcs) {
                accountList.add((DynamicObject) dynamicObject.get("fbasedataid"));
            }
            formShowParameter.setCustomParam("accountList", SerializationUtils.serializeToBase64(accountList));
            Map<String, DynamicObject> dimenMap = this.getStringDynamicObjectMap();
            formShowParameter.setCustomParam("dimenMap", SerializationUtils.serializeToBase64(dimenMap));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Packs the current dimension selections and the clicked row's account entry, found through
     * the cached account map by row id. Rows that are only tree ancestors get no account entry.
     */
    private Map<String, DynamicObject> getStringDynamicObjectMap() {
        String rowIndex = getPageCache().get("rowIndex");
        Map<String, DynamicObject> accountMapChache = this.getAccountMapChache();
        Map<String, DynamicObject> dimenMap = new HashMap<>(16);
        dimenMap.put("entity", (DynamicObject) getModel().getValue("entity"));
        dimenMap.put("currency", (DynamicObject) getModel().getValue("currency"));
        dimenMap.put("year", (DynamicObject) getModel().getValue("year"));
        dimenMap.put("period", (DynamicObject) getModel().getValue("period"));
        dimenMap.put("version", (DynamicObject) getModel().getValue("version"));
        DynamicObject entryentity = getModel().getEntryRowEntity(TREEENTRYENTITY, Integer.parseInt(rowIndex));
        if (accountMapChache != null) {
            dimenMap.put("account", accountMapChache.get(entryentity.getString("id")));
        }
        return dimenMap;
    }

    /**
     * Adds this plugin as F7 listener for each key that resolves to a control and skips the
     * others.
     */
    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = (BasedataEdit) this.getControl(f7Key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Handles the scheme field's F7 by operation. Typing a lookup ("getLookUpList") gets the same
     * visibility filter as searchCostTypeValue. A click or "showMore" cancels the default list and
     * opens the scheme picker modally, returning under "schemeCatalog".
     */
    private void openCosttype(DynamicObject model, BeforeF7SelectEvent event) {
        Long modelId;
        modelId = model.getLong("id");
        OperationContext context = OperationContext.get();
        if ("getLookUpList".equals(context.getOpMethod())) {
            List<QFilter> qFilterList = new ArrayList<>(3);
            QFilter qFilter1;
            QFilter qFilter;
            qFilter1 = new QFilter("model", QCP.equals, modelId);
            qFilter = new QFilter("typemodifyer", QCP.equals, UserUtils.getUserId()).or(
                    new QFilter("typemodifyer", QCP.equals, 0L).and(new QFilter("schemetype", QCP.equals, "2")
                            .or(new QFilter("schemetype", QCP.equals, "1").and(new QFilter("creater", QCP.equals, UserUtils.getUserId())))));
            QFilter qFilter2 = new QFilter("id", QCP.not_in, IDUtils.toLongs(this.getSourceIds(modelId)));
            qFilterList.add(qFilter1);
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.getListFilterParameter().setFilter(qFilter.and(qFilter1).and(qFilter2));
        } else if ("click".equals(context.getOpMethod()) || "showMore".equals(context.getOpMethod())) {
            event.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EB_ANALYZESINGLEF_7);
            showParameter.setCustomParam("model", modelId);
            showParameter.setShowTitle(true);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "schemeCatalog");
            FormConfig formConfig = FormMetadataCache.getFormConfig(EB_ANALYZESINGLEF_7);
            formConfig.setCaption(new LocaleString(ResManager.loadKDString("分析方案列表", "ExecuteAnalyze_34", "epm-eb-formplugin")));
            showParameter.setFormConfig(formConfig);
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Delegates to getCurrentDimNum so callers outside this class get the same
     * control-to-dimension mapping.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getCurrentDimNum(controlKey);
    }

    /**
     * Builds the F7 filter for one dimension field: member ids from the scheme's range, with year
     * totals removed from period and the root member removed from currency and accounts. With no
     * scheme selected it returns an empty list.
     */
    public List<QFilter> getDimQFilter(String ctrlKey) {
        QFBuilder builder = new QFBuilder();
        DynamicObject costtypeId = (DynamicObject) this.getModel().getValue("costtypetext");
        if (costtypeId != null) {
            QFilter ctIdQf = new QFilter("id", QCP.equals, costtypeId.getLong("id"));
            String selectFields = "id,entityrang_tag,yearrang_tag,periodrang_tag,versionrang_tag,currencyrang_tag," +
                    "entitybdf,yearbdf,periodbdf,versionbdf,currencybdf";
            DynamicObjectCollection eb_cosstype = QueryServiceHelper.query(EB_COSTTYPE, selectFields, new QFilter[]{ctIdQf});
            DynamicObject dynamicObject = eb_cosstype.get(0);
            long modelId = this.getModelId();
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "ExecuteAnalyze_30", "epm-eb-formplugin"));
            }
            List<Long> memberIds = Lists.newLinkedList();
            if (ctrlKey.contains("entity")) {
                String number = SysDimensionEnum.Entity.getNumber();
                this.selectDimens(dynamicObject, memberIds, ctrlKey, number);
                builder.add("id", QCP.in, memberIds);
            } else if ("period".equals(ctrlKey)) {
                String number = SysDimensionEnum.Period.getNumber();
                this.selectDimens(dynamicObject, memberIds, ctrlKey, number);
                builder.add("id", QCP.in, memberIds);
                builder.add("number", QCP.not_in, YEARLISTS);
            } else if ("version".equals(ctrlKey)) {
                String number = SysDimensionEnum.Version.getNumber();
                this.selectDimens(dynamicObject, memberIds, ctrlKey, number);
                builder.add("id", QCP.in, memberIds);
            } else if ("year".equals(ctrlKey)) {
                String number = SysDimensionEnum.Year.getNumber();
                this.selectDimens(dynamicObject, memberIds, ctrlKey, number);
                builder.add("id", QCP.in, memberIds);
            } else if ("currency".equals(ctrlKey)) {
                String number = SysDimensionEnum.Currency.getNumber();
                this.selectDimens(dynamicObject, memberIds, ctrlKey, number);
                builder.add("id", QCP.in, memberIds);
                builder.add("number", QCP.not_in, number);
            } else if ("subject".equals(ctrlKey)) {
                String number = SysDimensionEnum.Account.getNumber();
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingleFromCache(EB_COSTTYPE,
                        "accountrang", new QFilter[]{ctIdQf});
                this.selectDimensAccount(dynamicObject1, memberIds);
                builder.add("id", QCP.in, memberIds);
                builder.add("number", QCP.not_in, number);
            }
        }
        return builder.toList();
    }

    /**
     * Adds every account id in the scheme's range, the root included; getDimQFilter removes the
     * root by number.
     */
    private void selectDimensAccount(DynamicObject dynamicObject, List<Long> accountIds) {
        DynamicObjectCollection accounts = (DynamicObjectCollection) dynamicObject.get("accountrang");
        accounts.forEach(e -> accountIds.add(e.getLong("fbasedataid_id")));
    }

    /**
     * Expands the scheme range JSON for one field into member ids through the model cache. Unlike
     * analysisDimensionRange it excludes nothing, leaving exclusions to getDimQFilter's filters.
     */
    private void selectDimens(DynamicObject dynamicObject, List<Long> accountIds, String key, String number) {
        String entity = dynamicObject.getString(key + "rang_tag");
        if (!entity.isEmpty()) {
            List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(entity, Map.class);
            IModelCacheHelper model = ModelCacheContext.getOrCreate(this.getModelId());
            for (Map<String, String> stringMap : serialize) {
                List<Member> members =
                        ModelCacheServiceHelper.getMember(model.getModelobj(), number, stringMap.get("number"),
                                Integer.parseInt(stringMap.get("scope")));
                for (Member member : members) {
                    accountIds.add(member.getId());
                }
            }
        }
    }

    /**
     * Non-custom keys map to the first SysDimensionEnum whose lower-cased number is contained in
     * the key. Keys containing "custom" are looked up in the cached custom dimension collection by
     * control key.
     */
    private String getCurrentDimNum(String ctrlKey) {
        String dimNum = null;
        if (!ctrlKey.contains("custom")) {
            if ("subject".equals(ctrlKey)) {
                dimNum = SysDimensionEnum.Account.getNumber();
            }
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                    return dimNum;
                }
            }
        } else {
            String customDimStr = getPageCache().get(customDimsInfoCache);
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        }
        return dimNum;
    }


    /**
     * Toggles the page-dimension panel; with no cached state the first call hides it.
     */
    private void switchHideShowPageDims() {
        if ("false".equals(getPageCache().get("isPageDimsVisible"))) {
            this.getView().setVisible(true, new String[]{"pagedimspanel"});
            getPageCache().put("isPageDimsVisible", "true");
        } else {
            this.getView().setVisible(false, new String[]{"pagedimspanel"});
            getPageCache().put("isPageDimsVisible", "false");
        }
    }

    /**
     * Replaces the scheme field editor with a BasedataEdit whose fuzzy search matches both the
     * number and name properties. It registers this plugin for F7 and fuzzy-search events.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("costtypetext".equals(key)) {
            BasedataEdit b = new BasedataEdit() {
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("方案名称", "ExecuteAnalyze_31", "epm-eb-formplugin"), 100.0F);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("方案类型", "ExecuteAnalyze_32", "epm-eb-formplugin"), 100.0F);
                    }
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(getView());
            b.setModel(getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }


    /**
     * Rewrites each fuzzy-search result row into three strings: the first value and then the
     * second value twice, so ["A01", "Travel"] becomes ["A01", "Travel", "Travel"]. Rows of other
     * types become empty lists.
     */
    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        List<Object> queryData = searchEvent.getQueryData();
        if (queryData != null && queryData.size() > 0) {
            List<List<Object>> dataList = new ArrayList<>(16);
            List<Object> numbers = null;
            for (Object queryDatum : queryData) {
                numbers = new ArrayList<>(16);
                if (queryDatum instanceof ArrayList) {
                    numbers.add(((List) queryDatum).get(0).toString());
                    numbers.add(((List) queryDatum).get(1).toString());
                    numbers.add(((List) queryDatum).get(1).toString());
                } else if (queryDatum instanceof Object[]) {
                    numbers.add(((Object[]) queryDatum)[0].toString());
                    numbers.add(((Object[]) queryDatum)[1].toString());
                    numbers.add(((Object[]) queryDatum)[1].toString());
                }
                dataList.add(numbers);
            }
            queryData.clear();
            queryData.addAll(dataList);
        }
    }
}
