package data;

/**
 * One row of the push history. PushHistoryActivity fills it from the push log; PushAdapter reads
 * some values under the names of their role in the row: the registration date is the summary
 * line, the full key is the location key, a message with member variables is a login notice and
 * one whose variables were replaced was read while logged in.
 */
public class PushItem {

    private int databaseId;
    private boolean selected;
    private String checkYn;
    private boolean benefit;
    private String fullKey;
    private String loadUrl;
    private String pushKey;
    private String regDate;
    private boolean hasVariable;
    private boolean replaced;
    private String title;
    private String msg;
    private String imgUrl;
    private String ctp;
    private int imageWidth;
    private int imageHeight;

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCheckYn() {
        return checkYn;
    }

    public void setCheckYn(String checkYn) {
        this.checkYn = checkYn;
    }

    public boolean isBenefit() {
        return benefit;
    }

    public void setBenefit(boolean benefit) {
        this.benefit = benefit;
    }

    /**
     * Returns what setFullKey stored.
     */
    public String getLocationKey() {
        return fullKey;
    }

    public void setFullKey(String fullKey) {
        this.fullKey = fullKey;
    }

    public String getLinkUrl() {
        return loadUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    /**
     * Returns what setPushKey stored.
     */
    public String getCouponNum() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    /**
     * Returns the registration date as it was set. No HTML is built here.
     */
    public String getSummaryHtml() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    /**
     * True only after setHasVariable(true).
     */
    public boolean isLoginNotice() {
        return hasVariable;
    }

    public void setHasVariable(boolean hasVariable) {
        this.hasVariable = hasVariable;
    }

    /**
     * Reports setReplaced, not the current login state.
     */
    public boolean isLoggedIn() {
        return replaced;
    }

    public void setReplaced(boolean replaced) {
        this.replaced = replaced;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCtp() {
        return ctp;
    }

    public void setCtp(String ctp) {
        this.ctp = ctp;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * The height has no getter; only the width is read back.
     */
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
