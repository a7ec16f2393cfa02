/*
 * Tab group host that starts OrderHistroyActivity as its first child, registered under that same
 * id.
 */
package com.brivanex;

import android.content.Intent;
import android.os.Bundle;

public class OrderGroupActivity extends TabGroupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("OrderHistroyActivity",new Intent(this, OrderHistroyActivity.class));
	}
}
