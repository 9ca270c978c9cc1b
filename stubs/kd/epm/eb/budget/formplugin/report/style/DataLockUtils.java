// Stand-in, not the real class: only what this project calls. The period columns of the data lock page are the model's
// Period members below the root, by number in lower case (m_m01, m_q1, ...); their mapping follows the members' parents.
// buildPageTree gives a root (id 0) over the model's Entity members (`epm_entitymembertree` store records) that the filter
// matches, each with the lock flags of the lock data (locked period columns by entity number); getNeedSaveList gives the
// lock entries of every node of the tree that has its period flags.
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.datalock.DataLockEntry;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.datalock.EntityTree;
import kd.epm.eb.common.lazytree.datalock.PeriodEnable;

public class DataLockUtils {

    public static List<DataLockEntry> getNeedSaveList(EntityTree treeRoot, IModelCacheHelper modelCache) {
        List<DataLockEntry> entries = new ArrayList<>();
        for (ITreeNode child : treeRoot.getChildren()) {
            EntityTree node = (EntityTree) child;
            if (node.getPeriodEnables() != null) {
                node.getPeriodEnables().forEach(p -> entries.add(new DataLockEntry(node.getNumber(), p.getPeriodNumber(), p.isEnable())));
            }
            entries.addAll(getNeedSaveList(node, modelCache));
        }
        return entries;
    }

    public static List<PeriodEnable> getDefaultPeriodEnables(List members) {
        return ((List<Member>) members).stream().map(m -> new PeriodEnable(m.getNumber().toLowerCase(), false)).collect(Collectors.toList());
    }

    public static EntityTree buildPageTree(Long modelId, Map dataLockData, Object qFilter, Object object, boolean flag) {
        List<String> periods = getPeriods(ModelCacheContext.getOrCreate(modelId), flag);
        EntityTree root = new EntityTree(0L, null, null, false);
        for (DynamicObject m : Store.find("epm_entitymembertree", ((QFilter) qFilter).and("model", "=", modelId), "dseq", 0)) {
            EntityTree node = new EntityTree(m.getLong("id"), m.getString("number"), m.getString("name"), m.getBoolean("isleaf"));
            Set<?> locked = dataLockData == null ? null : (Set<?>) dataLockData.get(node.getNumber());
            node.setPeriodEnables(periods.stream().map(p -> new PeriodEnable(p, locked != null && locked.contains(p))).collect(Collectors.toList()));
            root.addChild(node);
        }
        return root;
    }

    public static Map<String, Set<String>> getPeriodMapping(IModelCacheHelper modelCache) {
        Map<String, Set<String>> mapping = new LinkedHashMap<>();
        getPeriod2ParentMapping(modelCache).forEach((child, parent) -> mapping.computeIfAbsent(parent, k -> new LinkedHashSet<>()).add(child));
        return mapping;
    }

    public static Map<String, String> getPeriod2ParentMapping(IModelCacheHelper modelCache) {
        Map<String, String> mapping = new LinkedHashMap<>();
        for (Member m : periodMembers(modelCache)) {
            if (m.getParent() != null && m.getParent().getParent() != null) {
                mapping.put(m.getNumber().toLowerCase(), m.getParent().getNumber().toLowerCase());
            }
        }
        return mapping;
    }

    public static List<String> getPeriods(IModelCacheHelper modelCache, boolean flag) {
        return periodMembers(modelCache).stream().map(m -> m.getNumber().toLowerCase()).collect(Collectors.toList());
    }

    public static Object getPeriodEnables(DynamicObject currRow, List periods) {
        return ((List<String>) periods).stream().map(p -> new PeriodEnable(p, currRow.getBoolean(p))).collect(Collectors.toList());
    }

    /** The model's Period members below the root. */
    private static List<Member> periodMembers(IModelCacheHelper modelCache) {
        return modelCache.getMembers(null, "Period").stream().filter(m -> m.getParent() != null).collect(Collectors.toList());
    }
}
