package kd.bos.bill;

/** Stand-in for the host platform: form status */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
