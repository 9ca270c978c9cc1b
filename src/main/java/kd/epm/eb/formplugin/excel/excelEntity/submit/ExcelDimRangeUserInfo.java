package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;

public class ExcelDimRangeUserInfo {

    private List userInfoEntry;

    private Object deptId;

    private Object deptNumber;

    private Object deptName;

    private String position;

    private Long compId;

    private String compNumber;

    private String compName;

    private Object userPicsUrl;

    public ExcelDimRangeUserInfo() {
    }

    public void setUserInfoEntry(List userInfoEntrys) {
        this.userInfoEntry = userInfoEntrys;
    }

    public void setDeptId(Object longValue) {
        this.deptId = longValue;
    }

    public void setDeptNumber(Object string) {
        this.deptNumber = string;
    }

    public void setDeptName(Object string) {
        this.deptName = string;
    }

    public void setPosition(String string) {
        this.position = string;
    }

    public void setCompId(Long longValue) {
        this.compId = longValue;
    }

    public void setCompNumber(String string) {
        this.compNumber = string;
    }

    public void setCompName(String string) {
        this.compName = string;
    }

    public void setUserPicsUrl(Object object) {
        this.userPicsUrl = object;
    }

    public Object getDeptId() {
        return deptId;
    }

    public static class ExcelDimRangeUserInfoEntry {

        public ExcelDimRangeUserInfoEntry() {
        }

        public void setCompanyId(Object object) {
        }

        public void setCompanyName(Object object) {
        }

        public void setCompanyNummber(Object object) {
        }

        public void setDepartmentId(Object object) {
        }

        public void setDepartmentName(Object object) {
        }

        public void setDepartmentNummber(Object object) {
        }

        public void setDepartmentFullName(Object object) {
        }

        public void setIspartjob(int value) {
        }

        public void setPosition(Object string) {
        }

        public void setIsIncharge(int value) {
        }

        public void setIsChecked(int value) {
        }

        public Object getDepartmentId() {
            return null;
        }
    }
}
