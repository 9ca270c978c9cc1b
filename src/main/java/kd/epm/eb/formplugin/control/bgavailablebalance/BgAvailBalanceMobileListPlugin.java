/*
 * Shows budget available balances for a business document on a mobile page, one card-entry row per
 * balance. After new data is created, balances are fetched through the control caller, either from
 * the parent page's data when no usable bizId was passed or by entity number and id. They are then
 * deduplicated and written into rows with currency-formatted amounts, a usage text and a
 * traffic-light tag. A query error or an empty result swaps the list panel for a placeholder panel
 * showing a message. Row clicks flip a per-row tag between "1" and "0", and clicking the tips
 * control opens a dialog explaining the balance formula.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * @page 预算可用余额调用 移动端
 */
public class BgAvailBalanceMobileListPlugin extends AbstractMobFormPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(BgAvailBalanceMobileListPlugin.class);

    /**
     * Each plugin instance creates its own caller, which every balance query in loadData goes
     * through.
     */
    private IBgControlCaller iBgControlCaller = new BgControlCallerImpl();

    private static final String KEY_ENTRY_ENTITY = "entryentity";

    /**
     * Key of the control whose click shows the balance formula dialog.
     */
    private static final String TIPS = "vectorap";

    /**
     * Per-row field that entryRowClick flips between "1" and "0".
     */
    private static final String DATA_TAG = "datatag";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loading happens here so the entry rows are rebuilt every time the page's data is
        // created.
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TIPS);
        AbstractGrid entryentity = this.getView().getControl(KEY_ENTRY_ENTITY);
        // The grid is looked up by key and may be absent from the layout, so the row listener is
        // only attached when the control exists.
        if(entryentity != null)entryentity.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The event source is cast to CardEntry, so only card entries are expected here; rows of
        // other entries are ignored by the key check below.
        CardEntry source = (CardEntry) evt.getSource();
        IDataModel model = getModel();
        if (KEY_ENTRY_ENTITY.equals(source.getEntryKey())) {
            int rowIndex = model.getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
            Object dataValue = model.getValue(DATA_TAG, rowIndex);
            // Any stored value other than "1" (case-insensitive) is treated as off, so the row
            // becomes "1"; a "1" becomes "0".
            if ("1".equalsIgnoreCase(dataValue.toString())) {
                model.setValue(DATA_TAG, "0", rowIndex);
            } else {
                model.setValue(DATA_TAG, "1", rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(TIPS, key)) {
            String title = ResManager.loadKDString("可用预算余额", "BgAvailBalanceMobileListPlugin_0", "epm-eb-formplugin", new Object[0]);
            String msg = ResManager.loadKDString("可用预算余额=预算数-执行数-剩余占用数-在途调减数-实际数初始化", "BgAvailBalanceMobileListPlugin_1", "epm-eb-formplugin", new Object[0]);
            showMessage(title,msg,this.getView());
        }
    }

    /**
     * Sends a raw "showConfirm" client action with the default confirm type and no buttons, so the
     * dialog is informational only; the view must be an AbstractFormView or the cast fails.
     */
    protected static void showMessage(String title, String msg, IFormView view) {
        AbstractFormView abstractFormView = (AbstractFormView) view;
        Map<String, Object> map = new HashMap<>(5);
        map.put("confirmType", ConfirmTypes.Default.getValue());
        map.put("button_type", MessageBoxOptions.None.getValue());
        map.put("msg", msg);
        map.put("title", title);
        abstractFormView.getClientProxy().addAction("showConfirm", map);
    }

    private void loadData() {
        // The list panel is shown first; the failure and empty paths below call loadNoExchangeFp,
        // which reverses this visibility.
        loadDataFp();

        String entityNumber = this.getView().getFormShowParameter().getParentFormId();
        Object bizId = this.getView().getFormShowParameter().getCustomParam("bizId");
        // The actual-changes field is hidden for every load, even though its value is still filled
        // per row.
        getView().setVisible(false, "acturechanges");
        Long _id = null;
        // Only Integer and Long bizIds become an id; any other type leaves _id null, which routes
        // to the parent-page query.
        if (bizId instanceof Integer) {
            _id = Long.valueOf(((Integer) bizId).toString());
        } else if (bizId instanceof Long) {
            _id = IDUtils.toLong(bizId);
        }
        Collection<IBudgetBalance> bgBalances = null;
        try {
            //行动态控制调用
            if (_id == null || _id == 0L) {
                // 取上层页面数据
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                // The parent view is fetched without plugins, and its data entity is cloned before
                // querying, so the query is not handed the parent page's own entity object.
                DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                DynamicObject clone = (DynamicObject) OrmUtils.clone(dataEntity, true, false);
                bgBalances = iBgControlCaller.queryBalance(clone);
            } else { //可用余额调用
                entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
                bgBalances = iBgControlCaller.queryBalance(entityNumber, String.valueOf(_id));
            }
        } catch (KDBizException e) {
            log.error(e);
            loadNoExchangeFp(e.getMessage());
            return;
        }


        if (bgBalances == null || bgBalances.size() < 1) {
            loadNoExchangeFp(ResManager.loadKDString("本单据无可用预算余额或者科目在白名单内，请检查。", "BgAvailBalanceListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Every balance is logged as JSON under the bizId, one per line, before deduplication.
        StringBuilder balLog = new StringBuilder();
        balLog.append("budget-control-log : ").append(bizId).append("\r\n");
        for (IBudgetBalance bal : bgBalances) {
            balLog.append(JSONUtils.toString(bal.toMap())).append("\r\n");
        }
        log.info(balLog.toString());

        // 去重，避免分录累计回显
        Set<String> keys = Sets.newHashSetWithExpectedSize(bgBalances.size());
        List<IBudgetBalance> removes = Lists.newArrayListWithCapacity(bgBalances.size());
        for (IBudgetBalance bgBalance : bgBalances) {
            // The key is the balance's member key plus the control setting id. For example, two
            // balances with the same members and setting 7 produce the same key, and only the
            // first is kept; the same members under settings 7 and 8 both stay.
            String key = bgBalance.getMemberKey(true, bgBalance.getBizModel().getDimensions());
            key += "_" + bgBalance.getSetting().getId();
            if (!keys.add(key)) {
                removes.add(bgBalance);
            }
        }
        if (!removes.isEmpty()) {
            bgBalances.removeAll(removes);
        }

        // Caches the currency sign by currency number, so bd_currency is read once per distinct
        // currency rather than once per row.
        Map<String, String> currencySigns = Maps.newLinkedHashMap();
        IDataModel model = getModel();
        model.deleteEntryData(KEY_ENTRY_ENTITY);
        // Old rows are cleared and exactly one row is created per remaining balance, so the
        // counter i always addresses the row for the current balance.
        model.batchCreateNewEntryRow(KEY_ENTRY_ENTITY, bgBalances.size());
        int i = 0;
        // 用户自定义维度
        Collection<Dimension> userDefineDims = null;
        for (IBudgetBalance bgBalance : bgBalances) {
            // 分别从缓存查询和用户格式币别精度展示
            String currencySign = currencySigns.computeIfAbsent(bgBalance.getCurrency(true).getNumber(), currencyNumber -> {
                DynamicObject _currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                        "id, sign", new QFilter("number", "=", bgBalance.getCurrency(true).getNumber()).toArray());
                return _currency.getString("sign");
            });

            DynamicObject entity = model.getEntryRowEntity(KEY_ENTRY_ENTITY, i);
            entity.set("rorgunit", showMember(bgBalance.getOrgUnit(true)));
            entity.set("account", showMember(bgBalance.getAccount(true)));

            BigDecimal budget = bgBalance.getBudget();
            BigDecimal balance = bgBalance.getBalance();
            BigDecimal execute = bgBalance.getExecute();
            BigDecimal occupation = bgBalance.getOccupation();
            BigDecimal budgetOccupation = bgBalance.getBudgetOccupation();
            BigDecimal actualChanges = bgBalance.getActualChanges();
            //安灯显示标记0绿色1橙色2红色
            String colordatatag = "0";
            //计算余额占比 可用余额/预算数，使用率为100减去该值
            BigDecimal usedRatio = getUsedRatio(balance, budget);
            if (Objects.isNull(usedRatio)) {
                entity.set("usedratio", "-");
            } else if (usedRatio.compareTo(BigDecimal.ZERO) < 0) {//已超预算
                entity.set("usedratio", ResManager.loadKDString("已超预算", "BgAvailBalanceMobileListPlugin_2", "epm-eb-formplugin", new Object[0]));
                colordatatag = "2";
            } else {
                BigDecimal usedValue = new BigDecimal(100).subtract(usedRatio);
                if (usedValue.compareTo(new BigDecimal(80)) >= 0) {
                    colordatatag = "1";
                }
                entity.set("usedratio", StrUtils.append(ResManager.loadKDString("已使用", "BgAvailBalanceMobileListPlugin_3", "epm-eb-formplugin", new Object[0]), usedValue.doubleValue(), "%"));
            }
            // A missing or negative balance forces red even when the ratio could not be computed,
            // for example with a zero budget.
            if (Objects.isNull(balance) || balance.compareTo(BigDecimal.ZERO) < 0) {
                colordatatag = "2";
            }
            entity.set("colordatatag", colordatatag);

            entity.set("balance", changeStr(balance, currencySign));
            entity.set("budget", changeStr(budget, currencySign));

            entity.set("execute", changeStr(execute, currencySign));
            entity.set("occupation", changeStr(occupation, currencySign));
            // Budget occupation is shown as its absolute value; null passes through and is
            // rendered as "-".
            entity.set("budgetoccupation", changeStr(budgetOccupation == null ? budgetOccupation : budgetOccupation.abs(), currencySign));
            entity.set("acturechanges", changeStr(actualChanges, currencySign));
            entity.set("modelname", bgBalance.getBizModel().getName());
            entity.set("controltype", showCtrlSet(bgBalance.getSetting()));
            String yesSupport = ResManager.loadKDString("是", "BgAvailBalanceMobileListPlugin_4", "epm-eb-formplugin", new Object[0]);
            String noSupport = ResManager.loadKDString("否", "BgAvailBalanceMobileListPlugin_5", "epm-eb-formplugin", new Object[0]);
            entity.set("isbeyond", bgBalance.getSetting().isBeyond() ? yesSupport : noSupport);

            // 显示自定义维度数据
            if (userDefineDims == null) {
                userDefineDims = bgBalance.getBizModel().getUserDefinedDimensions();
            }
            // The member text is built from the user-defined dimensions of the first balance's
            // model, so it assumes all rows share that model's dimension set.
            String memberString = BgControlUtils.getMemberString(bgBalance, true, userDefineDims);

            entity.set("allmember", memberString);
            entity.set("period", bgBalance.getPeriod(true).getName());
            entity.set("changetype", bgBalance.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getName());
            entity.set("version", bgBalance.getVersion(true).getName());
            entity.set("currency", bgBalance.getCurrency(true).getName());
            i++;
        }
        // endInit closes the batch of direct entity writes, and the entry is then refreshed so the
        // client receives the new rows.
        model.endInit();
        getView().updateView(KEY_ENTRY_ENTITY);
    }

    //获取币别精度格式
    private String getCurrencyFormatStr(String sign, int amtPrecision, Object amount) {
        // The user's own number format is loaded, then its currency symbol and minimum fraction
        // digits are overridden before formatting with the currency formatter.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        FormatObject fobj = InteServiceHelper.getUserFormat(userId);
        fobj.getCurrencyFormat().setCurrencySymbols(sign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amtPrecision);
        Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        return format.format(amount);
    }

    private BigDecimal getUsedRatio(BigDecimal balance, BigDecimal budget) {
        BigDecimal usedRatio = null;
        // Returns null when the budget is null or zero, or when the balance is null; loadData
        // shows "-" for that case.
        if (!Objects.isNull(budget) && budget.compareTo(BigDecimal.ZERO) != 0 && !Objects.isNull(balance)) {
            // Rounding mode 4 is ROUND_HALF_UP at scale 2, e.g. balance 1 and budget 3 give 33.33.
            usedRatio = balance.multiply(new BigDecimal(100)).divide(budget, 2, 4);
        }
        return usedRatio;
    }

    private String changeStr(BigDecimal value, String currencySign) {
        if (!Objects.isNull(value)) {
            // Amounts always get at least two decimal places in the user's currency format; null
            // values are rendered as "-".
            return getCurrencyFormatStr(currencySign, 2, value);
        }
        return "-";
    }

    private String showCtrlSet(BgControlSetting setting) {
        if (setting == null) {
            return "";
        }

        // A positive group number is appended in brackets, e.g. a setting type with group 3 shows
        // as "name(3)"; zero or negative shows the type name alone.
        if (setting.getGroupNo() > 0) {
            return setting.getSettingType().getName() + "(" + setting.getGroupNo() + ")";
        }

        return setting.getSettingType().getName();
    }

    private String showMember(Member member) {
        if (member == null) {
            return "";
        }

        // Displayed as "name(number)"; a null member gives an empty string rather than failing.
        return member.getName() + "(" + member.getNumber() + ")";
    }

    private void loadDataFp() {
        this.getView().setVisible(Boolean.TRUE, "listfp");
        this.getView().setVisible(Boolean.FALSE, "defaultpicfp");
    }

    private void loadNoExchangeFp(String message) {
        this.getView().setVisible(Boolean.TRUE, "defaultpicfp");
        this.getView().setVisible(Boolean.FALSE, "listfp");
        // Marks the page's data status as "0" whenever the placeholder is shown instead of the
        // list.
        this.getModel().setValue("data_status", "0");
        Label defaultLabel = this.getControl("defaultlabel");
        defaultLabel.setText(message);
    }
}
