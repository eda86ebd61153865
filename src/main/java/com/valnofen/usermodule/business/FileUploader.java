/*
 * Uploads one local file to a given URL as a multipart POST and reports the outcome through
 * FileUploadListener. upload() first asks UserModule for a token asynchronously, then sends the
 * file and token together in one request. The listener receives progress while bytes are written,
 * the server-returned URL on success, or a message from whichever step failed.
 */
package com.valnofen.usermodule.business;

import com.valnofen.usermodule.business.net.obj.NetUploadFile;
import com.google.gson.Gson;
import com.goyourfly.ln.Ln;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class FileUploader {

	/**
	 * Message passed to uploadException when the file is missing, either at construction or when
	 * it is attached to the request.
	 */
	public static final String ERROR_FILE_NOT_EXIST = "ERROR_FILE_NOT_EXIST";
	private FileUploadListener mListener;
	private File mFile;
	private String mUrl;

	public interface FileUploadListener {
		void uploadSuccess(String url);

		void uploadProgress(int current, int total);

		void uploadException(String msg);
	}
	
	public FileUploader(FileUploadListener uploadListener, String url, String filePath) {
		mFile = new File(filePath);
		mUrl = url;
		mListener = uploadListener;
		// The missing-file check only notifies the listener; the object is still built and
		// upload() can still be called afterwards.
		if (!mFile.exists()) {
			uploadListener.uploadException(ERROR_FILE_NOT_EXIST);
		}
	}

	public void upload() {
		final Gson gson = new Gson();
		// The request is built only once a token arrives, so nothing is sent when onError fires
		// instead.
		UserModule.getInstance().getToken(
				new UserModule.OnReceiveTokenListener() {
					@Override
					public void onReceive(String token, String loginPlatform) {
						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams params = new RequestParams();
						try {
							// RequestParams.put with a File declares FileNotFoundException, so a
							// file that disappears between construction and this point ends the
							// upload here with ERROR_FILE_NOT_EXIST.
							params.put("file", mFile);
							params.put("token", token);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							mListener.uploadException(ERROR_FILE_NOT_EXIST);
							return;
						}
						client.post(mUrl, params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								NetUploadFile resp = gson.fromJson(new String(responseBody), NetUploadFile.class);
								// The server's own result flag decides the outcome even on an HTTP
								// success: false sends its reason to uploadException instead of a
								// URL.
								if (resp.getResult().isResult()) {
									mListener.uploadSuccess(resp.getUrl());
								} else {
									mListener.uploadException(resp.getResult().getReason());
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								Ln.e(error);
								mListener.uploadException(error.getMessage());
							}

							@Override
							public void onProgress(int bytesWritten, int totalSize) {
								mListener.uploadProgress(bytesWritten, totalSize);
							}
						});
					}

					@Override
					public void onError(String error) {
						mListener.uploadException(error);
					}
				});

	}

}
