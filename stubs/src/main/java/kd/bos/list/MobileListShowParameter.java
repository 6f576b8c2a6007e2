// Stand-in for the platform: parameters to show a bill list on mobile.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
