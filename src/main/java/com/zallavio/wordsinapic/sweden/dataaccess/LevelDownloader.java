package com.zallavio.wordsinapic.sweden.dataaccess;

import android.os.AsyncTask;

import com.zallavio.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the levels from the given one on and stores them, then saves that level's picture as
 * level_<level>.jpg in the cache directory. levelDownloaded runs only once the picture is saved;
 * levelDownloadCompleted runs after it, or alone when the level or its picture could not be had.
 * Both run on the UI thread.
 */
public class LevelDownloader implements AsyncTaskCompleteListener<String> {
	private WordsInAPic app;
	private LevelDownloaderCompleteListener listener;
	private int level;
	private String languageCode;
	
	public interface LevelDownloaderCompleteListener {
		void levelDownloaded();
		void levelDownloadCompleted();
	}
	
	public LevelDownloader(WordsInAPic app, LevelDownloaderCompleteListener listener, int level) {
		this.app = app;
		this.listener = listener;
		this.level = level;
		this.languageCode = app.getResources().getString(R.string.LANGUAGE_CODE);
		// The download starts in the constructor. AsyncTask.execute must be called on the UI
		// thread.
		new JsonDownloadTask(this).execute("https://" + ZallavioDB.getHostName() + "/get-levels.php?language=" + languageCode + "&from=" + level);
	}
	
	@Override
	public void onTaskComplete(String result, String url) {
		boolean levelFound = false;
		try {
			// "" and any answer that is not an array throw here, so levelFound stays false.
			JSONArray levels = new JSONArray(result);
			for (int i = 0; i < levels.length(); i++) {
				JSONObject levelJson = levels.getJSONObject(i);
				// Every level in the answer is saved, not only the requested one. Those saved
				// before a malformed entry are kept.
				app.saveDownloadedLevel(languageCode, levelJson);
				if (levelJson.optInt("level") == level) levelFound = true;
			}
		} catch (JSONException ex) {
		}
		// The picture is fetched only if the answer held the requested level; otherwise only
		// levelDownloadCompleted runs.
		if (levelFound) new ImageDownloadTask().execute("https://" + ZallavioDB.getHostName() + "/level-image.php?language=" + languageCode + "&level=" + level);
		else listener.levelDownloadCompleted();
	}
	
	private class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... urls) {
			File image = new File(app.getCacheDir(), "level_" + level + ".jpg");
			// The bytes go to a .part file first, so a partial download never appears under the
			// real name.
			File part = new File(app.getCacheDir(), "level_" + level + ".jpg.part");
			try {
				OutputStream out = new FileOutputStream(part);
				int total;
				try {
					// A 2xx answer with an empty body gives total 0 and counts as not saved.
					total = JsonDownloadTask.download(urls[0], out);
				} finally {
					out.close();
				}
				// The picture only appears under its real name once complete, since callers
				// take an existing file as a finished download.
				return total > 0 && part.renameTo(image);
			} catch (Exception e) {
				return false;
			} finally {
				// After a successful rename the .part file is gone, so this only removes what a
				// failed download left.
				part.delete();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean saved) {
			// levelDownloaded always comes before levelDownloadCompleted, which runs in every
			// case.
			if (saved) listener.levelDownloaded();
			listener.levelDownloadCompleted();
		}
	}
}
