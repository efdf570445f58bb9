package de.lannetix.flyutils.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helfer zum Kopieren von Files
 * 
 */
public class FileCopier {

	private final String tag = FileCopier.class.getSimpleName();
	
	private final String downloadDirectory;
	private Context context;

	/**
	 * Erzeugt ein neues FileCopier-Objekt mit dem Download-Ordner "downloaded_db"
	 * innerhalb des Apps-Files Ordners.
	 * 
	 * @param context
	 *            Context der App
	 */
	public FileCopier(Context context) {
		this.context = context;
		this.downloadDirectory = this.context.getFilesDir() + File.separator + "downloaded_db"
				+ File.separator;
	}

	/**
	 * Kopiert ein Datei
	 * 
	 * @param file
	 *            Datei
	 * @param destination
	 *            Zieldatei
	 * @param override
	 *            Flag der angibt, ob Datei ueberschrieben werden soll
	 * @param deleteOld
	 *            Flag der angibt, ob Orignaldatei nach erfolgreichem Kopieren geloescht
	 *            werden soll
	 * @return true, wenn das Kopieren erfolgreich war
	 */
	private boolean copyFile(File file, File destination, boolean override, boolean deleteOld) {
		// Copies in 1024-byte chunks. A 2500-byte file takes reads of 1024, 1024 and 452 bytes.
		byte[] buf = new byte[1024];
		int len;
		try {
			// Thrown only to reach the catch below. An existing target without override therefore
			// yields false, not an exception.
			if (!override && destination.exists()) {
				throw new IOException("file exists, can't override");
			}
			// The mkdirs result is not checked. A failure shows up as FileNotFoundException from
			// the output stream.
			if (!destination.getParentFile().exists()) {
				destination.getParentFile().mkdirs();
			}
			// Both streams are closed on every path, also when a read or write fails.
			try (InputStream in = new FileInputStream(file);
					OutputStream out = new FileOutputStream(destination)) {
				// With a non-empty buffer, read blocks until it returns at least one byte or -1, so
				// > 0 ends the loop only at end of file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
			}
			// The source is deleted only after the copy completed. A failed delete is not
			// reported.
			if (deleteOld) {
				file.delete();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Speichert einen InputStream in eine Datei
	 * 
	 * @param is
	 *            InputStream
	 * @param destination
	 *            Zieldatei
	 * @param override
	 *            Flag der angibt, ob Datei ueberschrieben werden soll
	 * @param deleteOld
	 *            wird nicht verwendet
	 * @return true, wenn das Speichern erfolgreich war
	 */
	private boolean copyStream(InputStream is, File destination, boolean override, boolean deleteOld) {
		byte[] buf = new byte[1024];
		int len;
		try {
			if (!override && destination.exists()) {
				throw new IOException("file exists, can't override");
			}
			if (!destination.getParentFile().exists()) {
				destination.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(destination)) {
				while ((len = is.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
			}
			// On success this method closes the caller's stream, so the stream can't be reused
			// afterwards.
			is.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The public variants always overwrite and keep the source.
	 */
	public boolean copyFile(File file, File destination) {
		return copyFile(file, destination, true, false);
	}

	public boolean copyStream(InputStream is, File destination) {
		return copyStream(is, destination, true, false);
	}

}
