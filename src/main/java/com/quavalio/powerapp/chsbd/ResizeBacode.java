/*
 * Shows a barcode bitmap passed in the intent's bitmap extra on a landscape-locked screen,
 * alongside the stored PREF_USER_ID, which is empty when none is saved.
 */
package com.quavalio.powerapp.chsbd;

import app.common.PrefStore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class ResizeBacode extends Activity {
	private ImageView barcodeImage;
	private TextView userIdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_resize_barcode);

		// Orientation is forced to landscape at creation, so the screen opens sideways regardless
		// of device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		barcodeImage = (ImageView) findViewById(R.id.resize_barcode);
		userIdView = (TextView) findViewById(R.id.resize_userid);
		
		PrefStore prefstore = new PrefStore(this);
		String userId = prefstore.getString("PREF_USER_ID", "");
		userIdView.setText(userId);
				
		Intent intent = getIntent();
		Bitmap bitmap = intent.getParcelableExtra("bitmap");
		
		barcodeImage.setImageBitmap(bitmap);
	}	
}
