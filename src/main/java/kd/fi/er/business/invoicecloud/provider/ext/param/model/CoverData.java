/*
 * Holds one cover document as base64 text with its number and type, plus a fastjson filter that
 * writes such covers as a short summary instead of the full payload.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import com.alibaba.fastjson.serializer.BeanContext;
import com.alibaba.fastjson.serializer.ContextValueFilter;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CoverData {
    private String base64;
    private String coveNo;
    /**
     * Defaults to "pdf" until a setter changes it.
     */
    private String coveType = "pdf";

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getCoveNo() {
        return coveNo;
    }

    public void setCoveNo(String coveNo) {
        this.coveNo = coveNo;
    }

    public String getCoveType() {
        return coveType;
    }

    public void setCoveType(String coveType) {
        this.coveType = coveType;
    }

    @Override
    public String toString() {
        // Prints only the length of base64, never its content; a 1024-character string shows as
        // base64=1024 and a null one as base64=0.
        return (new ToStringBuilder(this)).append("base64", String.format("%d",(base64 == null ? 0 : base64.length()))).append("coveNo", this.coveNo).append("coveType", this.coveType).toString();

    }

    public static ContextValueFilter valueFilter = (BeanContext context, Object object, String name, Object value) -> {
        // Matches by property name or by value type; a matching null becomes an empty string, and
        // any other match is replaced by its toString summary.
        if(name.equals("coverData")|| value instanceof CoverData) {
            return value != null ? value.toString() : "";
        }
        return value;
    };
}
