/*
 * The invoice cloud's raw answer to an invoice check: code ("0000" on pass), description and the
 * checked invoice's data.
 */
package kd.fi.er.business.invoicecloud.request.bean;

public class ValidateInvoiceRespParam {

    /**
     * Held as text; this holder does not compare it with the passing code.
     */
    private String errcode;
    private String description;
    private Data data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Of the checked invoice's data, only the serial number has a field here.
     */
    public static class Data {

        private String serialNo;

        public String getSerialNo() {
            return serialNo;
        }

        /**
         * A plain setter with no check, so null is kept as given.
         */
        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
    }
}
