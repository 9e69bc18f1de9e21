/*
 * Stand-in for the host platform's FormMetadataCache (kd.bos), not its code: reads the
 * "bos_formmeta" row whose "number" is the form's, and its "bizappnumber".
 */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {
    /** The form's config, or null when there is no such form. */
    public static FormConfig getFormConfig(String formNumber) {
        DynamicObject[] forms = MemoryStore.select("bos_formmeta", new QFilter[]{new QFilter("number", "=", formNumber)}, null);
        return forms.length == 0 ? null : new FormConfig(forms[0].getString("bizappnumber"));
    }
}
