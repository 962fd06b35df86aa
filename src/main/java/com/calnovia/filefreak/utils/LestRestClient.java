package com.calnovia.filefreak.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.google.gson.Gson;

/**
 * Client of the local face detection service. Its address is the system property
 * filefreak.faceServiceUrl, by default http://127.0.0.1:8765. Errors are logged; detectFace then
 * answers "[]" (no faces) and getLabel null.
 */
public class LestRestClient {

	public static final String URL_PROPERTY = "filefreak.faceServiceUrl";
	private static final String DEFAULT_URL = "http://127.0.0.1:8765";

	private static LestRestClient instance;

	private HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
	private Gson gson = new Gson();

	public static synchronized LestRestClient getInstance() {
		if (instance == null) {
			instance = new LestRestClient();
		}
		return instance;
	}

	/**
	 * Waits up to about five seconds for the service, which may have been started just before.
	 */
	public void initService() {
		for (int i = 0; i < 10; i++) {
			try {
				post("/init", "", 2);
				return;
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException err) {
				return;
			}
		}
	}

	/**
	 * Sends the stored tagged faces to the service.
	 */
	public void loadDataService() {
		try {
			post("/faces/load", gson.toJson(FileFreakConfigurer.getInstance().tagedFaces), 10);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Returns the JSON list of LestImageFace found in the image.
	 */
	public String detectFace(String path) {
		try {
			Map<String, String> body = new HashMap<>();
			body.put("path", path);
			return post("/faces/detect", gson.toJson(body), 30);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			return "[]";
		}
	}

	/**
	 * Returns the label the service knows for the face, or null.
	 */
	public String getLabel(String faceJson) {
		try {
			String label = post("/faces/label", faceJson, 5);
			return label.isEmpty() ? null : label;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			return null;
		}
	}

	/**
	 * Teaches the service a labelled face.
	 */
	public void putLabel(String faceJson) {
		try {
			post("/faces", faceJson, 5);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Whether the service answers now.
	 */
	public boolean isRunning() {
		try {
			post("/init", "", 2);
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	public void shutdown() {
		try {
			post("/shutdown", "", 2);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private String post(String path, String body, int timeoutSeconds) throws Exception {
		String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
				.timeout(Duration.ofSeconds(timeoutSeconds))
				.header("Content-Type", "application/json; charset=utf-8")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new Exception("face service " + path + ": HTTP " + response.statusCode());
		}
		return response.body();
	}
}
