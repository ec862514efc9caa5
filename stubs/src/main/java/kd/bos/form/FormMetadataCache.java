/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form;

import kd.bos.metadata.form.FormMetadata;

/** Answers form configurations from the form files. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormMetadata meta = FormMetadata.get(formId);
        return new FormConfig(meta == null ? formId : meta.getEntityNumber());
    }
}
