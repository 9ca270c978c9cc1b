package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * The "same line" lock of approval bills: while a user approves a bill, the bill id maps to who
 * holds it (BgApplyMutexPojo); another user opening the same bill is told who holds it and gets a
 * view-only page. lock runs a check-and-register step for a bill id one caller at a time.
 */
public class BgApplyLockUtils {

    /**
     * Static maps live only in this process, so holders registered in another process are not seen
     * here.
     */
    private static final Map<String, List<BgApplyMutexPojo>> HOLDERS = new ConcurrentHashMap<>(16);

    /**
     * Locks are added per key and never removed, so the map grows with every distinct key.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>(16);

    private BgApplyLockUtils() {
    }

    /** The holders registered for the given bill ids. */
    public static List<BgApplyMutexPojo> getMutuallyExclusiveObject(Collection<String> approvalIds) {
        // Ids with no holder are skipped, so the result may be empty.
        List<BgApplyMutexPojo> result = new ArrayList<>(approvalIds.size());
        for (String approvalId : approvalIds) {
            List<BgApplyMutexPojo> holders = HOLDERS.get(approvalId);
            if (holders != null) {
                result.addAll(holders);
            }
        }
        return result;
    }

    /** Releases the given bill ids, whoever holds them. */
    public static void removeMutuallyExclusiveObject(Collection<String> approvalIds) {
        // Removes every holder of each id, including holders from other users.
        approvalIds.forEach(HOLDERS::remove);
    }

    /** Runs the step with the bill id locked against other callers. */
    public static void lock(String key, Runnable runnable) {
        // computeIfAbsent hands all callers of one key the same lock.
        ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        lock.lock();
        try {
            runnable.run();
        } finally {
            // The unlock is in finally, so a throwing step does not leave the key locked.
            lock.unlock();
        }
    }

    /**
     * The message for a bill another user (or the same user from another IP) holds; null when the
     * bills are free or held by the current user from here.
     */
    public static String returnVerificationInformation(Collection<String> approvalIds) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        String loginIP = RequestContext.get().getLoginIP();
        for (BgApplyMutexPojo holder : getMutuallyExclusiveObject(approvalIds)) {
            // The same user from another IP counts as a different holder. Two null IPs count as
            // the same.
            boolean self = userId.equals(holder.getUserId())
                    && (holder.getUserIP() == null ? loginIP == null : holder.getUserIP().equals(loginIP));
            // The first foreign holder found decides the message.
            if (!self) {
                return ResManager.loadResFormat("用户%1（%2）正在审批该单据，当前仅可查看。", "BgApplyLockUtils_0",
                        "epm-eb-formplugin", holder.getUserName(), holder.getUserIP());
            }
        }
        return null;
    }

    /** Registers the holders, each under its approval bill id. */
    public static void setMutuallyExclusiveObject(Collection<BgApplyMutexPojo> mutexPojos) {
        for (BgApplyMutexPojo pojo : mutexPojos) {
            // Holders are appended, not replaced, so registering twice for one bill keeps both
            // entries.
            HOLDERS.computeIfAbsent(pojo.getApprovalId(), k -> new ArrayList<>(1)).add(pojo);
        }
    }
}
