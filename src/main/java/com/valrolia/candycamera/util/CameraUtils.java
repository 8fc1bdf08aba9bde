/*
 * Static helpers shared across the camera app. init unpacks a masked zip of assets from the APK
 * into an in-memory map, clears the shader and resource caches and wraps the default shared
 * preferences, so it must run before readAssetString, loadAssetBitmap, createIconButton or
 * getPrefs. GL code compiles shaders through compileShader, which caches shader handles by source
 * text and adds compile time to a running total. Photo code writes JPEGs into a public Pictures
 * folder, bakes rotation and mirroring into the pixels, copies EXIF tags and asks the media
 * scanner to index the result. The rest builds buttons and backgrounds, converts rotations and dp,
 * and sizes preview and capture frames from the app's memory class.
 */
package com.valrolia.candycamera.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valrolia.candycamera.MainActivity;
import com.valrolia.candycamera.SettingsReader;
import com.valrolia.candycamera.effects.NativeEffects;
import com.valrolia.candycamera.gl.GlResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class CameraUtils {

	/**
	 * Built by init; null until init has run.
	 */
	private static SettingsReader prefs;
	
	/**
	 * Milliseconds spent uploading, compiling and checking shaders on cache misses since the last
	 * reset.
	 */
	private static long shaderTimeTotal = 0;
	/**
	 * Set by callers through setElapsedTime; reset sets it back to zero together with
	 * shaderTimeTotal.
	 */
	private static long elapsedTime = 0;
	/**
	 * Maps shader source text to its GL shader handle (Integer). reset swaps in an empty map, so
	 * after a reset every source is compiled again.
	 */
	private static HashMap shaderCache = new HashMap();
	/**
	 * Handed out by getResourceCache. reset replaces the map rather than clearing it, so a caller
	 * still holding the old reference keeps the old entries.
	 */
	private static HashMap resourceCache = new HashMap();
	/**
	 * Maps each asset path inside the archive to its bytes. Stays null until the first
	 * unpackAssets, which fills it once; reset does not clear it.
	 */
	private static HashMap unpackedAssets = null;
	/**
	 * Key text for applyXorMask, used only after swapCharPairs. Its char length sets where the key
	 * index wraps.
	 */
	private static String scrambleKey = "hTar eaotnhcoae  uapacapacm luvanei pmarons ot hhtgok ev nrcol.p";
	/**
	 * Null until supportsProgramBinary first reads the GL extension string; the answer is cached
	 * after that.
	 */
	private static Boolean hasProgramBinary = null;
	/**
	 * Computed lazily by getDeviceId and then kept for the life of the process.
	 */
	private static String deviceId;
	static Toast toast = null;
	
	/**
	 * Order matters. Assets are unpacked first, and only on the first call. Then counters and
	 * caches are cleared. The prefs wrapper is rebuilt on every call.
	 */
	public static void init(Context context) {
		unpackAssets(context);
		reset();
		prefs = new SettingsReader(PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	public static SettingsReader getPrefs() {
		return prefs;
	}
	
	/**
	 * Zeroes both counters and replaces both cache maps. Unpacked assets and prefs are left as
	 * they are.
	 */
	public static void reset(){
		setShaderTimeTotal(0);
		setElapsedTime(0);
		shaderCache = new HashMap();
		resourceCache = new HashMap();
	}

	public static long getShaderTimeTotal() {
		return shaderTimeTotal;
	}

	public static void setShaderTimeTotal(long shaderTimeTotal) {
		CameraUtils.shaderTimeTotal = shaderTimeTotal;
	}
	public static long getElapsedTime() {
		return elapsedTime;
	}

	public static void setElapsedTime(long elapsedTime) {
		CameraUtils.elapsedTime = elapsedTime;
	}

	public static HashMap getResourceCache() {
		return resourceCache;
	}
	
    /**
     * Returns the cached handle when the same source text was compiled before, even if shaderType
     * or resources differ. Otherwise it creates a shader through resources, uploads and compiles
     * it, and checks for GL errors after each step. A failed compile is logged and sent to
     * Analytics, and it throws only when analytics is disabled.
     */
    public static int compileShader(GlResources resources, int shaderType, String src, String debugShaderName) {
    	int shader;
    	// Shaders are cached by their source text
    	if (shaderCache.containsKey(src)) {
    		shader = (Integer) shaderCache.get(src);
    	}
    	else{
    		shader = resources.createShader(shaderType);
    		// The timing covers upload, compile and status check, but not createShader.
    		long timeBefore = System.currentTimeMillis();
    		GLES20.glShaderSource(shader, src);
            checkGlError();
    		GLES20.glCompileShader(shader);
            checkGlError();
            boolean ok = NativeEffects.isShaderCompilationOk(shader);
            checkGlError();
            setShaderTimeTotal(System.currentTimeMillis() - timeBefore + getShaderTimeTotal());
            if (!ok) {
                String info = GLES20.glGetShaderInfoLog(shader);
            	logDebug("glsl",  "Error when compiling shader '" + debugShaderName + "'");
            	logDebug("glsl", info);
            	Analytics.logEvent("ShaderCompilationError", "shader", debugShaderName, "log", info);         	
            	// With analytics enabled a failed compile does not throw, and the bad handle is
            	// still returned.
            	if ( !Analytics.isEnabled() ) fail();
            }
            // Stored even after a failed compile, so the same source is not tried again until
            // reset.
            shaderCache.put(src, shader);    		
    	}
        return shader;
    }

    public static FloatBuffer toFloatBuffer(float[] array) {
        // A direct buffer in native byte order is the layout GL attribute pointers read. At 4
        // bytes per float, 12 floats take 48 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        // Rewinds to the start, because put left the position at the end of the data.
        floatBuffer.position(0);
        return floatBuffer;
    }

	/**
	 * Decodes an unpacked asset as UTF-8 text. Throws IllegalStateException through fail when the
	 * path is not among the unpacked entries.
	 */
	public static String readAssetString(String assetPath) {
		if (!unpackedAssets.containsKey(assetPath)) {
			fail();
		}
		final byte[] assetBytes = (byte[]) unpackedAssets.get(assetPath);
		String result = assetPath;
		try {
			result = new String(assetBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			fail();
		}
		return result;
	}

	/**
	 * Reads in 4 KB chunks until read returns 0 or -1, and returns all bytes read so far. An
	 * IOException becomes IllegalStateException through fail. The stream is not closed here;
	 * callers close it.
	 */
	private static byte[] readAll(InputStream aInputStream) {
		ByteArrayOutputStream aOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4 * 1024];
		int bytesRead;
		try {
			bytesRead = aInputStream.read(buffer, 0, buffer.length);
			while (bytesRead > 0) {
				aOutputStream.write(buffer, 0, bytesRead);
				bytesRead = aInputStream.read(buffer, 0, buffer.length);
			}
			aOutputStream.flush();
		} catch (IOException e) {
			fail();
		}
		return aOutputStream.toByteArray();
	}

    /**
     * Throws through fail when the name is missing. BitmapFactory returns null if the bytes are
     * not a decodable image.
     */
    public static Bitmap loadAssetBitmap(String name) {
        if (!unpackedAssets.containsKey(name)) {
            fail();
        }
        byte[] bytes = (byte[])unpackedAssets.get(name);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Only logs and never throws. glGetError returns one pending error flag per call, so a single
     * call logs at most one code.
     */
    public static void checkGlError() {
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            logDebug("glError", String.valueOf(err));
        }
    }

	/**
	 * Close errors are ignored on purpose, so this can sit in finally blocks without masking an
	 * earlier exception.
	 */
	public static void closeQuietly(InputStream closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Swaps each adjacent pair of characters and leaves an odd last character in place. For
	 * example "abcde" becomes "badce". Applying it twice gives back the input.
	 */
	private static String swapCharPairs(String input) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < input.length(); i += 2) {
			if (i + 1 < input.length()) {
				builder.append(input.charAt(i + 1));
			}
			builder.append(input.charAt(i));
		}
		return builder.toString();
	}

	// Inverts each byte and XORs it with the repeating key
	private static void applyXorMask(byte[] arr) {
		// The key bytes come from the pair-swapped scrambleKey, not from the field as written.
		byte[] xor_pattern = null;
		try {
			xor_pattern = swapCharPairs(scrambleKey).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// Reached only if UTF-8 encoding were unavailable.
		if (xor_pattern == null) {
			fail();
		}
		int k = 0;
		for (int i = 0; i < arr.length; i++) {
			// Worked example: byte 0x0F inverts to 0xF0, and with key byte 0x41 it becomes 0xF0 ^
			// 0x41 = 0xB1. Because inverting and XOR each undo themselves, running the mask twice
			// restores the input.
			final int negByte = 0xFF - (((int) arr[i]) & 0xFF);
			final int keyByte = xor_pattern[k] & 0xFF;
			arr[i] = (byte) ((negByte ^ keyByte) & 0xFF);
			k++;
			// The index wraps at the key's char count, which equals the byte count when every key
			// char is a single UTF-8 byte.
			if (k == scrambleKey.length()) {
				k = 0;
			}
		}
	}

	// Unscrambles the packed asset archive and keeps its entries in memory
	private static void unpackAssets(Context context) {
		// Runs only once per process. Later calls, including repeated init calls, keep the first
		// map.
		if (unpackedAssets == null) {
			AssetManager assets = context.getAssets();
			unpackedAssets = new HashMap();
			InputStream zipInputStream = null;
			ZipInputStream zipStream = null;
			int totalUnpackedSize = 0;
			try {
				// The archive's asset name is passed through swapCharPairs before it is opened.
				zipInputStream = assets.open(swapCharPairs("adatp.ka"));
				byte[] zipBytes = readAll(zipInputStream);
				// The whole archive is already in memory, so the asset stream is closed before the
				// bytes are unmasked in place.
				zipInputStream.close();
				applyXorMask(zipBytes);
				// zipInputStream is reassigned to the in-memory stream, so the finally block
				// closes that stream rather than the asset.
				zipInputStream = new ByteArrayInputStream(zipBytes);
				zipStream = new ZipInputStream(zipInputStream);
				ZipEntry file = zipStream.getNextEntry();
				while (file != null) {
					// Directory entries are skipped. Each file entry is read to its end and stored
					// under its full path in the zip; a repeated name replaces the earlier bytes.
					if (!file.isDirectory()) {
						byte[] data = readAll(zipStream);
						totalUnpackedSize += data.length;
						unpackedAssets.put(file.getName(), data);
						zipStream.closeEntry();
					}
					file = zipStream.getNextEntry();
				}
			} catch (Exception e) {
			} finally {
				closeQuietly(zipInputStream);
				closeQuietly(zipStream);
			}
			logDebug("unzip",
					"Loaded " + totalUnpackedSize + " bytes worth of assets.");
		}
	}

	/**
	 * Scales the source to the largest size that fits inside dest while keeping its aspect ratio,
	 * then centres it. With flipDimensions the source width and height are swapped first, as for a
	 * quarter turn. right and bottom are inclusive. Example: dest 1280x720 and src 640x480
	 * unflipped give scales 2.0 and 1.5. The smaller, 1.5, makes 960x720, with x = (1280-960)/2 =
	 * 160 and y = 0, so the rect is 160,0 to 1119,719.
	 */
	public static void fitRect(int destWidth, int destHeight, int srcWidth, int srcHeight, boolean flipDimensions, Rect result) {

		int rotatedSrcWidth;
		int rotatedSrcHeight;
		if (flipDimensions) {
			rotatedSrcWidth = srcHeight;
			rotatedSrcHeight = srcWidth;
		} else {
			rotatedSrcWidth = srcWidth;
			rotatedSrcHeight = srcHeight;
		}

		float scaleToFitWidth = (float) destWidth / rotatedSrcWidth;
		float scaleToFitHeight = (float) destHeight / rotatedSrcHeight;
		float scale = Math.min(scaleToFitWidth, scaleToFitHeight);
		int width = (int) Math.floor(rotatedSrcWidth * scale);
		int height = (int) Math.floor(rotatedSrcHeight * scale);
		// Centres any leftover space; an odd leftover puts the extra pixel on the right or bottom.
		int x = width < destWidth ? (destWidth - width) / 2 : 0;
		int y = height < destHeight ? (destHeight - height) / 2 : 0;

		result.left = x;
		result.top = y;
		result.right = x + width - 1;
		result.bottom = y + height - 1;
	}

	/**
	 * Every internal error path in this class ends here with an unchecked exception that has no
	 * message.
	 */
	public static void fail() {
		throw new IllegalStateException();
	}

	/**
	 * Logs only when analytics is disabled. Joins the toString of each argument, each followed by
	 * a space.
	 */
	public static void logDebug(Object... messages) {
		if (!Analytics.isEnabled()) {
			final StringBuilder builder = new StringBuilder();
			for (Object o : messages) {
				builder.append(o.toString());
				builder.append(" ");
			}
			// everything is logged on the WARNING level
			Log.w("gl camera", builder.toString());
		}
	}

	/**
	 * Reads by absolute index over the whole capacity, ignoring the limit, and restores the
	 * caller's position afterwards.
	 */
	public static void logBuffer(String tag, FloatBuffer buffer) {
		final int savedPos = buffer.position();
		buffer.position(0);
		String result = "";
		for (int i = 0; i < buffer.capacity(); i++) {
			result += buffer.get(i) + ";";
		}
		Log.w(tag + ": ", result);
		buffer.position(savedPos);
	}

	/**
	 * The first call must run on a thread with a current GL context, because the cached answer
	 * comes from glGetString.
	 */
	public static boolean supportsProgramBinary() {
		if (hasProgramBinary == null) {
			hasProgramBinary = GLES20.glGetString(GLES20.GL_EXTENSIONS).contains(
					"GL_OES_get_program_binary");
		}
		return hasProgramBinary;
	}

	/**
	 * Linear scan of the names in the app's private files directory, matching the name exactly.
	 */
	public static boolean fileExists(Context context, String filename) {
		boolean found = false;
		for (String f : context.fileList()) {
			if (f.equals(filename)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns null when the file does not exist. Read errors become IllegalStateException through
	 * readAll.
	 */
	public static byte[] readInternalFile(Context context, String filename) {
		byte[] result = null;
		FileInputStream in = null;
		try {
			in = context.openFileInput(filename);
			result = CameraUtils.readAll(in);
		} catch (FileNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {				}
			}
		}
		return result;
	}

	/**
	 * Same as readInternalFile but takes an absolute path. Returns null when the file is absent.
	 */
	public static byte[] readFile(Context context, String fullPath) {
		byte[] result = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(fullPath);
			result = CameraUtils.readAll(in);
		} catch (FileNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {				}
			}
		}
		return result;
	}

	/**
	 * Opens in MODE_PRIVATE, which replaces any existing file, then writes count bytes starting at
	 * startIndex. Write errors are swallowed, so the caller cannot tell whether the file was
	 * written.
	 */
	public static void writeInternalFile(Context context, String filename, byte[] bytes, int startIndex, int count) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(bytes, startIndex, count);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {			
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {		
				}
			}
		}
	}

	/**
	 * Returns a power of two. Example: 2592x1944 (5,038,848 px) with a limit of 1,228,800 halves
	 * to 1296x972 (1,259,712, still over), then to 648x486 (314,928), giving 4.
	 */
	public static int computeSampleSize(int width, int height, int requestedMaxPixels) {
		int inSampleSize = 1;

		// Halve both dimensions until the pixel count fits
		while ((width * height) > requestedMaxPixels) {
			width /= 2;
			height /= 2;
			inSampleSize *= 2;
		}

		return inSampleSize;
	}

	/**
	 * width and height must be the source's full dimensions, for example from readImageBounds.
	 * Only the sample size is set; no target size is applied.
	 */
	public static Bitmap decodeSampledFile(String fullPath, int width,
			int height, int maxPixels) {
		// Decode bitmap with inSampleSize set
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = computeSampleSize(width, height, maxPixels);
		return BitmapFactory.decodeFile(fullPath, options);		
	}

	/**
	 * Fills outWidth and outHeight without allocating pixels. The returned options still have
	 * inJustDecodeBounds set.
	 */
	public static BitmapFactory.Options readImageBounds(String fullPath) {
		// Decode with inJustDecodeBounds=true to read only the dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fullPath, options);
        return options;
	}
	
	/**
	 * Returns null when the folder cannot be created. Names have millisecond resolution, so a
	 * capture and its processed result are two files.
	 */
	private static File newPictureFile() {
        File pictureFile = null;
        // A "CandyCamera" folder under the shared Pictures directory, created on demand.
        File extStorage = Environment .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(extStorage, "CandyCamera");
        if (!dir.exists() && !dir.mkdirs()) {
            logDebug("failed to create directory");
            return null;
        } else {
            // Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            pictureFile = new File(dir.getPath() + File.separator + "CandyCamera_" + timeStamp + ".jpg");
        }
        return pictureFile;
	}

	/**
	 * @return the path of the saved photo, or null on failure
	 */
	public static String savePhoto(Context context, byte[] data, boolean isFlipped, int displayRotation) {
        String fullPath = null;
        File pictureFile = newPictureFile();
        if (pictureFile != null) {
        	try {
        		// Writes the bytes unchanged. Rotation is applied afterwards by re-reading the
        		// file.
        		FileOutputStream fos = new FileOutputStream(pictureFile);
        		try {
        			fos.write(data);
        		} finally {
        			fos.close();
        		}
        	} catch (FileNotFoundException e) {
        		logDebug("File not found: " + e.getMessage());
        		return null;
        	} catch (IOException e) {
        		logDebug("Error accessing file: " + e.getMessage());
        		return null;
        	}
        	fullPath = pictureFile.getAbsolutePath();
        	// The pixels are rotated before the media scan, so the file that gets indexed is the
        	// final one.
        	applyRotationAndFlip(isFlipped, displayRotation, fullPath);
        	scanMediaFile(context, pictureFile);
        }
        return fullPath;
	}

	/**
	 * Sets the EXIF orientation to 1 and saves. Then, if a turn or mirror is needed, it decodes
	 * the file, rotates and optionally mirrors it, and writes it back over the same path as JPEG
	 * quality 90. Failing to open or save the EXIF throws through fail; write errors during
	 * re-encoding are only logged.
	 */
	public static void applyRotationAndFlip(boolean isFlipped, int displayRotation, String fullPath) {
		ExifInterface exif = null;
    	try {
			exif = new ExifInterface(fullPath);
		} catch (IOException e) {
			exif = null;
			fail();
		}
    	exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1"); 
    	try {
			exif.saveAttributes();
		} catch (IOException e) { fail(); }
    	Matrix m = new Matrix();
    	// displayRotation is in degrees and is rounded to the nearest quarter turn. 80 gives
    	// (125/90)%4 = 1, so 90°, and 350 gives (395/90)%4 = 0.
    	float degrees = 90 * ((displayRotation + 45) / 90 % 4);
    	// With no rotation and no mirror the file is left as written.
    	if ( degrees != 0 || isFlipped ) {
	    	m.setRotate(degrees);
	    	if (isFlipped) {
	    		// postScale mirrors horizontally after the rotation.
	    		m.postScale(-1, 1);
	    	}
	    	Bitmap bmp = BitmapFactory.decodeFile(fullPath);
	    	Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
        	try {
            	FileOutputStream fos = new FileOutputStream(fullPath);
				rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				logDebug("File not found: " + e.getMessage());
			} catch (IOException e) {
				logDebug("Error accessing file: " + e.getMessage());
			}
    	}
	}

	/**
	 * Copies a fixed set of tags from src to dst and saves dst. Each group is gated on the API
	 * level at which its tag constants became available. Failing to open or save either file
	 * throws through fail.
	 */
	private static void copyExifAttributes(String srcFileName, String dstFileName) {
		ExifInterface srcExif = null;
		ExifInterface dstExif = null;
		try {
			srcExif = new ExifInterface(srcFileName);
			dstExif = new ExifInterface(dstFileName);
		} catch (IOException e) {
			dstExif = null;
			fail();
		}
		
		// Attributes copied only on newer API levels
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			if (srcExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
				dstExif.setAttribute(ExifInterface.TAG_F_NUMBER, srcExif.getAttribute(ExifInterface.TAG_F_NUMBER)); 
			}
			if (srcExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
				dstExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, srcExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)); 
			}
			if (srcExif.getAttribute(ExifInterface.TAG_ISO) != null) {
				dstExif.setAttribute(ExifInterface.TAG_ISO, srcExif.getAttribute(ExifInterface.TAG_ISO)); 
			}
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
			if (srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
				dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,  srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)); 
			}
			if (srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
				dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,  srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)); 
			}			
		}
			
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
			if (srcExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
				dstExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, srcExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)); 
			}
			if (srcExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
				dstExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, srcExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)); 
			}
			if (srcExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
				dstExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, srcExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)); 
			}
			if (srcExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
				dstExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "" + srcExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)); 
			}
		}

		// Attributes copied on every API level
		if (srcExif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
			dstExif.setAttribute(ExifInterface.TAG_DATETIME, srcExif.getAttribute(ExifInterface.TAG_DATETIME)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_FLASH) != null) {
			dstExif.setAttribute(ExifInterface.TAG_FLASH, srcExif.getAttribute(ExifInterface.TAG_FLASH)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
			dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
			dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
			dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
			dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)); 
		}
		// Image length and width are copied without a presence check, unlike the other tags.
		dstExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + srcExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)); 
		dstExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + srcExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)); 
		if (srcExif.getAttribute(ExifInterface.TAG_MAKE) != null) {
			dstExif.setAttribute(ExifInterface.TAG_MAKE, srcExif.getAttribute(ExifInterface.TAG_MAKE)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_MODEL) != null) {
			dstExif.setAttribute(ExifInterface.TAG_MODEL, srcExif.getAttribute(ExifInterface.TAG_MODEL)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
			dstExif.setAttribute(ExifInterface.TAG_ORIENTATION, srcExif.getAttribute(ExifInterface.TAG_ORIENTATION)); 
		}
		if (srcExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
			dstExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, srcExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)); 
		}
		
    	try {
    		dstExif.saveAttributes();
		} catch (IOException e) { fail(); }
	}

	/**
	 * @return path of the saved file if successful, null on failure
	 */
	public static String saveBitmap(Context context, Bitmap bitmap, String srcFileName) {
        File pictureFile = newPictureFile();
        if (pictureFile != null) {
        	try {
        		FileOutputStream fos = new FileOutputStream(pictureFile);
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        		fos.close();
        	} catch (FileNotFoundException e) {
        		logDebug("File not found: " + e.getMessage());
        		return null;
        	} catch (IOException e) {
        		logDebug("Error accessing file: " + e.getMessage());
        		return null;
        	}
        	// EXIF from srcFileName is copied after the JPEG is written, because Bitmap.compress
        	// writes no camera metadata.
        	scanMediaFile(context, pictureFile);
        	String dstFileName = pictureFile.getAbsolutePath();
        	copyExifAttributes(srcFileName, dstFileName);
			return dstFileName;
        }
        return null;
	}

	/**
	 * Broadcasts a media-scanner request so the system indexes the new file and galleries can show
	 * it.
	 */
	public static void scanMediaFile(Context context, File pictureFile) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(pictureFile);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Maps the display's Surface rotation to quarter turns 0 to 3. Any other value throws through
	 * fail.
	 */
	public static int getDisplayRotation(MainActivity activity) {
		int displayRotation = -1; 
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			displayRotation = 0;
			break;
		case Surface.ROTATION_90:
			displayRotation = 1;
			break;
		case Surface.ROTATION_180:
			displayRotation = 2;
			break;
		case Surface.ROTATION_270:
			displayRotation = 3;
			break;
		default:
			fail();
			break;
		}
		return displayRotation;
	}
	
    public static float[] getVertexCoords() {
    	// A full-screen quad in clip space: four xyz corners counter-clockwise from bottom-left.
    	// Each call returns a new array, so callers may change it, for example with scaleArray.
    	final float[] VERTICES_DATA = {
			-1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f
    	};
    	return VERTICES_DATA;
    }

    public static float[] getTexCoords() {
    	// One uv pair per vertex in the same order, so (-1,-1) maps to (0,0) and (1,1) maps to
    	// (1,1).
    	final float[] TEXTURE_COORDINATES_DATA = {
			0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f
    	};
    	return TEXTURE_COORDINATES_DATA;
    }

	/**
	 * Reads the MediaStore DATA column of the first row that the content URI returns, and closes
	 * the cursor.
	 */
	public static String getPathFromUri(Context context, Uri contentUri) {
		String filePath;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		filePath = cursor.getString(column_index);
		cursor.close();
		return filePath;
	}

	/**
	 * @param alignRight true -> upper right; false -> upper left
	 */
	public static LinearLayout createAlignedLayout(Context context, boolean alignRight) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Wrap-content params that only take effect when the layout is added to a RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (alignRight) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		layout.setLayoutParams(layoutParams);
		return layout;
	}

	public static ImageButton createIconButton(Activity activity, String iconFileName, Runnable onClick) {
		return createIconButton(activity, iconFileName, true, onClick);
	}
	
	/**
	 * The icon comes from "icons/" in the unpacked assets, so init must have run. Non-opaque
	 * buttons get no padding and no stroke. Buttons are sized so five fit across the shorter
	 * screen side with 2 dp margins, capped at 128 px. Example: 720 px at density 2 gives 4 px
	 * margins and (720 - 5*2*4)/5 = 136, capped to 128. A null onClick leaves the button with no
	 * listener.
	 */
	public static ImageButton createIconButton(Activity activity, String iconFileName, boolean isOpaque, Runnable onClick) {
		ImageButton button = new ImageButton(activity);
        button.setImageBitmap(CameraUtils.loadAssetBitmap("icons/" + iconFileName));
        CameraUtils.setViewBackground(button, createBackground(true, true, isOpaque));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = CameraUtils.dpToPx(activity, 2);
        if (!isOpaque) {
        	padding = 0;
        }
        button.setPadding(padding, padding, padding, padding);
        DisplayMetrics dm = CameraUtils.getDisplayMetrics(activity);
        int minWidth = Math.min(dm.widthPixels, dm.heightPixels);
        int margin = CameraUtils.dpToPx(activity, 2);
        int maxButtonWidth = 128;
        int nButtons = 5;
        int btnWidth = Math.min(maxButtonWidth, (minWidth - nButtons * 2 * margin) / nButtons);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(btnWidth, btnWidth);            
        layoutParams.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layoutParams);
        if (onClick != null) {
        	button.setOnClickListener(new RunnableClickListener(onClick));
        }
        return button;
	}

	public static GradientDrawable createBackground(boolean useGray) {
		return createBackground(useGray, false, true);
	}

	/**
	 * Rounded corners of radius 10 px. A bordered background is transparent and ignores useGray;
	 * otherwise the fill is light gray or white. Opaque backgrounds get a 2 px stroke, light gray
	 * when bordered and dark when not, and non-opaque ones get no stroke.
	 */
	public static GradientDrawable createBackground(boolean useGray, boolean hasBorder, boolean isOpaque) {
		GradientDrawable d = new GradientDrawable();
        if (hasBorder) {
        	d.setColor(Color.TRANSPARENT);
        }
        else
        {
	        if (useGray) {
	        	d.setColor(Color.rgb(200, 200, 200));
	    	}
	        else
	        {
	        	d.setColor(Color.WHITE);
	        }
        }
        if (isOpaque) {
        	if (hasBorder) {
        		d.setStroke(2, Color.rgb(200, 200, 200));
        	}
        	else
        	{
        		d.setStroke(2, Color.rgb(30, 30, 30));
        	}
        }
        else
        {
        	d.setStroke(0,  0);
        }
        d.setCornerRadius(10);
        return d;
	}

	@SuppressWarnings("deprecation")
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
	}

	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel, so 2 dp at density 1.5 is 3 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  dp,  context.getResources().getDisplayMetrics()));
	}
	
	/**
	 * @param displayRotation -- quarter turns [0, 1, 2, 3]
	 * @param preferredRotation -- degrees [0, 90, 180, 270]
	 * @param isFront -- whether the operation is on the front camera
	 * @return resulting rotation in quarter turns (0-3)
	 */
	public static int adjustRotation(int displayRotation, int preferredRotation, boolean isFront) {
		// t is the number of quarter turns that undo the preferred rotation, so 90 gives 3. The
		// back camera adds the display turns and the front camera subtracts them. Example: display
		// 1, preferred 90 gives 1+3 = 4, which is 0, for the back camera, and -1+3 = 2 for the
		// front camera.
		final int t = 4 - preferredRotation / 90;
		return isFront ? normalizeQuarterTurns(-displayRotation + t) : normalizeQuarterTurns(displayRotation + t);
	}

	/**
	 * Wraps any value into 0 to 3 by adding or subtracting 4, one step per recursion: -1 becomes 3
	 * and 5 becomes 1.
	 */
	public static int normalizeQuarterTurns(int t) {
		if (t < 0) {
			return normalizeQuarterTurns(t + 4);
		} else if (t >= 4) {
			return normalizeQuarterTurns(t - 4);
		} else {
			return t;
		}
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	@SuppressLint("NewApi")
	public static void setViewAlpha(View view, float alpha) {
		if (isHoneycombOrLater() ) {
			view.setAlpha(alpha);
		}
	}

	@SuppressLint("NewApi")
	public static void setViewBackground(View view, Drawable d) {
		// Older releases use setBackgroundDrawable, which does the same job there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(d);
		}
		else
		{
			view.setBackgroundDrawable(d);
		}
	}

	public static void showToastOnUiThread(Activity activity, String text) {
		// Show text in a Toast. Needs to be done on the UI thread.
    	activity.runOnUiThread(new ToastRunnable(activity, text));
	}

	/**
	 * Both array helpers change the array in place.
	 */
	public static void scaleArray(float[] arr, float mul) {
		for (int i = 0; i < arr.length; i++) arr[i] *= mul;
	}
	
	public static void offsetArray(float[] arr, float add) {
		for (int i = 0; i < arr.length; i++) arr[i] += add;
	}

	/**
	 * The preview is fixed at 640x480, an area of 307,200.
	 */
	public static int getPreviewWidth() { return 640; }
	public static int getPreviewHeight() { return 480; }
	public static int getPreviewArea() { return getPreviewWidth() * getPreviewHeight(); }	
	/**
	 * A memory class of 20 MB or less gets a 640x480 capture and anything above gets 1280x960.
	 * Both are 4:3, like the preview.
	 */
	public static int getCaptureWidth(Context context) { return getMemoryClassMb(context) <= 20 ? 640 : 1280; }
	public static int getCaptureHeight(Context context) { return getMemoryClassMb(context) <= 20 ? 480 : 960; }
	public static int getCapturePixelCount(Context context) { return getCaptureWidth(context) * getCaptureHeight(context); }
	
	public static int getMemoryClassMb(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The per-app heap limit in megabytes, as reported by ActivityManager.
        return am.getMemoryClass();
	}

	/**
	 * Returns the MD5 of the ANDROID_ID as 32 uppercase hex digits, computed once and cached.
	 */
	public static String getDeviceId(Context context) {
		if (deviceId == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(androidId.getBytes(), 0, androidId.length());
				byte[] md5data = md5.digest();
				BigInteger bi = new BigInteger(1, md5data);
				// %032X restores the leading zeros that BigInteger drops from the digest.
				deviceId = String.format("%032X", bi);
			} catch (NoSuchAlgorithmException e) {
				// Without MD5 fall back to the raw androidId 
				deviceId = androidId.substring(0,32);
			}
		}
		return deviceId;
	}

	public static DeviceInfo collectDeviceInfo(Context context) {
		// Collects build fields from android.os.Build. appVersion stays empty if the package
		// lookup fails.
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.product = Build.PRODUCT;
		deviceInfo.model = Build.MODEL;
		deviceInfo.manufacturer = Build.MANUFACTURER;
		deviceInfo.cpuAbi = Build.CPU_ABI + " " + Build.CPU_ABI2;
		deviceInfo.hardware = Build.HARDWARE;
		deviceInfo.device = Build.DEVICE;
		deviceInfo.display = Build.DISPLAY;
		deviceInfo.release = Build.VERSION.RELEASE;
		deviceInfo.memoryClassMb = getMemoryClassMb(context) + " MB"; 
		PackageInfo pInfo;
		deviceInfo.appVersion = "";
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			deviceInfo.appVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return deviceInfo;
	}

	/**
	 * If no activity handles the intent, a toast is shown only when context is an Activity;
	 * otherwise nothing happens.
	 */
	public static void startActivitySafely(Context context, Intent intent, String failMessage) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if ( context instanceof Activity ) {
				showToastOnUiThread( (Activity)context, failMessage);
			}
		}
	}
	
	/**
	 * Shows failMessage as a toast when no activity can handle the intent.
	 */
	public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode, String failMessage) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showToastOnUiThread( activity, failMessage);
		}
	}
}
