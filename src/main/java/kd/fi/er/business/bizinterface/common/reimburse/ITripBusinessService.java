/*
 * Clears the form's trip type when the selected trip type is not available to the selected
 * company. It does this by querying trip type base data with the company's base-data filter plus
 * the trip type id.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public interface ITripBusinessService {
    /**
     * 出差业务类型和公司设置相关性检查
     */
    default void checkTripTypeByCompany(IFormView view) {
        IDataModel model = view.getModel();
        IDataEntityProperty tripTypeProp = model.getProperty("triptype");
        Object company = model.getValue("company");
        // Returns early on forms without a triptype property or with no company selected, since
        // there is nothing to check.
        if (company == null || tripTypeProp == null) {
            return;
        }
        Long companyId  = ErCommonUtils.getPk(company);
        DynamicObject tripType = (DynamicObject)model.getValue("triptype");
        if (tripType != null){
            Long tripTypeId = ErCommonUtils.getPk(tripType);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", companyId);
            QFilter tripyTypeIdFilter = new QFilter("id", "=", tripTypeId);
            DynamicObject tripTypeDym = QueryServiceHelper.queryOne("er_triptype", "id", new QFilter[]{baseDataFilter, tripyTypeIdFilter});
            // A null result means the id lies outside the company's visible base data, for example
            // a type from another company's range.
            if (tripTypeDym == null) {
                model.setValue("triptype", null);
            }
        }
    }
}
