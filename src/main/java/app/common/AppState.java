/*
 * Process-wide holder of UI state that screens share: the current page type, folder name, page
 * title, loading, preview and push-permission flags, handler callbacks into MainActivity, the
 * active WebView and a parameter map. A single instance is created eagerly and reached through
 * getInstance. Callers store values with setters and read them back elsewhere. The getters for
 * folder name and page title return "" for both null and empty values, and the other getters
 * return the stored value unchanged, including null.
 */
package app.common;

import android.app.Activity;
import android.webkit.WebView;

import com.quavalio.powerapp.chsbd.MainActivity;

import java.util.Map;

public class AppState {

    /**
     * Created when the class loads, so getInstance never returns null, and the private constructor
     * keeps it the only instance.
     */
    private static AppState instance = new AppState();

    /**
     * Kinds of page the app can be on. The pageType field starts as null, not NONE, until
     * setPageType is called.
     */
    public enum PageType {
        MAIN
        ,DELIVERY
        ,PUSH
        ,INVITE
        ,MORE
        ,NONE
        ,QNA
        ,REVIEW
    }

    private PageType pageType ;
    private String folderName;
    private String deliveryUrl;
    private boolean pushPermission;
    private boolean loading;
    private boolean previewMode;
    private String menuUrl;
    private Activity activity;
    private String pageTitle ;
    /**
     * Handlers come from MainActivity and stay null until their setters run, so callers of the
     * getters must handle null.
     */
    private MainActivity.AlimHandler menuHandler;
    private MainActivity.SessionEventHandler resultCallback;
    private WebView webView;
    /**
     * Raw Map with no type parameters, stored and returned as the same reference, so changes made
     * by a caller are seen by every reader.
     */
    private Map params;

    private AppState(){}

    public static AppState getInstance(){
        return instance;
    }


    public PageType getPageType()
    {
        return this.pageType;
    }

    /**
     * Turns null and empty into "", so callers can concatenate or compare without a null check.
     * For example, a folder name that was never set reads as "".
     */
    public String getFolderName(){
        if(this.folderName ==null || this.folderName.length()==0)
        {
            return "";
        }
        return this.folderName;
    }

    public Map getParams()
    {
        return this.params;
    }

    public boolean isPushPermission() {
        return pushPermission;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPreviewMode(){
        return this.previewMode;
    }

    /**
     * Same normalisation as getFolderName: a null or empty title reads as "".
     */
    public String getPageTitle() {
        if(this.pageTitle ==null || this.pageTitle.length()==0)
        {
            return "";
        }
        return this.pageTitle;
    }

    public MainActivity.AlimHandler getMenuHandler()
    {


        return this.menuHandler;
    }

    public MainActivity.SessionEventHandler getResultCallback() {
        return this.resultCallback;
    }

    public WebView getWebView(){
        return this.webView;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * Logs each new page type through AppUtil at ERROR level before storing it. A null argument is
     * logged as the text "null" because of the string concatenation.
     */
    public void setPageType(PageType pageType)
    {
        AppUtil.log(AppUtil.LogLevel.ERROR,pageType + "");
        this.pageType = pageType;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }


    public void setParams(Map params)
    {
        this.params = params;
    }

    public void setDeliveryUrl(String deliveryUrl) {
        this.deliveryUrl = deliveryUrl;
    }

    public void setPushPermission(boolean pushPermission) {
        this.pushPermission =pushPermission;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setPreviewMode(boolean previewMode){
        this.previewMode = previewMode;
    }

    public void setMenuUrl(String url){
        this.menuUrl = url;
    }

    public void setPageTitle(String pageTitle){
        this.pageTitle = pageTitle;
    }

    public void setMenuHandler(MainActivity.AlimHandler menuHandler){
        this.menuHandler = menuHandler;
    }

    public void setResultCallback(MainActivity.SessionEventHandler resultCallback)
    {
        this.resultCallback = resultCallback;
    }

    public void setWebView(WebView webView){
        this.webView = webView;
    }
}
