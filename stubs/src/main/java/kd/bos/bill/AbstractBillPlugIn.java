package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the host platform: the base of bill form plug-ins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
