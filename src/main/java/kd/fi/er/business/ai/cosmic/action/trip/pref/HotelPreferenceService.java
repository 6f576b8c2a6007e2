/*
 * Ranks hotel names by recency-weighted frequency: each order adds 0.96 raised to the number of
 * whole months since its date, so a stay this month adds 1, one a year ago about 0.61, and one two
 * years ago about 0.38.
 */
package kd.fi.er.business.ai.cosmic.action.trip.pref;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HotelPreferenceService {
	static class HotelOrder {

		String hotelBrand;
		LocalDate checkinDate;

		public HotelOrder(String hotelBrand, LocalDate checkinDate) {
			this.hotelBrand = hotelBrand;
			this.checkinDate = checkinDate;
		}
	}

	// 按月衰减累计各品牌得分，按得分从高到低返回
	public List<String> getPreferredBrands(List<HotelOrder> orders) {
		LocalDate today = LocalDate.now();
		double decayBase = 0.96;
		Map<String, Double> brandScore = new HashMap<>();

		for (HotelOrder o : orders) {
			long monthsAgo = ChronoUnit.MONTHS.between(o.checkinDate, today);
			double weight = Math.pow(decayBase, monthsAgo);
			brandScore.merge(o.hotelBrand, weight, Double::sum);
		}

		// Highest total comes first; equal scores keep no set order.
		return brandScore.entrySet().stream()
				.sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}
}
