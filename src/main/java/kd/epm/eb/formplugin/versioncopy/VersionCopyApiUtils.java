/*
 * Builds, for each dataset of a version-copy run, a map from dimension number to the member set
 * that the copy should cover. getDatasetDimAndMem handles the Version and AuditTrail dimensions
 * itself and, for Entity during validation, uses a caller-supplied set. It hands Account, Entity
 * outside validation and every other dimension to resolveComditionMember, which adds the entry to
 * the same dimMap. All member lookups go through the supplied model cache. An absent key, a null
 * value and an empty set are different results in the returned map.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyApiUtils {

    /**
     * Numbers of five system dimensions: budget period, version, data type, audit trail and
     * entity.
     */
    public final static List<String> CHECK_LOCK_DIM = Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Entity.getNumber());

    /**
     * The result is keyed by dataset id. An empty or null dataset list returns an empty map.
     * isSrcVision picks the source (version_1, trial_1) or target (version_2, trial_2) side.
     */
    public static Map<Long, Map<String, Set<Member>>> getDatasetDimAndMem(IModelCacheHelper modelCache, VersionCopySchemeExecuteEntity versionCopyEntity,
                                                                          boolean isSrcVision, boolean isValidation, Set<Member> validationEntity) {
        Map<Long, Map<String, Set<Member>>> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(versionCopyEntity.getDateSetList())) {
            return map;
        }
        for (Dataset dataset : versionCopyEntity.getDateSetList()) {
            List<Dimension> dimensionList = modelCache.getDimensionList(dataset.getId());
            Map<String, Set<Member>> dimMap = new HashMap<>();
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                // The version dimension always holds exactly one looked-up member, taken from the
                // chosen side.
                if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    Set<Member> versions = new HashSet<>(16);
                    if (isSrcVision) {
                        versions.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, versionCopyEntity.getVersion_1()));
                    } else {
                        versions.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, versionCopyEntity.getVersion_2()));
                    }
                    dimMap.put(dimension.getNumber(), versions);
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    Set<Member> trialList = new HashSet<>(16);
                    if (isSrcVision) {
                        // Trial numbers that the cache cannot resolve are skipped rather than
                        // added as nulls.
                        for (String s : versionCopyEntity.getTrial_1()) {
                            Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, s);
                            if (member != null) {
                                trialList.add(member);
                            }
                        }
                        dimMap.put(dimension.getNumber(), trialList);
                    } else {
                        for (String s : versionCopyEntity.getTrial_2()) {
                            Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, s);
                            if (member != null) {
                                trialList.add(member);
                            }
                        }
                    }
                    // Fetches every AuditTrail member (range ALL) so the code can test whether the
                    // selection covers the whole dimension.
                    List<Member> members = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, SysDimensionEnum.AuditTrail.getNumber(), RangeEnum.ALL.getIndex());
                    // A non-empty selection containing every audit-trail member is stored as null,
                    // not as the full set. An empty selection is stored as an empty set. This
                    // value replaces the entry put earlier in the source branch.
                    if (CollectionUtils.isNotEmpty(trialList) && trialList.containsAll(members)) {
                        dimMap.put(dimension.getNumber(), null);
                    } else {
                        dimMap.put(dimension.getNumber(), trialList);
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    resolveComditionMember(modelCache, versionCopyEntity, dimMap, dimension, dimNumber, dataset);
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    // During validation the entity set comes from the caller as is, with no
                    // condition lookup; a null validationEntity is stored as null.
                    if (isValidation) {
                        dimMap.put(dimNumber, validationEntity);
                    } else {
                        resolveComditionMember(modelCache, versionCopyEntity, dimMap, dimension, dimNumber, dataset);
                    }
                } else {
                    resolveComditionMember(modelCache, versionCopyEntity, dimMap, dimension, dimNumber, dataset);
                }
            }
            map.put(dataset.getId(), dimMap);
        }
        return map;
    }

    /**
     * Only the first condition DTO whose dimNumber matches is used. Each condition's range string
     * goes through Integer.parseInt, so a non-numeric range throws NumberFormatException.
     * Dimensions other than Entity and Account that have no matching condition get no dimMap entry
     * at all.
     */
    public static void resolveComditionMember(IModelCacheHelper modelCache, VersionCopySchemeExecuteEntity versionCopyEntity, Map<String, Set<Member>> dimMap, Dimension dimension, String dimNumber, Dataset dataset) {
        Optional<VersionCopyConditionDto> first = versionCopyEntity.getVersionCopyConditionDtoList().stream().filter(x -> x.getDimNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            VersionCopyConditionDto versionCopyConditionDto = first.get();
            Long viewId = versionCopyConditionDto.getViewId();
            Set<Member> list = new HashSet<Member>(16);
            List<Member> dataSetAccount = new ArrayList<>(16);
            // Only the account dimension is limited to the dataset's own members; other dimensions
            // keep every member the conditions match.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                dataSetAccount = dimension.getAllMembersByDataSetId(dataset.getId());
            }
            for (MemberCondition condition : versionCopyConditionDto.getConditions()) {
                // The members of all conditions are unioned in a HashSet, so a member matched by
                // two conditions appears once.
                List<Member> member = modelCache.getMember(dimNumber, viewId, condition.getNumber(), Integer.parseInt(condition.getRange()));
                if (CollectionUtils.isNotEmpty(member)) {
                    list.addAll(member);
                }
            }
            // The intersection is skipped when the dataset has no account members, so the
            // unfiltered condition result is kept in that case.
            if (CollectionUtils.isNotEmpty(dataSetAccount)) {
                list.retainAll(dataSetAccount);
            }
            dimMap.put(dimension.getNumber(), list);
        } else {
            // With no condition, entity takes the union of members across every view in the
            // dataset's view group. If the group has no views, the key is left out instead of
            // being set to an empty set.
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                List<Long> viewGroupViewsByDataSetAndDimNumber = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimNumber);
                Set<Member> allMembers = new HashSet<Member>(16);
                if (CollectionUtils.isNotEmpty(viewGroupViewsByDataSetAndDimNumber)) {
                    for (Long aLong : viewGroupViewsByDataSetAndDimNumber) {
                        allMembers.addAll(modelCache.getMembers(aLong, dimNumber));
                    }
                    dimMap.put(dimension.getNumber(), allMembers);
                }
            } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                // With no condition, account falls back to all of the dataset's account members.
                List<Member> allMembers = dimension.getAllMembersByDataSetId(dataset.getId());
                dimMap.put(dimension.getNumber(), Sets.newHashSet(allMembers));
            }
        }

    }

}
