/*
 * Defines a fixed set of six service-item constants, each pairing a localized display name with a
 * code value; getItem maps a code back to its constant. Each name comes from ResManager through a
 * private helper that supplies a resource key and default text.
 */
package kd.fi.er.business.servicehelper.invoice;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public class Serviceitem {

	/**
	 * Each name is fetched once, during class initialization, so getName keeps returning the text
	 * resolved at that moment rather than reloading it on each call.
	 */
	public static final Serviceitem INSURANCE = new Serviceitem(getNameSafeFee(), "INSURANCE");
	public static final Serviceitem SERVICE = new Serviceitem(getNameServiceFee(), "SERVICE");
	public static final Serviceitem TICKET = new Serviceitem(getNameTicketPrice(), "TICKET");
	public static final Serviceitem ITINERARY = new Serviceitem(getNamePlane(), "ITINERARY");
	public static final Serviceitem TICKREFUND = new Serviceitem(getNamePlaneRefund(), "TICKREFUND");
	public static final Serviceitem CHANGEFEE = new Serviceitem(getNameChangeFee(), "CHANGEFEE");

	private String name;
	private String value;

	/**
	 * The private constructor keeps these six constants as the only instances, so callers can
	 * compare them by identity.
	 */
	private Serviceitem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@SdkDeprecated
	public static final Serviceitem getItem(String key) {
		if (INSURANCE.value.equals(key)) {
			return INSURANCE;
		} else if (SERVICE.value.equals(key)) {
			return SERVICE;
		} else if (TICKET.value.equals(key)) {
			return TICKET;
		} else if (ITINERARY.value.equals(key)) {
			return ITINERARY;
		} else if (TICKREFUND.value.equals(key)) {
			return TICKREFUND;
		} else if (CHANGEFEE.value.equals(key)) {
			return CHANGEFEE;
		}
		return null;
	}

	private static String getNameSafeFee() {
		// The first argument is the default text and the second the resource key in the
		// "fi-er-business" project; the empty array means no format arguments.
		return ResManager.loadKDString("保险费", "Serviceitem_0", "fi-er-business", new Object[0]);
	}

	private static String getNameServiceFee() {
		return ResManager.loadKDString("服务费", "Serviceitem_1", "fi-er-business", new Object[0]);
	}

	private static String getNameTicketPrice() {
		return ResManager.loadKDString("票价", "Serviceitem_2", "fi-er-business", new Object[0]);
	}

	private static String getNamePlane() {
		return ResManager.loadKDString("机票行程单", "Serviceitem_3", "fi-er-business", new Object[0]);
	}

	private static String getNamePlaneRefund() {
		return ResManager.loadKDString("行程单-退票费", "Serviceitem_4", "fi-er-business", new Object[0]);
	}

	private static String getNameChangeFee() {
		return ResManager.loadKDString("改签费", "Serviceitem_5", "fi-er-business", new Object[0]);
	}
}
