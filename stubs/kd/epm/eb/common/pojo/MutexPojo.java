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

    public MutexPojo setOriginKeyString(String p0) {
        this.originKeyString = p0;
        return this;
    }

    public String getOriginKeyString() {
        return originKeyString;
    }

    public MutexPojo setUserIdLong(Long p0) {
        this.userIdLong = p0;
        return this;
    }

    public MutexPojo setUserNameString(String p0) {
        this.userNameString = p0;
        return this;
    }

    public MutexPojo setParamString(String p0) {
        this.paramString = p0;
        return this;
    }

    public MutexPojo setKeyString(String p0) {
        this.keyString = p0;
        return this;
    }
}
