/*
 * Spread of the travel expense over the kinds of orders: the amount of the period's plane, hotel,
 * train and vehicle orders of the queried organisations, each from the summary rows of its kind.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * Builds one name/value item per kind of order. Each kind queries its own summary entity for the
 * period and reuses TripSummaryAmountDataProcessHandle for the figure.
 */
public class TripExpenseSpreadDataProcessHandle implements Handle {

    /**
     * The order here fixes both the entity queried ("er_" + kind + "_summary", so plane reads
     * er_plane_summary) and the order of the items in "data".
     */
    private static final String[] KINDS = {"plane", "hotel", "train", "vehicle"};

    private final Map<String, Object> param;

    public TripExpenseSpreadDataProcessHandle(Map<String, Object> param) {
        this.param = param;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // Each row's orgId string is parsed with Long.valueOf before the lookup, so a row whose
        // orgId is not a number throws NumberFormatException.
        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
        JSONArray data = new JSONArray();
        for (String kind : KINDS) {
            List<SummaryModel> rows = TripBoardsUtil.querySummary("er_" + kind + "_summary", (LocalDate) param.get("startDate"),
                    (LocalDate) param.get("endDate")).stream()
                    .filter(row -> orgIds.contains(Long.valueOf(row.getOrgId()))).collect(Collectors.toList());
            // The same rows are passed as filter and full data. The amount handle shares this
            // param, so it reads the same startDate and endDate. Only its "total" is kept.
            JSONObject amount = (JSONObject) new TripSummaryAmountDataProcessHandle(param).handleRequest(rows, rows, pageCache);
            JSONObject item = new JSONObject();
            item.put("name", kind);
            // The value is the BigDecimal total, which is zero for a kind with no rows of the
            // queried organisations or no readable order tags.
            item.put("value", amount.get("total"));
            data.add(item);
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    @Override
    public Handle getNext() {
        return null;
    }
}
