/*
 * User look-ups of the expense app that the platform's user service does not offer.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /**
     * The users (bos_user) whose name is one of the names and that pass the filter (null for
     * none); several users may share a name.
     */
    public static List<DynamicObject> getUserByNames(List<String> names, QFilter filter) {
        if (names == null || names.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter nameFilter = new QFilter("name", "in", names);
        QFilter[] filters = filter == null ? new QFilter[] {nameFilter} : new QFilter[] {nameFilter, filter};
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bos_user", "id,name,number,phone,idcard,entryentity", filters)));
    }
}
