/*
 * Downloads a set of image URLs taken from AppConfig.params, folder-menu JSON and MenuConfig into
 * the app's files directory as PNG files, and stores several of the derived names in PrefStore.
 * onPreExecute shows a loading dialog on the UI thread, doInBackground runs downloadImages off it,
 * and onPostExecute calls finishDownload, which dismisses the dialog and sends message 0 to the
 * handler. Downloads run one after another in list order. A single outer catch means an exception
 * thrown anywhere outside the per-download catch ends the method, and every later URL is skipped.
 */
package app.common;

import android.app.Activity;
import android.os.AsyncTask;

import com.quavalio.powerapp.chsbd.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageDownloadTask extends AsyncTask<String,String,Void> {
	private Activity activity;
	/**
	 * Created in onPreExecute and dismissed in finishDownload, so it stays on screen for the whole
	 * download run.
	 */
	private LoadingDialog progressDialog;
	/**
	 * Receives an empty message with what 0 once the task finishes, whether or not any image was
	 * saved.
	 */
	private MainActivity.StatusHandler handler;
	
	public ImageDownloadTask(Activity activity, MainActivity.StatusHandler handler){
		this.activity = activity;
		this.handler = handler;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		return downloadImages(params);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		finishDownload(result);
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is only replaced, never stacked, if one already exists on this instance.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		progressDialog = LoadingDialog.show(activity, "", "", true, false, null);
	}
	
	/**
	 * Returns the text from "powerapp_" up to but not including ".png", so
	 * ".../img/powerapp_back.png" gives "powerapp_back". Without "powerapp_" the name starts after
	 * the last "/"; without ".png", substring throws.
	 */
	private String extractFileName(String url){
		// Trimming first keeps leading spaces out of the result when neither marker is found and
		// the name starts at index 0.
		String imageFileName = url.trim();
		int st = imageFileName.indexOf("powerapp_");
		if (st == -1)
			st = imageFileName.lastIndexOf("/") + 1;
		int en = imageFileName.indexOf(".png");
		return imageFileName.substring(st, en);
	}
	
	/**
	 * Both paths are canonical, so "..", "." and symbolic links are resolved before comparing. The
	 * appended separator means a sibling such as ".../files2/x.png" does not match ".../files/".
	 * The files directory itself also fails, because its canonical path has no trailing separator.
	 */
	private boolean isWithinFilesDir(File file) throws IOException {
		String basePath = activity.getFilesDir().getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Copies one byte per read call until read returns -1. Neither stream is closed here, so the
	 * caller must close both.
	 */
	private void copyStream(InputStream input, OutputStream output) throws IOException {
        int data;
		while ((data = input.read()) != -1) {
			output.write(data);
		}
        output.flush();
    }
	
	/**
	 * Builds the complete URL list first and writes the PrefStore entries as it goes, then
	 * downloads each URL in a second pass. The params argument is never read.
	 */
	protected Void downloadImages(String ... params){
		try {
			PrefStore prefStore = new PrefStore(activity);
			
			String downloadUrl;
			String downloadPath;
			List<String> downloadUrls = new ArrayList<String>();
			// These twelve entries are added without a null check. A missing key puts null into
			// the list, and the trim in the download loop then throws into the outer catch, ending
			// the run at that point. None of these twelve names is saved to PrefStore.
			downloadUrls.add(AppConfig.params.get(AppConfig.backPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.forwardPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.deliveryPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.invitePathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.reviewPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.pushPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.menuPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.homePathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.categoryPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.myPagePathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.basketPathKey));
			downloadUrls.add(AppConfig.params.get(AppConfig.refreshPathKey));

			// folder menu
			String folderYn = AppConfig.params.get(AppConfig.folderYnKey);
			// The folder images are included only when the flag is exactly "Y"; "y" or "yes" skip
			// this block.
			if(folderYn != null && folderYn.equals("Y")){
				String json = AppConfig.params.get(AppConfig.folderTypeKey);
				if(json != null){
					// This inner catch keeps a bad folder JSON from stopping the run. Because both
					// keys are read before either is used, a missing "url_close" also drops the
					// open image.
					try {
						JSONObject jsonObj = new JSONObject(json);
						String folderOpenUrl = jsonObj.getString("url_open");
						String folderCloseUrl = jsonObj.getString("url_close");
						
						if(folderOpenUrl != null && !folderOpenUrl.isEmpty()){
							downloadUrls.add(folderOpenUrl);
							// The stored value is the bare name without directory, extension or
							// added prefix. For example, ".../open.png" stores "open", while the
							// loop below saves the file as "powerapp_open.png".
							downloadPath = extractFileName(folderOpenUrl);
							prefStore.putString(AppConfig.powerappFOpenImgKey, downloadPath);
						}
						if(folderCloseUrl != null && !folderCloseUrl.isEmpty()){
							downloadUrls.add(folderCloseUrl);
							downloadPath = extractFileName(folderCloseUrl);
							prefStore.putString(AppConfig.powerappFCloseImgKey, downloadPath);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			
				// This block has no inner catch, so malformed JSON or a missing "custom_name" or
				// "custom_img" field goes to the outer catch. That happens before any download
				// starts, so nothing is fetched at all.
				json = AppConfig.params.get(AppConfig.folderCustomMenuBtnKey);
				if(json != null){
					JSONArray jsonArray = new JSONArray(json);
					int len = jsonArray.length();
					for(int i = 0; i < len; i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String customName = jsonObj.getString("custom_name");
						String customImg = jsonObj.getString("custom_img");
						
						// Each recognised custom_name adds its image URL and stores the extracted
						// name under its own PrefStore key. Names matching none of the keys are
						// ignored. If a name repeats, the URL is added twice and the later entry's
						// value wins in PrefStore.
						if(customName != null){
							if(customName.equals(AppConfig.snsKey)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.snsPathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.deliveryKey)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.deliveryPathShortKey, downloadPath);
							}
							else if(customName.equals(AppConfig.telKey)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.telPathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.productKey)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.productPathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.cartFreeKey)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.cartFreePathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.bookmarkKey)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.bookmarkPathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom1Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom1PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom2Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom2PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom3Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom3PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom4Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom4PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom5Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom5PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom6Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom6PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom7Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom7PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom8Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom8PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom9Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom9PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom10Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom10PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom11Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom11PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom12Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom12PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom13Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom13PathKey, downloadPath);
							}
							else if(customName.equals(AppConfig.custom14Key)){
								downloadUrls.add(customImg);
								downloadPath = extractFileName(customImg);
								prefStore.putString(AppConfig.custom14PathKey, downloadPath);
							}
						}
					}
				}
			}
			
			// Unlike the fixed list above, this entry is added only when present.
			if(AppConfig.params.get(AppConfig.scrapPathKey) != null){
				downloadUrls.add(AppConfig.params.get(AppConfig.scrapPathKey));
			}

			// Menu items 0 to 9 map to customMenu1PathKey through customMenu10PathKey in order. An
			// index whose item is null is skipped, and the remaining indices are still checked.
			MenuConfig menuConfig = MenuConfig.getInstance();
			MenuConfig.MenuItem item = menuConfig.getItem(0);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu1PathKey, downloadPath);
			}
			item = menuConfig.getItem(1);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu2PathKey, downloadPath);
			}
			item = menuConfig.getItem(2);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu3PathKey, downloadPath);
			}
			item = menuConfig.getItem(3);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu4PathKey, downloadPath);
			}
			item = menuConfig.getItem(4);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu5PathKey, downloadPath);
			}
			item = menuConfig.getItem(5);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu6PathKey, downloadPath);
			}
			item = menuConfig.getItem(6);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu7PathKey, downloadPath);
			}
			item = menuConfig.getItem(7);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu8PathKey, downloadPath);
			}
			item = menuConfig.getItem(8);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu9PathKey, downloadPath);
			}
			item = menuConfig.getItem(9);
			if(item != null){
				downloadUrls.add(item.path);
				downloadPath = extractFileName(item.path);
				prefStore.putString(AppConfig.customMenu10PathKey, downloadPath);
			}
			
			InputStream in = null;
			OutputStream out = null;
			for(int i = 0; i < downloadUrls.size(); i++){			
				downloadUrl = downloadUrls.get(i);
				downloadPath = extractFileName(downloadUrl.trim());
				if(downloadPath.indexOf("powerapp_") == -1){
					downloadPath = "powerapp_" + downloadPath;
				}
				downloadPath = activity.getFilesDir() + "/" + downloadPath + ".png";
				// Names whose resolved path leaves the files directory, such as one containing
				// "../", are skipped without any network access.
				if(!isWithinFilesDir(new File(downloadPath))){
					continue;
				}
				try {
					in = new URL(downloadUrl).openStream();
		
					if(in != null){
						File outputFile = new File(downloadPath);
						// FileOutputStream truncates an existing file, so each successful open
						// replaces the previous copy.
						out = new FileOutputStream(outputFile);
						try {
							copyStream(in, out);
						} catch (FileNotFoundException e){
							// The finally block still closes both streams before the loop
							// continues.
							continue;
						} finally {
							in.close();
							out.close();
						}
					}
				} catch (FileNotFoundException e){
				}
			}
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		
		// There is nothing to return, and failures are reported only through printed stack traces.
		return null;	
	}
	
	/**
	 * Runs on the UI thread after doInBackground has returned.
	 */
	protected void finishDownload(Void result){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		handler.sendEmptyMessage(0);
	}
}
