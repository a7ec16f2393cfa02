/*
 * Tab group host that opens FavoriteActivity as its first child under the key "FavoriteActivity".
 */
package com.brivanex;

import android.content.Intent;
import android.os.Bundle;

public class FavoriteGroupActivity extends TabGroupActivity {
	
	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startChildActivity("FavoriteActivity", new Intent(this, FavoriteActivity.class));
    }  
}
