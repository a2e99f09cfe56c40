package app.common;

public class UserInfoTask {

    /**
     * Told when the user info work has finished.
     */
    public interface Callback {
        void onComplete();
    }
}
