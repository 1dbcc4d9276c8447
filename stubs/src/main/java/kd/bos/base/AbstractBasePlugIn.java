package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Stand-in for the host platform: the base of base-data form plug-ins. */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
