package com.quavalio.powerapp.chsbd;

import android.content.DialogInterface;

class MainActivity$ConfirmListener implements DialogInterface.OnClickListener {
   final MainActivity mainActivity;

   MainActivity$ConfirmListener(MainActivity activity) {
      this.mainActivity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      MainActivity activity = this.mainActivity;
      activity.geoCallback.invoke(activity.cachedUrl2, true, false);
   }
}
