/*
 * Sends one image as a multipart HTTP POST on a background AsyncTask, with form fields taken from
 * a parameter map that the caller fills through putParam before calling one of the two upload
 * methods. The "host" parameter picks the target: the board upload host gets "/app.upload.html"
 * appended, and a host containing "baro/upload.html" is used as it is after the calling activity's
 * state is set to FILE_UPLOAD. Any other or missing host starts nothing. The task shows a loading
 * dialog, writes the fields and then the image, and back on the UI thread passes the response body
 * to the caller's handler as message 1; when there is no body it shows a toast and clears the
 * activity's state. The context must be the MainActivity or BlankActivity that matches the method
 * used, because it is cast to that type.
 */
package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.widget.Toast;

import com.quavalio.powerapp.chsbd.BlankActivity;
import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageUploader {
	
	/**
	 * The order here is the order in which fields are written; getUploadParamName and
	 * getUploadParamCount let callers fill params by index over this array.
	 */
	private String [] uploadParamNames = {"host", "code", "img_maxwidth",  "img_resize", "servername", "url", "org", "device_type", "mini_bgcolor", "Btype", "mini_size", "mini_space", "fileobj_name", "type"}; //업로드 요청 파라미터 이름
    /**
     * Used only when "isBaroTalk" is present in params; the first params.size() names are sent, in
     * this order.
     */
    private String [] baroParamNames = {"fileobj_name", "mode", "auth_code", "user_no", "no"}; // 바로톡용 key 값
	
	private Context context;
	/**
	 * Read by every UploadTask started from this instance; the isBaroTalk path removes
	 * "isBaroTalk" and "host" from it, so a later upload call starts nothing until "host" is put
	 * again.
	 */
	private HashMap params;
	
	
	public ImageUploader(Context c){
		this.context = c;
		this.params = new HashMap();
	}

	
    //from blankActivity
	public void uploadFileFromBlank(byte[] data, String filename, BlankActivity.BlankHandler callback){
		// The task is created before the host check, so a null or unmatched host leaves it
		// unexecuted and no dialog appears.
		AsyncTask task = new UploadTask(data, callback);
		String host = (String) params.get("host");
		if (null != host){
			if(host.equals(AppConfig.boardUploadHost)){
                task.execute(new String[]{"https://"+host + "/app.upload.html"});
            }else if(host.contains("baro/upload.html")){
                ((BlankActivity)context).setState(BlankActivity.BlankState.FILE_UPLOAD);
                // The state is set before execute so that showResult finds FILE_UPLOAD and can
                // move it to COMPLETE.
                task.execute(new String[]{"https://"+host});
            }
        }	
	}
	
	//from MainActivity
	public void uploadFileFromMain(byte[] data, String filename, MainActivity.FileUploadHandler callback){
		// Same routing as uploadFileFromBlank, except that results go to MainActivity's handler
		// and its upload state.
		AsyncTask task = new UploadTask(data, callback);
		String host = (String) params.get("host");
		if (null != host){
			if(host.equals(AppConfig.boardUploadHost)){
                task.execute(new String[]{"https://"+host + "/app.upload.html"});
            }else if(host.contains("baro/upload.html")){
                ((MainActivity)context).setUploadState(MainActivity.UploadState.FILE_UPLOAD);
                task.execute(new String[]{"https://"+host});
            }
        }
	}
	
	public String getUploadParamName (int i){
		return uploadParamNames[i]; 
    }
	
	public HashMap getParams(){
		return params;
	}
	
	public int getUploadParamCount(){
		return uploadParamNames.length;
	}
	
	/**
	 * Values are sent as UTF-8 text; "isBaroTalk" is only tested for presence, so its value does
	 * not matter.
	 */
	public void putParam(String key, String value){
		params.put(key, value);
	}
	
	// private class for background task
	private class UploadTask extends AsyncTask<String, Object, String> {
		private BlankActivity.BlankHandler blankCallback;
		private MainActivity.FileUploadHandler mainCallback;
		byte[] data;
		private LoadingDialog progressDialog;
		private String result = null;
		
		/**
		 * Decides which activity type showResult casts context to and which of the two callbacks
		 * it uses; only that callback is non-null.
		 */
		private boolean fromBlank = false;
		
		public UploadTask(byte[] data, MainActivity.FileUploadHandler callback) {
			this.data = data;
			this.mainCallback = callback;
		}
		
		public UploadTask(byte[] data, BlankActivity.BlankHandler callback) {
			this.data = data;
			this.blankCallback = callback;
			this.fromBlank = true;
		}
		
		/**
		 * Runs on the worker thread and returns the response body when the status is below 400; an
		 * error status or any exception returns null, because result starts as null.
		 */
		protected String uploadInBackground(String... functions) {
			
			final String EXTENSION = ".jpg";
            // A millisecond timestamp, so a clock value of 1234 gives the file name "1234.jpg".
            final String PREFIX = String.valueOf(System.currentTimeMillis());	// 파일 이름 중복 피하기 위해서..
			// Must match the boundary in the Content-Type header; each part is preceded by "--"
			// plus this value, and the body ends with it followed by "--".
			final String BOUNDARY = "*****";
			final int BUFF_SIZE = 1024;
			
			String fileName = PREFIX + EXTENSION;
			try {
				
				String path = functions[0]; 
				AppUtil.log(AppUtil.LogLevel.ERROR, "url :" + path );
				
				URL url = new URL(path);
				ByteArrayInputStream imageBuffer = new ByteArrayInputStream(this.data);
				
				// connection
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				
				//params lists
				boolean isBaroTalk = params.containsKey("isBaroTalk");
				
				// The opening delimiter is written once, and every field ends by writing the next
				// delimiter, so the file part needs no opening line of its own.
				dos.writeBytes("--" + BOUNDARY + "\r\n");
				
				if(isBaroTalk){ //바로톡: 일부 파라미터만 사용 (fileobj_name, mode, auth_code, user_no, no)
					params.remove("isBaroTalk");
					params.remove("host");
					
					// Entries are paired with baroParamNames by position: three remaining entries
					// send fileobj_name, mode and auth_code, whatever the remaining keys are.
					int paramCount = params.size(); //isBaroTalk, host 제외한 개수
					
					for (int i=0; i<paramCount ; i++){
						dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n",baroParamNames[i]));
						dos.writeBytes("\r\n");
						// If a paired name has no value, the cast value is null, the call throws,
						// and the upload ends with a null result.
						dos.write(((String)params.get(baroParamNames[i])).getBytes("UTF-8"));
						dos.writeBytes("\r\n");
						dos.writeBytes("--" + BOUNDARY + "\r\n");
					}
				}else{ 		//값이 있는 파라미터만 전송
					for (int i=0; i<uploadParamNames.length ; i++){
						// Names without a value are left out instead of being sent empty.
						if (null != uploadParamNames[i] && null != params.get(uploadParamNames[i])){
							dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n",uploadParamNames[i]));
							dos.writeBytes("\r\n");
							dos.write(((String)params.get(uploadParamNames[i])).getBytes("UTF-8"));
							dos.writeBytes("\r\n");
							dos.writeBytes("--" + BOUNDARY + "\r\n");
						}
					}
				}
				
				// Multipart data send
				dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"\r\n");
				dos.writeBytes("\r\n");
				
				// For a byte array stream, available() is the count of unread bytes, so a
				// 2500-byte image is written as 1024, 1024 and 452 bytes. The buffer never needs
				// to grow past its first size, and empty data writes nothing.
				int bytesAvailable = imageBuffer.available();
				int bufferSize = Math.min(bytesAvailable, BUFF_SIZE);
				
				byte[] buffer = new byte[bufferSize];
				int bytesRead = imageBuffer.read(buffer, 0, bufferSize);
				
				AppUtil.log(AppUtil.LogLevel.ERROR, "image byte is " + bytesRead);
				
				while (bytesRead > 0)
				{
					dos.write(buffer, 0, bufferSize);
					bytesAvailable = imageBuffer.available();
					bufferSize = Math.min(bytesAvailable, BUFF_SIZE);
					bytesRead = imageBuffer.read(buffer, 0, bufferSize);
				}
				
				dos.writeBytes("\r\n");
		        dos.writeBytes("--" + BOUNDARY + "--\r\n");
		        imageBuffer.close();
		        dos.flush();
		        
		        // read response
				int status = con.getResponseCode();
				AppUtil.log(AppUtil.LogLevel.ERROR, "status :" + status);
				InputStream is = null;
				// For status 400 or above the error body is read, and result stays null.
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					is = con.getErrorStream();
				} else {
					is = con.getInputStream();
				}
				
				int ch;
				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
				// The bytes are collected first and decoded once, so multibyte UTF-8 characters
				// are not split.
				while ((ch = is.read()) != -1) {
					responseBytes.write(ch);
				}
				String responseText = responseBytes.toString("UTF-8");
				if (status < HttpURLConnection.HTTP_BAD_REQUEST)
					this.result = responseText;
				AppUtil.log(AppUtil.LogLevel.ERROR, "result = " + result );
				
				// close
				dos.close();
				is.close();
				con.disconnect();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return this.result;
		}
		
		/**
		 * Runs on the UI thread through onPostExecute.
		 */
		protected void showResult(String result) {

			if(null != this.progressDialog){
				this.progressDialog.dismiss();
			}
			
			// Null covers both an error status and an exception; the toast is the user's only sign
			// of failure.
			if(result == null){
				Toast.makeText(context, context.getString(R.string.num_00056), Toast.LENGTH_LONG).show();
				if(!fromBlank){
					((MainActivity)context).setUploadState(null);					
				} else {
					((BlankActivity)context).setState(null);				
				}
			}else {				
				
				if(!fromBlank){
					// Only FILE_UPLOAD advances to COMPLETE; uploads to the board host never set
					// it, so their state is left as it was.
					if(((MainActivity)context).getUploadState() == MainActivity.UploadState.FILE_UPLOAD){
						((MainActivity)context).setUploadState(MainActivity.UploadState.COMPLETE);						
					}
					
					// what 1 tells the handler that obj holds the raw response text.
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					this.mainCallback.sendMessage(msg);					
				} else {
					if(((BlankActivity)context).getState() == BlankActivity.BlankState.FILE_UPLOAD){
						((BlankActivity)context).setState(BlankActivity.BlankState.COMPLETE);						
					}
					
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					this.blankCallback.sendMessage(msg);
				}								
			}
		}
		
		//background task
		@Override
		protected String doInBackground(String... functions) {
			return uploadInBackground(functions);
		}	
		
		@Override
		protected void onPostExecute(String result) {
			showResult(result);			
		}
		
		@Override
		protected void onPreExecute(){
			if(null != this.progressDialog){
				this.progressDialog.dismiss();
			}
			// A modal loading dialog with empty text, dismissed at the start of showResult.
			this.progressDialog = LoadingDialog.show(context, "", "", true, false, null);
		}
	}
}
