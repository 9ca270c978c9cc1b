/*
 * Runs the list page for budget control rules (entity eb_bgcontrolrulemain) of the selected model
 * and, for BGMD models, of the selected business model. It builds the list's columns and rows,
 * sends toolbar actions to the add, edit, delete, default-rule, org-allotment, import and export
 * handlers, and reacts when the forms they open are closed. The model field feeds getModelId and
 * getBussModelId, and these feed getQfilter, so nearly every query and refresh depends on a model
 * being picked first. createListColumns decides which show1..show7 columns survive and caches the
 * maps from column to dimension. The custom ListDataProvider then fills each page's text columns
 * from several extra queries and caches row positions and org names, which Search and the up/down
 * buttons read later. State shared between events lives in the page cache under string keys, and
 * org allotment validates the selected rules pairwise before it replaces their allotments.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.ControlRuleAllotOrgPojo;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 控制方式列表
 */
public class RuleControlListPlugin extends AbstractFormPlugin
        implements ListRowClickListener, CreateListColumnsListener, CreateListDataProviderListener, SetFilterListener,
        BasedataFuzzySearchListener, BeforeF7SelectListener, AllotOrg, AfterF7SelectListener {
    /**
     * Plain logger used only by closedCallBack, to trace what the add-rule dialog returned. Error
     * logging elsewhere in this class goes through the watch logger declared below.
     */
    private static Log log1 = LogFactory.getLog(RuleControlListPlugin.class);
    /**
     * Page-cache key that holds the selected model id as a string. The same name is also passed as
     * a custom parameter to the group rule form, so that form receives the model id under this
     * key.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    /**
     * Field key of the model F7 on this page. getSelModel reads the model from it, and the forms
     * opened from this list receive the model id under the same name.
     */
    private final static String MODEL_KEY = "model";

    /**
     * Key of the BillList control that shows the rules. Refresh, selection, search navigation,
     * export, edit, delete and allotment all reach the list through this key.
     */
    private static final String BILLLISTKEY = "billlistap";
    private final static String BTN_REFRESH = "btn_refresh";
    /**
     * Field key of the business model F7. setDTAndATVisible makes it visible only for BGMD models,
     * and getBussModelId reads its value, falling back to a lookup by number when it is empty.
     */
    private static final String BUSSMODEL = "bussmodelf7";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    /**
     * Page-cache key of the Base64-serialized map from userdefinedN field names to dimension ids.
     * createListColumns writes it, and the edit forms receive it unchanged as a custom parameter.
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";
    /**
     * Page-cache key of a Base64-serialized map from rule id to row position on the list page
     * currently shown. getData rebuilds it for every page, and Search reads it to turn matching
     * rule ids into row indexes.
     */
    private static final String CACHE_BILL_LIST_AP_ROW = "billListApRowMap";
    private static final String GROUP_DIMS = "groupdims";
    /**
     * Name of the rule's collection of obo member ranges. Each entry pairs an obodim, an obomember
     * and a memrange code that RangeEnum turns into a range.
     */
    private static final String OBO_MEMRANGES = "obomemranges";
    /**
     * Page-cache flag that beforeF7Select sets to "true" when the business model F7 is opened.
     * propertyChanged refreshes the list on a business model change only while this flag is set,
     * so the setValue calls made during a model change do not refresh it on their own.
     * afterF7Select also removes the flag.
     */
    private static final String CACHE_ISF7_BUSSMODEL_CHANGE = "isF7BussModelChange";
    private static final String STR_TRUE = "true";


    /**
     * Dimension field keys that initialize registers as COMMON single-member F7 controls. The list
     * holds only account.
     */
    private static final List<String> dimKeys = Lists.newArrayList("account");

    /**
     * Watch logger used for the error logging in delete and in the org allotment callback.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleControlListPlugin.class);

    /**
     * @Description 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);

        // These listeners make the list control call back into this plugin for hyperlink clicks,
        // column creation, data loading, filter setup and row clicks. Without them
        // createListColumns, createListDataProvider, setFilter and listRowClick would never run
        // for this list.
        billList.addHyperClickListener(this);
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);

        // Each key in dimKeys maps to COMMON. initSingleMemberF7 adds these keys as custom
        // controls and stores the map, serialized, in the page cache under dimKeyMap2Type.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        //添加按钮事件监听
        this.addClickListeners("imageup", "imagedown");

        // Pressing Enter in the search box runs Search on the trimmed text. A null or empty text
        // only shows a tip asking for a code or name.
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // Blank text is rejected before trimming. Text made only of spaces therefore
                // passes this check and reaches Search as an empty string, and an empty string is
                // contained in every cached account or org name.
                if (event.getText() == null || "".equals(event.getText())) {
                    RuleControlListPlugin.this.getView().showTipNotification(
                            ResManager.loadKDString("请输入编码或名称，按回车键。", "RuleControlListPlugin_34", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                RuleControlListPlugin.this.Search(event.getText().trim());
            }
        });
        // The model field is added as a custom control. onGetControl below replaces the control
        // for this key with a rebuilt BasedataEdit that has fuzzy search.
        this.getView().addCustomControls(new String[]{RuleControlListPlugin.MODEL_KEY});
    }

    /**
     * 初始化切换成员类型的维度
     */
    private void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        // 初始化控件
        this.getView().addCustomControls(map.keySet().toArray(new String[0]));
        // 设置控件属性
        this.getPageCache().put("dimKeyMap2Type", ObjectSerialUtil.toByteSerialized(map));
    }

    /**
     * 用于批量map赋值
     */
    private void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        // A key that is already in the map is overwritten, so when a key is passed twice the type
        // from the last call wins.
        dimKeys.forEach(k -> {
            map.put(k, type);
        });
    }

    /**
     * @Description 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks go to itemClick. The business model F7 gets before- and after-select
        // listeners: beforeF7Select limits its list to the current model and sets the change flag,
        // and afterF7Select clears that flag.
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = (BasedataEdit) this.getControl(RuleControlListPlugin.BUSSMODEL);
        model.addBeforeF7SelectListener(this);
        model.addAfterF7SelectListener(this);
    }


    /**
     * Caches the primary key of the clicked row as a string, or null when the event has no row.
     * hyperLinkClick reads the rule to show from this cache rather than from its own event.
     */
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String value = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        this.getPageCache().put("currentClickRowEntryKey", value);
    }

    /**
     * @param e 设置过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 高级过滤条件
        e.getCustomQFilters().add(this.getQfilter());

        // The model and business-model filter from getQfilter has already been added as a custom
        // filter at this point. So when there are no scheme filters the method returns early, and
        // the list is still limited to the current model and its non-default rules.
        if (e.getQFilters() == null || e.getQFilters().isEmpty()) {
            return;
        }
        // 遍历筛选方案
        for (QFilter qFilter : e.getQFilters()) {
            // A filter on the displayed account column is moved to the account names inside the
            // accounts entry of the rule.
            if ("showaccount".equals(qFilter.getProperty())) {
                qFilter.__setProperty("accounts.account.name");

            } else if ("showorgrange".equals(qFilter.getProperty())) {
                // 分配组织过滤，查询所有组织范围信息，重新组合过滤信息
                if (qFilter.getValue() != null && "not like".equals(qFilter.getCP())) {
                    // For "not like", the code first collects the rules that do match the text
                    // (like on org name or on property name) and then turns the filter into id not
                    // in that set. Doing the negation after the lookup excludes a rule as soon as
                    // any one of its allotted orgs matches. Example: rule 10 has orgs "Sales East"
                    // and "HR", rule 11 has only "HR"; text "Sales" finds rule 10, so the list
                    // keeps rule 11 and drops rule 10.
                    QFilter modelQflter = new QFilter("controlrulemainid.model.id", "=", this.getModelId());
                    // 拿到机构/持股比例值 去匹配
                    QFilter copyfilter = new QFilter(qFilter.getProperty(), "like", qFilter.getValue());
                    copyfilter.__setProperty("allotedorg.name");
                    // The lookup also matches the name of allotments of type property, so text
                    // typed for those entries is found as well.
                    copyfilter.or("property.name", "like", copyfilter.getValue());

                    modelQflter.and(copyfilter);

                    // getAllotorgList returns one map per allotment row. Only each row's
                    // controlrulemainid is used here, and the set removes duplicates when a rule
                    // has several matching allotments.
                    List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{modelQflter});

                    Set<Long> controlrulemainid = records.stream().map(k -> IDUtils.toLong(k.get("controlrulemainid"))).collect(Collectors.toSet());
                    // The scheme filter is rewritten in place to property id, operator not in, and
                    // the matched rule ids as its value. clearNests drops its nested conditions,
                    // so the nest loop below finds nothing left to rewrite for this filter.
                    qFilter.__setProperty("id");
                    qFilter.__setCP("not in");
                    qFilter.__setValue(controlrulemainid.toArray());
                    qFilter.clearNests();
                } else if (qFilter.getValue() != null && !qFilter.getValue().toString().contains("EMPTY")) {
                    // Values that contain EMPTY are left untouched. Any other value is resolved
                    // with the user's own operator against allotted org and property names, and
                    // the filter becomes id in the matched rule ids. Example: = "HR" finds
                    // allotments of rules 10 and 12, so the filter becomes id in (10, 12).
                    QFilter modelQflter = new QFilter("controlrulemainid.model.id", "=", this.getModelId());
                    // 拿到机构/持股比例值 去匹配
                    QFilter copyfilter = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                    copyfilter.__setProperty("allotedorg.name");
                    // For != both names must differ for an allotment to count, so the two
                    // conditions are joined with and. For positive operators either name may
                    // match, so they are joined with or.
                    if ("!=".equals(copyfilter.getCP()) || "not like".equals(copyfilter.getCP())) {
                        copyfilter.and("property.name", copyfilter.getCP(), copyfilter.getValue());
                    } else {
                        copyfilter.or("property.name", copyfilter.getCP(), copyfilter.getValue());
                    }

                    modelQflter.and(copyfilter);
                    List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{modelQflter});

                    Set<Long> controlrulemainid = records.stream().map(k -> IDUtils.toLong(k.get("controlrulemainid"))).collect(Collectors.toSet());
                    qFilter.__setProperty("id");
                    qFilter.__setCP("in");
                    qFilter.__setValue(controlrulemainid.toArray());
                }
            }

            // 嵌套的过滤条件
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);

            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                if ("showaccount".equals(filter.getProperty())) {
                    filter.__setProperty("accounts.account.name");

                } else if ("showorgrange".equals(filter.getProperty())) {
                    // 分配组织过滤，查询所有组织范围信息，重新组合过滤信息
                    QFilter modelQflter = new QFilter("controlrulemainid.model.id", "=", this.getModelId());
                    QFilter copyfilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
                    copyfilter.__setProperty("allotedorg.name");
                    copyfilter.or("property.name", copyfilter.getCP(), copyfilter.getValue());

                    modelQflter.and(copyfilter);

                    List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{modelQflter});

                    Set<Long> controlrulemainid = records.stream().map(k -> IDUtils.toLong(k.get("controlrulemainid"))).collect(Collectors.toSet());
                    filter.__setProperty("id");
                    filter.__setCP("in");
                    filter.__setValue(controlrulemainid.toArray());
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model the user last selected on this kind of page. getBussModelId reads the
        // model field, so the model value has to be set before the business model is computed.
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(RuleControlListPlugin.MODEL_KEY, modelId);
            this.getPageCache().put(RuleControlListPlugin.modelCacheKey, modelId.toString());
            // If the business model field is still empty, getBussModelId falls back to the
            // business model numbered AunnalBudget under the model that was just set.
            this.getModel().setValue(RuleControlListPlugin.BUSSMODEL, this.getBussModelId());
            // setDTAndATVisible shows the business model F7 only when the restored model is a BGMD
            // model.
            this.setDTAndATVisible();

            ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);

        } else {
            // Without a remembered model, getModelId returns 0. The filter then uses model 0,
            // createListColumns returns early, and getData skips filling the display columns.
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系", "RuleControlListPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A change of model resets everything that depends on it: the user's choice is saved, the
        // cached model id is updated, distributemap is removed from the cache, the business model
        // is recomputed, and the list is reloaded.
        if ("model".equals(name)) {
            DynamicObject model = this.getSelModel();
            if (model != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), model.getLong("id"));
                this.getPageCache().put(RuleControlListPlugin.modelCacheKey, model.getString("id"));
            }
            this.getPageCache().remove("distributemap");
            // The field is cleared first so that getBussModelId falls back to the AunnalBudget
            // lookup under the new model. Without this it would return the business model that is
            // still held in the field.
            this.getModel().setValue(RuleControlListPlugin.BUSSMODEL, null);
            this.getModel().setValue(RuleControlListPlugin.BUSSMODEL, this.getBussModelId());
            dealModelChanged4Bg(e);
            this.reflushBillList();
        } else if ("bussmodelf7".equals(name) && RuleControlListPlugin.STR_TRUE
                .equals(this.getPageCache().get(RuleControlListPlugin.CACHE_ISF7_BUSSMODEL_CHANGE))) {
            // A business model change reloads the list only when it came through the F7 dialog,
            // because beforeF7Select set the flag. The flag is removed here, so a later change
            // made in code does not reload again.
            this.reflushBillList();
            this.getPageCache().remove(RuleControlListPlugin.CACHE_ISF7_BUSSMODEL_CHANGE);
        }

    }

    /**
     * @Description 获取选择的模型
     */
    public DynamicObject getSelModel() {
        // Returns null when the field is empty or holds something other than a DynamicObject.
        // getModelId turns that null into 0.
        Object obj = this.getModel().getValue(RuleControlListPlugin.MODEL_KEY);

        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Every click on a control is first passed to checkPermission with the control's key.
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * 事件处理器
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the up and down image buttons are handled here. They step through the matches that
        // the last Search stored in the page cache.
        String key = ((Control) evt.getSource()).getKey();
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String[] btn = {"imageup", "imagedown"};
            BillList billList = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);
            this.getUpOrDown(btn, key, billList);
        }
    }

    /**
     * 点击菜单前
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Each toolbar item key is passed to checkPermission before itemClick handles it.
        checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * 事件处理器
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Sends each toolbar key to its handler. barsave and barshowall have cases with no action,
        // and any other key falls through to the default case, which does nothing.
        switch (key) {
            case "baradd":
                this.showRuleAddForm();
                break;
            case "add_group":
                this.showAddGroupRuleForm();
                break;
            case "bardelete":
                this.showDeleteConfim();
                break;
            case "bardefault":
                this.bardefault();
                break;
            case "barallot":
                this.showOrgAllotForm();
                break;
            case "baredit":
                this.showRuleEditForm();
                break;
            case "barsave":
                break;
            case "barexit":
                this.getView().close();
                break;
            case "setwhite":
                this.openpage();
                break;
            case "barshowall":
                break;
            case BTN_REFRESH:
                this.reFreshBillList();
                break;
            case IMPORT:
                openImportPage();
                break;
            case RuleControlListPlugin.EXPORT:
                export();
                break;
            case "upgradeshowcolums":
                upgradeShowColums();
                break;
            default:
                break;
        }
    }

    private void openImportPage() {
        // Opens the import form as a modal dialog with the model and business model ids as
        // strings. Its close callback, importPage, reloads the list and logs only when the form
        // returns "success".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulecontrolimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("bussmodel", String.valueOf(this.getBussModelId()));
        CloseCallBack callBack = new CloseCallBack(RuleControlListPlugin.this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true only when the model id is in the union of three id sets: those from
     * MemberPermHelper.getLimitedModelListByUser, FunPermissionHelper.getEffectiveByPermModel for
     * this page's entity, and getRoleModel for the current user on epm_model. The first set
     * receives the other two through addAll.
     */
    public boolean isLimit(Long id) {
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        application = ApplicationTypeEnum.EB;
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);

        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);

        if (!permIdSet.contains(id)) {
            return false;
        }
        return true;
    }

    private void export() {
        // Only models that are neither BGMD nor BG are checked with isLimit. Exporting from BGMD
        // and BG models skips this check.
        Long modelId = getModelId();

        Long bussModelId = getBussModelId();
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        if (!bgmdModelFlag && !ModelUtil.isBGModel(modelId)) {
            if (!isLimit(modelId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您没有操作体系的功能权限。", "RuleControlListPlugin_41", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        //选中的数据
        BillList billlist = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        //要导出的控制方式
        Map<Object, DynamicObject> ruleObjectMap = new HashMap<>(16);
        // When rows are selected, only those rules are exported. Otherwise every rule whose
        // bussmodel and model match the current ones is loaded.
        if (selectedRows.size() > 0) {
            List<Object> pkIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                pkIds.add(primaryKeyValue);
            }
            // loadFromCache returns a map keyed by primary key. handleExportData writes rows in
            // the order this map is iterated.
            QFilter qFilter = new QFilter("id", "in", pkIds);
            ruleObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{qFilter});
        } else {
            QFilter qFilter = new QFilter("bussmodel", "=", bussModelId);
            QFilter qFilter1 = new QFilter("model", "=", modelId);
            ruleObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{qFilter, qFilter1});
        }
        //表格中的科目
        if (ruleObjectMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。",
                    "RuleControlListPlugin_43",
                    "epm-eb-formplugin"));
        } else if (ruleObjectMap.size() == 1) {
            // With exactly one rule, its non-null account objects are collected, so a lone rule
            // without accounts stops here with a tip instead of producing an empty file. With
            // several rules no such check runs, and handleExportData skips each rule that has no
            // accounts.
            Set<Object> accountSet = new HashSet<>(16);
            for (Map.Entry<Object, DynamicObject> entry : ruleObjectMap.entrySet()) {
                accountSet = entry.getValue().getDynamicObjectCollection("accounts")
                        .stream()
                        .map(e -> e.getDynamicObject("account"))
                        .collect(Collectors.toSet());
            }
            accountSet.removeIf(Objects::isNull);
            if (CollectionUtils.isEmpty(accountSet)) {
                getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。",
                        "RuleControlListPlugin_43",
                        "epm-eb-formplugin"));
                return;
            }
        }
        // handleExportData returns null for an empty map, so when the empty-data tip has already
        // been shown no download action is added.
        String url = handleExportData(ruleObjectMap, bgmdModelFlag);
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
        // 操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导出", "RuleControlListPlugin_88", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("导出成功","RuleControlListPlugin_42", "epm-eb-formplugin");
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), RuleControlListPlugin.EXPORT, RuleControlListPlugin.EXPORT, opNameBridge, opDescBridge, null);
    }

    /**
     * Writes one sheet row per rule into the workbook template from
     * BgControlRuleUtils.createWorkBook, starting at row index 4, and returns the URL from
     * ImportAndExportUtil.writeFile. The columns are: group name, group dims, obo dims, account
     * names and numbers, a name cell and a number cell for each dimension, period classify,
     * control type, coefficient, beyond flag, org numbers and names, property numbers and names,
     * grouped combination names and numbers, illustrate, then the effective and invalid dates.
     */
    private String handleExportData(Map<Object, DynamicObject> ruleObjectMap, boolean bgmdModelFlag) {
        if (ruleObjectMap == null || ruleObjectMap.isEmpty()) {
            return null;
        }
        Long modelId = getModelId();
        // 模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bussModelId = getBussModelId();
        XSSFWorkbook workBook = BgControlRuleUtils.createWorkBook(modelId, bussModelId);
        CellStyle textCellStyle = POIUtils.get().getTextCellStyle(workBook);
        XSSFSheet xssfSheet = workBook.getSheetAt(0);
        // i counts written rows only. It is incremented after a row is written, so skipped rules
        // leave no gap in the sheet.
        int i = 0;
        try {
            for (Map.Entry<Object, DynamicObject> entry : ruleObjectMap.entrySet()) {
                List<Object> row = new ArrayList<>(16);
                DynamicObject ruleControl = entry.getValue();

                boolean isGroup = false;
                // descartes is built up as the size of the full cross product for a grouped rule:
                // the account count times the member count of each dimension that is not handled
                // as obo. Example: 2 accounts and 3 departments give 6. It stays 1 for rules that
                // are not grouped.
                int descartes = 1;
                if (ruleControl.getDynamicObject("group") != null) {
                    //分组名称
                    row.add(ruleControl.getDynamicObject("group").getString("groupname"));
                    isGroup = true;

                } else {
                    row.add("");
                }
                DynamicObjectCollection accounts = ruleControl.getDynamicObjectCollection("accounts");
                // Rules without any account line are left out of the sheet, and the group cell
                // already added is dropped along with the row list.
                if (accounts.isEmpty()) {
                    continue;
                }

                DynamicObjectCollection groupDims = ruleControl.getDynamicObjectCollection(GROUP_DIMS);

                // For a grouped rule the group dimensions fill two cells: ordinary group dims and
                // obo group dims, each written as name#number pairs joined with commas. Pairs come
                // out in HashSet order.
                if (isGroup) {
                    Set<String> groupDimSet = groupDims.stream()
                            .filter(e -> !e.getBoolean("isobodim") && e.getDynamicObject("groupdim") != null)
                            .map(e -> e.getDynamicObject("groupdim").getString("name") + "#"
                                    + e.getDynamicObject("groupdim").getString("number"))
                            .collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(groupDimSet)) {
                        String groupDimStr = String.join(",", groupDimSet);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(groupDimStr)) {
                            //分组自定义维度
                            row.add(groupDimStr);
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }

                    Set<String> oboDimSet = groupDims.stream()
                            .filter(e -> e.getBoolean("isobodim") && e.getDynamicObject("groupdim") != null)
                            .map(e -> e.getDynamicObject("groupdim").getString("name") + "#"
                                    + e.getDynamicObject("groupdim").getString("number"))
                            .collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(oboDimSet)) {
                        String oboDimStr = String.join(",", oboDimSet);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(oboDimStr)) {
                            //逐一成员分组维度
                            row.add(oboDimStr);
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                } else {
                    // Rules that are not grouped get two empty cells, so every later cell stays
                    // under the same column header. Each branch in this method adds the same
                    // number of cells for that reason.
                    row.add("");
                    row.add("");
                }

                // Account numbers come from the accounts entry. The names in the next cell are
                // resolved through the model cache from those numbers rather than read from the
                // entry, so the name cell and the number cell can list members in different
                // orders.
                Set<String> accountNumberSet = accounts.stream().map(e -> e.getDynamicObject("account").getString("number")).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Account.getNumber(), null,
                            accountNumberSet);
                    List<String> memberNames = members.stream().map(Member::getName).collect(Collectors.toList());
                    String accountNameStr = String.join(",", memberNames);
                    // 科目名称
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(accountNameStr)) {
                        row.add(accountNameStr);
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }

                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    if (isGroup) {
                        // Only grouped rules multiply descartes. For example, 2 accounts set it to
                        // 2 before any dimension is counted.
                        descartes *= accountNumberSet.size();
                    }
                    String accountNumberStr = String.join(",", accountNumberSet);
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(accountNumberStr)) {
                        //科目编码
                        row.add(accountNumberStr);
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }

                // Dimension columns follow the model's user-defined dimensions for ordinary
                // models, or the business model's control dimensions for BGMD and BG models. Index
                // j maps to a dimension id and also to the userdefined(j+1) field of each
                // dimentions line.
                int userDefinedDimNum = 0;

                Map<Integer, Long> userDefinedDimIdIndexMap = new HashMap<>(16);
                if (!bgmdModelFlag && !ModelUtil.isBGModel(modelId)) {
                    List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
                    userDefinedDimNum = userDefineDimensionList.size();
                    for (int i1 = 0; i1 < userDefineDimensionList.size(); i1++) {
                        userDefinedDimIdIndexMap.put(i1, userDefineDimensionList.get(i1).getLong("id"));
                    }
                } else {
                    List<Dimension> businessModelList = BgControlRuleUtils.getBusinessModelList(modelId, bussModelId);
                    userDefinedDimNum = businessModelList.size();
                    for (int i1 = 0; i1 < businessModelList.size(); i1++) {
                        userDefinedDimIdIndexMap.put(i1, businessModelList.get(i1).getId());
                    }
                }

                // Ids of this rule's obo group dimensions. A dimension listed here that also has
                // member ranges is exported from obomemranges instead of from the dimentions
                // lines.
                List<Long> oboDims = groupDims.stream().filter(e -> e.getBoolean("isobodim") && e.getDynamicObject("groupdim") != null)
                        .map(e -> e.getDynamicObject("groupdim").getLong("id")).collect(Collectors.toList());

                DynamicObjectCollection oboMemRanges = ruleControl.getDynamicObjectCollection(OBO_MEMRANGES);

                // Member ranges grouped by obo dimension id. Entries without an obodim are dropped
                // before grouping.
                Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemRanges.stream()
                        .filter(e -> e.getDynamicObject("obodim") != null)
                        .collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));

                DynamicObjectCollection dimentions = ruleControl.getDynamicObjectCollection("dimentions");
                for (int j = 0; j < userDefinedDimNum; j++) {
                    Long dimId = userDefinedDimIdIndexMap.get(j);
                    // The obo path applies only to grouped rules whose group dims mark this
                    // dimension as obo and that have at least one range for it. Each range is
                    // written as member#range, with the range name in the name cell and the range
                    // value in the number cell.
                    if (isGroup && IDUtils.isNotEmptyLong(dimId) && oboDims.contains(dimId) && CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(dimId))) {
                        List<DynamicObject> oboMembers = grpOboMemberRangeMap.get(dimId);
                        Set<String> oboMemberNameSet = oboMembers.stream().filter(e -> e.getDynamicObject("obomember") != null)
                                .map(e -> e.getDynamicObject("obomember").getString("name") + "#"
                                        + RangeEnum.getRangeByVal(Integer.parseInt(e.getString("memrange"))).getName()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(oboMemberNameSet)) {
                            String oboDimNameStr = String.join(",", oboMemberNameSet);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(oboDimNameStr)) {
                                //自定义维度
                                row.add(oboDimNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        Set<String> oboMemberNumberSet = oboMembers.stream().filter(e -> e.getDynamicObject("obomember") != null)
                                .map(e -> e.getDynamicObject("obomember").getString("number") + "#"
                                        + RangeEnum.getRangeByVal(Integer.parseInt(e.getString("memrange"))).getValue()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(oboMemberNumberSet)) {
                            String oboDimNumberStr = String.join(",", oboMemberNumberSet);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(oboDimNumberStr)) {
                                // 自定义维度编码
                                row.add(oboDimNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    } else {
                        // Otherwise members are read from userdefined(j+1) of every dimentions
                        // line. j is zero-based, so column j = 0 reads userdefined1. The members
                        // are collected into a set and written as names and as numbers, each
                        // joined with commas.
                        int num= j + 1;
                        Set<DynamicObject> userDefinedNumberSet = dimentions.stream()
                                .filter(e -> e.getDynamicObject("userdefined" + num) != null)
                                .map(e -> e.getDynamicObject("userdefined" + num))
                                .collect(Collectors.toSet());

                        if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                            List<String> memberNames = userDefinedNumberSet.stream().map(k -> k.getString("name")).collect(Collectors.toList());
                            String userDefinedNameStr = String.join(",", memberNames);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNameStr)) {
                                //自定义维度
                                row.add(userDefinedNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }

                        if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                            // For grouped rules each non-obo dimension multiplies descartes by its
                            // member count, for example 2 accounts and 3 departments give 6.
                            if (isGroup) {
                                descartes *= userDefinedNumberSet.size();
                            }
                            String userDefinedNumberStr = userDefinedNumberSet.stream().map(k -> k.getString("number")).collect(Collectors.joining(","));
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNumberStr)) {
                                // 自定义维度编码
                                row.add(userDefinedNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    }
                }

                // Period classify and control type are stored as index strings and exported as
                // their enum display names. An index the enum does not know gives an empty cell.
                String periodclassifyIndex = ruleControl.getString("periodclassify");
                RulePeriodClassifyEnum rulePeriodClassifyEnum = RulePeriodClassifyEnum.valueOfIndex(periodclassifyIndex);
                if (rulePeriodClassifyEnum != null) {
                    // 期间分类
                    row.add(rulePeriodClassifyEnum.getName());
                } else {
                    row.add("");
                }
                String controltypeIndex = ruleControl.getString("controltype");
                RuleControlTypeEnum ruleControlTypeEnum = RuleControlTypeEnum.valueOfIndex(controltypeIndex);
                if (ruleControlTypeEnum != null) {
                    // 控制方式
                    row.add(ruleControlTypeEnum.getName());
                } else {
                    row.add("");
                }
                BigDecimal coefficient = ruleControl.getBigDecimal("coefficient");
                // The coefficient is written with two decimals, rounded half up: 1.005 becomes
                // 1.01 and 0.8 becomes 0.80.
                coefficient = coefficient.setScale(2, RoundingMode.HALF_UP);
                row.add(coefficient.toString());
                // The beyond flag is exported as the localized yes or no text.
                if (ruleControl.getBoolean("isbeyond")) {
                    // 是否允许超预算1-是
                    row.add(ResManager.loadKDString("是", "RuleControlListPlugin_60", "epm-eb-formplugin", new Object[0]));
                } else {
                    // 是否允许超预算0-否
                    row.add(ResManager.loadKDString("否", "RuleControlListPlugin_59", "epm-eb-formplugin", new Object[0]));
                }
                long mainid = ruleControl.getLong("id");
                // Allotments are split by type: entries of type property fill the two property
                // columns, and all others fill the org columns. Each list is joined with commas
                // and may be empty.
                List<OrgMemberDto> orgMembers = ControlRuleHelper.getOrgList(new QFilter[]{new QFilter("controlrulemainid", "=", mainid)});
                // 组织编码
                row.add(orgMembers.stream().filter(k -> !"property".equals(k.getType())).map(OrgMemberDto::getNumber).collect(Collectors.joining(",")));
                // 组织名称
                row.add(orgMembers.stream().filter(k -> !"property".equals(k.getType())).map(OrgMemberDto::getName).collect(Collectors.joining(",")));
                // 持股比例编码
                row.add(orgMembers.stream().filter(k -> "property".equals(k.getType())).map(OrgMemberDto::getNumber).collect(Collectors.joining(",")));
                // 持股比例名称
                row.add(orgMembers.stream().filter(k -> "property".equals(k.getType())).map(OrgMemberDto::getName).collect(Collectors.joining(",")));
                // When the number of dimentions lines equals descartes, the size of the full cross
                // product of the members already listed, both combination cells stay empty.
                // Otherwise each line is written out. Example: 2 accounts × 3 departments = 6, so
                // a rule with 4 lines writes its 4 combinations.
                if (isGroup) {
                    if (dimentions.size() > 0 && dimentions.size() != descartes) {
                        List<String> groupByGroupNameList = new ArrayList<>(16);
                        List<String> groupByGroupNumberList = new ArrayList<>(16);
                        for (DynamicObject dimention : dimentions) {
                            List<String> groupDimNameList = new ArrayList<>(16);
                            List<String> groupDimNumberList = new ArrayList<>(16);
                            // A line without groupaccount ends the scan, and the combinations
                            // collected before it are still written.
                            if (dimention.getDynamicObject("groupaccount") == null) {
                                break;
                            }
                            groupDimNameList.add(dimention.getDynamicObject("groupaccount").getString("name"));
                            groupDimNumberList.add(dimention.getDynamicObject("groupaccount").getString("number"));
                            for (int i1 = 0; i1 < userDefinedDimNum; i1++) {
                                int j1= i1 + 1;
                                if (dimention.getDynamicObject("userdefined" + j1) != null) {
                                    groupDimNameList.add(dimention.getDynamicObject("userdefined" + j1).getString("name"));
                                    groupDimNumberList.add(dimention.getDynamicObject("userdefined" + j1).getString("number"));
                                }
                            }
                            // Each combination is the account followed by the user-defined members
                            // that are present, joined with #. Combinations are joined with
                            // commas.
                            groupByGroupNameList.add(String.join("#", groupDimNameList));
                            groupByGroupNumberList.add(String.join("#", groupDimNumberList));
                        }
                        if (CollectionUtils.isNotEmpty(groupByGroupNameList)) {
                            String groupByGroupNameStr = String.join(",", groupByGroupNameList);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(groupByGroupNameStr)) {
                                // 分组后维度名称
                                row.add(groupByGroupNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }

                        if (CollectionUtils.isNotEmpty(groupByGroupNumberList)) {
                            String groupByGroupNumberStr = String.join(",", groupByGroupNumberList);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(groupByGroupNumberStr)) {
                                // 分组后维度编码
                                row.add(groupByGroupNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                        row.add("");
                    }
                } else {
                    row.add("");
                    row.add("");
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(ruleControl.getString("illustrate"))) {
                    // 说明
                    row.add(ruleControl.getString("illustrate"));
                } else {
                    row.add("");
                }
                // Position of the illustrate cell. It gets the text style together with the group
                // name cell at index 0.
                int illustrateColumn = row.size() - 1;

                // Both dates are formatted as yyyy/MM/dd, and a missing date gives an empty cell.
                Date effectiveDate = ruleControl.getDate("effectivedate");
                if (effectiveDate != null) {
                    // 生效日期
                    String effectiveDateStr = DateTimeUtils.format(effectiveDate, "yyyy/MM/dd");
                    row.add(effectiveDateStr);
                } else {
                    row.add("");
                }

                Date invalidDate = ruleControl.getDate("invaliddate");
                if (invalidDate != null) {
                    // 失效日期
                    String invalidDateStr = DateTimeUtils.format(invalidDate, "yyyy/MM/dd");
                    row.add(invalidDateStr);
                } else {
                    row.add("");
                }
                // Row index 4 + i is used, so the first rule lands on the fifth sheet row, below
                // the template's header rows. Every value in row is a String, so the cast in the
                // loop holds.
                XSSFRow xssfRow = xssfSheet.createRow(4 + i);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    if (j == 0 || j == illustrateColumn) {
                        cell.setCellStyle(textCellStyle);
                    }
                    cell.setCellValue((String) row.get(j));
                }
                i++;
            }
        } catch (IllegalArgumentException e) {
            throw new KDBizException(ResManager.loadKDString(
                    "导出的数据字符长度过长",
                    "RuleControlListPlugin_61",
                    "epm-eb-formplugin"));
        }
        try {
            // The file name is the localized export caption. An IOException while writing becomes
            // a KDException with the system error code.
            return ImportAndExportUtil.writeFile(workBook
                    , ResManager.loadKDString("控制方式设置-导出数据", "RuleControlListPlugin_44", "epm-eb-formplugin"));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }

    }

    /**
     * Description: 白名单
     *
     */
    private void openpage() {
        // Opens the eb_whitelist list in a new main tab, with a page id built from the parameter's
        // form id and this page's id. When getView finds a view for the parameter's page id, that
        // view is activated instead of opening a new one.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_whitelist");
        formShowParameter.setCaption(ResManager.loadKDString("科目白名单设置列表", "RuleControlListPlugin_36", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        formShowParameter.setPageId(formShowParameter.getFormId() + "_" + this.getView().getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
        // 操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("白名单设置", "RuleControlListPlugin_76", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("白名单设置成功。", "RuleControlListPlugin_77","epm-eb-formplugin");
        // Logged as setwhite each time the whitelist page is opened.
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "setwhite", "setwhite", opNameBridge, opDescBridge, null);

    }

    private void reFreshBillList() {
        // The toolbar refresh reloads the list with the filter it already has. reflushBillList, by
        // contrast, also rebuilds the filter from getQfilter.
        BillList billList = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);
        billList.clearSelection();
        billList.refresh();

    }


    @Override
    public Long getModelId() {
        // Returns 0 rather than null when no model is picked, and callers test for 0L.
        DynamicObject model = this.getSelModel();
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The model F7 list is filtered by PluginUtils.setModelFilter.
        if (RuleControlListPlugin.MODEL_KEY.equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if (RuleControlListPlugin.BUSSMODEL.equals(key)) {
            // Opening the business model F7 marks the next change as made by the user (see
            // propertyChanged). It also limits the F7 list to business models of the current
            // model, added to any filters the control already holds.
            this.getPageCache().put(RuleControlListPlugin.CACHE_ISF7_BUSSMODEL_CHANGE, RuleControlListPlugin.STR_TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(RuleControlListPlugin.BUSSMODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * @Description 删除确认
     */
    private void showDeleteConfim() {
        // Deletion has two steps: this only asks for confirmation, and confirmCallBack runs
        // bardelete under the id deleterow when the user confirms.
        ListSelectedRowCollection selectedRow = ((BillList) getControl(RuleControlListPlugin.BILLLISTKEY)).getSelectedRows();
        if (selectedRow == null || selectedRow.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "RuleControlListPlugin_1", "epm-eb-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleterow", this));

    }

    private void showRuleEditForm() {
        BillList bill = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);
        ListSelectedRowCollection rows = bill.getSelectedRows();
        // Exactly one selected row is required; any other count aborts with a business exception.
        if (rows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString(
                    "请选择一行记录进行修改。", "RuleControlListPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
        if (rows != null && !rows.isEmpty()) {
            QFilter mainid = new QFilter("id", "=", IDUtils.toLong(rows.get(0).getPrimaryKeyValue()));

            // Only id and group.id are read. A positive group id means the rule belongs to a group
            // and is edited in the group form in a new tab; otherwise the single-rule dialog opens
            // as a modal.
            DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id,group.id", new QFilter[]{mainid});
            if (obj.getLong("group.id") > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                // 用新表单打开
                formShowParameter.setFormId("eb_controlrulegroupaddnew");
                // 映射数据
                Map<String, Object> params = new HashMap<>(16);
                DynamicObject model = (DynamicObject) this.getModel().getValue(RuleControlListPlugin.MODEL_KEY);
                // The group form also gets the model's showNumber, the business model id, the
                // cached dimension-id map and the pkid. Its addGroupRule callback reloads the list
                // and reopens the add form on newAgain.
                String modelCode = model.getString("showNumber");
                params.put(RuleControlListPlugin.MODEL_KEY, String.valueOf(this.getModelId()));
                params.put("bussmodel", String.valueOf(this.getBussModelId()));
                params.put(modelCacheKey, String.valueOf(this.getModelId()));
                params.put("modelCode", modelCode);
                // 主键id
                params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
                params.put("pageState", "editGroup");
                params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
                // 加入映射
                formShowParameter.setCustomParams(params);

                formShowParameter.setCaption(
                        ResManager.loadKDString("控制方式分组修改", "RuleControlListPlugin_4", "epm-eb-formplugin", new Object[0]));

                formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(formShowParameter);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                // 用新对话框打开
                formShowParameter.setFormId("eb_addbgcontrolrule");
                // 映射数据
                Map<String, Object> params = new HashMap<>(16);
                long modelId = this.getModelId();

                params.put(RuleControlListPlugin.MODEL_KEY, String.valueOf(modelId));
                // 主键id
                params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
                // 操作状态
                params.put("pageState", "edit");
                // The single-rule dialog gets the model id, pkid, the edit state and the cached
                // dimension-id map, but no business model id.
                params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
                // 加入映射
                formShowParameter.setCustomParams(params);
                formShowParameter.setCaption(
                        ResManager.loadKDString("控制方式修改", "RuleControlListPlugin_5", "epm-eb-formplugin", new Object[0]));
                // 设置回调监听

                CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
                // The addrule callback reloads the list and shows the edit or add success message
                // that the dialog returns.
                formShowParameter.setCloseCallBack(closeCallBack);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }


            // 操作日志-修改
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("修改", "RuleControlListPlugin_86", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("修改成功", "RuleControlListPlugin_16","epm-eb-formplugin");
            // The edit log is written when the form is opened, not when it is saved.
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "baredit", "baredit", opNameBridge, opDescBridge, null);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Description: 弹出分配组织窗口
     */
    private void showOrgAllotForm() {
        BillList billList = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);
        List<String> allotedOrgIds = new ArrayList<>(16);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selected rows the user gets a tip and no allotment form opens.
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedIds = new ArrayList<>(16);
        for (ListSelectedRow row : selectedRows) {
            selectedIds.add((Long) row.getPrimaryKeyValue());
        }
        // oldAllotedOrgIds is reset so that ids from an earlier single-rule allotment do not carry
        // over into a multi-rule one. For one rule it is filled again just below.
        this.getPageCache().put("oldAllotedOrgIds", null);
        // For a single rule its current orgs are stored as checkedOrgs, which getCheckedOrg
        // returns, and their ids as oldAllotedOrgIds.
        if (selectedRows.size() == 1) {
            Long mainid = (Long) selectedRows.get(0).getPrimaryKeyValue();
            QFilter qEntryId = new QFilter("controlrulemainid", "=", mainid);
            List<OrgMemberDto> orgRange = ControlRuleHelper.getOrgList(new QFilter[]{qEntryId});
            this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(orgRange));
            allotedOrgIds = orgRange.stream().map(allotOrg -> String.valueOf(allotOrg.getId())).collect(Collectors.toList());
            this.getPageCache().put("oldAllotedOrgIds", ObjectSerialUtil.toByteSerialized(allotedOrgIds));
        }
        // Each selected rule is loaded in full and turned into a ControlRuleAllotOrgPojo that
        // describes its account and control dimension members, so that checkSameMemberCompose can
        // compare the rules pairwise.
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(this.getModelId(),getBussModelId());
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        DynamicObject[] mainObjs = BusinessDataServiceHelper.load(selectedIds.toArray(), dy.getDataEntityType());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        Dimension account = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        Long accountId = account.getId();
        List<ControlRuleAllotOrgPojo> rules = ControlRuleHelper.getControlRuleAllotOrgPojos(mainObjs,
                controlDimMap, accountId, modelCache,getBussModelId());
        Set<Long> repeats = checkSameMemberCompose(rules, accountId);
        // If two selected rules share an account with the same member combination, allotment stops
        // and the tip lists those accounts by name. Account ids the model cache cannot resolve are
        // left out of the tip.
        if (!repeats.isEmpty()) {
            String tip = repeats.stream().filter(k -> modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, k) != null)
                    .map(k -> modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, k).getName()).collect(Collectors.joining(","));
            this.getView().showTipNotification(ResManager.loadResFormat("分配组织的控制方式中包含相同科目和自定义维度的成员组合，不允许分配相同组织。科目：%1",
                    "", "", new Object[]{tip}));
            return;
        }
        //缓存选中行的表id
        this.getPageCache().put("selectedEntryRowIds", ObjectSerialUtil.toByteSerialized(IDUtils.toStrings(selectedIds)));
        // Opens the org selection through the one-argument showOrgAllotForm, with this plugin as
        // the argument.
        this.showOrgAllotForm(this);
    }

    /**
     * Compares every pair of rules once (i < j) and returns the account member ids for which
     * checkControlRuleSameMembers reports an overlap. An account is checked for a pair only when
     * both rules contain it and their user-defined dimension compositions are equal.
     */
    private Set<Long> checkSameMemberCompose(List<ControlRuleAllotOrgPojo> rules, Long accountId) {
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(this.getModelId(),getBussModelId());
        int length = rules.size();
        Set<Long> repeatAccounts = new HashSet<>();
        // 两两比较所选控制方式，找出科目和自定义维度成员组合重复的科目
        for (int i = 0; i < length; i++) {
            ControlRuleAllotOrgPojo rule1 = rules.get(i);

            for (int j = i + 1; j < length; j++) {
                ControlRuleAllotOrgPojo rule2 = rules.get(j);

                // Both index maps are keyed first by dimension id, so get(accountId) yields each
                // rule's map from account member id to a set of indexes.
                Map<Long, Map<Long, Set<Integer>>> ruleDimMembersIndexMap = rule1.getOblIndex();
                Map<Long, Map<Long, Set<Integer>>> oldRuleDimMembersIndexMap = rule2.getOblIndex();

                Map<Long, Set<Integer>> accountMembersIndexMap = ruleDimMembersIndexMap.get(accountId);
                Map<Long, Set<Integer>> oldAccountMembersIndexMap = oldRuleDimMembersIndexMap.get(accountId);
                //取成员数量多的一个维度
                Long maxCountControlDimId = rule1.getMaxCountNoOblDimId();
                if (rule2.getMaxNoOblDimCount().compareTo(rule1.getMaxNoOblDimCount()) > 0) {
                    maxCountControlDimId = rule2.getMaxCountNoOblDimId();
                }
                Map<Long, Set<Integer>> maxUserDefineMembersIndexMap = ruleDimMembersIndexMap.get(maxCountControlDimId);
                Map<Long, Set<Integer>> oldMaxUserDefineMembersIndexMap = oldRuleDimMembersIndexMap.get(maxCountControlDimId);

                List<Long[]> retainRuleMembers = new ArrayList<>(16);
                List<Long[]> oldRetainRuleMembers = new ArrayList<>(16);
                Set<Integer> accountIndexSet = new HashSet<>(16);
                Set<Integer> oldAccountIndexSet = new HashSet<>(16);
                // When a rule has no index entry for the account dimension, its plain account
                // members from getNoOblMembers are used instead.
                Set<Long> accountIds = accountMembersIndexMap == null ? rule1.getNoOblMembers().get(accountId) : accountMembersIndexMap.keySet();
                Set<Long> oldAccountIds = oldAccountMembersIndexMap == null ? rule2.getNoOblMembers().get(accountId) : oldAccountMembersIndexMap.keySet();
                boolean hasOver = false;

                // Iterating the smaller of the two account sets is enough, since only accounts
                // present in both rules can overlap.
                if (accountIds.size() < oldAccountIds.size()) {
                    for (Long accountMemberId : accountIds) {
                        Set<Integer> accountMemberIndexSet = getMemberIndexSet(accountMembersIndexMap, accountMemberId);
                        Set<Integer> oldAccountMemberIndexSet = getMemberIndexSet(oldAccountMembersIndexMap, accountMemberId);
                        if (oldAccountIds.contains(accountMemberId) && rule1.getUserDefineDimCompose().equals(rule2.getUserDefineDimCompose())) {
                            hasOver = checkControlRuleSameMembers(controlDimMap, maxCountControlDimId, maxUserDefineMembersIndexMap,
                                    oldMaxUserDefineMembersIndexMap, rule1, rule2, retainRuleMembers, oldRetainRuleMembers,
                                    accountIndexSet, oldAccountIndexSet, accountMemberIndexSet, oldAccountMemberIndexSet);
                        }
                        if (hasOver) {
                            repeatAccounts.add(accountMemberId);
                        }
                    }
                } else {
                    for (Long accountMemberId : oldAccountIds) {
                        Set<Integer> accountMemberIndexSet = getMemberIndexSet(accountMembersIndexMap, accountMemberId);
                        Set<Integer> oldAccountMemberIndexSet = getMemberIndexSet(oldAccountMembersIndexMap, accountMemberId);
                        if (accountIds.contains(accountMemberId) && rule1.getUserDefineDimCompose().equals(rule2.getUserDefineDimCompose())) {
                            hasOver = checkControlRuleSameMembers(controlDimMap, maxCountControlDimId, maxUserDefineMembersIndexMap,
                                    oldMaxUserDefineMembersIndexMap, rule1, rule2, retainRuleMembers, oldRetainRuleMembers,
                                    accountIndexSet, oldAccountIndexSet, accountMemberIndexSet, oldAccountMemberIndexSet);
                        }
                        if (hasOver) {
                            repeatAccounts.add(accountMemberId);
                        }
                    }
                }
            }
        }
        return repeatAccounts;
    }


    /**
     * @Description 缺省
     */
    private void bardefault() {
        // The model must be picked first. The model's default rule (isdefault '1') is opened for
        // editing, or a new one is created.
        Long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择体系", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 查询体系下的缺省控制方式
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qDefault = new QFilter("isdefault", "=", '1');
        DynamicObject dy = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id", new QFilter[]{qModel, qDefault});

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_adddefaultrule");
        Map<String, Object> params = new HashMap<>(16);
        params.put(RuleControlListPlugin.MODEL_KEY, String.valueOf(modelId));
        formShowParameter.setCaption(
                ResManager.loadKDString("缺省控制方式", "RuleControlListPlugin_8", "epm-eb-formplugin", new Object[0]));

        // 设置回调监听
        CloseCallBack closeCallBack = new CloseCallBack(this, "setDefault");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (dy != null) {
            String pkid = dy.getString("id");
            //要是存的是0 删了然后创建新的 不是0就编辑
            if (pkid.equals("0")) {
                // The delete must remove exactly one record. It is logged first, and any other
                // count then stops with an error instead of opening the form.
                int num = DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter[]{qModel, qDefault});
                // 操作日志-删除
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "RuleControlListPlugin_9", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("删除%1$s张单据成功。", "RuleControlListPlugin_10","epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "bardefault", "bardefault", opNameBridge, opDescBridge, new String[]{String.valueOf(num)});
                if (num != 1) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("旧缺省设置数据读取出错。", "RuleControlListPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                params.put("pageState", "new");
            } else {
                // A non-zero id opens the existing default rule in edit mode.
                params.put("pkid", pkid);// 主键id
                // 操作状态
                params.put("pageState", "edit");
            }

        } else {
            // 操作状态
            params.put("pageState", "new");
        }

        // 加入映射
        formShowParameter.setCustomParams(params);
        // 用新对话框打开
        this.getView().showForm(formShowParameter);
        // 操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("缺省设置", "RuleControlListPlugin_78", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("缺省设置成功", "RuleControlListPlugin_79","epm-eb-formplugin");
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "bardefault", "bardefault", opNameBridge, opDescBridge, null);
    }


    /**
     * @Description 删除
     */
    private void bardelete() {
        // Deletes the selected rules, their group records and their org allotments in one
        // transaction. Any exception marks the transaction for rollback and is rethrown as a
        // business error, so the refresh after the block runs only when no exception escaped.
        try (TXHandle th = TX.required()) {
            try {
                ListSelectedRowCollection selectedRow = ((BillList) getControl(RuleControlListPlugin.BILLLISTKEY)).getSelectedRows();

                // Selected ids are collected in a set, so each rule is deleted once.
                Set<Object> mainIds = new HashSet<>(16);
                for (ListSelectedRow row : selectedRow) {
                    mainIds.add(row.getPrimaryKeyValue());
                }
                List<Long> groupIds = new ArrayList<>(16);
                List<String> delList = new ArrayList<>(mainIds.size());
                DynamicObjectCollection entityInGroup = QueryServiceHelper.query("eb_bgcontrolrulemain", "id,group.id,group.groupname,group.groupseq",
                        new QFilter[]{new QFilter("id", "in", mainIds)});
                StringBuilder stringBuilder = new StringBuilder();
                // For a rule in a group, the group record itself is deleted and the log names it
                // as groupname(seq). Ungrouped rules are logged by id.
                for (DynamicObject doc : entityInGroup) {
                    if (!groupIds.contains(doc.get("group.id")) && doc.getInt("group.id") != 0) {
                        groupIds.add(doc.getLong("group.id"));
                        stringBuilder.setLength(0);
                        delList.add(
                                stringBuilder.append(doc.getString("group.groupname")).append("(").append(doc.getInt("group.groupseq")).append(")").toString());
                    } else {
                        delList.add(String.valueOf(doc.getLong("id")));
                    }
                }
                if (!groupIds.isEmpty()) {
                    DeleteServiceHelper.delete("eb_bgcontrolrulegroup", new QFilter[]{new QFilter("id", "in", groupIds.toArray())});
                }
                // Rules are deleted by id, and allotments by their controlrulemainid.
                DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(mainIds.toArray()))});
                DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "in", IDUtils.toLongs(mainIds.toArray()))});
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("删除成功", "RuleControlListPlugin_12", "epm-eb-formplugin", new Object[0]));
                // 操作日志-删除
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "RuleControlListPlugin_9", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，删除成功。", "RuleControlListPlugin_87", "epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "deleterow", "deleterow", opNameBridge, opDescBridge, new String[]{org.apache.commons.lang.StringUtils.join(delList, ",")});
            } catch (Exception e) {
                th.markRollback();
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        this.reflushBillList();
    }

    /**
     * Description:获取列表上下行
     *
     * @param btn
     * @param key
     * @param billList
     */
    private void getUpOrDown(String[] btn, String key, BillList billList) {
        // Moves the selection through the matches stored by the last Search. indexList holds the
        // matching row positions, and rowCount is the current position inside indexList, not a row
        // number.
        String indexListStr = this.getPageCache().get("indexList");
        if (org.apache.commons.lang.StringUtils.isEmpty(indexListStr)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Integer> indexList = (List<Integer>) SerializationUtils.deSerializeFromBase64(indexListStr);

        if (indexList == null || indexList.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Search sets rowCount to 0 whenever it stores a non-empty indexList, so rowCount is
        // present whenever this point is reached.
        int rowCount = Integer.parseInt(this.getPageCache().get("rowCount"));
        // btn[0] is the up button. Up stops at position 0 and down stops at the last position.
        // Example: matches at rows [2, 5, 9] with rowCount 1: down sets rowCount to 2 and selects
        // row 9, and another down only shows the last-record tip.
        if (btn[0].equals(key)) {
            if (0 == rowCount) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前是第一条数据。", "RuleControlListPlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
            rowCount -= 1;
        } else {
            if (indexList.size() - 1 == rowCount) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前是最后一条数据。", "RuleControlListPlugin_15", "epm-eb-formplugin", new Object[0]));
                return;
            }
            rowCount += 1;
        }
        this.getPageCache().put("rowCount", String.valueOf(rowCount));
        Integer integer = indexList.get(rowCount);
        billList.selectRows(integer);

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The group form reloads the list when it closes, and a return of newAgain opens a fresh
        // group add form.
        if ("addGroupRule".equals(actionId)) {
            this.reflushBillList();
            Object backData = evt.getReturnData();
            if (backData != null && backData.equals("newAgain")) {
                this.showAddGroupRuleForm();
            }
        } else if ("addrule".equals(actionId)) {
            // The rule dialog's return value chooses the follow-up: newAgain reopens the add
            // dialog, and editSuccess or addSuccess shows the matching message.
            this.reflushBillList();
            Object backData = evt.getReturnData();
            log1.info("closedCallBack-newAgain=" + backData);
            if ("newAgain".equals(backData)) {
                this.showRuleAddForm();
            }
            if ("editSuccess".equals(backData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "RuleControlListPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
            if ("addSuccess".equals(backData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("新增成功", "RuleControlListPlugin_17", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("orgSelect".equals(actionId)) {
            // A null return means the org picker was closed without a choice, so the rules keep
            // their allotments.
            if (evt.getReturnData() == null) {
                return;
            }
            DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
            // The chosen orgs replace checkedOrgs before validation, so getCheckedOrg returns the
            // new choice from here on.
            List<OrgMemberDto> chooseOrg = returnData.stream().map(k -> new OrgMemberDto(k)).collect(Collectors.toList());
            this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(chooseOrg));
            // Reads back the rule ids that showOrgAllotForm cached before the picker opened.
            List<Long> selectedRowIds = IDUtils.$toLongs(ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectedEntryRowIds")));
            List<String> errorInfo = new ArrayList<>(16);
            List<String> selRows = IDUtils.toStrings(selectedRowIds);
            try {
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
                DynamicObject[] choosedObjs = (DynamicObject[]) BusinessDataServiceHelper.load(selectedRowIds.toArray(), dy.getDataEntityType());
                // If validation throws, the error is shown and nothing is deleted or saved.
                errorInfo = valideBeforeSave(choosedObjs);
            } catch (Exception e) {
                log.error("rulecontrollist_orgselect_error:", e);
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("分配组织", "RuleControlListPlugin_83", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，分配组织失败。", "RuleControlListPlugin_85","epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "orgSelect", "orgSelect", opNameBridge, opDescBridge, selRows.toArray(new String[0]));
                this.getView().showErrorNotification(e.toString());
                return;
            }
            // Validation errors are shown in an error list form and logged as a failed allotment;
            // the existing allotments remain as they were.
            if (!errorInfo.isEmpty()) {
                CommonServiceHelper.showErrorInfoForm(this.getView(), new ArrayList<>(errorInfo),
                        ResManager.loadKDString("控制方式分配组织失败。", "RuleControlListPlugin_65", "epm-eb-formplugin", new Object[0]));
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("分配组织", "RuleControlListPlugin_83", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，分配组织失败。", "RuleControlListPlugin_85","epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "orgSelect", "orgSelect", opNameBridge, opDescBridge, selRows.toArray(new String[0]));
                return;
            }
            // Allotments of all selected rules are deleted first. Each rule is then reloaded,
            // given the chosen orgs through setOrg, and saved one at a time.
            DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "in", selectedRowIds)});
            selectedRowIds.forEach(rowId -> {
                DynamicObject mainDynamic = BusinessDataServiceHelper.loadSingle(rowId, "eb_bgcontrolrulemain");
                this.setOrg(mainDynamic);
                SaveServiceHelper.save(new DynamicObject[]{mainDynamic});
            });
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("分配成功", "RuleControlListPlugin_19", "epm-eb-formplugin", new Object[0]));
            // 操作日志-分配组织
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("分配组织", "RuleControlListPlugin_83", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，分配组织成功。", "RuleControlListPlugin_84","epm-eb-formplugin");
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "orgSelect", "orgSelect", opNameBridge, opDescBridge, selRows.toArray(new String[0]));
            this.reflushBillList();
        } else if ("setDefault".equals(actionId)) {
            // 缺省设置关闭后无需处理
        } else if ("importPage".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // Only a "success" return reloads the list, shows the message and logs the import.
            if (returnData != null && returnData.equals("success")) {
                this.reflushBillList();
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "RuleControlListPlugin_40", "epm-eb-formplugin", new Object[0]));
                // 操作日志
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("导入成功", "RuleControlListPlugin_81","epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "importPage", "importPage", opNameBridge, opDescBridge, null);
            }
        }
    }

    private boolean dateOverlap(String repeatStrDim, SimpleDateFormat sdf, Date newEffectiveDate, Date newInvalidDate, Date oldEffectiveDate, Date oldInvalidDate) {
        try {
            newEffectiveDate = newEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(newEffectiveDate));
            newInvalidDate = newInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(newInvalidDate));
            oldEffectiveDate = oldEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(oldEffectiveDate));
            oldInvalidDate = oldInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(oldInvalidDate));
            return newEffectiveDate.compareTo(oldInvalidDate) <= 0 && oldEffectiveDate.compareTo(newInvalidDate) <= 0;
        } catch (ParseException e) {
            log.error(e.toString());
            this.getView().showErrorNotification(e.toString());
            return false;
        }
    }

    /**
     * 超链接显示的对话框
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        // Dispatches on the clicked column: showaccount, show1..show7 (five characters with the
        // digit at index 4, so "show3" gives "3"), or showorgrange. The rule id comes from the
        // cache that listRowClick fills.
        super.hyperLinkClick(hyperLinkEvent);
        String column = hyperLinkEvent.getFieldName();
        String rowId = this.getPageCache().get("currentClickRowEntryKey");

        if ("showaccount".equals(column)) {
            showAccountsForm(rowId);
        } else if (column.length() == 5 && column.contains("show")) {
            showDimsForm(rowId, column.substring(4, 5));
        } else if ("showorgrange".equals(column)) {
            showOrgRangeInfoForm(rowId);
        }
    }

    /**
     * @Description 显示维度对话框
     */
    private void showDimsForm(String rowId, String columnIndex) {
        // Collects the member ids of one dimension column of a rule. The column digit selects
        // userdefinedN, which maps to a dimension id; obo ranges for that dimension are expanded
        // through the model cache, and otherwise the ids come from the dimentions lines.
        List<String> memberIds = new ArrayList<>(16);
        // 自定义字段与维度id的对应关系
        Map<String, Long> needDefineDimAndId = Maps.newLinkedHashMap();

        Long modelId = getModelId();
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }

        DynamicObject controlRule = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(rowId), "eb_bgcontrolrulemain");
        DynamicObjectCollection oboMemRanges = controlRule.getDynamicObjectCollection(OBO_MEMRANGES);
        //获取当前自定义列号对应的自定义维度
        Long userDefinedDimId = needDefineDimAndId.get("userdefined" + columnIndex);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        if (oboMemRanges != null && !oboMemRanges.isEmpty()) {
            Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemRanges.stream()
                    .filter(e -> e.getDynamicObject("obodim") != null)
                    .collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));
            if (CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(userDefinedDimId))) {
                Dimension dimension = modelCache.getDimension(userDefinedDimId);
                List<Member> oboMembers = new ArrayList<>(16);
                List<DynamicObject> oboMemberDyns = grpOboMemberRangeMap.get(userDefinedDimId);
                for (DynamicObject controlRuleOboMember : oboMemberDyns) {
                    DynamicObject oboMember = controlRuleOboMember.getDynamicObject("obomember");
                    String number = oboMember.getString("number");
                    String scope = controlRuleOboMember.getString("memrange");
                    RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                    // Each obo range is expanded into members through the cache using the member
                    // number and the range value. distinct then removes members reached by more
                    // than one range.
                    List<Member> members = modelCache.getMember(dimension.getNumber(), null, number, range.getValue());
                    oboMembers.addAll(members);
                }
                List<Long> oboMemberIds = oboMembers.stream().distinct().map(BaseCache::getId).collect(Collectors.toList());
                memberIds.addAll(IDUtils.toStrings(oboMemberIds));
            } else {
                DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
                for (int i = 0; i < dims.size(); i++) {
                    // Each line is searched across its seven slots. The first slot whose stored
                    // dimension id equals the column's dimension supplies the member id; lines
                    // without such a slot add nothing, and ids repeated across lines are kept.
                    for (int j = 1; j <= 7; j++) {
                        Long userDefinedDimIdByData = ((DynamicObject) dims.get(i)).getLong("userdefineddimid" + j);
                        if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                            String id = ((DynamicObject) dims.get(i)).getDynamicObject("userdefined" + j).getString("id");
                            memberIds.add(id);
                            break;
                        }
                    }
                }
            }
        } else {
            //自定义维度
            DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
            for (int i = 0; i < dims.size(); i++) {
                for (int j = 1; j <= 7; j++) {
                    Long userDefinedDimIdByData = ((DynamicObject) dims.get(i)).getLong("userdefineddimid" + j);
                    if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                        String id = ((DynamicObject) dims.get(i)).getDynamicObject("userdefined" + j).getString("id");
                        memberIds.add(id);
                        break;
                    }
                }
            }
        }
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("dimIds", memberIds);
        // Ordinary models pass the column digit. BGMD and BG models instead pass the dimension
        // number from definedNumbers, which getBusinessModel caches, at index digit minus one
        // (column "2" reads index 1), and set a caption that carries the dimension's name.
        if (!checkBgmdModel(getModelId()) && !ModelUtil.isBGModel(getModelId())) {
            formShow.setCustomParam("columnIndex", columnIndex);
        } else {
            String definedNumbers = this.getPageCache().get("definedNumbers");
            List<String> objects = SerializationUtils.fromJsonString(definedNumbers, List.class);
            String s = objects.get(Integer.parseInt(columnIndex) - 1);
            Dimension dimension = modelCache.getDimension(s);
            formShow.setCaption(ResManager.loadResFormat("控制方式设置_%1详情", "RuleControlListPlugin_39", "epm-eb-formplugin", new Object[]{dimension.getName()}));
            formShow.setCustomParam("dimNumber", s);
        }
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_controlruledims");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }


    /**
     * @Description 显示科目对话框
     */
    private void showAccountsForm(String rowId) {
        // Queries eb_bgcontrolruleaccount with id equal to the rule id and passes the account ids
        // found to the eb_controlruleaccounts dialog.
        QFilter qfRowId = new QFilter("id", "=", IDUtils.toLong(rowId));
        DynamicObjectCollection accounts = QueryServiceHelper.query("eb_bgcontrolruleaccount", "id,account.id,account.number,account.name", new QFilter[]{qfRowId});
        List<String> accountIds = new ArrayList<>(16);
        accounts.forEach(account -> {
            String id = account.getString("account.id");
            accountIds.add(id);
        });

        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("accountIds", accountIds);
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_controlruleaccounts");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    /**
     * @Description 显示已分配组织窗口
     */
    private void showOrgRangeInfoForm(String entryId) {
        // Passes the allotment maps unchanged together with their orgId values. viewId comes from
        // the first allotment's view entry and stays unset when the rule has no allotments.
        QFilter qEntryId = new QFilter("controlrulemainid", "=", IDUtils.toLong(entryId));
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qEntryId});
        List<String> orgIds = docs.stream().map(item -> item.get("orgId")).collect(Collectors.toList());

        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("checkedOrg", docs);
        formShow.setCustomParam("orgIds", orgIds);
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setCustomParam("businessModel", this.getBussModelId());
        if (!docs.isEmpty()) {
            formShow.setCustomParam("viewId", docs.get(0).get("view"));
        }
        formShow.setFormId("eb_ruleallotorginfo");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }


    /**
     * 提示确认框的回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();

        // Only the deleterow callback is handled, and only a Yes result runs bardelete.
        switch (callBackId) {
            case "deleterow":
                if (MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
                    this.bardelete();
                }
                break;
        }
    }

    // region 弹出界面集合

    /**
     * @Description 弹出新增控制规则对话框
     */
    private void showRuleAddForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_addbgcontrolrule");
        Map<String, Object> params = new HashMap<>(16);
        long modelId = this.getModelId();
        // Without a model the dialog does not open and the user gets a tip.
        if (modelId == 0L) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择体系", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }

        params.put(RuleControlListPlugin.MODEL_KEY, String.valueOf(modelId));
        params.put("pageState", "add");

        Long bussModelId = this.getBussModelId();
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);

        // 用新对话框打开
        formShowParameter
                .setCaption(ResManager.loadKDString("控制方式新增", "RuleControlListPlugin_26", "epm-eb-formplugin", new Object[0]));

        CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
        // 操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增", "RuleControlListPlugin_73", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("新增成功", "RuleControlListPlugin_17","epm-eb-formplugin");
        // The add log is written when the dialog opens, not when the rule is saved.
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "baradd", "baradd", opNameBridge, opDescBridge, null);
    }

    /**
     * @Description 弹出新增分组控制规则对话框
     */
    private void showAddGroupRuleForm() {
        // Without a model the group form does not open and the user gets a tip.
        if (this.getModelId() == 0L) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择体系", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // 用新表单打开
        formShowParameter.setFormId("eb_controlrulegroupaddnew");
        // 映射数据
        Map<String, Object> params = new HashMap<>(16);
        params.put(RuleControlListPlugin.MODEL_KEY, String.valueOf(this.getModelId()));
        params.put(modelCacheKey, String.valueOf(this.getModelId()));
        // 操作状态
        params.put("pageState", "addGroup");

        Long bussModelId = this.getBussModelId();
        params.put("bussmodel", String.valueOf(bussModelId));
        // 加入映射
        formShowParameter.setCustomParams(params);
        formShowParameter
                .setCaption(ResManager.loadKDString("控制方式分组新增", "RuleControlListPlugin_27", "epm-eb-formplugin", new Object[0]));

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));

        // Opened in a new main tab. The addGroupRule callback reloads the list when the tab
        // closes.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
        // 操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增分组控制", "RuleControlListPlugin_74", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("新增分组控制成功。", "RuleControlListPlugin_75","epm-eb-formplugin");
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "add_group", "add_group", opNameBridge, opDescBridge, null);
    }

    /**
     * @Description BillList上的刷新
     */
    private void reflushBillList() {
        // Runs after changes to the model or the rules: it re-evaluates whether the business model
        // F7 is visible, replaces the list filter with getQfilter, clears the selection and
        // reloads.
        if (this.getSelModel() != null) {
            this.setDTAndATVisible();
        }
        BillList list = (BillList) this.getControl(RuleControlListPlugin.BILLLISTKEY);
        // 设置过滤器
        QFilter qFilter = this.getQfilter();
        list.setFilter(qFilter);

        // Both the selected-row collection and the control's selection are cleared, so stale ids
        // cannot feed the next edit, delete or allotment.
        list.getSelectedRows().clear();
        list.clearSelection();
        list.refresh();
    }

    /**
     * 获取BillList过滤条件
     *
     * @return QFilter
     */
    private QFilter getQfilter() {

        // Limits the list to the current model's non-default rules (isdefault '0'), and for a BGMD
        // model with a business model id, also to that business model. Example: model 100, BGMD,
        // business model 7 gives model = 100 and isdefault = '0' and bussmodel = 7.
        Long modelId = this.getModelId();
        QFilter qModel = new QFilter("model", "=", modelId);
        qModel.and(new QFilter("isdefault", "=", '0'));
        Long bussModelId = this.getBussModelId();
        // 增加业务模型过滤
        if (checkBgmdModel(modelId) && (IDUtils.isNotEmptyLong(bussModelId))) {
            qModel.and(new QFilter("bussmodel", "=", bussModelId));
        }
        return qModel;
    }

    /**
     * 获取业务模型ID
     *
     * @return 业务模型ID/0
     */
    @Override
    public Long getBussModelId() {

        // An empty field falls back to the business model numbered AunnalBudget under the current
        // model. A value that is not a DynamicObject gives 0.
        Object obj = this.getModel().getValue(RuleControlListPlugin.BUSSMODEL);
        if (obj == null) {
            // 返回年度预算的id
            return getBussModelIdByNumber("AunnalBudget");
        }

        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        }

        return 0L;
    }


    /**
     * 根据编码获取业务模型ID
     *
     * @param number 业务模型编码
     * @return 业务模型ID
     */
    private Long getBussModelIdByNumber(String number) {
        // Loads the matching business models ordered by createdate desc and takes the first value
        // the returned map yields. The result is 0 when none match.
        Long busModelId = 0L;
        QFilter qf1 = new QFilter("model", "=", this.getModelId());
        qf1.and(new QFilter("number", "=", number));
        Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "id", new QFilter[]{qf1}, "createdate desc");
        if (busModels == null || busModels.size() == 0) {
            return busModelId;
        }
        DynamicObject busmodel = busModels.values().toArray(new DynamicObject[0])[0];
        if (busmodel != null) {
            busModelId = busmodel.getLong("id");
        }
        return busModelId;
    }


    // endregion

    /**
     * @Description 设置数据集合
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs providerArgs) {
        // 重写listdataprovider，返回一个新的listdataprovider
        providerArgs.setListDataProvider(new ListDataProvider() {
            // Loads the page and fills the display-only columns showorgrange, showgroup,
            // showaccount, showgroupdim and show1..show7. Each is added to the row type as a
            // TextProp when it is missing and is built from its own query over the page's rule
            // ids.
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                List<ListField> listFields = super.getListFields();
                for (ListField field : listFields) {
                    // Before the page is fetched, group sequence is forced ascending and creation
                    // date descending on any list field whose name contains those keys.
                    if (field.getFieldName().contains("group.groupseq")) {
                        field.setSortType(SortType.ASC);
                    }
                    if (field.getFieldName().contains("createdate")) {
                        field.setSortType(SortType.DESC);
                    }
                }
                DynamicObjectCollection allRows = super.getData(start, limit);

                Long modelId = RuleControlListPlugin.this.getModelId();
                // With no model the page is returned without the display columns filled.
                if (IDUtils.isEmptyLong(modelId)) {
                    return allRows;
                }

                List<Long> mainIds = allRows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                // Row positions are recorded in page order, so Search can map a matching rule id
                // back to its row index on this page. Rules on other pages are not in the map.
                Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(mainIds.size());
                for (int i = 0; i < mainIds.size(); i++) {
                    billListApRowMap.put(mainIds.get(i), i);
                }
                RuleControlListPlugin.this.getPageCache().put(RuleControlListPlugin.CACHE_BILL_LIST_AP_ROW, SerializationUtils.serializeToBase64(billListApRowMap));

                QFilter qfOrg = new QFilter("controlrulemainid", "in", mainIds.toArray());
                List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{qfOrg});
                // Org names of each rule are joined with commas. Rules without allotments have no
                // entry and get a null showorgrange.
                Map<Long, String> orgRanges = records.stream().collect(Collectors.groupingBy(k ->
                                IDUtils.toLong(k.get("controlrulemainid")),
                        Collectors.mapping(item -> item.get("orgName"),
                                Collectors.joining(","))));
                // orgNameMap is stored only when this page has allotments; a page without any
                // leaves the map cached earlier in place for Search.
                if (records.size() > 0 && orgRanges.size() > 0) {
                    RuleControlListPlugin.this.getPageCache().put("orgNameMap", SerializationUtils.serializeToBase64(orgRanges));
                }

                for (DynamicObject row : allRows) {
                    if (!row.getDataEntityType().getProperties().containsKey("showorgrange")) {
                        TextProp showorgrange = new TextProp();
                        showorgrange.setName("showorgrange");
                        row.getDataEntityType().getProperties().add(showorgrange);
                    }
                    // 设置多选组织
                    Long entryentityId = row.getLong("id");
                    String orgRange = orgRanges.get(entryentityId);
                    row.set("showorgrange", orgRange);
                }

                // The dimensions that map to columns are the business model's dimensions for BGMD
                // or BG models and the model's user-defined dimensions otherwise. controlDims
                // holds their ids.
                Map<String, Long> needDefineDimAndId;
                if (RuleControlListPlugin.this.checkBgmdModel(RuleControlListPlugin.this.getModelId())
                        || ModelUtil.isBGModel(RuleControlListPlugin.this.getModelId())) {
                    // 获取业务模型自定义维度
                    needDefineDimAndId = RuleControlListPlugin.this.getUserDefinedDimAndId(RuleControlListPlugin.this.getModelId());
                } else {
                    needDefineDimAndId = RuleControlListPlugin.this.getEbUserDefinedDimAndId(RuleControlListPlugin.this.getModelId());
                }

                List<Long> controlDims = needDefineDimAndId.values().stream().collect(Collectors.toList());

                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                QFilter qfMainIds = new QFilter("id", "in", mainIds.toArray());
                DataSet groupDimRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "eb_bgcontrolrulemain",
                        "id,groupdims.groupdim.id,groupdims.groupdim.name,groupdims.groupdim.number,groupdims.isobodim,groupdims.ismemberrange", new QFilter[]{qfMainIds}, "");
                Map<String, List<String>> groupDimMap = new HashMap<>(16);
                while (groupDimRows.hasNext()) {
                    Row row = groupDimRows.next();

                    String mainId = row.getString("id");
                    Long groupDimId = row.getLong("groupdims.groupdim.id");
                    // A group dim is kept only when its id is set, the model cache knows the
                    // dimension, and it is one of the column dimensions. Obo dims get the
                    // localized obo-grouping suffix added to their name.
                    if (IDUtils.isEmptyLong(groupDimId)
                            || modelCacheHelper.getDimension(groupDimId) == null
                            || !controlDims.contains(groupDimId)) {
                        continue;
                    }
                    String groupDimName = row.getString("groupdims.groupdim.name");
                    if (row.getBoolean("groupdims.isobodim")) {
                        groupDimName = ResManager.loadResFormat("%1（逐一成员分组）", "ControlRuleGroupAddPlugin_30", "epm-eb-formplugin", new Object[]{groupDimName});
                    }
                    List<String> groupDimNameList = groupDimMap.computeIfAbsent(mainId, k -> new ArrayList<>(16));
                    groupDimNameList.add(groupDimName);
                }
                groupDimRows.close();

                // For each rule and obo dimension, the ranges are expanded into members through
                // the cache and their distinct names are joined. The text is stored under the
                // showN key whose userdefinedN maps to that dimension, and it later replaces the
                // plain member names for that column.
                DynamicObjectCollection oboMemberRanges = QueryServiceHelper.query(this.getClass().getName(), "eb_bgcontrolrulemain",
                        "id,obomemranges.obomember.id,obomemranges.obomember.name,obomemranges.obomember.number,obomemranges.obodim.id,obomemranges.obodim.name,obomemranges.obodim.number,obomemranges.memrange",
                        new QFilter[]{qfMainIds}, "");
                Map<Long, Map<String, String>> oboMemberMap = new HashMap<>(allRows.size());
                if (oboMemberRanges != null && !oboMemberRanges.isEmpty()) {
                    Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemberRanges.stream()
                            .collect(Collectors.groupingBy(k -> k.getLong("id")));
                    for (Map.Entry<Long, List<DynamicObject>> entry : grpOboMemberRangeMap.entrySet()) {
                        Long mainId = entry.getKey();
                        Map<Long, List<DynamicObject>> collect = entry.getValue().stream()
                                .collect(Collectors.groupingBy(k -> k.getLong("obomemranges.obodim.id")));
                        for (Map.Entry<Long, List<DynamicObject>> entryByOboDim : collect.entrySet()) {
                            Long oboDimId = entryByOboDim.getKey();
                            Dimension dimension = modelCacheHelper.getDimension(oboDimId);
                            if (dimension == null || !controlDims.contains(oboDimId)) {
                                continue;
                            }
                            // 逐一成员范围数据集
                            List<DynamicObject> value = entryByOboDim.getValue();
                            List<Member> oboMembers = new ArrayList<>(oboMemberRanges.size());
                            for (DynamicObject controlRuleOboMember : value) {
                                Long oboMemberId = controlRuleOboMember.getLong("obomemranges.obomember.id");
                                if (IDUtils.isEmptyLong(oboMemberId)) {
                                    continue;
                                }
                                String number = controlRuleOboMember.getString("obomemranges.obomember.number");
                                String scope = controlRuleOboMember.getString("obomemranges.memrange");
                                RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                                List<Member> members = modelCacheHelper.getMember(dimension.getNumber(), null, number, range.getValue());
                                oboMembers.addAll(members);
                            }

                            List<String> oboMemberNames = oboMembers.stream().distinct().map(Member::getName).collect(Collectors.toList());
                            String join = String.join(",", oboMemberNames);
                            String oboMemberKey = "";
                            for (Map.Entry<String, Long> keyAndIdEntry : needDefineDimAndId.entrySet()) {
                                String key = keyAndIdEntry.getKey();
                                Long dimId = keyAndIdEntry.getValue();
                                if (dimId > 0L && dimId.equals(oboDimId)) {
                                    oboMemberKey = key.replace("userdefined", "show");
                                    break;
                                }
                            }
                            Map<String, String> oboMemberMessageMap = oboMemberMap.computeIfAbsent(mainId, k -> new HashMap<>(16));
                            oboMemberMessageMap.put(oboMemberKey, join);
                        }
                    }
                }

                // The group label is name(seq), for example Travel(3). The query returns one row
                // per account line, so account names are appended in query order, and a number
                // already seen for the rule is not appended again.
                DataSet accountRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        // 要查的对象名和选择的属性 过滤器
                        "eb_bgcontrolrulemain",
                        "id,bussmodel,model,group,group.groupname,group.groupseq,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate,accounts.account.id,accounts.account.name,accounts.account.number",
                        new QFilter[]{qfMainIds}, "");
                Map<String, Object> groupMap = new HashMap<>(16);
                Map<String, String> accountMap = new HashMap<>(16);
                Map<String, Set<String>> accountNumberSetMap = new HashMap<>(16);
                while (accountRows.hasNext()) {
                    Row row = accountRows.next();
                    String mainid = row.getString("id");
                    // 设置展示字段name
                    String name = row.getString("group.groupname");
                    String seq = row.getString("group.groupseq");
                    if (org.apache.commons.lang.StringUtils.isNotBlank(name)) {
                        groupMap.put(mainid, name + "(" + seq + ")");
                    } else {
                        groupMap.put(mainid, null);
                    }
                    // 设置科目字段的name
                    String accountName = row.getString("accounts.account.name");
                    String accountNumber = row.getString("accounts.account.number");
                    String oldAccounts = accountMap.get(mainid);
                    Set<String> accountNumberExistSet = accountNumberSetMap.computeIfAbsent(mainid, k -> new HashSet<>(16));
                    if (org.apache.commons.lang.StringUtils.isNotBlank(accountNumber)) {
                        if (org.apache.commons.lang.StringUtils.isNotBlank(oldAccounts)) {
                            if (!accountNumberExistSet.contains(accountNumber)) {
                                accountMap.put(mainid, oldAccounts + "," + accountName);
                            }
                        } else {
                            accountMap.put(mainid, accountName);
                        }
                        accountNumberExistSet.add(accountNumber);
                    }
                }
                accountRows.close();

                // 设置维度列
                DataSet dimRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "eb_bgcontrolrulemain",
                        "id,dimentions.userdefined1.id,dimentions.userdefined1.name,dimentions.userdefined1.number,dimentions.userdefined2.id,dimentions.userdefined2.name,dimentions.userdefined2.number,dimentions.userdefined3.id,dimentions.userdefined3.name,dimentions.userdefined3.number,dimentions.userdefined4.id,dimentions.userdefined4.name,dimentions.userdefined4.number,dimentions.userdefined5.id,dimentions.userdefined5.name,dimentions.userdefined5.number,dimentions.userdefined6.id,dimentions.userdefined6.name,dimentions.userdefined6.number,dimentions.userdefined7.id,dimentions.userdefined7.name,dimentions.userdefined7.number,dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7",
                        new QFilter[]{qfMainIds}, "");
                // dimMap keys have the form ruleId-userdefinedN. For every row and every column N,
                // the first slot j whose stored dimension id equals column N's dimension supplies
                // the name, and names are appended once per distinct member number. Example: row
                // with userdefineddimid2 = 55 and userdefined2 = Dept01, column 1 mapped to 55,
                // gives dimMap["10-userdefined1"] = "Dept01".
                Map<String, String> dimMap = new HashMap<>(16);
                Map<String, Set<String>> dimNumberSetMap = new HashMap<>(16);
                while (dimRows.hasNext()) {
                    Row row = dimRows.next();
                    String mainid = row.getString("id");
                    for (int i = 1; i <= 7; i++) {
                        final Long userDefinedDimId = needDefineDimAndId.get("userdefined" + i);
                        String dimName = "";
                        String dimNumber = "";
                        for (int j = 1; j <= 7; j++) {
                            Long userDefinedDimIdByData = row.getLong("dimentions.userdefineddimid" + j);
                            Long userDefinedId = row.getLong("dimentions.userdefined" + j + ".id");
                            // A slot that holds a member but no stored dimension id stops loading
                            // with the not-upgraded error. The check applies to every slot
                            // examined up to the first match for the column.
                            boolean userDefinedFlag=(userDefinedDimIdByData == null || userDefinedDimIdByData == 0L);
                           if (userDefinedId != null && userDefinedId > 0 && userDefinedFlag) {
                                throw new KDBizException(ResManager.loadKDString(
                                        "控制方式中自定义维度的历史数据未升级。",
                                        "RuleControlListPlugin_62",
                                        "epm-eb-formplugin"));
                            }
                            if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                                dimName = row.getString("dimentions.userdefined" + j + ".name");
                                dimNumber = row.getString("dimentions.userdefined" + j + ".number");
                                break;
                            }
                        }

                        String mapKey = mainid + "-userdefined" + i;
                        String oldValue = dimMap.get(mapKey);
                        Set<String> dimNumberExistSet = dimNumberSetMap.computeIfAbsent(mapKey, k -> new HashSet<>(16));
                        if (org.apache.commons.lang.StringUtils.isNotBlank(dimNumber)) {
                            if (org.apache.commons.lang.StringUtils.isNotBlank(oldValue)) {
                                if (!dimNumberExistSet.contains(dimNumber)) {
                                    dimMap.put(mapKey, oldValue + "," + dimName);
                                }
                            } else {
                                dimMap.put(mapKey, dimName);
                            }
                            dimNumberExistSet.add(dimNumber);
                        }
                    }
                }
                dimRows.close();

                // Display properties are added to the row's entity type only when it does not have
                // them yet, so the containsKey checks skip them afterwards.
                for (DynamicObject row : allRows) {
                    if (!row.getDataEntityType().getProperties().containsKey("showgroup")) {
                        TextProp showgroup = new TextProp();
                        showgroup.setName("showgroup");
                        row.getDataEntityType().getProperties().add(showgroup);
                    }
                    // 设置多选组
                    row.set("showgroup", groupMap.get(row.getString("id")));
                    //设置科目字段
                    if (!row.getDataEntityType().getProperties().containsKey("showaccount")) {
                        TextProp showaccount = new TextProp();
                        showaccount.setName("showaccount");
                        row.getDataEntityType().getProperties().add(showaccount);
                    }
                    row.set("showaccount", accountMap.get(row.getString("id")));
                    // 设置分组维度列
                    if (!row.getDataEntityType().getProperties().containsKey("showgroupdim")) {
                        TextProp showGroupDim = new TextProp();
                        showGroupDim.setName("showgroupdim");
                        row.getDataEntityType().getProperties().add(showGroupDim);
                    }
                    List<String> groupDimNames = groupDimMap.get(row.getString("id"));
                    if (CollectionUtils.isNotEmpty(groupDimNames)) {
                        row.set("showgroupdim", String.join(",", groupDimNames));
                    }

                    // 设置自定义维度列
                    for (int i = 1; i <= 7; i++) {
                        if (!row.getDataEntityType().getProperties().containsKey("show" + i)) {
                            TextProp showdim = new TextProp();
                            showdim.setName("show" + i);
                            row.getDataEntityType().getProperties().add(showdim);
                        }
                    }
                    // Where the rule has obo text for a column, that text replaces the plain
                    // member names. The other columns fall back to dimMap, which may give null.
                    Map<String, String> oboMemberRangeMessageMap = oboMemberMap.get(row.getLong("id"));
                    if (oboMemberRangeMessageMap != null && oboMemberRangeMessageMap.size() > 0) {
                        for (int i = 1; i <= 7; i++) {
                            String oboMemberMessage = oboMemberRangeMessageMap.get("show" + i);
                            if (org.apache.commons.lang.StringUtils.isNotBlank(oboMemberMessage)) {
                                row.set("show" + i, oboMemberMessage);
                            } else {
                                row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                            }
                        }
                    } else {
                        for (int i = 1; i <= 7; i++) {
                            row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                        }
                    }
                }
                return allRows;
            }
        });
    }

    /**
     * Numbers the dimensions userdefined1, userdefined2 and so on, in the order
     * DimensionServiceHelper returns the user-defined dimensions. Since column showN reads key
     * userdefinedN, this order decides which dimension each show column displays.
     */
    private Map<String, Long> getEbUserDefinedDimAndId(Long modelId) {
        //key:自定义字段名 value:自定义字段对应的维度id
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
        int seq = 1;
        for (DynamicObject dynamicObject : userDefineDimensionList) {
            needDefineDimAndId.put("userdefined" + seq, dynamicObject.getLong("id"));
            seq++;
        }
        return needDefineDimAndId;
    }

    /**
     * @Description 设置列表字段
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs columnsArgs) {
        // Runs before the list columns are built. With no model the method returns before the
        // dimension maps are cached and before any column is removed or renamed.
        Long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        // 获取模型自定义字段个数
        Map<String, String> defineDim = new HashMap<>(16);
        //key:自定义字段名 value:自定义字段对应的维度名称
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        //key:自定义字段名 value:自定义字段对应的维度id
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        if (!checkBgmdModel(modelId) && !ModelUtil.isBGModel(modelId)) {
            // Each value has the form name.seq: the text after the last dot is the column number
            // and the text before it is the caption. Example: "Department.2" becomes userdefined2
            // with caption Department.
            defineDim = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, true);
            for (String dimName : defineDim.values()) {
                String seq = dimName.substring(dimName.lastIndexOf('.') + 1);
                String name = dimName.substring(0, dimName.lastIndexOf("."));
                needDefineDimAndName.put("userdefined" + seq, name);
            }
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        } else {
            //获取业务模型自定义维度
            needDefineDimAndName = getUserDefinedDimAndName(modelId);
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        }

        // defineDimAmount counts only the ordinary model's dimensions. For BGMD and BG models
        // defineDim stays empty, so 0 is cached.
        getPageCache().put("defineDimAmount", String.valueOf(defineDim.size()));
        getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(needDefineDimAndName));
        getPageCache().put(USER_DEFINED_DIM_IDS, SerializationUtils.serializeToBase64(needDefineDimAndId));
        List<IListColumn> listColumns = columnsArgs.getListColumns();
        List<IListColumn> removeListColumns = new ArrayList<>(listColumns.size());
        // The bussmodel.name column is dropped, and so is each five-character show column whose
        // userdefinedN has no dimension, for example show6 when only five dimensions exist.
        for (IListColumn column : listColumns) {
            String fieldKey = column.getListFieldKey();
            if ("bussmodel.name".equals(fieldKey)) {
                removeListColumns.add(column);
            }
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) == null) {
                    removeListColumns.add(column);
                }
            }
        }
        //需要删除可以，不能在forEach中删除list
        listColumns.removeAll(removeListColumns);
        // The show columns that remain take the dimension name as their caption.
        for (IListColumn column : columnsArgs.getListColumns()) {
            String fieldKey = column.getListFieldKey();
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) != null) {
                    column.setCaption(new LocaleString(needDefineDimAndName.get(key)));
                }
            }
        }

    }

    /**
     * 获取业务模型自定义维度名称
     *
     * @param modelId
     * @return 自定义维度名称（userdefined1-userdefined7，维度名称）
     */
    private Map<String, String> getUserDefinedDimAndName(Long modelId) {
        //key:自定义字段名 value:自定义字段对应的维度名称
        Map<String, String> needDefineDimAndName = new HashMap<>(16);

        // Numbers the business model dimensions in the order getBusinessModel returns them (sorted
        // by seq), so userdefinedN here lines up with getUserDefinedDimAndId. A null or 0 model
        // gives an empty map.
        if (modelId == null || modelId == 0L) {
            return needDefineDimAndName;
        }

        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);
        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            String dimName = entry.getValue().getName();
            needDefineDimAndName.put("userdefined" + seq, dimName);
            seq++;
        }
        return needDefineDimAndName;
    }

    /**
     * Same numbering as getUserDefinedDimAndName, but the values are dimension ids, which getData
     * and showDimsForm match against the stored userdefineddimid fields.
     */
    private Map<String, Long> getUserDefinedDimAndId(Long modelId) {
        //key:自定义字段名 value:自定义字段对应的维度id
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);

        if (modelId == null || modelId == 0L) {
            return needDefineDimAndId;
        }

        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);
        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            Long dimId = entry.getValue().getId();
            needDefineDimAndId.put("userdefined" + seq, dimId);
            seq++;
        }
        return needDefineDimAndId;
    }

    /**
     * 获取业务模型 对应的维度
     *
     * @param modelid
     * @return
     */
    private Map<String, Dimension> getBusinessModel(Long modelid) {
        // Returns the control dimensions whose member model is epm_userdefinedmembertree, sorted
        // by seq and keyed by number in that order; for other models the map is empty. It also
        // caches their numbers as JSON under definedNumbers, which showDimsForm indexes by column
        // digit minus one.
        Map<String, Dimension> dimensionMap = new LinkedHashMap<>(16);
        List<String> lists = new ArrayList<>();
        if (modelid == null || modelid == 0L) {
            return dimensionMap;
        }
        // 仅BGMD体系或BG体系取控制维度
        if (checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
            List<Dimension> dimensions = new ArrayList<>(10);
            // 获取所有对应的维度
            DynamicObject model = ModelUtils.getModel(modelid);
            QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
            // Without a business model id the filter reads the control dimensions of every
            // business model of the model.
            Long bussmodelid = getBussModelId();
            if (IDUtils.isNotEmptyLong(bussmodelid)) {
                qFilter.and(new QFilter("businessmodel", "=", bussmodelid));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
            for (DynamicObject dynamicObject : query) {
                long dimId = dynamicObject.getLong("entryentity.dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                // 只保留自定义维度
                if (dimension != null && "epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                    dimensions.add(dimension);
                }
            }

            // 按照维度的seq升序
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));

            for (Dimension dimension : dimensions) {
                lists.add(dimension.getNumber());
                dimensionMap.put(dimension.getNumber(), dimension);
            }
        }
        this.getPageCache().put("definedNumbers", SerializationUtils.toJsonString(lists));
        return dimensionMap;
    }

    /**
     * @Description 判断选中的体系是否为BGMD类型
     */
    private boolean checkBgmdModel(Long modelid) {
        // Model 0 is never BGMD. For any other id the model's reporttype is compared with the BGMD
        // index.
        if (modelid != 0L) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds rows on the current list page whose account names or cached org names contain the
     * text, selects the first match, and stores all matches for the up and down buttons.
     */
    protected void Search(String text) {
        List<Integer> indexList = new ArrayList<>(16);
        // Uses the same filter as the list. The query returns one row per account line, and the
        // names of each rule are joined without a separator before matching, so Travel and Meals
        // become TravelMeals.
        DynamicObjectCollection rows = QueryServiceHelper.query(this.getClass().getName(), "eb_bgcontrolrulemain",
                "id,accounts.account.name", new QFilter[]{this.getQfilter()}, "group.groupseq, createdate desc");
        Map<Long, String> orgNameMap = new HashMap<>(16);
        if (this.getPageCache().get("orgNameMap") != null) {
            orgNameMap.putAll((Map<Long, String>) SerializationUtils.deSerializeFromBase64((this.getPageCache().get("orgNameMap"))));
        }
        Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(16);
        if (this.getPageCache().get(RuleControlListPlugin.CACHE_BILL_LIST_AP_ROW) != null) {
            billListApRowMap.putAll((Map<Long, Integer>) SerializationUtils.deSerializeFromBase64((this.getPageCache().get(RuleControlListPlugin.CACHE_BILL_LIST_AP_ROW))));
        }
        Map<Long, String> accountNameMap = rows.stream().collect(Collectors.groupingBy(k -> k.getLong("id"), LinkedHashMap::new,
                Collectors.mapping(dynam -> dynam.getString("accounts.account.name"), Collectors.joining())));
        // An empty result clears indexList and then aborts with a business exception.
        if (rows == null || rows.size() == 0) {
            this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
            throw new KDBizException(
                    ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        // Only rules on the current page (those in billListApRowMap) can match, and indexList
        // keeps page order.
        for (Map.Entry<Long, Integer> rowEntry : billListApRowMap.entrySet()) {
            Long mainId = rowEntry.getKey();
            Integer row = rowEntry.getValue();
            if ((accountNameMap.containsKey(mainId) && accountNameMap.get(mainId).contains(text))
                    || (orgNameMap.containsKey(mainId) && orgNameMap.get(mainId).contains(text))) {
                indexList.add(row);
            }
        }

        if (indexList.size() != 0) {
            BillList billList = this.getControl(RuleControlListPlugin.BILLLISTKEY);
            billList.selectRows(indexList.get(0));
            // rowCount 0 marks the first match as the current position for getUpOrDown.
            this.getPageCache().put("rowCount", "0");
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有相关数据。", "RuleControlListPlugin_28", "epm-eb-formplugin", new Object[0]));
        }
        this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
    }

    // 获取所有id列
    private List<String> getMainIds(DynamicObjectCollection allRows) {
        List<String> mainIds = new ArrayList<>(16);
        for (DynamicObject row : allRows) {
            mainIds.add(row.getString("id"));
        }
        return mainIds;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Replaces the model field's control with a BasedataEdit rebuilt by
        // ControlModelFuzzySearchCommon and wires it to this view, this model, and this plugin's
        // F7 and fuzzy-search listeners. Other keys keep the default control.
        if (RuleControlListPlugin.MODEL_KEY.equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }

    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy-search results for the model field are rewritten by ControlModelFuzzySearchCommon.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    private void setDTAndATVisible() {
        // The business model F7 is visible only when the current model is BGMD.
        if (this.checkBgmdModel(this.getModelId())) {
            this.getView().setVisible(true, new String[]{RuleControlListPlugin.BUSSMODEL});
        } else {
            this.getView().setVisible(false, new String[]{RuleControlListPlugin.BUSSMODEL});
        }
    }

    /**
     * 将科目以及分配组织进行处理，查询出数据拼接到列表中
     */
    private void upgradeShowColums() {
        // 查询出所有科目分录中的id
        List<Long> mainIds = new LinkedList<>();
        // Fills the stored columns fshowaccount and fshoworgrange of t_eb_controlrulemain through
        // plain SQL on the epm route, with the account names and the allotted org names of each
        // rule joined by commas.
        String sql = "select distinct fid from t_eb_controlruleaccount ";
        try (DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"), sql)) {
            for (Row row : ds) {
                mainIds.add(row.getLong("fid"));
            }
        }
        // 查询所有的控制规则
        QFilter qFilter = new QFilter("id", "in", mainIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain", "id,accounts.account.name", new QFilter[]{qFilter});
        // 按控制方式汇总科目名称
        Map<Long, String> maps = query.stream().filter(k -> org.apache.commons.lang.StringUtils.isNotEmpty(k.getString("accounts.account.name")))
                .collect(Collectors.groupingBy(k -> k.getLong("id"), Collectors.mapping(k -> k.getString("accounts.account.name"), Collectors.joining(","))));
        // 处理需要更新的数据
        maps.forEach((k, v) -> {
            String updatesql = "update t_eb_controlrulemain set fshowaccount = ? where fid = ?";
            // Only values shorter than 600 characters are written; longer ones leave the column as
            // it was.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(v) && v.length() < 600) {
                Object[] param = new Object[]{v, k};
                //数据库字段长度问题暂时捕捉一下异常
                try {
                    DB.execute(DBRoute.of("epm"), updatesql, param);
                } catch (Exception ignore) {
                }
            }
        });

        // 获取所有的mainids
        List<Long> allMainIds = new LinkedList<>();
        // Every rule id is collected here, not just those with accounts, so rules that have
        // allotments but no accounts also get fshoworgrange.
        sql = "select distinct fid from t_eb_controlrulemain ";
        try (DataSet ds = DB.queryDataSet("queryOrg", DBRoute.of("epm"), sql)) {
            for (Row row : ds) {
                allMainIds.add(row.getLong("fid"));
            }
        }
        qFilter = new QFilter("controlrulemainid", "in", allMainIds);
        List<Map<String, String>> allotorgList = ControlRuleHelper.getAllotorgList(new QFilter[]{qFilter});
        // 将所有的分配组织转为map
        Map<Long, String> orgRanges = allotorgList.stream().filter(item -> org.apache.commons.lang.StringUtils.isNotEmpty(item.get("orgName")))
                .collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("controlrulemainid")), Collectors.mapping(item -> item.get("orgName"),
                        Collectors.joining(","))));
        // 处理更新长度
        orgRanges.forEach((k, v) -> {
            String updatesql = "update t_eb_controlrulemain set fshoworgrange = ? where fid = ?";
            if (org.apache.commons.lang.StringUtils.isNotEmpty(v) && v.length() < 600) {
                Object[] param = new Object[]{v, k};
                // 数据库字段长度问题暂时捕捉一下异常
                try {
                    DB.execute(DBRoute.of("epm"), updatesql, param);
                } catch (Exception ignore) {
                }
            }
        });
    }

    public String getModelFieldKey() {
        // Same key as MODEL_KEY.
        return "model";
    }

    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        // Returns the orgs stored under checkedOrgs, set by showOrgAllotForm for a single rule or
        // by the orgSelect callback, or an empty list when nothing is cached.
        String orgIdsStr = this.getPageCache().get("checkedOrgs");
        List<OrgMemberDto> orgRangeIds = orgIdsStr == null ? new ArrayList<>(16) : ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

    @Override
    public List<String> checkSelf(List<ControlRuleAllotOrgPojo> rules, IModelCacheHelper modelCache, Long accountId) {
        // Checks the selected rules against each other. Every pair (i < j) whose effective periods
        // overlap goes to checkControlRuleAllotOrg, which appends its messages to errorList; the
        // property set, the org-property map and oldDocs are shared by all pairs.
        List<String> errorList = Lists.newArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(this.getModelId(),getBussModelId());
        Set<Long> propertyIds = new HashSet<>(16);
        Map<Long, HashSet<Long>> orgPropretyIdMap = new HashMap<>(16);
        List<Map<String, String>> oldDocs = new ArrayList<>(16);
        // 两两比较生效期间重叠的控制方式，校验分配的组织
        int length = rules.size();
        for (int i = 0; i < length; i++) {
            ControlRuleAllotOrgPojo rule1 = rules.get(i);
            for (int j = i + 1; j < length; j++) {
                ControlRuleAllotOrgPojo rule2 = rules.get(j);
                if (ControlRuleHelper.dateOverlap(sdf, rule1.getEffectiveDate(), rule1.getInvalidDate(), rule2.getEffectiveDate(), rule2.getInvalidDate())) {
                    this.checkControlRuleAllotOrg(errorList, modelCache, accountId, controlDimMap, propertyIds, orgPropretyIdMap, rule1, rule2, oldDocs);
                }
            }
        }
        return errorList;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // After a selection on the business model F7, the change flag that beforeF7Select set is
        // removed.
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        if(RuleControlListPlugin.BUSSMODEL.equals(name)) {
            this.getPageCache().remove(CACHE_ISF7_BUSSMODEL_CHANGE);
        }
    }
}
