/*
 * Shows a dialog that lists the dimension combinations whose available budget balance is below
 * zero after an adjustment. afterCreateNewData parses a JSON list of AdjustCheckBalancePojo from
 * the "adjustcheckbalance" custom parameter, sorts it and writes one entry row per item. It then
 * hides the metric column when budgeting is by model and the group column when no item has a group
 * name. The other overridden handlers only call the base class, and handleData passes fuzzy search
 * events to a shared helper.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjustCheckPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {
    /**
     * Keys of the message label and of the fields in the "entryentity" grid.
     */
    private static final String LABEL_AP = "labelap";
    private static final String ENTITY = "entity";
    private static final String ACCOUNT = "account";
    private static final String USER_DEFINED_DIM = "userdefineddim";
    private static final String METRIC = "metric";
    private static final String CONTROL_TYPE = "controltype";
    private static final String GROUP_NAME = "groupname";
    private static final String BEYOND_FLAG = "beyondflag";
    private static final String PERIOD = "period";
    private static final String ADJUST_CHECK_BUDGET = "adjustcheckbudget";
    private static final String ADJUST_CHECK_OCCUPATION = "adjustcheckoccupation";
    private static final String EXECUTE = "execute";
    private static final String ADJUST_CHECK_BALANCE = "adjustcheckbalance";
    private static final String SEQ_NUMBER = "seqnumber";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        Label label1 = (Label) this.getView().getControl(LABEL_AP);
        // The label reads: available budget balance is below 0, please readjust the budget of the
        // following dimension members.
        label1.setText(ResManager.loadKDString("可用预算余额小于0，请重新调整以下维度成员预算数。", "AdjustCheckPlugin_0", "epm-eb-formplugin"));
        String adjustCheckPojo = (String) this.getView().getFormShowParameter().getCustomParam("adjustcheckbalance");
        List<AdjustCheckBalancePojo> pojos = new ArrayList<>(16);
        // A blank or absent parameter leaves the list empty, so the grid ends up with no rows.
        if (StringUtils.isNotBlank(adjustCheckPojo)) {
            pojos = JSON.parseArray(adjustCheckPojo, AdjustCheckBalancePojo.class);
        }
        // Existing rows are cleared first so rows are not duplicated.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(pojos)) {
            // Sort order: entity sequence, then entity number, account number, custom dimension
            // long number, metric number and period number. Each key uses natural ordering, so
            // every key needs a non-null value. The casts pick the thenComparing overload that
            // takes a key extractor.
            Comparator<AdjustCheckBalancePojo> comparator = Comparator.comparing(AdjustCheckBalancePojo::getEntitySeq)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getEntityNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getAccountNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getCustomDimsLongNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getMetricNumber)
                    .thenComparing((Function<AdjustCheckBalancePojo, String>) AdjustCheckBalancePojo::getPeriodNumber);
            // The sorted list is a new list; pojos keeps its parsed order and is still used below.
            List<AdjustCheckBalancePojo> result = pojos.stream().sorted(comparator).collect(Collectors.toList());
            for (AdjustCheckBalancePojo pojo : result) {
                // row is a zero-based index, so the sequence column shows 1, 2, 3 and so on; for
                // example, the third row has index 2 and sequence 3.
                int row = this.getModel().createNewEntryRow("entryentity");
                //分录序号
                dataModel.setValue(SEQ_NUMBER, row + 1, row);
                //实体
                dataModel.setValue(ENTITY, pojo.getEntityName(), row);
                //科目
                dataModel.setValue(ACCOUNT, pojo.getAccountName(), row);
                //自定义
                dataModel.setValue(USER_DEFINED_DIM, pojo.getCustomDimsName(), row);
                //度量
                dataModel.setValue(METRIC, pojo.getMetricName(), row);
                //管控方式
                dataModel.setValue(CONTROL_TYPE, pojo.getControlType(), row);
                //分组名称
                dataModel.setValue(GROUP_NAME, pojo.getGroupName(), row);
                //超预算可执行
                dataModel.setValue(BEYOND_FLAG, pojo.getBeyondFlag(), row);
                //期间
                dataModel.setValue(PERIOD, pojo.getPeriod(), row);
                //预算数
                dataModel.setValue(ADJUST_CHECK_BUDGET, pojo.getAdjustCheckBudget(), row);
                //执行数
                dataModel.setValue(ADJUST_CHECK_OCCUPATION, pojo.getAdjustCheckOccupation(), row);
                //在途数
                dataModel.setValue(EXECUTE, pojo.getExecute(), row);
                //预算余额
                dataModel.setValue(ADJUST_CHECK_BALANCE, pojo.getAdjustCheckBalance(), row);
                // Refreshes the view after each row is filled.
                this.getView().updateView();
            }
            // 按模型编制时隐藏度量列
            if (pojos.get(0).getEbByModel()) {
                this.getView().setVisible(false, new String[]{"metric"});
            }
            // Scans the rows for any non-blank group name and stops at the first one found.
            boolean groupExistFlag = false;
            for (AdjustCheckBalancePojo pojo : result) {
                if (StringUtils.isNotBlank(pojo.getGroupName())) {
                    groupExistFlag = true;
                    break;
                }
            }
            if (!groupExistFlag) {
                this.getView().setVisible(false, new String[]{"groupname"});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control c = (Control) evt.getSource();
        final String key = c.getKey();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Empty, so F7 selection goes ahead unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    /**
     * Lets ControlModelFuzzySearchCommon rewrite the data of the fuzzy search event.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
