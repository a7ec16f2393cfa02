package com.brivanex.viewmodels;

/**
 * One choice of the delivery time spinner on the order form: the label shown ("尽快" or a clock
 * time "HH:mm") and the minutes from now sent to the server as demandDeliveryTime.
 */
public class DeliveryTimeItem {
	private int time;
	private String label;

	public DeliveryTimeItem(int minutesFromNow, String label) {
		this.time = minutesFromNow;
		this.label = label;
	}

	/** Minutes from now. */
	public int getTime() {
		return time;
	}

	@Override
	public String toString() {
		// The spinner shows this label.
		return label;
	}
}
