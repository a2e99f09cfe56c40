/*
 * Shows a dialog that cannot be cancelled and asks the user to accept or decline notifications; it
 * is built from the caller's rootView on the first show(). Tapping either panel stores "Y" or "N"
 * under PREF_ALIM_VALUE, dismisses the dialog, and logs a message stamped with the shop name and
 * today's date. When isAgreeRequired is true the choice is passed to AlarmSyncTask; otherwise
 * PREF_AGREE_DIALOG is set and the callback gets message 0. Accepting can also send message 1000
 * for the alert popup, and declining resets the saved popup state. AppConfig.params must be loaded
 * before a click, because the shop name is read from it.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotiAgreeDialog {

    private Context context;
    private Dialog dialog; //공통 custom dialog
    private View rootView; //attach용 뷰
    private MainActivity.AlimHandler callback; //알림 설정 콜백
    private boolean isAgreeRequired; //true면 동의 결과를 서버로 전송
    private View anchorView; //알림 동기화 작업에 전달하는 뷰

    public NotiAgreeDialog(Context context, View rootView, MainActivity.AlimHandler callback, View anchorView){
        this.rootView = rootView;
        this.context = context;
        this.callback = callback;
        this.anchorView = anchorView;
    }

    /**
     * Shared by both panels, which are told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                String msg = "";
                // A click from any other view keeps "N" and an empty message, so an empty log
                // entry is saved and PREF_ALIM_VALUE is left unchanged.
                String alim = "N";
                PrefStore prefs = new PrefStore(context);
                if (id == R.id.agree_yes){
                    alim = "Y";
                    prefs.putString("PREF_ALIM_VALUE","Y");
                    // The two placeholders are filled at the format call below with the shop name
                    // and a yyyy.MM.dd date, giving for example "<shop> (yyyy.MM.dd)" on a second
                    // line.
                    msg = context.getString(R.string.num_alim_info2) + "\n%s (%s)";  //알림 동의 일시 표시
                }else if (id == R.id.agree_no){
                    alim = "N";
                    prefs.putString("PREF_ALIM_VALUE","N");
                    msg = context.getString(R.string.num_alim_info3) + "\n%s (%s)";
                }
                dialog.dismiss();

                //쇼핑몰 이름, 날짜
                Object[] param = new Object[]{
                        AppConfig.params.get(AppConfig.shopNameKey),
                        new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date())
                };

                msg = String.format(msg,param);
                AppUtil.saveAlimLog(context, msg);
                if (isAgreeRequired){
                    // In this branch PREF_AGREE_DIALOG is not written here and the callback
                    // receives no message 0.
                    new AlarmSyncTask(context, true, anchorView).execute(alim);
                }else{
                    prefs.putBoolean("PREF_AGREE_DIALOG",true);
                    callback.sendEmptyMessage(0);
                }

                Message alertPopupMessage = new Message();
                if (alim.equals("Y")){ //알림 동의 ON의 경우
                    // Message 1000 goes out only when the user accepted, the saved popup state is
                    // ALIM_ON_ALERTPOPUP_OPEN and use_alerton is exactly "YES"; a missing value
                    // just fails the check, because the literal is the receiver.
                    if (MainActivity.loadAlarmState() == MainActivity.AlimPopupState.ALIM_ON_ALERTPOPUP_OPEN){
                        String useAlerton = AppConfig.params.get(AppConfig.useAlertonKey);
                        if ("YES".equals(useAlerton)) {
                            alertPopupMessage.what = 1000; //AlertPopup
                            callback.sendMessage(alertPopupMessage);
                        }
                    }
                }else{
                    MainActivity.saveAlertPopupState(MainActivity.AlimPopupState.DEFAULT);
                }
            }
        };

    /**
     * rootView must contain agree_no, agree_yes, notices_hello, notices_desc and both agree
     * labels; a missing view makes its lookup null and the next call on it throws.
     */
    private void buildDialog(boolean isAgreeRequired){
        LinearLayout noPanel = (LinearLayout) this.rootView.findViewById(R.id.agree_no);
        LinearLayout yesPanel = (LinearLayout) this.rootView.findViewById(R.id.agree_yes);
        TextView hello = (TextView) this.rootView.findViewById(R.id.notices_hello);
        TextView desc = (TextView) this.rootView.findViewById(R.id.notices_desc);

        noPanel.setOnClickListener(this.clickListener);
        yesPanel.setOnClickListener(this.clickListener);

        ((TextView) this.rootView.findViewById(R.id.notices_agree_yes)).setText(AppUtil.getString(context, R.string.num_009));
        ((TextView) this.rootView.findViewById(R.id.notices_agree_no)).setText(AppUtil.getString(context, R.string.num_0011));

        hello.setText(AppUtil.getString(context, R.string.num_alim_request1));
        desc.setText(AppUtil.getString(context, R.string.num_alim_request2));

        // Replaces the request text set just above.
        if (isAgreeRequired) {
            desc.setText(AppUtil.getString(context, R.string.num_msg_noti_agree_informed6));
        }
        this.dialog = new Dialog (this.context);
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        this.dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(this.rootView);

        WindowManager wm = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // On a 1080-pixel-wide display the dialog is 756 pixels wide and each text view is
        // (int)(756 × 0.8) = 604 pixels.
        params.width = (int) (size.x * 0.7); //70%
        int width = (int) (params.width * 0.8); //실 텍스트 사용 영역 (80%)
        hello.setWidth(width);
        hello.setGravity(Gravity.CENTER_HORIZONTAL);

        desc.setWidth(width);
        desc.setGravity(Gravity.CENTER_HORIZONTAL);

        // The width only takes effect once the changed attributes are written back to the window.
        dialog.getWindow().setAttributes(params);

    }

    /**
     * Builds the Dialog on the first call.
     */
    public void show (){
        // Built once and then reused, so the isAgreeRequired value seen on the first show decides
        // the description text for every later show.
        if (this.dialog == null)
            buildDialog(this.isAgreeRequired);
        this.dialog.show();
    }

}
