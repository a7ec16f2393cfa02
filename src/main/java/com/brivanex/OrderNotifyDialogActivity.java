/*
 * Dialog-style activity that shows the order results passed in the "orders" extra one at a time.
 * currentIndex selects the order shown, and NotifyContent holds its rendered text. Next and Pre
 * move the index and keep CanPre and CanNext true only when there is an order before or after the
 * current one. ViewDetailHandler opens the current order's detail, and IKnownHandler just closes
 * the dialog.
 */
package com.brivanex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.brivanex.vo.OrderResult;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;

public class OrderNotifyDialogActivity extends BindingActivity {
	private static String TAG="OrderNotifyDialogActivity";
	
	public StringObservable NotifyContent=new StringObservable();
	/**
	 * Enable the navigation buttons; CanPre means currentIndex > 0 and CanNext means currentIndex
	 * < size - 1.
	 */
	public BooleanObservable CanPre=new BooleanObservable(false);
	public BooleanObservable CanNext=new BooleanObservable(false);
	private ArrayList<OrderResult> orders;
	private int currentIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setAndBindRootView(R.layout.order_notify_dialog, this);
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.gravity = Gravity.CENTER;
		// The window is centred and set to 80% of the display width; a 720-pixel display gives
		// 576.
		attrs.width = (int)(this.getWindowManager().getDefaultDisplay().getWidth()*0.8);
		init();
	}

	private void init(){
		orders=(ArrayList<OrderResult>)this.getIntent().getExtras().getSerializable("orders");
		// With a missing or empty list the activity finishes at once, and the return keeps the
		// lines below from reading orders.
		if(orders==null||orders.size()==0){
			finish();
			return;
		}
		currentIndex=0;
		// With a single order, both CanPre and CanNext stay false, so neither button is enabled.
		if(orders.size()>1){
			CanNext.set(true);
		}
		NotifyContent.set(renderNotifyContent(orders.get(currentIndex)));
	}
	
	private String renderNotifyContent(OrderResult order){
		StringBuffer sb=new StringBuffer();
		sb.append(order.getRealName());
		// Gender 0 selects the first honorific and any other value selects the second.
		sb.append(order.getGender()==0?"先生":"女士");
		sb.append("，您在");
		sb.append(order.getShopName());
		sb.append("订购的外卖");
		sb.append(order.getProcessStatus()==Constants.ORDER_PROCESS_STATUS_SUCCESS?"已经成功。":"未成功。");
		// The support prompt is appended only when it is non-null and not empty.
		if(order.getProcessCustomerPrompt()!=null&&!order.getProcessCustomerPrompt().equals("")){
			sb.append("客服提醒您:");
			sb.append(order.getProcessCustomerPrompt());
		}
		return sb.toString();
	}
	public Command ViewDetailHandler = new Command() {
		
		@Override
		public void Invoke(View view, Object... args) {
			Intent intent = new Intent(OrderNotifyDialogActivity.this,
					OrderDetailActivity.class);
			// Passes the id of the order currently shown, then finishes so the dialog does not
			// stay behind the detail screen.
			intent.putExtra("orderId", orders.get(currentIndex).getOrderId());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			OrderNotifyDialogActivity.this.startActivity(intent);
			OrderNotifyDialogActivity.this.finish();
		}
	};
	public Command IKnownHandler = new Command() {

		@Override
		public void Invoke(View view, Object... args) {
			OrderNotifyDialogActivity.this.finish();
		}
	};

	public Command NextHandler = new Command() {

		@Override
		public void Invoke(View view, Object... args) {
			// Does nothing at the last index. With 3 orders and index 1, the index moves to 2,
			// CanPre becomes true and CanNext becomes false (2 < 2 fails).
			if((orders.size()-1)>currentIndex){
				currentIndex=currentIndex+1;
				NotifyContent.set(renderNotifyContent(orders.get(currentIndex)));
				CanPre.set(true);
				CanNext.set(currentIndex<orders.size()-1);
			}
		}
	};
	public Command PreHandler = new Command() {

		@Override
		public void Invoke(View view, Object... args) {
			// Does nothing at index 0. Moving from 1 to 0 sets CanPre to false and CanNext to
			// true.
			if(currentIndex>0){
				currentIndex=currentIndex-1;
				NotifyContent.set(renderNotifyContent(orders.get(currentIndex)));
				CanPre.set(currentIndex>0);
				CanNext.set(true);
			}
		}
	};
}
