/*
 * Holds shared helpers for bill progress cards. One renders a bill status as a coloured HTML span.
 * The other picks the mobile form id used to open a bill from the card.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.ErBillStatusEnum;

public class CosmicGetBillProcess {
	/**
	 * 根据不同的单据状态枚举获取对应的带颜色的 HTML 字体
	 *
	 * @param billstatus 数据库获取的单据状态
	 *
	 * @return String 带颜色的 HTML 字体
	 */
	protected String getBillStatusString(ErBillStatusEnum billstatus) {
		switch (billstatus) {
			case A:
			case I:
				return String.format("<span style=\"color: black\">%s</span>", billstatus.getValue());
			case B:
			case E:
			case G:
				return String.format("<span style=\"color: green\">%s</span>", billstatus.getValue());
			case C:
			case F:
				return String.format("<span style=\"color: blue\">%s</span>", billstatus.getValue());
			case D:
				return String.format("<span style=\"color: red\">%s</span>", billstatus.getValue());
			case H:
				return String.format("<span style=\"color: gray\">%s</span>", billstatus.getValue());
		}
		return "";
	}

	/**
	 * 获取单据的动态表单 ID
	 *
	 * @param entity       实体名称
	 * @param bill        bill 对象
	 * @return String      动态表单名称
	 */
	protected String getMobBillFormName(String entity, DynamicObject bill) {
		// The default is the entity plus "_mob". Only trip reimbursement bills whose type defines
		// billkind can switch, and billkind 1 selects the grid form, e.g. "er_tripreim_grid_mb".
		String formidmob = entity + "_mob";
		if ("er_tripreimbursebill".equals(entity)) {
			// 检查报销单是否包含 billkind 属性
			if (bill.getDataEntityType().getProperties().get("billkind") != null) {
				int billkind = bill.getInt("billkind");
				formidmob = "er_tripreimbursebill_mob";
				if (billkind == 1) {
					formidmob = "er_tripreim_grid_mb";
				}
			}
		}
		return formidmob;
	}
}
