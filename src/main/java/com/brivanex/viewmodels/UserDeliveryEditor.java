/*
 * Holds the fields of the address editor along with their validation annotations, which
 * ModelValidator checks when a subclass saves. It also maps a gender radio button to a number and
 * offers a fixed list of districts. getUserDelivery turns the current field values into a
 * UserDelivery for the service to save.
 */
package com.brivanex.viewmodels;

import android.view.View;
import android.widget.RadioButton;

import com.brivanex.vo.District;
import com.brivanex.vo.UserDelivery;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;
import gueei.binding.validation.validators.RegexMatch;
import gueei.binding.validation.validators.Required;

public class UserDeliveryEditor {
	@Required(ErrorMessage = "称呼不能为空")
	public StringObservable RealName = new StringObservable();	
	@Required(ErrorMessage = "请选择性别")
	public IntegerObservable Gender = new IntegerObservable(); 
	@Required(ErrorMessage = "请选择您所在的区域")
	public IntegerObservable DistrictPosition = new IntegerObservable(); 
	@Required(ErrorMessage = "详细地址不能为空")
	public StringObservable StreetAddress = new StringObservable();	
	/**
	 * A valid number has 11 digits: a 1, then 3, 4, 5 or 8, then nine more digits.
	 */
	@RegexMatch(ErrorMessage="手机号码格式不正确", Pattern="^1[3458]\\d{9}$")
	@Required(ErrorMessage="手机号码不能为空")
	public StringObservable MobilePhoneNumber = new StringObservable();
	/**
	 * DistrictPosition indexes this list; the constructor fills it.
	 */
	public ArrayListObservable<District> DistrictItems = new ArrayListObservable<District>(District.class);
	
	public Command GenderSelectedHandler = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			RadioButton rb = (RadioButton) view;
			int gender = 0;
			// The button's label text decides the value: a match with the literal gives 0 and any
			// other label gives 1. UserDeliveryItem reads 0 and non-zero the same way when it
			// picks the suffix for a name.
			if (rb.getText().equals("先生"))
			{
				gender = 0;
			}
			else
			{
				gender = 1;
			}
			Gender.set(gender);			
		}						
	};
	
	public UserDeliveryEditor() {
		// Nineteen districts, added in order with ids 10010 to 10028, so valid positions are 0 to
		// 18.
		DistrictItems.add(new District(10010, "黄浦区"));
		DistrictItems.add(new District(10011, "卢湾区"));
		DistrictItems.add(new District(10012, "徐汇区"));
		DistrictItems.add(new District(10013, "长宁区"));
		DistrictItems.add(new District(10014, "静安区"));
		DistrictItems.add(new District(10015, "普陀区"));
		DistrictItems.add(new District(10016, "闸北区"));
		DistrictItems.add(new District(10017, "虹口区"));
		DistrictItems.add(new District(10018, "杨浦区"));
		DistrictItems.add(new District(10019, "闵行区"));
		DistrictItems.add(new District(10020, "宝山区"));
		DistrictItems.add(new District(10021, "嘉定区"));
		DistrictItems.add(new District(10022, "浦东新区"));
		DistrictItems.add(new District(10023, "金山区"));
		DistrictItems.add(new District(10024, "松江区"));
		DistrictItems.add(new District(10025, "青浦区"));
		DistrictItems.add(new District(10026, "南汇区"));
		DistrictItems.add(new District(10027, "奉贤区"));
		DistrictItems.add(new District(10028, "崇明县"));		
	}
	
	public UserDelivery getUserDelivery()
	{
		UserDelivery userDelivery = new UserDelivery();		
		userDelivery.setRealName(RealName.get());
		// Looks up the district by list position and stores that entry's id, not the position.
		userDelivery.setDistrictId(DistrictItems.get(DistrictPosition.get()).getId());
		userDelivery.setGender(Gender.get());
		userDelivery.setMobilePhoneNumber(MobilePhoneNumber.get());		
		userDelivery.setStreetAddress(StreetAddress.get());
		// Every saved address is marked as the default.
		userDelivery.setIsDefault(true);
		return userDelivery;
	}
}
