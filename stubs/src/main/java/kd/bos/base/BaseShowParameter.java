package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Stand-in for the host platform: the parameters a base-data form is opened with. */
public class BaseShowParameter extends BillShowParameter {
}
