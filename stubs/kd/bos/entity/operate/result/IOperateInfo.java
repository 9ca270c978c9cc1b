// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    default Object getTitle() {
        return null;
    }

    default String getMessage() {
        return null;
    }

    default Object getPkValue() {
        return null;
    }
}
