/*
 * Shows the per-entity/account failure details of one version-copy record in an entry grid. It
 * also remembers the grid's page size for each user between visits. afterCreateNewData restores
 * the page size and loads the detail rows whose recordid equals the pkid parameter, newest first,
 * then calls handleEntry. handleEntry builds one description string per common dimension and
 * writes one grid row per detail. beforeClosed saves the page size back under the same key that
 * getKeyGroup builds.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class VersionCopyMsgListPlugin extends AbstractFormPlugin implements CommonMethod {

    private final static Log log = LogFactory.getLog(VersionCopyMsgListPlugin.class);

    private static final String ENTRYENTITY = "entryentity";
    private static final String USER_PAGE_REMEMBER = "userPageRowRemember";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The pkid parameter is converted with IDUtils.toLong and used as the record id filter.
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        EntryGrid billList = (EntryGrid) this.getControl(ENTRYENTITY);
        // 查询缓存行数
        if (billList != null) {
            UserRememberEntity userRemember = UserRememberService.getInstance().getUserRemember(USER_PAGE_REMEMBER, getKeyGroup());
            if (userRemember != null) {
                String pageRow = userRemember.getValue();
                try {
                    // A remembered value that does not parse as an integer is ignored, and the
                    // grid keeps its default page size.
                    billList.setPageRow(Integer.parseInt(pageRow));
                } catch (Exception err) {
                }
            }
        }
        DynamicObject[] ids = BusinessDataServiceHelper.load("eb_copyrecord_entity"
                , "bizmodel,model,dataset,entity,account,dimmemberjson,failmsg"
                , new QFilter[]{new QFilter("recordid", "=", IDUtils.toLong(pkid))}
                , " createdate desc");
        // When no detail rows match, the grid stays empty and handleEntry is not called.
        if (ids != null && ids.length > 0) {
            handleEntry(ids);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        EntryGrid billList = (EntryGrid) this.getControl(ENTRYENTITY);
        if (billList != null) {
            // Saves the page size the user left the grid on, so afterCreateNewData can restore it
            // next time.
            int pageRow = billList.getPageRow();
            UserRememberService.getInstance().saveRemember(USER_PAGE_REMEMBER, pageRow, getKeyGroup());
        }
        super.beforeClosed(e);
    }

    /**
     * 获取存ms的group
     *
     * @return 应用编码`表单编码`模型id
     */
    public String getKeyGroup() {
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        String formId = getView().getEntityId();
        String appIndex = app == null ? ModelUtil.getOtherAppNum(getView()) : app.getIndex();
        // For example, an app index "X", form id "F" and model id 5 give the key "X`F`5". A view
        // with no resolved app uses ModelUtil.getOtherAppNum in place of the index.
        return appIndex + '`' + formId + "`" + this.getModelId();
    }


    /**
     * 处理明细分录
     *
     * @param dynamicObjects 记录明细
     */
    private void handleEntry(DynamicObject[] dynamicObjects) {
        // Model, business model and dimension conditions are read only from the first row, which
        // is the newest because of the createdate sort.
        DynamicObject dynamicObject = dynamicObjects[0];
        DynamicObject model = dynamicObject.getDynamicObject("model");
        DynamicObject bizmodel = dynamicObject.getDynamicObject("bizmodel");
        if (model == null) {
            log.info("model is null");
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
        if (modelCacheHelper == null) {
            log.info("modelCacheHelper is null");
            return;
        }
        List<Dimension> dimensionList = new ArrayList<>(16);
        // New forms take every dimension of the model; other forms take only the dimensions of the
        // record's business model.
        if (isNewEbForm()) {
            dimensionList = modelCacheHelper.getDimensionList();
        } else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizmodel.getLong("id"));
        }
        // An empty dimension list is only logged; the method goes on and produces rows with no
        // dimension text.
        if (CollectionUtils.isEmpty(dimensionList)) {
            log.info(" dimensionList is null");
        }
        // Dimensions whose member model is epm_userdefinedmembertree are shown in fields named
        // dim1, dim2 and so on, in list order. The form therefore needs a dimN text field for each
        // such dimension.
        List<Dimension> epm_userdefinedmembertree = dimensionList.stream().filter(x -> x.getMemberModel().equals("epm_userdefinedmembertree")).collect(Collectors.toList());
        Map<String, String> fieldKeys = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(epm_userdefinedmembertree)) {
            int seq = 1;
            for (Dimension dim : epm_userdefinedmembertree) {
                log.info("add textEdit:{}", "dim" + seq);
                TextEdit textEdit = this.getControl("dim" + seq++);
                textEdit.setCaption(new LocaleString(dim.getName()));
                textEdit.setVisible(null, true);
                fieldKeys.put(dim.getNumber(), textEdit.getKey());
            }
        }
        // Rows are collected with index as the row position and then created in a single batch.
        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        String dimmemberjson = dynamicObject.getString("dimmemberjson");
        List<VersionCopyConditionDto> dimmemberjsonList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            dimmemberjsonList = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
        }
        // Conditions passed in by the calling view are appended after the record's own conditions.
        // Because the lookup below uses findFirst, a record condition wins over a parameter
        // condition for the same dimension.
        String dimmemberjson1 = (String) this.getView().getFormShowParameter().getCustomParam("dimmemberjson");
        if (StringUtils.isNotEmpty(dimmemberjson1)) {
            List<VersionCopyConditionDto> temp = SerializationUtils.fromJsonStringToList(dimmemberjson1, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(temp)) {
                if (CollectionUtils.isNotEmpty(dimmemberjsonList)) {
                    // Entity and DataType conditions from the parameter are always dropped. Metric
                    // is also dropped, but only when the record already had conditions.
                    dimmemberjsonList.addAll(temp.stream().filter(x -> !x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber()) && !x.getDimNumber().equals(SysDimensionEnum.DataType.getNumber()) && !x.getDimNumber().equals(SysDimensionEnum.Metric.getNumber())).collect(Collectors.toList()));
                } else {
                    dimmemberjsonList.addAll(temp.stream().filter(x -> !x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber()) && !x.getDimNumber().equals(SysDimensionEnum.DataType.getNumber())).collect(Collectors.toList()));
                }
            }
        }
        Map<String, String> commonDimInfoMap = new HashMap<>(16);
        List<String> name = new ArrayList<>(16);
        // The name list is reused for each dimension, so it is cleared at the start of every pass.
        for (Dimension dimension : dimensionList) {
            name.clear();
            // Entity and account are skipped here because each detail row carries its own entity
            // and account text.
            if (dimension.getNumber().equals(SysDimensionEnum.Entity.getNumber()) || dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())) {
                continue;
            }
            if (CollectionUtils.isNotEmpty(dimmemberjsonList)) {
                Optional<VersionCopyConditionDto> first = dimmemberjsonList.stream().filter(x -> x.getDimNumber().equals(dimension.getNumber())).findFirst();
                if (first.isPresent()) {
                    VersionCopyConditionDto versionCopyConditionDto = first.get();
                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        for (MemberCondition condition : conditions) {
                            // For example, a condition "P01" named "Jan" with a recognised range
                            // shows as "P01 Jan" followed by that range's name. Two conditions are
                            // joined with ";".
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                name.add(condition.getNumber() + " " + condition.getName() + rangeByVal.getName());
                            } else {
                                name.add(condition.getNumber() + " " + condition.getName());
                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(name)) {
                    commonDimInfoMap.put(dimension.getNumber(), String.join(";", name));
                } else {
                    // A dimension with no usable conditions is described as its number, name and
                    // the ALL range name, meaning the whole dimension.
                    commonDimInfoMap.put(dimension.getNumber(), (dimension.getNumber() + " " + dimension.getName() + RangeEnum.ALL.getName()));
                }
            } else {
                commonDimInfoMap.put(dimension.getNumber(), (dimension.getNumber() + " " + dimension.getName() + RangeEnum.ALL.getName()));
            }
        }
        // The grid is filled in one batch between beginInit and endInit, and updateView then
        // refreshes the grid.
        this.getModel().beginInit();
        for (DynamicObject object : dynamicObjects) {
            String entity = object.getString("entity");
            String account = object.getString("account");
            vs.set("entity", entity, index);
            vs.set("account", account, index);
            // The dimension description columns hold the same text on every row; only entity,
            // account and msg vary from one detail to the next.
            vs.set("period", commonDimInfoMap.get(SysDimensionEnum.BudgetPeriod.getNumber()), index);
            vs.set("curency", commonDimInfoMap.get(SysDimensionEnum.Currency.getNumber()), index);
            vs.set("datatype", commonDimInfoMap.get(SysDimensionEnum.DataType.getNumber()), index);
            vs.set("changetype", commonDimInfoMap.get(SysDimensionEnum.ChangeType.getNumber()), index);
            vs.set("metric", commonDimInfoMap.get(SysDimensionEnum.Metric.getNumber()), index);
            vs.set("incompany", commonDimInfoMap.get(SysDimensionEnum.InternalCompany.getNumber()), index);
            // Each custom dimension's description goes to the dimN field assigned to it earlier.
            if (CollectionUtils.isNotEmpty(fieldKeys)) {
                for (Map.Entry<String, String> entry : fieldKeys.entrySet()) {
                    vs.set(entry.getValue(), commonDimInfoMap.get(entry.getKey()), index);
                }
            }
            vs.set("msg", object.getString("failmsg"), index);
            index++;
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(ENTRYENTITY, vs);
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
    }
}
