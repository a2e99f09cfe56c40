/*
 * Drives the bookmark add/edit dialog and the folder dialog that follows it. A caller sets the
 * values with setData; show then builds a new edit dialog on the supplied root view, fills in the
 * name and URL and displays it. Saving writes to BookMarkDatabase. A new entry is inserted, and a
 * second dialog then offers to close or to open BookMarkActivity. An existing entry is renamed by
 * id, and the host BookMarkActivity reloads its list. One shared click listener handles buttons in
 * both dialogs by dispatching on the view id.
 */
package ui.bookmark;

import data.BookMarkDatabase;

import app.common.AppUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.chsbd.R;
import com.quavalio.powerapp.chsbd.powerfolder.BookMarkActivity;

public class BookMarkDialog {

    /**
     * Stays -1 until setData runs and is read only when an existing bookmark is renamed.
     */
    private int bookMarkId = -1;
    private Context context;
    private Dialog folderDialog;
    private Dialog editDialog;
    private EditText urlInput;
    private String imageUrl;
    private String url;

    private EditText nameInput;
    private boolean isNew = false;
    private String title;
    private TextView titleView;
    private TextView manageView;
    private TextView confirmView;
    private View rootView;
    /**
     * Name length seen at the previous text change. show seeds it from the title, so the
     * 30-character warning compares against the starting text.
     */
    private int textLength = 0;


    /**
     * Shared by both dialogs. folderDialog is null-checked because it exists only after a new
     * bookmark has been saved, whereas the edit buttons are wired in createEditDialog before they
     * can be clicked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.bookmark_edit_folder_input:
                    // Tapping the URL field only shows a short toast.
                    Toast.makeText(context, context.getString(2131624126), Toast.LENGTH_SHORT).show();
                    break;

                case R.id.folder_cancel_container:
                    if (folderDialog != null)
                        folderDialog.dismiss();
                    break;

                case R.id.folder_manage_container:
                    // The folder dialog is dismissed before BookMarkActivity starts so it does not
                    // stay behind the new screen.
                    if (folderDialog != null)
                        folderDialog.dismiss();
                    Intent bookMarkIntent = new Intent(context, BookMarkActivity.class);
                    context.startActivity(bookMarkIntent);
                    break;

                case R.id.edit_cancel_container:
                    editDialog.dismiss();
                    break;

                case R.id.edit_save_container:
                    // The dialog is dismissed first, and the name is read afterwards from
                    // nameInput, whose text dismiss does not clear.
                    editDialog.dismiss();


                    // A new database object is opened for each save and closed at the end of this
                    // case.
                    BookMarkDatabase bookMarkDatabase = new BookMarkDatabase(context);
                    bookMarkDatabase.open();


                    // New bookmarks are inserted with the current name text plus the url and
                    // imageUrl from setData, and the folder dialog is then shown. Existing
                    // bookmarks are renamed by id, and the context is cast to BookMarkActivity to
                    // reload the list, so editing requires that activity as the host.
                    if (isNew) {
                        bookMarkDatabase.insertBookMark(nameInput.getText().toString(), url, imageUrl);
                        showFolderDialog();
                    } else {

                        String value = nameInput.getText().toString();
                        bookMarkDatabase.updateBookMarkName(bookMarkId, value);
                        ((BookMarkActivity) context).loadBookmarks(0, true);
                    }

                    bookMarkDatabase.close();
                    break;
            }
        }
    };

    public BookMarkDialog(Context ctx, View view) {
        this.context = ctx;
        this.rootView = view;
    }

    /**
     * Runs on every show, so a new Dialog is created each time and the labels and listeners on
     * rootView are reset to match the current isNew. setData must therefore be called first.
     */
    private void createEditDialog() {
        this.editDialog = new Dialog(context);
        this.editDialog.setCancelable(false);
        this.editDialog.setCanceledOnTouchOutside(false);
        this.editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.editDialog.setContentView(rootView);

        Context con = context.getApplicationContext();

        WindowManager wm = (WindowManager) con.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.editDialog.getWindow().getAttributes();
        Point deviceSize = new Point();
        wm.getDefaultDisplay().getSize(deviceSize);
        // The dialog is 80% of the display width, for example 864 px on a 1080 px display.
        params.width = (int) (deviceSize.x * 0.8);
        this.editDialog.getWindow().setAttributes(params);

        titleView = (TextView) rootView.findViewById(R.id.edit_dialog_title);
        manageView = (TextView) rootView.findViewById(R.id.edit_manage_text);
        confirmView = (TextView) rootView.findViewById(R.id.edit_save_text);
        manageView.setText(AppUtil.getString(context, R.string.bookmark_manage));
        ((TextView) rootView.findViewById(R.id.edit_cancel_text)).setText(AppUtil.getString(context, R.string.bookmark_push_close));
        // The "manage" link is shown only when adding a bookmark. There it closes the dialog and
        // opens BookMarkActivity.
        if (isNew) {
            titleView.setText(AppUtil.getString(context, R.string.bookmark_push_title));

            manageView.setVisibility(View.VISIBLE);
            manageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editDialog.dismiss();
                    Intent intent = new Intent(context, BookMarkActivity.class);
                    context.startActivity(intent);
                }
            });

            confirmView.setText(AppUtil.getString(context, R.string.bookmark_push_save));
        } else {
            titleView.setText(AppUtil.getString(context, R.string.bookmark_edit_title));

            manageView.setVisibility(View.GONE);
            // The listener is cleared in edit mode so that, when rootView is reused after a
            // new-bookmark show, the hidden view no longer holds the launch handler.
            manageView.setOnClickListener(null);

            confirmView.setText(AppUtil.getString(context, R.string.bookmark_edit_save));
        }

        this.nameInput = (EditText) rootView.findViewById(R.id.bookmark_edit_name_input);
        this.urlInput = (EditText) rootView.findViewById(R.id.bookmark_edit_folder_input);
        this.urlInput.setOnClickListener(clickListener);

        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The toast appears only when the length was 30 both before and after the change.
                // Going from 29 to 30 only records 30; a later change that keeps the length at 30,
                // such as replacing one character, then shows the warning.
                if (textLength == 30 && s.length() == 30) {
                    Toast.makeText(context, AppUtil.getString(context, R.string.bookmark_edit_length_alert), Toast.LENGTH_SHORT).show();
                }
                textLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        LinearLayout cancelContainer = (LinearLayout) rootView.findViewById(R.id.edit_cancel_container);
        LinearLayout saveContainer = (LinearLayout) rootView.findViewById(R.id.edit_save_container);


        cancelContainer.setOnClickListener(clickListener);
        saveContainer.setOnClickListener(clickListener);
    }

    /**
     * Built fresh each time a new bookmark is saved. Unlike the edit dialog, it keeps the Dialog
     * defaults and so can be cancelled. Its width is 70% of the display, for example 756 px on a
     * 1080 px display.
     */
    private void showFolderDialog() {
        this.folderDialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_folder_dialog_container, null);

        ((TextView) view.findViewById(R.id.title_text)).setText(AppUtil.getString(context, R.string.bookmark_push_msg));
        ((TextView) view.findViewById(R.id.folder_cancel_text)).setText(AppUtil.getString(context, R.string.bookmark_push_close));
        ((TextView) view.findViewById(R.id.folder_manage_text)).setText(AppUtil.getString(context, R.string.bookmark_push_set));

        LinearLayout cancelContainer = (LinearLayout) view.findViewById(R.id.folder_cancel_container);
        LinearLayout manageContainer = (LinearLayout) view.findViewById(R.id.folder_manage_container);


        cancelContainer.setOnClickListener(clickListener);
        manageContainer.setOnClickListener(clickListener);

        this.folderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.folderDialog.setContentView(view);

        Context con = context.getApplicationContext();

        WindowManager wm = (WindowManager) con.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.folderDialog.getWindow().getAttributes();
        Point deviceSize = new Point();
        wm.getDefaultDisplay().getSize(deviceSize);
        params.width = (int) (deviceSize.x * 0.7);
        this.folderDialog.getWindow().setAttributes(params);

        this.folderDialog.show();

    }

    /**
     * Only stores the values; nothing is built or shown until show() is called.
     */
    public void setData(int bookMarkId, String title, String url, String imageUrl, boolean isNew) {
        this.bookMarkId = bookMarkId;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.isNew = isNew;
    }

    public void show() {
        createEditDialog();

        this.nameInput.setText(this.title);
        this.urlInput.setText(this.url);
        // title must be non-null here, because its length seeds textLength for the 30-character
        // warning.
        this.textLength = this.title.length();
        editDialog.show();
    }
}
