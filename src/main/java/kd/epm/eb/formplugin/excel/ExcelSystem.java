/*
 * Answers the system-level questions behind the Excel facade: the current user's profile with a
 * per-model admin flag, a license check, platform and fixed EPM version strings, a client-package
 * lookup that always returns null, and a permission map. Each method reads the current user or
 * platform services when called and keeps no fields, so calls are independent.
 */
package kd.epm.eb.formplugin.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;

public class ExcelSystem {
    /**
     * 获取当前用户信息，以及是否为该模型的管理员
     *
     * @param modelId 模型id
     * @return 用户信息，查不到用户时返回null
     */
    public ExcelUserInfoEntity getUserInfo(long modelId) {
        // The user id is read once for the record lookup; the admin check below reads it again.
        long userId = UserUtils.getUserId();
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        // The admin flag is computed before the empty check, so this model lookup runs even when
        // no user record comes back.
        boolean adminUserBol = ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId);
        if (userInfoList != null && userInfoList.size() > 0) {
            Map<String, Object> userinfo = userInfoList.get(0);
            ExcelUserInfoEntity user = new ExcelUserInfoEntity();
            user.setId(userId);
            user.setAdmin(adminUserBol);
            // String.valueOf turns a missing key into the text "null"; the avatar is taken from
            // the picturefield key.
            user.setNumber(String.valueOf(userinfo.get("number")));
            user.setName(String.valueOf(userinfo.get("name")));
            user.setUsername(String.valueOf(userinfo.get("username")));
            user.setGender(String.valueOf(userinfo.get("gender")));
            user.setPhone(String.valueOf(userinfo.get("phone")));
            user.setEmail(String.valueOf(userinfo.get("email")));
            user.setAvatar(String.valueOf(userinfo.get("picturefield")));
            return user;
        } else {
            return null;
        }
    }

    /**
     * 检查授权
     */
    public LicenseCheckResult checkLicense() {
        Long groupId = 401L;//excel 插件组
        String appId = "2/FPWJAAAGX=";//EB插件-Excel分析 插件appid
        String bgmAppId = "/Y7WRJVSYD+N";//预算管理
        Long userId = UserUtils.getUserId();
        LicenseCheckResult result = new LicenseCheckResult(true, "");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Only the major part of the platform version counts. "4.0.1" splits to "4", so the checks
        // run. For a major below 4, the initial passing result with an empty message is returned.
        // A non-numeric first part makes parseInt throw NumberFormatException.
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
            // The checks are chained: user in the group, then the add-in module, then the budget
            // module. Whichever result fails first is returned, and later checks are skipped.
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense()) {
                result = LicenseServiceHelper.checkLicenseModules(appId);
                if (result.getHasLicense()) {
                    result = LicenseServiceHelper.checkLicenseModules(bgmAppId);
                }
            }
        }
        return result;
    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        List<Version> versions = VersionService.getVersionInfos();
        Iterator versionIter = versions.iterator();
        // This default is returned when no product number starts with constellation_; when several
        // do, the last one in list order wins.
        String versionNum = "0.0.000.0";
        while (versionIter.hasNext()) {
            Version version = (Version) versionIter.next();
            if (version.getProductNumber().startsWith("constellation_")) {
                versionNum = version.getVersion();
            }
        }
        return versionNum;
    }

    /**
     * 获取EPM当前版本号
     *
     * @return Map<String,String> EpmServerVersion:1.3.2
     *                            EpmClientVersion:2.2.0
     */
    public Map<String, String> getEpmServerVersion() {
        // Both values are fixed constants, whatever is installed.
        Map<String, String> map = new HashMap<>(16);
        map.put("EpmServerVersion", "1.3.2");
        map.put("EpmClientVersion", "2.2.0");
        return map;
    }

    /**
     * 根据版本号获取客户端安装包信息，当前固定返回null
     */
    public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        return null;
    }


    /**
     * EPM内权限接口，permItems中的非空项均返回有权限(1)
     */
    public Map<String,Integer> getEPMPermMap(Map<String,Object> param){
        Map<String,Integer> result = new HashMap<>(4);
        String appId = "";
        if (param.containsKey("appId")) {
            appId = param.get("appId").toString();
        }else {
            appId = "bgm";
        }
        // permItems must be present, because forEach on null throws. Null or empty items are
        // skipped and duplicates collapse into one key; for example, ["a", "", "b", "a"] gives
        // {a=1, b=1}.
        List<String> permItems = (List<String>) param.get("permItems");
        permItems.forEach(item ->{
            if (StringUtils.isNotEmpty(item)){
                // 所有权限项均设置成有权限
                result.put(item,1);
            }
        });
        return result;
    }
}
