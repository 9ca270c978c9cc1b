/*
 * Runs one data collection execution from a dialog opened with modelId and executeId custom
 * parameters. On open it prefills the organizations allowed for that execution. Depending on the
 * application type, it also prefills either the current year and month period or the current
 * budget period, and F7 lookups are limited to matching member sets. The save button validates the
 * choices and builds a hand-call parameter. It then runs the execution through
 * DataGatherRunService, messages supervisors when the execution record asks for it, writes logs,
 * returns "1" to the parent and closes. BGM and BGMD models use the budget period field; every
 * other type uses year and period.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 执行数据采集
 */
public class ExecuteDataCollectionPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final String BTN_SAVE = "btn_save";
    private static final String ENTITY = "entity";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String BUDGETPERIOD = "budgetperiod";
    /**
     * Key of the optional split size field; only a positive value there is handed on through
     * GlobalVar.splitSize.
     */
    private static final String SPLIT_SIZE= "splitsize";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
        this.addF7SelectListener( ENTITY, YEAR, PERIOD, BUDGETPERIOD);
    }


    /**
     * Attaches this plugin as before-F7 listener to each given base data field; a key with no
     * matching control on the form is skipped rather than failing.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The entity field holds several organizations, so every allowed organization id is set at
        // once as an array.
        List<Long> executeProjectByEntity = this.getExecuteEntryId();
        this.getModel().setValue(ENTITY, executeProjectByEntity.toArray());
        // One builder carries the model and leaf conditions into either branch. setYearAndPeriod
        // adds a level condition to it, so the builder does not keep just these two conditions
        // afterwards.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, this.getModelId());
        qfBuilder.add(new QFilter("isleaf", QCP.equals, true));
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        if(ApplicationTypeEnum.BGM!= app && ApplicationTypeEnum.BGMD!= app){
            this.setYearAndPeriod(qfBuilder);
        }else {
            this.setBudgetPeriod(qfBuilder);
        }

    }

    /**
     * Builds the member number for today as FY plus the four-digit year, a dot, then M plus a
     * two-digit month: month 3 gives FY<year>.M03 and month 11 gives FY<year>.M11. Calendar months
     * are zero-based, hence the +1. The leaf budget period member with exactly that number is
     * selected. With no match the field stays empty; with several, the last one set remains.
     */
    private void setBudgetPeriod(QFBuilder qfBuilder) {
        Calendar instance = Calendar.getInstance();
        String year = String.valueOf(instance.get(Calendar.YEAR));
        year = String.join("","FY",year);
        String month = String.valueOf(instance.get(Calendar.MONTH)+1);
        month= month.length()==1 ?  String.join("","M","0",month):String.join("","M",month);
        String dimenMember = String.join(".",year,month);
        DynamicObjectCollection collection = QueryServiceHelper
                .query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id,number,name",
                        qfBuilder.toArray());
        for (DynamicObject object : collection) {
            String number =  object.getString("number");
            if(dimenMember.equals(number)){
                this.getModel().setValue(BUDGETPERIOD,object.getLong("id"));
            }
        }
    }

    /**
     * Picks the level-3 leaf year member whose number is FY followed by the current four-digit
     * year. It also picks the leaf period member whose effective month equals the current month.
     * Each match overwrites the field, so the last match in query order wins, and no match leaves
     * the field empty.
     */
    private void setYearAndPeriod(QFBuilder qfBuilder) {
        qfBuilder.add(new QFilter("level", QCP.equals, 3));
        DynamicObjectCollection query_year = QueryServiceHelper
                .query("epm_yearmembertree", "id,number,name",
                        qfBuilder.toArray());

        for (DynamicObject object : query_year) {
            String number =  object.getString("number");
            if(number.startsWith("FY")){
                // Characters 2 to 5 are the four year digits that follow FY, compared with today's
                // year formatted as yyyy.
                String substring = number.substring(2, 6);
                SimpleDateFormat sim = new SimpleDateFormat("yyyy");
                String format = sim.format(new Date());
                if(substring.equals(format)){
                    this.getModel().setValue(YEAR,object.getLong("id"));
                }
            }
        }

        // A fresh builder is used so the level-3 condition added above does not apply to period
        // members.
        QFBuilder qfPeriod = new QFBuilder("model", QCP.equals, this.getModelId());
        qfPeriod.add(new QFilter("isleaf", QCP.equals, true));
        DynamicObjectCollection query_period = QueryServiceHelper
                .query("epm_periodmembertree", "id,number,name,effmonth,effday,expmonth,expday",
                        qfPeriod.toArray());
        Calendar instance = Calendar.getInstance();
        int month = instance.get(Calendar.MONTH)+1;
        for (DynamicObject object : query_period) {
            int effmonth =  object.getInt("effmonth");
            if(effmonth==month){
                this.getModel().setValue(PERIOD,object.getLong("id"));
            }
        }
    }


    /**
     * F7加载过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows each lookup to the same sets the prefill draws from. Year is limited to level-3
        // leaf members of the model, period and budget period to leaf members of the model, and
        // entity to the organizations linked to this execution.
        String propKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        switch (propKey) {
            case YEAR:
                filterParameter.getQFilters().add(new QFilter("model", QCP.equals, this.getModelId()));
                filterParameter.getQFilters().add(new QFilter("isleaf", QCP.equals, true));
                filterParameter.getQFilters().add(new QFilter("level", QCP.equals, 3));
                break;
            case PERIOD:
            case BUDGETPERIOD:
                filterParameter.getQFilters().add(new QFilter("model", QCP.equals, this.getModelId()));
                filterParameter.getQFilters().add(new QFilter("isleaf", QCP.equals, true));
                break;
            case ENTITY:
                List<Long> executeProjectByEntity = this.getExecuteEntryId();
                filterParameter.getQFilters().add(new QFilter("id", QCP.in, executeProjectByEntity));
                break;
            default:
                break;
        }
    }


    /**
     * 获取SQL批处理的条数
     *
     * @return
     */
    private int getSqlBatch() {
        // An empty field gives 8000. A value that is not all digits, such as "-5" or "8,000",
        // fails isNumeric and also falls back to 8000.
        String sqlBatch = this.getModel().getValue("sqlbatch") == null ? "8000"
                : this.getModel().getValue("sqlbatch").toString();

        if (StringUtils.isNumeric(sqlBatch)) {
            return Integer.parseInt(sqlBatch);
        } else {
            return 8000;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the save button is handled. The steps run in this order: validation, period-type
        // check, parameter building, execution, optional message, logging, then return to the
        // parent.
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if(BTN_SAVE.equals(key)){
            //检查参数
            DynamicObject year = (DynamicObject)this.getModel().getValue(YEAR);
            DynamicObject period = (DynamicObject)this.getModel().getValue(PERIOD);
            DynamicObject budgetPeriod = (DynamicObject)this.getModel().getValue(BUDGETPERIOD);
            boolean checkParam = this.checkParam(year, period,budgetPeriod);
            if (!checkParam) {
                return;
            }
            // A null or zero split size leaves GlobalVar.splitSize untouched, so only a positive
            // entry is applied.
            Integer splitSize = (Integer)this.getModel().getValue(SPLIT_SIZE);
            if(splitSize!=null&& splitSize>0){
                GlobalVar.splitSize.set(splitSize);
            }
            // Models other than BGM and BGMD need a detail period, so quarter ("Q_") and half-year ("HF_") members
            // are refused. This runs after checkParam, which guarantees period is not null for
            // these models.
            ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
            if(ApplicationTypeEnum.BGM!=app && ApplicationTypeEnum.BGMD!=app){
                String number = period.getString("number");
                if( number.startsWith("Q_")||number.startsWith("HF_")){
                    this.getView().showTipNotification(ResManager.loadKDString("无法执行，请选择期间维度的明细成员。","ExecuteCollectionTask_2", "epm-eb-formplugin"), 5000);
                    return;
                }
            }

            DynamicObjectCollection entry = (DynamicObjectCollection)this.getModel().getValue(ENTITY);
            // Selected organizations are reduced to their numbers through the fbasedataid
            // reference; the set drops any duplicate number.
            Set<String> org = new HashSet<>(entry.size());
            entry.forEach(f ->{
                org.add(((DynamicObject)f.get("fbasedataid")).getString("number"));
            });

            DataGatherHandCallParam param = this.getDataGatherHandCallParam(org,
                    year, period,budgetPeriod);

            // executeId arrives as a string custom parameter. It names the single execution that
            // is run and later reloaded for its remind flag.
            String executeId =(String)this.getView().getFormShowParameter().getCustomParam("executeId");
            List<Long> executes = new ArrayList<>(5);
            executes.add(Long.parseLong(executeId));
            // GlobalVar.fetch is cleared right before the run call.
            GlobalVar.fetch.remove();
            // 集成方案执行
            DataGatherRunService.getInstance().doDataGatherRun(this.getModelId(),executes, param);


            // The execution record is reloaded only to read remind and supervisors; when remind is
            // false no message is sent.
            QFBuilder qfBuilder=new QFBuilder(new QFilter("id", QCP.equals, Long.parseLong(executeId)));
            DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_collectionexecute", "remind,supervisors,modifier",
                    qfBuilder.toArray());
            boolean remind = load.getBoolean("remind");
            if(remind){
                DynamicObjectCollection supervisors = (DynamicObjectCollection)load.get("supervisors");
                //能否确定是email还是消息中心
                this.messqge(supervisors);
            }


            // The first log entry records that execution ran. The second is written after "1" is
            // returned to the parent and this view is closed.
            writeLog("execute", new MultiLangEnumBridge( "执行", "EbShareSchemeExecutePlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge( "执行数据采集", "ExecuteCollectionListPlugin_3", "epm-eb-formplugin"));

            this.getView().returnDataToParent("1");
            this.getView().close();
            writeLog("execute", new MultiLangEnumBridge( "执行", "EbShareSchemeExecutePlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge( "采集集成方案执行成功", "AbstractMultiReportPlugin_153", "epm-eb-budget"));

        }
    }

    /**
     * 检查执行数据采集参数
     * @param year
     * @param period
     * @return
     */
    private boolean checkParam(DynamicObject year, DynamicObject period,DynamicObject budgetPeriod) {
        // Checks run in order: organizations first, then the period fields for the application
        // type. The first failure shows its tip and returns false, so one click shows at most one
        // message.
        DynamicObjectCollection entry = (DynamicObjectCollection)this.getModel().getValue(ENTITY);
        if(this.checkDynamic(entry==null||entry.size()==0,
                ResManager.loadKDString("预算组织不能为空。","ExecuteDataCollectionPlugin_1","epm-eb-formplugin"))){
            return false;
        }
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        switch(applicationTypeEnum){
            case BGM:
            case BGMD:
                if(this.checkDynamic(budgetPeriod==null,
                        ResManager.loadKDString("预算期间不能为空。","ExecuteDataCollectionPlugin_2","epm-eb-formplugin"))){
                    return false;
                }
                break;
            default:
                if(this.checkDynamic(year==null,
                        ResManager.loadKDString("预算期间不能为空。","ExecuteDataCollectionPlugin_2","epm-eb-formplugin"))){
                    return false;
                }
                if(this.checkDynamic(period==null,
                        ResManager.loadKDString("预算月份不能为空。","ExecuteDataCollectionPlugin_3","epm-eb-formplugin"))){
                    return false;
                }
                break;
        }

        return true;
    }
    /**
     * When flag is set, shows msg as a tip and returns true, so callers read a true result as a
     * failed check.
     */
    private boolean checkDynamic(boolean flag, String msg){
        if(flag){
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }


        /**
         * 获取手动触发的任务实体类
         * @param orgs
         * @param year
         * @param period
         * @return
         */
    private DataGatherHandCallParam getDataGatherHandCallParam(Set<String> orgs,
            DynamicObject year, DynamicObject period,DynamicObject budgetPeriod) {
        // Fills the parameter by application type. BGM and BGMD send only the budget period
        // number, and both use the BGM app number. Other types send the year and period numbers
        // with the EB app number. It reads fields that checkParam has already required to be set,
        // and it always includes the organization numbers and the SQL batch size.
        DataGatherHandCallParam param = new DataGatherHandCallParam();
        param.setOrgNums(orgs);
        param.setSqlBatch(this.getSqlBatch());
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        switch(applicationTypeEnum){
            case BGM:
            case BGMD:
                param.setPeriodNum(budgetPeriod.getString("number"));
                param.setAppNum(ApplicationTypeEnum.BGM.getAppnum());
                break;
            default:
                param.setYearNum(year.getString("number"));
                param.setPeriodNum(period.getString("number"));
                param.setAppNum(ApplicationTypeEnum.EB.getAppnum());
                break;
        }
        return param;
    }

    /**
     * 发送消息中心的信息
     * @param supervisors
     */
    private void messqge(DynamicObjectCollection supervisors) {
        // Receivers are supervisor user ids read from fbasedataid_id. With no supervisors,
        // sendMessage is still called, with an empty receiver list.
        List<Long> receiver = new ArrayList<>(16);
        if(supervisors.size() > 0){
            supervisors.forEach(e -> {
                receiver.add(e.getLong("fbasedataid_id"));
            });
        }
        // Title and content are fixed texts, sent from the current user and tied to the
        // eb_collectionexecute entity.
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle(ResManager.loadKDString("执行数据采集","ExecuteCollectionTask_0", "epm-eb-formplugin"));
        messageInfo.setContent(ResManager.loadKDString("有一个正在执行的数据采集，请查看。","ExecuteCollectionTask_1", "epm-eb-formplugin"));
        messageInfo.setUserIds(receiver);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_collectionexecute");
        messageInfo.setNotifyType("sms");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 取执行主体
     *
     * @return
     */
    private List<Long> getExecuteEntryId() {
        // Shared by the prefill and the entity F7 filter, so both use the same organization ids
        // for this model and execution; a missing or non-numeric executeId makes Long.parseLong
        // throw.
        String executeId =(String)this.getView().getFormShowParameter().getCustomParam("executeId");
        return DataCollectionService.getExecuteProjectByEntity(this.getModelId(), Long.parseLong(executeId));
    }


    /**
     * 模型id
     */
    @Override
    public Long getModelId() {
        // Reads modelId from the custom parameters on every call; a missing or non-numeric value
        // makes Long.valueOf throw.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        return Long.valueOf(modelId);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // BGM and BGMD show the budget period field, which checkParam requires for them.
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        if (ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app) {
            this.getView().setVisible(true, BUDGETPERIOD);
            this.getView().setVisible(false, PERIOD);
            this.getView().setVisible(false, YEAR);
        } else {
            // Other application types show year and period instead, matching the default branch of
            // checkParam and of getDataGatherHandCallParam.
            this.getView().setVisible(false, BUDGETPERIOD);
            this.getView().setVisible(true, PERIOD);
            this.getView().setVisible(true, YEAR);
        }

    }
}
