/*
 * Static helpers for form plugins that inspect an event source or a list selection. isCopy and
 * isCopyOperate look at an EventObject whose source may be a BillView, and isMultiSelect checks a
 * list selection. isCopyOperate consumes a one-shot page-cache flag before it reads the show
 * parameters, so two calls in a row can give different answers.
 */
package kd.fi.er.formplugin.util;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.mvc.bill.BillView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: form操作工具类
 */

public class FormOperateUtil {

    /** 
     * 复制操作判断，当前始终返回false
     */
    public static boolean isCopy(final EventObject e) {
        boolean result = false;
        // 对比是否是BillView
        final Object souce = e.getSource();
        if (souce instanceof BillView) {}
        return result;
    }

    /** 
     * 判断operate是否是复制操作
     */
    @SdkDeprecated
    public static boolean isCopyOperate(final EventObject e) {
        boolean result = false;
        // 对比是否是BillView
        Object source = e.getSource();
        if (source instanceof BillView) {
            IPageCache pageCache = ((BillView) source).getService(IPageCache.class);
            // The isDrawOperate flag is removed once it is seen, so it blocks the copy answer for
            // one call only; the next call goes on to the iscopy parameter.
            if (null != pageCache && "true".equals(pageCache.get("isDrawOperate"))) {
                pageCache.remove("isDrawOperate");
                return false;
            }
            // 对比是否有传参iscopy
            Map<String, Object> customParams = ((BillView) source).getFormShowParameter().getCustomParams();
            if (customParams != null && customParams.get("iscopy") != null) {
                Object isCopy = customParams.get("iscopy");
                // parseBoolean ignores case, so a Boolean TRUE or the string "TRUE" counts as a
                // copy, while "1" or "yes" does not.
                if (isCopy != null && Boolean.parseBoolean(isCopy.toString())) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * 判断是否有多条选中记录
     * @param rows 已选中的行
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        if (rows.size() > 1) {
            for (int i = 0; i < rows.size() - 1; i++) {
                ListSelectedRow curr = rows.get(i);
                ListSelectedRow next = rows.get(i + 1);
                // Only neighbouring rows are compared, so rows that share one primary key count as
                // a single record: keys [5,5] give false and [5,7] give true, and a size of 0 or 1
                // gives false.
                if (!curr.getPrimaryKeyValue().equals(next.getPrimaryKeyValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
