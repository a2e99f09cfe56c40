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

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		barcodeImage = (ImageView) findViewById(R.id.resize_barcode);
		userIdView = (TextView) findViewById(R.id.resize_userid);
		
		PrefStore prefstore = new PrefStore(this);
		String user_id = prefstore.getString("PREF_USER_ID", "");
		userIdView.setText(user_id);
				
		Intent intent = getIntent();
		Bitmap bitmap = (Bitmap)intent.getParcelableExtra("bitmap");
		
		barcodeImage.setImageBitmap(bitmap);
	}	
}
