package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

	private static final Log log = LogFactory.getLog(RuleUtils.class);// 日志<Br>
	
	/**
	 * 计算规则的放大倍数。<br>
	 * @param ruleDto
	 * @return 倍数对象pojo
	 */
	public static RuleEnlargePojo getRuleEnlargePojo( RuleDto ruleDto) {

		final IModelCacheHelper modelCache= ModelCacheContext.getOrCreate(ruleDto.getModelId());
		
		final String formulaString = ruleDto.getFormulaString();
		
		final Parse2RPN parse2RPN = new Parse2RPN(formulaString);
		parse2RPN.parse();
		
		final IExpress expr = parse2RPN.getExpr();
		
		final Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		final Set<String> leftAccountMembers = leftMembers.get( SysDimensionEnum.Account.getNumber() );
		// Without a left-side account member the dataset cannot be found, so no multiple is
		// computed.
		if( CollectionUtils.isEmpty(leftAccountMembers) ){
			return null;
		}
		// Only the first account member is used; it fixes the dataset whose dimensions and views
		// are read below.
		final String next = leftAccountMembers.iterator().next();
		Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next );
		
		// 当前模型拥有的维度集合
		final Map<String, Dimension> dimensionMap = modelCache.getDimensionMap( accountMember.getDatasetId() );
		final Map<String, Long> viewMap = modelCache.getViewsByDataSet( accountMember.getDatasetId() );
		
		final Set<String> dimNumbers = dimensionMap.keySet();
		
		// 计算维度的范围大小
		final RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator( ruleDto, dimNumbers,modelCache );
		final Set<String> notDims;
		try {
			// Assumes the parsed formula is a binary expression whose right side is the source
			// expression; any other shape or any failure in the check is logged with the rule
			// number and rethrown as a business error.
			notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge( evaluator );
		} catch (Exception e) {
			log.error( "checkRuleEnlargeError:"+ ruleDto.getNumber(), e );
			throw new KDBizException( ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。","RuleUtils_3","epm-eb-formplugin",new Object[0]) );
		}
		// An empty result means the right side covers every dimension, so the rule is not enlarged
		// and no pojo is returned.
		if( CollectionUtils.isEmpty(notDims) ) {
			return null;
		}
		
		// BigInteger keeps the product exact when many dimensions are multiplied, e.g. 500 x 300 x
		// 1000 is already 150,000,000 and more dimensions would overflow a long.
		BigInteger sum= BigInteger.ONE;
		for( String notDim : notDims ) {
			Set<String> selectMembers = leftMembers.get(notDim);
			
			// A dimension missing from the left-side members counts all its leaf members in the
			// dataset view; one that is listed counts only the members chosen there.
			if( selectMembers==null ) {//这里表示不限定,需要获取当前维度的全部成员
				int detailRange = getDetailRange(modelCache, viewMap, notDim);
				sum = sum.multiply( BigInteger.valueOf(detailRange) );
			}else {
				sum = sum.multiply( BigInteger.valueOf(selectMembers.size()) );
			}
		}

		// The pojo carries dimension names, not numbers, even though its setter names numbers.
		final Set<String> notDimNames = notDims.stream().map(dim -> {
			return modelCache.getDimension(dim).getName();
		}).collect(Collectors.toSet());

		final RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
		ruleEnlargePojo.setRuleIdLong( ruleDto.getId() );
		ruleEnlargePojo.setRuleNumberString( ruleDto.getNumber());
		ruleEnlargePojo.setMagnificationTimesBigInteger( sum );
		ruleEnlargePojo.setDimensionNumberStringSet( notDimNames );
		
		return ruleEnlargePojo;
	}


	/**
	 * 获取当前维度所有明细成员的个数
	 * @param modelCache 缓存
	 * @param viewMap 维视图字段对应的value
	 * @param dimNumber 需要获取的维度
	 * @return 当前维度所有明细成员个数
	 */
	public static int getDetailRange( IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber ) {
		// Counts distinct leaf numbers in the view mapped for this dimension; a missing view entry
		// passes a null view id through.
		Dimension dimension = modelCache.getDimension( dimNumber );

		Long viewId = viewMap.get( dimension.getNumber() );

		List<Member> allMembers = dimension.getAllMembers( viewId );
		final Set<String> collect = allMembers.stream().filter( Member::isLeaf ).map( BaseCache::getNumber )
				.collect( Collectors.toSet() );
		return collect.size();
	}

	/**
	 * Finds the row whose id string equals the focused id.
	 */
	public static RuleManageRowPojo getFocusRuleManageRowPojo( String focusRuleIdLongString,
			ModelPojo modelPojo ) {
		return LambdaUtils.getTarget( modelPojo.getRuleManageRowPojoList(),
				item -> focusRuleIdLongString.equals( item.getIdString() ) );
	}
	
	/**
	 * Returns null when there is no model or the focus id is blank.
	 */
	public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
		if( modelPojo==null ){
			return null;
		}
		final String focusIdString = modelPojo.getFocusIdString();
		if( StringUtils.isBlank(focusIdString) ){
			return null;
		}
		
		return getFocusRuleManageRowPojo(focusIdString, modelPojo);
	}

	/**
	 * 按规则收集其引用的维度成员。
	 * @param modelIdLong
	 * @param ruleIdLongList
	 */
	public static List<RuleRefMember> getRuleRefMember2(Long modelIdLong, List<Long> ruleIdLongList) {
		// Null, not an empty list, is returned for no rule ids or no matching rows.
		if (CollectionUtils.isEmpty(ruleIdLongList)) {
			return null;
		}
		List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
		if(CollectionUtils.isEmpty(originRuleManageRowPojoList)){
			return null;
		}
		// Sized by the requested ids, but only rules that still reference at least one plain
		// member get an entry.
		List<RuleRefMember> ruleRefMemberList = new ArrayList<>(ruleIdLongList.size());
		final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for (RuleManageRowPojo ruleManageRowPojo : originRuleManageRowPojoList) {
			List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(Lists.newArrayList(ruleManageRowPojo));
			if (memberQuoteDaoList == null || memberQuoteDaoList.isEmpty()) {
				continue;
			}
			// Only references of the member type are kept; other quote types are dropped.
			memberQuoteDaoList = memberQuoteDaoList.stream()
					.filter(item -> MemberTypeEnum.MEMBER.equals(item.getMemberType())).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
				continue;
			}
			RuleRefMember ruleRefMember = new RuleRefMember(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
			ruleRefMemberList.add(ruleRefMember);
			final Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
			for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
				Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
				// References to dimensions or members no longer in the model cache are skipped.
				if (dimension==null) {
					continue;
				}
				// The view is resolved per reference from its own dataset, so one rule can
				// reference members through different views.
				final Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(memberQuoteDao.getDatasetId());
				final Long viewIdLong = viewsByBusModel.get(dimension.getNumber());
				Member member = dimension.getMember(viewIdLong, memberQuoteDao.getResourceId());
				if (member==null) {
					continue;
				}
				// One entry per dimension number; the view id recorded is the one from the first
				// reference to that dimension.
				RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> {
					return new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewIdLong);
				});
				ruleViewRefMember.getMembers().add(member.getNumber());
			}
		}
		return ruleRefMemberList;
	}

}
