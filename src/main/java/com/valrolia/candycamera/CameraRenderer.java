/*
 * Drives each GLSurfaceView frame. Work posted from other threads, such as frame uploads, effect
 * changes, still photos and saves, queues in a locked list. onDrawFrame drains that list on the GL
 * thread, draws a background texture, then runs the current effect on either the camera's luma and
 * chroma textures or an uploaded still texture. An active flag, guarded by the renderer's own
 * monitor, gates drawing and frame submission; pause and saveImage clear it. Image size, rotation
 * and mirror come from configureCamera or uploadStillImage, and updateEffect turns them and the
 * preset index into settings for a new EffectRenderer, which renderFrame initializes lazily on its
 * next frame.
 */
package com.valrolia.candycamera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.valrolia.candycamera.effects.Effect;
import com.valrolia.candycamera.effects.EffectRenderer;
import com.valrolia.candycamera.effects.EffectSettings;
import com.valrolia.candycamera.gl.GlResources;
import com.valrolia.candycamera.gl.ShaderParams;
import com.valrolia.candycamera.gl.ShaderProgram;
import com.valrolia.candycamera.gl.Texture2D;
import com.valrolia.candycamera.util.CameraUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the camera's image preview to the screen.
 */
public class CameraRenderer implements GLSurfaceView.Renderer {
	/**
	 * Handed to the effect runner together with lumaTexture and chromaTexture while textureId is
	 * -1; a value of 0 in either texture field means no texture is held, which is what
	 * resetFrameTextures sets.
	 */
	byte[] frameData;
	int lumaTexture = 0;
	int chromaTexture = 0;
	private boolean active;
	private int viewWidth, viewHeight;
	int imageWidth, imageHeight;
	private boolean mirror;
	private Bundle effectParams;
	
	MainActivity activity;
	CameraView glView;
	EffectRenderer effectRunner;
	Effect effect;
	int effectIndex;
	ShaderProgram program;
	Texture2D backgroundTexture;
	GlResources glState;
	private int rotation;
	/**
	 * Tasks queued by post and run on the GL thread at the start of onDrawFrame; every access
	 * locks the list itself, separately from the monitor that guards active.
	 */
	private List<Runnable> pendingActions;
	/**
	 * Starts at 0, so the first frame's delta spans the whole epoch time and yields a near-zero
	 * fps sample.
	 */
	private long lastFrameTime;
	RunningAverage fpsAverage;

	/**
	 * -1 means live camera preview; any other value is the GL name of the uploaded still image.
	 */
	private int textureId = -1;
	
	/**
	 * Initializes a new instance of the {@link CameraRenderer} class.
	 * 
	 * @param activity
	 *            The activity to execute on.
	 * @param glView
	 *            The view to draw on.
	 * @param previewWidth
	 *            The width of the preview.
	 * @param previewHeight
	 *            The height of the preview.
	 */
	public CameraRenderer(MainActivity activity, CameraView glView,
			int previewWidth, int previewHeight) {
		setActive(true);
		this.activity = activity;
		this.glView = glView;
		this.effectIndex = 0;
		this.effect = null;
		this.viewWidth = previewWidth;
		this.viewHeight = previewHeight;
		this.effectParams = null;
		fpsAverage = new RunningAverage(10);
		glState = new GlResources();
		pendingActions = new ArrayList<Runnable>();
	}

	public boolean isActive() {
		synchronized (this) { 
			return active; 
		}
	}
	
	/**
	 * The constructor passes true, and so do ProcessPhotoTask and ResumeCameraTask, which turn
	 * rendering and frame submission back on after pause() or saveImage().
	 */
	void setActive(boolean active) {
		synchronized (this) { 
			this.active = active;
		}
	}
	
	public void post(Runnable runnable) {
		synchronized (pendingActions) {
			pendingActions.add(runnable);
		}
		// Schedules a frame so the queued task actually runs in the next onDrawFrame.
		glView.requestRender();
	}

	public boolean isCameraPreview() {
		return textureId == -1;
	}

	/**
	 * The preset index is stored in the settings, and updateEffect reads it back to pick the
	 * preset. User params are copied into the extras here, before the preset writes its own.
	 */
	final EffectSettings buildEffect(int index) {
		DisplayMetrics metrics = CameraUtils.getDisplayMetrics(activity);
		EffectSettings settings = newEffect(metrics.widthPixels, metrics.heightPixels, 
				imageWidth, imageHeight);
		settings.setQuarterTurns(getRotation());
		settings.setMirrored(mirror);
		settings.setPresetIndex(index);
		settings.setLivePreview(isCameraPreview());
		if (effectParams != null) {
			settings.getExtras().putAll(effectParams);
		}
		return settings;
	}

	/**
	 * Scales to hundredths, rounds, and scales back; 29.876 becomes 2987.6, rounds to 2988, and
	 * returns 29.88.
	 */
	float roundTo2Decimals(float value) {
		return Math.round(value * 100.0f) / 100.0f;
	}
	
	public void renderFrame() {
		if (!isActive()) return;
		
		// The time since the previous rendered frame goes to the UI thread, where
		// FpsUpdateRunnable turns it into an fps reading.
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		
		lastFrameTime = now;
		activity.runOnUiThread(new FpsUpdateRunnable(this, delta));
		disableGlFeatures();
		
		if (effect != null && effectRunner != null) {
			// A freshly created runner is not ready, so the first frame after updateEffect
			// initializes the effect and runner here on the GL thread and attaches them.
			if (!effectRunner.isReady()) {
				effect.initialize(activity);
				effectRunner.initialize(activity);
				effect.attach(activity, effectRunner);
			}
			
			// Live preview feeds the camera's luma and chroma textures plus the raw bytes; a still
			// image feeds its single texture.
			if (textureId == -1) {
				effectRunner.setFrameData(lumaTexture, chromaTexture, frameData);
			} else {
				effectRunner.setTextureId(textureId);
			}
			effectRunner.loadSettings();
			effect.run(effectRunner);
		}
	}

	private void disableGlFeatures() {
		// GL state persists between draws, so these are switched off on every frame to give each
		// effect pass the same starting state.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_DITHER);
		GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
		GLES20.glDisable(GLES20.GL_SAMPLE_ALPHA_TO_COVERAGE);
		GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	}

	private void releaseEffectResources() {
		if (effectRunner != null) {
			// Frees the GL objects tracked by the runner's settings, which newEffect gave their
			// own GlResources, before dropping both references.
			effectRunner.getSettings().getGlResources().releaseAll();
			clearEffectState();
		}
	}
	
	public void clearEffectState() {
		effect = null;
		effectRunner = null;		
	}

	final void updateEffect() {
		// Geometry is unknown until configureCamera or uploadStillImage sets it, so no effect is
		// built before then.
		if (imageWidth == 0 || imageHeight == 0) {
			return;
		}
		
		releaseEffectResources();
		EffectSettings settings = buildEffect(effectIndex);
		int selectedEffect = settings.getPresetIndex();
		// An index outside the preset table throws ArrayIndexOutOfBoundsException here.
		EffectPreset preset = EffectPreset.getPresets()[selectedEffect];
		// The new runner starts unready; renderFrame initializes it on the next frame.
		this.effectRunner = new EffectRenderer(settings);
		this.effect = preset.applyTo(settings);
		glView.requestRenderIfReady();
	}

	/**
	 * Selects the effect preset to render.
	 * 
	 * @param effectIndex
	 */
	public void setEffectIndex(int effectIndex) {
		// Deferred to the GL thread, where SetEffectIndexTask runs during the next onDrawFrame.
		post(new SetEffectIndexTask(this, effectIndex));
	}

	/**
	 * Releases all the shaders we created.
	 */
	public void releaseShaders() {
		// Dropping the references makes drawBackground build a new program and texture on its next
		// call.
		program = null;
		backgroundTexture = null;
	}

	private void drawBackground() {
		if (!isActive()) return;
		
		// Built once, on the GL thread, with its own GlResources apart from the effect's, so
		// releasing an effect leaves the background intact.
		if (program == null) {
			GlResources state = new GlResources();
			program = new ShaderProgram(activity, state, "shaders/Basic.vert", "shaders/FillTexture.frag");
			FloatBuffer vertexCoords = CameraUtils.toFloatBuffer(CameraUtils.getVertexCoords());
			FloatBuffer texCoords = CameraUtils.toFloatBuffer(CameraUtils.getTexCoords());
			program.addVariable("a_vertex", 4, 1, vertexCoords);
			program.addVariable("a_tcoord", 3, 1, texCoords);
			// One-pixel step in texture space; a 1080-pixel wide view gives 1/1080, about
			// 0.000926.
			program.addVariable("stepx", 2, 2, 1.0f / viewWidth);
			program.addVariable("stepy", 2, 2, 1.0f / viewHeight);
			program.addVariable("tex", 1, 2, null);
			program.addVariable("modAx", 2, 2, 1.0f);
			program.addVariable("modBx", 2, 2, 0.0f);
			program.addVariable("modAy", 2, 2, 1.0f);
			program.addVariable("modBy", 2, 2, 0.0f);
			
			backgroundTexture = new Texture2D(state, 128, 128,
					CameraUtils.loadAssetBitmap("textures/background.png"), true);
			
		}
		
		// Framebuffer 0 is the window surface, so the background goes to the screen whatever
		// framebuffer an earlier pass left bound.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		CameraUtils.checkGlError();
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		CameraUtils.checkGlError();
		
		ShaderParams params = new ShaderParams();
		// Unit 1 must match the tex value passed to the shader below.
		backgroundTexture.bindToUnit(1);
		CameraUtils.checkGlError();
		params.put("tex", 1);
		// Four vertices as a triangle fan make one quad.
		program.draw(GLES20.GL_TRIANGLE_FAN, 4, params);
		CameraUtils.checkGlError();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Copying and clearing under the lock lets other threads keep posting while tasks run. A
		// task that posts lands in the list for the next frame, not in the copy being iterated.
		List<Runnable> actionsCopy = new ArrayList<Runnable>();
		synchronized (pendingActions) {
			for(Iterator<Runnable> it = pendingActions.iterator(); it.hasNext();) {
				actionsCopy.add(it.next()); 
			}
			pendingActions.clear();
		}
		
		for (Iterator<Runnable> it = actionsCopy.iterator(); it.hasNext();) {
			Runnable action = it.next();
			action.run();
		}
		
		// Order per frame: queued state changes, then the background, then the effect over it,
		// then a request for the next frame.
		drawBackground();
		renderFrame();
		glView.requestRenderIfReady();
	}

	/**
	 * The view size given to the constructor stays in use; surface size changes are not applied
	 * here.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
	
	public void setStillImage(Bitmap bitmap, final ExifInterface exif) {
		if (bitmap == null) return;
		
		post(new ProcessPhotoTask(this, bitmap, exif));
	}

	/**
	 * Uploads the image to OpenGL.
	 * 
	 * @param bitmap The bitmap to upload.
	 * @param exif Exif data to use to get the orientation of the bitmap.
	 */
	final void uploadStillImage(Bitmap bitmap, ExifInterface exif) {
		boolean flip = false;
		int quarterTurns = 1;

		deleteTexture();
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		GlResources glState = new GlResources();
		this.textureId = new Texture2D(glState, bitmap.getWidth(), 
				bitmap.getHeight(), bitmap).getId();
		// GL never hands out 0 as a texture name, so 0 marks a failed upload.
		if (this.textureId == 0) {
			CameraUtils.fail();
		}
		// Requires an effect runner already built; it is switched to the new texture at once.
		effectRunner.setTextureId(this.textureId);
		
		// Without Exif data the image is stored with no rotation and no mirror.
		if (exif == null) {
			setImageGeometry(imageWidth, imageHeight, 0, false);
		} else {
			// Each Exif orientation maps to quarter turns plus an optional mirror: ROTATE_90 gives
			// 3 and ROTATE_270 gives 1, and each flipped variant reuses the turns of a plain
			// rotation with flip set. A missing tag reads as NORMAL.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_UNDEFINED:
				quarterTurns = 0;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				// Four quarter turns is a full turn; the value is normalized below.
				quarterTurns = 4;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				quarterTurns = 3;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				quarterTurns = 2;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				quarterTurns = 1;
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				flip = true;
				quarterTurns = 4;
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				flip = true;
				quarterTurns = 2;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				flip = true;
				quarterTurns = 3;
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				flip = true;
				quarterTurns = 1;
				break;
			// Values outside the known Exif orientations go to fail.
			default:
				quarterTurns = 0;
				flip = true;
				CameraUtils.fail();
				break;
			}
			
			quarterTurns = CameraUtils.normalizeQuarterTurns(quarterTurns);
			
			setImageGeometry(imageWidth, imageHeight, quarterTurns, flip);
		}
	}

	private void deleteTexture() {
		// Only a still-image texture is deleted; resetting to -1 puts the renderer back in preview
		// mode.
		if (textureId != -1) {
			GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
			CameraUtils.checkGlError();
			textureId = -1;
		}
	}
	
	private void setImageGeometry(int width, int height, int rotation, boolean mirror) {
		imageWidth = width;
		imageHeight = height;
		this.rotation = rotation;
		this.mirror = mirror;
	}
	
	/**
	 * Takes the image geometry from the current camera's preview size and rebuilds the effect.
	 */
	final void configureCamera() {
		releaseEffectResources();
		deleteTexture();
		Camera.CameraInfo camera = activity.getCameraInfo();
		// Front-camera frames are mirrored, and the sensor orientation is combined with the
		// display rotation.
		boolean flip = (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		int rotation = CameraUtils.adjustRotation(CameraUtils.getDisplayRotation(activity), 
				camera.orientation, flip);
	
		Camera cameraInstance = activity.openCamera();
		// If no camera opens, geometry stays as before and no effect is rebuilt, so after the
		// release above only the background is drawn.
		if (cameraInstance != null) {
			Camera.Size size = cameraInstance.getParameters().getPreviewSize();
			this.setImageGeometry(size.width, size.height, rotation, flip);
			updateEffect();
		}
	}

	private EffectSettings newEffect(int outputWidth, int outputHeight, int frameWidth, int frameHeight) {
		EffectSettings settings = new EffectSettings();
		// Each settings object gets a fresh GlResources, which releaseEffectResources later frees
		// in full.
		settings.setGlResources(new GlResources());
		settings.setOutputWidth(outputWidth);
		settings.setOutputHeight(outputHeight);
		settings.setFrameWidth(frameWidth);
		settings.setFrameHeight(frameHeight);
		return settings;
	}

	public void restartCamera(int cameraIndex) {
		// The camera is released right away on the caller's thread, while reopening waits for the
		// GL thread through ResumeCameraTask.
		activity.releaseCamera();
		post(new ResumeCameraTask(this));
	}

	public EffectSettings getCurrentEffect() {
		return effectRunner != null ? effectRunner.getSettings() : null;
	}

	public void setEffectParams(Bundle params) {
		// Stored so each later buildEffect copies them into new settings, and also posted to
		// update the current effect.
		this.effectParams = params;
		post(new ApplySettingsTask(this, params));
	}

	public Point getImageSize() {
		return new Point(imageWidth, imageHeight);
	}

	public void saveImage(Bitmap bitmap, String targetPath, boolean showToast) {
		// Stops drawing and frame submission before the save task is queued, so no camera frames
		// are queued behind it.
		setActive(false);
		post(new PictureTask(this, bitmap, targetPath, showToast));
	}

	public int getRotation() {
		return rotation;
	}

	public void submitFrame(byte[] data, byte[] uvData, int previewWidth, int previewHeight) {
		// Frames arriving while inactive are dropped rather than queued.
		if (!isActive()) return;
		
		post(new TextureUploadTask(this, data, uvData, previewWidth, previewHeight));
	}

	public void resetFrameTextures() {
		// Only forgets the names; no GL textures are deleted here.
		this.lumaTexture = 0;
		this.chromaTexture = 0;
	}

	public void pause() {
		setActive(false);
	}
}
