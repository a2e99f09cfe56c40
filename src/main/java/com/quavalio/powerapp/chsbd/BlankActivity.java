package com.quavalio.powerapp.chsbd;

import android.app.Activity;
import android.os.Handler;

/**
 * Screen without a view of its own; ImageUploader.uploadFileFromBlank keeps its upload state here.
 */
public class BlankActivity extends Activity {

    public enum BlankState { FILE_UPLOAD, COMPLETE }

    public static class BlankHandler extends Handler {
    }

    /**
     * Null until setState is first called.
     */
    private BlankState state;

    public BlankState getState() {
        return state;
    }

    public void setState(BlankState state) {
        this.state = state;
    }
}
