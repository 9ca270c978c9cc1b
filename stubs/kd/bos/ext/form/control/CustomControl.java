// Stand-in, not the real class: a custom (front-end) control; the data sent to it is shown by the runner.
package kd.bos.ext.form.control;

public class CustomControl extends kd.bos.form.control.Control {

    public void setData(Object invokePojo) {
        if (getView() instanceof kd.bos.runner.RunnerView) {
            ((kd.bos.runner.RunnerView) getView()).showControlData(getKey(), com.alibaba.fastjson.JSON.toJSONString(invokePojo));
        }
    }
}
