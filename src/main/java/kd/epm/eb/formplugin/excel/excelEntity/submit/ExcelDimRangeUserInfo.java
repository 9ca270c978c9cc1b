package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;

public class ExcelDimRangeUserInfo {

    public ExcelDimRangeUserInfo() {
    }

    public void setUserInfoEntry(List userInfoEntrys) {
    }

    public void setDeptId(Object longValue) {
    }

    public void setDeptNumber(Object string) {
    }

    public void setDeptName(Object string) {
    }

    public void setPosition(String string) {
    }

    public void setCompId(Long longValue) {
    }

    public void setCompNumber(String string) {
    }

    public void setCompName(String string) {
    }

    public void setUserPicsUrl(Object object) {
    }

    public Object getDeptId() {
        return null;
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
