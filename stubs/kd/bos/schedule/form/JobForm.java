// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.form;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
    }
}
