/*
 * Presents one row of the delivery address list: it copies display fields from a UserDelivery into
 * observables and recolors the row whenever its IsSelected flag changes. A null UserDelivery makes
 * the placeholder row, which sets no fields, attaches no listener and keeps its default white
 * background.
 */
package com.brivanex.viewmodels;

import android.graphics.Color;

import com.brivanex.R;
import com.brivanex.vo.UserDelivery;

import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;

public class UserDeliveryItem {
	public BooleanObservable IsOtherItem = new BooleanObservable(false);
	public StringObservable RealName = new StringObservable();	
	public StringObservable DistrictName = new StringObservable(); 
	public StringObservable StreetAddress = new StringObservable();	
	public StringObservable PhoneNumber = new StringObservable();
	public StringObservable MobilePhoneNumber = new StringObservable();
	public BooleanObservable IsSelected = new BooleanObservable(false);
    public IntegerObservable Background = new IntegerObservable(Color.WHITE);
    /**
     * The drawable shown behind the row's radio indicator; SelectedListener swaps it with the
     * selection state.
     */
    public IntegerObservable RadioBackground = new IntegerObservable(R.drawable.radio_bg);   
    
    private UserDelivery userDelivery;
    private SelectedListener selectedListener;
    
    public UserDeliveryItem(UserDelivery userDelivery) {    	
    	if (userDelivery != null) {
    		this.userDelivery = userDelivery;
    		// The gender value is shown as a suffix on the name: 0 picks the first suffix and any
    		// other value picks the second.
    		RealName.set(userDelivery.getRealName() + (userDelivery.getGender() == 0 ? "先生" : "女士"));
    		// This assumes every saved delivery has a district.
    		DistrictName.set(userDelivery.getDistrict().getName());
    		StreetAddress.set(userDelivery.getStreetAddress());
    		if (userDelivery.getPhoneNumber() != null) {
    			PhoneNumber.set(userDelivery.getPhoneNumber());
    		}    				
    		if (userDelivery.getMobilePhoneNumber() != null) {
    			MobilePhoneNumber.set(userDelivery.getMobilePhoneNumber());
    		}    		
    		// The listener is attached only to real rows, so selecting the placeholder never
    		// changes its colors.
    		selectedListener = new SelectedListener();
    		IsSelected.subscribe(selectedListener);
    	}    	
    }
    
	public UserDelivery getUserDelivery() {
		return userDelivery;
	}

	public void setUserDelivery(UserDelivery userDelivery) {
		this.userDelivery = userDelivery;
	}

	private class SelectedListener implements Observer {
		@Override
		public void onPropertyChanged(IObservable<?> source,
				Collection<Object> changes) {
			// The current value of IsSelected is read instead of the change list, so the row's
			// colors always match the latest state.
			if (IsSelected.get()) {
		    	Background.set(0xFFFFF4C7);
		    	RadioBackground.set(R.drawable.radio_bg_selected);		   
		    }
		    else {
		    	Background.set(Color.WHITE);
		    	RadioBackground.set(R.drawable.radio_bg);
		    }
		}		
	}
}
