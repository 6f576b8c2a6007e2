/*
 * Computes the skip value for flight, hotel, car and train travel controls. Each compute method
 * lists the controls that the settings object ctrl turns on and passes them to
 * computeDisabledValue, which sums the bit of every control in that enum that is not in the list.
 * Flight, hotel and car always enable a fixed base set and add the date or city controls unless
 * the matching setting is "0". Train uses its own rules.
 */
package kd.fi.er.business.trip.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.constants.CTripCarControl;
import kd.fi.er.business.trip.constants.CTripFlightControl;
import kd.fi.er.business.trip.constants.CTripHotelControl;
import kd.fi.er.business.trip.constants.CTripTrainControl;

public class CTripTripSettingCalcUtil {
    public static int computeFlightSkip(DynamicObject ctrl) {
        List<CTripFlightControl> enabledControl = new ArrayList<>(16);
        enabledControl.add(CTripFlightControl.PassengerList);
        enabledControl.add(CTripFlightControl.SeatClass);
        enabledControl.add(CTripFlightControl.Discount);
        // Any value other than "0", including null, enables the date controls.
        if (!"0".equals(ctrl.getString("domairdatectrl"))) {
            enabledControl.add(CTripFlightControl.DepartDateBegin);
            enabledControl.add(CTripFlightControl.DepartDateEnd);
            enabledControl.add(CTripFlightControl.ReturnDateBegin);
            enabledControl.add(CTripFlightControl.ReturnDateEnd);
        }
        if (!"0".equals(ctrl.getString("domaircityctrl"))) {
            enabledControl.add(CTripFlightControl.DepartCityCodes);
            enabledControl.add(CTripFlightControl.ArrivalCityCodes);
        }
        return computeDisabledValue(Arrays.asList(CTripFlightControl.values()), enabledControl, fc -> fc.bit);
    }

    public static int computeHotelSkip(DynamicObject ctrl) {
        List<CTripHotelControl> enabledControl = new ArrayList<>(16);
        enabledControl.add(CTripHotelControl.PassengerList);
        enabledControl.add(CTripHotelControl.RoomCount);
        enabledControl.add(CTripHotelControl.MaxStarRating);
        enabledControl.add(CTripHotelControl.MinStarRating);
        if (!"0".equals(ctrl.getString("hoteldatectrl"))) {
            enabledControl.add(CTripHotelControl.CheckInDateBegin);
            enabledControl.add(CTripHotelControl.CheckInDateEnd);
            enabledControl.add(CTripHotelControl.CheckOutDateBegin);
            enabledControl.add(CTripHotelControl.CheckOutDateEnd);
        }
        if (!"0".equals(ctrl.getString("hotelcityctrl"))) {
            enabledControl.add(CTripHotelControl.CheckInCityCodes);
        }
        return computeDisabledValue(Arrays.asList(CTripHotelControl.values()), enabledControl, fc -> fc.bit);
    }

    public static int computeCarSkip(DynamicObject ctrl) {
        List<CTripCarControl> enabledControl = new ArrayList<>(16);
        enabledControl.add(CTripCarControl.PassengerList);
        if (!"0".equals(ctrl.getString("carcityctrl"))) {
            enabledControl.add(CTripCarControl.Cities);
        }
        if (!"0".equals(ctrl.getString("cardatectrl"))) {
            enabledControl.add(CTripCarControl.BeginUseDate);
            enabledControl.add(CTripCarControl.EndUseDate);
        }
        return computeDisabledValue(Arrays.asList(CTripCarControl.values()), enabledControl, fc -> fc.bit);
    }

    public static int computeTrainSkip(DynamicObject ctrl) {
        String dateCtrl = ctrl.getString("traindatectrl");
        String cityCtrl = ctrl.getString("traincityctrl");
        String peopleCtrl = ctrl.getString("traintrippeoplectrl");
        // When all three train settings are null or empty, the method returns the fixed sum of the
        // Price, Currency and SeatType bits without looking at any other control.
        boolean isEmpty = StringUtils.isEmpty(dateCtrl) && StringUtils.isEmpty(cityCtrl) && StringUtils.isEmpty(peopleCtrl);
        if (isEmpty) {
            return CTripTrainControl.Price.bit + CTripTrainControl.Currency.bit + CTripTrainControl.SeatType.bit;
        }
        List<CTripTrainControl> enabledControl = new ArrayList<>(16);
        enabledControl.add(CTripTrainControl.TripType);
        // Unlike the other methods, train date and city controls are enabled only by exactly "1",
        // and PassengerList by any value other than "2".
        if ("1".equals(dateCtrl)) {
            enabledControl.add(CTripTrainControl.DepartDateBegin);
            enabledControl.add(CTripTrainControl.DepartDateEnd);
            enabledControl.add(CTripTrainControl.ReturnDateBegin);
            enabledControl.add(CTripTrainControl.ReturnDateEnd);
        }
        if ("1".equals(cityCtrl)) {
            enabledControl.add(CTripTrainControl.FromCities);
            enabledControl.add(CTripTrainControl.ToCities);
        }
        if (!"2".equals(peopleCtrl)) {
            enabledControl.add(CTripTrainControl.PassengerList);
        }
        return computeDisabledValue(Arrays.asList(CTripTrainControl.values()), enabledControl, fc -> fc.bit);
    }

    /**
     * Collects the enabled controls' bits into a set, then adds up the bit of every control whose
     * bit is not in that set. For example, with controls of bits 1, 2 and 4 and only the first
     * enabled, the result is 2 + 4 = 6. If every control is enabled, the result is 0. Comparison
     * is by bit value rather than by control, so two controls that share a bit are both excluded
     * when either is enabled.
     */
    public static <T> int computeDisabledValue(Collection<T> allControls, Collection<T> enabledControls, Function<T, Integer> bitExtractor) {
        Set<Integer> enabledBits = new HashSet<>(16);
        for (T ctrl : enabledControls) {
            enabledBits.add(bitExtractor.apply(ctrl));
        }
        int sum = 0;
        for (T ctrl : allControls) {
            int bit = bitExtractor.apply(ctrl);
            if (!enabledBits.contains(bit)) {
                sum += bitExtractor.apply(ctrl);
            }
        }
        return sum;
    }
}
