// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// listRule gives a RuleDto per eb_bizruleset record (of a filter or a business model id; only released ones, when true;
// of the given ids, when given), its left and right members from the rule's eb_bizrulesetacc rows, the left ones with
// the members of the rule's scope (usescope), its views those of its left members (viewId).
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleService {

    public static RuleService getInstance() {
        return new RuleService();
    }

    public Set<Long> getDirectRuleByTempIdList(List selectedTemplateIdLongList) {
        return null;
    }

    public void deleteRuleFromCacheByModel(Object modelIdLong) {
    }

    public List<RuleDto> listRule(Object bizctrlrangeidLong, Object flag, Object list) {
        List<RuleDto> rules = new ArrayList<>();
        QFilter filter = bizctrlrangeidLong instanceof QFilter ? (QFilter) bizctrlrangeidLong
                : bizctrlrangeidLong == null ? null : new QFilter("bizctrlrange", "=", bizctrlrangeidLong);
        for (DynamicObject rule : Store.find("eb_bizruleset", filter, "id", 0)) {
            if (Boolean.TRUE.equals(flag) && !isEnable(rule.get("status"))
                    || list instanceof Collection && !((Collection<?>) list).contains(rule.getLong("id"))) {
                continue;
            }
            Map<String, Set<String>> left = new LinkedHashMap<>();
            Map<String, Map<String, Set<String>>> right = new LinkedHashMap<>();
            Map<String, Long> views = new LinkedHashMap<>();
            for (DynamicObject acc : Store.find("eb_bizrulesetacc", new QFilter("ruleid", "=", rule.getLong("id")), "id", 0)) {
                Map<String, Set<String>> members = "1".equals(String.valueOf(acc.get("isleft"))) ? left
                        : right.computeIfAbsent(acc.getString("memberkey"), k -> new LinkedHashMap<>());
                for (Object m : com.alibaba.fastjson.JSON.parseArray(acc.getString("dimenstionjsonfix"))) {
                    Map<?, ?> member = (Map<?, ?>) m;
                    members.computeIfAbsent(String.valueOf(member.get("dimNumber")), k -> new LinkedHashSet<>()).add(String.valueOf(member.get("number")));
                    if (members == left && member.get("viewId") != null) { // the view the rule's member is of, per dimension
                        views.put(String.valueOf(member.get("dimNumber")), Long.valueOf(String.valueOf(member.get("viewId"))));
                    }
                }
            }
            String scope = rule.getString("usescope");
            for (Object d : scope == null || scope.isEmpty() ? java.util.Collections.emptyList() : com.alibaba.fastjson.JSON.parseArray(scope)) {
                for (Object m : (List<?>) ((Map<?, ?>) d).get("memberList")) {
                    left.computeIfAbsent(String.valueOf(((Map<?, ?>) d).get("dimensionNumber")), k -> new LinkedHashSet<>()).add(String.valueOf(((Map<?, ?>) m).get("number")));
                }
            }
            String range = rule.getString("executerange");
            RuleDto dto = new RuleDto().setRule(rule.getLong("id"), rule.getString("number"), rule.getLong("model"), rule.getLong("bizctrlrange"),
                    rule.getLong("maindimension"), rule.getString("formulastring"), range == null || range.isEmpty() ? LeafFeature.ALL : LeafFeature.valueOf(range));
            rules.add(dto.setViewMap(views).setMembers(left, right).setStatus(isEnable(rule.get("status"))).setName(rule.getString("name")));
        }
        return rules;
    }

    private static boolean isEnable(Object status) {
        return Boolean.TRUE.equals(status) || "1".equals(String.valueOf(status));
    }
}
