/*
 * Drives the scheme edit form. For a new scheme it presets the scheme catalog from the caller's
 * "catalog" parameter. Whenever a target table is loaded or picked, it rebuilds the
 * "targetfieldname" combo of the entry grid from that table's "prop_entryentity" rows.
 * propertyChanged routes each field change, keeps the hidden per-row fields "targetfieldnum" and
 * "dimnumber" in step, and derives the target table from a chosen trigger through its data copy's
 * source schema. Saving a new scheme is cancelled when its number has characters other than
 * letters, digits and underscore, or when the number already exists among schemes whose catalog
 * belongs to the same model.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dimension.EbDimensionManagerList;

/**
 * 方案编辑插件
 *
 */
public class EbSchemeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, CellClickListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        // Both basedata fields share this plugin as their F7 listener, and beforeF7Select tells
        // them apart by property name.
        BasedataEdit targetTableEdit = (BasedataEdit)getControl("targettable");
        targetTableEdit.addBeforeF7SelectListener(this);

        BasedataEdit dimEdit = (BasedataEdit)getControl("dim");
        dimEdit.addBeforeF7SelectListener(this);

        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        grid.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only new forms take the catalog. A missing params map or a missing "catalog" key leaves
        // the field empty.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (map == null || !map.containsKey("catalog")){
                return;
            }
            // 打开表单时已选择体系分类
            String catalogId = (String)map.get("catalog");
            this.getModel().setValue("schemecatalog", catalogId);
        }
    }

    // 获取目标表的字段信息
    public DynamicInfoCollection getTargetTableFieldInfos(DynamicObject newTable){
        // Builds a two-column (number, name) collection in which each property row gives prop_name
        // as number and prop_label as name. For example, a row labelled "Amount" with name "amt"
        // yields ("amt", "Amount"). A null table gives an empty collection, which leaves the combo
        // with no items.
        DynamicInfoCollection infos = new DynamicInfoCollection(
                ResManager.loadKDString("目标系统表的属性字段信息", "EbSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]),
                new String[] { "number", "name" });
        if (newTable != null) {
            DynamicObjectCollection props = newTable.getDynamicObjectCollection("prop_entryentity");
            for (DynamicObject prop : props) {
                String name = prop.getString("prop_label");
                String number = prop.getString("prop_name");
                infos.addInfo(new Object[]{number, name});
            }
        }
        return infos;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //设置关联的目标表字段信息
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            // Only in edit status is the combo rebuilt from the saved target table. clearOldData
            // is false here so the field choices stored on each row survive the load.
            this.updateTargetTableInfo(
                    (DynamicObject)this.getModel().getDataEntity().getDynamicObject("targettable"), false);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate)args.getSource();
        final String opearate = op.getOperateKey();
        // Only the save operation is validated. A non-null message is shown as a tip and cancels
        // the save.
        if (opearate.equals("save")) {
            final String checkInfo = this.checkBeforeSave();
            if (checkInfo != null) {
                this.getView().showTipNotification(checkInfo);
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns the first error message found, or null. The checks run only in add-new status, so
     * saving an edited scheme skips both the format check and the uniqueness check.
     */
    public String checkBeforeSave() {
        final DynamicObject dynamicObject = this.getModel().getDataEntity();
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            final String number = dynamicObject.getString("number");
            StringBuilder errorInfo = new StringBuilder();
            // matches() requires the whole number to fit the pattern. For example, "ab_1" passes,
            // while "ab-1" or an empty string fails.
            final String regEx = "[A-Za-z0-9_]+";
            final Pattern pattern = Pattern.compile(regEx);
            final Matcher matcher = pattern.matcher(number);
            if(!matcher.matches()){
                errorInfo.append(ResManager.loadKDString("编码只能包含数字、字母和下划线。","EbSchemeEditPlugin_1","epm-eb-formplugin",new Object[0]));
                return errorInfo.toString();
            }
            final QFilter qcfnumber = new QFilter("number", "=", (Object)number);
            final Object selfPk = dynamicObject.getPkValue();
            // When the record already has a primary key, that id is excluded so the record's own
            // stored row is not counted as a duplicate.
            if (selfPk != null) {
                qcfnumber.and(new QFilter("id", "!=", selfPk));
            }
            // Uniqueness is scoped to the model of the chosen catalog, so the same number may
            // exist under another model.
            DynamicObject schemecatalog = (DynamicObject) dynamicObject.get("schemecatalog");
            final String modelId = schemecatalog.getString("model.id");
            final QFilter filtermodel = new QFilter("schemecatalog.model", "=", (Object) IDUtils.toLong(modelId));
            if (QueryServiceHelper.exists("eb_schemeentity", new QFilter[] {qcfnumber, filtermodel})) {
                errorInfo.append(ResManager.loadKDString("同一体系下存在相同的编码。","EbSchemeEditPlugin_2","epm-eb-formplugin",new Object[0]));
                return errorInfo.toString();
            }

        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read. Its row index locates the entry row for the
        // per-row fields.
        final String key=e.getProperty().getName();
        final Object newData = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "targetfieldname": {
                //保存目标字段时，转换为number
                uddateTargetFieldInfo((String)newData, e.getChangeSet()[0].getRowIndex());
                break;
            }
            case "targettable": {
                //选中目标表时，更新目标字段选择框的选择信息
                this.updateTargetTableInfo((DynamicObject)newData, true);
                break;
            }
            case "dim": {
                // 更新维度信息的隐藏Number字段
                this.updateDimInfo((DynamicObject)newData, e.getChangeSet()[0].getRowIndex());
                break;
            }
            case "iscschemetrigger": {
                // 更新目标系统表的切换操作。
                this.changeTargetTable((DynamicObject)newData);
                break;
            }
            default:
                break;

        }
    }

    // 根据触发方案关联的数据复制，设置目标系统表为其源表。
    public void changeTargetTable(DynamicObject iscSchemeTrigger) {
        // 清除，还原到默认。
        if (iscSchemeTrigger == null){
            this.getModel().setValue("targettable", (Object)null);
            return;
        }

        // Follows the chain trigger → data_copy_id → isc_data_copy record and writes that record's
        // source_schema into targettable. If no data copy matches, targettable keeps its current
        // value.
        String dataCopyId = iscSchemeTrigger.getString("data_copy_id");
        DynamicObject dataCopy = QueryServiceHelper.queryOne("isc_data_copy", "source_schema",
                new QFilter[] { new QFilter("id", "=", IDUtils.toLong(dataCopyId)) });
        if (dataCopy != null) {
            String targetEntryId = dataCopy.getString("source_schema");
            this.getModel().setValue("targettable", (Object) targetEntryId);
        }
    }

    /**
     * Copies the chosen dimension's number into the hidden dimnumber field of the same row, or
     * sets it to null when the dimension is cleared.
     */
    private void updateDimInfo(DynamicObject newData, int currntRowIndex){
        IDataModel dataModel = this.getModel();
        String dimNumber= null;
        if (newData != null) {
            dimNumber = newData.getString("number");
        }
        dataModel.setValue("dimnumber", dimNumber, currntRowIndex);
    }

    /**
     * Mirrors the combo's selected value, which is the property name stored as the item value,
     * into targetfieldnum on the same row.
     */
    private void uddateTargetFieldInfo(String newData, int currntRowIndex){
        IDataModel dataModel = this.getModel();
        dataModel.setValue("targetfieldnum", (Object)newData, currntRowIndex);
    }

    /**
     * Combo items are set on the control rather than on a row, so all entry rows share one list.
     * Each item shows the property label and stores the property name.
     */
    private void updateTargetTableInfo(DynamicObject newData, boolean clearOldData){
        final IDataModel dataModel = this.getModel();
        final ComboEdit comboEdit = (ComboEdit) this.getControl("targetfieldname");
        final DynamicInfoCollection fieldInfos = this.getTargetTableFieldInfos(newData);
        final List<ComboItem> itemList = new ArrayList<>(fieldInfos.getValues().size());
        for (DynamicInfoCollection.InfoObject field : fieldInfos.getValues()) {
            final String name = (String) field.getValueByPropName("name");
            final String number = (String) field.getValueByPropName("number");
            final ComboItem item = new ComboItem(new LocaleString(name), number);
            itemList.add(item);
        }
        comboEdit.setComboItems(itemList);
        // Refreshes the entry column so the grid shows the new items.
        this.getView().updateView("entryentity.targetfieldname");
        // 清空之前选择项
        int rowCounts = dataModel.getEntryRowCount("entryentity");
        if (clearOldData) {
            // Clears every row so no row keeps a field picked from an earlier table's list.
            for (int i = 0; i < rowCounts; ++i) {
                dataModel.setValue("targetfieldname", (Object)null, i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The list filter is added only when the property is "dim". Target table selection opens
        // without an extra filter.
        if(!name.equals("targettable") && name.equals("dim")){
            ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qs = showP.getListFilterParameter().getQFilters();
            qs.add(this.getDimQFilter());
        }
    }

    public QFilter getDimQFilter(){
         // Limits dimensions to the model id passed in the form's "model" custom parameter and
         // excludes the numbers listed in hideEbDims.
         QFilter filter = new QFilter("model","=", this.getModelId());
         //过滤不支持的维度
        filter.and("number", "not in", EbDimensionManagerList.hideEbDims);
        return filter;
    }

    private Long getModelId(){
        // Reads the form's "model" custom parameter and converts it to a Long with IDUtils.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    public QFilter getTargetTalbeQFilter(){
        return null;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldName = cellClickEvent.getFieldKey();
        if (fieldName.equals("targetfieldname")) {
            // 选择目标字段时，判断是否选择了目标系统表
            if (this.getValOnModel("targettable") == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择目标系统表。","EbSchemeEditPlugin_4","epm-eb-formplugin",new Object[0]));
            }
        }
    }

    private Object getValOnModel(String propName){
        Object val = this.getModel().getValue(propName);
        return val;
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

}
