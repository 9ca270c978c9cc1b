/*
 * Drives a budget-control "related analysis" list form in two modes, chosen by the dc custom
 * parameter. With dc "1" it only shows checkboxes for one dimension and for hierarchy or detail
 * analysis, and hands the choice back to the parent form. In every other case it queries budget
 * balances for combinations of dimension members, fills the entry grid with budget, occupation,
 * execution and balance figures, and lets the user drill down by clicking links. A drill-down
 * reaches either the next member level or the control records of the bills behind a balance. State
 * passes between event handlers only through serialized page-cache entries, chiefly header (1
 * budget view, 2 bill view, 3 bill view with mappings), labelList/pathMap (breadcrumb),
 * pathEntityMap (rows per breadcrumb), balanceCache and bgControl (the queries to repeat on
 * refresh). Excel export reads the same header state to choose its columns.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 分析方式
 *
 */
public class AnalyzeWayPlugin extends AbstractListPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Page-cache key for the serialized custom dimension collection, so getCustomDimsInfoCache can
     * return it on later requests of the same page without querying epm_dimension again.
     */
    private static final String CUSTOMDIMSINFOCACHE = "customDimsInfoCache";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * The nine dimension checkboxes that setCheckBoxField treats as one single-choice group; with
     * nine entries, any key has exactly eight others, which is why that method tests for a count
     * of 8.
     */
    private static final List<String> keys = Arrays.asList(new String[]{"account", "entity", "period"
            , "execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5", "execustomdim6"});
    /**
     * Period-number fragments checked in openLeaf: a click on the period column only builds a
     * sub-period list when the cached period number contains one of these.
     */
    private static final List<String> periodLists = Arrays.asList(new String[]{"M_Q", "M_HF", "Q_HF"});
    /**
     * Measure columns for which the period is not expanded into its months; any other clicked
     * field name makes setDetailEntity and setIBudgetBalance call getDimensionCoyes first.
     */
    private static final List<String> analyzeLists = Arrays.asList(new String[]{"budget", "occupy", "execute", "balance"});
    /**
     * Field names for which getiFilterBalances keeps a balance by its budget and balance amounts;
     * any other field name keeps it by occupation and execution amounts.
     */
    private static final List<String> budgetLists = Arrays.asList(new String[]{"budget", "budget1", "balance", "balance1"});
    /**
     * Only on this form does registerListener attach the hyperlink listener to the entry grid, so
     * drill-down links work only there.
     */
    private static final String EB_RELEVANCEANALYZE = "eb_relevanceanalyze";

    /**
     * Memo for getCustomDimsInfoCache on this plugin instance; once set, it is returned without
     * reading the page cache or the database.
     */
    private DynamicInfoCollection customdimInfo = null;
    /**
     * Custom dimension numbers to names for the model; createNetherEntity fills it before building
     * rows and entitySetUserdef reads it, so entitySetUserdef must only run after
     * createNetherEntity has set it.
     */
    private Map<String, String> userDefine = null;
    /**
     * Matches any non-digit; replacing its matches with "" leaves only the digits, e.g. "M_M03"
     * gives "03" and "execustomdim4" gives "4".
     */
    private static final Pattern COM = Pattern.compile("[^0-9]");
    private static final Log log = LogFactory.getLog(AnalyzeWayPlugin.class);


    /**
     * 打开表单。
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // dc "1" means the dimension selection form, which only needs checkbox captions; any other
        // dc value runs the first analysis at once.
        super.afterCreateNewData(e);
        if (!isPandectView()) {
            buildCustomDimInfo();
        } else {
            buildRelevanceAnalyze();
        }
    }

    /**
     * 弹窗界面。
     */
    private void buildRelevanceAnalyze() {
        // Seeds the page cache that later handlers rely on (modelId, customdimMap, retureMap,
        // fieldName, period), draws the first breadcrumb label, then runs hierarchy or detail
        // analysis and records the rows under that label in pathEntityMap.
        IFormView view = this.getView();
        String retureMap1 = (String) view.getFormShowParameter().getCustomParam("retureMap");
        // retureMap holds the choices returned by the selection form (dimen, analyze,
        // customdimMap), passed here Base64-serialized.
        Map<String, String> retureMap = (Map) SerializationUtils.deSerializeFromBase64(retureMap1);
        Long modelId = getFormModelId();
        this.getPageCache().put("modelId", String.valueOf(modelId));
        String custom = retureMap.get("customdimMap");
        this.getPageCache().put("customdimMap", custom);
        this.getPageCache().put("retureMap", retureMap1);
        String fieldName = (String) view.getFormShowParameter().getCustomParam("fieldName");
        // fieldName is the measure column clicked on the caller; it decides period expansion and
        // row filtering and is later read back by setIBudget when drilling.
        this.getPageCache().put("fieldName", fieldName);
        String dimen = retureMap.get("dimen");
        String analyze = retureMap.get("analyze");
        Map<String, DynamicObject> dimenMap = getStringDynamicObjectMap(view);
        // The cached period number is later used by openLeaf to pick sub-periods and by
        // structureAnalyze to pick half-year months.
        if (dimenMap.get("period") != null) {
            this.getPageCache().put("period", dimenMap.get("period").getString("number"));
        }
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();

        // 分析字段名
        String labelAp = this.buildLabelAp(dimen, dimenMap, customdimMap);
        Map<Integer, IBudgetBalance> balanceMap = null;
        // In hierarchy mode each direct child of the selected member becomes one row; if it has no
        // children the member itself is the only row.
        if ("exehierarchy".equals(analyze)) {
            // 按层级分析
            DynamicObject[] dimObj = getDynamicObjects(modelId, dimen, dimenMap, customdimMap, null);
            List<DynamicObject> dimenObject = new ArrayList<>(dimObj.length);
            dimenObject.addAll(Arrays.asList(dimObj));
            // 存储自定义维的层级
            if (dimen.contains("execustomdim")) {
                // For a custom dimension the child members are also stored by name under the
                // dimension key, so a later step can find a member from the text shown in the
                // grid.
                Map<String, Map<String, DynamicObject>> levelCustom = new HashMap<>(dimenObject.size());
                Map<String, DynamicObject> levelMap = new HashMap<>(dimenObject.size());
                for (DynamicObject dynamicObject : dimenObject) {
                    levelMap.put(dynamicObject.getString("name"), dynamicObject);
                }
                levelCustom.put(dimen, levelMap);
                this.getPageCache().put("levelCustom", SerializationUtils.serializeToBase64(levelCustom));
            }
            // resInit records whether the first screen was built as "tier" or "detail".
            this.getPageCache().put("resInit", "tier");
            balanceMap = setIBudgetBalance(modelId, fieldName, dimen, dimenMap,
                    customdimMap, null, dimenObject, null);
        } else {
            // 按明细分析
            DynamicObject[] dimObj = getDynamicObjects(modelId, dimen, dimenMap, customdimMap, null);
            // getDynamicObjects has just written entityName to the page cache, so this read
            // depends on that call coming first; it names the member tree used when descending to
            // leaves.
            String entityName = (String) this.getPageCache().get("entityName");
            // Accumulator that getWrongNodeList fills with every leaf under the selected member;
            // its return value is the same list.
            List<DynamicObject> wrongNodeList = new ArrayList<>(16);
            // 明细节点集合
            List<DynamicObject> nodeList = getWrongNodeList(dimObj, wrongNodeList, modelId, entityName);

            // 一: 获取维度组合 dimlist
            List<Map<String, String>> dimlist = getMapsFlite(nodeList, dimenMap, dimen, customdimMap, null, null);
            // No leaf combinations means there is nothing to query, so the user gets an error
            // instead of an empty grid.
            if (dimlist.size() == 0) {
                // 当前维度没有明细数据
                throw new KDBizException(ResManager.loadKDString("当前维度没有明细数据。", "AnalyzeWayPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            this.getPageCache().put("resInit", "detail");
            // 二: 分差查询
            balanceMap = setDetailEntity(modelId, fieldName, customdimMap, dimlist);
        }
        // balanceMap stays null when the detail query finds nothing (setDetailEntity only shows a
        // tip), so no breadcrumb entry is recorded for an empty result.
        if (balanceMap != null) // 数据为空[当前维度没有效的数据]则不进行下一步数据
            setPathEntityMap(labelAp, balanceMap);
    }

    /**
     * 明细分析数据结构计算
     *
     * @param modelId
     * @param fieldName
     * @param customdimMap
     * @param dimlist
     * @return
     */
    @SuppressWarnings("CollectionAddAllCanBeReplacedWithConstructor")
    private Map<Integer, IBudgetBalance> setDetailEntity(Long modelId, String fieldName, Map<String, DynamicInfoCollection.InfoObject> customdimMap, List<Map<String, String>> dimlist) {
        // Runs the detail query pipeline: optional month expansion, control types from the first
        // period, balance query, cache of the query inputs, filtering by the first control type,
        // account sort, amount filter, period sort, then grid rows. Unlike setIBudgetBalance it
        // does not check the analyzeLists flag and returns null with a tip instead of throwing
        // when no rows survive.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Map<Integer, IBudgetBalance> balanceMap = null;
        // 二 是否需要按照一维度组合查询出数据分解
        if (!analyzeLists.contains(fieldName) && dimlist.size() > 0) {
            String periodNumber = dimlist.get(0).get(SysDimensionEnum.Period.getNumber());
            getDimensionCoyes(dimlist, periodNumber);
        }
        //三 获取预算管控的类型 type
        Collection<String> type = dealSettingType(dimlist);
        //四 查询预算/占用/执行的数据集
        Collection<IBudgetBalance> iBudgetBalances = getSelectBalance(modelId, bgControlCaller, dimlist, type);
        //四 点击的名称（预算，占用，执行，）拆分 计算出相应的数值
        //缓存获取数据所需的数据
        Map<String, Object> balanceCacheMap = new HashMap<>(16);
        // balanceCache keeps exactly what refreshEntryentity needs to repeat the same query later
        // without rebuilding the combinations.
        balanceCacheMap.put("modelId", modelId);
        balanceCacheMap.put("dimlist", dimlist);
        balanceCacheMap.put("type", type);
        balanceCacheMap.put("fieldName", fieldName);
        balanceCacheMap.put("customdimMap", customdimMap);
        this.getPageCache().put("balanceCache", SerializationUtils.serializeToBase64(balanceCacheMap));
        // 五 使用 type 来获取非共享的数据量
        Collection<IBudgetBalance> moniBudgetBalances = getiBudgetBalances(type, iBudgetBalances);
        // An empty list here also covers a failed query, since getSelectBalance returns null on
        // error and the type filter turns null into an empty list.
        if (moniBudgetBalances.size() > 0) {
            // 六 对数据按照科目排序后显示 balances 的集合
            getiBudgetBalances(iBudgetBalances);
            //七 金额换算单位
            String priceStr = "1";
            // A unit divisor of 1, so the divide calls in buildEntryentity leave amounts as they
            // are.
            BigDecimal price = new BigDecimal(priceStr);
            //八 按查询条件对数据进行筛选
            Collection<IBudgetBalance> filterIBudgetBalance = getiFilterBalances(fieldName, moniBudgetBalances);
            //九 查询时间符合的数据
            if (filterIBudgetBalance.size() > 0) {
                // 根据业务时间排序后展示
                isTimeSort(filterIBudgetBalance);
                // 十 从filterIBudgetBalance 中获取所有的数据构造单据体
                balanceMap = buildEntryentity(customdimMap, price, filterIBudgetBalance);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前维度无有效数据。", "AnalyzeWayPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
        return balanceMap;
    }

    /**
     * 排序后显示
     *
     * @param filterIBudgetBalance 数据集合
     */
    private void isTimeSort(Collection<IBudgetBalance> filterIBudgetBalance) {
        // Only an ArrayList is sorted; getiFilterBalances always returns one, so callers in this
        // class always get sorted rows. The order is ascending by period number as a string, which
        // works for zero-padded numbers such as "M_M09" before "M_M10".
        if (filterIBudgetBalance instanceof ArrayList) {
            ((ArrayList<IBudgetBalance>) filterIBudgetBalance).sort(new Comparator<IBudgetBalance>() {
                @Override
                public int compare(IBudgetBalance o1, IBudgetBalance o2) {
                    String account1 = o1.getPeriod(true).getNumber();
                    String account2 = o2.getPeriod(true).getNumber();
                    return account1.compareTo(account2);
                }
            });
        }

    }

    /**
     * 构建分析维度标签
     *
     * @param dimen        维度名称
     * @param dimenMap
     * @param customdimMap
     * @return
     */
    private String buildLabelAp(String dimen, Map<String, DynamicObject> dimenMap, Map<String, DynamicInfoCollection.InfoObject> customdimMap) {
        // Picks the label text from the selected dimension: account via its fbasedataid wrapper,
        // entity by its own name, custom dimensions by the cached name; for any other dimension
        // the label stays null. The label starts a fresh labelList in the page cache that openLeaf
        // and buildStateLaberl extend.
        String label = null;
        if ("account".equals(dimen)) {
            DynamicObject dynamicObject = dimenMap.get(dimen);
            DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");
            label = fbasedataid.getString("name");
        }
        if ("entity".equals(dimen)) {
            DynamicObject dynamicObject = dimenMap.get(dimen);
            label = dynamicObject.getString("name");
        }
        if (dimen.contains("execustomdim")) {
            DynamicInfoCollection.InfoObject stringMap = customdimMap.get(dimen);
            label = (String) stringMap.getValueByPropName("name");
        }
        List<String> labelList = new LinkedList<>();
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexpanelaps");
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelAp0");
        labelAp.setFontSize(14);
        labelAp.setForeColor("themeColor");
        labelAp.setName(new LocaleString(label));
        labelList.add(label);
        this.getPageCache().put("labelList", SerializationUtils.serializeToBase64(labelList));
        flexPanelAp.getItems().add(labelAp);
        // Replaces the flex panel's metadata on the client so the single label appears without
        // reloading the form.
        this.getView().updateControlMetadata("flexpanelaps", flexPanelAp.createControl());
        return label;
    }

    /**
     * 关联数据分析 iBudget表示上一级传来的数据
     */
    private Map<Integer, IBudgetBalance> setIBudgetBalance(Long modelId, String fieldName, String dimen
            , Map<String, DynamicObject> dimenMap, Map<String, DynamicInfoCollection.InfoObject> customdimMap
            , IBudgetBalance iBudget, List<DynamicObject> dimenObject, List<String> periodList) {
        // Drives the hierarchy query, both for the first screen and for every drill-down, and
        // throws when the member has no children with data or when filtering leaves nothing. The
        // "analyzeLists" page-cache flag written by getDimensionCoyes stops the period from being
        // expanded a second time on later drill-downs.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        // 缓存标识“analyzeLists”不为空时表示期间已拆分，无需再次拆分
        String analyze = (String) this.getPageCache().get("analyzeLists");
        // 一: 获取维度组合 dimlist
        List<Map<String, String>> dimlist = getMapsFlite(dimenObject, dimenMap, dimen, customdimMap, iBudget, periodList);
        // 二 是否需要按照一维度组合查询出数据分解
        if (!analyzeLists.contains(fieldName) && StringUtils.isEmpty(analyze) && dimlist.size() > 0) {
            String periodNumber = dimlist.get(0).get(SysDimensionEnum.Period.getNumber());
            getDimensionCoyes(dimlist, periodNumber);
        }
        //三 获取预算管控的类型 type
        Collection<String> type = dealSettingType(dimlist);
        //四 查询预算/占用/执行的数据集
        Collection<IBudgetBalance> iBudgetBalances = getSelectBalance(modelId, bgControlCaller, dimlist, type);
        //四 点击的名称（预算，占用，执行，）拆分 计算出相应的数值
        //缓存获取数据所需的数据
        Map<String, Object> balanceCacheMap = new HashMap<>(16);
        balanceCacheMap.put("modelId", modelId);
        balanceCacheMap.put("dimlist", dimlist);
        balanceCacheMap.put("type", type);
        balanceCacheMap.put("fieldName", fieldName);
        balanceCacheMap.put("customdimMap", customdimMap);
        // Overwrites balanceCache on every drill-down, so a later refresh repeats the most recent
        // level's query.
        this.getPageCache().put("balanceCache", SerializationUtils.serializeToBase64(balanceCacheMap));
        // 五 使用 type 来获取非共享的数据量
        Collection<IBudgetBalance> moniBudgetBalances = getiBudgetBalances(type, iBudgetBalances);
        Map<Integer, IBudgetBalance> integerIBudgetBalanceMap;
        if (moniBudgetBalances.size() > 0) {
            // 六 对数据按照科目排序后显示 balances 的集合
            getiBudgetBalances(moniBudgetBalances);
            //七 金额换算单位
            String priceStr = "1";
            BigDecimal price = new BigDecimal(priceStr);
            //八 按查询条件对数据进行筛选
            Collection<IBudgetBalance> filterIBudgetBalance = getiFilterBalances(fieldName, moniBudgetBalances);
            //九 查询时间符合的数据
            if (filterIBudgetBalance.size() > 0) {
                // 根据业务时间排序后展示
                isTimeSort(filterIBudgetBalance);
                // 十 从filterIBudgetBalance 中获取所有的数据构造单据体
                integerIBudgetBalanceMap = buildEntryentity(customdimMap, price, filterIBudgetBalance);
            } else {
                // 当前维度无有效数据。
                throw new KDBizException(ResManager.loadKDString("当前维度无有效数据。", "AnalyzeWayPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            // 当前维度没有下级，无法按层级分析。
            throw new KDBizException(ResManager.loadKDString("当前维度没有下级，无法按层级分析。", "AnalyzeWayPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        return integerIBudgetBalanceMap;
    }

    /**
     * 按照维度转换出 用于查询的数据集合
     *
     * @param dimlist       查询条件的
     * @param periodNumber 当前期间
     */
    private void getDimensionCoyes(List<Map<String, String>> dimlist, String periodNumber) {
        // Strips the period number to its digits and derives the prefix by dropping that many
        // trailing characters; expansion only happens when the digits are at the very end.
        Matcher matcher = COM.matcher(periodNumber);
        String trim = matcher.replaceAll("").trim();
        String substring = null;
        // 截取掉月份
        if (trim.equals(periodNumber.substring(periodNumber.length() - 2))) {
            substring = periodNumber.substring(0, periodNumber.length() - 2);
        } else if (trim.equals(periodNumber.substring(periodNumber.length() - 1))) {
            substring = periodNumber.substring(0, periodNumber.length() - 1);
        } else {
            // Trailing text after the digits means the number cannot be split, so nothing is added
            // and the flag is not set.
            return;
        }
        // For "M_M03", month is 3, so two more copies of every combination are added, with periods
        // built as prefix plus 1 and prefix plus 2. The rebuilt numbers keep the original digit
        // width, for example "M_M01".
        int month = Integer.parseInt(trim);
        if (month > 1) {
            // Snapshot of the original combinations taken before any copy is appended, so each
            // pass copies only the originals and not entries already added to dimlist.
            List<Map<String, String>> dimlists = new ArrayList<>(dimlist.size());
            Map<String, String> dimMap = null;
            Set<Map.Entry<String, String>> entrySet = null;
            for (Map<String, String> map : dimlist) {
                dimMap = new HashMap<>(16);
                entrySet = map.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    dimMap.put(entry.getKey(), entry.getValue());
                }
                dimlists.add(dimMap);
            }
            // Each pass appends one full copy, so n combinations with month m become m times n;
            // e.g. 2 combinations for "M_M03" become 6. With "Q_HF2" one copy with "Q_HF1" is
            // added.
            for (int i = 0; i < month - 1; i++) {
                List<Map<String, String>> arrayList = new ArrayList<>(dimlist.size());
                Map<String, String> hashMap = null;
                for (Map<String, String> map : dimlists) {
                    hashMap = new HashMap<>(16);
                    entrySet = map.entrySet();
                    for (Map.Entry<String, String> entry : entrySet) {
                        hashMap.put(entry.getKey(), entry.getValue());
                    }
                    arrayList.add(hashMap);
                }
                for (Map<String, String> map : arrayList) {
                    // The "%0Nd" format pads the index to the digit width of the original, so "03"
                    // yields "01" and "02" while "2" yields "1".
                    map.put(SysDimensionEnum.Period.getNumber(), substring + String.format("%0" + trim.length() + "d", i + 1));
                }
                dimlist.addAll(arrayList);
            }
        }
        // Set even when month is 1, so setIBudgetBalance will not try to expand again on later
        // levels.
        this.getPageCache().put("analyzeLists", "1");
    }

    /**
     * 查询预算等的数据集合
     *
     * @param modelId
     * @param bgControlCaller
     * @param dimlist
     * @param type
     * @return
     */
    private Collection<IBudgetBalance> getSelectBalance(Long modelId, BgControlCallerImpl bgControlCaller, List<Map<String, String>> dimlist, Collection<String> type) {
        // Errors are logged and shown as a tip; the method then returns null, which
        // getiBudgetBalances treats as no data.
        Collection<IBudgetBalance> iBudgetBalances = null;
        try {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimlist, type, true);
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(e.getMessage());
        }
        return iBudgetBalances;
    }

    /**
     * 获取维度数据ID
     *
     * @param modelId
     * @param dimen
     * @param dimenMap
     * @param customdimMap
     * @param iBudget
     * @return
     * @see #setIBudgetBalance
     */
    private DynamicObject[] getDynamicObjects(Long modelId, String dimen, Map<String, DynamicObject> dimenMap, Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance iBudget) {
        // Resolves the member to analyse and returns its direct children. With iBudget null the
        // member comes from dimenMap (first screen); with a drilled balance it is the balance's
        // member of that dimension. The member tree used is cached as entityName. An empty child
        // list falls back to the member itself.
        DynamicObject dimenId = null;
        String entityName = null;
        DynamicObject[] dimObj = new DynamicObject[0];
        // getDimensionID returns 0 when iBudget is null or the dimension is period, which routes
        // the lookup to dimenMap.
        Long dimensionID = getDimensionID(dimen, iBudget);
        if ("account".equals(dimen)) {
            entityName = "epm_accountmembertree";
            if (dimensionID == 0L) {
                if (dimenMap.get(dimen) != null) {
                    dimenId = dimenMap.get(dimen);
                    // The account entry in dimenMap is a wrapper whose fbasedataid_id holds the
                    // account member id, while entity and period entries carry the member id
                    // directly.
                    dimenId = getDimenId(modelId, dimenId.getLong("fbasedataid_id"), entityName);
                }
            } else {
                dimenId = getDimenId(modelId, dimensionID, entityName);
            }
            dimObj = getDynamicObjects(dimenId, modelId, entityName);
        } else if ("entity".equals(dimen)) {
            entityName = "epm_entitymembertree";
            if (dimensionID == 0L) {
                if (dimenMap.get(dimen) != null) {
                    dimenId = dimenMap.get(dimen);
                    dimenId = getDimenId(modelId, dimenId.getLong("id"), entityName);
                }
            } else {
                dimenId = getDimenId(modelId, dimensionID, entityName);
            }
            dimObj = getDynamicObjects(dimenId, modelId, entityName);
        } else if ("period".equals(dimen)) {
            entityName = "epm_periodmembertree";
            if (dimensionID == 0L) {
                if (dimenMap.get(dimen) != null) {
                    dimenId = dimenMap.get(dimen);
                    dimenId = getDimenId(modelId, dimenId.getLong("id"), entityName);
                }
            } else {
                dimenId = getDimenId(modelId, dimensionID, entityName);
            }
            dimObj = getDynamicObjects(dimenId, modelId, entityName);
        } else if (dimen.contains("execustomdim")) {
            DynamicInfoCollection.InfoObject stringMap = customdimMap.get(dimen);
            entityName = "epm_userdefinedmembertree";
            if (dimensionID == 0L) {
                // With no balance to drill from, the custom member is looked up by a number equal
                // to the dimension number taken from the cached dimension info.
                dimenId = getDimenIdByNumber(modelId, (String) stringMap.getValueByPropName("number"), entityName);
            } else {
                dimenId = getDimenId(modelId, dimensionID, entityName);
            }
            if (dimenId != null) {
                dimObj = getDynamicObjects(dimenId, modelId, entityName);
            }

        }
        this.getPageCache().put("entityName", entityName);
        if (dimObj.length == 0) {
            // The fallback may hold a null element when the member was not found; the hierarchy
            // path then gets one null row source.
            dimObj = new DynamicObject[]{dimenId};
        }
        return dimObj;
    }

    /**
     * 自定义维度信息
     *
     * @return
     */
    private Map<String, DynamicInfoCollection.InfoObject> getCustomdimMap() {
        // Returns control key to dimension info for the model's custom dimensions, or an empty map
        // when the page cache has none.
        String customdims = this.getPageCache().get("customdimMap");
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(customdims)) {
            customdimMap = (Map<String, DynamicInfoCollection.InfoObject>) SerializationUtils.deSerializeFromBase64(customdims);
        }
        return customdimMap;
    }

    /**
     * 生成单据体
     *
     * @param customdimMap
     * @param price
     * @param filterIBudgetBalance
     * @return
     */
    private Map<Integer, IBudgetBalance> buildEntryentity(Map<String, DynamicInfoCollection.InfoObject> customdimMap, BigDecimal price, Collection<IBudgetBalance> filterIBudgetBalance) {
        // Rebuilds the grid in the budget view: clears rows, hides mapping and bill columns, fills
        // one row per balance in the given order, and names the custom dimension columns. The
        // row-index to balance map is cached as "iBudgetBalance", returned for pathEntityMap, and
        // header is set to "1".
        IDataModel model = this.getModel();
        Map<Integer, IBudgetBalance> filterIBudgetMap = new HashMap<>(16);
        model.deleteEntryData(ENTRYENTITY);
        List<String> visibles = new ArrayList<>(16);
        // Every grid column whose key contains "map" belongs to the mapping view, so all of them
        // are hidden together with the bill columns listed below.
        List<Control> controls = ((EntryGrid) this.getControl(ENTRYENTITY)).getControls();
        controls.forEach(e -> {
            if (e.getKey().contains("map")) {
                visibles.add(e.getKey());
            }
        });
        visibles.addAll(Lists.newArrayList("entitytpye", "entitynumber", "entitydate", "deletedate", "btn_baritemap"));
        visibles.addAll(Lists.newArrayList("entryfieldgroupap", "entryfieldgroupap6", "execustomdimmap11",
                "execustomdimmap21", "execustomdimmap31", "execustomdimmap41", "execustomdimmap51", "execustomdimmap61"));
        this.getView().setVisible(false, visibles.toArray(new String[0]));
        if (filterIBudgetBalance.size() > 0) {
            // Rows are created in one batch and then filled by position ll, so row ll always shows
            // the ll-th balance of the iteration.
            model.batchCreateNewEntryRow(ENTRYENTITY, filterIBudgetBalance.size());
            int ll = 0;
            for (IBudgetBalance balance : filterIBudgetBalance) {
                DynamicObject entryen = model.getEntryRowEntity(ENTRYENTITY, ll);
                if (balance.getAccount(true) != null) {
                    entryen.set("account", balance.getAccount(true).getName());
                }
                if (balance.getBudget() != null) {
                    entryen.set("budget", balance.getBudget().divide(price));
                }
                if (balance.getOccupation() != null) {
                    entryen.set("occupy", balance.getOccupation().divide(price));
                }
                if (balance.getExecute() != null) {
                    entryen.set("execute", balance.getExecute().divide(price));
                }
                // 占用和执行总数
                if (balance.getOccupation() != null && balance.getExecute() != null) {
                    entryen.set("budgetcount", balance.getOccupation().divide(price).add(balance.getExecute().divide(price)));
                }
                if (balance.getOccupation() != null && balance.getExecute() == null) {
                    entryen.set("budgetcount", balance.getOccupation().divide(price));
                }
                if (balance.getOccupation() == null && balance.getExecute() != null) {
                    entryen.set("budgetcount", balance.getExecute().divide(price));
                }
                if (balance.getBalance() != null) {
                    entryen.set("balance", balance.getBalance().divide(price));
                }
                // The ratio is execution times BgConstant.HUNDRED over budget, shown with a
                // percent sign; it is only computed when both amounts exist.
                if (balance.getExecute() != null && balance.getBudget() != null) {
                    String format = "";
                    int k = balance.getBudget().compareTo(BigDecimal.ZERO);
                    // 预算数为0
                    if (k == 0) {
                        // With a zero budget the division is skipped so it cannot throw
                        // ArithmeticException; the shown value is then the scaled execution amount
                        // alone.
                        format = balance.getExecute().multiply(BgConstant.HUNDRED).toPlainString();
                    } else {
                        // Scale 2 with rounding mode 4, which is half-up in BigDecimal, e.g. a
                        // quotient of 30.8333 becomes 30.83.
                        format = balance.getExecute().multiply(BgConstant.HUNDRED).divide(balance.getBudget(), 2, 4).toPlainString();
                    }
                    entryen.set("decimalfield", format + "%");
                }
                if (balance.getOrgUnit(true) != null) {
                    entryen.set("entity", balance.getOrgUnit(true).getName());
                }
                if (balance.getPeriod(true) != null) {
                    String periodName = getPeriodName(balance);
                    entryen.set("period", periodName);
                }
                // Hides all six custom dimension columns first, then the loop below re-shows only
                // those the model actually has.
                this.getView().setVisible(false, new String[]{"execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5", "execustomdim6"});
                EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
                if (customdimMap != null) {
                    for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                        // Both the column and its key+"2" companion get the dimension name as
                        // header.
                        grid.setColumnProperty(stringMapEntry.getKey(), "header", new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));
                        grid.setColumnProperty(stringMapEntry.getKey() + "2", "header", new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));
                        this.getView().setVisible(true, new String[]{stringMapEntry.getKey()});
                        if (balance.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")) != null) {
                            entryen.set(stringMapEntry.getKey(), balance.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")).getName());
                        }
                    }
                    this.getView().updateView(ENTRYENTITY);
                }
                // Row index to balance; openLeaf later finds the clicked row's balance by this
                // index.
                filterIBudgetMap.put(ll, balance);
                ll++;
            }
        }
        this.getPageCache().put("iBudgetBalance", SerializationUtils.serializeToBase64(filterIBudgetMap));
        this.getPageCache().put("header", "1");
        return filterIBudgetMap;
    }

    /**
     * Turns the balance's accumulated period list into a display label: size 1 uses the period's
     * own name, size 3 maps quarter-end months to quarter labels, size 6 maps month 6 or 12 to a
     * half-year, size 2 maps quarters 2 or 4 to a half-year; any other case gives "".
     */
    private String getPeriodName(IBudgetBalance balance) {
        if (balance.getPeriod(true) != null) {
            List<List<String>> acPeriod = balance.getAcPeriod();
            if (acPeriod.size() == 1) {
                return balance.getPeriod(true).getName();
            }
            if (acPeriod.size() == 3) {
                if (ResManager.loadKDString("3月", "AnalyzeWayPlugin_3", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("一季度", "AnalyzeWayPlugin_4", "epm-eb-formplugin", new Object[0]);
                } else if (ResManager.loadKDString("6月", "AnalyzeWayPlugin_5", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("二季度", "AnalyzeWayPlugin_6", "epm-eb-formplugin", new Object[0]);
                } else if (ResManager.loadKDString("9月", "AnalyzeWayPlugin_7", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("三季度", "AnalyzeWayPlugin_8", "epm-eb-formplugin", new Object[0]);
                } else if (ResManager.loadKDString("12月", "AnalyzeWayPlugin_9", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("四季度", "AnalyzeWayPlugin_10", "epm-eb-formplugin", new Object[0]);
                }
            }
            if (acPeriod.size() == 6) {
                if (ResManager.loadKDString("6月", "AnalyzeWayPlugin_5", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("上半年", "AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[0]);
                } else if (ResManager.loadKDString("12月", "AnalyzeWayPlugin_9", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("下半年", "AnalyzeWayPlugin_12", "epm-eb-formplugin", new Object[0]);
                }
            }
            if (acPeriod.size() == 2) {
                if (ResManager.loadKDString("2季度", "AnalyzeWayPlugin_13", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("上半年", "AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[0]);
                } else if (ResManager.loadKDString("4季度", "AnalyzeWayPlugin_14", "epm-eb-formplugin", new Object[0]).equals(balance.getPeriod(true).getName())) {
                    return ResManager.loadKDString("下半年", "AnalyzeWayPlugin_12", "epm-eb-formplugin", new Object[0]);
                }
            }
        }
        return "";
    }


    /**
     * Drops balances whose relevant amounts are both null or have a zero whole part. toBigInteger
     * truncates, so 0.4 counts as zero. For budget-side fields the test is on budget and balance,
     * for all others on occupation and execution; a balance survives if either of its two amounts
     * is non-zero.
     */
    private Collection<IBudgetBalance> getiFilterBalances(String fieldName, Collection<IBudgetBalance> moniBudgetBalances) {
        Collection<IBudgetBalance> filterIBudgetBalance = new ArrayList<>(16);
        BigInteger integer = new BigInteger("0");
        if (budgetLists.contains(fieldName)) {
            for (IBudgetBalance balance : moniBudgetBalances) {
                if ((balance.getBudget() == null || balance.getBudget().toBigInteger().equals(integer)) && (balance.getBalance() == null || balance.getBalance().toBigInteger().equals(integer))) {
                    continue;
                }
                filterIBudgetBalance.add(balance);
            }
        } else {
            for (IBudgetBalance balance : moniBudgetBalances) {
                // 过滤掉占用数和执行数都为0的数据
                if ((balance.getOccupation() == null || balance.getOccupation().toBigInteger().equals(integer)) && (balance.getExecute() == null || balance.getExecute().toBigInteger().equals(integer))) {
                    continue;
                }
                filterIBudgetBalance.add(balance);
            }
        }
        return filterIBudgetBalance;
    }

    /**
     * 根据科目排序
     *
     * @param iBudgetBalances
     */
    private Collection<IBudgetBalance> getiBudgetBalances(Collection<IBudgetBalance> iBudgetBalances) {
        // Sorts in place by account number, descending because o2 is compared with o1; every
        // balance must have an account. Anything other than an ArrayList is rejected with an
        // exception.
        if (iBudgetBalances instanceof ArrayList) {
            ((ArrayList<IBudgetBalance>) iBudgetBalances).sort(new Comparator<IBudgetBalance>() {
                @Override
                public int compare(IBudgetBalance o1, IBudgetBalance o2) {
                    String account1 = o1.getAccount(true).getNumber();
                    String account2 = o2.getAccount(true).getNumber();
                    return account2.compareTo(account1);
                }
            });
            return iBudgetBalances;
        } else {
            throw new KDBizException("ExecuteAnalyze createEntry()");
        }
    }

    /**
     * 按第一个预算管控类型过滤出数据
     *
     * @param type            预算的类型
     * @param iBudgetBalances 根据条件过滤出来的预算的数据集合
     * @return 对应的数据量
     */
    private Collection<IBudgetBalance> getiBudgetBalances(Collection<String> type, Collection<IBudgetBalance> iBudgetBalances) {
        // Keeps only balances whose control setting type equals the first entry of type, e.g.
        // [QUARTER, QUARTER_ADDUP] keeps QUARTER rows only. A null input gives an empty list; type
        // must be non-empty whenever balances are present, or list.get(0) fails.
        Collection<IBudgetBalance> moniBudgetBalances = new ArrayList<>(16);
        if (iBudgetBalances != null) {
            List<String> list = new ArrayList<>(16);
            for (String ss : type) {
                list.add(ss);
                break;
            }
            for (IBudgetBalance ib : iBudgetBalances) {
                if (ib.getSetting().getSettingType().getNumber().equals(list.get(0))) {
                    moniBudgetBalances.add(ib);
                }
            }
        }
        return moniBudgetBalances;
    }

    /**
     * 获取不重复的组合信息
     *
     * @param dimenObject
     * @param dimenMap
     * @return 不同的区域
     */
    @SuppressWarnings("CollectionAddAllCanBeReplacedWithConstructor")
    private List<Map<String, String>> getMapsFlite(List<DynamicObject> dimenObject, Map<String, DynamicObject> dimenMap, String dimen, Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance iBudget, List<String> periodList) {
        // Builds one query combination per member in dimenObject, or per period in periodList when
        // dimenObject is null. In each combination the analysed dimension takes the row's member,
        // and every other dimension takes its value from dimenMap (first screen) or iBudget
        // (drill-down). Keys are dimension numbers, including custom dimension numbers.
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        if (dimenObject != null) { // 是数据集
            for (DynamicObject dynamicObject : dimenObject) {
                Map<String, String> accountMap = new HashMap<>(6);
                // 如果是科目维度
                getAccountMap(dimenMap, dimen, iBudget, accountMap, dynamicObject);

                // 单位维度
                getEntityMap(dimenMap, dimen, iBudget, accountMap, dynamicObject);

                // 币种、年度、期间维度
                getDimensionMap(dimenMap, dimen, iBudget, accountMap, dynamicObject);

                // version
                if (dimenMap != null) {
                    // dimenMap and iBudget are never both null in this class: first-screen callers
                    // pass dimenMap, drill-down callers pass null dimenMap and a balance.
                    accountMap.put(SysDimensionEnum.Version.getNumber(), dimenMap.get("version").getString("number"));
                } else if (iBudget != null) {
                    accountMap.put(SysDimensionEnum.Version.getNumber(), iBudget.getVersion(true).getNumber());
                }
                // ***********************************************自定义维度信息*************************************************************
                if (dimen.contains("execustomdim")) {
                    // 自定义维度
                    setcustomMap(dimen, customdimMap, iBudget, accountMap, dynamicObject);
                } else {
                    for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                        if (iBudget != null) {
                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), iBudget.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")).getNumber());
                        } else {
                            // Without a balance, a custom dimension that is not being analysed is
                            // filled with that dimension's own number as the member value.
                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), (String) stringMapEntry.getValue().getValueByPropName("number"));
                        }
                    }
                }
                dimlist.add(accountMap);
            }
        } else {
            // Period mode requires a non-null periodList; setIBudget only takes this path for the
            // period dimension with a computed list.
            for (String period : periodList) {
                Map<String, String> accountMap = new HashMap<>(6);
                buildAccountMap(dimenMap, iBudget, accountMap);
                if ("period".equals(dimen)) {
                    accountMap.put(SysDimensionEnum.Period.getNumber(), period);
                } else if (dimenMap != null) {
                    accountMap.put(SysDimensionEnum.Period.getNumber(), dimenMap.get("period").getString("number"));
                } else if (iBudget != null) {
                    accountMap.put(SysDimensionEnum.Period.getNumber(), iBudget.getPeriod(true).getNumber());
                }
                // *********************************************自定义维度信息***************************************************************
                if (dimen.startsWith("execustomdim")) {
                    for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                        if (iBudget != null) {
                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), iBudget.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")).getNumber());
                        } else {
                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), (String) stringMapEntry.getValue().getValueByPropName("number"));
                        }
                    }
                }
                dimlist.add(accountMap);
            }
        }
        return dimlist;
    }

    /**
     * 获取币种、年度、期间维度
     *
     * @param dimenMap
     * @param dimen
     * @param iBudget
     * @param accountMap
     * @param dynamicObject
     */
    private void getDimensionMap(Map<String, DynamicObject> dimenMap, String dimen, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {
        // Currency and year always come from dimenMap or the balance; the period comes from the
        // row when period is analysed, otherwise from dimenMap, otherwise from the balance's
        // accumulated periods.
        if (dimenMap != null) {
            accountMap.put(SysDimensionEnum.Currency.getNumber(), dimenMap.get("currency").getString("number"));
        } else if (iBudget != null) {
            accountMap.put(SysDimensionEnum.Currency.getNumber(), iBudget.getCurrency(true).getNumber());
        }

        // year
        if (dimenMap != null) {
            accountMap.put(SysDimensionEnum.Year.getNumber(), dimenMap.get("year").getString("number"));
        } else if (iBudget != null) {
            accountMap.put(SysDimensionEnum.Year.getNumber(), iBudget.getYear(true).getNumber());
        }

        // period
        if ("period".equals(dimen)) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), dynamicObject.getString("number"));
        } else if (dimenMap != null) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), dimenMap.get("period").getString("number"));
        } else if (iBudget != null) {
            // An accumulated list longer than 2 means months rolled up into a quarter or
            // half-year, so the last month picks the target (via setAccountMap); exactly 2 means
            // two quarters, where "Q_Q2" gives the first half and anything else the second.
            List<List<String>> acPeriod = iBudget.getAcPeriod();
            if (acPeriod.size() > 2) {
                String periodNumber = acPeriod.get(acPeriod.size() - 1).get(1);
                setAccountMap(accountMap, acPeriod, periodNumber);
            } else if (acPeriod.size() == 2) {
                String periodNumber = acPeriod.get(acPeriod.size() - 1).get(1);
                if ("Q_Q2".equals(periodNumber)) {
                    accountMap.put(SysDimensionEnum.Period.getNumber(), "Q_HF1");
                } else {
                    accountMap.put(SysDimensionEnum.Period.getNumber(), "Q_HF2");
                }
            } else {
                accountMap.put(SysDimensionEnum.Period.getNumber(), iBudget.getPeriod(true).getNumber());
            }
        }
    }

    /**
     * Uses the row's own member when entity is analysed, otherwise the fixed entity from dimenMap
     * or the balance's org unit.
     */
    private void getEntityMap(Map<String, DynamicObject> dimenMap, String dimen, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {
        if ("entity".equals(dimen)) {
            accountMap.put(SysDimensionEnum.Entity.getNumber(), dynamicObject.getString("number"));
        } else if (dimenMap != null) {
            accountMap.put(SysDimensionEnum.Entity.getNumber(), dimenMap.get("entity").getString("number"));
        } else if (iBudget != null) {
            accountMap.put(SysDimensionEnum.Entity.getNumber(), iBudget.getOrgUnit(true).getNumber());
        }
    }

    private void getAccountMap(Map<String, DynamicObject> dimenMap, String dimen, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {
        if ("account".equals(dimen)) {
            accountMap.put(SysDimensionEnum.Account.getNumber(), dynamicObject.getString("number"));
        } else if (dimenMap != null) {
            // The account entry is a wrapper; if its fbasedataid is not a DynamicObject, no
            // account key is added to the combination.
            Object data = dimenMap.get("account").get("fbasedataid");
            if (data instanceof DynamicObject) {
                DynamicObject object = (DynamicObject) data;
                accountMap.put(SysDimensionEnum.Account.getNumber(), object.getString("number"));
            }
        } else if (iBudget != null) {
            accountMap.put(SysDimensionEnum.Account.getNumber(), iBudget.getAccount(true).getNumber());
        }
    }

    /**
     * 维度信息
     *
     * @param dimenMap
     * @param iBudget
     * @param accountMap
     */
    private void buildAccountMap(Map<String, DynamicObject> dimenMap, IBudgetBalance iBudget, Map<String, String> accountMap) {
        // Fills every fixed dimension except period from dimenMap when present, otherwise from
        // iBudget, which must then be non-null.
        if (dimenMap != null) {
            accountMap.put(SysDimensionEnum.Account.getNumber(), dimenMap.get("account").getString("number"));
            accountMap.put(SysDimensionEnum.Entity.getNumber(), dimenMap.get("entity").getString("number"));
            accountMap.put(SysDimensionEnum.Currency.getNumber(), dimenMap.get("currency").getString("number"));
            accountMap.put(SysDimensionEnum.Year.getNumber(), dimenMap.get("year").getString("number"));
            accountMap.put(SysDimensionEnum.Version.getNumber(), dimenMap.get("version").getString("number"));
        } else {
            accountMap.put(SysDimensionEnum.Account.getNumber(), iBudget.getAccount(true).getNumber());
            accountMap.put(SysDimensionEnum.Entity.getNumber(), iBudget.getOrgUnit(true).getNumber());
            accountMap.put(SysDimensionEnum.Currency.getNumber(), iBudget.getCurrency(true).getNumber());
            accountMap.put(SysDimensionEnum.Year.getNumber(), iBudget.getYear(true).getNumber());
            accountMap.put(SysDimensionEnum.Version.getNumber(), iBudget.getVersion(true).getNumber());
        }
    }

    /**
     * Puts a value under each custom dimension number: the row's member for the analysed
     * dimension, the balance's member for the others, or the dimension number itself when there is
     * no balance.
     */
    private void setcustomMap(String dimen, Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {
        // 自定义维度
        for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
            if (dimen.equals(stringMapEntry.getKey())) { //如果是改变的维度集合
                DynamicInfoCollection.InfoObject stringStringMap = customdimMap.get(dimen);
                accountMap.put((String) stringStringMap.getValueByPropName("number"), dynamicObject.getString("number"));
            } else if (iBudget != null) {
                // 把自定义维度的结构放进去
                accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), iBudget.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")).getNumber());
            } else {
                accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), (String) stringMapEntry.getValue().getValueByPropName("number"));
            }
        }
    }

    /**
     * Maps the last month of an accumulated list to its quarter or half: "M_M03" always gives
     * "M_Q1", "M_M06" gives "M_Q2" for 3 months and "M_HF1" for 6. Other combinations put no
     * period, which leaves the key unset.
     */
    private void setAccountMap(Map<String, String> accountMap, List<List<String>> acPeriod, String periodNumber) {
        if ("M_M03".equals(periodNumber)) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q1");
        } else if ("M_M06".equals(periodNumber) && acPeriod.size() == 3) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q2");
        } else if ("M_M09".equals(periodNumber)) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q3");
        } else if ("M_M12".equals(periodNumber) && acPeriod.size() == 3) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q4");
        } else if ("M_M06".equals(periodNumber) && acPeriod.size() == 6) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_HF1");
        } else if ("M_M12".equals(periodNumber) && acPeriod.size() == 6) {
            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_HF2");
        }
    }

    /**
     * Depth-first walk that collects leaf members only; a non-leaf with no children adds nothing.
     * Each non-leaf costs one child query, so deep trees issue many queries.
     */
    private List<DynamicObject> getWrongNodeList(DynamicObject[] dimObj, List<DynamicObject> wrongNodeList, Long modelId, String entityName) {
        for (int i = 0; i < dimObj.length; i++) {
            boolean isleaf = (boolean) dimObj[i].get("isleaf");
            if (isleaf) {
                wrongNodeList.add(dimObj[i]);
            } else {
                DynamicObject[] dynamicObjects = getDynamicObjects(dimObj[i], modelId, entityName);
                if (dynamicObjects.length > 0) {
                    getWrongNodeList(dynamicObjects, wrongNodeList, modelId, entityName);
                }
            }
        }
        return wrongNodeList;
    }

    /**
     * 当前维度的下级.指定维度为空时返回空数组
     *
     * @return
     */
    private DynamicObject[] getDynamicObjects(DynamicObject dimenId, Long modelId, String indicate) {
        // Loads the direct children of a member within the model from the given member tree; a
        // null member gives an empty array.
        if (dimenId != null) {
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter parentFilterId = new QFilter("parent", "=", dimenId.getLong("id"));
            return BusinessDataServiceHelper.load(indicate, "id,number,name,dseq,isleaf,longnumber",
                    new QFilter[]{modelFilter, parentFilterId});
        }
        return new DynamicObject[0];
    }

    /**
     * Loads one member by id within the model through the cached single-load helper; null when not
     * found.
     */
    private DynamicObject getDimenId(Long modelId, Long dimenId, String indicate) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter parentFilter = new QFilter("id", "=", dimenId);
        return BusinessDataServiceHelper.loadSingleFromCache(indicate, "id,number,name,dseq,isleaf",
                new QFilter[]{modelFilter, parentFilter});
    }


    /**
     * Same as getDimenId but matches on member number, used for custom dimensions where only the
     * number is known.
     */
    private DynamicObject getDimenIdByNumber(Long modelId, String dimenNumber, String indicate) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter parentFilter = new QFilter("number", "=", dimenNumber);
        return BusinessDataServiceHelper.loadSingleFromCache(indicate, "id,number,name,dseq,isleaf",
                new QFilter[]{modelFilter, parentFilter});
    }

    /**
     * 根据期间计算出预算管控类型
     *
     * @param dimlist
     * @return
     */
    private Collection<String> dealSettingType(List<Map<String, String>> dimlist) {
        // Maps the first combination's period number to control setting types, checked in order:
        // "M_Q"/"Q_Q" to quarter types, "M_HF" and "Q_HF" to half-year types, "_YearTotal" suffix
        // to year, "HF_" to half-year, anything else to month types. Only the first type is later
        // used to filter; an empty dimlist gives an empty list.
        Collection<String> type = new ArrayList<>(2);
        if (dimlist.size() > 0) {
            String periodNumber = dimlist.get(0).get(SysDimensionEnum.Period.getNumber());
            if (periodNumber.startsWith("M_Q")) {
                type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());
            } else if (periodNumber.startsWith("Q_Q")) {
                type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());
            } else if (periodNumber.startsWith("M_HF")) {
                type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
            } else if (periodNumber.startsWith("Q_HF")) {
                type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                type.add(BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getNumber());
            } else if (periodNumber.endsWith("_YearTotal")) {
                type.add(BgControlSettingTypeEnum.YEAR.getNumber());
            } else if (periodNumber.startsWith("HF_")) {
                type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                type.add(BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber());
            } else {
                type.add(BgControlSettingTypeEnum.MONTH.getNumber());
                type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
            }
        }
        return type;
    }

    @Override
    public void registerListener(EventObject e) {
        // Click listeners cover the dimension checkboxes, both analysis mode options and the
        // confirm and cancel buttons.
        super.registerListener(e);
        addClickListeners(new String[]{"account", "entity", "execustomdim1", "execustomdim2", "execustomdim3",
                "execustomdim4", "execustomdim5", "execustomdim6", "exehierarchy", "exedetail"});
        //点击确认确认按钮，确定维度
        addClickListeners("bnt_conform", "bnt_cancel");
        String formId = this.getView().getFormShowParameter().getFormId();
        if (EB_RELEVANCEANALYZE.equals(formId)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
            entryGrid.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The mapping toggles update the grid afterwards; export and refresh handle their own view
        // updates.
        String key = evt.getItemKey();
        switch (key) {
            case "btn_baritemap":
                bariteBariteMap();
                this.getView().updateView(ENTRYENTITY);
                break;
            case "btn_closemap":
                bariteCloseMap();
                this.getView().updateView(ENTRYENTITY);
                break;
            case "btn_export":
                exportData();
                break;
            case "btn_refresh":
                refreshEntryentity();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭映射篮子事件
     */
    private void bariteCloseMap() {
        // Leaving the mapping view switches header to "2" before refreshing, so loadMapping sees a
        // header other than "3" and skips the mapping query.
        if (("3").equals(this.getPageCache().get("header"))) {
            this.getPageCache().put("header", "2");
            this.refreshEntryentity();
        }
        this.getView().setVisible(false, new String[]{"entryfieldgroupap", "entryfieldgroupap6", "execustomdimmap11"
                , "execustomdimmap21", "execustomdimmap31", "execustomdimmap41", "execustomdimmap51", "execustomdimmap61"});
        this.getView().setVisible(false, new String[]{"accountmap1", "accountmap2", "entitymap1", "entitymap2"
                , "auxaccountmap11", "auxentitymap11"});

        // 自定义维度map信息
        setUserdefVisible(false);
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
        // Only the key+"2" columns of the model's custom dimensions are shown again after the
        // mapping columns are hidden.
        for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
            this.getView().setVisible(true, new String[]{stringMapEntry.getKey() + "2"});
        }
        this.getPageCache().put("header", "2");
    }

    private Map<String, List<IBudgetBalance>> loadMapping(Map<Object, DynamicObject> docs) {
        // Returns balances with mapping data keyed by bill. Outside the mapping view (header not
        // "3") it returns an empty map and queries nothing. Records are grouped by bill form
        // number, one mapping query runs per form, and each balance is stored under two keys:
        // "form,bizid,members..." and "bizid,members...", the second allowing fillMapping's lookup
        // by refbizid.
        if (!("3").equals(this.getPageCache().get("header"))) {
            return new HashMap<>(10);
        }
        Map<String, Set<String>> billMap = Maps.newHashMapWithExpectedSize(10);
        if (docs != null) { // 提前生成结果集
            for (DynamicObject record : docs.values()) {
                // Groups the record bizids by entitynumber so each bill form is queried once with
                // all its ids.
                billMap.computeIfAbsent(record.getString("entitynumber"), f -> new HashSet<>(10)).add(record.getString("bizid"));
            }
        }
        Map<String, List<IBudgetBalance>> balanceMap = Maps.newHashMapWithExpectedSize(10);
        if (billMap.isEmpty()) {
            return balanceMap;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getFormModelId());
        List<Dimension> dimensions = modelCache.getDimensionList();
        BgControlCallerImpl caller = new BgControlCallerImpl();
        List<Object> keys = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : billMap.entrySet()) {
            Map<String, List<IBudgetBalance>> subMap = caller.queryMapping(entry.getKey(), entry.getValue(), getFormModelId());
            if (subMap != null) {
                for (Map.Entry<String, List<IBudgetBalance>> subEntry : subMap.entrySet()) {
                    for (IBudgetBalance balance : subEntry.getValue()) {
                        balance.setCheckPermission(false);
                        // The keys list is reused for each balance, so it is cleared and refilled
                        // each time; the member order follows the model's dimension list, which
                        // fillMapping walks in the same way.
                        keys.clear();
                        keys.add(entry.getKey());
                        keys.add(subEntry.getKey());
                        for (Dimension dimension : dimensions) {
                            // Skipped dimensions must be the same ones fillMapping skips, or the
                            // two key strings would never match.
                            if (isIrgDimension(dimension.getNumber())) {
                                continue;
                            }
                            keys.add(balance.getMember(false, dimension.getNumber()));
                        }
                        String key = StringUtils.join(keys, ",");
                        balanceMap.computeIfAbsent(key, f -> new ArrayList<>(10)).add(balance);
                        // Removing the form number leaves "bizid,members..." as the second key for
                        // the same balance.
                        keys.remove(0);
                        key = StringUtils.join(keys, ",");
                        balanceMap.computeIfAbsent(key, f -> new ArrayList<>(10)).add(balance);
                    }
                }
            }
        }
        return balanceMap;
    }

    /**
     * The dimensions left out of mapping keys, shared by loadMapping and fillMapping so both build
     * keys from the same dimensions.
     */
    private boolean isIrgDimension(String dimensionNumber) {
        return SysDimensionEnum.Scenario.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.Version.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.Process.getNumber().equals(dimensionNumber);
    }

    /**
     * 打开映射篮子事件
     */
    private void bariteBariteMap() {
        // Entering the mapping view sets header to "3" before refreshing, so loadMapping runs;
        // refreshEntryentity then calls this method again, but header is already "3", so the
        // refresh is not repeated.
        if (!("3").equals(this.getPageCache().get("header"))) {
            this.getPageCache().put("header", "3");
            this.refreshEntryentity();
        }
        // accountfield and entryfield are set by entitySetMemberMapping only when some row
        // received an account or entity mapping, so empty mapping columns stay hidden.
        if (StringUtils.isNotEmpty(this.getPageCache().get("accountfield"))) {
            this.getView().setVisible(true, new String[]{"entryfieldgroupap", "accountmap1", "accountmap2", "auxaccountmap11"});

        }
        if (StringUtils.isNotEmpty(this.getPageCache().get("entryfield"))) {
            this.getView().setVisible(true, new String[]{"entryfieldgroupap6", "entitymap1", "entitymap2", "auxentitymap11"});

        }
        this.setUserdefVisible(true);
        this.getPageCache().put("header", "3");
    }

    private void setUserdefVisible(boolean isVisible) {
        // 自定义维度map信息
        String custom = this.getPageCache().get("custom");
        if (StringUtils.isNotEmpty(custom)) {
            Map<Integer, String> customMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(custom);
            Set<Integer> integers = customMap.keySet();
            for (Integer index : integers) {
                this.getView().setVisible(isVisible,
                        new String[]{"customdimmap" + index + "1", "customdimmap" + index + "2"
                                , "auxcustomdimmap" + index + "1", "execustomdimmap" + index + "1"});
            }
        }
    }

    private void exportData() {

        // Exports only the selected grid rows into an in-memory workbook and sends it as a
        // download; without a selection it just shows a tip.
        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        List<DynamicObject> entityList;
        if (selectRows.length == 0) {
            // 请选择要导出的数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "AnalyzeWayPlugin_15", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            entityList = new LinkedList<>();
            for (int selectRow : selectRows) {

                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
                entityList.add(entryRowEntity);
            }
        }
        XSSFWorkbook excelBook = new XSSFWorkbook();

        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
        // 科目 组织 期间
        ArrayList<String> header1 = Lists.newArrayList(ResManager.loadKDString("科目", "AnalyzeWayPlugin_16", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("组织", "AnalyzeWayPlugin_17", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("期间范围", "AnalyzeWayPlugin_18", "epm-eb-formplugin", new Object[0]));

        // headerz holds the field keys for the budget view and headery those for the bill view,
        // both starting with the same three dimension fields and the custom dimensions; handleData
        // appends the measure fields to the one matching header.
        ArrayList<String> headerz = Lists.newArrayList("account", "entity", "period");

        ArrayList<String> headery = Lists.newArrayList("account", "entity", "period");

        // 自定义维度信息
        if (customdimMap.size() > 0) {
            for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                header1.add(stringMapEntry.getValue().getValueByPropName("name"));
                headerz.add(stringMapEntry.getKey());
                headery.add(stringMapEntry.getKey());
            }
        }
        handleData(entityList, excelBook, customdimMap, header1, headerz, headery);
        // The budget and bill views go through constructionExcel; the mapping view sheet was
        // already built inside handleData.
        if (("1").equals(this.getPageCache().get("header")) || ("2").equals(this.getPageCache().get("header"))) {
            constructionExcel(excelBook, header1, headerz, headery, entityList);
        }

        // 导出文件
        exportEntity(excelBook);
    }

    /**
     * 导出数据
     */
    private void handleData(List<DynamicObject> entityList, XSSFWorkbook excelBook, Map<String, DynamicInfoCollection.InfoObject> customdimMap, ArrayList<String> header1, ArrayList<String> headerz, ArrayList<String> headery) {
        // Header "1" adds budget figures to header1/headerz, header "2" adds bill fields to
        // header1/headery; any other header builds the mapping view's own column lists and writes
        // that sheet here. In the mapping view, each dimension with mappings adds three columns:
        // business field, auxiliary field and business data.
        if (("1").equals(this.getPageCache().get("header"))) {
            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("预算数", "AnalyzeWayPlugin_19", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("占用数", "AnalyzeWayPlugin_20", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("执行数", "AnalyzeWayPlugin_21", "epm-eb-formplugin", new Object[0]),
                    // 占用执行总数
                    ResManager.loadKDString("占用执行总数", "AnalyzeWayPlugin_22", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("预算余额", "AnalyzeWayPlugin_23", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("预实比", "AnalyzeWayPlugin_24", "epm-eb-formplugin", new Object[0]));
            ArrayList<String> headers = Lists.newArrayList("budget", "occupy", "execute", "budgetcount", "balance", "decimalfield");
            header1.addAll(header);
            headerz.addAll(headers);
        } else if (("2").equals(this.getPageCache().get("header"))) {
            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("单据类型", "AnalyzeWayPlugin_25", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("单据编号", "AnalyzeWayPlugin_26", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("扣减日期", "AnalyzeWayPlugin_27", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("占用数", "AnalyzeWayPlugin_20", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("执行数", "AnalyzeWayPlugin_21", "epm-eb-formplugin", new Object[0]));
            ArrayList<String> headers = Lists.newArrayList("entitytpye", "entitynumber", "deletedate", "occupy", "execute");
            header1.addAll(header);
            headery.addAll(headers);
        } else {
            LinkedList<String> custHeader = new LinkedList<>();
            LinkedList<String> idenHeader = new LinkedList<>();
            ArrayList<String> headerName = Lists.newArrayList(ResManager.loadKDString("业务字段", "AnalyzeWayPlugin_28", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("辅助业务字段", "AnalyzeWayPlugin_29", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("业务基础资料", "AnalyzeWayPlugin_30", "epm-eb-formplugin", new Object[0]));

            custHeader.add(ResManager.loadKDString("科目", "AnalyzeWayPlugin_16", "epm-eb-formplugin", new Object[0]));
            idenHeader.add("account");
            if (StringUtils.isNotEmpty(this.getPageCache().get("accountfield"))) {
                custHeader.addAll(headerName);
                idenHeader.add("accountmap1");
                idenHeader.add("auxaccountmap11");
                idenHeader.add("accountmap2");
            }

            custHeader.add(ResManager.loadKDString("组织", "AnalyzeWayPlugin_17", "epm-eb-formplugin", new Object[0]));
            idenHeader.add("entity");
            if (StringUtils.isNotEmpty(this.getPageCache().get("entryfield"))) {
                custHeader.addAll(headerName);
                idenHeader.add("entitymap1");
                idenHeader.add("auxentitymap11");
                idenHeader.add("entitymap2");
            }

            custHeader.add(ResManager.loadKDString("期间范围", "AnalyzeWayPlugin_18", "epm-eb-formplugin", new Object[0]));
            idenHeader.add("period");

            // 自定义维度信息
            String custom = this.getPageCache().get("custom");
            Map<Integer, String> customMap = new HashMap<>(16);
            if (StringUtils.isNotEmpty(custom)) {
                customMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(custom);
            }
            if (customdimMap.size() > 0) {
                for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                    custHeader.add(stringMapEntry.getValue().getValueByPropName("name"));
                    idenHeader.add(stringMapEntry.getKey());
                    // For each index 1 to 6 that has a "userdefinedNfield" flag, the mapping
                    // columns are added to the dimension whose control key contains that digit,
                    // with column keys from the "custom" map.
                    for (int i = 1; i <= 6; i++) {
                        if (StringUtils.isNotEmpty(this.getPageCache().get("userdefined" + i + "field"))) {
                            if (stringMapEntry.getKey().contains(String.valueOf(i))) {
                                custHeader.addAll(headerName);
                                idenHeader.add(customMap.get(i) + "1");
                                idenHeader.add("auxcustomdimmap" + i + "1");
                                idenHeader.add(customMap.get(i) + "2");
                            }
                        }
                    }
                }
            }
            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("单据类型", "AnalyzeWayPlugin_25", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("单据编号", "AnalyzeWayPlugin_26", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("扣减日期", "AnalyzeWayPlugin_27", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("占用数", "AnalyzeWayPlugin_20", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("执行数", "AnalyzeWayPlugin_21", "epm-eb-formplugin", new Object[0]));
            ArrayList<String> headers = Lists.newArrayList("entitytpye", "entitynumber", "deletedate", "occupy", "execute");
            custHeader.addAll(header);
            idenHeader.addAll(headers);
            construcutsExcel(excelBook, custHeader, idenHeader, entityList);
        }
    }

    private void exportEntity(XSSFWorkbook excelBook) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // Writes the workbook to memory, stores the bytes in the temporary file cache under a
            // localized file name and tells the client to download the returned URL; write and
            // flush failures are logged, and both streams are closed in finally.
            outStream = new ByteArrayOutputStream();
            try {
                excelBook.write(outStream);
            } catch (IOException e) {
                log.error(e);
            }
            try {
                outStream.flush();
            } catch (IOException e) {
                log.error(e);
            }
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("关联分析.xlsx", "AnalyzeWayPlugin_31", "epm-eb-formplugin", new Object[0]), inStream, 10000);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * excel表格组装
     *
     * @param excelBook
     */
    private void construcutsExcel(XSSFWorkbook excelBook, LinkedList<String> header1, LinkedList<String> headerz, List<DynamicObject> entityList) {
        // Writes row 0 as grey headers with column width 3584, which is 14 characters in POI's
        // 1/256-character units, then one row per entity; data cells are only written in the
        // mapping view ("3").
        String billName = ResManager.loadKDString("关联单据", "AnalyzeWayPlugin_32", "epm-eb-formplugin", new Object[0]);
        XSSFSheet billSheet = excelBook.createSheet(billName);
        XSSFRow row;
        CellStyle cellStyle = excelBook.createCellStyle();
        int index = 0;
        int count = 0;
        for (int ll = 0; ll < entityList.size() + 1; ll++) {
            row = billSheet.createRow(ll);
            for (int i1 = 0; i1 < header1.size(); i1++) {
                XSSFCell cell = null;
                cell = row.createCell(i1);
                if (index == 0) {
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
                    billSheet.setColumnWidth(count, 3584);
                    cell.setCellStyle(cellStyle);
                    count++;
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(header1.get(i1));
                } else if (("3").equals(this.getPageCache().get("header"))) {
                    cell.setCellType(CellType.STRING);
                    String strDate = entityList.get(ll - 1).getString(headerz.get(i1));
                    // Empty values leave the cell blank so later columns are still written.
                    if (StringUtils.isEmpty(strDate)) {
                        continue;
                    }
                    if ("deletedate".equals(headerz.get(i1))) {
                        Date format1 = new Date();
                        try {
                            // A date that fails to parse is logged and the current date is written
                            // instead.
                            format1 = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
                        } catch (ParseException e) {
                            log.error(e);
                        }
                        String format = new SimpleDateFormat("yyyy-MM-dd").format(format1);
                        cell.setCellValue(format);
                    } else if ("occupy".equals(headerz.get(i1)) || "execute".equals(headerz.get(i1))) {
                        // Amounts are written as text with 4 decimals, rounding mode 4 being
                        // half-up, e.g. 12.34567 becomes "12.3457".
                        BigDecimal bigDecimal = new BigDecimal(strDate).setScale(4, 4);
                        cell.setCellValue(bigDecimal.toString());
                    } else {
                        cell.setCellValue(entityList.get(ll - 1).getString(headerz.get(i1)));
                    }
                }
            }
            index = index + 1;
        }
    }

    /**
     * Same sheet layout as construcutsExcel, but for the budget view it writes headerz fields with
     * all amount columns at 4 decimals, and for the bill view it writes headery fields.
     */
    private void constructionExcel(XSSFWorkbook excelBook, ArrayList<String> header1, ArrayList<String> headerz, ArrayList<String> headery, List<DynamicObject> entityList) {
        String billName = ResManager.loadKDString("关联单据", "AnalyzeWayPlugin_32", "epm-eb-formplugin", new Object[0]);
        XSSFSheet billSheet = excelBook.createSheet(billName);
        XSSFRow row;
        CellStyle cellStyle = excelBook.createCellStyle();
        int i = 0;
        int y = 0;
        for (int ll = 0; ll < entityList.size() + 1; ll++) {
            row = billSheet.createRow(ll);
            for (int i1 = 0; i1 < header1.size(); i1++) {
                XSSFCell cell = null;
                cell = row.createCell(i1);
                if (i == 0) {
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
                    billSheet.setColumnWidth(y, 3584);
                    cell.setCellStyle(cellStyle);
                    y++;
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(header1.get(i1));
                } else {
                    if (("1").equals(this.getPageCache().get("header"))) {
                        cell.setCellType(CellType.STRING);
                        String str = entityList.get(ll - 1).getString(headerz.get(i1));
                        if ("occupy".equals(headerz.get(i1)) || "execute".equals(headerz.get(i1))) {
                            // new BigDecimal fails on an empty string, so every amount column in
                            // the budget view is expected to hold a value for each exported row.
                            BigDecimal bigDecimal = new BigDecimal(str).setScale(4, 4);
                            cell.setCellValue(bigDecimal.toString());
                        } else if ("budget".equals(headerz.get(i1)) || "balance".equals(headerz.get(i1)) || "budgetcount".equals(headerz.get(i1))) {
                            BigDecimal bigDecimal = new BigDecimal(str).setScale(4, 4);
                            cell.setCellValue(bigDecimal.toString());
                        } else {
                            cell.setCellValue(entityList.get(ll - 1).getString(headerz.get(i1)));
                        }
                    }
                    if (("2").equals(this.getPageCache().get("header"))) {
                        cell.setCellType(CellType.STRING);
                        String strDate = entityList.get(ll - 1).getString(headery.get(i1));
                        if (StringUtils.isEmpty(strDate)) {
                            continue;
                        }
                        if ("deletedate".equals(headery.get(i1))) {
                            Date format1 = new Date();
                            try {
                                format1 = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
                            } catch (ParseException e) {
                                log.error(e);
                            }
                            String format = new SimpleDateFormat("yyyy-MM-dd").format(format1);
                            cell.setCellValue(format);
                        } else if ("occupy".equals(headery.get(i1)) || "execute".equals(headery.get(i1))) {
                            BigDecimal bigDecimal = new BigDecimal(strDate).setScale(4, 4);
                            cell.setCellValue(bigDecimal.toString());
                        } else {
                            cell.setCellValue(entityList.get(ll - 1).getString(headery.get(i1)));
                        }
                    }
                }
            }
            i = i + 1;
        }

    }

    /**
     * 刷新单据体
     */
    private void refreshEntryentity() {
        // Repeats the query behind the current view: the bill views reload control records, and
        // the mapping view also re-applies mapping column visibility; the budget view re-queries
        // from balanceCache and returns quietly when none is cached.
        String header = this.getPageCache().get("header");
        if (StringUtils.isNotEmpty(header) && ("2").equals(header)) { //单据分析
            refreshEntryentityBill();
        } else if (StringUtils.isNotEmpty(header) && ("3").equals(header)) {
            refreshEntryentityBill();
            this.bariteBariteMap();
            this.getView().updateView(ENTRYENTITY);
        } else { //预算分析
            String balanceCache = this.getPageCache().get("balanceCache");
            if (StringUtils.isEmpty(balanceCache)) {
                return;
            }
            Map<String, Object> balanceCacheMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(balanceCache);
            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            Collection<IBudgetBalance> iBudgetBalances = getSelectBalance(toLong(balanceCacheMap.get("modelId")), bgControlCaller, (List<Map<String, String>>) balanceCacheMap.get("dimlist"),
                    (Collection) balanceCacheMap.get("type"));
            // The refresh repeats the type filter and amount filter with the cached inputs; it
            // does not repeat month expansion because the cached dimlist already holds the
            // expanded combinations.
            Collection<IBudgetBalance> moniBudgetBalances = getiBudgetBalances((Collection<String>) balanceCacheMap.get("type"), iBudgetBalances);
            if (moniBudgetBalances.size() > 0) {
                // 六 对数据按照科目排序后显示 balances 的集合
                getiBudgetBalances(iBudgetBalances);
                //七 金额换算单位
                String priceStr = "1";
                BigDecimal price = new BigDecimal(priceStr);
                //八 按查询条件对数据进行筛选
                Collection<IBudgetBalance> filterIBudgetBalance = getiFilterBalances(String.valueOf(balanceCacheMap.get("fieldName")), moniBudgetBalances);
                //九 查询时间符合的数据
                if (filterIBudgetBalance.size() > 0) {
                    // 根据业务时间排序后展示
                    isTimeSort(filterIBudgetBalance);
                    // 十 从filterIBudgetBalance 中获取所有的数据构造单据体
                    buildEntryentity((Map<String, DynamicInfoCollection.InfoObject>) balanceCacheMap.get("customdimMap"), price, filterIBudgetBalance);
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前维度无有效数据。", "AnalyzeWayPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    private void refreshEntryentityBill() {
        // Reloads the control records with the filter cached by structureAnalyze, ordered by
        // createtime, and rebuilds the bill grid; mappings are only fetched when header is "3".
        String bgControl = this.getPageCache().get("bgControl");
        if (StringUtils.isNotEmpty(bgControl)) {
            Map<String, Object> bgControlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(bgControl);
            Map<Object, DynamicObject> docs = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrecord",
                    selectField(),
                    new QFilter[]{(QFilter) bgControlMap.get("bgControl")},
                    "createtime");
            createNetherEntity(docs, String.valueOf(bgControlMap.get("fieldName")), this.loadMapping(docs));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Breadcrumb labels are Container controls created in onGetControl with keys "labelapN",
        // so their clicks arrive here.
        String key = ((Control) evt.getSource()).getKey();
        if ("bnt_conform".equals(key)) {
            openRelevanceView();
        }
        if ("bnt_cancel".equals(key)) {
            this.getView().close();
        }
        //这个就是用于分层分析时维度的点击事件
        if (key.contains("labelap")) {
            personMessage(key);
        }
    }

    /**
     * 分层分析时默认列表显示
     *
     * @param key
     */
    private void personMessage(String key) {
        // Handles a breadcrumb click. If the clicked label is not the last one, the grid is
        // rebuilt from the rows stored for that label in pathEntityMap, the breadcrumb is cut
        // after it, the bill-analysis caches are cleared and header returns to "1". Clicking the
        // last label just refreshes the current view.
        String labelLists = this.getPageCache().get("labelList");
        String pathMaps = this.getPageCache().get("pathMap");
        if (StringUtils.isNotEmpty(labelLists) && StringUtils.isNotEmpty(pathMaps)) {
            LinkedList<String> newLabelList = new LinkedList<>();
            LinkedList<String> labelList = (LinkedList<String>) SerializationUtils.deSerializeFromBase64(labelLists);
            LinkedMap<String, String> pathMap = (LinkedMap<String, String>) SerializationUtils.deSerializeFromBase64(pathMaps);
            // 判断是否是最后维度
            if (!((String) ((LinkedMap<?, ?>) pathMap).get(pathMap.get(labelList.size() - 1))).equals(pathMap.get(key))) {
                List<String> visibles = new ArrayList<>(16);
                List<Control> controls = ((EntryGrid) this.getControl(ENTRYENTITY)).getControls();
                controls.forEach(e -> {
                    if (e.getKey().contains("map")) {
                        visibles.add(e.getKey());
                    }
                });
                visibles.addAll(Lists.newArrayList("entitytpye", "entitynumber", "entitydate", "deletedate", "btn_baritemap"));
                visibles.addAll(Lists.newArrayList("entryfieldgroupap", "entryfieldgroupap6", "execustomdimmap11",
                        "execustomdimmap21", "execustomdimmap31", "execustomdimmap41", "execustomdimmap51", "execustomdimmap61"));
                this.getView().setVisible(true, new String[]{"account", "entity", "period", "budget", "occupy", "execute",
                        "budgetcount", "balance", "decimalfield"});
                this.getView().setVisible(false, visibles.toArray(new String[0]));
                EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
                control.setColumnProperty("account", "ln", true);
                control.setColumnProperty("entity", "ln", true);
                control.setColumnProperty("period", "ln", true);
                control.setColumnProperty("occupy", "ln", true);
                control.setColumnProperty("execute", "ln", true);
                control.setColumnProperty("budgetcount", "ln", true);

                if (pathMap.size() > 1) {
                    if (pathMap.get(key) != null) {
                        // Copies labels up to and including the first whose text equals the
                        // clicked one, so the breadcrumb is truncated at the click.
                        for (int i = 0; i < labelList.size(); i++) {
                            if (((String) ((LinkedMap<?, ?>) pathMap).get(pathMap.get(i))).equals(pathMap.get(key))) {
                                newLabelList.add(labelList.get(i));
                                break;
                            } else {
                                newLabelList.add(labelList.get(i));
                            }
                        }
                    }
                    this.getPageCache().put("bgControl", null);
                    this.getPageCache().put("balanceCache", null);
                    // Restores fieldName from the form parameter because a bill drill-down
                    // overwrites it with the clicked column.
                    this.getPageCache().put("fieldName", (String) this.getCustomFormParam("fieldName"));
                    buildStateLaberl(newLabelList);
                    Map<String, Map<Integer, IBudgetBalance>> pathEntityMap = (Map<String, Map<Integer, IBudgetBalance>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pathEntityMap"));
                    // Rows are looked up by label text, so two levels with the same text share one
                    // stored result.
                    Map<Integer, IBudgetBalance> objects = pathEntityMap.get(pathMap.get(key));
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, objects.size());
                    int ll = 0;
                    BigDecimal price = new BigDecimal("1");
                    for (Map.Entry<Integer, IBudgetBalance> balanceEntry : objects.entrySet()) {
                        IBudgetBalance balance = balanceEntry.getValue();
                        DynamicObject entryen = this.getModel().getEntryRowEntity(ENTRYENTITY, ll);
                        if (balance.getAccount(true) != null) {
                            entryen.set("account", balance.getAccount(true).getName());
                        }
                        if (balance.getBudget() != null) {
                            entryen.set("budget", balance.getBudget().divide(price));
                        }
                        if (balance.getOccupation() != null) {
                            entryen.set("occupy", balance.getOccupation().divide(price));
                        }
                        if (balance.getExecute() != null) {
                            entryen.set("execute", balance.getExecute().divide(price));
                        }
                        // 占用和执行总数
                        if (balance.getOccupation() != null && balance.getExecute() != null) {
                            entryen.set("budgetcount", balance.getOccupation().divide(price).add(balance.getExecute().divide(price)));
                        }
                        if (balance.getOccupation() != null && balance.getExecute() == null) {
                            entryen.set("budgetcount", balance.getOccupation().divide(price));
                        }
                        if (balance.getOccupation() == null && balance.getExecute() != null) {
                            entryen.set("budgetcount", balance.getExecute().divide(price));
                        }
                        if (balance.getBalance() != null) {
                            entryen.set("balance", balance.getBalance().divide(price));
                        }
                        if (balance.getExecute() != null && balance.getBudget() != null) {
                            String format = "";
                            int k = balance.getBudget().compareTo(BigDecimal.ZERO);
                            // 预算数为0
                            if (k == 0) {
                                format = balance.getExecute().multiply(BgConstant.HUNDRED).toPlainString();
                            } else {
                                format = balance.getExecute().multiply(BgConstant.HUNDRED).divide(balance.getBudget(), 2, 4).toPlainString();
                            }
                            entryen.set("decimalfield", format + "%");
                        }
                        if (balance.getOrgUnit(true) != null) {
                            entryen.set("entity", balance.getOrgUnit(true).getName());
                        }
                        if (balance.getPeriod(true) != null) {
                            String periodName = getPeriodName(balance);
                            entryen.set("period", periodName);
                        }
                        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
                        this.getView().setVisible(false, new String[]{"execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5", "execustomdim6"});
                        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
                        if (customdimMap != null) {
                            for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                                // Column headers are set through the controlkey stored in the
                                // dimension info, and the dimension column is made a link so
                                // drilling stays possible.
                                grid.setColumnProperty((String) stringMapEntry.getValue().getValueByPropName("controlkey"), "header", new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));
                                grid.setColumnProperty(stringMapEntry.getValue().getValueByPropName("controlkey") + "2", "header", new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));
                                this.getView().setVisible(true, new String[]{stringMapEntry.getKey()});
                                // 设置列可链接
                                control.setColumnProperty(stringMapEntry.getKey(), "ln", true);
                                if (balance.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")) != null) {
                                    entryen.set(stringMapEntry.getKey(), balance.getMember(true, (String) stringMapEntry.getValue().getValueByPropName("number")).getName());
                                }

                            }
                        }
                        ll++;
                    }
                    this.getView().updateView(ENTRYENTITY);
                }
                this.getPageCache().put("header", "1");
            } else {
                // 当前点击维度是最后信息
                refreshEntryentity();
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs arg0) {
        super.onGetControl(arg0);
        // Supplies a clickable Container for every breadcrumb key, since the labels are created at
        // run time through updateControlMetadata and have no plugin control otherwise.
        String key = arg0.getKey();
        if (key.contains("labelap")) {
            Container flex = new Container();
            flex.setKey(key);
            flex.addClickListener(this);
            arg0.setControl(flex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The two analysis mode fields behave as a radio pair: checking one unchecks the other,
        // and unchecking the only checked one re-checks it. The chosen key is cached as "analyze"
        // for openRelevanceView and verifyConform.
        String key = e.getProperty().getName();
        switch (key) {
            case "account":
            case "entity":
            case "execustomdim1":
            case "execustomdim2":
            case "execustomdim3":
            case "execustomdim4":
            case "execustomdim5":
            case "execustomdim6":
                setCheckBoxField(key);
                break;
            case "exehierarchy": {
                boolean exehierarchy = (boolean) this.getModel().getValue(key);
                if (exehierarchy) {
                    this.getModel().setValue(key, true);
                    this.getPageCache().put("analyze", key);
                    this.getModel().setValue("exedetail", false);
                } else {
                    boolean exedetail = (boolean) this.getModel().getValue("exedetail");
                    if (!exedetail) {
                        this.getModel().setValue(key, true);
                        this.getPageCache().put("analyze", key);
                    }
                }
                break;
            }
            case "exedetail": {
                boolean exedetail = (boolean) this.getModel().getValue(key);
                if (exedetail) {
                    this.getModel().setValue(key, true);
                    this.getPageCache().put("analyze", key);
                    this.getModel().setValue("exehierarchy", false);
                } else {
                    boolean exehierarchy1 = (boolean) this.getModel().getValue("exehierarchy");
                    if (!exehierarchy1) {
                        this.getModel().setValue(key, true);
                        this.getPageCache().put("analyze", key);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // beforeClick runs ahead of click for the same button, so verifyConform is evaluated
        // before openRelevanceView.
        String key = ((Control) evt.getSource()).getKey();
        if ("bnt_conform".equals(key)) {
            verifyConform();
        }
    }

    /**
     * 判断是否选择的维度是明细还是分层
     */
    private void verifyConform() {
        // In hierarchy mode, resolves the selected account or entity member and raises an error if
        // it is a leaf, since a leaf has no level to show. The check is only reached when a member
        // was resolved into dimension; otherwise the method returns.
        IPageCache pageCache = this.getPageCache();
        IFormView view = this.getView();
        Long modelId = this.getFormModelId();
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
        // 主维度 ID
        Map<String, DynamicObject> dimenMap = getStringDynamicObjectMap(view);
        String dimen = pageCache.get("dimen");
        String analyze = pageCache.get("analyze");
        if ("exehierarchy".equals(analyze)) {
            // 按层级分析
            DynamicObject dimenId = new DynamicObject();
            DynamicObject dimension = null;
            String entityName = null;
            if ("account".equals(dimen)) {
                entityName = "epm_accountmembertree";

                dimenId = dimenMap.get(dimen);
                dimension = getDimenId(modelId, dimenId.getLong("fbasedataid_id"), entityName);
            } else if ("entity".equals(dimen)) {
                entityName = "epm_entitymembertree";

                dimenId = dimenMap.get(dimen);
                dimension = getDimenId(modelId, dimenId.getLong("id"), entityName);
            } else {
                DynamicInfoCollection.InfoObject custom = customdimMap.get(dimen);
                entityName = "epm_userdefinedmembertree";
                dimenId = getDimenIdByNumber(modelId, (String) custom.getValueByPropName("number"), entityName);
            }
            if (dimension == null) {
                return;
            }
            boolean isleaf = (boolean) dimension.get("isleaf");
            if (isleaf) {
                throw new KDBizException(ResManager.loadKDString("维度是明细节点，无法按层级分析。", "AnalyzeWayPlugin_33", "epm-eb-formplugin", new Object[0]));
            }
        }
    }


    /**
     * 维度信息
     *
     * @param view
     * @return
     */
    private Map<String, DynamicObject> getStringDynamicObjectMap(IFormView view) {
        // Reads the dimension members passed by the caller form, keyed by dimension field name; an
        // absent parameter gives an empty map.
        String dimens = (String) view.getFormShowParameter().getCustomParam("dimenMap");
        Map<String, DynamicObject> dimenMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(dimens)) {
            dimenMap = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(dimens);
        }
        return dimenMap;
    }

    private void openRelevanceView() {
        // Returns the chosen dimension, analysis mode and custom dimension map to the parent form
        // with dc "2", then closes this form.
        Map<String, String> dimen = new HashMap<>(16);
        dimen.put("dimen", this.getPageCache().get("dimen"));
        dimen.put("analyze", this.getPageCache().get("analyze"));
        dimen.put("customdimMap", this.getPageCache().get("customdimMap"));
        dimen.put("entry", (String) this.getView().getFormShowParameter().getCustomParam("entry"));
        dimen.put("dc", "2");
        this.getView().returnDataToParent(dimen);
        this.getView().close();
    }

    private void setCheckBoxField(String key) {
        // Single-choice behaviour over the keys group: checking one box unchecks the other eight
        // and caches it as "dimen". Unchecking counts unchecked others; when all eight are
        // unchecked the box is checked again, so one dimension always stays selected.
        boolean taskall = (boolean) this.getModel().getValue(key);
        if (taskall) {
            // 选中当前维度，取消其他维度
            this.getModel().setValue(key, true);
            this.getPageCache().put("dimen", key);
            for (String counter : keys) {
                if (!key.equals(counter)) {
                    this.getModel().setValue(counter, false);
                }
            }
        } else {//false则判断是否选中
            int ll = 0;
            for (String counter : keys) {
                if (!key.equals(counter)) {
                    boolean counter1 = (boolean) this.getModel().getValue(counter);
                    if (!counter1) {
                        ll++;
                    }
                    if (ll == 8) {
                        this.getModel().setValue(key, true);
                    }
                }
            }
        }
    }

    /**
     * 自定义维度,先显示出自定义维度做出相应的处理
     */
    public void buildCustomDimInfo() {
        // Hides all six custom dimension checkboxes, then shows and captions one per custom
        // dimension of the model using its control key. Defaults for dimension (account) and mode
        // (hierarchy) are cached so confirm works without any click.
        IFormView formView = this.getView();
        formView.setVisible(false, new String[]{"execustomdim1", "execustomdim2", "execustomdim3",
                "execustomdim4", "execustomdim5", "execustomdim6"});
        DynamicInfoCollection customdimInfo = this.getCustomDimsInfoCache();
        Map<String, DynamicInfoCollection.InfoObject> customdimMaps = new HashMap<>(customdimInfo.getValues().size());
        if (!customdimInfo.isEmpty()) {
            String controlkey = null;
            String name = null;
            for (DynamicInfoCollection.InfoObject info : customdimInfo.getValues()) {
                controlkey = (String) info.getValueByPropName("controlkey");//控件名字定
                FieldEdit checkBoxField = (FieldEdit) this.getControl(controlkey);
                name = (String) info.getValueByPropName("name");
                checkBoxField.setCaption(new LocaleString(name));
                customdimMaps.put(controlkey, info);
                formView.setVisible(true, new String[]{controlkey});
            }
        }
        this.getPageCache().put("dimen", "account");
        this.getPageCache().put("analyze", "exehierarchy");
        this.getPageCache().put("customdimMap", SerializationUtils.serializeToBase64(customdimMaps));
        this.getPageCache().put(CUSTOMDIMSINFOCACHE, SerializationUtils.serializeToBase64(customdimInfo));
    }


    private long getFormModelId() {
        // Model id from the form's modelId parameter; a missing or non-numeric value yields 0.
        return toLong((String) this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    private static Long toLong(String id) {
        // Empty or non-numeric text gives 0 rather than an exception.
        if (StringUtils.isEmpty(id))
            return 0L;
        if (StringUtils.isNumeric(id))
            return Long.valueOf(id);
        return 0L;
    }

    public static <T> Long toLong(T t) {
        // Long values pass through, null gives 0, anything else goes through its string form.
        if (t instanceof Long)
            return (Long) t;
        if (t == null)
            return 0L;
        return toLong(t.toString());
    }

    public static <T> List<Long> toLongs(List<T> ids) {
        // A null or empty input gives Collections.emptyList(), which cannot be modified.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    /**
     * 获取所有自定义维度信息 number,name,key,control
     *
     * @return
     */
    public DynamicInfoCollection getCustomDimsInfoCache() {
        //获取自定义维度信息
        Long mdoelId = getFormModelId();
        // Looks in three places in order: the instance memo, the page cache, then the database. On
        // a database load, custom dimensions are numbered execustomdim1, execustomdim2, ... in
        // dseq order, which ties each dimension to a grid and checkbox control key.
        if (customdimInfo != null) {
            return customdimInfo;
        }
        String customDimStr = this.getPageCache().get(CUSTOMDIMSINFOCACHE);
        if (customDimStr != null) {
            customdimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        } else {
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                    "number,name,id,shortnumber", new QFBuilder().add("model", "=", mdoelId).add("issysdimension", "=", false).toArray(), "dseq");
            customdimInfo = new DynamicInfoCollection("customDimInfo--controlkey,number,shortnumber,name,id,defMemberId",
                    new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
            int seq = 1;
            for (DynamicObject customDim : dims) {
                String name = customDim.getString("name");
                String number = customDim.getString("number");
                String id = customDim.getString("id");
                String shortNum = customDim.getString("shortnumber");
                // seq++ hands out control keys by position, so the first custom dimension in dseq
                // order always gets "execustomdim1".
                customdimInfo.addInfo(new Object[]{"execustomdim" + (seq++), number, shortNum, name, id, null, null});
            }
            //缓存获取缺省成员信息
            if (!customdimInfo.isEmpty()) {
                // Default members are those of the custom dimensions whose membersource is "1" and
                // whose number ends in "None"; each one's id and number are written into its
                // dimension's info entry.
                QFBuilder qb = new QFBuilder("dimension", "in", toLongs(customdimInfo.getAllValOfOneProp("id")));
                //缺省成员
                qb.add("membersource", "=", "1");
                qb.add("number", "like", "%None");
                DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray());
                DynamicInfoCollection.InfoObject infoOb = null;
                for (DynamicObject member : defMembers) {
                    String memberId = member.getString("id");
                    String dimensionId = member.getString("dimension");
                    infoOb = customdimInfo.getInfoByOneProp("id", dimensionId);
                    infoOb.setValueByPropName("defMemberId", memberId);
                    infoOb.setValueByPropName("defMemberNum", member.getString("number"));
                }
            }
        }
        return customdimInfo;
    }

    private boolean isPandectView() {
        // Only dc "1" counts as the selection view; any other value, including none, returns true.
        if ("1".equals(this.getView().getFormShowParameter().getCustomParam("dc"))) {
            return false;
        }
        return true;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Links in the bill-number column open the bill; every other link drills into the
        // analysis.
        String fieldName = evt.getFieldName();
        if ("entitynumber".equals(fieldName)) {
            openBill(evt);
        } else {
            openLeaf(evt);
        }
    }

    @SuppressWarnings("unchecked")
    private void openLeaf(HyperLinkClickEvent evt) {
        // Drill-down from a grid link. The clicked row's balance is found via the last breadcrumb
        // label in pathEntityMap. Account, entity and custom dimension members are looked up; a
        // non-leaf member or a period with a sub-period list is queried one level down and
        // appended to the breadcrumb. Otherwise the bill records behind the balance are shown and
        // header becomes "2".
        String pathEntity = this.getPageCache().get("pathEntityMap");
        if (StringUtils.isEmpty(pathEntity)) {
            return;
        }
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        // 根据维度点击来的行数和对应的列从，从查询出来的结果中获取对应的信息作为下一层的查询依据
        Map<String, Map<Integer, IBudgetBalance>> iBudget = (Map<String, Map<Integer, IBudgetBalance>>) SerializationUtils.deSerializeFromBase64(pathEntity);
        //从点击的维度获取全部的维度
        LinkedList<String> labelList = (LinkedList<String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("labelList"));
        // 获取最后一级维度的名字
        String fieName = labelList.get(labelList.size() - 1);
        // No rows stored for the last label means there is nothing to drill from, so the click is
        // ignored.
        Map<Integer, IBudgetBalance> integerIBudgetBalanceMap = iBudget.get(fieName);
        if (integerIBudgetBalanceMap == null) {
            return;
        }
        IBudgetBalance balance = integerIBudgetBalanceMap.get(rowIndex);
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
        String entityName = entity.getString(fieldName);
        Long dimensionId = getDimensionID(fieldName, balance);
        Long modelId = getFormModelId();
        this.getPageCache().put("resField", fieldName);
        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        String entityMember = null;
        DynamicObject dimen = null;
        List<String> periodList = null;
        int ll = 0;
        // Custom dimensions are handled before the switch because their field names vary; the
        // switch does not match them, so ll stays at 1.
        if (fieldName.contains("execustomdim")) {
            entityMember = "epm_userdefinedmembertree";
            dimen = getDimenId(modelId, dimensionId, entityMember);
            ll++;
        }
        //这里的数据也需要验证是分层还是到明细
        switch (fieldName) {
            case "account":
                entityMember = "epm_accountmembertree";
                dimen = getDimenId(modelId, dimensionId, entityMember);
                ll++;
                break;
            case "entity":
                entityMember = "epm_entitymembertree";
                dimen = getDimenId(modelId, dimensionId, entityMember);
                ll++;
                break;
            case "period": {
                String period = this.getPageCache().get("period");
                for (String periodNumber : periodLists) {
                    // For a period click, the sub-period list comes from the clicked cell text (a
                    // quarter or half-year label) and the cached period number.
                    if (period.contains(periodNumber)) {
                        periodList = setPeriodList(entityName, periodList, period);
                    }
                }
                ll++;
                break;
            }
            default:
                break;
        }
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
        Map<Integer, IBudgetBalance> balanceMap = null;
        // Drilling is tried when a member was found or when the period column was clicked; a
        // measure column or an unresolved member falls through to bill analysis.
        if (ll > 0 && dimen != null || "period".equals(fieldName)) {//有下级
            boolean isleaf = true;
            if (dimen != null) {
                isleaf = (boolean) dimen.get("isleaf");
            } else if (periodList != null) {
                // A period with a computed list counts as having children; without a list it stays
                // a leaf and only the tip is shown.
                isleaf = false;
            }
            if (isleaf) {
                this.getView().showTipNotification(ResManager.loadKDString("维度暂无下级，无法下钻分析。", "AnalyzeWayPlugin_34", "epm-eb-formplugin", new Object[0]));
            } else { //存在下级
                if (periodList != null) {
                    this.getPageCache().put("periodList", SerializationUtils.serializeToBase64(periodList));
                }
                balanceMap = setIBudget(fieldName, modelId, customdimMap, balance, periodList);
                labelList.add(entityName);
                buildStateLaberl(labelList);
                // The new rows are stored under the label text just appended, which becomes the
                // lookup key for the next click.
                setPathEntityMap(labelList.get(labelList.size() - 1), balanceMap);
            }
        } else {
            this.getPageCache().put("header", "2");
            this.getPageCache().put("fieldName", fieldName);
            //点击的时候,需要点击的行数查询出点击的是哪一条数据的信息
            structureAnalyze(balance, fieldName);
            labelList.add(ResManager.loadKDString("关联单据", "AnalyzeWayPlugin_32", "epm-eb-formplugin", new Object[0]));
            buildStateLaberl(labelList);
        }
    }

    private void openBill(HyperLinkClickEvent evt) {
        // Opens the linked bill read-only in a new main tab after a view-permission check;
        // billnumber holds the bill form id and billid the bill's id. Nothing opens when the
        // grandparent view is missing.
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
        String entitytpye = entryRowEntity.getString("billnumber");
        String billid = entryRowEntity.getString("billid");
        // 权限校验
        String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(entitytpye, billid, this.getView());
        // 获取当前已打开页面
        IFormView parentPageView = this.getView().getParentView().getParentView();
        String menuPageID = null;
        if (parentPageView != null) {
            // parentPageId为根页面ID
            menuPageID = parentPageView.getPageId() + ModelUtil.queryApp(this.getView()).getAppnum();
            // 激活已打开的页面
            IFormView childFormView = this.getView().getView(menuPageID);
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
            Map<String, Object> openParameter = new HashMap<>();
            Map<String, Object> customParams = new HashMap<>();
            openParameter.put("formId", entitytpye);
            openParameter.put("pkId", billid);
            customParams.put("checkRightAppId", appId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取某一列对应的ID,自定义维度根据number去获取ID
     *
     * @param fieldName
     * @param balance
     * @return
     */
    private Long getDimensionID(String fieldName, IBudgetBalance balance) {
        // Returns the balance's member id for account, entity or a custom dimension column, which
        // is looked up through its number in the cached dimension info; period and other columns
        // give 0, as does a null balance.
        if (balance == null) {
            return 0L;
        }
        if ("account".equals(fieldName)) {
            return balance.getAccount(true).getId();
        } else if ("entity".equals(fieldName)) {
            return balance.getOrgUnit(true).getId();
        } else if (fieldName.contains("execustomdim")) {
            Matcher matcher = COM.matcher(fieldName);
            String trim = matcher.replaceAll("").trim();
            Integer.parseInt(trim);
            Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
            DynamicInfoCollection.InfoObject stringStringMap = customdimMap.get(fieldName);
            return balance.getMember(true, (String) stringStringMap.getValueByPropName("number")).getId();
        }
        return 0L;
    }

    private List<String> setPeriodList(String entityName, List<String> periodList, String period) {
        // Maps a half-year or quarter label to its sub-periods: first half gives quarters 1 and 2
        // (month-based "M_Q" when the cached period contains "M_HF", else "Q_Q"), second half
        // gives quarters 3 and 4, and each quarter label gives its three months. Other text leaves
        // periodList unchanged.
        if (entityName.contains(ResManager.loadKDString("半年", "AnalyzeWayPlugin_35", "epm-eb-formplugin", new Object[0]))) {
            if (ResManager.loadKDString("上半年", "AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[0]).equals(entityName) && period.contains("M_HF")) {
                periodList = Lists.newArrayList("M_Q1", "M_Q2");
            } else if (ResManager.loadKDString("上半年", "AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[0]).equals(entityName) && period.contains("Q_HF")) {
                periodList = Lists.newArrayList("Q_Q1", "Q_Q2");
            } else if (ResManager.loadKDString("下半年", "AnalyzeWayPlugin_12", "epm-eb-formplugin", new Object[0]).equals(entityName) && period.contains("M_HF")) {
                periodList = Lists.newArrayList("M_Q3", "M_Q4");
            } else {
                periodList = Lists.newArrayList("Q_Q3", "Q_Q4");
            }
        }
        if (entityName.contains(ResManager.loadKDString("季度", "AnalyzeWayPlugin_36", "epm-eb-formplugin", new Object[0]))) {
            if (ResManager.loadKDString("一季度", "AnalyzeWayPlugin_4", "epm-eb-formplugin", new Object[0]).equals(entityName)) {
                periodList = Lists.newArrayList("M_M01", "M_M02", "M_M03");
            }
            if (ResManager.loadKDString("二季度", "AnalyzeWayPlugin_6", "epm-eb-formplugin", new Object[0]).equals(entityName)) {
                periodList = Lists.newArrayList("M_M04", "M_M05", "M_M06");
            }
            if (ResManager.loadKDString("三季度", "AnalyzeWayPlugin_8", "epm-eb-formplugin", new Object[0]).equals(entityName)) {
                periodList = Lists.newArrayList("M_M07", "M_M08", "M_M09");
            }
            if (ResManager.loadKDString("四季度", "AnalyzeWayPlugin_10", "epm-eb-formplugin", new Object[0]).equals(entityName)) {
                periodList = Lists.newArrayList("M_M10", "M_M11", "M_M12");
            }
        }
        return periodList;
    }

    private void structureAnalyze(IBudgetBalance bgBalance, String fieldName) {
        // Builds a filter on eb_bgcontrolrecord that covers the balance's model, currency and
        // year, its custom members, org unit and account including all their descendants, and a
        // period range chosen by the control type. The records found are cached as bgControl for
        // refresh and shown in the bill grid.
        boolean isbudget = true;
        Long aLong = bgBalance.getBizModel().getId();
        QFilter qFilter = new QFilter("model", "=", aLong);
        qFilter.and(new QFilter("currency", "=", bgBalance.getCurrency(isbudget).getId()));
        qFilter.and(new QFilter("year", "=", bgBalance.getYear(isbudget).getId()));

        Collection<kd.epm.eb.common.model.Dimension> dimensions = bgBalance.getBizModel().getUserDefinedDimensions();
        for (kd.epm.eb.common.model.Dimension dimension : dimensions) {
            Member member = bgBalance.getMember(true, dimension.getNumber());
            List<Long> childenId = toLongs(getAllChildenId(dimension.getMemberModel(), getFormModelId(), member.getId(), true));
            // The mapped field name without "dim" gives the record column index, e.g. "dim3"
            // filters on "userdefined3".
            String index = dimension.getFieldMapped().replaceAll("dim", "");
            qFilter.and(new QFilter("userdefined" + index, "in", childenId));
        }

        List<Long> orgunits = getAllChildenId(SysDimensionEnum.Entity.getMemberTreemodel(), getFormModelId(), bgBalance.getOrgUnit(true).getId(), true);
        qFilter.and(new QFilter("orgunit", "in", orgunits));

        List<Long> accounts = getAllChildenId(SysDimensionEnum.Account.getMemberTreemodel(), getFormModelId(), bgBalance.getAccount(true).getId(), true);
        qFilter.and(new QFilter("account", "in", accounts));
        int controltypeindex = bgBalance.getSetting().getSettingType().getIndex();
        long periodid = bgBalance.getPeriod(isbudget).getId();
        //预算管控类型
        if (controltypeindex == BgControlSettingTypeEnum.MONTH.getIndex()) {
            qFilter.and(new QFilter("period", "=", periodid));
        } else if (controltypeindex != BgControlSettingTypeEnum.MONTH_ADDUP.getIndex()
                && controltypeindex != BgControlSettingTypeEnum.QUARTER_ADDUP.getIndex()
                && controltypeindex != BgControlSettingTypeEnum.YEAR.getIndex()) {
            if (controltypeindex == BgControlSettingTypeEnum.QUARTER.getIndex()) {
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "id,number,parent,level", new QFilter("id", "=", periodid).toArray());
                if (period != null) {
                    String number = period.getString("number");
                    QFilter qFilter1 = null;
                    // Month numbers are compared as strings to find the quarter, e.g. "M_M05" is
                    // at least "M_M04" and below "M_M07", so months 04 to 06 are used. Non-month
                    // periods filter on their own number.
                    if (number.startsWith("M_M")) {
                        if (number.compareTo("M_M04") < 0) {
                            qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M01", "M_M02", "M_M03"));
                        } else if (number.compareTo("M_M07") < 0) {
                            qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M04", "M_M05", "M_M06"));
                        } else if (number.compareTo("M_M10") < 0) {
                            qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M07", "M_M08", "M_M09"));
                        } else {
                            qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M10", "M_M11", "M_M12"));
                        }
                    } else {
                        qFilter1 = new QFilter("number", "in", Lists.newArrayList(number));
                    }
                    qFilter1.and("model", "=", bgBalance.getBizModel().getId());
                    List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epm_periodmembertree", qFilter1.toArray(), null, 20);
                    qFilter.and(new QFilter("period", "in", toLongs(objects)));
                }
            } else if (controltypeindex == BgControlSettingTypeEnum.HALFYEAR.getIndex()) {
                String period = this.getPageCache().get("period");
                // 下半年时按当前数据的期间回退到上半年
                if ("Q_HF2".equals(period)
                        || "M_HF2".equals(period)
                        || "HF_HF2".equals(period)) {
                    if ("Q_Q2".equals(bgBalance.getPeriod(isbudget).getNumber())) {
                        period = "Q_HF1";
                    } else if ("M_Q2".equals(bgBalance.getPeriod(isbudget).getNumber())) {
                        period = "M_HF1";
                    } else if ("M_M06".equals(bgBalance.getPeriod(isbudget).getNumber())) {
                        period = "M_HF1";
                    }else if ("HF_HF1".equals(bgBalance.getPeriod(isbudget).getNumber())) {
                        period = "HF_HF1";
                    }
                }
                QFilter qFilter1 = null;
                if ("M_HF1".equals(period)) {
                    qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M01", "M_M02", "M_M03", "M_M04", "M_M05", "M_M06"));
                } else if ("M_HF2".equals(period)) {
                    qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M07", "M_M08", "M_M09", "M_M10", "M_M11", "M_M12"));
                } else if ("Q_HF1".equals(period)) {
                    qFilter1 = new QFilter("number", "in", Lists.newArrayList("Q_Q1", "Q_Q2"));
                } else if ("Q_HF2".equals(period)) {
                    qFilter1 = new QFilter("number", "in", Lists.newArrayList("Q_Q3", "Q_Q4"));
                } else if ("HF_HF1".equals(period)) {
                    qFilter1 = new QFilter("number", "in", Lists.newArrayList("HF_HF1"));
                } else {
                    qFilter1 = new QFilter("number", "in", Lists.newArrayList("HF_HF2"));
                }
                qFilter1.and("model", "=", bgBalance.getBizModel().getId());
                List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epm_periodmembertree", qFilter1.toArray(), null, 20);
                qFilter.and(new QFilter("period", "in", toLongs(objects)));
            }
        }
        String[] properties = selectField().split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        // The cached entity type for this field set is removed before loading, so the following
        // loadFromCache reads the records fresh.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getSubDataEntityType("eb_bgcontrolrecord", select));
        Map<Object, DynamicObject> docs = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrecord",
                selectField(),
                new QFilter[]{qFilter},
                "createtime");
        // isRequest records whether the balance's change-type member is occupation; it is stored
        // with the filter for later use.
        Member member = bgBalance.getMember(false, SysDimensionEnum.ChangeType.getNumber());
        boolean isRequest = (member != null && "Occupation".equals(member.getNumber()));
        Map<String, List<IBudgetBalance>> mappings = loadMapping(docs);
        Map<String, Object> bgControlMap = new HashMap<>(16);
        bgControlMap.put("bgControl", qFilter);
        bgControlMap.put("fieldName", fieldName);
        // isRequest 标识是否为占用数据
        bgControlMap.put("isRequest", isRequest);
        this.getPageCache().put("bgControl", SerializationUtils.serializeToBase64(bgControlMap));
        log.info("[analyze][Qfilter]" + qFilter.toString());
        createNetherEntity(docs, fieldName, mappings);
    }

    /**
     * 获取当前维度的下级数据
     *
     * @param entityform
     * @param model
     * @param id
     * @return
     */
    public static List<Long> getAllChildenId(String entityform, Long model, Long id, boolean self) {
        // Loads every member of the model's tree as a child-to-parent map in one query, then
        // collects all descendants of id depth-first; with self true, id itself comes first.
        QFilter qFModel = new QFilter("model", "=", model);
        //key:子  value:父
        Map<Long, Long> allMembers = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityform, "id,parent.id", new QFilter[]{qFModel});
        for (DynamicObject object : query) {
            allMembers.put(object.getLong("id"), object.getLong("parent.id"));
        }
        List<Long> ids = new ArrayList<Long>(16);
        if (self) {
            ids.add(id);
        }
        queryChildenId(allMembers, id, ids);
        return ids;
    }

    private static void queryChildenId(Map<Long, Long> allMembers, long parentid, List<Long> ids) {
        // Each call scans the whole map for children of parentid and recurses on each; the work
        // grows with the member count times the subtree size.
        for (Map.Entry<Long, Long> entry : allMembers.entrySet()) {
            if (entry.getValue() == parentid) {
                Long id = entry.getKey();
                ids.add(id);
                queryChildenId(allMembers, id, ids);
            }
        }
    }

    // 填充值
    private void createNetherEntity(Map<Object, DynamicObject> docs, String fieldName, Map<String, List<IBudgetBalance>> mappings) {
        // Switches the grid to the bill view: hides budget figures, shows bill columns plus the
        // clicked measure (both occupation and execution for the combined column), and removes
        // dimension links. Records are split by change type, filtered by the clicked measure,
        // sorted by bill number and written one row each; the custom mapping index map is cached
        // as "custom".
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY);
        userDefine = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getFormModelId(), true);
        this.getView().setVisible(false, new String[]{"budget", "occupy", "execute", "budgetcount", "balance", "decimalfield"});
        // 按占用执行总数分析时同时显示占用和执行列
        if ("budgetcount".equals(fieldName)) {
            this.getView().setVisible(true, new String[]{"entitytpye", "entitynumber", "deletedate", "btn_baritemap", "occupy", "execute"});
        } else {
            this.getView().setVisible(true, new String[]{"entitytpye", "entitynumber", "deletedate", "btn_baritemap", fieldName});
        }
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
        // 取消科目、组织、期间列的链接
        control.setColumnProperty("account", "ln", false);
        control.setColumnProperty("entity", "ln", false);
        control.setColumnProperty("period", "ln", false);
        if ("budgetcount".equals(fieldName)) {
            control.setColumnProperty("occupy", "ln", false);
            control.setColumnProperty("execute", "ln", false);
        } else {
            control.setColumnProperty(fieldName, "ln", false);
        }
        if (docs != null && docs.size() > 0) {
            Row row = null;
            DynamicObjectCollection occ = new DynamicObjectCollection();
            DynamicObjectCollection exe = new DynamicObjectCollection();
            for (Map.Entry<Object, DynamicObject> doc : docs.entrySet()) {
                Long changeType = doc.getValue().getLong("changetype");
                // Each record's change type is looked up in the model to tell occupation records
                // from execution records; other change types are dropped.
                DynamicObject dynamicObject = getDimensionNumber(changeType, "epm_changetypemembertree");
                if (dynamicObject != null) {
                    if (dynamicObject.getString("number").equals("Occupation")) {
                        occ.add(doc.getValue());
                    } else if (dynamicObject.getString("number").equals("Execute")) {
                        exe.add(doc.getValue());
                    }
                }
            }
            Set<Object> eitityNumbers = new HashSet<>(16);
            for (Map.Entry<Object, DynamicObject> doc : docs.entrySet()) {
                String eitityNumber = doc.getValue().getString("entitynumber");
                if (StringUtils.isNotEmpty(eitityNumber)) {
                    eitityNumbers.add(eitityNumber);
                }
            }
            // Bill form number to display name, read from eb_structofbill for the bill type
            // column.
            Map<String, String> numberMap = new HashMap<>(16);
            if (eitityNumbers.size() > 0) {
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "eb_structofbill",
                        "name, number",
                        new QFilter("number", "in", eitityNumbers).toArray(), null)) {
                    while (ds.hasNext()) {
                        row = ds.next();
                        numberMap.put(row.getString("number"), row.getString("name"));
                    }
                }
            }
            List<DynamicObject> dynamicObjects = new LinkedList<>();
            //当点击的占用的时候只显示出占用的数据
            if ("occupy".equals(fieldName)) {
                dynamicObjects.addAll(occ);
            } else if ("execute".equals(fieldName)) {
                dynamicObjects.addAll(exe);
            } else {
                dynamicObjects.addAll(occ);
                dynamicObjects.addAll(exe);
            }
            //引入单据号排序
            billSort(dynamicObjects);

            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getFormModelId());
            Map<Long, String> entryNumberMap = new HashMap<>(16);
            Set<String> entryNumberSet = new HashSet<>(16);
            Map<String, String> entryBizNumberMap = new HashMap<>(16);
            Set<Long> entryNumberId = new HashSet<>(16);
            dynamicObjects.forEach(e -> {
                entryNumberSet.add(e.getString("entitynumber"));
                entryBizNumberMap.put(e.getString("biznumber"), e.getString("entitynumber"));
            });
            Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache("eb_structofbill",
                    "id,name,number",
                    new QFilter("number", "in", entryNumberSet).toArray());
            for (Map.Entry<Object, DynamicObject> entry : fromCache.entrySet()) {
                long id = entry.getValue().getLong("id");
                entryNumberMap.put(id, entry.getValue().getString("number"));
                entryNumberId.add(id);
            }
            Map<Object, DynamicObject> propCache = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolbizreg",
                    "bizunitid,number,name",
                    new QFilter("bizunitid", "in", entryNumberId).toArray());
            // Keyed "formNumber,propertyNumber" to the property's display name, so mapping items
            // show names rather than field numbers.
            Map<String, String> bizPropNames = new HashMap<>(20);
            for (DynamicObject prop : propCache.values()) {
                bizPropNames.put(entryNumberMap.get(prop.getLong("bizunitid")) + "," + prop.getString("number"),
                        prop.getString("name"));
            }
            Map<Integer, String> customMap = new HashMap<>(10);
            for (DynamicObject doc : dynamicObjects) {
                buildRelevanceEntity(numberMap, doc, orCreate, bizPropNames, mappings, customMap);
            }
            this.getPageCache().put("custom", SerializationUtils.serializeToBase64(customMap));
        }
        this.getView().updateView(ENTRYENTITY);
    }

    private DynamicObject getDimensionNumber(Long dimensionId, String formConstant) {
        // Loads one member of the given tree by id within the model, returning id, name and
        // number, or null.
        QFilter qFilter = new QFilter("model", "=", this.getFormModelId());
        qFilter.and(new QFilter("id", "=", dimensionId));
        return BusinessDataServiceHelper.loadSingleFromCache(formConstant,
                "id,name,number",
                qFilter.toArray());
    }

    /**
     * 按单据编号排序
     *
     * @param dynamicObjects
     */
    private void billSort(List<DynamicObject> dynamicObjects) {
        // Sorts in place by biznumber string, ascending.
        dynamicObjects.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                String o1String = o1.getString("biznumber");
                String o2String = o2.getString("biznumber");
                return o1String.compareTo(o2String);
            }
        });
    }

    // 根据数据渲染到表格上
    private int buildRelevanceEntity(Map<String, String> numberMap, DynamicObject doc, IModelCacheHelper orCreate, Map<String, String> bizPropNames, Map<String, List<IBudgetBalance>> mappings, Map<Integer, String> customMap) {
        // Creates a row before any lookup, so there is one row per record even when a member is
        // missing; the first missing member among change type, account, org unit and period stops
        // filling. The year check only gates the mapping step.
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, newEntryRow);
        Long changetype = doc.getLong("changetype");
        kd.epm.eb.common.cache.impl.Member changeMember = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), 0L, changetype);
        if (changeMember == null) {
            return newEntryRow;
        }
        boolean isOcc = false;
        if ("Occupation".equals(changeMember.getNumber())) {
            entity.set("occupy", doc.getBigDecimal("amount"));
            isOcc = true;
        } else if ("Execute".equals(changeMember.getNumber())) {
            entity.set("execute", doc.getBigDecimal("amount"));
        }
        kd.epm.eb.common.cache.impl.Member accountMember = orCreate.getMember(SysDimensionEnum.Account.getNumber(), 0L, doc.getLong("account"));
        if (accountMember == null) {
            return newEntryRow;
        }
        entity.set("account", accountMember.getName());
        kd.epm.eb.common.cache.impl.Member orgunitMember = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), 0L, doc.getLong("orgunit"));
        if (orgunitMember == null) {
            return newEntryRow;
        }
        entity.set("entity", orgunitMember.getName());
        kd.epm.eb.common.cache.impl.Member periodMember = orCreate.getMember(SysDimensionEnum.Period.getNumber(), 0L, doc.getLong("period"));
        if (periodMember == null) {
            return newEntryRow;
        }
        entity.set("period", periodMember.getName());
        // 渲染自定义维度信息
        entitySetUserdef(doc, orCreate, entity);
        String eitityNumber = doc.getString("entitynumber");
        entity.set("entitytpye", numberMap.get(eitityNumber));
        entity.set("entitynumber", doc.getString("biznumber"));
        entity.set("deletedate", doc.getDate("createtime"));
        entity.set("billid", doc.getString("bizid"));
        entity.set("billnumber", doc.getString("entitynumber"));
        kd.epm.eb.common.cache.impl.Member yearMember = orCreate.getMember(SysDimensionEnum.Year.getNumber(), 0L, doc.getLong("year"));
        if (yearMember == null) {
            return newEntryRow;
        }
        fillMapping(newEntryRow, doc, mappings, orCreate, bizPropNames, customMap, isOcc);
        return newEntryRow;
    }

    private void fillMapping(int newEntryRow, DynamicObject doc, Map<String, List<IBudgetBalance>> mappings, IModelCacheHelper orCreate, Map<String, String> bizPropNames, Map<Integer, String> customMap, boolean isOcc) {
        // Finds the mapping balances for one record and writes their mapped business fields into
        // the row. The key is "form,bizid,members..." built with the same skipped dimensions as
        // loadMapping; if nothing matches, a record with a refbizid and no occupation period
        // retries with "refbizid,members...". Lookup failures in the retry are swallowed.
        if (doc == null || mappings == null || mappings.isEmpty()) {
            return;
        }
        List<Object> keys = new ArrayList<>(10);
        String entityNumber = doc.getString("entitynumber");
        keys.add(entityNumber);
        keys.add(doc.getString("bizid"));
        List<Dimension> dimensions = orCreate.getDimensionList();
        String field = null;
        // 维度映射初始化
        for (Dimension dimension : dimensions) {
            if (isIrgDimension(dimension.getNumber())) {
                continue;
            }
            field = dimension.getNumber().toLowerCase();
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                field = BgControlUtils.getEBUserDefined(dimension);
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                field = "orgunit";
            }
            // Custom dimensions read their record column from the EB user-defined field name and
            // entity reads "orgunit"; others use the lower-cased dimension number.
            keys.add(dimension.getMember(0L, doc.getLong(field)).getNumber());
        }
        String key = StringUtils.join(keys, ",");
        List<IBudgetBalance> balances = mappings.get(key);
        try {
            if ((balances == null || balances.isEmpty()) && StringUtils.isNotEmpty(doc.getString("refbizid")) && IDUtils.isNull(doc.getLong("occperiod"))) {
                keys.remove(0);
                keys.set(0, doc.getString("refbizid"));
                key = StringUtils.join(keys, ",");
                balances = mappings.get(key);
            }
        } catch (Throwable t) {
        }
        if (balances == null || balances.isEmpty()) {
            return;
        }
        Map<String, List<String>> mappingStr = new HashMap<>(dimensions.size());
        List<String> subList = null;
        Map<String, String> mappingData = null;
        String bizName = null;
        String bizExtName = null;
        String mappingItem = null;
        String propName = null;
        List<IBudgetBalance> matchBalances = new ArrayList<>(balances.size());
        log.info("budget-control-log : fillMap-key:" + key + " amount:" + doc.getBigDecimal("amount"));
        // 找出金额相等且未匹配过的一条数据
        IBudgetBalance _balance = null;
        IBudgetBalance _lastBalance = null;
        BigDecimal amount = null;
        for (IBudgetBalance balance : balances) {
            if (!balance.hasMappingData()) {
                continue;
            }
            log.info("budget-control-log : fillMap-balance:" + JSONUtils.toString(balance.toMap()));
            amount = isOcc ? balance.getOccAmount() : balance.getExeAmount();
            boolean isEqualsAmount = amount != null && amount.compareTo(doc.getBigDecimal("amount")) == 0;
            if (!isEqualsAmount) {
                continue;
            }
            boolean isMatch = isOcc ? balance.isOccMatch() : balance.isExeMatch();
            if (isMatch) {
                _lastBalance = balance;
                continue;
            }
            _balance = balance;
            if (isOcc) {
                balance.setOccMatch(true);
            } else {
                balance.setExeMatch(true);
            }
            break;
        }
        if (_balance == null) {
            _balance = _lastBalance;
        }
        if (_balance != null) {
            matchBalances.add(_balance);
        } else {
            matchBalances.addAll(balances);
        }
        for (IBudgetBalance balance : matchBalances) {
            if (!balance.hasMappingData()) {
                continue;
            }
            for (Dimension dimension : dimensions) {
                mappingData = balance.getMappingData(dimension.getNumber());
                if (mappingData == null || mappingData.isEmpty()) {
                    continue;
                }
                // Each mapping item is "property\fbusinessName" or, with an extended name,
                // "property\fbusinessName\fextendedName"; duplicates per dimension are dropped.
                propName = null;
                // get fields
                // 扩展映射需要合并，所有业务属性字段需要合并去重复
                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    propName = balance.getControlScheme().getAccountFields();
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    propName = balance.getControlScheme().getOrgUnitFields();
                } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                    propName = balance.getControlScheme().getChangeTypeField();
                } else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
                    propName = balance.getControlScheme().getCurrencyFields();
                } else if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                    propName = balance.getControlScheme().getPeriodFields();
                } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    propName = (String) balance.getControlScheme().getUserDefendPropMap().get(BgControlScheme.getUserDefendKey(new kd.epm.eb.common.model.Dimension(dimension.getId(), dimension.getName(), dimension.getNumber())));
                }
                if (propName == null) {
                    continue;
                }
                if (bizPropNames.containsKey(entityNumber + "," + propName)) {
                    propName = bizPropNames.get(entityNumber + "," + propName);
                }
                bizName = mappingData.get("bina");
                bizExtName = mappingData.get("bena");
                if (StringUtils.isEmpty(bizExtName)) {
                    mappingItem = propName + "\f" + bizName;
                } else {
                    mappingItem = propName + "\f" + bizName + "\f" + bizExtName;
                }
                subList = mappingStr.computeIfAbsent(dimension.getNumber(), f -> new ArrayList<>(10));
                if (!subList.contains(mappingItem)) {
                    subList.add(mappingItem);
                }
            }
        }
        // render to UI
        DynamicObject entity = null;
        entity = this.getModel().getEntryRowEntity(ENTRYENTITY, newEntryRow);
        String mappingValue = null;
        boolean hasExt;
        for (Map.Entry<String, List<String>> entry : mappingStr.entrySet()) {
            // 存在多个映射值时，业务值显示为 ---，有扩展字段时扩展值也显示为 ---
            mappingValue = entry.getValue().get(0);
            // Several distinct items for one dimension keep the first property name but show "---"
            // for the values, with a third "---" when any item had an extended name.
            if (entry.getValue().size() > 1) {
                hasExt = false;
                for (String _mpv : entry.getValue()) {
                    if (_mpv.split("\f").length > 2) {
                        hasExt = true;
                        break;
                    }
                }
                if (hasExt) {
                    mappingValue = mappingValue.split("\f")[0] + "\f" + "---" + "\f" + "---";
                } else {
                    mappingValue = mappingValue.split("\f")[0] + "\f" + "---";
                }
            }
            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                entitySetMemberMapping(mappingValue, entity, "accountfield", "accountdimsionmap", "accountmap1",
                        "auxaccountmap11", "accountmap2");
            } else if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                entitySetMemberMapping(mappingValue, entity, "entryfield", "entrydimsionmap", "entitymap1",
                        "auxentitymap11", "entitymap2");
            } else if (BgDimensionServiceHelper.hasUserDefinedDimension(orCreate.getDimension(entry.getKey()))) {
                // The custom dimension index comes from the mapped field name, e.g. "dim2" gives
                // 2.
                setUserDefCustom(entity, customMap,
                        Integer.parseInt(orCreate.getDimension(entry.getKey()).getFieldMapped().replaceFirst("dim", "")),
                        mappingValue);
            }
        }
    }

    private void entitySetMemberMapping(String mappingSplit, DynamicObject entity, String accountfield, String accountdimsionmap,
                                        String accountmap1, String auxaccountmap11, String accountmap2) {
        // Flags in the page cache that this dimension has mapping data, which makes the mapping
        // columns visible and exportable. Parts are property, business name and optional extended
        // name, written to map1, map2 and the aux column.
        this.getPageCache().put(accountfield, "1");
        String[] split = mappingSplit.split("\f");
        if (split.length > 2) {
            entity.set(accountmap1, split[0]);
            entity.set(auxaccountmap11, split[2]);
            entity.set(accountmap2, split[1]);
        } else {
            entity.set(accountmap1, split[0]);
            entity.set(accountmap2, split[1]);
        }
    }

    /**
     * 渲染自定义维度信息
     *
     * @param doc
     * @param orCreate
     * @param entity
     */
    private void entitySetUserdef(DynamicObject doc, IModelCacheHelper orCreate, DynamicObject entity) {
        // Writes each custom dimension member name into execustomdimN, N being the part after the
        // first dot in the userDefine value, and shows that column without a link; entries without
        // a dot are skipped.
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            String[] split = entry.getValue().split("\\.");
            if (split.length > 1) {
                String index = split[1];
                kd.epm.eb.common.cache.impl.Member member = orCreate.getMember(entry.getKey(), doc.getLong("userdefined" + index));
                entity.set("execustomdim" + index, member.getName());
                this.getView().setVisible(true, new String[]{"execustomdim" + index});
                control.setColumnProperty("execustomdim" + index, "ln", false);
            }
        }
    }

    private void setUserDefCustom(DynamicObject entity, Map<Integer, String> customMap, int userFefineIndex, String mapping) {

        // Marks custom dimension index userFefineIndex as having mappings, writes the split parts
        // to its mapping columns, titles its mapping column with the dimension name, and records
        // the index in customMap for later visibility and export.
        this.getPageCache().put("userdefined" + userFefineIndex + "field", null);
        this.getPageCache().put("userdefined" + userFefineIndex + "field", "1");
        String[] split = mapping.split("\f");
        if (split.length > 2) {
            entity.set("customdimmap" + userFefineIndex + "1", split[0]);
            entity.set("auxcustomdimmap" + userFefineIndex + "1", split[2]);
            entity.set("customdimmap" + userFefineIndex + "2", split[1]);
        } else {
            entity.set("customdimmap" + userFefineIndex + "1", split[0]);
            entity.set("customdimmap" + userFefineIndex + "2", split[1]);
        }
        // map
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = getCustomdimMap();
        for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
            if (stringMapEntry.getKey().contains(String.valueOf(userFefineIndex))) {
                EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
                grid.setColumnProperty("execustomdimmap" + userFefineIndex + "1", "header", new LocaleString(ResManager.loadResFormat("%1映射", "AnalyzeWayPlugin_37", "epm-eb-formplugin", new Object[]{stringMapEntry.getValue().getValueByPropName("name")})));
            }
        }
        customMap.put(userFefineIndex, "customdimmap" + userFefineIndex);
    }

    private String selectField() {
        // Columns read from eb_bgcontrolrecord; structureAnalyze also splits this list to remove
        // the matching cached entity type, so both uses stay consistent.
        return "account,reqaccount,reqorgunit,orgunit,operation,changetype,bizid,refbizid,metric,currency,userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7,amount,entitynumber,biznumber,createtime,creator,period,year,occperiod";
    }


    private Map<Integer, IBudgetBalance> setIBudget(String fieldName, Long modelId, Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance budgetBalance, List<String> periodList) {
        // Starts one drill level: the measure comes from the cached fieldName, the period
        // dimension with a sub-period list queries per period, and any other dimension queries the
        // children of the balance's member.
        String clickName = this.getPageCache().get("fieldName");
        Map<Integer, IBudgetBalance> balanceMap = null;
        if ("period".equals(fieldName) && periodList != null) {
            balanceMap = setIBudgetBalance(modelId, clickName, fieldName, null, customdimMap, budgetBalance, null, periodList);
        } else {
            DynamicObject[] dynamicObjects = getDynamicObjects(modelId, fieldName, null, customdimMap, budgetBalance);
            List<DynamicObject> dimenObject = new ArrayList<>(dynamicObjects.length);
            dimenObject.addAll(Arrays.asList(dynamicObjects));
            balanceMap = setIBudgetBalance(modelId, clickName, fieldName, null, customdimMap, budgetBalance, dimenObject, null);
        }
        return balanceMap;
    }


    private void setPathEntityMap(String entityName, Map<Integer, IBudgetBalance> balanceMap) {
        // Adds or replaces the rows stored under a breadcrumb label, keeping earlier levels so a
        // breadcrumb click can restore them.
        Map<String, Map<Integer, IBudgetBalance>> pathEntityMap = null;
        if (StringUtils.isEmpty(this.getPageCache().get("pathEntityMap"))) {
            pathEntityMap = new HashMap<>(16);
            pathEntityMap.put(entityName, balanceMap);
            this.getPageCache().put("pathEntityMap", SerializationUtils.serializeToBase64(pathEntityMap));
        } else {
            pathEntityMap = (Map<String, Map<Integer, IBudgetBalance>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pathEntityMap"));
            pathEntityMap.put(entityName, balanceMap);
            this.getPageCache().put("pathEntityMap", SerializationUtils.serializeToBase64(pathEntityMap));
        }
    }

    /**
     * 根据指定的维度信息渲染到标签栏
     *
     * @param labelList
     */
    private void buildStateLaberl(LinkedList<String> labelList) {
        // Rebuilds the breadcrumb as clickable labels "labelap0..n" separated by icons,
        // highlighting the last; pathMap keeps label key to text in order for personMessage, and
        // labelList is written back as the new path.
        LinkedMap map = new LinkedMap(16);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexPanelAps");
        LabelAp labelap = null;
        for (int i = 0; i < labelList.size(); i++) {
            labelap = new LabelAp();
            labelap.setKey("labelap" + i);
            if (i > 0) {
                VectorAp vectorAp = new VectorAp();
                vectorAp.setKey("vectorAp" + i);
                vectorAp.setfontClass("kdfont kdfont-houfan");
                flexPanelAp.getItems().add(vectorAp);
            }
            labelap.setName(new LocaleString(labelList.get(i)));
            labelap.setClickable(true);
            labelap.setFontSize(14);
            if (i == labelList.size() - 1) {
                labelap.setForeColor("themeColor");
            }
            flexPanelAp.getItems().add(labelap);
            map.put("labelap" + i, labelList.get(i));
        }
        this.getPageCache().put("labelList", SerializationUtils.serializeToBase64(labelList));
        this.getPageCache().put("pathMap", SerializationUtils.serializeToBase64(map));
        this.getView().updateControlMetadata("flexpanelaps", flexPanelAp.createControl());
    }

}
