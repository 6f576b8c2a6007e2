/*
 * Helpers of the public reimbursement bill.
 */
package kd.fi.er.business.pub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PublicBillUtil {

    private PublicBillUtil() {
    }

    /**
     * The enabled supplier of that name which the bill's cost company (or company) may use; null
     * when there is none.
     */
    public static DynamicObject getSupplier(IDataModel model, String supplierName) {
        if (StringUtils.isBlank(supplierName)) {
            return null;
        }
        QFilter filter = new QFilter("name", "=", supplierName.trim()).and(new QFilter("enable", "=", "1"));
        DynamicObject org = null;
        if (model.getProperty("costcompany") != null) {
            org = (DynamicObject) model.getValue("costcompany");
        }
        if (org == null && model.getProperty("company") != null) {
            org = (DynamicObject) model.getValue("company");
        }
        if (org != null) {
            filter.and(BaseDataServiceHelper.getBaseDataIdInFilter("bd_supplier", org.getLong("id")));
        }
        return BusinessDataServiceHelper.loadSingle("bd_supplier", "id,name,number", filter.toArray());
    }
}
