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

    public void setDeptId(Object deptId) {
        this.deptId = deptId;
    }

    public void setDeptNumber(Object deptNumber) {
        this.deptNumber = deptNumber;
    }

    public void setDeptName(Object deptName) {
        this.deptName = deptName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setCompId(Long compId) {
        this.compId = compId;
    }

    public void setCompNumber(String compNumber) {
        this.compNumber = compNumber;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public void setUserPicsUrl(Object userPicsUrl) {
        this.userPicsUrl = userPicsUrl;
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
