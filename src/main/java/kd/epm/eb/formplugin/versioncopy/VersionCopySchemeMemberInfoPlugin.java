/*
 * Fills the "entryentity" grid with one row per dimension condition of a version copy scheme,
 * showing the dimension, an optional dimension view and a text summary of the member conditions.
 * When the form's data is first created, fillEntry picks its source. If no "pkid" is passed, it
 * reads the page parameters "model" and "dimmemberjson" and hands them to fillBillList. Otherwise
 * it loads the saved eb_versioncopyscheme record. Either way, the model cache of the scheme's
 * model turns each dimension number into a dimension id. When a saved scheme has no condition
 * JSON, the grid instead gets two rows built from the scheme's data type and period entries.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 拷贝版本方案中条件设置信息
 */
public class VersionCopySchemeMemberInfoPlugin extends AbstractFormPlugin {
    /**
     * Key of the entry grid that every fill path clears and rebuilds before writing values.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final Log log = LogFactory.getLog(VersionCopySchemeMemberInfoPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is filled from the show parameters or the stored scheme once the form's new
        // data exists, so the rows can be written into the created data model.
        fillEntry();
    }

    /**
     * Chooses the source by "pkid": no value means an unsaved scheme passed in as parameters, and
     * a value means a stored scheme loaded by id. A missing model, cache or scheme is logged and
     * the method returns with the grid untouched.
     */
    private void fillEntry() {
        // 获取 pkid
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        // 无方案 id 时，从页面参数读取体系和成员条件
        if (pkid == null) {
            String model = (String) this.getView().getFormShowParameter().getCustomParam("model");
            String dimmemberjson = (String) this.getView().getFormShowParameter().getCustomParam("dimmemberjson");
            // Both parameters must be non-empty; otherwise only their values are logged and the
            // grid stays as created.
            if (!StringUtils.isEmpty(model) && !StringUtils.isEmpty(dimmemberjson)) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(model));
                if (modelCacheHelper == null) {
                    log.info("modelcachehelper is null");
                    return;
                }
                fillBillList(dimmemberjson, modelCacheHelper);
                return;
            }
            log.info("model:{} dimmemberjson:{}", model, dimmemberjson);
            return;
        }
        Long schemeId = IDUtils.toLong(pkid);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_versioncopyscheme");
        if (dynamicObject == null) {
            log.info("scheme is null");
            return;
        }
        String dimmemberjson = dynamicObject.getString("dimmemberjson");
        DynamicObject model = dynamicObject.getDynamicObject("model");
        if (model == null) {
            log.info("model is null");
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
        if (modelCacheHelper == null) {
            log.info("modelcachehelper is null");
            return;
        }
        // Row cursor, advanced before the dimension check so each condition writes to the row that
        // matches its position in the list.
        int index = -1;
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                // Existing rows are cleared and exactly one row per condition is created before
                // any value is set, because setValue addresses rows by index.
                getModel().deleteEntryData(ENTRYENTITY);
                getModel().batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                getModel().beginInit();
                for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                    index++;
                    Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                    // An unknown dimension number leaves its row blank rather than shifting later
                    // conditions up; with three conditions where the second is unknown, rows 0 and
                    // 2 are filled and row 1 stays empty.
                    if (dimension == null) {
                        log.info("dimension is null :{}", versionCopyConditionDto.getDimNumber());
                        continue;
                    }
                    getModel().setValue("dim", dimension.getId(), index);
                    Long viewId = versionCopyConditionDto.getViewId();
                    // The view column is written only when the condition carries a view id, so
                    // rows without one keep an empty view.
                    if (IDUtils.isNotNull(viewId)) {
                        getModel().setValue("dimview", viewId, index);
                    }
                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        List<String> memberInfo = new ArrayList<>(16);
                        for (MemberCondition condition : conditions) {
                            // A range value that maps to a RangeEnum appends that range's display
                            // name to the member name, otherwise the bare name is used; two
                            // conditions named A (with range R) and B (no known range) give the
                            // cell text "A" + R's name + ",B".
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                memberInfo.add(condition.getName() + rangeByVal.getName());
                            } else {
                                memberInfo.add(condition.getName());
                            }
                        }
                        getModel().setValue("member", String.join(",", memberInfo), index);
                    }
                }
                getModel().endInit();
            }
        } else {// 无成员条件时，按方案的数据类型和期间分录填充
            getModel().deleteEntryData(ENTRYENTITY);
            getModel().batchCreateNewEntryRow(ENTRYENTITY, 2);
            List<String> ent_datatype = dynamicObject.getDynamicObjectCollection("ent_datatype").stream()
                    .map(x -> x.getString("datatype.name")).collect(Collectors.toList());
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber());
            getModel().beginInit();
            getModel().setValue("dim", dimension.getId(), 0);
            // The name of the ONLY range followed by a comma is the separator placed between the
            // data type names.
            getModel().setValue("member", String.join(RangeEnum.ONLY.getName() + ",", ent_datatype), 0);
            Dimension periodDim = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            getModel().setValue("dim", periodDim.getId(), 1);
            List<String> ent_periodtype = dynamicObject.getDynamicObjectCollection("ent_period").stream()
                    .map(x -> x.getString("period.name")).collect(Collectors.toList());
            getModel().setValue("member", String.join(RangeEnum.ONLY.getName() + ",", ent_periodtype), 1);
            getModel().endInit();
        }
    }

    /**
     * Builds the grid from condition JSON passed as a page parameter, using the same row layout
     * and member text as the stored-scheme branch of fillEntry; an empty string or an empty parsed
     * list leaves the grid unchanged.
     */
    private void fillBillList(String dimmemberjson, IModelCacheHelper modelCacheHelper) {
        int index = -1;
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                getModel().deleteEntryData(ENTRYENTITY);
                getModel().batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                getModel().beginInit();
                for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                    index++;
                    Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                    // As in fillEntry, an unknown dimension keeps a blank row so the rows stay
                    // aligned with condition positions.
                    if (dimension == null) {
                        log.info("dimension is null :{}", versionCopyConditionDto.getDimNumber());
                        continue;
                    }
                    getModel().setValue("dim", dimension.getId(), index);
                    Long viewId = versionCopyConditionDto.getViewId();
                    if (IDUtils.isNotNull(viewId)) {
                        getModel().setValue("dimview", viewId, index);
                    }
                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        List<String> memberInfo = new ArrayList<>(16);
                        for (MemberCondition condition : conditions) {
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                memberInfo.add(condition.getName() + rangeByVal.getName());
                            } else {
                                memberInfo.add(condition.getName());
                            }
                        }
                        // The cell holds all conditions of this dimension joined with commas, each
                        // with its range name appended when the range is known.
                        getModel().setValue("member", String.join(",", memberInfo), index);
                    }
                }
                getModel().endInit();
            }
        }
    }
}
