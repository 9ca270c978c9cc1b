package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.List;

public class BgApplyLockUtils {

    public static List<BgApplyMutexPojo> getMutuallyExclusiveObject(ArrayList stringArrayList) {
        return null;
    }

    public static void removeMutuallyExclusiveObject(ArrayList stringArrayList) {
    }

    public static void removeMutuallyExclusiveObject(List list) {
    }

    public static void lock(String keys, Runnable runnable) {
    }

    public static String returnVerificationInformation(ArrayList arrayList) {
        return null;
    }

    public static void setMutuallyExclusiveObject(ArrayList bgApplyMutexPojos) {
    }
}
