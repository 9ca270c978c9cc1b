// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class MutexPojo {
    private String keyString;

    private Long userIdLong;
    private String paramString;
    private String userNameString;
    private String originKeyString;

    public Long getUserIdLong() {
        return userIdLong;
    }

    public String getParamString() {
        return paramString;
    }

    public String getUserNameString() {
        return userNameString;
    }

    public MutexPojo setOriginKeyString(String originKeyString) {
        this.originKeyString = originKeyString;
        return this;
    }

    public String getOriginKeyString() {
        return originKeyString;
    }

    public MutexPojo setUserIdLong(Long userIdLong) {
        this.userIdLong = userIdLong;
        return this;
    }

    public MutexPojo setUserNameString(String userNameString) {
        this.userNameString = userNameString;
        return this;
    }

    public MutexPojo setParamString(String paramString) {
        this.paramString = paramString;
        return this;
    }

    public MutexPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }
}
