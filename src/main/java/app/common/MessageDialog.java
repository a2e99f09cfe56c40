/*
 * Shows a modal message dialog built from a view the caller supplies. The OK button closes the
 * dialog and posts a message with code 2000 to MainActivity's AutoCloseHandler. The Dialog is
 * created lazily on the first showMessage and reused afterwards, so later calls only replace the
 * text. Because back presses and outside touches cannot cancel the dialog, OK is the only way to
 * close it and therefore the only path that notifies the handler.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;

public class MessageDialog {

    private Dialog dialog;
    private TextView messageView;
    private View contentView;
    private Context context;
    private MainActivity.AutoCloseHandler handler;
    private boolean autoClose;

    /**
     * The handler is stored as given; the OK click sends to it without a null check, so it must be
     * non-null.
     */
    public MessageDialog(Context context , View contentView , MainActivity.AutoCloseHandler handler) {
        this.contentView = contentView;
        this.context = context;
        this.handler = handler;
    }

    /**
     * contentView must contain ok_button and message_txt, because both are looked up and used
     * without null checks.
     */
    private void setupDialog(boolean autoClose)
    {

        Button okButton = (Button)contentView.findViewById(R.id.ok_button);
        messageView = (TextView)contentView.findViewById(R.id.message_txt);

        okButton.setOnClickListener(this.okClickListener);

        this.dialog = new Dialog(context);

        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.dialog.setContentView(this.contentView);

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.dialog.getWindow().getAttributes();
        Point deviceSize = new Point();
        wm.getDefaultDisplay().getSize(deviceSize);
        // The window is 80% of the display width and the text view is 80% of that width. For
        // example, a 1080 px display gives an 864 px dialog and a 691 px message, since the int
        // casts truncate.
        params.width = (int) (deviceSize.x * 0.8);
        int realWidth = (int) (params.width * 0.8);
        this.messageView.setWidth(realWidth);
        this.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.dialog.getWindow().setAttributes(params);
    }

    public void showMessage(String message)
    {
        // Setup runs only once, so every later call reuses the same window size and listener and
        // only changes the text.
        if (this.dialog == null)
            setupDialog(this.autoClose);
        this.messageView.setText(message);
        this.dialog.show();
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ok_button:
                    dialog.dismiss();
                    // A fresh Message with what = 2000 is queued after dismiss, so the handler
                    // processes it once the dialog is already closing.
                    Message message = new Message();
                    message.what = 2000;
                    handler.sendMessage(message);
                    break;
            }
        }
    };
}
