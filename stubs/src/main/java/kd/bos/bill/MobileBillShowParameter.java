// Stand-in for the platform: parameters to show a bill on mobile.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
