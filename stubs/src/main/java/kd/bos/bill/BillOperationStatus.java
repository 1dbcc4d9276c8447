package kd.bos.bill;

/** Stand-in for the host platform: bill status */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
