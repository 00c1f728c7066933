// Stand-in for the host API: whether a bill opens for viewing, editing or adding.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
