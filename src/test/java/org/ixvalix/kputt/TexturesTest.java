/*
 * Tests texture handling in the game screen against a proxy GL that notes each call's name and
 * arguments in one shared list, with a shadowed GLUtils upload noting "texImage2D" in the same
 * list so its order can be checked. The first test follows a single run through loading, caching,
 * deleting, reloading and clearing, checking the noted calls, the texture names handed out and the
 * logged memory use. The other two tests check that the encrypting stream restores bytes when
 * applied twice, and that createBitmap scales and flips an image.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The engine's texture calls in the game screen, with a GL that notes what it is asked to do. */
@RunWith(RobolectricTestRunner.class)
public class TexturesTest {
	private static final File FOLDER = new File(AssetTools.GAME_FOLDER, "textures");
	/**
	 * Static so the static shadow method can add to it too; synchronized because GL and upload
	 * calls may arrive from other threads.
	 */
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Last texture name handed out; names start at 1, so 0 stays free as the result for a texture
	 * that could not be loaded.
	 */
	private int names = 0;

	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[] {GL11.class}, (proxy, method, args) -> {
				// Writes one new name into textures[offset], however many were asked for.
				if (method.getName().equals("glGenTextures")) {
					((int[]) args[1])[(Integer) args[2]] = ++names;
				}
				// glGenTextures is noted by name only, since its array would already hold the name
				// just written.
				calls.add(method.getName() + (method.getName().equals("glGenTextures") ? "" : Arrays.deepToString(args)));
				return null;
			});

	/**
	 * Writes a fully transparent PNG of the given size into the textures folder and returns its
	 * path.
	 */
	private static String png(String name, int width, int height) throws Exception {
		FOLDER.mkdirs();
		File file = new File(FOLDER, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
		return file.getPath();
	}

	/**
	 * Needs at least one TextureMgr log line, or the index is -1 and get throws.
	 */
	private static String lastUsage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TextureMgr");
		return logs.get(logs.size() - 1).msg;
	}

	/** GLUtils' upload of an image, noted among the GL calls. */
	@Implements(GLUtils.class)
	public static class NotedUpload {
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			calls.add("texImage2D");
		}
	}

	@Test
	@Config(shadows = NotedUpload.class)
	public void texturesLoadScaleCacheAndGo() throws Exception {
		Robolectric.buildActivity(KPutt.class).setup();
		String wood = png("wood.png", 64, 32);
		int woodTexture = TextureMgr.makeTexture(gl, wood, 1, 0, 0, 1, 90);
		assertEquals(1, woodTexture);
		assertTrue(calls.contains("glBindTexture[" + GL10.GL_TEXTURE_2D + ", 1]"));
		assertTrue(calls.contains("glTexParameterx[" + GL10.GL_TEXTURE_2D + ", " + GL10.GL_TEXTURE_WRAP_S + ", "
				+ GL10.GL_CLAMP_TO_EDGE + "]"));
		// A 64 by 32 image at 4 bytes a pixel is 8192 bytes, and 8192 / 1048576 = 0.0078125M.
		assertTrue(lastUsage().startsWith("Textures = 0.007813M"));
		// The same path again comes from the cache: the same name, and no further glGenTextures.
		assertEquals(woodTexture, TextureMgr.makeTexture(gl, wood, 1, 0, 0, 1, 90));
		assertEquals(1, names);

		calls.clear();
		String grass = png("grass.png", 64, 32);
		assertEquals(2, TextureMgr.makeTexture(gl, grass, 0, 1, 4, 2, 90));
		assertTrue(calls.contains("glTexParameterx[" + GL10.GL_TEXTURE_2D + ", " + GL10.GL_TEXTURE_WRAP_T + ", "
				+ GL10.GL_REPEAT + "]"));
		String mipmapsOn = "glTexParameterx[" + GL11.GL_TEXTURE_2D + ", " + GL11.GL_GENERATE_MIPMAP + ", "
				+ GL11.GL_TRUE + "]";
		// GL_GENERATE_MIPMAP only acts on image data given after it is set, so it must come before
		// the upload.
		assertTrue(calls.indexOf(mipmapsOn) >= 0 && calls.indexOf(mipmapsOn) < calls.indexOf("texImage2D"));
		// 34046 is GL_TEXTURE_MAX_ANISOTROPY_EXT, for which GL11 has no constant.
		assertTrue(calls.contains("glTexParameteri[" + GL11.GL_TEXTURE_2D + ", 34046, 4]"));
		// The total grows by 4096 bytes to 12288, and 12288 / 1048576 = 0.01171875M.
		assertTrue(lastUsage().startsWith("Textures = 0.011719M"));

		String stone = png("stone.png", 16, 16);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Applying MyCryptInputStream to plain bytes encrypts them, as the round-trip test below
		// shows.
		try (InputStream in = new MyCryptInputStream(new FileInputStream(stone))) {
			in.transferTo(encrypted);
		}
		new File(stone).delete();
		try (FileOutputStream out = new FileOutputStream(new File(FOLDER, "stone.pxx"))) {
			encrypted.writeTo(out);
		}
		// Only stone.pxx exists now, so loading under the .png path must fall back to the
		// encrypted file.
		assertEquals(3, TextureMgr.makeTexture(gl, stone, 0, 0, 0, 1, 90));
		// A missing file gives 0 and takes no name, so the next name is still 4.
		assertEquals(0, TextureMgr.makeTexture(gl, new File(FOLDER, "none.png").getPath(), 0, 0, 0, 1, 90));

		calls.clear();
		TextureMgr.deleteTexture(gl, woodTexture);
		assertEquals(Collections.singletonList("glDeleteTextures[1, [1], 0]"), calls);
		// Deleting also drops the cache entry, so wood is loaded again under a new name.
		assertEquals(4, TextureMgr.makeTexture(gl, wood, 1, 0, 0, 1, 90));

		calls.clear();
		TextureMgr.reloadTextures(gl, 0, 0, 1, 90);
		// The three cached textures (grass, stone and wood) are deleted and made again, taking
		// names 5 to 7.
		assertEquals(3, calls.stream().filter(c -> c.startsWith("glDeleteTextures")).count());
		assertEquals(7, names);
		assertNotEquals(0, TextureMgr.makeTexture(gl, stone, 0, 0, 0, 1, 90));
		// Stone was reloaded above, so it comes from the cache without a new name.
		assertEquals(7, names);

		calls.clear();
		TextureMgr.clearTextures(gl);
		assertEquals(3, calls.size());
		// The cache is empty after clearing, so grass takes a fresh name.
		assertEquals(8, TextureMgr.makeTexture(gl, grass, 0, 0, 0, 1, 90));
	}

	@Test
	public void encryptedFilesReadByteByByteEndAtTheirEnd() throws Exception {
		// All 256 byte values, so every one is checked on the way back.
		byte[] plain = new byte[256];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) i;
		}
		byte[] encrypted = new MyCryptInputStream(new ByteArrayInputStream(plain)).readAllBytes();
		InputStream in = new MyCryptInputStream(new ByteArrayInputStream(encrypted));
		for (byte b : plain) {
			// read returns 0 to 255, so the signed byte is masked before comparing.
			assertEquals(b & 0xFF, in.read());
		}
		assertEquals(-1, in.read());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesAreScaledAndFlippedForGl() {
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		// The default Paint is opaque black, so the top two rows turn black.
		new Canvas(image).drawRect(0, 0, 4, 2, new Paint());
		Matrix halfAndFlipped = new Matrix();
		// The negative y scale flips the image upside down while halving it, so the black half
		// ends up at the bottom.
		halfAndFlipped.setScale(0.5f, -0.5f);
		Bitmap texture = TextureMgr.createBitmap(image, 4, 4, image.getConfig(), halfAndFlipped);
		assertEquals(2, texture.getWidth());
		assertEquals(2, texture.getHeight());
		// The top-left pixel now comes from the blue bottom half, and the bottom-right from the
		// black top half.
		assertEquals(Color.BLUE, texture.getPixel(0, 0));
		assertEquals(Color.BLACK, texture.getPixel(1, 1));
	}
}
