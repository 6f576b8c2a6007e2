// Stand-in for the platform: a tax amount line of the tax app.
package kd.bos.ext.taxc.vo;

public class TaxAmountLineVo {
}
