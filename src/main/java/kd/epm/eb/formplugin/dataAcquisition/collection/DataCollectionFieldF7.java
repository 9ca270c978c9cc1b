/*
 * Selection dialog listing fields the user can pick for data collection. When new data is created
 * it fills the entry grid with a fixed accounting-organisation row, an optional account-table row
 * decoded from the "accountform" show parameter, and one row per bd_asstacttype record whose
 * valuetype is "1" or "2", then preselects the row whose name equals the "fieldName" parameter.
 * Confirm returns the first selected row's number, name, id, type and table to the parent view and
 * closes; cancel closes without returning anything.
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DataCollectionFieldF7 extends AbstractFormPlugin {

    private final static String BTN_CANCEL = "btn_cancel";
    private final static String BTN_SURE = "btn_sure";

    private final static String ENTRYENTITY = "entryentity";
    private static final String BD_ACCOUNTTABLE = "bd_accounttable";
    /**
     * Holds "gl_org", the value written to the table column of the organisation row.
     */
    private static final String BOS_ORG = "gl_org";

    private static final String BD_ASSTACTTYPE = "bd_asstacttype";

    private final static String GL_ACCOUNTBOOK = "gl_accountbook";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CANCEL, BTN_SURE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows must exist before the loop below can search them for the preselected name.
        buildEntry();
        String fieldName = (String) this.getView().getFormShowParameter().getCustomParam("fieldName");
        if (StringUtils.isNotEmpty(fieldName)) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Example: with an account row and three dimension records the grid holds five rows,
            // organisation at 0, account at 1 and dimensions at 2 to 4; a fieldName equal to the
            // second dimension's name selects row 3.
            for (int i = 0; i < entity.size(); i++) {
                String name = entity.get(i).getString("name");
                // Exact string match; the first matching row wins and the loop stops there.
                if (name.equals(fieldName)) {
                    EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
                    control.selectRows(i);
                    break;
                }
            }
        }
    }

    /**
     * Field edits need no handling in this dialog.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_SURE.equals(key)) {
            EntryGrid treeEntryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            // With nothing selected a tip is shown and the dialog stays open.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "DimViewMemberSingleF7_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Only the first selected row is returned, even when several are selected.
            returnData(selectRows[0]);
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    /**
     * <p> Title: returnData</p>
     * <p>
     * Description: 返回数据
     * </p>
     *
     * @param row 选择到的行号
     */
    private void returnData(int row) {
        // The organisation row never had number or id set, so those entries carry whatever the
        // model holds for unset fields.
        DynamicObject object = this.getModel().getEntryRowEntity("entryentity", row);
        Map<String, String> returnMap = new HashMap<>(16);
        returnMap.put("number", object.getString("number"));
        returnMap.put("name", object.getString("name"));
        returnMap.put("id", object.getString("id"));
        // "type" takes the row's type column.
        returnMap.put("type", object.getString("type"));
        // Table names the entity the id belongs to: gl_org, bd_accounttable or bd_asstacttype.
        returnMap.put("table", object.getString("table"));
        this.getView().returnDataToParent(returnMap);
        // Data is handed to the parent before closing so the parent receives it as the dialog's
        // result.
        this.getView().close();
    }

    private void buildEntry() {
        // 核算组织
        int row = this.getModel().createNewEntryRow("entryentity");
        // The organisation row is fixed, with no number or id, and is identified only by its table
        // and type.
        this.getModel().setValue("number", null, row);
        this.getModel().setValue("name", ResManager.loadKDString("核算组织", "DataCollectionFieldF7_0", "epm-eb-formplugin", new Object[]{}), row);
        this.getModel().setValue("table", BOS_ORG, row);
        this.getModel().setValue("type", ResManager.loadKDString("核算组织", "DataCollectionFieldF7_0", "epm-eb-formplugin", new Object[]{}), row);
        // 科目表
        DynamicObject account = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("accountform"));
        if (account != null) {
            int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
            setEntryFieldByNumber(account, newEntryRow);
            this.getModel().setValue("table", BD_ACCOUNTTABLE, newEntryRow);
            this.getModel().setValue("type", ResManager.loadKDString("科目表", "DataCollectionFieldF7_1", "epm-eb-formplugin", new Object[]{}), newEntryRow);
        }
        // Only records whose valuetype is "1" or "2" become dimension rows.
        QFBuilder qfBuilder = new QFBuilder(new QFilter("valuetype", "in", Arrays.asList("1", "2")));
        // Queries only id, number and name, the three fields setEntryFieldByNumber reads from each
        // record.
        DynamicObjectCollection query = QueryServiceHelper.query(BD_ASSTACTTYPE, "id,number,name", qfBuilder.toArray());
        // 核算维度
        for (DynamicObject dynamicObject : query) {
            int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
            setEntryFieldByNumber(dynamicObject, newEntryRow);
            this.getModel().setValue("table", BD_ASSTACTTYPE, newEntryRow);
            this.getModel().setValue("type", ResManager.loadKDString("核算维度", "DataCollectionFieldF7_2", "epm-eb-formplugin", new Object[]{}), newEntryRow);
        }
    }

    /**
     * Copies number, name and id from any DynamicObject that has them; used for both the account
     * object and the dimension records.
     */
    private void setEntryFieldByNumber(DynamicObject org, int newEntryRow) {
        this.getModel().setValue("number", org.getString("number"), newEntryRow);
        this.getModel().setValue("name", org.getString("name"), newEntryRow);
        this.getModel().setValue("id", org.getString("id"), newEntryRow);
    }

}
