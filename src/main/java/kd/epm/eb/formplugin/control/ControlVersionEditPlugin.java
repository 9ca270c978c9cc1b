/*
 * Edits one eb_controlversion record, which ties a model, an optional business model and the
 * scenario, version, data type, audit trail and change type members to an effective/invalid time
 * window. In propertyChanged, field changes clear dependent fields, look up the actual version and
 * check the end date, while the F7 pickers are filtered by the chosen model, permission items and
 * business model. Clicking button_ok runs saveData. It checks the window against the same model's
 * records, may close an open-ended earlier record, copies the form values onto the entity and
 * saves it. It then reports to the parent view any overlaps with records of the parent's models.
 * The clearinvalidtime page-cache timestamp, written when checkDate clears a bad end date, is
 * shared between that check and the save path.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算版本控制参数编辑插件
 */
public class ControlVersionEditPlugin extends AbstractBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {

	 /**
	  * Keys of the dimension-member fields. registerListener attaches F7 listeners to each one
	  * present on the form, and both F7 hooks send these keys to the member picker, which needs a
	  * model chosen first.
	  */
	 public static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "version", "datatype", "audittrail", "changetype");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(final EventObject e) {
        // 添加按钮事件监听
        super.registerListener(e);
        // Only button_ok is acted on in click. The model, bussmodel and DIM_KEYS fields get this
        // plugin as F7 listener only when their control exists.
        this.addClickListeners("button_ok");
        final TextEdit orgrange = (TextEdit) this.getControl("orgrange");
        orgrange.addClickListener(this);
        
        final BasedataEdit base = (BasedataEdit) this.getControl(getModelSign());
        if (base != null) {
            base.addBeforeF7SelectListener(this);
        }
        
        final BasedataEdit bussmodel = (BasedataEdit) this.getControl("bussmodel");
        if (bussmodel != null) {
            bussmodel.addBeforeF7SelectListener(this);
        }

        for (String key : DIM_KEYS) {
            BasedataEdit ba = (BasedataEdit) this.getControl(key);
            if (ba != null) {
                ba.addBeforeF7SelectListener(this);
            }
        }

    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 设定系统参数
        final Long model = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        this.getModel().setValue(getModelSign(), model);

        // 设置加载结束不使用数据改变状态
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            this.getModel().setDataChanged(false);
        }
        setDTAndATVisible();
    }

    @Override
    public void afterBindData(final EventObject e) {
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            // 设置加载结束不使用数据改变状态
            this.getModel().setDataChanged(false);
            // 编辑状态下已存在控制记录时，体系和业务模型不能改变
            boolean isExit;
            // When the model has business models, existing control records are looked up per
            // business model, otherwise per model. Any hit locks the model and bussmodel fields.
            if (CommonUtils.hasBusinessModel(getModelId())) {
                isExit = BgControlUtils.hasBgControlRecord(getModelId(),getBussModelId());
            } else {
                isExit = BgControlUtils.hasEbBgControlRecord(getModelId());
            }
            if (isExit) {
                this.getView().setEnable(false, "bussmodel");
                this.getView().setEnable(false, "model");
            }
        }
        setDTAndATVisible();
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if ("button_ok".equals(key)) {
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if ("button_ok".equals(key)) {
            this.saveData();
        }

    }

    /**
     * Order matters here. The quick-click guard runs first, then the id of a new record is stored
     * on the show parameter before anything else, so getQFilter can exclude this record by that
     * id. A KDBizException from checkEdit stops the method before this record is written.
     */
    private void saveData() {

        IDataModel dataModel = this.getModel();
        Date effectiveTime = (Date) dataModel.getValue("effectivetime");
        Date invalidTime = (Date) dataModel.getValue("invalidtime");

        final BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus billstatus = base.getBillStatus();


        // Returns early when checkDate cleared the end date less than 300 ms ago, so an OK click
        // landing right after that reset saves nothing.
        boolean isinvalidtime = isInValidtime();
        if(isinvalidtime)
        {
            return;
        }
        DynamicObject newobj;
        if (BillOperationStatus.ADDNEW.equals(billstatus)) {
            newobj = BusinessDataServiceHelper.newDynamicObject("eb_controlversion");
            // The id is assigned up front because getQFilter excludes the current record by the
            // show parameter's pk id.
            Long pkId = GlobalIdUtil.genGlobalLongId();
            newobj.set("id", pkId);
            base.setPkId(pkId);
            // 检查当前体系下是否存在生效时间，如果存在提示
            this.checkEdit(effectiveTime, invalidTime, null);
        } else {
            newobj = BusinessDataServiceHelper.loadSingle(base.getPkId(), "eb_controlversion");
            // Passing the loaded record lets checkEdit skip the stored copy of the record being
            // edited.
            this.checkEdit(effectiveTime, invalidTime, newobj);// 检查时间
        }
        // checkEdit compared the raw form end date. The 23:59:59 adjustment is applied only here,
        // while values are copied onto the entity.
        initScenVersionModel(newobj);
        SaveServiceHelper.save(new DynamicObject[]{newobj});
        OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,null,new MultiLangEnumBridge("保存","ControlVersionEditPlugin_0","epm-eb-formplugin"),new MultiLangEnumBridge("保存成功","ControlVersionEditPlugin_1","epm-eb-formplugin"),null);
        // Cached scenario/version data is cleared after each save so later reads see the new
        // window.
        CacheServiceHelper.clearCacheByScenVer(); //清理场景/版本 缓存
        // 当前生效时间内，校验保存后是否存在其他重合模型的时间段
        QFilter qFilter = getQFilter();
        List<String> messages = checkOtherDate(qFilter);
        if (CollectionUtils.isNotEmpty(messages)) {
            // The parent receives the overlap messages when there are any, otherwise the string
            // success. The parent view's return data is then set to success before the form
            // closes.
            getView().returnDataToParent(messages);
        }else {
            getView().returnDataToParent("success");
        }
        //返回parentView
        getView().getParentView().setReturnData("success");
        getView().close();
    }

    /**
     * True when the page cache holds a clearinvalidtime timestamp and fewer than 300 ms have
     * passed since it. A missing entry gives false.
     */
    private boolean isInValidtime() {
        String clearinvalidtime = getPageCache().get("clearinvalidtime");
        boolean isinvalidtime = clearinvalidtime != null && System.currentTimeMillis() - Long.parseLong(clearinvalidtime) < 300;
        return isinvalidtime;
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent e) {
        // Member pickers resolve dimensions through the model, so opening one with no model chosen
        // raises a business exception.
        if (DIM_KEYS.contains(e.getProperty().getName())) {
            if (checkModelNull()) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ControlVersionEditPlugin_4", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 当前生效时间内，校验保存后是否存在其他重合模型的时间段
     * @param qFilter
     */
    private List<String> checkOtherDate(QFilter qFilter) {
        // Narrows the filter from getQFilter to all model ids of the parent view. and() is called
        // on the passed filter itself.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView().getParentView(), false);
        QFilter modelQf = new QFilter("model", "in", modelIds);
        qFilter.and(modelQf);
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_controlversion", "id,model.id,model.name,bussmodel.id,bussmodel.name,version.name", new QFilter[]{qFilter}, "model.shownumber,bussmodel.number");
        // Stays null when no record matches. saveData checks it with CollectionUtils.isNotEmpty,
        // which treats null as empty.
        List<String> messages = null;
        if (query != null && query.length > 0) {
            messages = new ArrayList<>(query.length);
            for (DynamicObject dynamicObject : query) {
                // Records of models where ModelServiceHelper.isBGMDModel is true also name the
                // business model. Each message ends with a CRLF line break.
                if (ModelServiceHelper.isBGMDModel(dynamicObject.getLong("model.id"))) {
                    messages.add(ResManager.loadResFormat("体系“%1”下的业务模型“%2”的“%3”版本生效时间段重合。",
                            "ControlVersionEditPlugin_19", "epm-eb-formplugin",
                            dynamicObject.getString("model.name"), dynamicObject.getString("bussmodel.name"), dynamicObject.getString("version.name")) + "\r\n");
                } else {
                    messages.add(ResManager.loadResFormat("体系“%1”下的“%2”版本生效时间段重合。",
                            "ControlVersionEditPlugin_20", "epm-eb-formplugin",
                            dynamicObject.getString("model.name"), dynamicObject.getString("version.name")) + "\r\n");
                }
            }
        }
        return messages;
    }

    /**
     * 校验保存后是否存在其他重合模型的时间段
     * @return
     */
    private QFilter getQFilter() {

        // Builds the overlap condition for the current window from start S (effectivetime) to end
        // E (invalidtime).
        Date effectiveTime = (Date) this.getModel().getValue("effectivetime");
        Date invalidTime = (Date) this.getModel().getValue("invalidtime");

        final BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
        base.getBillStatus();

        //排除当前单据
        QFilter qFilter = null;
        //有效部分
        QFilter qf1 = null;
        // With an end E, a record overlaps when it starts on or before E and either ends on or
        // after S or has no end. Example with S = 10 and E = 20: a stored 15..30 matches, an open
        // record starting at 18 matches, and one starting at 21 does not.
        if (invalidTime != null) {
            //1、比较失效日期，必须<=r的失效日期 并且大于r 的生效日期
            qf1 = new QFilter("effectivetime", "<=", invalidTime);
            qf1.and(new QFilter("invalidtime", ">=", effectiveTime));
            //2、或者，比较任意失效日期is null 要求 <= 余下参数的失效时间，且从当前参数生效时间入手
            QFilter qf2 = new QFilter("invalidtime", "is null", null);
            qf2.and(new QFilter("effectivetime", "<=", invalidTime));
            qf1.or(qf2);

        } else {
            //比较任意失效时间大于当前开始时间，或者 任意失效时间为空的场景
            qf1 = new QFilter("invalidtime", "is null", null);
            QFilter qf2 = new QFilter("invalidtime", ">=", effectiveTime);
            qf1.or(qf2);
        }
        // The current record is excluded by the show parameter's pk id. For new records saveData
        // sets that id before this runs.
        qFilter = new QFilter("id", "!=", base.getPkId());
        qFilter.and(qf1);
        return qFilter;
    }

    /**
     * creator and createtime are written only for new records. modifier and modifiertime are
     * refreshed on every save.
     */
    private void initScenVersionModel(DynamicObject newobj) {
        final IDataModel datamodel = this.getModel();
        // 系统参数
        newobj.set("model", datamodel.getValue("model"));
        newobj.set("scenario", datamodel.getValue("scenario"));
        newobj.set("version", datamodel.getValue("version"));
        newobj.set("datatype", datamodel.getValue("datatype"));
        newobj.set("audittrail", datamodel.getValue("audittrail"));
        newobj.set("changetype", datamodel.getValue("changetype"));
        // 生效时间和失效时间
        newobj.set("effectivetime", datamodel.getValue("effectivetime"));
        // A chosen end date is moved to 23:59:59 of its day so the window covers the whole last
        // day. For example, a date at 00:00:00 becomes 23:59:59 of the same day. A null end is
        // stored unchanged, meaning open-ended.
        if (datamodel.getValue("invalidtime") instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) datamodel.getValue("invalidtime"));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            newobj.set("invalidtime", cal.getTime());
        } else {
            newobj.set("invalidtime", datamodel.getValue("invalidtime"));
        }
        // 描述
        newobj.set("discription", datamodel.getValue("discription"));

        // 实际版本
        newobj.set("acversion", datamodel.getValue("acversion"));
        // 机构范围
        newobj.set("orgrange", datamodel.getValue("orgrange"));
        newobj.set("state", datamodel.getValue("state"));
        // 业务模型
        newobj.set("bussmodel", datamodel.getValue("bussmodel"));
        // 操作人
        String userid = RequestContext.getOrCreate().getUserId();
        Date nowtime = TimeServiceHelper.now();
        if (BillOperationStatus.ADDNEW.equals(((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus())) {
            newobj.set("creator", userid);
            newobj.set("createtime", nowtime);
        }
        newobj.set("modifier", userid);
        newobj.set("modifiertime", nowtime);

    }

    /**
     * 重复性校验，同一体系下，如果存在生效时间段重合，则不能保存
     *
     * @param effectivetime
     * @param invalidtime
     * @param dynamicObject 修改状态，这个值为保存前该单据值
     */
    private void checkEdit(final Date effectivetime, final Date invalidtime,
                                        DynamicObject dynamicObject) {
        // Reads the model's records sorted by effective time and tests each one against the new
        // window. Any clash throws KDBizException, with a message that matches the scope used.
        final Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);

        String errMsg = null;
        // 如果是业务模型,增加模型过滤
        if (isBGMD(modelId)) {
            // When isBGMD is true, only records of the same bussmodel are compared. getBussModelId
            // gives 0 when none is chosen.
            qFilter.and(new QFilter("bussmodel", "=", getBussModelId()));
            errMsg = ResManager.loadKDString( "保存失败，相同体系的同一业务模型存在相同生效时段。", "ControlVersionEditPlugin_17", "epm-eb-formplugin");
        } else {
        	errMsg = ResManager.loadKDString("保存失败，相同体系存在相同生效时段。", "ControlVersionEditPlugin_18", "epm-eb-formplugin");
        }
        
        final DynamicObjectCollection dotcollection = QueryServiceHelper.query("eb_controlversion",
                "id,effectivetime,invalidtime,model.name,model.shownumber", new QFilter[]{qFilter}, "effectivetime");
        final Iterator<DynamicObject> iterator = dotcollection.iterator();
        final List<DynamicObject> closedDocs = new ArrayList<>(16);
        while (iterator.hasNext()) {
            final DynamicObject doc = iterator.next();
            // In edit status the stored copy of the edited record is skipped by comparing ids as
            // strings.
            if (dynamicObject != null && doc.get("id").toString().equals(dynamicObject.get("id").toString())) {
                continue;
            }
            // 开始时间生效时间分钟时间，和失效时间，只要生效时间进入这段范围，则不能保存
            final Date docEffectivetime = doc.getDate("effectivetime");
            final Date docInvalidtime = doc.getDate("invalidtime");

            // 如果生效时间在原来和生效时间和失败时间之间，或者，大于了生效时间
            // 检查范围
            // 重复性校验，同一体系下，如果存在生效时间段重合，则不能保存
            if (effectivetime.after(docEffectivetime)) {// 如果在生效时间之后,判断开始时间在不在失效时间之前
                // An earlier record with no end is closed instead of rejected. It is saved only
                // after every row passes the check, before the current record.
                if (docInvalidtime == null)// 如果原单据的关闭日期为空，则更新，原单据的关闭日期为新单据的开始时间的前一秒
                {
                    Calendar calendareff=Calendar .getInstance();
                    calendareff.setTime(effectivetime);
                    // The earlier open record is ended one second before the new start, so the two
                    // windows touch without overlapping. For example, a new start at 10:00:00
                    // gives an end of 09:59:59.
                    calendareff.setTimeInMillis(calendareff.getTimeInMillis()-1000);

                    Calendar calendarmodi=Calendar .getInstance();
                    // Its modifiertime is the form's createtime value minus one second.
                    calendarmodi.setTime((Date)this.getModel().getValue("createtime"));
                    calendarmodi.setTimeInMillis(calendarmodi.getTimeInMillis()-1000);

                    final DynamicObject sDoc = BusinessDataServiceHelper
                            .loadSingle((Long) doc.getLong("id"), "eb_controlversion");
                    sDoc.set("invalidtime", calendareff.getTime());
                    sDoc.set("modifiertime", calendarmodi.getTime());
                    sDoc.set("modifier", UserUtils.getUserId());
                    closedDocs.add(sDoc);
                    continue;
                }
                // For an earlier closed record, a new start on or before its end is a clash. A
                // start strictly after its end passes.
                if (!effectivetime.after(docInvalidtime)) {
                    // 如果该时间在失效时间之前
                    throw new KDBizException(errMsg);
                }
                // 按正常来说不会 开始时间等于 生效时间
            } else if (effectivetime.compareTo(docEffectivetime) == 0) {
                // Equal start times are a clash whatever the end dates are.
                throw new KDBizException(errMsg);
            } else {
                // 开始时间在生效时间之前，结束时间必填，并且必须在已有记录的生效时间之前
                if (invalidtime == null) {
                    // A window that starts before an existing record must have an end date, and
                    // that end must fall strictly before the record's start.
                    throw new KDBizException(ResManager.loadKDString("当前设置的生效时间在已有记录生效日期前面，因此必须设置失效日期。", "ControlVersionEditPlugin_3", "epm-eb-formplugin"));
                }
                if (!invalidtime.before(docEffectivetime)) {
                    throw new KDBizException(errMsg);
                }
            }
        }
        // Closed records are saved only when the loop ends without throwing. One operation-log
        // entry is written per closed record.
        if (!closedDocs.isEmpty()) {
            SaveServiceHelper.save(closedDocs.toArray(new DynamicObject[0]));
            for (int i = 0; i < closedDocs.size(); i++) {
                OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,null,new MultiLangEnumBridge("保存","ControlVersionEditPlugin_0","epm-eb-formplugin"),new MultiLangEnumBridge("保存成功","ControlVersionEditPlugin_1","epm-eb-formplugin"),null);
            }
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the key of the field whose picker is opening: the model picker, a
        // dimension-member picker or the business-model picker.
        final String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (key.equals(getModelSign())) {
            if (StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
                final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

                // The control's existing filters are kept and a model-id filter is appended.
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();// 获取过滤器
                if (qFilterList == null) {
                    qFilterList = new ArrayList<QFilter>(16);
                }
                Set<Long> modelIds = new HashSet<>(16);
                // The permission item depends on form status: one item for add, another for edit.
                // In any other status modelIds stays an empty set and is still used as the id
                // filter.
                if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW
                        .getValue()) {// 新增，注册体系权限
                    modelIds = ModelUtil.getModelIdsWithPermItem("eb_versioncontrollist",
                            ModelUtil.queryApp(this.getView().getParentView()), "47156aff000000ac");
                } else if (this.getView().getFormShowParameter().getStatus()
                        .getValue() == OperationStatus.EDIT.getValue()) {// 编辑，修改体系权限
                    modelIds = ModelUtil.getModelIdsWithPermItem("eb_versioncontrollist",
                            ModelUtil.queryApp(this.getView().getParentView()), "4715a0df000000ac");
                }
                qFilterList.add(new QFilter("id", "in", modelIds));
                // 添加过滤对象（参数1：标识；参数2：集合）
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                // 处理F7选中数据
                NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);
            }
        } else if (DIM_KEYS.contains(key)) {
            // Without a chosen model the picker is cancelled with a tip, unlike the exception
            // thrown in beforeSingleMemberF7Select.
            DynamicObject modelObj = (DynamicObject)getModel().getValue(getModelSign());
            if(modelObj == null)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long modelId = modelObj.getLong("id");
            //多维度F7
            String dimNumber = NewF7Utils.getDimNumber(key);
            // Keys for which NewF7Utils.getDimNumber returns null open no member picker here.
            if (dimNumber != null) {
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                // Single selection of leaf members, with the root never selectable. Audit trail is
                // the one key that later allows non-leaf members.
                f7Param.setOnlySelLeaf(true);
                f7Param.setCanSelectRoot(false);
                // 如果是业务模型,增加模型过滤
                if (isBGMD(getModelId())) {
                    f7Param.setBusModelId(getBussModelId());
                }
                // Keys are matched against dimension numbers ignoring case. The data type picker
                // hides the member numbered Actual and the version picker hides ACTUAL.
                if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(key)) {
                    f7Param.addCustomFilter(new QFilter("number", "not in", new String[]{"Actual"}));
                } else if (SysDimensionEnum.Version.getNumber().equalsIgnoreCase(key)) {
                    f7Param.addCustomFilter(new QFilter("number", "not in", new String[]{"ACTUAL"}));
                } else if (SysDimensionEnum.AuditTrail.getNumber().equalsIgnoreCase(key)) {
                    f7Param.setOnlySelLeaf(false);
                }
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
            }
        } else if ("bussmodel".equals(key)) {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodel")).getQFilters();// 获取过滤器
            if (qFilterList == null) {
                qFilterList = new ArrayList<QFilter>(16);
            }
            DynamicObject model = (DynamicObject) getModel().getValue(getModelSign());
            if(model == null)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only business models of the chosen model are offered.
            qFilterList.add(new QFilter("model", "=", model.getLong("id")));
            // 添加过滤对象（参数1：标识；参数2：集合）
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // 处理F7选中数据
            NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ///校验值是否相等，相等，过滤不做处理
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if(oldValue!=null&&oldValue instanceof DynamicObject) {
            if (oldValue != null && newValue != null && ((DynamicObject) oldValue).getLong("id") == ((DynamicObject) newValue).getLong("id")) {
                return;
            }
        }

        List<String> updatekeys = new ArrayList<>(16);
        switch (key) {
            case "version":{
                DynamicObject model = (DynamicObject)getModel().getValue("model");
                QFBuilder builder = new QFBuilder();
                // Finds the member numbered ACTUAL in the current model's version tree and stores
                // its id as acversion. If there is no such member, the change fails with an
                // exception.
                builder.add(new QFilter("model", "=", model.getLong("id")));
                builder.add(new QFilter("number", "=", "ACTUAL"));
                DynamicObject actual =  QueryServiceHelper.queryOne(SysDimensionEnum.Version.getMemberTreemodel(), "id,number,name", builder.toArrays());
                if(actual != null)
                {
                    this.getModel().setValue("acversion",actual.getLong("id"));
                }
                else
                {
                    throw new KDBizException(ResManager.loadKDString( "“版本”成员不能为空。", "ControlVersionEditPlugin_8", "epm-eb-formplugin"));
                }
                break;
            }
            case "effectivetime":// 生效时间改变，清空失效时间
            {
                // A new start makes the chosen end date void, so the end is cleared and must be
                // picked again.
                updatekeys.add("invalidtime");
                updateValueForNull(updatekeys);
                break;
            }
            case "invalidtime":// 失效时间改变，校验失效日期
            {
                checkDate();
                break;
            }
            case "model":// 体系改变了，清空业务模型，版本，生效时间，失效时间，机构范围，场景
            {
                setDTAndATVisible();
                // A model change clears every field tied to the model, then setNewEbBussModel may
                // fill bussmodel again.
                updatekeys.addAll(Lists.newArrayList("bussmodel", "version", "effectivetime", "invalidtime", "orgrange", "scenario"));
                updateValueForNull(updatekeys);
                setNewEbBussModel(getModelId());
                break;
            }
        }
        // 设置加载结束不使用数据改变状态
        this.getModel().setDataChanged(false);
    }

    private void checkDate()// 修改失效日期时
    {
    	// An end date with no start is cleared. An end date before the start is cleared too, and
    	// the time of that clearing is stored for isInValidtime.
    	Object effObj = this.getModel().getValue("effectivetime");
        if (effObj == null) {
            updateValueForNull(Lists.newArrayList("invalidtime"));// 未设置生效日期时清空失效日期
        } else {
            Object invaobj = this.getModel().getValue("invalidtime");
            if (invaobj != null && ((Date)invaobj).before((Date)effObj)) {
            	// The tip is left out when another clearing happened within the last 300 ms.
            	boolean isinvalidtime = isInValidtime();
            	if(!isinvalidtime)
            	{
            		this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin"));
            	}
                updateValueForNull(Lists.newArrayList("invalidtime"));
                getPageCache().put("clearinvalidtime",String.valueOf(System.currentTimeMillis()));
            }
        }
    }

    private void updateValueForNull(List<String> keys) {
        // Values are set between beginInit and endInit, and each field is then refreshed with
        // updateView so the cleared value appears on the form.
        this.getModel().beginInit();
        for (String key : keys) {
            this.getModel().setValue(key, null);
            this.getView().updateView(key);
        }
        this.getModel().endInit();
    }

    private boolean checkModelNull() {
        return this.getModel().getValue(getModelSign()) == null;
    }

    /**
     * Key of the model field. Listener registration, F7 dispatch and model lookups all go through
     * it.
     */
    public String getModelSign() {
        return "model";
    }

    @Override
    public Long getModelId() {
        final DynamicObject model = (DynamicObject) this.getModel().getValue(getModelSign());
        if (model != null) {
            return model.getLong("id");
        }
        // Returns 0 rather than null when no model is chosen.
        return 0L;
    }

    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        if ("datatype".equals(controlKey)) {
            return SysDimensionEnum.DataType.getNumber();
        } else if ("audittrail".equals(controlKey)) {
            return SysDimensionEnum.AuditTrail.getNumber();
        }else if ("changetype".equals(controlKey)){
        	return SysDimensionEnum.ChangeType.getNumber();
        }
        // Any other key, version included, maps to the version dimension.
        return SysDimensionEnum.Version.getNumber();
    }

    /**
     * 是否隐藏数据类型 审计跟踪和业务模型字段
     */
    private void setDTAndATVisible() {
        DynamicObject modelObj = (DynamicObject) getModel().getValue("model");
        if(modelObj == null)
        {
            return;
        }
        boolean bgModel = ModelUtil.isBGModel(modelObj.getLong("id"));
        // Data type, audit trail and change type are shown when isBGMD or ModelUtil.isBGModel is
        // true. bussmodel is shown only when isBGMD is true and isBGModel is false. With no model,
        // visibility stays as it is.
        if (isBGMD(modelObj.getLong("id")) || bgModel) {
            this.getView().setVisible(true, "datatype", "audittrail", "changetype", "bussmodel");
            if (bgModel)
                this.getView().setVisible(false, "bussmodel");
        }else {
            this.getView().setVisible(false, "datatype", "audittrail", "changetype", "bussmodel");
        }
    }

    /**
     * 设置新预算业务模型的值
     *
     * @param modelId
     */
    private void setNewEbBussModel(Long modelId) {
        // 新预算
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        if (newEbModel) {
            // When NewEbAppUtil.isNewEbModel is true, the first business model returned for the
            // model is preset. The query has no sort order, and nothing is set when there is none.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id",
                    new QFilter[]{new QFilter("model", "=", modelId)});
            if (query != null && !query.isEmpty()) {
                getModel().setValue("bussmodel", query.get(0).getLong("id"));
            }
        }
    }

    /**
     * 校验选择的模型是否是业务模型
     *
     * @param modelId
     * @return
     */
    private Boolean isBGMD(Long modelId) {
        final DynamicObject model = ModelUtils.getModel(modelId);
        // The model is loaded by id, and its reporttype decides the result through
        // ApplicationTypeEnum.isBGMD.
        String reportType = model.getString("reporttype");
        return ApplicationTypeEnum.isBGMD(reportType);
    }

    private Long getBussModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("bussmodel");
        if (model != null) {
            return model.getLong("id");
        }
        // Returns 0 rather than null when no business model is chosen.
        return 0L;
    }

}
