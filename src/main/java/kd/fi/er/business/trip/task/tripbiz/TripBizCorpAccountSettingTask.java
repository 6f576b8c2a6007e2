/*
 * Scheduled task that creates corp sub-accounts for the TRIPBIZ supplier. It runs only when
 * TripBiz is enabled, and it takes the first er_corpaccountsetting record whose server is TripBiz.
 * Every entry row is passed to CorpAccountSettingUtils.generateCorpAccount and the record is
 * saved. Before generating, it writes the TripBiz server value into ActionLocalCache under a key
 * named after a form-plugin method. Exceptions are logged and swallowed.
 */
package kd.fi.er.business.trip.task.tripbiz;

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
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.CorpAccountSettingUtils;

/**
 * 商旅集成,TripBiz供应商
 * 生成TripBiz子账户任务
 */
public class TripBizCorpAccountSettingTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TripBizCorpAccountSettingTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Unlike the XIECHENG task, the enable check and the query filter both use getValue().
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.TRIPBIZ.getValue());
        if(!isEnble){
            logger.info("商旅集成,TripBiz服务商未启用,调度任务未执行");
            return ;
        }
        logger.info("商旅集成,携程子账户,开始执行:费用-商旅集成-TripBiz生成子账户");
        try {
            // 查询TripBiz-租户设置
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_corpaccountsetting", "id",
                    new QFilter[]{new QFilter("server", "=", Supplier.TRIPBIZ.getValue())});
            // Each missing piece (no record, a failed load, no entry rows) ends the run silently.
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
            // This entry must be written before generateCorpAccount runs, so that any lookup of
            // the key during that call finds TripBiz as the server.
            ActionLocalCache.get().put("kd.fi.er.formplugin.trip.base.CorpAccountSettingEdit.afterDoOperation.server",
                    Supplier.TRIPBIZ.getValue());
            CorpAccountSettingUtils.generateCorpAccount(subAccountList, selectRows, entryentity, Boolean.TRUE);

            // Saving the parent object persists whatever generateCorpAccount changed in its entry
            // rows.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            logger.info("商旅集成,携程账户,费用-商旅集成-TripBiz生成子账户任务执行成功");
        } catch (Exception e) {
            // Failures are only logged, so the scheduler sees a normal finish.
            logger.error("商旅集成,TripBiz账户,费用-商旅集成-TripBiz生成子账户任务执行失败:", e);
        }
    }
}
