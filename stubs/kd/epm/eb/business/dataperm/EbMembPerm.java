// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataperm;

public interface EbMembPerm {

    default String getCurrentDimNumber(String key) {
        return null;
    }

    default kd.epm.eb.common.permission.pojo.DimMembPermRecord getPermRecord(kd.epm.eb.common.permission.pojo.UserInfoOnPage userInfo) {
        return null;
    }
}
