/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill or base-data form. */
public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
