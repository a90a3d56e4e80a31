/*
 * Lazily loads three bundled fonts by copying each raw resource into the cache directory and
 * building a Typeface from that file. Each typeface is kept in a static field once it loads. A
 * failed load returns null, so the next call to that getter tries again.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontProvider {
	private static final String logTag = FontProvider.class.getSimpleName();
	private static Typeface lightTypeface;
	private static Typeface semiboldTypeface;
	private static Typeface regularTypeface;

	public static Typeface getSemiboldTypeface(Context context) {
		if (semiboldTypeface == null) {
			semiboldTypeface = loadFontResource(context, R.raw.opensans_semibold_ttf);
		}
		return semiboldTypeface;
	}

	public static Typeface getLightTypeface(Context context) {
		if (lightTypeface == null) {
			lightTypeface = loadFontResource(context, R.raw.opensans_light_ttf);
		}
		return lightTypeface;
	}

	public static Typeface getRegularTypeface(Context context) {
		if (regularTypeface == null) {
			regularTypeface = loadFontResource(context, R.raw.opensans_regular_ttf);
		}
		return regularTypeface;
	}

	private static Typeface loadFontResource(Context context, int resourceId) {
		// The file is named after the full resource name, so each font gets its own cache file.
		File file = new File(context.getCacheDir() + "/" + context.getResources().getResourceName(resourceId));
		InputStream inputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] bytes;
		try {
			if (!file.exists()) {
				// A resource name has the form package:type/entry, so the file sits in a
				// subdirectory that may need creating first.
				file.getParentFile().mkdirs();
			}
			inputStream = context.getResources().openRawResource(resourceId);
			// The buffer is sized by available(). The loop keeps reading until read returns zero
			// or -1, so the copy does not depend on one read filling the buffer.
			bytes = new byte[inputStream.available()];
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
			int offset;
			while ((offset = inputStream.read(bytes)) > 0) {
				bufferedOutputStream.write(bytes, 0, offset);
			}
			// The file is rewritten on every load, even when it already exists from an earlier
			// run.
			return Typeface.createFromFile(file);
		} catch (Exception e) {
			// the font stays null and the next call tries again
		} finally {
			try {
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}
}
