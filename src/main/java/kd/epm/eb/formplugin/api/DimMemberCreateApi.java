/*
 * Creates one member under a parent in a budget model dimension through a web API call.
 * doCustomService runs the steps in order: field checks, model lookup by modelNumber, dimension
 * check, parent resolution, then creation. Any Exception is returned as an ApiResult.ex response
 * instead of propagating. getParentMessage stores the resolved parent in the parentMem field, and
 * getParentDyn reads that field to load the parent row, so the two must run in that order on the
 * same instance. Creation runs under a distributed lock in a new transaction: it inserts the new
 * leaf and then marks the parent as non-leaf.
 */
package kd.epm.eb.formplugin.api;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;

/**
 * 创建维度成员接口
 */
public class DimMemberCreateApi implements IBillWebApiPlugin {

    /**
     * Parent member resolved by getParentMessage and read by getParentDyn. It is instance state,
     * so it keeps the last request's parent until the next call overwrites it.
     */
    private  Member parentMem;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        // A null or empty map gets a fail result directly; none of the checks below run.
        if (params == null || params.size() == 0) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空","DimMemberCreateApi_0",
                    "epm-eb-formplugin",new Object[0]));
        }
        // Every step throws on bad input, and the catch turns that into the response. The order
        // matters: each step relies on values the step before it has checked or loaded.
        try {
            checkMemberMessage(params);//校验传入字段
            // If modelNumber is absent, the toString call throws here. checkMemberMessage does not
            // catch that case, and the error ends up in ApiResult.ex.
            BizModel bizModel = CommonUtils.getModel(params.get("modelNumber").toString());
            checkDim(params, bizModel);//校验维度编码
            DynamicObject parentMessage = getParentMessage(params, bizModel);//校验父节点
            Map<String, Object> dimmemberMap = putMessageToDimmemberMap(params, bizModel);//将信息存入map，返回map
            createMemByAdjust(params, dimmemberMap, bizModel,  parentMessage);//创建成员

            result = ApiResult.success(ResManager.loadKDString("创建成员成功","DimMemberCreateApi_1",
                    "epm-eb-formplugin",new Object[0]));
        } catch (Exception ex) {
            result = ApiResult.ex(ex);
        }
        return result;
    }

    /**  校验传入字段
     * @param memberMessage
     */
    private void checkMemberMessage(Map<String, Object> memberMessage) {
        if (memberMessage == null) {
            throw new KDBizException(ResManager.loadKDString("传入的map参数为空。","DimMemberCreateApi_2",
                    "epm-eb-formplugin", new Object[0]));
        }
        // Only keys that are present are checked. An absent key passes here and fails later at its
        // first toString call.
        if (memberMessage.get("modelNumber") != null) {
            if (StringUtils.isEmpty(memberMessage.get("modelNumber").toString())) {
                throw new KDBizException(ResManager.loadKDString("传入的体系编码为空。","DimMemberCreateApi_3",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        
        if (memberMessage.get("dimNumber") != null) {
            if (StringUtils.isEmpty(memberMessage.get("dimNumber").toString())) {
                throw new KDBizException(ResManager.loadKDString("传入的维度编码为空。","DimMemberCreateApi_4",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        
        if (memberMessage.get("dimMemNumber") != null) {
            if (StringUtils.isEmpty(memberMessage.get("dimMemNumber").toString())) {
                throw new KDBizException(ResManager.loadKDString("传入的维度成员编码为空。","DimMemberCreateApi_5",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        
        if (memberMessage.get("dimMemName") != null) {
            if (StringUtils.isEmpty(memberMessage.get("dimMemName").toString())) {
                throw new KDBizException(ResManager.loadKDString("传入的维度成员名称为空。","DimMemberCreateApi_6",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验维度编码
     *
     * @param memberMessage
     * @param bizModel
     */
    private void checkDim(Map<String, Object> memberMessage, BizModel bizModel) {
        List<String> allDimNumber = CommonUtils.getAllDimNumber(bizModel.getId());
        String dimNumber = memberMessage.get("dimNumber").toString();
        // The code number must match one of the model's dimension numbers exactly, case included.
        if (!allDimNumber.contains(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的维度编码不存在。","DimMemberCreateApi_7",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 校验父节点并获取父节点信息
     * @param memberMessage
     * @param bizModel
     * @return
     */
    private DynamicObject getParentMessage(Map<String, Object> memberMessage, BizModel bizModel) {
        Object parentNumber = memberMessage.get("parentNumber");
        String dimNumber = memberMessage.get("dimNumber").toString();
        Dimension dimension = bizModel.getDimension(dimNumber);
        // With no parentNumber, the parent is the member whose number equals the dimension number.
        // The existData check below is not run on this path.
        if (parentNumber == null) {
            // 未传父节点时取维度根成员
            parentMem = CommonUtils.getMemberByNumber(dimension, bizModel.getId(), dimNumber);
            if (parentMem == null) {
                throw new KDBizException(ResManager.loadKDString("不存在相应的维度成员。","DimMemberCreateApi_8",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else {
            // 判断父节点是否属于该维度
            parentMem = CommonUtils.getMemberByNumber(dimension, bizModel.getId(), parentNumber.toString());
            if (parentMem == null) {
                throw new KDBizException(ResManager.loadKDString("传入的父节点在维度成员中不存在。","DimMemberCreateApi_9",
                        "epm-eb-formplugin", new Object[0]));
            }
            // 父节点,为叶子及 有数据则异常
            Set<Long> memberIds = new HashSet<>(16);
            memberIds.add(parentMem.getId());
            IOlapServiceCaller olapServiceCaller = new OlapServiceCaller();
            // The data check applies only to leaf parents. A parent that already has children
            // accepts new ones whether or not it holds data.
            if (parentMem.isLeaf() && olapServiceCaller.existData(bizModel.getId(), dimNumber, memberIds)) {
                throw new KDBizException(ResManager.loadKDString("父节点存在数据，不允许创建下级。","DimMemberCreateApi_10",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        return getParentDyn(bizModel, dimension);
    }

    /**
     * 获取父节点 DynamicObject
     *
     * @param bizModel
     * @param dimension
     * @return
     */
    private DynamicObject getParentDyn(BizModel bizModel, Dimension dimension) {
        // Matches on both model and parent id. The selected fields include id, longnumber and
        // level, which createMemberToEb reads from the returned object.
        QFBuilder qf = new QFBuilder("model", "=", String.valueOf(bizModel.getId()));
        qf.add("id", "=", String.valueOf(parentMem.getId()));
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(dimension.getMemberModel(),
                "id,number,longnumber,isleaf,level", qf.toArray());
        return parent;
    }

    /**
     * 校验完 存入map
     *
     * @param memberMessage
     * @param bizModel
     * @return
     */
    private Map<String, Object> putMessageToDimmemberMap(Map<String, Object> memberMessage, BizModel bizModel) {
        Map<String, Object> dimmember = new HashMap<>(16);
        String dimNumber = memberMessage.get("dimNumber").toString();
        Dimension dimension = bizModel.getDimension(dimNumber);
        // createMemberToEb reads back these two keys: dimNum to find the dimension and dimId for
        // the member's dimension field.
        dimmember.put("dimId", dimension.getId());
        dimmember.put("dimNum", dimension.getNumber());
        return dimmember;
    }

    /**
     * 加锁并在新事务中创建成员
     *
     * @param memberMessage
     * @param dimmemberMap
     * @param bizModel
     * @param parentMessage
     */
    private void createMemByAdjust(Map<String, Object> memberMessage, Map<String, Object> dimmemberMap,
            BizModel bizModel, DynamicObject parentMessage) {
        String dimMemNumber =  memberMessage.get("dimMemNumber").toString();
        String dimMemName = memberMessage.get("dimMemName").toString();
        // 加锁
        DLock lock = DLock.create("eb/AdjustcreateMemByAdjust");
        // A new transaction makes the member insert and the parent's isleaf update commit or roll
        // back together, apart from any caller transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try
            {
                // Waits up to 5000 ms for the lock. On timeout the exception thrown below is
                // caught by the same handler and rolls the transaction back.
                if (lock.tryLock(5000L)) {
                    createMemberToEb(DBServiceHelper.genGlobalLongId(), dimMemNumber, dimMemName, dimmemberMap,
                            parentMessage, bizModel);
                } else {
                    throw new KDBizException(ResManager.loadKDString("成员申请失败，失败原因：存在同时创建。","DimMemberCreateApi_11",
                            "epm-eb-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                // Rolls back both saves in createMemberToEb, then rethrows so doCustomService
                // reports the error.
                tx.markRollback();
                throw e;
            } finally {
                // 释放锁
                lock.unlock();
            }
        }
    }

    /**
     * @param memberid
     * @param memNum
     * @param memName
     * @param dimmember
     *            {dimId,dimNum}
     * @param parent
     * @param model
     */
    private void createMemberToEb(Long memberid, String memNum, String memName, Map<String, Object> dimmember,
            DynamicObject parent, BizModel model) {
        Dimension dimension = model.getDimension(dimmember.get("dimNum").toString());
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        object.set("modifier", userId);
        object.set("modifytime", now);
        object.set("status", "C");
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("enable", "1");
        object.set("membersource", "4");
        object.set("isleaf", "1");
        object.set("aggoprt", "1");
        // The id comes from genGlobalLongId, passed in by createMemByAdjust.
        object.set("id", memberid);
        object.set("number", memNum);
        object.set("name", memName);
        object.set("parent", parent.getString("id"));
        object.set("model", model.getId());
        object.set("dimension", dimmember.get("dimId").toString());
        // The long number is the parent's path plus this number. For example, parent "Entity!E01"
        // and number "E0101" give "Entity!E01!E0101".
        object.set("longnumber",
                parent.getString("longnumber") + "!" + memNum);
        // 成员类型参数默认字符串
        if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            object.set("datatype", "0");
        }
        // One level below the parent. For example, a parent at level 2 gives a member at level 3.
        object.set("level", parent.getInt("level") + 1);
        // The sort sequence is computed from the parent id, which places the new member among that
        // parent's children.
        object.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"), dimension.getMemberModel(),
                "DimMemberCreateApi"));
        // The new member is saved first; the parent update follows in the same transaction.
        SaveServiceHelper.save(new DynamicObject[] {object});
        // 父节点设置非叶子
        DynamicObject object1 = BusinessDataServiceHelper.loadSingle(parent.get("id"),
                dimension.getMemberModel());
        if (object1 != null && object1.getBoolean("isleaf")) {
            object1.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[] {object1});
        }
    }

}
