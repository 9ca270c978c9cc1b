/*
 * Shows budget balances for a user-chosen set of accounts in the "mentryentity" grid. Whenever the
 * model, entity, year, period, currency or account field changes, refreshEntryentity builds one
 * dimension map per selected account, queries balances for the monthly control type, and hands the
 * result to getAccount, which rewrites the grid. maddRow limits the account picker to the chosen
 * model and opens it, and mdelRow removes grid rows along with the matching accounts. Both picking
 * and querying need all five header fields filled in first.
 */
package kd.epm.eb.formplugin.apphome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

public class MyAttentionPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"maddop", "mdelop", "delop", "addop", "editop"});
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "maddop":
                this.maddRow();
                break;
            case "mdelop":
                this.mdelRow();
                break;
        }
    }

    public void maddRow() {
        // All five header fields must be set, the same check refreshEntryentity makes, or no
        // balance could be queried for a newly picked account; otherwise only a tip is shown.
        if (getModel().getValue("model") != null && getModel().getValue("entity") != null && getModel().getValue("year") != null && getModel().getValue("period") != null && getModel().getValue("currency") != null) {

            DynamicObject dc = (DynamicObject) getModel().getValue("model");
            // The filter is set just before the picker opens, so it lists only accounts of the
            // model chosen at that moment.
            filterModel(dc, "account");
            BasedataEdit base = (BasedataEdit) this.getControl("account");
            base.click();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请确保“体系”、“组织”、“期间”、“年份”、“币种”不为空。", "MyAttentionPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    public void mdelRow() {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) this.getControl("mentryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        //删除基础资料字段行
        DynamicObjectCollection doc = (DynamicObjectCollection) model.getValue("account");
        for (int index : selectedRows) {
            // The row shows the account name, which is matched against the account collection
            // because the rows need not follow the order of the collection.
            String subject = String.valueOf(model.getEntryRowEntity("mentryentity", index).get("msubject"));
            // The break removes only the first account whose name matches, so if two accounts
            // share a name, each selected row drops just one of them.
            for (DynamicObject object : doc) {
                if (subject.equals(((DynamicObject) object.get("fbasedataid")).get("name").toString())) {
                    doc.remove(object);
                    break;
                }
            }
        }
        // Row entities are read by index before this deletion, because deleting rows shifts the
        // indexes of the rows after them.
        model.deleteEntryRows("mentryentity", selectedRows);
        model.setValue("account", doc);
        this.getView().updateView("account");
        this.getView().updateView("mentryentity");
    }

    /**
     * Clears the grid and rebuilds it. A null collection, as left by a failed query, lists every
     * account by name only. An empty but non-null collection leaves the grid empty, because the
     * size > 0 check skips every branch.
     */
    public void getAccount(Collection<IBudgetBalance> iBudgetBalances, DynamicObjectCollection dcs) {
        DynamicObject bgMentryentity;
        String mentryentity = "mentryentity";
        IDataModel model = this.getModel();
        model.deleteEntryData(mentryentity);
        if (iBudgetBalances != null) {
            if (iBudgetBalances.size() > 0) {
                // Rows are created in one batch and then filled by position i, in the order the
                // balance collection iterates.
                model.batchCreateNewEntryRow(mentryentity, iBudgetBalances.size());
                int i = 0;
                for (IBudgetBalance balance : iBudgetBalances) {
                    DynamicObject entryentity = model.getEntryRowEntity(mentryentity, i);
                    entryentity.set("msubject", balance.getAccount(true).getName());
                    // A missing amount is shown as "0.00"; any other amount is rounded half-even
                    // to two decimals, so 12.345 becomes 12.34.
                    entryentity.set("budget", Objects.isNull(balance.getBudget()) ? "0.00" : balance.getBudget().setScale(2, BigDecimal.ROUND_HALF_EVEN));
                    entryentity.set("taken", Objects.isNull(balance.getOccupation()) ? "0.00" : balance.getOccupation().setScale(2, BigDecimal.ROUND_HALF_EVEN));
                    entryentity.set("run", Objects.isNull(balance.getExecute()) ? "0.00" : balance.getExecute().setScale(2, BigDecimal.ROUND_HALF_EVEN));
                    entryentity.set("avaliable", Objects.isNull(balance.getBalance()) ? "0.00" : balance.getBalance().setScale(2, BigDecimal.ROUND_HALF_EVEN));
                    if (balance.getExecute() != null && balance.getBudget() != null && balance.getBudget().compareTo(BigDecimal.ZERO) != 0) {
                        // Execution rate is execute × 100 / budget, rounded half-even to two
                        // decimals. For example, execute 250 and budget 1000 give 25.00, and
                        // doubleValue then renders it as "25.0%".
                        entryentity.set("predictreal", balance.getExecute().multiply(new BigDecimal("100.00")).divide(balance.getBudget(), 2, BigDecimal.ROUND_HALF_EVEN).doubleValue() + "%");
                    } else {
                        // A missing or zero budget falls here, which keeps the division above from
                        // dividing by zero.
                        entryentity.set("predictreal", "0.00%");
                    }
                    i++;
                }
                // accounts without a balance are listed by name only
                if (iBudgetBalances.size() < dcs.size()) {
                    for (DynamicObject object : dcs) {
                        String number = ((DynamicObject) object.get("fbasedataid")).get("number").toString();
                        boolean found = false;
                        for (IBudgetBalance balance : iBudgetBalances) {
                            String number1 = balance.getAccount(true).getNumber();
                            if (number.equals(number1)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // The current row count is the index the new row will take, so it is
                            // read before the row is created.
                            int line = this.getModel().getEntryRowCount(mentryentity);
                            model.createNewEntryRow(mentryentity);
                            bgMentryentity = model.getEntryRowEntity(mentryentity, line);
                            bgMentryentity.set("msubject", ((DynamicObject) object.get("fbasedataid")).get("name").toString());
                        }
                    }
                }
            }
        } else {
            for (DynamicObject object : dcs) {
                int line = this.getModel().getEntryRowCount(mentryentity);
                model.createNewEntryRow(mentryentity);
                bgMentryentity = model.getEntryRowEntity(mentryentity, line);
                bgMentryentity.set("msubject", ((DynamicObject) object.get("fbasedataid")).get("name").toString());
            }
        }
        this.getView().updateView(mentryentity);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Any of these six fields can change the set of accounts or the dimension values, so each
        // change reloads the whole grid.
        if (key.equals("account") || key.equals("year") || key.equals("period") || key.equals("entity") || key.equals("currency") || key.equals("model")) {
            this.refreshEntryentity();
        }

    }

    private void refreshEntryentity() {

        // If any header field is empty, the grid is left exactly as it was.
        if (this.getModel().getValue("model") != null && this.getModel().getValue("entity") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null && this.getModel().getValue("currency") != null) {
            DynamicObjectCollection dcs = (DynamicObjectCollection) this.getModel().getValue("account");
            long modelid = 0L;
            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            List<Map<String, String>> dimlist = new ArrayList<>(16);
            Map<String, String> accountMap = null;
            // One map per account holds the account, entity, currency, year and period numbers,
            // keyed by their system dimension numbers. The header values are the same for every
            // map.
            for (DynamicObject dynamicObject : dcs) {
                accountMap = new HashMap<>(16);
                DynamicObject basedoc = (DynamicObject) dynamicObject.get("fbasedataid");
                accountMap.put(SysDimensionEnum.Account.getNumber(), basedoc.getString("number"));
                // modelid is assigned only inside the loop, so it stays 0 when no account is
                // selected.
                modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                String entityNumber = ((DynamicObject) this.getModel().getValue("entity")).getString("number");
                accountMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
                String currencyNumber = ((DynamicObject) this.getModel().getValue("currency")).getString("number");
                accountMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                String yearNumber = ((DynamicObject) this.getModel().getValue("year")).getString("number");
                accountMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                String periodNumber = ((DynamicObject) this.getModel().getValue("period")).getString("number");
                accountMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                dimlist.add(accountMap);
            }
            Collection<String> type = new ArrayList<>(16);
            // Only the monthly control setting type is requested.
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> iBudgetBalances = null;
            try {
                iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type);
            } catch (Exception exception) {
                // on failure the accounts are shown without balances
            }
            // When the query throws, iBudgetBalances is still null here, so getAccount lists the
            // accounts without amounts.
            getAccount(iBudgetBalances, dcs);
        }
    }

    /**
     * A null model shows a tip instead of filtering. Otherwise the picker is limited to records of
     * that model's id, and the record whose number is "Account" is excluded.
     */
    public void filterModel(DynamicObject dc, String name) {
        if (dc == null) {
            this.getView().showTipNotification(ResManager.loadKDString("您无当前体系的权限，请联系管理员或重新选择体系。", "MyAttentionPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(name);
            basedataEdit.setQFilter(new QFilter("model", "=", dc.getLong("id")).and(new QFilter("number", "!=", "Account")));
        }
    }
}
