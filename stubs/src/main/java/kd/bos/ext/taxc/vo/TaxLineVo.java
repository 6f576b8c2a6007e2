// Stand-in for the platform: a tax line of the tax app.
package kd.bos.ext.taxc.vo;

public class TaxLineVo {
}
