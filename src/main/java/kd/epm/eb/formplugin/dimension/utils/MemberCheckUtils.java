/*
 * Runs the checks that decide whether members may be treated as leaf members, and compares leaf
 * status between a dimension view and the plain member table. checkIsLeaf wraps a fixed chain of
 * checks on disabled members, quote data, adjustment bills, apply templates, control mappings and
 * control records. The first check that reports a hit makes the result false, and each step adds a
 * mark to one log line. checkIsAllLeaf reads leaves from one structure and then asks whether any
 * of them is also a leaf in the other.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteShrekDataCheck;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

public class MemberCheckUtils {

  private static final Log log = LogFactory.getLog(MemberCheckUtils.class);

  public static MemberCheckUtils get(){
    return new MemberCheckUtils();
  }

  /**
   * 校验是否为末级节点
   * @param modelId
   * @param dimensionId
   * @param viewId
   * @param memberIds
   * @return
   */
  public boolean checkIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
    if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds==null || memberIds.isEmpty()){
      // Missing model, dimension or members give true, so an empty request passes without any
      // query.
      return true;
    }
    LogStats stats = new LogStats("member-log:");
    stats.addInfo("begin-checkIsLeaf.");
    try {
      return checkIsLeafInner(modelId, dimensionId, viewId, memberIds, stats);
    }finally {
      stats.add("end-checkIsLeaf.");
      log.info(stats.toString());
    }
  }

  private boolean checkIsLeafInner(Long modelId, Long dimensionId, Long viewId,
      Set<Long> memberIds, LogStats stats) {
    if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds==null || memberIds.isEmpty()){
      return true;
    }
    boolean re;
    Object[] destIdsAry = memberIds.toArray();
    // Business models are those linked to the view; the dataset ids used by the apply-template
    // check come from them and stay empty when there are none.
    Set<Long> busModelIds = new HashSet<>( BusinessModelServiceHelper.getInstance().getBusModelIdsByViewId(viewId) );
    Set<Long> datasetIds = Collections.emptySet();
    if(CollectionUtils.isNotEmpty(busModelIds)){
      datasetIds = new HashSet<>( DatasetServiceHelper.getDataSetIdByBusModelIds(busModelIds) );
    }

    // A disabled target member ends the chain with an exception from this call rather than with a
    // false result.
    re = CheckMemberDisableUtils.get().checkDisableMember(modelId, dimensionId, destIdsAry);
    stats.add("end-check-disable.");
    if(re){
      return false;
    }
    CheckQuote checkQuote = new CheckQuote(modelId,dimensionId,viewId,memberIds, MemberTypeEnum.MEMBER);
    checkQuote.setBusModelIds(busModelIds);
    Set<Long> checkMemberIds = QuoteShrekDataCheck.get().checkQuote(checkQuote);
    // Any member reported by the quote check counts as a hit; null and empty both mean none.
    re = checkMemberIds!=null && !checkMemberIds.isEmpty();
    stats.add("end-check-quote.");
    if(re){
      return false;
    }
    re = CheckAdjustUtils.get().checkAdjustBill(modelId, busModelIds, destIdsAry);
    stats.add("end-check-adjustBill.");
    if(re){
      return false;
    }
    re = CheckApplyUtils.get().checkApplyTemplate(modelId, dimensionId, datasetIds, destIdsAry);
    stats.add("end-check-applyTemplate.");
    if(re){
      return false;
    }
    CheckControlUtils controlUtils = CheckControlUtils.get();
    re = controlUtils.checkControlMapping(modelId,busModelIds, destIdsAry);
    stats.add("end-check-controlMapping.");
    if(re){
      return false;
    }
    re = controlUtils.checkControlRecord( modelId, busModelIds, destIdsAry );
    stats.add("end-check-controlRecord.");
    if(re){
      return false;
    }
    return true;
  }

  /**
   * 校验成员中的末级节点在另一结构中是否也为末级节点
   * @param modelId
   * @param dimensionId
   * @param viewId
   * @param memberIds
   * @return
   */
  public boolean checkIsAllLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
    if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds==null || memberIds.isEmpty()){
      return false;
    }
    //先加载视图
    DynamicObject view = null;
    // With no view id or no cached view, leaves are read from the member table and then checked
    // against the root views; with a view, the direction is reversed.
    if (IDUtils.isNotNull(viewId)) {
      view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
    }
    //先加载出所有末级节点
    SqlBuilder sql = new SqlBuilder();
    Set<Long> leafIds = Sets.newHashSetWithExpectedSize(memberIds.size());
    if (view == null) {
      //无视图时从成员表获取末级节点
      sql.append("select fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);
      sql.append(" and ").appendIn("fid", memberIds.toArray());
      sql.append(" and fisleaf = '1'");

    } else {
      //有视图时根据视图查询
      sql.append("select fmemberid as fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewId = ?", modelId, dimensionId, viewId);
      sql.append(" and ").appendIn("fmemberid", memberIds.toArray());
      sql.append(" and fisleaf = '1'");

    }

    try (DataSet ds = DB.queryDataSet("queryLeafMember", BgBaseConstant.epm,
        sql)) {
      if(ds != null){
        for(Row row : ds) {
          leafIds.add(row.getLong("fid"));
        }
      }
    }
    // No leaf among the given members means there is nothing to compare, so the result is false.
    if (leafIds.isEmpty()) {
      return false;
    }
    //在另一结构中查询这些末级节点是否也为末级
    sql = new SqlBuilder();
    if (view == null) {
      //查询根视图中的末级节点
      sql.append("select top 1 fmemberid from t_eb_viewmember where fmodelid = ? and fdimensionid = ?",
          modelId, dimensionId);
      // Root views are those with fparentid 0 for the same model and dimension.
      sql.append(" and fviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fparentid = 0)",
          modelId, dimensionId);
      sql.append(" and ").appendIn("fmemberid", leafIds.toArray());
      sql.append(" and fisleaf = '1'");

    } else {
      //查询成员表中的末级节点
      sql.append("select top 1 fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?",
          modelId, dimensionId);
      sql.append(" and ").appendIn("fid", leafIds.toArray());
      sql.append(" and fisleaf = '1'");

    }

    try (DataSet ds = DB.queryDataSet("queryLeafMember", BgBaseConstant.epm,
        sql)) {
      // A single matching leaf is enough for true, and the query stops at its top row. Example:
      // members A (a leaf in the view) and B (not a leaf) give leafIds {A}, and the result is true
      // if A is also a leaf in the member table.
      if(ds != null && ds.hasNext()){
        return true;
      }
    }

    return false;
  }
}
