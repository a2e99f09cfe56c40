package app.common;

/**
 * The shop's custom menu buttons 0 to 9 from the settings; an unused slot holds null.
 */
public class MenuConfig {

    /**
     * One instance for the whole process, so items set here are seen by every screen.
     */
    private static final MenuConfig instance = new MenuConfig();

    private final MenuItem[] items = new MenuItem[10];

    public static class MenuItem {
        public String name; //메뉴명
        public String link; //연결 링크
        public String path; //버튼 이미지 url
    }

    public static MenuConfig getInstance() {
        return instance;
    }

    public MenuItem newItem() {
        return new MenuItem();
    }

    /**
     * index must be 0 to 9; anything else throws ArrayIndexOutOfBoundsException.
     */
    public void setItem(int index, MenuItem item) {
        items[index] = item;
    }

    public MenuItem getItem(int index) {
        return items[index];
    }
}
