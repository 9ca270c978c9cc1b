/*
 * Backs a form that edits receive-parameter records for one model. It takes the model from the
 * caller's custom parameter and offers that model's non-preset dimensions in a multi-select combo,
 * mirrored into the recdims entry. It limits the version picker to leaf members and blocks saving
 * when another record of the same model has an overlapping effective period. loadRecDims runs
 * after both create and load, and it depends on the model field already being set, because
 * getModelId reads it.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class ReceiveParameterPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String DISPLAY_REC_DIMS = "displayrecdims";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the version field so that beforeF7Select is called when that
        // picker opens.
        addF7SelectListener(this, "version");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id arrives as a custom show parameter and is written to the model field before
        // loadRecDims, which looks up dimensions through getModelId.
        String modelId = (String) getView().getFormShowParameter().getCustomParam(MODEL);
        getModel().setValue(MODEL, modelId);
        loadRecDims();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        loadRecDims();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("version".equals(key)) {
            LeftTreeF7Parameter parameter = new LeftTreeF7Parameter();
            // The picker keeps the tree structure, and only leaf members can be selected.
            parameter.setKeepTree(Boolean.TRUE);
            parameter.setOnlyLeaf(Boolean.TRUE);
            switchLeftTreeF7(evt, 0L, parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // A true result from saveValidator cancels the save; false lets it go ahead.
            args.setCancel(saveValidator());
        }
    }

    private boolean saveValidator() {

        QFilter qFmodel = new QFilter(MODEL, "=", getModelId());
        // Both dates are required; if either is missing, a tip is shown and the save is cancelled.
        if (getModel().getValue("startdate") == null || getModel().getValue("enddate") == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写生效日期和失效日期。","ReceiveParameterPlugin_2", "epm-eb-formplugin"));
            return true;
        }
        Date startdate = new Timestamp(((Date) getModel().getValue("startdate")).getTime());

        Date enddate = (Date) getModel().getValue("enddate");
        // The end date is pushed to 23:59:59 of its day and written back, so the stored value and
        // the overlap query use the end-of-day time.
        enddate = getEndDate(enddate);
        getModel().setValue("enddate", enddate);

        // If an existing record's dates are unchanged, the overlap query is skipped and the save
        // is allowed.
        if (!isValidatorDataRange(startdate, enddate)) {
            return false;
        }

        // Another record overlaps in three cases: it starts inside [start, end), it ends inside
        // (start, end], or it covers the whole range.
        QFilter qfData = new QFilter("startdate", ">=", startdate);
        qfData.and("startdate", "<", enddate);
        QFilter qfData1 = new QFilter("enddate", ">", startdate);
        qfData1.and("enddate", "<=", enddate);

        QFilter qfData2 = new QFilter("startdate", "<=", startdate);
        qfData2.and("enddate", ">=", enddate);
        qfData.or(qfData1).or(qfData2);

        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(qFmodel);
        qFilterList.add(qfData);

        long id = (long) this.getModel().getValue("id");
        // When editing a saved record (id not 0), that record is excluded so it does not count as
        // its own overlap.
        if(id != 0L) {
            qFilterList.add(new QFilter("id", "!=", id));
        }
        boolean exists = QueryServiceHelper.exists("eb_receiveparameter", qFilterList.toArray(new QFilter[0]));
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("该体系下已存在该生效日期至失效日期的接收参数。","ReceiveParameterPlugin_1", "epm-eb-formplugin"));
        }
        return  exists;
    }

    @Override
    public Long getModelId() {

        Object model = this.getModel().getValue(MODEL);
        if(model==null){
            return 0L;
        }
        return ((DynamicObject)model).getLong("id");
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return "Version";
    }

    private boolean isValidatorDataRange(Date startdate, Date enddate) {
        long id = (long) getModel().getValue("id");
        // A new record (id 0) has nothing stored to compare against, so the overlap check always
        // runs.
        if (id == 0) {
            return true;
        }
        DynamicObject query = QueryServiceHelper.queryOne("eb_receiveparameter", "startdate,enddate", new QFilter[]{new QFilter("id", "=", id)});
        if (query == null) {
            return true;
        }
        Date startdate1 = query.getDate("startdate");
        Date enddate1 = query.getDate("enddate");
        // The stored end date is normalised the same way before comparing, so two values on the
        // same day at 23:59:59 compare equal.
        enddate1 = getEndDate(enddate1);
        if (startdate1.equals(startdate) && enddate1.equals(enddate)) {
            return false;
        }
        return true;
    }


    /**
     * 将日期的时分秒设置为当天的 23:59:59
     */
    private Date getEndDate(Date enddate) {
        // Keeps the year, month and day and replaces the time, so 10:15 on a given day becomes
        // 23:59:59 on that same day.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(enddate);
        calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        enddate = calendar1.getTime();
        enddate = new Timestamp(enddate.getTime());
        return enddate;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The combo value is a comma-separated list of dimension ids, and the recdims entry is
        // rebuilt from it each time it changes. For example, "12,34" gives two rows with recdim 12
        // and 34.
        if(DISPLAY_REC_DIMS.equals(name)) {
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("recdims");
            String value = (String) dataModel.getValue(DISPLAY_REC_DIMS);
            if(StringUtils.isEmpty(value)) {
                return;
            }
            value = value.trim();
            String[] split = value.split(",");
            if(split.length == 0) {
                return;
            }
            dataModel.batchCreateNewEntryRow("recdims", split.length);
            // Rows are filled between beginInit and endInit, so these setValue calls are made in
            // init mode rather than as ordinary edits.
            dataModel.beginInit();
            for(int i = 0; i < split.length; i ++) {
                dataModel.setValue("recdim", split[i], i);
            }
            dataModel.endInit();
            dataModel.updateCache();
        }
    }

    /**
     * 加载时,重新设置下拉列表值
     */
    private void loadRecDims() {
        // The model's cached dimensions supply the combo items, keyed by dimension id as a string
        // and labelled with the dimension name.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = orCreate.getDimensionList();
        Map<String,String> recDims = new HashMap<>(dimensionList.size());
        for(Dimension dimension : dimensionList) {
            // Preset dimensions are never offered.
            if(dimension.isPreset()) {
                continue;
            }
            recDims.put(String.valueOf(dimension.getId()), dimension.getName());
        }
        MulComboEdit mulComboEdit = (MulComboEdit) this.getControl(DISPLAY_REC_DIMS);
        mulComboEdit.setComboItems(recDims.entrySet().stream().map(m -> new ComboItem(new LocaleString(m.getValue()), m.getKey())).collect(Collectors.toList()));
        //重新设置值
        DynamicObjectCollection selectDims = ((DynamicObjectCollection) this.getModel().getValue("recdims"));
        List<String> select = new ArrayList<>(selectDims.size());
        List<Integer> rows = new ArrayList<>(selectDims.size());
        // Entry rows whose dimension is still offered are kept and collected for the combo value;
        // the other rows are deleted. For example, with rows for ids 5 and 9 where only 5 is
        // offered, row 1 is removed and the combo is set to "5".
        for(int i = 0; i < selectDims.size(); i ++) {
            String dimId = ((DynamicObject)selectDims.get(i)).getString("recdim.id");
            if(recDims.containsKey(dimId)) {
                select.add(dimId);
            } else {
                rows.add(i);
            }
        }
        if(rows.size() > 0) {
            this.getModel().deleteEntryRows("recdims", rows.stream().mapToInt(d -> d).toArray());
        }
        if(select.size() > 0) {
            this.getModel().setValue(DISPLAY_REC_DIMS, String.join(",", select));
            // Restoring the combo value during load should not mark the form as edited, so the
            // changed flag is reset.
            this.getModel().setDataChanged(false);
        }
    }
}
