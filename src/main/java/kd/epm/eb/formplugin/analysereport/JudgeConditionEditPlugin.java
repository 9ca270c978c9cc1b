/*
 * Edits a judgement condition made of a header (model, business model, number, name) and entry
 * rows grouped into blocks, each block ending at a row flagged "isend". A block's first row has
 * its connector cleared and locked; a row after a non-end row gets "|" and stays editable. Display
 * fields are usable on end rows. Row adds, row deletes and "isend" changes keep this layout, with
 * a page-cache flag passed from beforeDeleteRow to afterDeleteRow. Saving checks the header and
 * rows, blocks dimension changes on a referenced condition and returns the entity to the parent
 * view.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * 条件编辑窗口
 */
public class JudgeConditionEditPlugin extends AbstractBasePlugin{
    /**
     * Required entry columns mapped to their localized labels; the insertion order sets the order
     * of missing columns in the save message, connector before source.
     */
    private static Map<String,String> columnKey=new LinkedHashMap<String,String>(16);

    static {
        columnKey.put("connector", ResManager.loadKDString("连接符", "JudgeConditionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        columnKey.put("source", ResManager.loadKDString("源指标", "JudgeConditionEditPlugin_1", "epm-eb-formplugin", new Object[0]));
    }
    private final static String entryKey="entryentity";
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        final int rowIndex = e.getRowIndex();
        final FieldEdit source = (FieldEdit) e.getSource();
        final String key = source.getKey();
        // The last row must stay an end row, so an edit to its "isend" is cancelled and the cell
        // is refreshed from the model to undo the change on screen.
        if ("isend".equals(key) && rowIndex + 1 == this.getModel().getEntryRowCount(entryKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据最后一行，必须以结束行结尾。", "JudgeConditionEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView("isend", rowIndex);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // model and bizmodel are copied from the caller's show parameters; row 0 starts a block,
        // so its connector is cleared.
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
        this.getModel().setValue("bizmodel", this.getView().getFormShowParameter().getCustomParam("bizmodel"));
        this.getModel().setValue("connector", "", 0);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        if (!this.isEdit()) {
            AnalyseRptCommonService.copyAdd(this.getView(),this.getModel());
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        //加载方案基准维度选项
        this.setDimCombationFilter();
        // Cells are locked after binding so loaded rows match the block layout: the connector on
        // block-first rows and the display fields on non-end rows.
        this.lockCell();
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String key = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(key)) {
            // isValidatorOk runs first and short-circuits. volidateEntryEntity also writes the
            // referenced dimension fields and sets the "conditionRefDimGroupIds" option, so it
            // runs only when the header is valid.
            final boolean iscancel = !this.isValidatorOk() || !this.volidateEntryEntity(args);
            args.setCancel(iscancel);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // After a successful save, the whole data entity is passed back to the view that
            // opened this form.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
        }
    }

    private boolean checkNameOk() {

        Object nameObj = getModel().getValue("name");
        String name = nameObj.toString();
        return AnalyseRptCommonService.nameFormatCheck(name, getView());
    }

    private boolean isValidatorOk() {

        String number = getModel().getValue("number").toString();
        // The number is checked for format first and then for uniqueness within this model,
        // business model and form id, passing the current id; the name is checked only when both
        // checks pass.
        boolean isCheck = AnalyseRptCommonService.numberFormatCheck(number, getView())
                //唯一性校验
                && AnalyseRptCommonService.numberOnlyCheck(number, this.getModelId(), (Long) getValue("bizmodel", "id"), getView().getFormShowParameter().getFormId(), getView(), (Long) getValue("id", null));
        boolean retFlag = isCheck && checkNameOk();
        return retFlag;
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is handled; it starts with an empty, locked connector.
        final int row = e.getRowDataEntities()[0].getRowIndex();
        this.getModel().setValue("connector", "", row);
        this.getView().setEnable(Boolean.FALSE, row, new String[] { "connector" });
    }

    @Override
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        final int rowIndex = e.getRowIndexs()[0];
        // The end flag of the first deleted row is stored as "1" or "0" because that row's values
        // are gone by the time afterDeleteRow runs.
        this.getPageCache().put("deleteRow", (Boolean) this.getModel().getValue("isend", rowIndex) ? "1" : "0");
    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        final int rowIndex = e.getRowIndexs()[0];
        final IDataModel iDataModel = this.getModel();
        final IFormView iFormView = this.getView();
        boolean isend = "1".equals(this.getPageCache().get("deleteRow"));
        // Deleting an end row makes the row before it the new end row. That setValue fires
        // propertyChanged and setEndRow, which locks the next row's connector. For example, with
        // rows A, B(end), C(end) and B deleted, A becomes an end row and C, now at index 1, gets
        // an empty, locked connector.
        if (isend) {
            if (rowIndex > 0) {
                iDataModel.setValue("isend", Boolean.TRUE, rowIndex - 1);
            }
        } else if (!(rowIndex - 1 >= 0) || (boolean) iDataModel.getValue("isend", rowIndex - 1)) {
            iDataModel.setValue("connector", "", rowIndex);
            iFormView.setEnable(Boolean.FALSE, rowIndex, new String[] { "connector" });
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set decides which row is updated.
        final ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        if ("isend".equals(name)) {
            this.setEndRow(changeData.getRowIndex());
        }
    }

    @Override
    public Long getModelId() {
        // The header model id is used for the base data filters, the uniqueness check, the
        // dimension lookup and the quote check.
        return (Long) this.getValue("model", "id");
    }

    /**
     * 设置基准维度下拉选项
     */
    private void setDimCombationFilter() {

        // Source and compare only offer base data from the same model and business model that also
        // match the metric-type filter from AnalyseReportUtil.
        QFilter qFilter = new QFilter("model","=",this.getModelId());
        qFilter.and("bizmodel","=", this.getValue("bizmodel", "id"));
        qFilter.and(AnalyseReportUtil.getInstance().getMetricTypeQFilter());
        BasedataEdit dimCombation = this.getControl("source");
        dimCombation.setQFilter(qFilter);
        dimCombation = this.getControl("compare");
        dimCombation.setQFilter(qFilter);
    }

    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    /**
     * Turning a row into a non-end row clears its display fields and links it to the next row by
     * setting that row's connector to "|" and enabling it. Turning it into an end row clears and
     * locks the connector of the next row, if there is one. In both cases the row's own display
     * fields, including "warncolor", are enabled exactly when it is an end row.
     */
    private void setEndRow(final int index) {
        final IDataModel iDataModel = this.getModel();
        final IFormView iFormView = this.getView();
        int count = this.getModel().getEntryRowCount(entryKey);
        Boolean isend = (Boolean) iDataModel.getValue("isend", index);
        if (!isend) {
            iDataModel.setValue("worddisplay", "", index);
            iDataModel.setValue("warngraph", "", index);
            iDataModel.setValue("numberdisplay", "", index);
            if (index + 1 <= count) {
                iDataModel.setValue("connector", "|", index + 1);
                iFormView.setEnable(Boolean.TRUE, index + 1, new String[] { "connector" });
            }
        }else if (index + 1 < count) {
            iDataModel.setValue("connector", "", index + 1);
            iFormView.setEnable(Boolean.FALSE, index + 1, new String[] { "connector" });
        }
        iFormView.setEnable(isend, index, new String[] { "worddisplay", "numberdisplay", "warngraph", "warncolor" });
    }

    private boolean volidateEntryEntity(final BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryKey);
        // A grid with no rows fails at once.
        if (entryentity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("条件分录不允许为空。", "JudgeConditionEditPlugin_9", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        int rowIndex=0;
        List<String> nonColumn=new ArrayList<>(16);
        // 获取引用的 参数&函数 维度组id
        VarQuoteInfo varQuoteInfo = new VarQuoteInfo();
        for (int i = 0; i < entryentity.size(); i++) {
            final DynamicObject row = (DynamicObject) entryentity.get(i);
            rowIndex=i+1;
            // An end row must show something: at least one of text display, number display or
            // warning graph must be filled.
            if (row.getBoolean("isend") && this.isEmpty(row.get("worddisplay")) && this.isEmpty(row.get("numberdisplay")) && this.isEmpty(row.get("warngraph"))) {
                this.getView().showTipNotification(ResManager.loadResFormat("条件分录第%1行为结束行，“文字显示”、“数值显示”、“预警图形”不允许都为空。", "JudgeConditionEditPlugin_14", "epm-eb-formplugin", rowIndex));
                return false;
            }
            for (final Map.Entry<String, String> entry : columnKey.entrySet()) {
                final String key = entry.getKey();
                // The connector is not required on block-first rows (the first row or a row after
                // an end row); every other listed column must be non-null and non-empty text. For
                // example, a second row after a non-end row with neither connector nor source
                // fails, and the message lists both labels.
                if ("connector".equals(key) && (i == 0 || ((DynamicObject) entryentity.get(i - 1)).getBoolean("isend")) || row.get(key) != null && row.get(key).toString().length() != 0) {
                    continue;
                }
                nonColumn.add(entry.getValue());
            }
            // Dimension group ids of source and compare are collected for every row; empty ids are
            // removed just before the option is set.
            varQuoteInfo.addDimGroupId(row.getLong("source.id"));
            varQuoteInfo.addDimGroupId(row.getLong("compare.id"));
            // nonColumn is never cleared, but checking stops at the first row with gaps, so it
            // only ever holds that row's labels.
            if (nonColumn.size() > 0) {
                this.getView().showTipNotification(ResManager.loadResFormat("条件分录第%1行存在空值：%2。", "JudgeConditionEditPlugin_12", "epm-eb-formplugin", rowIndex, String.join("、", nonColumn)));
                return false;
            }
        }
        // 初始化参数维度/函数维度显示
        RefDimStrInfo refDimNumsByQuote = AnalyseReportUtil.getInstance().getRefDimNumsByQuote(varQuoteInfo,this.getModelId(),(Long) this.getValue("bizmodel", "id"));
        Long id = (Long) this.getValue("id", null);
        QuoteCheck quoteCheck = QuoteCheck.get();
        // If this condition is referenced elsewhere, its saved parameter and function dimension
        // strings must equal the newly computed ones; any difference is shown with old and new
        // values and blocks the save.
        QuoteCheckResult checkResult = quoteCheck.checkQuoteResult(
                new CheckQuote(this.getModelId(), 0L, Sets.newHashSet(id), MemberTypeEnum.JUDGECONDITION));
        if (checkResult.isHasQuote()) {
            String oldRefParamDimNums = (String) this.getValue("refparamdimnums", null);
            String oldRefFuncDimNums = (String) this.getValue("reffunctiondimnums", null);
            StringBuilder sb = new StringBuilder();
            if (!oldRefParamDimNums.equals(refDimNumsByQuote.getRefParamDims())) {
                sb.append(ResManager.loadResFormat("参数维度发生变化[%1->%2]", "", "epm-eb-opplugin",
                        oldRefParamDimNums, refDimNumsByQuote.getRefParamDims())).append('\n');
            }
            if (!oldRefFuncDimNums.equals(refDimNumsByQuote.getRefFunctionDims())) {
                sb.append(ResManager.loadResFormat("函数维度发生变化[%1->%2]", "", "epm-eb-opplugin",
                        oldRefFuncDimNums, refDimNumsByQuote.getRefFunctionDims())).append('\n');
            }
            if (sb.length() > 0) {
                this.getView().showTipNotification(sb.toString());
                return false;
            }
        }
        // The new strings are written only after the reference check, so the comparison above
        // reads the previously saved values.
        this.getModel().setValue("refparamdimnums", refDimNumsByQuote.getRefParamDims());
        this.getModel().setValue("reffunctiondimnums", refDimNumsByQuote.getRefFunctionDims());
        // 去除空的维度组id
        varQuoteInfo.getRefDimGroupIds().removeIf(dimGroupId-> dimGroupId == null || dimGroupId.equals(0L));
        // 传递分录引用的条件维度组
        ((FormOperate) args.getSource()).getOption().setVariableValue("conditionRefDimGroupIds",
                SerializationUtils.toJsonString(varQuoteInfo.getRefDimGroupIds()));
        return true;
    }

    /**
     * For each row, disables the connector when the row starts a block and the three display
     * fields when it is not an end row. The list is cleared after each row so flags do not carry
     * over. Nothing is enabled here, so cells that are already enabled stay enabled.
     */
    private void lockCell() {
        final IFormView view = this.getView();
        final DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryKey);
        List<String> cells = new ArrayList<>(4);
        for (int i = 0; i < entryentity.size(); i++) {
            if (i == 0 || ((DynamicObject) entryentity.get(i - 1)).getBoolean("isend")) {
                cells.add("connector");
            }
            if (!((DynamicObject) entryentity.get(i)).getBoolean("isend")) {
                cells.add("worddisplay");
                cells.add("numberdisplay");
                cells.add("warngraph");
            }
            view.setEnable(Boolean.FALSE, i, cells.toArray(new String[0]));
            cells.clear();
        }
    }
}
