// Stand-in, not the real class: collects the validators an operation plug-in adds.
package kd.bos.entity.plugin;


public class AddValidatorsEventArgs {
    private final java.util.List<Object> validators = new java.util.ArrayList<>();

    public java.util.List<Object> getValidators() {
        return validators;
    }

    public void addValidator(Object numberCheckValidator) {
        validators.add(numberCheckValidator);
    }

}
