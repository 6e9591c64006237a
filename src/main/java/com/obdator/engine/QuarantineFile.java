/*
 * Represents one quarantined item on disk, created in one of two ways. The first constructor
 * copies an installed app's APK or a detected file into a new ".wqf.temp" file, writing a 2-byte
 * big-endian header length, a JSON header, and then the raw bytes. For a file it also deletes the
 * original. For an app it also saves the icon as a ".png" beside it. commitQuarantine must then
 * rename the temp file to its final ".wqf" name. The second constructor reopens an existing ".wqf"
 * by parsing that header, and restoreTo and delete later work on the same path.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuarantineFile is a representation of a file in quarantine.
 *
 */
public final class QuarantineFile {
	// Data fields common to all quarantine files
	private MalwareFoundType type;
	/**
	 * Empty until quarantine() or the loading constructor sets it; it ends in ".wqf.temp" until
	 * commitQuarantine succeeds.
	 */
	private String quarantinePath = "";
	/**
	 * False when the header could not be read, including a missing file or a bad length; an
	 * unrecognized version still counts as loaded.
	 */
	private boolean metadataLoaded;

	// Quarantined installed app fields
	private String packageName = "";
	private String packageDisplayName = "";

	// Quarantined file fields
	private String originalPath = "";

	// Data fields common to quarantined installed apps AND quarantined files
	private String quarantineDir = "";
	/**
	 * Set only when an icon was written; the loading constructor derives it by swapping the text
	 * after the last dot for "png".
	 */
	private String iconPath = "";
	private BitmapDrawable icon = null;
	
	/**
	 * Written to the header only when non-empty, and passed to MetadataResolver to fill in missing
	 * metadata fields.
	 */
	private String definitionId = "";
	private DefinitionMetadata definitionMetadata = null;
	
	protected QuarantineFile(Context context, String quarantineDir, MalwareFoundItem item)
			throws IOException, JSONException {
		type = item.getMalwareFoundType();
		this.quarantineDir = quarantineDir;
		definitionMetadata = item.getDefMetadata(context);

		// For an app whose package lookup fails, the exception is only printed, so the object is
		// built with no file copied and an empty quarantinePath.
		if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
			// Quarantine apk file
			InstalledAppItem app = (InstalledAppItem) item;
			packageName = app.getPackageName();
			packageDisplayName = app.getDisplayName();

			try {
				String sourceDir = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
				icon = toBitmapDrawable(context, context.getPackageManager().getApplicationIcon(packageName));
				// The APK copy passes false, so the installed app's own file is never deleted
				// here.
				if (!quarantine(context, sourceDir, false))
					throw new IOException("Could not quarantine " + sourceDir);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// Quarantine regular file
			originalPath = ((MalwareFoundItemFile) item).getFilePath();
			if (!quarantine(context, originalPath, true))
				throw new IOException("Could not quarantine " + originalPath);
		}
	}

	// Loads an existing quarantine file from its header
	protected QuarantineFile(Context context, String quarantineDir, String quarantinePath) {
		this.quarantinePath = quarantinePath;
		// The icon path is formed by dropping everything from the last dot and adding ".png", so
		// "dir/x.wqf" gives "dir/x.png".
		iconPath = quarantinePath.substring(0, quarantinePath.lastIndexOf(".")) + ".png";
		this.quarantineDir = quarantineDir;
		metadataLoaded = loadMetadata(context);
	}
	
	// Returns the drawable as a BitmapDrawable, drawing it onto a new bitmap when needed
	private static BitmapDrawable toBitmapDrawable(Context context, Drawable drawable) {
		if (drawable instanceof BitmapDrawable)
			return (BitmapDrawable) drawable;
		// A drawable with no intrinsic size reports -1, so each side is clamped to at least 1
		// pixel for a valid bitmap.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// Generates a unique base filename inside the given directory
	private String uniqueBaseName(String path) {
		// The name is appended to the directory string as is, so a path separator is present only
		// if quarantineDir ends with one. If any of the three derived files already exists, "_1",
		// "_2" and so on are appended until none does.
		String base = String.format("%sAPK%016X", path, System.nanoTime());
		String candidate = base;
		for(int i=0;quarantineFilesExist(candidate);candidate=(base+"_"+Integer.toString(++i)));
		return candidate;
	}
	
	private boolean quarantineFilesExist(String base) {
		String iconPath = base + ".png";
		String pathName = base + ".wqf";
		String tmpPath = pathName + ".temp";
		return (new File(iconPath).exists() || new File(pathName).exists() || new File(tmpPath).exists());
	}

	private boolean quarantine(Context context, String pathname, boolean deleteOriginal) throws IOException,
			JSONException {
		// Reserving the base name before writing means the icon, temp file and final ".wqf" can
		// never clash with another quarantined item.
		String quarantinePathTmpName = uniqueBaseName(quarantineDir);
		File pathFile = new File(pathname);
		File quarantineIconFile = new File(quarantinePathTmpName + ".png");
		File quarantinePathTmpFile = new File(quarantinePathTmpName + ".wqf.temp");
		quarantinePath = quarantinePathTmpFile.getAbsolutePath();

		Log2.debug(String.format("Quarantining %s to %s", pathname, quarantinePath));
		try {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			new File(quarantineDir).mkdirs();

			if (icon != null) {
				// write out icon
				iconPath = quarantineIconFile.getAbsolutePath();
				fos = new FileOutputStream(quarantineIconFile);
				try {
					// PNG is lossless, so the 0 quality value does not degrade the saved icon.
					icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, fos);
				} finally {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}

			fis = new FileInputStream(pathFile);
			try {

				fos = new FileOutputStream(quarantinePathTmpFile);

				try {

					// prepare our header
					JSONObject header = new JSONObject();
					header.put("version", 2);
					header.put("type", type.toString());
					header.put("originalFile", pathname);

					if (definitionId != null && definitionId.length() > 0)
						header.put("definitionID", definitionId);

					if (type == MalwareFoundType.InstalledApp) {
						// add deviant-specific data to header
						header.put("packageName", packageName);
						header.put("packageDisplayName", packageDisplayName);
					}
					
					if (definitionMetadata != null) {
						header.put("definitionMetadata", definitionMetadata.toJSON());
					}

					// Uses the platform default charset; loadMetadata decodes with the same
					// default, so the header round-trips only on a device with the same charset.
					byte[] bytes = header.toString().getBytes();
					// The length must fit the 2-byte prefix. On this early return the temp file
					// already created is left on disk.
					if (bytes.length > 65535) {
						Log2.error("Quarantine file with header greater than 65535 in length found");
						fis.close();
						fos.close();

						return false;
					}

					// write header length to wqf file (2 bytes)
					fos.write((bytes.length & 0xFF00) >> 8);
					// Big-endian split: a 300-byte header is written as 0x01 then 0x2C, and
					// readers rebuild it as (0x01 << 8) + 0x2C = 300.
					fos.write((bytes.length & 0xFF));

					// write the JSON header to wqf file
					fos.write(bytes);

					// copy the bytes
					byte[] buf = new byte[1024];
					int len;
					while ((len = fis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}

				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}

			if (deleteOriginal) {
				if (pathFile.exists()) {
					// If the original cannot be deleted the copy stays as a temp file and false is
					// returned, which the constructor turns into an IOException.
					if (!pathFile.delete()) {
						Log2.debug(String.format("Quarantining %s to %s failed", pathname, quarantinePathTmpFile.getAbsolutePath()));
						return false;
					}
				}
				// Runs only after the original is gone (or was already missing), so
				// FileQuarantineRemover is told only about paths no longer on disk.
				FileQuarantineRemover.handleRemoved(context, pathname);
			}
			return true;

		} catch (FileNotFoundException e) {
			Log2.error("FileNotFoundException writing quarantine file: " + e.getMessage());
			throw e;
		} catch (IOException e) {
			Log2.logException("IOException writing quarantine file", e);
			throw e;
		} catch (JSONException e) {
			Log2.logException("JSONException writing quarantine file", e);
			throw e;
		}
	}
	
	public DefinitionMetadata refreshDefinitionMetadata(Context context) {
		// Update any missing definition fields, specifically definitionId
		definitionMetadata = MetadataResolver.resolveForContext(context, definitionMetadata, definitionId);
		return definitionMetadata;
	}
	
	private String stripTempSuffix(String filename) {
		if (filename != null && filename.endsWith(".temp"))
			return filename.substring(0, filename.length()-(5));
		return filename;
	}
	
	protected void commitQuarantine() {
		String quarantinePathWithoutTmpSuffix = stripTempSuffix(quarantinePath);
		// On a failed rename quarantinePath keeps the temp name, so later delete and restoreTo
		// still find the file.
		boolean success = new File(quarantinePath).renameTo(new File(quarantinePathWithoutTmpSuffix));
		if (success) {
			quarantinePath = quarantinePathWithoutTmpSuffix;
		}
	}

	private boolean loadMetadata(Context context) {
		boolean result = false;
		Log2.debug("Reading metadata for quarantine file " + quarantinePath);

		File quarantineFile = new File(quarantinePath);
		// Cuts the last three characters and adds "png", so "x.wqf" maps to "x.png", matching the
		// name the icon was written under.
		File quarantineIconFile = new File(quarantinePath.substring(0, quarantinePath.length() - 3) + "png");
		if (quarantineIconFile.exists()) {
			icon = new BitmapDrawable(quarantineIconFile.getAbsolutePath());
		}

		if (quarantineFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(quarantineFile);

				// read() returns -1 at end of file, so an empty file gives (-1 << 8) + -1 = -257
				// and is treated as corrupt.
				int len = (fis.read() << 8) + fis.read();
				if (len < 0) {
					// corrupt quarantine file -- no header
					quarantineFile.delete();
					quarantineIconFile.delete();
					fis.close();
				} else {
					byte[] headerBuf = new byte[len];
					fis.read(headerBuf, 0, len);
					String headerStr = new String(headerBuf);
					JSONObject meta = new JSONObject(headerStr);

					if (meta.getInt("version") == 1 || meta.getInt("version") == 2) {
						// read data from JSON header

						type = MalwareFoundType.valueOf(meta.getString("type"));

						originalPath = meta.getString("originalFile");

						if (type == MalwareFoundType.InstalledApp) {
							// read app-specific data from header
							packageName = meta.getString("packageName");
							packageDisplayName = meta.getString("packageDisplayName");
						}

						// Version 1 and 2 headers share these fields; only version 2 may carry a
						// stored definitionMetadata object.
						definitionId = meta.optString("definitionID", "");					
						
						if (meta.getInt("version") == 2) {
							if (meta.has("definitionMetadata")) {
								definitionMetadata = new DefinitionMetadata(meta.getJSONObject("definitionMetadata"));
							}
						}
						
						// Runs on every successful load, so metadata missing from the header is
						// filled in from definitionId.
						refreshDefinitionMetadata(context);
						

					} else {
						Log2.debug("Unrecognized header version in quarantine file " + quarantinePath);
					}

					fis.close();
					result = true;
				}
			} catch (FileNotFoundException e) {
				Log2.logException("FileNotFoundException reading quarantine file", e);
			} catch (IOException e) {
				Log2.logException("IOException reading quarantine file", e);
			} catch (JSONException e) {
				Log2.logException("JSONException reading quarantine file", e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			Log2.debug(String.format("Loading metadata failure: quarantine file %s no longer exists", quarantinePath));
		}

		return result;
	}

	protected boolean isLoaded() {
		return metadataLoaded;
	}
	
	public String getOriginalPath() {
		return originalPath;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getPackageDisplayName() {
		return packageDisplayName;
	}
	
	public Drawable getIcon() {
		return icon;
	}

	public MalwareFoundType getMalwareFoundType() {
		return type;
	}

	public String getQuarantinePath() {
		return quarantinePath;
	}
	
	protected boolean delete() {
		// The icon is removed only when the main file was deleted and an icon was loaded, so a
		// failed delete leaves both files in place.
		if (new File(quarantinePath).delete()) {
			if (icon != null) {
				new File(iconPath).delete();
			}
			return true;
		}
		return false;
	}

	/**
	 * Extracts the quarantined file to the given path.
	 * 
	 * @throws IOException
	 */
	protected void restoreTo(String path) throws IOException {
		Log2.debug("Restoring file " + path);
		File quarantinedFile = new File(quarantinePath);
		File restoredFile = new File(path);

		// An existing target is never overwritten; the restore then fails, so the quarantined copy
		// is kept.
		if (!restoredFile.exists()) {
			restoredFile.getParentFile().mkdirs();
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(quarantinedFile);
				fos = new FileOutputStream(restoredFile);

				// strip off JSON header
				int len = (fis.read() << 8) + fis.read();
				fis.skip(len);

				// copy the bytes
				byte[] buf = new byte[1024];
				while ((len = fis.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}

				fis.close();
				fos.close();
				Log2.debug("Successfully restored file " + path);
				return;
			} catch (FileNotFoundException e) {
				Log2.logException("FileNotFoundException restoring quarantine file", e);
				throw e;
			} catch (IOException e) {
				Log2.logException("IOException restoring quarantine file", e);
				throw e;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// Reached only when the target already exists, since a successful copy returns and a
		// failed one rethrows.
		throw new IOException("Restore target exists: " + path);
	}
}
