/*
 * Helpers for the report adjustment screen: they take and release distributed locks on dimension
 * combinations, check that a combination may be adjusted, and fill the parameters of the form that
 * opens. trylocks builds one lock key per selected combination with
 * AdjustServiceHelper.loadUpperDimenMd5LockKey and passes each to trylock. trylock hands each key
 * it acquires to a caller-supplied consumer, so the caller keeps the held keys and later frees
 * them with unlock. The unlock overload that takes combinations rebuilds the same keys from the
 * same inputs, so keys pair up only when the same model, dimension and view maps are passed.
 * checkLock uses the same key to test ownership before an adjustment runs.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.CollectionUtils;

public class ReportAdjustUtils {

    private static final Log LOGGER = LogFactory.getLog(ReportAdjustUtils.class);

    /**
     * Custom parameter names under which loadDynamicDimenData and dealAdjustParameter store data
     * for the adjustment form.
     */
    public final static String MODEL_COLLECTION_KEY = "modelCollection";
    public final static String SELECTED_DIMENSIONS_KEY = "selectedDimensions";
    private static final String ID = "id";


    /**
     * Takes the lock for one key on behalf of the current user, whose id is stored as the lock
     * description. A fresh lock held by someone else raises an error naming that user. A lock
     * older than 30 minutes, or one the current user already holds, is force-cleared first.
     */
    public static boolean trylock(Long modelId, String lockKey, Consumer<String> addLockKey) {
        String msg = ResManager.loadKDString("维度组合或其上级、下级维度组合正在被其他用户调整。", "Fn_17", "epm-eb-formplugin");
        DLockInfo lockInfo = DLock.getLockInfo(lockKey);
        Long operator = UserUtils.getUserId();
        if (lockInfo != null && lockInfo.getDesc() != null) {
            String desc = lockInfo.getDesc();
            // The description must be a numeric user id; any other text makes parseLong throw
            // NumberFormatException.
            Long userId = Long.parseLong(desc);
            long createTime = lockInfo.getCreateTime().getTime();
            long nowTime = System.currentTimeMillis();
            long diff = nowTime - createTime;
            // 30 * 60 * 1000 = 1,800,000 ms. A lock created 10 minutes ago by another user is
            // still valid and blocks the call.
            if (diff < 30 * 60 * 1000 && !operator.equals(userId)) {
                // If the stored id does not pass IDUtils.isNotNull, nothing is thrown and the
                // stale lock is not cleared either, so the tryLock below decides.
                if (IDUtils.isNotNull(userId)) {
                    String username = UserServiceHelper.getUsernameByUserid(userId);
                    msg = ResManager.loadResFormat("维度组合或其上级、下级维度组合正在被用户：%s调整。",
                            "Fn_18", "epm-eb-formplugin", username);
                    throw new KDBizException(msg);
                }
            } else { //超时 30分钟，强制清除并执行实际锁定逻辑
                DLock.forceClear(lockKey);
            }
        }
        // The description is the operator id, which is what the checks above and checkLock parse
        // back to find the owner.
        DLock dLock = DLock.createReentrant(lockKey, operator.toString()).fastMode();
        // The call waits up to 3 * 1000 = 3000 ms for the lock before giving up.
        long lockTime = 3 * 1000;
        boolean lock = dLock.tryLock(lockTime);
        if (lock) {//判断加锁是否成功，加锁成功则记录key，方便后面批量释放。
            addLockKey.accept(lockKey);
        } else {
            // The lock info is read again because another session may have taken the key after the
            // first check.
            lockInfo = DLock.getLockInfo(lockKey);
            if (lockInfo != null && lockInfo.getDesc() != null) {
                String desc = lockInfo.getDesc();
                Long userId = Long.parseLong(desc);
                if (operator.equals(userId)) {//锁在自己手上
                    return false;
                }
                String username = UserServiceHelper.getUsernameByUserid(userId);
                msg = ResManager.loadResFormat("维度组合或其上级、下级维度组合正在被用户：%s调整。",
                        "Fn_18", "epm-eb-formplugin", username);
            }
            // Reached when another user holds the lock, or when no owner can be read, in which
            // case the generic message set at the start is used.
            throw new KDBizException(msg);
        }
        return false;
    }

    /**
     * Releases every key in one force-unlock call. Null or empty input does nothing, and any
     * failure is logged rather than thrown, so cleanup never interrupts the caller.
     */
    public static void unlock(List<String> dLockList) {
        try {
            if (CollectionUtils.isEmpty(dLockList)) {
                return;
            }
            DLock.forceUnlock(dLockList.toArray(new String[dLockList.size()]));
        } catch (Exception e) {
            LOGGER.error("reportview.CommonUtils.unlock error:", e);
        }
    }

    /**
     * Rebuilds the lock keys from the combinations and frees them. Entries are paired by index, so
     * dimViewList needs at least as many entries as selectedDimensions, or get(i) throws. Nothing
     * is released if either list is empty.
     */
    public static void unlock(Long modelId, List<Map<String, String>> selectedDimensions, List<Map<String, String>> dimViewList) {
        if (selectedDimensions == null || selectedDimensions.size() == 0 || CollectionUtils.isEmpty(dimViewList)) {
            return;
        }
        List<String> collect = new ArrayList<>(16);
        for (int i = 0; i < selectedDimensions.size(); i++) {
            Map<String, String> dimMemMap = selectedDimensions.get(i);
            Map<String, String> dimViewMap = dimViewList.get(i);
            //MD5的锁
            String lockKey = AdjustServiceHelper.loadUpperDimenMd5LockKey(modelId, dimMemMap, dimViewMap);
            collect.add(lockKey);
        }
        //处理锁（释放）
        unlock(collect);
    }

    /**
     * Returns true only when the key's lock exists and its owner is the current user. Otherwise it
     * sends a message through tip and returns false: one message names the holding user, the other
     * covers a lock that is missing because it was never taken or was cleared after timing out.
     */
    public static boolean checkLock(Long modelId, Map<String, String> dimenData, Consumer<String> tip, Map<String, String> viewMap) {
        String lockKey = AdjustServiceHelper.loadUpperDimenMd5LockKey(modelId, dimenData, viewMap);

        DLockInfo lockInfo = DLock.getLockInfo(lockKey);

        if (lockInfo != null && lockInfo.getDesc() != null) {
            String desc = lockInfo.getDesc();
            Long userId = Long.parseLong(desc);
            Long operator = UserUtils.getUserId();
            if (operator.equals(userId)) {//锁在自己手上
                return true;
            }
            String username = UserServiceHelper.getUsernameByUserid(userId);
            tip.accept(ResManager.loadResFormat("操作中止，当前调整界面被用户%1占用，请在该用户操作完成后重新进入调整界面。",
                    "CommonUtils_0", "epm-eb-formplugin", username));
            return false;
        }
        tip.accept(ResManager.loadKDString("操作中止，当前调整操作未锁定维度或维度锁已超时，请重新进入调整界面。", "CommonUtils_1", "epm-eb-formplugin"));
        return false;
    }

    /**
     * 维度组合校验,不符合规则直接抛出异常
     *
     * @param view            view
     * @param modelHelper     modelHelper
     * @param dimemMap        维度成员
     * @param ebSpreadManager ebSpreadManager
     */
    public static void checkDimsRelation(IFormView view, IModelCacheHelper modelHelper,
                                                    Map<String, String> dimemMap,
                                                    IEbSpreadManager ebSpreadManager) {

        // The period comes from the page cache entry CURRENT_PERIOD, and the relation rules come
        // from the report process. Together they decide whether the member map is a valid
        // combination.
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelHelper, bizModelId, periodId, dimemMap, dimRelationMap, dimRelationList);
        if (isInvalid) {
            throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin"));
        }
    }


    /**
     * 是否可以调整
     *
     * @param modelCacheHelper    modelHelper
     * @param bizModelId          bizModelId
     * @param datasetId           datasetId
     * @param dimViewMap          dimViewMap
     * @param dimenData           dimenData
     * @param adjustParam         adjustParam
     * @param reportProcessId     报表流程id
     */
    public static void canAdjust(IModelCacheHelper modelCacheHelper,
                                          Long bizModelId,
                                          Long datasetId,
                                          Map<String, String> dimViewMap,
                                          Map<String, String> dimenData,
                                          AdjustParam adjustParam,
                                          Long reportProcessId) {
        //1、审批流程路由 启用的校验
        AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam, reportProcessId);
        //2、不可调整度量的处理，直接异常返回,不符合规则直接抛出
        AdjustServiceHelper.checkMetric(modelCacheHelper, dimenData, adjustParam);
    }



    public static void dealAdjustParameter(FormShowParameter parameter,
                                           List<Map<String, String>> selectedDimensions,
                                           List<Map<String, String>> selectedDimViewMap,
                                           Map<String, List<String>> rowAndCol,
                                           String unit) {
        parameter.setCustomParam(SELECTED_DIMENSIONS_KEY, selectedDimensions);
        parameter.setCustomParam("dimViewMaps", selectedDimViewMap);
        parameter.setCustomParam("rowAndCol", rowAndCol);
        parameter.setCustomParam("unit", unit);
    }

    /**
     * 把模型、业务模型、数据集等非维度数据放入参数
     *
     * @param modelId
     */
    public static void loadDynamicDimenData(FormShowParameter parameter, Long modelId, ITemplateModel templateModel) {
        // LinkedHashMap keeps the order model, business model, dataset. Without a template or its
        // base info, only the model entry is stored, and bizModelId and datasetId are not set as
        // parameters at all.
        Map<String, Long> notDimenMa = new LinkedHashMap<>();
        //模型
        notDimenMa.put(BasedataEnum.MODEL.getKey(), modelId);
        if (templateModel != null) {
            BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
            if (templateBaseInfo != null) {
                //业务模型
                Long bizModelId = templateBaseInfo.getBizModel();
                notDimenMa.put(BasedataEnum.BUSINESSMODEL.getKey(), bizModelId);
                parameter.setCustomParam("bizModelId", bizModelId);
                //方案,数据源
                Long datasetId = templateBaseInfo.getDatasetID();
                notDimenMa.put(BasedataEnum.DATASET.getKey(), datasetId);
                parameter.setCustomParam("datasetId", datasetId);
            }
        }
        //模型
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
        //其他的基础数据
        parameter.setCustomParam(MODEL_COLLECTION_KEY, notDimenMa);
    }


    /**
     * 维度组合的锁
     *
     * @param modelId             模型id
     * @param selectedDimensions  报表中当前单元格的维度组合记录
     * @param dimViewList         维度组合对应的维度视图记录
     */
    public static boolean trylocks(Long modelId, List<Map<String, String>> selectedDimensions, List<Map<String, String>> dimViewList,
                                        Consumer<String> addLockKey) {
        // Null or empty input returns false without locking anything.
        if (selectedDimensions == null || selectedDimensions.size() == 0) {
            return false;
        }
        // A HashSet removes repeated keys, so combinations that map to the same key are locked
        // once. Its iteration order is not defined, so the locking order is not the selection
        // order.
        Set<String> collect = new HashSet<>(16);
        for (int i = 0; i < selectedDimensions.size(); i++) {
            Map<String, String> selectedDimension = selectedDimensions.get(i);
            // Paired by index as in unlock, so dimViewList must be at least as long.
            Map<String, String> dimViewMap = dimViewList.get(i);
            //MD5的锁
            String lockKey = AdjustServiceHelper.loadUpperDimenMd5LockKey(modelId, selectedDimension, dimViewMap);
            collect.add(lockKey);
        }

        //处理锁：先尝试着加锁，加锁成功记录key，方便后面批量释放。如果被其他用户锁定，抛出异常
        for (String lockKey : collect) {
            boolean trylock = ReportAdjustUtils.trylock(modelId, lockKey, addLockKey);
            if (trylock) {
                selectedDimensions.clear();
                return true;
            }
        }
        return false;
    }

    /**
     * 根据维度成员获取视图
     *
     * @param dimemsionViews    dimemsionViews
     * @param dimenData 维度成员
     */
    public static Map<String, String> getDimViewMap(Map<String, Long> dimemsionViews,
                                                             Map<String,String> dimenData,
                                                             IModelCacheHelper modelCacheHelper,
                                                             Map<String, CellDimMember> rowpartitionDimMems,
                                                             Map<String, CellDimMember> colpartitionDimMems) {

        // For each dimension, the row partition member is looked up first and the column one
        // second. A match selects the view for that member's partition. Otherwise the dimension's
        // default view is used. Dimensions with no view are left out of the result.
        Map<String, String> dimViewMap = new HashMap<>(16);
        for (Map.Entry<String, String> stringEntry : dimenData.entrySet()) {
            String dim = stringEntry.getKey();
            String mem = stringEntry.getValue();
            CellDimMember cellDimMember = rowpartitionDimMems.get(dim);
            if (cellDimMember == null) {
                cellDimMember = colpartitionDimMems.get(dim);
            }
            Long viewId;
            if (cellDimMember != null) {
                // When the dimension has a partition member, a null from the partition lookup is
                // not replaced by the default view, so the dimension is omitted.
                viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dim, cellDimMember.getPartition());
            } else {
                viewId = dimemsionViews.get(dim);
            }
            if (viewId != null) {
                dimViewMap.put(dim, String.valueOf(viewId));
            }
        }
        return dimViewMap;
    }

    /**
     * 根据维度成员获取视图
     *
     * @param dimemsionViews    dimemsionViews
     * @param dimenData 维度成员
     */
    public static Map<String, String> getDimViewMapFix(Map<String, Long> dimemsionViews,
                                                             Map<String, String> dimenData,
                                                             IModelCacheHelper modelCacheHelper,
                                                             String partition) {

        // Uses one partition for every dimension. Unlike getDimViewMap, when the partition lookup
        // returns null it falls back to the dimension's default view.
        Map<String, String> dimViewMap = new HashMap<>(16);
        for (Map.Entry<String, String> stringEntry : dimenData.entrySet()) {
            String dim = stringEntry.getKey();
            String mem = stringEntry.getValue();
            Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dim, partition);
            if (viewId == null) {
                viewId = dimemsionViews.get(dim);
            }
            if (viewId != null) {
                dimViewMap.put(dim, String.valueOf(viewId));
            }
        }
        return dimViewMap;
    }
}
