/*
 * Loads image files into OpenGL ES textures and keeps a static cache of them keyed by file path,
 * so repeated requests for one file reuse one texture object. makeTexture decodes the file,
 * through MyCryptInputStream when its extension contains "xx", then flips it vertically, may
 * downscale it, applies native gamma correction when available, uploads it and sets wrap, filter,
 * mipmap and anisotropy parameters. Each cache entry keeps an estimated byte size that
 * logTextureUsage totals against a running peak. clearTextures, deleteTexture and reloadTextures
 * free or rebuild the GL objects and the cache together.
 */
package org.ixvalix.kputt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TextureMgr {
	
	/**
	 * Cache entry; equals and hashCode use only imageFile, so a lookup with a different clamp
	 * still finds the cached texture for that file.
	 */
	private static class Texture {
		String imageFile;
		int texObject;
		int clamp;
		long size;
		
		Texture(String imageFile, int texObject, int clamp) {
			this.imageFile = imageFile;
			this.texObject = texObject;
			this.clamp = clamp;  // clamp vs. repeat
			size = 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Texture) {
	    		Texture t = (Texture) obj;
				if (imageFile.equals(t.imageFile)) return true;
	    	}
			return false;
	    }

		@Override
	    public int hashCode() {
	    	return imageFile.hashCode();
	    }
	}
	
	/**
	 * Peak of the summed texture sizes seen by logTextureUsage, kept for the life of the process.
	 */
	private static long						maxTextureUsage = 0;
	private static boolean					firstTime = true;
	private static Matrix					scaleMatrix = null;
	private static ArrayList<Texture>		textureList = null;
	private static boolean					canGammaCorrect = false;	
	
	/**
	 * Builds the encrypted-name extension from the first character of the real one, so "png"
	 * becomes "pxx".
	 */
	private static String cryptFileExtension(String filename) {
		if (filename == null || !filename.contains(".")) return null;
		return filename.substring(filename.lastIndexOf(".") + 1, filename.lastIndexOf(".") + 2)+"xx";
	}
	
	private static String fileExtension(String filename) {
		if (filename == null || !filename.contains(".")) return null;
		return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
	}

	private static String removeExtension(String filename) {
		if (filename == null || !filename.contains(".")) return filename;
		return filename.substring(0, filename.lastIndexOf("."));
	}

	/**
	 * Runs once: creates the cache and builds a default gamma table of 0.9, which sets
	 * canGammaCorrect.
	 */
	private static void init() {
		if (!firstTime) return;
		firstTime = false;
		textureList = new ArrayList<Texture>();
		buildGammaTable(0.9f);
	}

	private static boolean isEncrypted(String filename) {
		String extension = fileExtension(filename);
		if (extension == null) return false;
		return extension.contains("xx");
	}
    
	private static Bitmap loadBitmap(File f, BitmapFactory.Options o, boolean encrypted) {
	
		Bitmap b = null;
		int nb = 0;		
		// Buffer size is the file length rounded up to a power of two, so a 3000-byte file reads
		// into 4096 bytes.
		byte[] tmp = new byte[(int) Math.pow(2, Math.ceil(Math.log((int) f.length()) / Math.log(2)))];
		
		try {
			FileInputStream fis = new FileInputStream(f);
			if (encrypted) {
				MyCryptInputStream cis = new MyCryptInputStream(fis);
				nb = cis.read(tmp);
				cis.close();
			}
			else {
				nb = fis.read(tmp);
			}
			fis.close();

			// Only the nb bytes actually read are decoded; a decode failure returns null, and the
			// caller then makes no texture.
			b = BitmapFactory.decodeByteArray(tmp, 0, nb, o); 
		}
		catch (FileNotFoundException fne) {
			fne.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Returns the new GL texture name, or 0 when the file is missing or cannot be decoded;
	 * textureSize[0] receives the estimated byte size.
	 */
	private static int loadTexture(GL10 gl, String filename, int clamp, int mipmap, int anisotropy, int quality, int gamma, long[] textureSize) {
		int texObject[] = new int[] {0};
		Bitmap b;
		File f = new File(filename);		
		if (f.exists()) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inScaled = false;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			b = loadBitmap(f, o, isEncrypted(filename));
			if (null != b) {
				int w = b.getWidth();
				int h = b.getHeight();
				Bitmap.Config c = b.getConfig();
				boolean m = b.isMutable();
				
				if (scaleMatrix == null) {
					scaleMatrix = new Matrix();
				}
				// The y scale of -1 flips rows. With quality 2, a 1024x512 image (both sides at
				// least 2) is halved to 512x256; otherwise only the flip is applied.
				if (quality > 1 && w >= quality && h >= quality) {
					float f2 = 1.0f / quality;
					scaleMatrix.setScale(f2,-f2);
				}
				else {
					scaleMatrix.setScale(1.0f, -1.0f);
				}
				// The scaled copy replaces b, so the width, height, config and mutability are read
				// again from it.
				Bitmap scaled = createBitmap(b, w, h, c, scaleMatrix); // createBitmap does not recycle b
				b.recycle();
				b = scaled;
				w = b.getWidth();
				h = b.getHeight();
				c = b.getConfig();
				m = b.isMutable();

				// gamma arrives as a percentage, so 90 rebuilds the table for 0.9; correction runs
				// only on a mutable bitmap and only when the native table was built.
				if (m && canGammaCorrect) {
					buildGammaTable(gamma / 100.0f);
					nativeGammaCorrect(b, w, h);
				}
				
				gl.glGenTextures(1, texObject, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texObject[0]);
				// Mipmaps are generated as level 0 is uploaded, so this comes before the upload.
				if (gl instanceof GL11 && mipmap != 0) {
					gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
				}
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
				b.recycle();
				// Four bytes per ARGB_8888 pixel; 512x256 gives 524288 bytes, doubled when mipmaps
				// are generated.
				textureSize[0] = w * h * 4;

				if (clamp != 0) {
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);			
				}
				else {
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);			
				}
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				if (gl instanceof GL11) {
					GL11 gl11 = (GL11) gl;
					if (mipmap != 0) {
						gl11.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
						textureSize[0] *= 2;
					}
					if (anisotropy != 0) {
						gl11.glTexParameteri(GL11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, anisotropy);
					}
				}
			}
			Log.v("TextureMgr", String.format("loadTexture %d %s (c%d, m%d, a%d, q%d, g%d)", texObject[0], filename, clamp, mipmap, anisotropy, quality, gamma));
		}
		return texObject[0];
	}

	/**
	 * Returns the cached texture name for filename when present; otherwise it loads it and caches
	 * it only if loading gave a nonzero name.
	 */
	public  static int makeTexture(GL10 gl, String filename, int clamp, int mipmap, int anisotropy, int quality, int gamma) {
		init();
		Texture textureKey = new Texture(filename, 0, clamp);
		int pos = textureList.indexOf(textureKey);
		if (pos >= 0) {
			textureKey = textureList.get(pos);
		}
		else {
			long[] textureSize = new long[1];
			textureKey.texObject = loadTexture(gl, filename, clamp, mipmap, anisotropy, quality, gamma, textureSize);
			textureKey.size = textureSize[0];
			if (textureKey.texObject != 0) {
				textureList.add(textureKey);
			}
		}
		
		// On failure with a plain name, retries the encrypted name, so "grass.png" becomes
		// "grass.pxx". The key was not cached, so renaming it in place is harmless.
		if (textureKey.texObject == 0 && !isEncrypted(textureKey.imageFile)) {
			// try with 'xx' extension
			String xfilename = removeExtension(filename)+"."+cryptFileExtension(filename);
			textureKey.imageFile = xfilename;
			pos = textureList.indexOf(textureKey);
			if (pos >= 0) {
				textureKey = textureList.get(pos);
			}
			else {
				long[] textureSize = new long[1];
				textureKey.texObject = loadTexture(gl, xfilename, clamp, mipmap, anisotropy, quality, gamma, textureSize);
				textureKey.size = textureSize[0];
				if (textureKey.texObject != 0) {
					textureList.add(textureKey);
				}
			}
		}

		// Returns 0 when neither name could be loaded.
		logTextureUsage();
		return textureKey.texObject;
	}
	
	/**
	 * Deletes every cached GL texture and then empties the cache.
	 */
	public static void clearTextures(GL10 gl) {
		init();
		Log.v("TextureMgr", "clearTextures");
		int[] texObject = new int[1];
		for (int i = 0; i < textureList.size(); i++) {
			Texture textureKey = textureList.get(i);
			texObject[0] = textureKey.texObject;
			gl.glDeleteTextures(1, texObject, 0);
		}
		textureList.clear();
		logTextureUsage();
	}

	/**
	 * Removes each cache entry whose texture name matches and deletes its GL texture; a name not
	 * in the cache is ignored.
	 */
	public static void deleteTexture(GL10 gl, int texObject) {
		init();
		int[] texObjectArray = new int[1];
		for (int i = 0; i < textureList.size(); i++) {
			Texture textureKey = textureList.get(i);
			if (textureKey.texObject == texObject) {
				Log.v("TextureMgr", String.format("deleteTexture %d %s", textureKey.texObject, textureKey.imageFile));
				texObjectArray[0] = textureKey.texObject;
				gl.glDeleteTextures(1, texObjectArray, 0);
				textureList.remove(i);
				logTextureUsage();
			}
		}
	}
	
	/**
	 * Keeps a copy of the entries because clearTextures empties the cache, then reloads each file
	 * with its own clamp and the new mipmap, anisotropy, quality and gamma settings.
	 */
	public static void reloadTextures(GL10 gl, int mipmap, int anisotropy, int quality, int gamma) {
		init();
		Log.v("TextureMgr", "reloadTextures");
		ArrayList<Texture> cacheList = new ArrayList<Texture>(textureList.size());
		cacheList.addAll(textureList);
		clearTextures(gl);
		for (int i = 0; i < cacheList.size(); i++) {
			Texture textureKey = cacheList.get(i);
			makeTexture(gl, textureKey.imageFile, textureKey.clamp, mipmap, anisotropy, quality, gamma);
		}
		cacheList.clear();
		logTextureUsage();
	}	
	
	/**
	 * Reads textureList directly, so it relies on init having run, as every other public method
	 * ensures before calling it.
	 */
	public static void logTextureUsage() {
		long currentUsage = 0;
		for (int i = 0; i < textureList.size(); i++) {
			currentUsage += textureList.get(i).size;
		}
		maxTextureUsage = Math.max(maxTextureUsage, currentUsage);
		// Sizes are reported in MiB, so 1048576 bytes logs as 1.0.
		Log.v("TextureMgr", String.format("Textures = %fM (%fM)", currentUsage / 1048576.0f, maxTextureUsage / 1048576.0f));
	}
	
	/**
	 * canGammaCorrect is true only when the native builder returns 1.
	 */
	private static void buildGammaTable(float gamma) {
		canGammaCorrect = 1 == nativeBuildGammaTable(gamma);
	}
	
	private static native void nativeGammaCorrect(Bitmap b, int w, int h); 
	private static native int nativeBuildGammaTable(float gamma);
	
	// return a bitmap that is different dimensions than the original
	public static Bitmap createBitmap(Bitmap b, int w, int h, Bitmap.Config c, Matrix m) {
	    // Create an empty bitmap of the right size
		Rect frame = new Rect(0, 0, w, h);
	    RectF src = new RectF(0, 0, w, h);
	    RectF dst = new RectF();
	    m.mapRect(dst, src);
	    // The output size comes from the source rectangle mapped through m; with scale (0.5,
	    // -0.5), 1024x512 maps to (0, -256, 512, 0), giving a 512x256 bitmap.
	    Bitmap b2 = Bitmap.createBitmap(Math.round(dst.width()), Math.round(dst.height()), c);
	
	    // Make sure the bits are initialized
	    if (b.hasAlpha()) {
	        b2.eraseColor(Color.TRANSPARENT);
	    }
	
	    // Draw the bitmap into it
	    Canvas canvas = new Canvas();
	    // setBitmap resets the matrix since Android 8, so it comes before the transforms.
	    canvas.setBitmap(b2);
	    // Shifts the mapped rectangle back to the origin, such as down by 256 in the flipped
	    // example, so the drawn image lands inside b2.
	    canvas.translate(-dst.left, -dst.top);
	    canvas.concat(m);
	    Paint paint = new Paint();
	    paint.setFilterBitmap(true);
	    b2.setDensity(b.getDensity());
	    canvas.drawBitmap(b, frame, src, paint);
	
	    return b2;
	}
}
