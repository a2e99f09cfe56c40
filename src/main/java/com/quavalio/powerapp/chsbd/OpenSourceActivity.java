/*
 * Shows the open-source license notices by joining six string resources, each followed by a
 * newline, into the single licenseText view when the screen is created.
 */
package com.quavalio.powerapp.chsbd;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OpenSourceActivity extends Activity {

	private TextView licenseText;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_opensource);
		licenseText=(TextView)this.findViewById(R.id.licenseText);
		licenseText.setText(
			this.getString(R.string.opensource_univ)+"\n"+
			this.getString(R.string.opensource_gcm)+"\n"+
			this.getString(R.string.opensource_glide)+"\n"+
			this.getString(R.string.opensource_pullref)+"\n"+			
			this.getString(R.string.opensource_lib3)+"\n"+
			this.getString(R.string.opensource_bootstrap)+"\n"
		);
	}
}
