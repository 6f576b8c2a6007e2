package kd.fi.er.business.tripstd.v2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 计算机票-火车超控制标准金额：计算公式
 *
 */
public interface ITripControlAmtFormula {
	
	/*
	 * 需要监听的字段，给出计算公式用到的字段，只有这些字段变化时，才会触发执行计算公式
	 */
	public Set<String> getListenerFields();

	/**
	  * 控制标准金额计算规则
	  * @param entry 机票火车信息
	  * @param tripStands 匹配到的差旅标准（可能有多条，有重复值）
	  * @return BigDecimal 控制标准
	  */
	public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStands);
	
}
