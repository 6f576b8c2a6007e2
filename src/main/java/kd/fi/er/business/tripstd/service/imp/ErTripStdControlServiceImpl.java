/*
 * Allowance days from the calendar days of a trip: the nights between the first and the last day,
 * plus one day or half a day when the company's subsidy-days parameter says so (never below 0).
 */
package kd.fi.er.business.tripstd.service.imp;

import java.math.BigDecimal;

import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

public class ErTripStdControlServiceImpl implements IErTripStdControlService {

    @Override
    public BigDecimal calDaycount(int dayCount, Long companyId) {
        BigDecimal nights = BigDecimal.valueOf(Math.max(dayCount - 1, 0));
        int param = ErCommonUtils.getSubsidiesDays(companyId);
        if (param == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            return nights.add(BigDecimal.ONE);
        }
        if (param == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            return nights.add(new BigDecimal("0.5"));
        }
        return nights;
    }
}
