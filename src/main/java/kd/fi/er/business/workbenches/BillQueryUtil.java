/*
 * Dispatches workbench bill list requests to the IBillListQuery implementation for each entity
 * name. The multi-entity getBillList starts one pooled task per recognised entity and passes each
 * task the caller's RequestContext. It then waits on each future in submission order and gathers
 * the lists into an insertion-ordered map keyed by the requested name. The single-entity
 * getBillList runs the page load directly on the calling thread.
 */
package kd.fi.er.business.workbenches;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;

public class BillQueryUtil {

	private static Log log = LogFactory.getLog(BillQueryUtil.class);


	/**
	 * 获取单据列表查询的类
	 * @param entityName
	 * @return
	 */
	private static IBillListQuery createBillListQuery(String entityName){
		// Unknown names leave this null, which both callers treat as a skip. "er_tripreqbill_loan"
		// is served by a class that queries er_tripreqbill, so the result key differs from the
		// queried entity.
		IBillListQuery billListQuery = null;
		switch (entityName){
			case "er_applyprojectbill":
				billListQuery = new ErApplyProjectBillQuery();
				break;
			case "er_contractbill":
				billListQuery = new ErContractBillQuery();
				break;
			case "er_dailyapplybill":
				billListQuery = new ErDailyApplyBillQuery();
				break;
			case "er_dailyloanbill":
				billListQuery = new ErDailyLoanBillQuery();
				break;
			case "er_tripreqbill":
				billListQuery = new ErTripreqBillQuery();
				break;
			case "er_tripreqbill_loan":
				billListQuery = new ErTripreqLoanBillQuery();
				break;
			case "er_applypaybill":
				billListQuery = new ErApplyPayBillQuery();
				break;
			case "er_dailyreimbursebill":
				billListQuery = new ErDailyreimburseBillQuery();
				break;
			case "er_dailyvehiclebill":
				billListQuery = new ErDailyvehicleBillQuery();
				break;
			case "er_prepaybill":
				billListQuery = new ErPrepayBillQuery();
				break;
			case "er_publicreimbursebill":
				billListQuery = new ErPublicreimburseBillQuery();
				break;
			case "er_reimctlapplybill":
				billListQuery = new ErReimctlApplyBillQuery();
				break;
			case "er_repaymentbill":
				billListQuery = new ErRepaymentBillQuery();
				break;
			case "er_tripreimbursebill":
				billListQuery = new ErTripreimburseBillQuery();
				break;
			case "er_tripreimburse_cardgrid":
				billListQuery = new ErTripreimburseCardgridQuery();
				break;
			case "er_tripreqbill_inter":
				billListQuery = new ErTripreqBillInterQuery();
				break;
			default: break;
		}
		return billListQuery;
	}

	/**
	 * 获取单据列表信息
	 * @param currentUserId 当前用户
	 * @param queryType 用于区分草稿和待办
	 * @param qFilter 过滤条件（特殊条件，非基础过滤条件）
	 * @param entityName	单据
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getBillList(
			Long currentUserId, MyBillQueryTypeEnum queryType, QFilter qFilter, List<String> entityName) {


		long start = System.currentTimeMillis();
		// 返回结果
		Map<String, List<DynamicObject>> respon = Maps.newLinkedHashMapWithExpectedSize(entityName.size());
		// 单据
		Iterator<String> it = entityName.iterator();
		// 保存查询结果
		List<Future<Tuple<String, List<DynamicObject>>>> futureLst = Lists
				.newArrayListWithExpectedSize(entityName.size());
		// Read once on the calling thread and handed to every submitted task, so each task runs
		// with the caller's context.
		RequestContext requestContext = RequestContext.get();

		while (it.hasNext()) {

			final String entity = it.next();


			IBillListQuery billListQuery = createBillListQuery(entity);

			// An unrecognised entity gets no task and therefore no key in the result.
			if (billListQuery == null) {
				continue;
			}

			futureLst.add(ThreadService.submit(new Callable<Tuple<String, List<DynamicObject>>>() {
				@Override
				public Tuple<String, List<DynamicObject>> call() {
					List<DynamicObject> list = null;
					// UNDOLIST uses the type "1" filters and DOINGLIST uses the draft filters; any
					// other query type stores a null list under the entity.
					if (MyBillQueryTypeEnum.UNDOLIST == queryType) {
						list = billListQuery.listBillId(currentUserId,qFilter);
					} else if (MyBillQueryTypeEnum.DOINGLIST == queryType) {
						list = billListQuery.listBillIdByDraft(currentUserId,qFilter);
					}
					return new Tuple<String, List<DynamicObject>>(entity, list);
				}
			}, TaskType.ER_WORK_TASK, requestContext));
		}

		// get() blocks on each future in turn, so the loop ends only when the slowest task
		// finishes. A task that throws is logged and its entity is left out of the map. A repeated
		// entity name overwrites the earlier list but keeps its first position.
		for (Future<Tuple<String, List<DynamicObject>>> future : futureLst) {
			try {
				Tuple<String, List<DynamicObject>> res = future.get();
				respon.put(res.item1, res.item2);
			} catch (InterruptedException | ExecutionException e) {
				log.error(e.getMessage(), e);
			}
		}

		log.info("查询单据列表耗时："+(System.currentTimeMillis()- start));
		return respon;
	}


	/**
	 * 加载单页单据的列表信息
	 * @param qFilter
	 * @param entityName
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getBillList(QFilter qFilter, String entityName) {

		// Returns one entry keyed by entityName, or an empty map when the name has no query class;
		// qFilter is passed unchanged as the only filter of the cached load.
		Map<String, List<DynamicObject>> respon = Maps.newHashMapWithExpectedSize(1);
		IBillListQuery billListQuery = createBillListQuery(entityName);
		if (billListQuery == null) {
			return new HashMap<>(0);
		}
		List<DynamicObject> list = billListQuery.listBillByPage(qFilter);
		respon.put(entityName, list);
		return respon;

	}


}
