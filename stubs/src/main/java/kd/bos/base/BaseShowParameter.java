/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base-data form. */
public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
