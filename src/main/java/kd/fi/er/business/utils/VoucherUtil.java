/*
 * Opens the general-ledger vouchers generated from a set of source bills. DapVoucherUtil supplies
 * the voucher ids. With none, the user gets a tip. With exactly one, the gl_voucher bill form
 * opens in a new main tab, in edit or view mode depending on a permission check against the
 * voucher's organization. With several, a gl_voucher list opens, limited to exactly those ids.
 * Every path returns null, so callers never receive an OperationResult.
 */
package kd.fi.er.business.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class VoucherUtil {
    public static OperationResult findVoucher(Collection<Object> billIds, String billType, IFormView view){
        Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, billType);
        // A null set and an empty set are handled alike: the tip is shown and no form opens.
        if(voucherids == null || voucherids.size() == 0){
            view.showTipNotification(ResManager.loadKDString("单据没有关联的凭证。", "VoucherUtil_0",
                    "bos-ext-fi"));
            return null;
        }
        //如果只有一张凭证
        if(voucherids.size() == 1){
            // The single voucher id becomes the primary key of the form to open.
            long billId = voucherids.iterator().next();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billId);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //权限控制
            //查询核算组织
            long orgId = 0L;
            DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher",
                    "org", new QFilter[]{new QFilter("id", "=", billId)}, null);
            try {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            } finally {
                if (ds != null) {
                    // Closing in finally releases the DataSet even when reading a row throws.
                    ds.close();
                }
            }
            // The request context holds the user id as a string, so it is parsed to long for the
            // permission call; a non-numeric id would throw here.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            int checkResult = PermissionServiceHelper.checkPermission(userId,
                    "DIM_ORG", orgId, "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
            // A result of 1 opens the voucher editable; any other result opens it read-only.
            if (checkResult == 1) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.setHasRight(true);
            view.showForm(showParameter);
        }else{
            //凭证有多张，显示列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Both filter bars are turned off, so the linked ids below are the list's only
            // selection.
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            //过滤条件
            Iterator iterator = voucherids.iterator();
            while(iterator.hasNext()){
                Long pkid = (Long) iterator.next();
                // Each voucher id is added as a link-query key, so the list shows only these
                // vouchers.
                showParameter.addLinkQueryPkId(pkid);
            }
            //权限控制
            showParameter.getCustomParams().put("org","");
            showParameter.getCustomParams().put("booktype","");
            view.showForm(showParameter);
        }
        return null;
    }
}
