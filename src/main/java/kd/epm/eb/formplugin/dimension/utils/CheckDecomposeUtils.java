/*
 * Decides whether a set of view members may be moved, based on members whose number ends in
 * "._inv". It first returns true if any given member has such a number. It then gathers every
 * child of the given members' parents and drops the given members and the "._inv" children. It
 * returns true when a parent that had "._inv" children is left with none.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class CheckDecomposeUtils {

	public static CheckDecomposeUtils get(){
		return new CheckDecomposeUtils();
	}

	/**
	 * 处理规则
	 *
	 * 1）目标成员如果是分摊成员，校验不通过
	 *
	 * 2）目标成员如果是合并成员，则验证其在树形结构上的所有子集，如果子集中存在分摊成员，则剔除；剔除后，若该合并成员上的子集为空，则校验不通过
	 *
	 * @param modelId
	 * @param dimensionId
	 * @param viewId
	 * @param memberIds
	 * @return
	 */
	public boolean checkParent(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
		if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || IDUtils.isNull(viewId) || CollectionUtils.isEmpty(memberIds)) {
			return false;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid, fsource from t_eb_dimensionview where fid = ?", viewId);
		Object[] memberArray = memberIds.toArray();
		//是否含有分摊成员
		sql = new SqlBuilder();
		// Any given member whose number ends in "._inv" ends the check at once with true.
		sql.append("select fmemberid, fnumber from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ",
				modelId, dimensionId, viewId);
		sql.appendIn("fmemberid", memberArray);
		try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm,
				sql)) {
			if(ds != null){
				for(Row row : ds) {
					String number = row.getString("fnumber");
					if(number != null && number.endsWith("._inv")) {
						return true;
					}
				}
			}
		}

		sql = new SqlBuilder();
		sql.append("select fmemberid, fnumber, fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ?",
				modelId, dimensionId, viewId);
		// 查询被移动成员所在父节点下的全部子成员
		sql.append(" and fparentid in (select fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ",
				modelId, dimensionId, viewId);
		// The subquery picks the parents of the given members, so the outer query returns all of
		// their children, the given members included.
		sql.appendIn("fmemberid", memberArray).append(")");

		Map<Long, Map<Long,String>> childrenMap = Maps.newLinkedHashMap();
		try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm,
				sql)) {
			if(ds != null){
				for(Row row : ds) {
					// Children are grouped per parent id; columns 0 and 1 are fmemberid and
					// fnumber in select order.
					Map<Long, String> children = childrenMap.computeIfAbsent(row.getLong("fparentid"), f -> Maps.newLinkedHashMap());
					children.put(row.getLong(0), row.getString(1));
				}
			}
		}
		if (!childrenMap.isEmpty()) {
			//去除移动的对象
			childrenMap.values().forEach(_children -> memberIds.forEach(_children::remove));
			Set<Long> hasCosmic = Sets.newHashSetWithExpectedSize(childrenMap.size());
			//获取每个父成员的子成员中的分摊成员
			for (Map.Entry<Long, Map<Long,String>> entry : childrenMap.entrySet()){
				Set<Long> removes = new HashSet<>(entry.getValue().size());
				for (Map.Entry<Long, String> child : entry.getValue().entrySet()) {
					//分摊成员
					if (child.getValue() != null && child.getValue().endsWith("._inv")) {
						removes.add(child.getKey());
						hasCosmic.add(entry.getKey());
					}
				}
				if (!removes.isEmpty()) {
					removes.forEach(_id -> {
						String s = entry.getValue().remove(_id);
					});
				}
			}
			for (Map.Entry<Long, Map<Long,String>> entry : childrenMap.entrySet()){
				// Example: parent P has children A (moved) and B numbered "x._inv"; A is dropped,
				// B is dropped as "._inv", and P is in hasCosmic and empty, so the result is true.
				// With a further plain child C, P keeps C and the result is false.
				if (hasCosmic.contains(entry.getKey()) && entry.getValue().isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}
}
