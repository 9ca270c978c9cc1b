// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    public MessageInfo() {
    }

    public void setUserIds(List list) {
    }

    public void setTitle(Object object) {
    }

    public void setMessageContent(ILocaleString localeString) {
    }

    public void setSenderId(Object userId) {
    }

    public void setType(String string) {
    }

    public void setEntityNumber(String string) {
    }

    public void setPubaccNumber(String string) {
    }

    public void setUserIds(ArrayList receivers) {
    }

    public void setNotifyType(String type) {
    }

    public void setMessageTitle(ILocaleString title) {
    }

    public void setSendTime(Date date) {
    }

    public void setMessageTag(ILocaleString tag) {
    }

    public void setId(Long value) {
    }

    public void setBizDataId(Long key) {
    }

    public void setNestBillId(Long key) {
    }

    public void setContentUrl(String string) {
    }

    public void setContent(Object object) {
    }

    public void setMessageTitle(LocaleString localeString) {
    }

    public void setMessageContent(LocaleString localeString) {
    }
}
