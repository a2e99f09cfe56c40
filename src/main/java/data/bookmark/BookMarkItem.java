/*
 * Holds one bookmark row for a list: id, title, url and imageUrl mirror the bookmark table's _id
 * and columns, while checked is a selection flag kept only in memory with no column behind it.
 */
package data.bookmark;

public class BookMarkItem {

    private int id;
    private String title;
    private String url;
    private String imageUrl;
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
