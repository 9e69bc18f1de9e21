/*
 * Stand-in for the host platform's FormConfig (kd.bos), not its code: a form's app.
 */
package kd.bos.form;

public class FormConfig {
    private final String bizAppNumber;

    FormConfig(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
