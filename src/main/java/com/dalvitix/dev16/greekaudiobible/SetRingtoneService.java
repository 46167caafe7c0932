/*
 * Handles each intent on the IntentService worker thread: it reads the track, its assets folder
 * and the type from extras, then broadcasts a reply locally. The reply starts as ERROR with the
 * request's extras copied in, and becomes RINGTONE_SET only if setRingtone returns without
 * throwing. setRingtone derives a file name and MIME type from the track's uri. It opens the
 * source from assets, from the cached copy or from a temporary download, then writes it through
 * MediaStore on API 29 and later, or straight into the public directory before that. Finally it
 * makes the new entry the default.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it to
 * the shared storage folder of that kind, registers it with MediaStore and makes it the default
 * through RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result = new Intent(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries the request's extras, so it names the same item, folder and type.
		result.putExtras(intent);

		// A null item skips all work and the ERROR reply is sent.
		if (item != null) {
			try {
				setRingtone(item, folder, type);
				result.setAction(ACTION_RINGTONE_SET);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			// For example, a uri ending in "/" has no last segment, so the name is guessed from
			// the whole URL.
			name = URLUtil.guessFileName(item.uri, null, null);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// If MimeTypeMap gives nothing or a non-audio type, "audio/" + extension is used, or
		// "audio/mpeg" when there is no extension.
		if (mimeType == null || !mimeType.startsWith("audio/")) {
			mimeType = extension.length() > 0 ? "audio/" + extension : "audio/mpeg";
		}
		ContentResolver resolver = getContentResolver();
		File download = null;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		try {
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else {
				// The offline copy is used when it exists. Otherwise the track is fetched into a
				// temporary cache file, which the outer finally deletes.
				File copy = AudioCacheService.cacheFile(this, item.uri);
				if (!copy.exists()) {
					download = File.createTempFile("ringtone", null, getCacheDir());
					FileFetcher.fetch(item.uri, download, "audio/*", null, null);
					copy = download;
				}
				in = new FileInputStream(copy);
			}

			Uri target;
			try {
				// On API 29 and later the file is placed through RELATIVE_PATH. If the copy fails,
				// the new MediaStore row is deleted, so no empty entry is left.
				if (Build.VERSION.SDK_INT >= 29) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					target = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (target == null) {
						throw new IOException("MediaStore refused " + name);
					}
					try {
						copy(in, resolver.openOutputStream(target));
					} catch (IOException e) {
						resolver.delete(target, null, null);
						throw e;
					}
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					File file = new File(dir, name);
					dir.mkdirs();
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					// Any existing row for the same path is removed before the insert, so the file
					// is not registered twice.
					resolver.delete(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
							MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
					target = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
			} finally {
				// The source is closed in both branches, even when the insert or the copy throws.
				in.close();
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, target);
		} finally {
			if (download != null) {
				// The temporary download is removed whether or not the ringtone was set.
				download.delete();
			}
		}
	}

	/**
	 * Closes out but leaves in to the caller. A null out, from openOutputStream, becomes an
	 * IOException.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) {
			throw new IOException("No output stream");
		}
		try {
			byte[] buffer = new byte[65536];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
