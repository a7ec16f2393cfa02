/*
 * Tab group host that starts MoreActivity as its first child, under an empty id.
 */
package com.brivanex;

import android.content.Intent;
import android.os.Bundle;

public class MoreGroupActivity extends TabGroupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("", new Intent(this, MoreActivity.class));
		
	}

}
