/*
 * Collects order submission fields and flattens them through toMap into a form-style multi-value
 * map of strings.
 */
package com.brivanex.vo;

import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OrderSubmitData implements ToMap{
	private String demand;
	private List<String> otherDemands;
	private int demandDeliveryTime;
	private int userDeliveryId;
	private int orderOrigin;
	
	
	public int getUserDeliveryId() {
		return userDeliveryId;
	}

	public void setUserDeliveryId(int userDeliveryId) {
		this.userDeliveryId = userDeliveryId;
	}

	public int getDemandDeliveryTime() {
		return demandDeliveryTime;
	}

	public void setDemandDeliveryTime(int demandDeliveryTime) {
		this.demandDeliveryTime = demandDeliveryTime;
	}

	public List<String> getOtherDemands() {
		return otherDemands;
	}

	public void setOtherDemands(List<String> otherDemands) {
		this.otherDemands = otherDemands;
	}

	public String getDemand() {
		return demand;
	}

	public void setDemand(String demand) {
		this.demand = demand;
	}

	
	
	public int getOrderOrigin() {
		return orderOrigin;
	}

	public void setOrderOrigin(int orderOrigin) {
		this.orderOrigin = orderOrigin;
	}

	@Override
	public MultiValueMap<String, Object> toMap() {
		// LinkedMultiValueMap keeps insertion order; set replaces a key's values while add appends
		// to them.
		final MultiValueMap<String,Object> returnValue =  new LinkedMultiValueMap<String,Object>();
		
		// Int fields always go out as strings, so unset ones send "0".
		returnValue.set("userDeliveryId",String.valueOf(this.userDeliveryId));
		returnValue.set("demandDeliveryTime",String.valueOf(this.demandDeliveryTime));
		
		// Each extra demand is added under the same key, so ["a","b"] yields otherDemands=[a, b];
		// a null or empty list leaves the key out.
		if(this.otherDemands!= null && this.otherDemands.size()>0){
			for(String d : otherDemands){
				returnValue.add("otherDemands", d);
			}
		}
		returnValue.set("orderOrigin",String.valueOf(this.orderOrigin));
		// Demand is left out when null but sent when it is an empty string.
		if(this.demand!=null){
			returnValue.set("demand",this.demand);
		}
		

		return returnValue;
	}
}
