/*
 * Bindable product row whose add and subtract commands change the quantity through the
 * application's LocalShoppingCartService. Quantity is updated only when SetProduct returns true.
 * Observers subscribed in the constructor derive Background and QuantityColor from Quantity and
 * IsInServiceTime, and ExtraChargesVisibility from ExtraChargesContent. Because of this, callers
 * only set the source observables and the display values follow.
 */
package com.brivanex.viewmodels;

import android.view.View;
import android.widget.Toast;

import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.remote.LocalShoppingCartService;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.FloatObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;

public class ProductItem {
	
	public ProductItem(){
		// Field initializers, including the null ones below, run before this body, so the
		// listeners assigned here are kept. One listener instance serves both Quantity and
		// IsInServiceTime.
		Quantity.subscribe(qunatityChangedListener = new QunatityChangedListener());
		IsInServiceTime.subscribe(qunatityChangedListener);
		ExtraChargesContent.subscribe(extraChargesContentChangedListener = new ExtraChargesContentChangedListener());
	}
	
	private QunatityChangedListener qunatityChangedListener = null;
	private ExtraChargesContentChangedListener extraChargesContentChangedListener = null;
	
	/**
	 * Indexes used by the quantity listener: 0 when quantity is zero, 1 when positive, 2 when
	 * outside service time.
	 */
	private static final int[] bgArray = {R.drawable.product_item_bg,R.drawable.product_item_selected_bg,R.drawable.product_item_disabled_bg};
	
	public int Id;
	public StringObservable Name = new StringObservable();
	public int ShopId;
	public IntegerObservable Quantity = new IntegerObservable(0);
	public FloatObservable ProductPrice = new FloatObservable();
	public StringObservable ExtraChargesContent = new StringObservable();
	public float TotalPrice;
	public BooleanObservable ExtraChargesVisibility = new BooleanObservable(false);
	public BooleanObservable IsInServiceTime = new BooleanObservable(true);
	public IntegerObservable Background = new IntegerObservable(bgArray[0]);
	
	/**
	 * Starts at the same color value the listener uses for zero quantity or outside service time.
	 */
	public IntegerObservable QuantityColor = new IntegerObservable(-6710887);
	
	public Command AddCommand = new Command(){
		public void Invoke(View view, Object... args)
		{
			int number=0;
			// Inside service time the quantity goes up by one, e.g. 2 becomes 3. Outside it, 0 is
			// sent to the cart and a toast is shown.
			if(IsInServiceTime.get()){
				
				number = (Quantity.get() + 1);
				
			}else{
				number = 0;
				Toast.makeText(view.getContext(), "产品不在服务时间", Toast.LENGTH_SHORT).show();
			}
			BrivaNexApplication myApp = (BrivaNexApplication)view.getContext().getApplicationContext();  
			LocalShoppingCartService localShoppingCarService;
			localShoppingCarService = myApp.getLocalShoppingCarService();
			// Quantity changes only if the cart accepts the new count; a false result leaves the
			// row as it was.
			if (localShoppingCarService.SetProduct(ShopId, Id, number, ProductPrice.get())){
				Quantity.set(number);
			}
		}
	};
	
	public Command SubCommand = new Command(){
		public void Invoke(View view, Object... args)
		{
			
			int number=0;
			if(IsInServiceTime.get()){
				
				number = (Quantity.get() - 1);
				// Clamps at zero, so subtracting from 0 gives -1 and then stays 0.
				if (number < 0){
					number = 0;
				}
				
				
			}else{
				number = 0;
				Toast.makeText(view.getContext(), "产品不在服务时间", Toast.LENGTH_SHORT).show();
			}
			BrivaNexApplication myApp = (BrivaNexApplication)view.getContext().getApplicationContext();  
			LocalShoppingCartService localShoppingCarService;
			localShoppingCarService = myApp.getLocalShoppingCarService();
			if (localShoppingCarService.SetProduct(ShopId, Id, number, ProductPrice.get())){
				Quantity.set(number);
			}
		}
	};
	
	private class QunatityChangedListener implements Observer{		
		    public void onPropertyChanged(IObservable<?> arg0,Collection<Object> arg1) {
		    	
		    	// Runs when Quantity or IsInServiceTime changes.
		    	if(!IsInServiceTime.get()){
		    		Background.set(bgArray[2]);
		    		QuantityColor.set(-6710887);
		    	}else{
		    		if(Quantity.get() > 0)
			    	{
			    		Background.set(bgArray[1]);
			    		QuantityColor.set(android.graphics.Color.BLACK);
			    		
			    	}
			    	else
			    	{
			    		Background.set(bgArray[0]);
			    		QuantityColor.set(-6710887);
			    	}		    	 
		    	}
		    	
		    }
	}
	
	
	
	private class ExtraChargesContentChangedListener implements Observer{
		
	    public void onPropertyChanged(IObservable<?> arg0,Collection<Object> arg1) {
	    	// Both null and empty content hide the extra-charges row.
	    	if(ExtraChargesContent.get()!=null && !ExtraChargesContent.get().isEmpty()){
	    		ExtraChargesVisibility.set(true);
	    	}else{
	    		ExtraChargesVisibility.set(false);
	    	}
	    }
		
	}
	
}
