/*
 * Scheduled task that creates corp sub-accounts for the XIECHENG supplier. It runs only when that
 * supplier is enabled. It then loads the first er_corpaccountsetting record whose server is
 * XIECHENG, selects every entry row, hands them to CorpAccountSettingUtils.generateCorpAccount,
 * and saves the record. Any exception is logged and swallowed, so the scheduler always sees a
 * normal finish.
 */
package kd.fi.er.business.trip.task.ctrip;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.CorpAccountSettingUtils;

/**
 * 商旅集成,携程供应商
 * 生成携程子账户任务
 */
public class CTripCorpAccountSettingTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(CTripCorpAccountSettingTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The enable check uses the enum name, while the settings query below filters on the
        // enum's value.
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if(!isEnble){
            logger.info("商旅集成,携程服务商未启用,调度任务未执行");
            return ;
        }
        logger.info("商旅集成,携程子账户,开始执行:费用-商旅集成-携程生成子账户");
        try {
            // 查询携程-租户设置
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_corpaccountsetting", "id",
                    new QFilter[]{new QFilter("server", "=", Supplier.XIECHENG.getValue())});
            // When no settings record exists, the task ends silently with nothing logged.
            if(null == dynamicObjects || dynamicObjects.isEmpty()){
                return ;
            }

            // 加载租户设置对象
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle(dynamicObjects.get(0).get("id"),
                            "er_corpaccountsetting");
            if(null == dynamicObject){
                return ;
            }

            // 获取分录
            DynamicObjectCollection entryentity = dynamicObject
                    .getDynamicObjectCollection("entryentity");
            if(null == entryentity || entryentity.isEmpty()){
                return ;
            }

            // 生成公司账户
            List<Integer> selectRows = Lists.newArrayListWithExpectedSize(entryentity.size());
            List<DynamicObject> subAccountList = Lists.newArrayListWithExpectedSize(entryentity.size());
            for (int i = 0;i< entryentity.size();i++){
                selectRows.add(i);
                subAccountList.add(entryentity.get(i));
            }
            CorpAccountSettingUtils.generateCorpAccount(subAccountList, selectRows, entryentity, Boolean.TRUE);

            // generateCorpAccount was given this object's own entry collection, so saving the
            // object writes back whatever changes it made to those rows.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            logger.info("商旅集成,携程账户,费用-商旅集成-携程生成子账户任务执行成功");
        } catch (Exception e) {
            // Failures are only logged; nothing is rethrown.
            logger.error("商旅集成,携程账户,费用-商旅集成-携程生成子账户任务执行失败:", e);
        }
    }
}
