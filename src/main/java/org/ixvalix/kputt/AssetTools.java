/*
 * Unpacks a zip archive bundled in the app's assets into a fixed folder on external storage, at
 * most once per process. installGame makes sure the folder exists, streams the asset through
 * unzip, and then sets a static flag so later calls return "assetsUnpacked" without touching
 * storage. Results come back as strings that the caller compares: "assetsUnpacked", "noSDCard", or
 * the text of any exception thrown.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetTools {
	public static final String GAME_FOLDER = "/sdcard/org.ixvalix.kputt/";
	public static final String GAME_ZIP = "gamedata.zip";

	private static boolean assetsUnpacked = false;

	/**
	 * The folder counts as usable if it already exists or a single-level mkdir succeeds; mkdir
	 * does not create missing parent folders, so a missing parent gives false.
	 */
	private static boolean hasSDCard(File folder) {
		if (folder.exists())
			return true;
		else
			return (folder.mkdir());
	}

	/**
	 * Synchronized, so two callers cannot unpack at the same time; the flag is set only after a
	 * complete unzip, so a failed run is tried again on the next call.
	 */
	public static synchronized String installGame(Context context) {
		String returnValue;

		if (assetsUnpacked) {
			returnValue = "assetsUnpacked";
		} else {
			try {
				File folder = new File(GAME_FOLDER);

				if (hasSDCard(folder)) {
					Log.d("AssetTools", "Installing " + GAME_ZIP + " in "
							+ folder);

					AssetTools.unzip(context.getAssets().open(GAME_ZIP),
							folder);
					assetsUnpacked = true;
					returnValue = "assetsUnpacked";
				} else {
					returnValue = "noSDCard";
				}
			} catch (Exception e) {
				Log.e("AssetTools", e.toString());
				returnValue = e.toString();
			}
		}

		return returnValue;
	}

	private static void unzip(InputStream stream, File unzipPath)
			throws IOException {
		// The raw stream is closed here because on this path no ZipInputStream exists yet to close
		// it in the finally block.
		if (!unzipPath.isDirectory()) {
			stream.close();
			throw new IOException("Invalid Unzip destination " + unzipPath);
		}

		ZipInputStream zipStream = new ZipInputStream(stream);
		ZipEntry entry;

		try {
			while ((entry = zipStream.getNextEntry()) != null) {
				String fileName = unzipPath.getAbsolutePath() + File.separator
						+ entry.getName();

				if (!entry.isDirectory()) {
					// FileOutputStream does not create parent folders, so a file entry relies on
					// its folder having been made by an earlier directory entry in the archive.
					FileOutputStream stowStream = new FileOutputStream(fileName);
					byte[] buffer = new byte[1024];
					int count;

					try {
						while ((count = zipStream.read(buffer)) != -1) {
							stowStream.write(buffer, 0, count);
						}
					} finally {
						stowStream.close();
					}
				} else {
					File path = new File(fileName);
					if (!path.exists()) {
						if (!path.mkdirs()) {
							throw new IOException(
									"Unable to create folder "
											+ path);
						}
					}
				}
				zipStream.closeEntry();
			}
		} finally {
			// Also closes the archive's stream under it.
			zipStream.close();
		}
	}
}
