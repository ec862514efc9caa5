/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The plug-in base of bill forms. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
