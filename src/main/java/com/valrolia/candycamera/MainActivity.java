/*
 * Builds a full-screen camera-effect screen entirely in code. A 1x1 SurfaceView receives the raw
 * camera preview, while a CameraView draws the processed image using effect parameters held in the
 * shared Bundle `settings`. Sliders, buttons and dialogs write into `settings` and push it back to
 * the CameraView. onCreate restores saved values into `settings` before building the views that
 * read them. onResume either loads a picked gallery image (when `bitmapFileName` is set) or goes
 * back to the live camera, and onPause releases the camera. Camera open, switch and release are
 * synchronized on the activity.
 */
package com.valrolia.candycamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;
import com.valrolia.candycamera.util.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Also receives CameraListener progress callbacks, which it only forwards to the UI thread.
 */
public class MainActivity extends Activity implements CameraListener {

	protected ProgressDialog progressDialog;

	/**
	 * Index passed to Camera.open. restoreState clamps it into the device's camera range, and
	 * switchCamera wraps it around.
	 */
	int cameraIndex;

	/**
	 * Position in effectIds, not an effect id itself. setEffect maps it to the id.
	 */
	int effectIndex;

	/**
	 * Raw orientation in degrees, stored by setRotation. getDisplayRotation rounds it to a quarter
	 * turn.
	 */
	private int rotation = 0;

	private OrientationEventListener orientationEventListener;

	/**
	 * Last decoded gallery image. Set to null when the picked file's bounds cannot be read.
	 */
	private Bitmap processedBitmap;

	/**
	 * When non-null, the screen shows this picked file instead of the live camera. This drives the
	 * onResume branch and which of the save and take-picture buttons is shown. It is kept across
	 * instance-state saves.
	 */
	private String bitmapFileName;

	CameraView cameraView;

	private SurfaceView surfaceView;

	/**
	 * Effect parameters shared with cameraView through applySettings. onSaveInstanceState and
	 * restoreState copy the same keys, with the same defaults.
	 */
	Bundle settings;

	/**
	 * Identity list 0..presets-1, filled in onCreate.
	 */
	ArrayList<Integer> effectIds;

	private TextView fpsLabel;

	/**
	 * Written and cleared only inside synchronized(this) blocks. It is null after releaseCamera.
	 */
	Camera camera;

	/**
	 * Rows are picked by applyPreset. The columns are shadows, midtones, highlights and
	 * saturation. The three rows hold the same values.
	 */
	private static float[][] grayscalePresets = new float[][] { { 0, 0, 0, 0.5f }, { 0, 0, 0, 0.5f }, { 0, 0, 0, 0.5f } };

	private View distortLayout;

	private ImageButton distortedButton;

	/**
	 * Set when a gallery image is picked. onResume consumes it by resetting effectIndex to 0.
	 */
	private boolean resetEffect;

	/**
	 * Full-screen translucent black view, added last so it sits above every other child.
	 */
	View overlay;

	/**
	 * Whether the grayscale and saturation sliders are shown. It is kept across instance-state
	 * saves.
	 */
	boolean editorVisible = false;

	View editorPanel;

	ImageButton takePictureButton;

	private ImageButton saveButton;

	/**
	 * Effect name logged once by logPreviewEffect, which then sets it back to null.
	 */
	protected String previewEffect = null;

	private LinearLayout grayscaleLayout;

	/**
	 * One SeekBar per settings key, filled by createSliderRow. updateGrayscaleSliders looks the
	 * sliders up here.
	 */
	private HashMap<String, SeekBar> sliderViews;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("currentCamera", cameraIndex);
		outState.putBoolean("isDistorted", settings.getBoolean("isDistorted", false));
		outState.putInt("currentDistortIndex", settings.getInt("currentDistortIndex", 0));
		outState.putFloat("distortAlpha", settings.getFloat("distortAlpha", 0));
		outState.putFloat("distortX", settings.getFloat("distortX", 0.5f));
		outState.putFloat("distortY", settings.getFloat("distortY", 0.5f));
		outState.putInt("currentEffectIndex", effectIndex);
		outState.putFloat("grayscaleShadows", settings.getFloat("grayscaleShadows", 0));
		outState.putFloat("grayscaleMidtones", settings.getFloat("grayscaleMidtones", 0));
		outState.putFloat("grayscaleHighlights", settings.getFloat("grayscaleHighlights", 0));
		outState.putFloat("saturationAmplifier", settings.getFloat("saturationAmplifier", 0.5f));
		outState.putBoolean("isEnhanced", settings.getBoolean("isEnhanced", false));

		// Written only when set. On restore, getString then yields null and the screen returns to
		// the live camera.
		if(bitmapFileName != null)
			outState.putString("bitmapFileName", bitmapFileName);

		outState.putBoolean("resetEffect", resetEffect);

		outState.putBoolean("imageSettingsEditorVisible", editorVisible);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		sliderViews = new HashMap<String, SeekBar>();

		Analytics.updateEnabledState(this);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		CameraUtils.init(this);

		settings = new Bundle();

		// Must run after `settings` is allocated, since it writes into it.
		restoreState(savedInstanceState);

		effectIds = new ArrayList<Integer>();
		for (int i = 0; i < EffectPreset.getPresets().length; i += 1) {
			effectIds.add(i);
		}

		cameraView = new CameraView(this);

		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RelativeLayout layout = new RelativeLayout(this);

		// RelativeLayout draws later children on top. The overlay, added last, therefore covers
		// the preview, the sliders and both button bars.
		layout.addView(createSurfaceView());
		layout.addView(cameraView);
		layout.addView(createFpsLabel());

		editorPanel = createEditorPanel();
		editorPanel.setVisibility(View.GONE);
		layout.addView(editorPanel);

		// Vertical stack: the distort slider row sits above the grayscale/saturation block.
		LinearLayout sliderContainer = createTopContainer();
		sliderContainer.addView(createDistortSlider());

		grayscaleLayout = new LinearLayout(this);
		grayscaleLayout.setOrientation(LinearLayout.VERTICAL);
		// INVISIBLE keeps the block's space in the layout. updateGrayscaleSliders toggles it
		// according to editorVisible.
		grayscaleLayout.setVisibility(View.INVISIBLE);

		grayscaleLayout.addView(createGrayscaleSlider("grayscaleShadows", "icons/moon-shadows.png", null));
		grayscaleLayout.addView(createGrayscaleSlider("grayscaleMidtones", "icons/moon.png", "icons/sun.png"));
		grayscaleLayout.addView(createGrayscaleSlider("grayscaleHighlights", "icons/moon-stars.png", null));
		grayscaleLayout.addView(createSaturationSlider());

		sliderContainer.addView(grayscaleLayout);

		layout.addView(sliderContainer);

		layout.addView(createBottomBar());

		layout.addView(createOverlay());

		updateDistortIcon();

		setContentView(layout);

		orientationEventListener = new OrientationListener(this, this);
		// The listener is enabled only when the sensor can report orientation. onDestroy disables
		// it.
		if (orientationEventListener.canDetectOrientation())
			orientationEventListener.enable();

		// Apply saved settings
		updateGrayscaleSliders();
		
		com.heyzap.sdk.ads.AdSdk.start(this);
	}

	private View createSurfaceView() {
		// openCamera hands this holder to the camera as its preview display. The surface is kept
		// at one pixel, so only the CameraView's rendering is visible.
		surfaceView = new SurfaceView(this);
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		return surfaceView;
	}

	private void configureSurfaceHolder() {
		SurfaceHolder holder = surfaceView.getHolder();
		// Before Honeycomb, a camera preview surface needs the push-buffers type. Later releases
		// set this automatically.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * While visible, its touch listener takes every touch, so the controls underneath cannot be
	 * reached.
	 */
	private View createOverlay() {
		overlay = new TextView(this);
		PaintDrawable background = new PaintDrawable(Color.BLACK);
		CameraUtils.setViewBackground(overlay, background);
		CameraUtils.setViewAlpha(overlay, 0.8f);
		overlay.setVisibility(View.INVISIBLE);
		overlay.setOnTouchListener(new ConsumeTouchListener(this));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(layoutParams);
		return overlay;
	}

	public void setReady(boolean ready) {
		// Safe to call from any thread, because the visibility change is posted to the UI thread.
		runOnUiThread(new VisibilityRunnable(this, ready));
	}

	private LinearLayout createTopContainer() {
		LinearLayout container = new LinearLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);
		return container;
	}

	/**
	 * Builds one row: an optional left icon, the SeekBar, then an optional right icon. Sizes are
	 * pixel values picked by screen height. Above 1200 px the base sizes are doubled; 320–599 px
	 * and below 320 px use smaller fixed sets; 600–1200 px keeps the base. For example, 800 px
	 * gives a 300 px row with 48 px icons and a 24 px slider.
	 */
	private View createSliderRow(final String settingKey, int initialProgress, ResultCallback callback, String leftIconPath, String rightIconPath) {

		// The map holds one slider per key, so a repeated key is passed to CameraUtils.fail.
		if (sliderViews.containsKey(settingKey)) {
			CameraUtils.fail();
		}

		DisplayMetrics displayMetrics = CameraUtils.getDisplayMetrics(this);

		int totalWidth = 300;
		int margin = 3;
		int verticalMargin = 3;
		int bottomMargin = 27;
		int innerMargin = 3;
		int iconHeight = 48;
		int sliderHeight = 24;

		// Scale the sizes to the screen height
		if (displayMetrics.heightPixels > 1200) {
			totalWidth *= 2;
			margin *= 2;
			verticalMargin *= 2;
			bottomMargin *= 2;
			innerMargin *= 2;
			iconHeight *= 2;
			sliderHeight *= 2;
		} else if (displayMetrics.heightPixels < 600 && displayMetrics.heightPixels >= 320) {
			totalWidth = 240;
			margin = 2;
			verticalMargin = 2;
			bottomMargin = 18;
			innerMargin = 2;
			iconHeight = 32;
			sliderHeight = 18;
		} else if (displayMetrics.heightPixels < 320) {
			totalWidth = 160;
			margin = 1;
			verticalMargin = 1;
			bottomMargin = 9;
			innerMargin = 1;
			iconHeight = 16;
			sliderHeight = 9;
		}

		// Half the height difference, used as top and bottom slider margin to centre it against
		// the icons. With base sizes, (48-24)/2 = 12.
		int adjust = (Math.max(iconHeight, sliderHeight) - Math.min(iconHeight, sliderHeight)) / 2;

		LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		margins.setMargins(margin, verticalMargin, margin, bottomMargin + verticalMargin);

		LinearLayout container = new LinearLayout(this);
		container.setLayoutParams(margins);
		container.setOrientation(LinearLayout.HORIZONTAL);

		boolean isLeftIconVisible = !(leftIconPath == null || leftIconPath == "");
		boolean isRightIconVisible = !(rightIconPath == null || rightIconPath == "");

		if (isLeftIconVisible) {
			ImageView leftIcon = new ImageView(this);
			leftIcon.setLayoutParams(new ViewGroup.LayoutParams(iconHeight, iconHeight));
			leftIcon.setImageBitmap(CameraUtils.loadAssetBitmap(leftIconPath));
			container.addView(leftIcon);
		}

		SeekBar slider = new SeekBar(this);
		// The slider width leaves room for two icons and six inner margins. Base sizes give
		// 300-96-18 = 186. When an icon is absent, its side margin grows by iconHeight instead, so
		// every row keeps its slider in the same spot.
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(totalWidth - iconHeight * 2 - innerMargin * 6, sliderHeight);
		seekParams.setMargins(isLeftIconVisible ? innerMargin : innerMargin + iconHeight, adjust, isRightIconVisible ? innerMargin : innerMargin + iconHeight, adjust);
		slider.setLayoutParams(seekParams);
		// The listener is attached before setProgress, so setting the initial value can be
		// reported to it as a non-user change.
		slider.setOnSeekBarChangeListener(new SeekBarListener(this, callback));
		slider.setProgress(initialProgress);
		CameraUtils.setViewBackground(slider, CameraUtils.createBackground(true));
		container.addView(slider);

		if (isRightIconVisible) {
			ImageView rightIcon = new ImageView(this);
			rightIcon.setLayoutParams(new ViewGroup.LayoutParams(iconHeight, iconHeight));
			rightIcon.setImageBitmap(CameraUtils.loadAssetBitmap(rightIconPath));
			container.addView(rightIcon);
		}

		sliderViews.put(settingKey, slider);

		return container;
	}

	private int getGrayscaleProgress(String settingKey) {
		// Maps the setting onto the SeekBar's default 0..100 range: -0.25 gives 0, 0 gives 50 and
		// 0.25 gives 100.
		return Math.round((settings.getFloat(settingKey, 0) + 0.25f) * 200.0f);
	}

	private View createGrayscaleSlider(String settingKey, String leftIconPath, String rightIconPath) {
		return createSliderRow(settingKey, getGrayscaleProgress(settingKey), new ShaderParamListener(this, settingKey), leftIconPath, rightIconPath);
	}

	private int getSaturationProgress() {
		// Saturation 0.5, the default, gives 50. 1.0 gives 100.
		return Math.round(settings.getFloat("saturationAmplifier", 0.5f) * 100.0f);
	}

	private View createSaturationSlider() {
		return createSliderRow("saturationAmplifier", getSaturationProgress(), new SaturationListener(this), "icons/bw.png", "icons/color.png");
	}

	private int getDistortProgress() {
		// Quarter-π steps mapped onto 0..100: an alpha of π/4 gives 100. A missing key reads as
		// 0.0f, giving 0.
		return Math.round(settings.getFloat("distortAlpha") / (float) Math.PI * 4.0f * 100.0f);
	}

	private View createDistortSlider() {
		// The empty icon paths leave both icon slots as blank margins, keeping this slider aligned
		// with the rows below.
		distortLayout = createSliderRow("distortAlpha", getDistortProgress(), new DistortListener(this), "", "");
		return distortLayout;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with endSession in onStop.
		Analytics.startSession(this);

		DeviceInfo deviceInfo = CameraUtils.collectDeviceInfo(this);

		String model = deviceInfo.model;
		String appVersion = deviceInfo.appVersion;
		String androidVersion = deviceInfo.release;
		String memorySpec = deviceInfo.memoryClassMb;

		Analytics.logEvent("StartedApp", "Model", model, "AppVersion", appVersion, "AndroidVersion", androidVersion, "Memory", memorySpec);

	}

	@Override
	protected void onStop() {
		super.onStop();

		Analytics.endSession(this);
	}

	public void updateDistortIcon() {
		// n is the distort index, plus one when distortion is on. It picks both the analytics
		// event and the button icon.
		boolean isDistorted = settings.getBoolean("isDistorted", false);
		int n = settings.getInt("currentDistortIndex", 0);

		if (isDistorted)
			n += 1;

		if (isDistorted) {
			distortLayout.setVisibility(View.VISIBLE);
			Analytics.logTimedEvent("Distort");
			Analytics.logEvent("DistortEnabled");
		} else {
			distortLayout.setVisibility(View.INVISIBLE);
			Analytics.logSimpleEvent("Distort");
		}

		// Traces: distorted with index 0 gives n=1 and icon 2; index 1 gives icon 3; index 2 gives
		// n=3 and the plain picture icon. Not distorted with index 0 gives icon 1. The n == 3
		// branch below is reached only when distortion is off and the index is 3.
		if (isDistorted && n == 3) {
			distortedButton.setImageBitmap(CameraUtils.loadAssetBitmap("icons/picture.png"));
		} else if (n == 1) {
			distortedButton.setImageBitmap(CameraUtils.loadAssetBitmap("icons/distorted-picture-2.png"));
		} else if (n == 2) {
			distortedButton.setImageBitmap(CameraUtils.loadAssetBitmap("icons/distorted-picture-3.png"));
		} else if (n == 3) {
			distortedButton.setImageBitmap(CameraUtils.loadAssetBitmap("icons/distorted-picture-4.png"));
		} else {
			distortedButton.setImageBitmap(CameraUtils.loadAssetBitmap("icons/distorted-picture-1.png"));
		}
	}

	private View createBottomBar() {
		// Each icon button runs its task object when tapped. The refresh button goes in the editor
		// panel instead.
		LinearLayout bar = CameraUtils.createAlignedLayout(this, false);
		addOpenButton(bar);
		addHelpButton(bar);
		addFeedbackButton(bar);
		addConfigButton(bar);
		addEditorButton(bar);
		return bar;
	}

	private void addFeedbackButton(LinearLayout bar) {
		bar.addView(CameraUtils.createIconButton(this, "comment-bad.png", new FeedbackEmailRunnable(this)));
	}

	private void addRefreshButton(LinearLayout bar) {
		bar.addView(CameraUtils.createIconButton(this, "camera-refresh.png", new CameraRefreshRunnable(this)));
	}

	private void addHelpButton(LinearLayout bar) {
		bar.addView(CameraUtils.createIconButton(this, "help.png", new OpenHelpTask(this)));
	}

	public void switchCamera() {
		// Synchronized with openCamera and releaseCamera. The index advances only while a camera
		// is open. After onPause has released it, onResume's call therefore reopens the same
		// camera.
		synchronized (this) {
			if (camera != null) {
				cameraIndex += 1;
				wrapCameraIndex();
			}

			// Switching always returns to the live view by dropping any picked file.
			clearBitmapFileName();

			cameraView.setCamera(cameraIndex);
			cameraView.applySettings(settings);
		}
	}

	public void clearBitmapFileName() {
		// Skips the setter when nothing is set, so no ResetRunnable is posted needlessly.
		if (getBitmapFileName() != null) {
			setBitmapFileName(null);
		}
	}

	private void addOpenButton(LinearLayout bar) {
		bar.addView(CameraUtils.createIconButton(this, "file.png", new OpenGalleryTask(this)));
	}

	private void addCycleEffectButton(LinearLayout bar, int direction) {
		String icon = null;

		// Only -1 and 1 are accepted. Any other value is passed to CameraUtils.fail.
		if (direction == -1) {
			icon = "left.png";
		} else if (direction == 1) {
			icon = "right.png";
		} else {
			CameraUtils.fail();
		}

		bar.addView(CameraUtils.createIconButton(this, icon, new CycleEffectTask(this, direction)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = data.getData();
					String selectedImagePath = CameraUtils.getPathFromUri(this, selectedImage);

					setBitmapFileName(selectedImagePath);

					CameraUtils.logDebug("gallery uri", getBitmapFileName().toString());

					resetEffect = true;
				}
				break;
		}
	}

	public void loadPickedImage() {

		Bitmap bitmap;

		BitmapFactory.Options bounds = CameraUtils.readImageBounds(getBitmapFileName());
		if (bounds == null) {
			processedBitmap = null;
			return;
		}

		bitmap = CameraUtils.decodeSampledFile(getBitmapFileName(), bounds.outWidth, bounds.outHeight, CameraUtils.getPreviewArea());

		processedBitmap = bitmap;

		String filePath = getBitmapFileName();

		ExifInterface exifInterface;

		try {
			exifInterface = new ExifInterface(filePath);
		} catch (IOException e) {
			CameraUtils.fail();
			return;
		}

		cameraView.processPhoto(bitmap, exifInterface);
	}

	private View createEditorPanel() {
		// Take-picture and save share one slot. updateButtonVisibility shows exactly one of them.
		LinearLayout bar = CameraUtils.createAlignedLayout(this, true);
		addTakePictureButton(bar);
		addSaveButton(bar);
		addCycleEffectButton(bar, -1);
		addCycleEffectButton(bar, 1);
		addDistortedButton(bar);
		addRefreshButton(bar);
		return bar;
	}

	private void addDistortedButton(LinearLayout bar) {
		distortedButton = CameraUtils.createIconButton(this, "distorted-picture-1.png", new ToggleDistortTask(this));
		bar.addView(distortedButton);
	}

	private void addEditorButton(LinearLayout bar) {
		bar.addView(CameraUtils.createIconButton(this, "image-editor.png", new OpenImageSettingsTask(this)));
	}

	final void showImageSettingsDialog() {
		// The toggle label reflects editorVisible at the moment the dialog opens. The Enhance box
		// starts from the isEnhanced setting.
		final Dialog dialog = new Dialog(this);

		dialog.setTitle("Image Settings");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		final Button toggleButton = new Button(this);
		final String showEditor = "Show Editor";
		final String hideEditor = "Hide Editor";
		toggleButton.setText(editorVisible ? hideEditor : showEditor);
		toggleButton.setOnClickListener(new ToggleOptionClickListener(this, dialog));
		layout.addView(toggleButton);

		Button resetButton = new Button(this);
		resetButton.setText("Defaults");
		resetButton.setOnClickListener(new ResetEffectClickListener(this, dialog));
		layout.addView(resetButton);

		CheckBox enhancedBox = new CheckBox(this);
		enhancedBox.setText("Enhance");
		enhancedBox.setChecked(settings.getBoolean("isEnhanced", false));
		enhancedBox.setOnCheckedChangeListener(new EnhancedCheckListener(this));
		layout.addView(enhancedBox);

		Button closeButton = new Button(this);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new DismissClickListener(this, dialog));
		layout.addView(closeButton);

		dialog.setContentView(layout);
		dialog.show();
	}

	protected void applyPreset(int presetIndex) {
		// presetIndex must be 0..2, the rows of grayscalePresets. The values go into `settings`,
		// are pushed to the view and re-rendered, and then the sliders are moved to match.
		settings.putFloat("grayscaleShadows", grayscalePresets[presetIndex][0]);
		settings.putFloat("grayscaleMidtones", grayscalePresets[presetIndex][1]);
		settings.putFloat("grayscaleHighlights", grayscalePresets[presetIndex][2]);
		settings.putFloat("saturationAmplifier", grayscalePresets[presetIndex][3]);
		cameraView.applySettings(settings);
		cameraView.requestRender();
		updateGrayscaleSliders();
	}

	protected void updateGrayscaleSliders() {
		// Slider positions are recomputed from `settings` only while the editor is visible. The
		// four keys must already be in sliderViews, which onCreate guarantees.
		if (editorVisible) {
			sliderViews.get("grayscaleShadows").setProgress(getGrayscaleProgress("grayscaleShadows"));
			sliderViews.get("grayscaleMidtones").setProgress(getGrayscaleProgress("grayscaleMidtones"));
			sliderViews.get("grayscaleHighlights").setProgress(getGrayscaleProgress("grayscaleHighlights"));
			sliderViews.get("saturationAmplifier").setProgress(getSaturationProgress());
			grayscaleLayout.setVisibility(View.VISIBLE);
		} else {
			grayscaleLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void addConfigButton(LinearLayout bar) {
		bar.addView(CameraUtils.createIconButton(this, "configuration.png", new OpenSettingsTask(this)));
	}

	private void addSaveButton(LinearLayout bar) {

		saveButton = CameraUtils.createIconButton(this, "disk-floppy.png", new SavePickedImageTask(this));
		// Starts hidden. updateButtonVisibility shows it once a picked file is set.
		saveButton.setVisibility(View.GONE);
		bar.addView(saveButton);
	}

	public void loadImage(String filePath, boolean runProcessing) {
		// Decodes towards the capture pixel count rather than the preview area, then hands the
		// bitmap to cameraView.savePhoto. When the bounds cannot be read, nothing is passed on and
		// the earlier setReady(false) stays in effect.
		clearBitmapFileName();

		setReady(false);

		BitmapFactory.Options bounds = CameraUtils.readImageBounds(filePath);
		if (bounds != null) {
			int capturePixels = CameraUtils.getCapturePixelCount(this);
			Bitmap bmp = CameraUtils.decodeSampledFile(filePath, bounds.outWidth, bounds.outHeight, capturePixels);
			CameraUtils.logDebug("Taking picture: loaded picture, will start processing.");
			cameraView.savePhoto(bmp, filePath, runProcessing);
		}
	}

	private void addTakePictureButton(LinearLayout bar) {
		takePictureButton = CameraUtils.createIconButton(this, "color-camera-button.png", new TakePictureTask(this));
		takePictureButton.setVisibility(View.GONE);
		bar.addView(takePictureButton);
	}

	public void setEffect(int newEffectIndex) {
		// Must be a valid position in effectIds. Out-of-range values make ArrayList.get throw. The
		// preview update itself is posted to the UI thread.
		effectIndex = newEffectIndex;
		cameraView.setEffectId(effectIds.get(effectIndex));
		runOnUiThread(new ShowPreviewTask(this));
	}

	final void logPreviewEffect() {
		// Logs at most once per stored name, because the field is cleared right after.
		if (previewEffect != null) {
			String eventName = "PreviewEffect_" + previewEffect;
			Analytics.logSimpleEvent(eventName);
			previewEffect = null;
		}
	}

	public void showMessage(String string) {
		CameraUtils.showToastOnUiThread(this, string);
	}

	private TextView createFpsLabel() {
		fpsLabel = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(131, 3, 3, 3);
		fpsLabel.setLayoutParams(layoutParams);
		// Sets the initial text, "0.0 FPS ".
		showFps(0, 1);
		fpsLabel.setTextColor(Color.BLACK);
		fpsLabel.setTextSize(20);
		CameraUtils.setViewBackground(fpsLabel, CameraUtils.createBackground(true));
		fpsLabel.setPadding(3, 3, 3, 3);
		return fpsLabel;
	}

	public void updateFpsVisibility() {
		if (CameraUtils.getPrefs().getShowFps()) {
			fpsLabel.setVisibility(View.VISIBLE);
		} else {
			fpsLabel.setVisibility(View.INVISIBLE);
		}
	}

	public void showFps(float fps, float processingFps) {
		// Only the first argument is shown. Float concatenation gives, for example, "29.5 FPS ".
		fpsLabel.setText(fps + " FPS ");
	}

	private void wrapCameraIndex() {
		// Wraps both ways. With two cameras, 2 becomes 0 and -1 becomes 1. With no cameras, the
		// index ends at -1.
		if (cameraIndex < 0) {
			cameraIndex = Camera.getNumberOfCameras() - 1;
		}
		if (cameraIndex >= Camera.getNumberOfCameras()) {
			cameraIndex = 0;
		}
	}

	private void clampCameraIndex() {
		// Used on restore, where the saved index may exceed this device's cameras. A saved 1 on a
		// one-camera device becomes 0.
		if (cameraIndex < 0) {
			cameraIndex = 0;
		}
		if (cameraIndex >= Camera.getNumberOfCameras()) {
			cameraIndex = Camera.getNumberOfCameras() - 1;
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		// With no saved state, the effect starts at index 1. A saved bundle without the key gives
		// 0 instead. Keys read without a default come back as false or 0.
		effectIndex = 1;

		cameraIndex = 0;
		resetEffect = false;
		editorVisible = false;

		if (savedInstanceState != null) {
			effectIndex = savedInstanceState.getInt("currentEffectIndex", 0);
			cameraIndex = savedInstanceState.getInt("currentCamera", cameraIndex);

			settings.putBoolean("isDistorted", savedInstanceState.getBoolean("isDistorted"));
			settings.putInt("currentDistortIndex", savedInstanceState.getInt("currentDistortIndex"));
			settings.putFloat("distortAlpha", savedInstanceState.getFloat("distortAlpha", 0));
			settings.putFloat("distortX", savedInstanceState.getFloat("distortX", 0.5f));
			settings.putFloat("distortY", savedInstanceState.getFloat("distortY", 0.5f));
			settings.putFloat("grayscaleShadows", savedInstanceState.getFloat("grayscaleShadows", 0));
			settings.putFloat("grayscaleMidtones", savedInstanceState.getFloat("grayscaleMidtones", 0));
			settings.putFloat("grayscaleHighlights", savedInstanceState.getFloat("grayscaleHighlights", 0));
			settings.putFloat("saturationAmplifier", savedInstanceState.getFloat("saturationAmplifier", 0.5f));
			settings.putBoolean("isEnhanced", savedInstanceState.getBoolean("isEnhanced"));

			bitmapFileName = savedInstanceState.getString("bitmapFileName");
			resetEffect = savedInstanceState.getBoolean("resetEffect", false);
			editorVisible = savedInstanceState.getBoolean("imageSettingsEditorVisible", false);
		}

		clampCameraIndex();
	}

	public Size chooseSize(List<Size> sizes, int pixels) {

		List<Size> filtered = new ArrayList<Size>();

		for (Size size : sizes) {
			if (size != null) {
				filtered.add(size);
			}
		}

		if (filtered.size() == 0) {
			return null;
		}

		Collections.sort(filtered, new SizeAreaComparator(this));

		for (int i = 0; i < filtered.size(); i++) {
			Size size = filtered.get(i);
			if (size.width * size.height >= pixels) {
				return size;
			}
		}

		return filtered.get(filtered.size() - 1);
	}

	public Camera.CameraInfo getCameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraIndex, info);
		return info;
	}

	public Camera openCamera() {
		// Synchronized with switchCamera and releaseCamera. When Camera.open throws, an error
		// dialog is posted and null is returned. Otherwise the camera gets preview and picture
		// sizes, zero zoom and rotation, a frame buffer and the 1x1 surface, and the preview is
		// started.
		synchronized (this) {

			try {
				camera = Camera.open(cameraIndex);
			} catch (RuntimeException e) {
				runOnUiThread(new CameraErrorDialogTask(this));
				return null;
			}

			Camera.Parameters parameters = camera.getParameters();

			Size previewSize = chooseSize(parameters.getSupportedPreviewSizes(), CameraUtils.getPreviewArea());
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}

			int capturePixels = CameraUtils.getCapturePixelCount(this);
			Size pictureSize = chooseSize(parameters.getSupportedPictureSizes(), capturePixels);
			if (pictureSize != null) {
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
			}

			parameters.set("zoom", 0);
			parameters.setRotation(0);

			camera.setParameters(parameters);
			camera.setDisplayOrientation(0);

			int previewWidth, previewHeight;
			if (previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			} else {
				// Fallback sizes, used only when no supported size was found. They are used only
				// to size the buffer and the frame callback.
				previewWidth = 640;
				previewHeight = 480;
			}

			int pictureWidth, pictureHeight;
			if (pictureSize != null) {
				pictureWidth = pictureSize.width;
				pictureHeight = pictureSize.height;
			} else {
				pictureWidth = 1280;
				pictureHeight = 960;
			}

			// One buffer of 1.5 bytes per pixel, big enough for the larger of preview and picture
			int pictureBufSize = Math.max(previewWidth * previewHeight, pictureHeight * pictureWidth);

			// For example, 640x480 preview and 1280x960 picture give max(307200, 1228800) * 3 / 2
			// = 1843200 bytes. With setPreviewCallbackWithBuffer, frames are delivered only while
			// a buffer is queued.
			byte[] buffer = new byte[pictureBufSize * 3 / 2];
			camera.addCallbackBuffer(buffer);
			camera.setPreviewCallbackWithBuffer(new PreviewFrameCallback(this, previewWidth, previewHeight));

			try {
				camera.setPreviewDisplay(surfaceView.getHolder());
			} catch (IOException e) {
				CameraUtils.logDebug("MainActivity", "Failed to start camera preview.");
			}
			// The preview is started even when attaching the display failed above.
			camera.startPreview();

			runOnUiThread(new ShowViewTask(this));

			return camera;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		configureSurfaceHolder();

		if (getBitmapFileName() != null) {
			loadPickedImage();
		} else {
			switchCamera();
		}

		cameraView.onResume();

		if (resetEffect) {
			resetEffect = false;

			effectIndex = 0;
		}
		setEffect(effectIndex);

		updateFpsVisibility();

		setReady(true);
		cameraView.requestRender();
	}

	@Override
	public void onPause() {
		super.onPause();

		cameraView.onPause();

		CameraUtils.reset();

		releaseCamera();

		logPreviewEffect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orientationEventListener.disable();
	}

	public void releaseCamera() {
		// The preview is stopped and the callback detached before release. Nulling the field marks
		// the camera as closed for switchCamera. The hide task is posted outside the lock.
		synchronized (this) {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
		runOnUiThread(new HideViewTask(this));
	}

	public void setDistortCenter(float x, float y) {
		// Stores the centre and re-renders straight away.
		settings.putFloat("distortX", x);
		settings.putFloat("distortY", y);
		cameraView.applySettings(settings);
		cameraView.requestRender();
	}

	public void setBitmapFileName(String newBitmapFileName) {
		// Callable off the UI thread. The UI refresh runs through ResetRunnable on the UI thread.
		bitmapFileName = newBitmapFileName;
		runOnUiThread(new ResetRunnable(this));
	}

	protected void updateButtonVisibility() {
		// The two buttons are mutually exclusive: a picked file shows save, and the live camera
		// shows take-picture.
		if (bitmapFileName == null) {
			saveButton.setVisibility(View.GONE);
			takePictureButton.setVisibility(View.VISIBLE);
		} else {
			saveButton.setVisibility(View.VISIBLE);
			takePictureButton.setVisibility(View.GONE);
		}
	}

	public String getBitmapFileName() {
		return bitmapFileName;
	}

	@Override
	public void onProgress(int maxProgress) {
		runOnUiThread(new ShowProgressRunnable(this, maxProgress));
	}

	@Override
	public void onProgressTick() {
		runOnUiThread(new ProgressTickRunnable(this));
	}

	@Override
	public void onProgressEnd() {
		runOnUiThread(new DismissProgressRunnable(this));
	}

	final void openSettings() {
		// On return, onResume re-reads the FPS preference.
		Intent intent = new Intent(this, SettingsEditorActivity.class);
		startActivity(intent);
	}

	void setRotation(int newRotation) {
		rotation = newRotation;
	}

	// Rounds the orientation to the nearest quarter turn
	public int getDisplayRotation() {
		// Adding 45 and dividing by 90 picks the nearest quarter. Rotation 0 gives 4, 90 gives 3,
		// 180 gives 2, 270 gives 1 and 350 gives (395/90)%4 = 0, so 4. The result is always 1..4,
		// never 0.
		int newValue = rotation + 45;
		int quarters = newValue / 90 % 4;
		return 4 - quarters;
	}

	public void setResetEffect(boolean value) {
		resetEffect = value;
	}
}
