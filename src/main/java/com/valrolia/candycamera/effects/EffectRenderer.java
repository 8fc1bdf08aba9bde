/*
 * Renders camera frames through a chain of OpenGL ES 2.0 shader passes and writes the result
 * either to the output framebuffer or, in picture mode, into a bitmap read back from the GPU.
 * initialize must run before render: it picks the working size, builds the coordinate buffers
 * scaled by adaptFactor, and creates the framebuffers, scratch textures and shader programs. Each
 * frame's input arrives through setFrameData (Y and UV textures plus luma bytes), which makes
 * render run a YUV pass, or through setTextureId, which makes render run a curves pass on a copied
 * texture instead. Optional histogram equalisation, grayscale curves and distortion are chosen per
 * frame from the extras Bundle in the settings. updateAdaptiveFactor times the gap between its
 * calls, adjusts the render scale and rebuilds the buffers.
 */
package com.valrolia.candycamera.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Bundle;

import com.valrolia.candycamera.RunningAverage;
import com.valrolia.candycamera.gl.Framebuffer;
import com.valrolia.candycamera.gl.GlResources;
import com.valrolia.candycamera.gl.ShaderParams;
import com.valrolia.candycamera.gl.ShaderProgram;
import com.valrolia.candycamera.gl.Texture2D;
import com.valrolia.candycamera.util.CameraUtils;
import com.valrolia.candycamera.util.EaseCurve;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The three scratch textures, the work framebuffer and the extras Bundle are shared by every pass
 * below, so the order of passes inside render and drawToTarget decides which texture holds which
 * intermediate image.
 */
public class EffectRenderer {
    /**
     * Source of the sizes, the mode flags and the extras Bundle, which is read again on every
     * frame.
     */
    protected EffectSettings settings;
    /**
     * Written only by the picture-mode branch of drawPass and returned by getSnapshot.
     */
    private Bitmap snapshot;
    private boolean ready;

    /**
     * Target frame time taken from the preferences; updateAdaptiveFactor compares measured frame
     * gaps against it.
     */
    private float frameBudgetMs;
    public float getAdaptFactor() { return adaptFactor; }

    private Context appContext;
    private ShaderProgram yuvEffect;
    private ShaderProgram curvesEffect;
    private ShaderProgram copyEffect;
    private ShaderProgram multiplyEffect;
    private ShaderProgram maskEffect;

    /**
     * frameWidth and frameHeight feed fitRect for the preview viewport, while outputWidth and
     * outputHeight size the output framebuffer and the read-back.
     */
    private int frameWidth;
    private int frameHeight;
    private int outputWidth;
    private int outputHeight;

    private Texture2D maskTexture;
    private Texture2D gridTexture;

    /**
     * tempTextureA receives the copied input frame and the picture-mode render, tempTextureB holds
     * the distorted grid, and tempTextureC holds the YUV result, the distortion result before
     * curves, or the image fed to the mask pass.
     */
    private Texture2D tempTextureA;
    private Texture2D tempTextureB;
    private Texture2D tempTextureC;
    /**
     * Indexed by the "currentDistortIndex" extra, in the order initialize adds them.
     */
    private List<ShaderProgram> distortEffects;

    private Framebuffer workFrame;
    private Framebuffer outputFrame;
    /**
     * Reciprocals of the working size, for example 1/640 = 0.0015625 at the default width, handed
     * to shaders by setStepUniforms.
     */
    private float texelStepX;
    private float texelStepY;
    /**
     * GL texture names and luma bytes for the YUV path; yData also feeds the histogram used for
     * equalisation.
     */
    protected int yTexture;
    protected int uvTexture;
    protected byte[] yData;
    /**
     * True after setFrameData and false after setTextureId; render uses it to choose between the
     * YUV pass and the curves pass.
     */
    protected boolean hasNewData;
    /**
     * When positive, render binds this texture to unit 0 before the copy pass, in place of
     * whatever was bound there.
     */
    private int textureId;

    /**
     * Stores the frame planes for the next render, which then converts YUV with curves applied.
     */
    public void setFrameData(int yTexture, int uvTexture, byte[] yData) {
        this.yTexture = yTexture;
        this.uvTexture = uvTexture;
        hasNewData = true;
        this.yData = yData;
    }

    /**
     * Static, so every renderer shares one identity table once it has been built.
     */
    protected static int[] identityLut = null;
    /**
     * Time of the previous updateAdaptiveFactor call in milliseconds; it starts at 0, so the first
     * call only records a time.
     */
    private long lastFrameTime;
    /**
     * Lower and upper bounds of the scale search run by updateAdaptiveFactor.
     */
    private float minFactor, maxFactor;
    /**
     * Fraction of the working size that is rendered; initBuffers scales vertex and texture
     * coordinates by it, and shaders read it as the "factor" uniform.
     */
    protected float adaptFactor;

    protected boolean needsFlip;
    /**
     * Cached from the extras by loadSettings.
     */
    protected boolean enhanced;
    protected boolean distorted;
    protected int distortIndex;

    /**
     * Clears hasNewData, so render skips the YUV pass and applies curves to the copied frame.
     */
    public void setTextureId(int textureId) {
        hasNewData = false;
        this.textureId = textureId;
    }

    /**
     * Built lazily by getRamp.
     */
    protected float[] linearRamp;

    /**
     * Static and reused by drawPass, which has fitRect fill it before each viewport call.
     */
    private static Rect viewportRect = new Rect();
    private GlResources glResources;
    /**
     * vertexBufferFinal holds the vertex coordinates rotated by the quarter turns, and
     * texBufferFinal the texture coordinates scaled by adaptFactor; both are used for the final
     * draw to the output.
     */
    private FloatBuffer vertexBufferFinal;
    private FloatBuffer texBufferFinal;

    /**
     * texBufferCamera holds the unscaled texture coordinates, vertexBuffer and texBuffer hold the
     * scaled ones, and flipBuffer holds the vertex coordinates as CameraUtils returns them.
     */
    FloatBuffer texBufferCamera;
    FloatBuffer vertexBuffer;
    FloatBuffer texBuffer;
    FloatBuffer flipBuffer;

    private final int channelCount = 4;
    /**
     * Default working size, replaced by initialize.
     */
    int width = 640;
    int height = 480;

    /**
     * Only stores the settings; all GL work waits for initialize.
     */
    public EffectRenderer(EffectSettings settings) {
        setSettings(settings);
    }

    /**
     * True during the first phase of updateAdaptiveFactor, which raises the scale until the budget
     * is exceeded.
     */
    private boolean rampingUp = true;

    float[] distortCenter = new float[2];
    /**
     * Filled by applyDistortBundle with the distortion centre in texture space after mirroring and
     * rotation.
     */
    float[] distortOffset = new float[] {0,0};

    /**
     * Copies the extras into fields, defaulting the three grayscale values to 0.0, saturation to
     * 0.5 and the flags and index to false and 0.
     */
    public void loadSettings() {
        Bundle extras = getSettings().getExtras();
        grayscaleShadows = extras.getFloat("grayscaleShadows", 0.0f);
        grayscaleMidtones = extras.getFloat("grayscaleMidtones", 0.0f);
        grayscaleHighlights = extras.getFloat("grayscaleHighlights", 0.0f);
        saturation = extras.getFloat("saturationAmplifier", 0.5f);
        enhanced = extras.getBoolean("isEnhanced", false);
        distorted = extras.getBoolean("isDistorted", false);
        distortIndex = extras.getInt("currentDistortIndex", 0);
    }

    /**
     * Needs settings already set; every texture and program it makes is sized by the width and
     * height chosen first, so that choice must stay at the top.
     */
    public void initialize(Context context) {
        frameBudgetMs = CameraUtils.getPrefs().getTargetMs();
        // Picture mode works at the output size. Otherwise the preview size is used, swapped when
        // getFrameWidth() is not greater than getFrameHeight().
        if (settings.isPictureMode()) {
            width = settings.getOutputWidth();
            height = settings.getOutputHeight();
        } else if (settings.getFrameWidth() > settings.getFrameHeight()) {
            width = CameraUtils.getPreviewWidth();
            height = CameraUtils.getPreviewHeight();
        } else {
            width = CameraUtils.getPreviewHeight();
            height = CameraUtils.getPreviewWidth();
        }
        appContext = context;
        glResources = settings.getGlResources();
        outputWidth = settings.getOutputWidth();
        outputHeight = settings.getOutputHeight();
        frameWidth = settings.getFrameWidth();
        frameHeight = settings.getFrameHeight();
        // Example: a working width of 640 gives a step of 0.0015625.
        texelStepX = 1f / (float) width;
        texelStepY = 1f / (float) height;
        // Live preview starts small at 0.3 and lets updateAdaptiveFactor ramp it up. This must be
        // set before initBuffers, which bakes it in.
        if (settings.isLivePreview() && !settings.isPictureMode()) {
            adaptFactor = 0.3f;
        } else {
            adaptFactor = 1.0f;
        }
        needsFlip = !settings.isPictureMode();
        initBuffers(settings.getQuarterTurns());
        // The work framebuffer matches the working size, because every scratch texture attached to
        // it has that size.
        workFrame = Framebuffer.create(glResources, width, height);
        // Picture mode renders offscreen at output size for the read-back in drawPass, while
        // preview uses Framebuffer.wrap at the output size.
        if (settings.isPictureMode()) {
            outputFrame = Framebuffer.create(glResources, outputWidth, outputHeight);
        } else {
            outputFrame = Framebuffer.wrap(glResources, outputWidth, outputHeight);
        }
        createYuvEffect();
        createCurvesEffect();
        createGridTexture();
        // Three textures at the working size, reused by the passes as scratch targets.
        tempTextureA = createScratchTexture();
        tempTextureB = createScratchTexture();
        tempTextureC = createScratchTexture();
        // Only the mask pass samples this 512 by 512 texture, on unit 2.
        maskTexture = new Texture2D(glResources, 512, 512, CameraUtils.loadAssetBitmap("textures/mask.png"));
        distortEffects = new ArrayList<ShaderProgram>();
        // The order of these calls fixes the indices 0, 1 and 2 that "currentDistortIndex"
        // selects.
        addDistortEffect("shaders/distort/Swirl.frag");
        addDistortEffect("shaders/Distort.frag");
        addDistortEffect("shaders/distort/Dents.frag");
        multiplyEffect = createEffect("shaders/Multiply.frag");
        // Two samplers, tex1 and tex2; drawToTarget multiplies the rendered frame by the distorted
        // grid with it.
        bindTextureUnits(multiplyEffect, 2);
        // The copy program samples "tex" and also receives "factor" and "flip", which
        // bindFrameInput sets per draw.
        copyEffect = createEffect("shaders/CopyFlipScaled.frag");
        bindSampler(copyEffect);
        setupDistortEffect(copyEffect);
        maskEffect = createEffect("shaders/Mask.frag");
        bindTextureUnits(maskEffect, 2);
        // Samplers tex1 and tex2 hold the frame and the mask, and drawPass draws this program with
        // alpha blending.
        maskEffect.addVariable("factor", 2, 2, new AdaptFactorProvider(this));

        // Writes the chosen mode back into the shared extras Bundle.
        if (settings.isPictureMode()) {
            getSettings().getExtras().putString("renderMode", "picture");
        } else {
            getSettings().getExtras().putString("renderMode", "preview");
        }

        // Set last, so isReady turns true only after every resource above exists.
        ready = true;
    }

    /**
     * Registers the distortion uniforms with zero defaults; render and drawToTarget pass the real
     * values in their params on each draw.
     */
    private void addDistortEffect(String shaderPath) {
        ShaderProgram effect = createEffect(shaderPath);
        bindSampler(effect);
        effect.addVariable("factor", 2, 2, new AdaptFactorProvider(this));
        effect.addVariable("distortAlpha", 2, 2, 0.0f);
        effect.addVariable("distortX", 2, 2, 0.0f);
        effect.addVariable("distortY", 2, 2, 0.0f);
        effect.addVariable("backgroundProcessing", 1, 2, 0);
        distortEffects.add(effect);
    }

    /**
     * The program's samplers texY, texUv, texHistEq and texCurves match texture units 0 to 3 as
     * renderYuv binds them; provider objects holding this renderer supply the attributes, factor
     * and saturation.
     */
    private void createYuvEffect() {
        yuvEffect =
                new ShaderProgram(
                        appContext,
                        glResources,
                        "shaders/Basic.vert",
                        "shaders/Yuv2RgbColorizeCurvesEq.frag");
        yuvEffect.addVariable(
                "a_vertex",
                4,
                1,
                new FlipBufferProvider(this));
        yuvEffect.addVariable(
                "a_tcoord",
                3,
                1,
                new CameraTexBufferProvider(this));
        yuvEffect.addVariable("factor", 2, 2, new AdaptFactorProvider(this));
        yuvEffect.addVariable("texY", 1, 2, null);
        yuvEffect.addVariable("texUv", 1, 2, null);
        yuvEffect.addVariable("texHistEq", 1, 2, null);
        yuvEffect.addVariable("texCurves", 1, 2, null);
        yuvEffect.addVariable("saturationAmplifier", 2, 2, new SaturationProvider(this));
    }

    /**
     * Same layout as the YUV program except that one RGB sampler, texInput on unit 0, replaces the
     * two plane samplers; blendCurves binds the units.
     */
    private void createCurvesEffect() {
        curvesEffect =
                new ShaderProgram(
                        appContext,
                        glResources,
                        "shaders/Basic.vert",
                        "shaders/ColorizeCurvesEq.frag");
        curvesEffect.addVariable(
                "a_vertex",
                4,
                1,
                new FlipBufferProvider(this));
        curvesEffect.addVariable(
                "a_tcoord",
                3,
                1,
                new CameraTexBufferProvider(this));
        curvesEffect.addVariable("factor", 2, 2, new AdaptFactorProvider(this));
        curvesEffect.addVariable("texInput", 1, 2, null);
        curvesEffect.addVariable("texHistEq", 1, 2, null);
        curvesEffect.addVariable("texCurves", 1, 2, null);
        curvesEffect.addVariable("saturationAmplifier", 2, 2, new SaturationProvider(this));
    }

    /**
     * Adds the factor and flip uniforms to the copy program; flip defaults to 0 until
     * setFlipUniform or bindFrameInput sets it.
     */
    private void setupDistortEffect(ShaderProgram effect) {
        effect.addVariable("factor", 2, 2, new AdaptFactorProvider(this));
        effect.addVariable("flip", 1, 2, 0);
    }

    /**
     * A white image at the working size with red lines every 20 pixels, for example 32 vertical
     * lines (x = 0 to 620) and 24 horizontal lines at 640 by 480; drawToTarget distorts it to show
     * the warp.
     */
    private void createGridTexture() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint drawPaint = new Paint();
        drawPaint.setColor(Color.WHITE);
        drawPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width - 1, height - 1, drawPaint);
        drawPaint.setColor(Color.RED);
        drawPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < width; i += 20) {
            canvas.drawLine(i, 0, i, height - 1, drawPaint);
        }
        for (int i = 0; i < height; i += 20) {
            canvas.drawLine(0, i, width - 1, i, drawPaint);
        }
        gridTexture = new Texture2D(glResources, width, height, bitmap);
    }

    /**
     * Uses the working size, so these textures fit the work framebuffer.
     */
    public Texture2D createScratchTexture() {
        return new Texture2D(glResources, width, height);
    }

    public Texture2D createTextureFromAsset(int texWidth, int texHeight, String asset, boolean fromFile) {
        return new Texture2D(glResources, texWidth, texHeight, CameraUtils.loadAssetBitmap(asset), fromFile);
    }

    public Texture2D createEmptyTexture(int texWidth, int texHeight) {
        return new Texture2D(glResources, texWidth, texHeight, null);
    }

    // Rotates the (x, y) pair at the given indices by a quarter turn.
    private void swapAndNegate(float[] vertexCoords, int i, int i2) {
        // The pair (x, y) becomes (-y, x); for example (0.2, 0) becomes (0, 0.2), and four calls
        // give back the original pair.
        float tmp = -vertexCoords[i2];
        float front = vertexCoords[i];
        vertexCoords[i] = tmp;
        vertexCoords[i2] = front;
    }

    /**
     * Rebuilds every buffer from fresh CameraUtils arrays, so calling it again with a new
     * adaptFactor replaces the scaled coordinates instead of compounding them.
     */
    private void initBuffers(int mode) {
        float[] initialVertexCoords = CameraUtils.getVertexCoords();
        flipBuffer = CameraUtils.toFloatBuffer(initialVertexCoords);
        float[] vertexCoords = CameraUtils.getVertexCoords();
        // Shifting by +1, scaling and shifting back keeps -1 fixed and moves the far edge: at
        // factor 0.5 a coordinate of 1 becomes 2, then 1, then 0, so the quad covers that fraction
        // of the target from its corner.
        CameraUtils.offsetArray(vertexCoords, 1.0f);
        CameraUtils.scaleArray(vertexCoords, adaptFactor);
        CameraUtils.offsetArray(vertexCoords, -1.0f);
        vertexBuffer = CameraUtils.toFloatBuffer(vertexCoords);
        float[] camCoords = CameraUtils.getTexCoords();
        // Texture coordinates are scaled by the same factor, so that a coordinate of 1 becomes 0.5
        // at factor 0.5 and only the region drawn at reduced scale is sampled.
        CameraUtils.scaleArray(camCoords, adaptFactor);
        texBuffer = CameraUtils.toFloatBuffer(camCoords);
        // Built from the same scaled values as texBuffer, as a separate buffer object.
        texBufferFinal = CameraUtils.toFloatBuffer(camCoords);
        float[] camCoordsArray = CameraUtils.getTexCoords();
        texBufferCamera = CameraUtils.toFloatBuffer(camCoordsArray);
        float[] finalCoords = CameraUtils.getVertexCoords();
        // A stride of 3 visits the x and y of each vertex. Each pair is rotated by as many quarter
        // turns as getQuarterTurns() returns.
        for (int i = 0; i < finalCoords.length; i += 3) {
            for (int i2 = 0; i2 < settings.getQuarterTurns(); i2++) {
                swapAndNegate(finalCoords, i, i + 1);
            }
        }
        vertexBufferFinal = CameraUtils.toFloatBuffer(finalCoords);
    }

    /**
     * Gives every program made by createEffect the shared a_vertex and a_tcoord attributes through
     * provider objects holding this renderer.
     */
    public void setupCommonAttribs(ShaderProgram effect) {
        effect.addVariable(
                "a_vertex",
                4,
                1,
                new VertexBufferProvider(this));
        effect.addVariable(
                "a_tcoord",
                3,
                1,
                new TexBufferProvider(this));
    }

    public void bindSampler(ShaderProgram effect) {
        effect.addVariable("tex", 1, 2, null);
    }

    /**
     * Names the samplers from 1 upward; for example num = 2 gives tex1 and tex2.
     */
    public void bindTextureUnits(ShaderProgram effect, int num) {
        for (int i = 0; i < num; i++) {
            effect.addVariable("tex" + (i + 1), 1, 2, null);
        }
    }

    public void setStepUniforms(ShaderProgram effect) {
        effect.addVariable("stepx", 2, 2, texelStepX);
        effect.addVariable("stepy", 2, 2, texelStepY);
    }

    public ShaderProgram createEffect(String shaderPath) {
        ShaderProgram effect = new ShaderProgram(appContext, glResources, "shaders/Basic.vert", shaderPath);
        setupCommonAttribs(effect);
        return effect;
    }

    /**
     * Four vertices drawn as a triangle fan make one quad covering the vertex buffer's area.
     */
    private void drawEffect(ShaderProgram effect, ShaderParams params) {
        effect.draw(GLES20.GL_TRIANGLE_FAN, 4, params);
    }

    /**
     * Always ends with a draw into a framebuffer: a YUV pass first when new planes arrived, then a
     * copy of unit 0 into a scratch texture or into inputTex, then either distortion or the curves
     * pass as the extras select.
     */
    public void render(Texture2D inputTex) {
        Bundle bundle = settings.getExtras();

        // Outside live preview, all five coordinate buffers are logged.
        if (!settings.isLivePreview()) {
            CameraUtils.logBuffer("texBuffer", texBuffer);
            CameraUtils.logBuffer("texBufferCamera", texBufferCamera);
            CameraUtils.logBuffer("texBufferFinal", texBufferFinal);
            CameraUtils.logBuffer("vertexBuffer", vertexBuffer);
            CameraUtils.logBuffer("vertexBufferFinal", vertexBufferFinal);
        }

        // Saturation is re-read on every frame, so changes to the extras take effect without
        // loadSettings.
        saturation = bundle.getFloat("saturationAmplifier", 0.5f);
        ShaderParams params;
        // The YUV pass writes the converted frame to tempTextureC and binds it to unit 0, where
        // the copy pass below samples it.
        if (hasNewData) {
            renderYuv(tempTextureC);
            tempTextureC.bindToUnit(0);
        }
        params = new ShaderParams(new Object[] { "s_texture", 0 }).copy();
        setFlipUniform(params);

        // A positive texture id takes unit 0 instead, replacing tempTextureC if both are present.
        if (textureId > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            CameraUtils.checkGlError();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            CameraUtils.checkGlError();
        }

        if (inputTex != null) {
            // Distortion path: the input is copied into tempTextureA, and the distortion program
            // then reads tempTextureA.
            if (bundle.getBoolean("isDistorted", false)) {
                workFrame.attachAndBind(tempTextureA.getId(), true);
                bindFrameInput(params);
                applyDistortBundle(bundle);
                float alpha = bundle.getFloat("distortAlpha", 0.0f);
                int backgroundProcessing;
                // backgroundProcessing is 1 in picture mode and 0 otherwise, passed as an int
                // uniform.
                if (settings.isPictureMode()) {
                    backgroundProcessing = 1;
                } else {
                    backgroundProcessing = 0;
                }
                int currentIndex = bundle.getInt("currentDistortIndex", 0);
                ShaderProgram distortEffect = distortEffects.get(currentIndex);
                // Without new YUV data, curves still have to be applied, so the distortion goes to
                // tempTextureC and blendCurves writes the final image into inputTex; with new data
                // the YUV pass already received the curve textures, so the distortion writes
                // straight into inputTex.
                if (!hasNewData) {
                    drawWithParams(distortEffect, tempTextureA, tempTextureC,
                            "distortAlpha", alpha,
                            "distortX", distortOffset[0],
                            "distortY", distortOffset[1],
                            "backgroundProcessing", backgroundProcessing);
                    blendCurves(tempTextureC, inputTex);
                } else {
                    drawWithParams(distortEffect, tempTextureA, inputTex,
                            "distortAlpha", alpha,
                            "distortX", distortOffset[0],
                            "distortY", distortOffset[1],
                            "backgroundProcessing", backgroundProcessing);
                }
            } else if (!hasNewData) {
                workFrame.attachAndBind(tempTextureA.getId(), true);
                bindFrameInput(params);
                blendCurves(tempTextureA, inputTex);
            } else {
                // No distortion with new YUV data: the copy writes directly into inputTex.
                workFrame.attachAndBind(inputTex.getId(), true);
                bindFrameInput(params);
            }
        } else {
            // A null inputTex is handed to CameraUtils.fail.
            CameraUtils.fail();
        }
    }

    /**
     * The lookup tables are refreshed first, with the equalisation histogram taken from input;
     * units 0, 2 and 3 are then bound to match the params, and the pass renders into output.
     */
    private void blendCurves(Texture2D input, Texture2D output) {
        ShaderParams params = new ShaderParams();
        params.put("texInput", 0);
        params.put("texHistEq", 2);
        params.put("texCurves", 3);

        int histEqTexId = computeEqualizedTexture(input);
        int curvesTexId = createGrayscaleTexture();
        int inputTexId = input.getId();
        int outputTexId = output.getId();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexId);
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, histEqTexId);
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curvesTexId);
        CameraUtils.checkGlError();
        workFrame.attachAndBind(outputTexId, false);
        drawEffect(curvesEffect, params);
    }

    /**
     * Passes null to computeEqualizedTexture, so any histogram comes from yData or the identity
     * table is used; the Y plane, UV plane and the two tables go on units 0 to 3.
     */
    private void renderYuv(Texture2D output) {
        ShaderParams yuvParams = new ShaderParams();
        yuvParams.put("texY", 0);
        yuvParams.put("texUv", 1);
        yuvParams.put("texHistEq", 2);
        yuvParams.put("texCurves", 3);

        int histEqTexId = computeEqualizedTexture(null);
        int curvesTexId = createGrayscaleTexture();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexture);
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, histEqTexId);
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curvesTexId);
        CameraUtils.checkGlError();

        workFrame.attachAndBind(output.getId(), false);
        drawEffect(yuvEffect, yuvParams);
    }

    protected float grayscaleShadows;
    protected float grayscaleMidtones;
    protected float grayscaleHighlights;
    protected float saturation;

    /**
     * Samples the curve at 256 evenly spaced points (x = i/255, so i = 128 gives about 0.502) and
     * stores round(255 * y) per entry as a 256-entry table.
     */
    protected void uploadGrayscaleCurve(Texture2D texture, float shadow, float midtone, float highlight) {
        int[] pixels = new int[256];
        EaseCurve curve = new EaseCurve(shadow, midtone, highlight);
        for (int i = 0; i < 256; i++) {
            float x = i / 255.0f;
            float y = curve.evaluate(x);
            pixels[i] = Math.round(255 * y);
        }
        IntBuffer buffer = IntBuffer.wrap(pixels);
        texture.upload(buffer);
    }

    // The two curve textures are made on first use and uploaded again for every frame.
    private Texture2D curvesTexture;
    private Texture2D histEqTexture;

    /**
     * The texture is created on first use and refilled from the extras on every call, with each
     * missing key defaulting to 0.5.
     */
    private int createGrayscaleTexture() {
        if (curvesTexture == null) {
            curvesTexture = createEmptyTexture(256, 1);
        }
        Texture2D texture = curvesTexture;
        Bundle bundle = getSettings().getExtras();
        this.uploadGrayscaleCurve(texture,
                bundle.getFloat("grayscaleShadows", 0.5f),
                bundle.getFloat("grayscaleMidtones", 0.5f),
                bundle.getFloat("grayscaleHighlights", 0.5f));
        return texture.getId();
    }

    /**
     * Entry i holds i, so mapping through this table leaves a value unchanged; the array is built
     * once and reused.
     */
    protected void uploadIdentityCurve(Texture2D texture) {
        if (identityLut == null) {
            identityLut = new int[256];
            for (int i = 0; i < 256; i++) {
                identityLut[i] = i;
            }
        }
        IntBuffer buffer = IntBuffer.wrap(identityLut);
        texture.upload(buffer);
    }

    /**
     * Because && binds tighter than ||, the luma bytes are used when yData exists and either
     * inputTex is null or the mode is not picture; a null inputTex with no yData gives the
     * identity table; all other cases read the grayscale of inputTex.
     */
    protected void uploadHistogramMatch(Texture2D inputTex, Texture2D texture, float[] guideCurve, int buffer) {
        if (inputTex == null || !settings.isPictureMode() && yData != null) {
            if (yData != null) {
                this.uploadMatchedFromY(texture, guideCurve, buffer);
            } else {
                this.uploadIdentityCurve(texture);
            }
        } else {
            this.uploadMatchedFromGray(inputTex, texture, guideCurve, buffer);
        }
    }

    /**
     * The divisor comes from the render scale: factor 1 gives 1, 0.5 gives 4, and 0.3 gives
     * round(11.11) = 11.
     */
    protected void uploadMatchedFromY(Texture2D texture, float[] guideCurve, int buffer) {
        int[] histogram = new int[256];
        int area = Math.round(1.0f / (this.adaptFactor * this.adaptFactor));
        NativeEffects.histogramFromY(yData, histogram, area);
        int[] outBuffer = new int[256];
        NativeEffects.matchHistogram(histogram, guideCurve, outBuffer);
        IntBuffer curve = IntBuffer.wrap(outBuffer);
        texture.upload(curve);
    }

    /**
     * The histogram covers only the area scaled by adaptFactor, matching what was actually
     * rendered into inputTex.
     */
    protected void uploadMatchedFromGray(Texture2D inputTex, Texture2D texture, float[] guideCurve, int buffer) {
        int width = inputTex.scaledWidth(this.adaptFactor);
        int height = inputTex.scaledHeight(this.adaptFactor);
        PixelAllocator.allocatePixels(width, height, buffer);
        int[] histogram = new int[256];
        NativeEffects.histogramFromGrayscale(buffer, width, height, histogram);
        int[] outBuffer = new int[256];
        NativeEffects.matchHistogram(histogram, guideCurve, outBuffer);
        IntBuffer curve = IntBuffer.wrap(outBuffer);
        texture.upload(curve);
    }

    /**
     * Entry i holds (i + 1) / 256, from about 0.0039 at i = 0 up to exactly 1.0 at i = 255, and is
     * passed as the guide curve for histogram matching.
     */
    protected float[] getRamp() {
        if (linearRamp == null) {
            linearRamp = new float[256];
            for (int i = 0; i < 256; i++) {
                linearRamp[i] = (i + 1) / (255.0f + 1);
            }
        }
        return linearRamp;
    }

    /**
     * With "isEnhanced" off the table is the identity; with it on, the histogram is matched to the
     * linear ramp, passing 10 as the buffer argument.
     */
    private int computeEqualizedTexture(Texture2D inputTex) {
        if (histEqTexture == null) {
            histEqTexture = createEmptyTexture(256, 1);
        }
        Texture2D texture = histEqTexture;
        if (!getSettings().getExtras().getBoolean("isEnhanced", false)) {
            uploadIdentityCurve(texture);
        } else {
            uploadHistogramMatch(inputTex, texture, getRamp(), 10);
        }
        return texture.getId();
    }

    /**
     * Draws the copy program, sampling unit 0, into whatever texture the work framebuffer has
     * attached; callers attach the target first.
     */
    private void bindFrameInput(ShaderParams params) {
        ShaderParams copyParams = new ShaderParams("tex", 0);
        setFlipUniform(copyParams);
        // Picture mode overrides the value from setFlipUniform with 2.
        if (settings.isPictureMode()) {
            copyParams.put("flip", 2);
        }
        // Outside live preview the copy ignores adaptFactor and reads the whole camera frame.
        if (!settings.isLivePreview()) {
            copyParams.put("factor", 1.0f);
            copyParams.put("a_tcoord", texBufferCamera);
        }
        drawEffect(copyEffect, copyParams);
    }

    /**
     * params are alternating name and value pairs; the source goes on unit 1 as "tex", and a null
     * destTex sends the draw to the output path of drawToTarget.
     */
    public void drawWithParams(ShaderProgram effect, Texture2D srcTex, Texture2D destTex, Object... params) {
        ShaderParams shaderParams = new ShaderParams(params);
        srcTex.bindToUnit(1);
        shaderParams.put("tex", 1);
        drawToTarget(effect, destTex, shaderParams);
        CameraUtils.checkGlError();
    }

    /**
     * A single texture is bound as "tex" on unit 1, while several are bound as tex1 to texN on
     * units 1 to N; useLinear needs an entry for each texture, and a null entry throws when it is
     * unboxed.
     */
    public void drawMultiTextures(ShaderProgram effect, Texture2D[] srcTextures, Boolean[] useLinear, Texture2D destTex, ShaderParams params) {
        if (srcTextures.length != 1) {
            for (int i = 0; i < srcTextures.length; i++) {
                srcTextures[i].bindToUnit(i + 1);
                if (useLinear[i]) {
                    srcTextures[i].setLinear();
                } else {
                    srcTextures[i].setNearest();
                }
                params.put("tex" + (i + 1), i + 1);
            }
        } else {
            srcTextures[0].bindToUnit(1);
            if (useLinear[0]) {
                srcTextures[0].setLinear();
            } else {
                srcTextures[0].setNearest();
            }
            params.put("tex", 1);
        }
        drawToTarget(effect, destTex, params);
    }

    private void setFlipUniform(ShaderParams params) {
        // flip is 0 when not mirrored, 1 for an even turn count and 2 for an odd one;
        // bindFrameInput overrides it with 2 in picture mode.
        if (settings.isMirrored()) {
            // Example: mirrored with three quarter turns gives 3 & 1 = 1, so flip is 2.
            if ((settings.getQuarterTurns() & 1) == 0) {
                params.put("flip", 1);
            } else {
                params.put("flip", 2);
            }
        } else {
            params.put("flip", 0);
        }
    }

    /**
     * A non-null destTex means an offscreen pass into it; otherwise this is the final draw, which
     * with distortion on and the grid preference set outside picture mode draws the frame into
     * tempTextureA, the distorted grid into tempTextureB and their product to the output.
     */
    private void drawToTarget(ShaderProgram effect, Texture2D destTex, ShaderParams params) {
        if (destTex != null) {
            workFrame.attachAndBind(destTex.getId(), false);
            drawEffect(effect, params);
        } else {
            boolean backgroundProcessing = CameraUtils.getPrefs().getShowDistortGrid() && !settings.isPictureMode();
            if (settings.getExtras().getBoolean("isDistorted", false) && backgroundProcessing) {
                workFrame.attachAndBind(tempTextureA.getId(), false);
                drawEffect(effect, params);
                Bundle bundle = settings.getExtras();
                applyDistortBundle(bundle);
                int currentIndex = bundle.getInt("currentDistortIndex", 0);
                ShaderProgram distortEffect = distortEffects.get(currentIndex);
                float alpha = bundle.getFloat("distortAlpha", 0.0f);
                drawWithParams(distortEffect, gridTexture, tempTextureB,
                        "distortAlpha", alpha,
                        "distortX", distortOffset[0],
                        "distortY", distortOffset[1]);
                // Multiplying by the distorted grid draws the red lines over the frame, following
                // the current warp.
                tempTextureA.bindToUnit(1);
                tempTextureB.bindToUnit(2);
                ShaderParams blendParams = new ShaderParams("tex1", 1, "tex2", 2);
                drawPass(multiplyEffect, blendParams);
            } else {
                drawPass(effect, params);
            }
        }
    }

    /**
     * Converts the "distortX" and "distortY" extras, which default to the centre 0.5, into the
     * distortOffset used by the distortion programs.
     */
    public void applyDistortBundle(Bundle bundle) {
        distortOffset[0] = bundle.getFloat("distortX", 0.5f);
        distortOffset[1] = bundle.getFloat("distortY", 0.5f);
        int turns = settings.getQuarterTurns();
        int displayTurns = settings.getDisplayTurns();
        boolean pictureMode = settings.isPictureMode();
        // Outside picture mode the vertical axis is mirrored, so for example 0.3 becomes 0.7.
        if (!pictureMode) {
            distortOffset[1] = 1.0f - distortOffset[1];
        }
        // Rotating around the origin needs the point centred first; the 0.5 is added back
        // afterwards.
        distortOffset[0] -= 0.5f;
        distortOffset[1] -= 0.5f;
        // In picture mode the turn count comes from getDisplayTurns(). Otherwise 4 - n turns undo n
        // turns. Example: three turns take (0.7, 0.5), centred as (0.2, 0), through (0, 0.2) and
        // (-0.2, 0) to (0, -0.2), which gives (0.5, 0.3).
        int quarterTurns = pictureMode
                ? CameraUtils.normalizeQuarterTurns(displayTurns)
                : CameraUtils.normalizeQuarterTurns(4 - turns);
        for (int i = 0; i < quarterTurns; i++) {
            swapAndNegate(distortOffset, 0, 1);
        }
        distortOffset[0] += 0.5f;
        distortOffset[1] += 0.5f;
    }

    /**
     * Picture mode renders at output size into tempTextureA and reads it back; preview draws into
     * the fitted viewport of the output framebuffer, either directly or through the mask blend.
     */
    public void drawPass(ShaderProgram effect, ShaderParams params) {
        if (settings.isPictureMode()) {
            outputFrame.attachAndBind(tempTextureA.getId(), true);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            drawEffect(effect, params);
            // Four bytes per RGBA pixel, for example 1920 * 1080 * 4 = 8,294,400 bytes.
            ByteBuffer pixelBuffer = ByteBuffer.allocate(outputWidth * outputHeight * 4);
            ((Buffer) pixelBuffer).position(0);
            // The position is reset before the read and again before copyPixelsFromBuffer, which
            // reads from the buffer's current position.
            GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            ((Buffer) pixelBuffer).position(0);
            snapshot = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            snapshot.copyPixelsFromBuffer(pixelBuffer);
        } else {
            // The mask pass is used only when distortion is off.
            boolean useMask = this.useProcessing && !getSettings().getExtras().getBoolean("isDistorted", false);
            if (useMask) {
                // The frame goes to tempTextureC first, so that the mask pass can blend it onto
                // the output using the mask's alpha.
                workFrame.attachAndBind(tempTextureC.getId(), false);
                drawEffect(effect, params);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                ShaderParams maskParams = new ShaderParams();
                maskParams.put("a_vertex", vertexBufferFinal);
                maskParams.put("a_tcoord", texBufferFinal);
                outputFrame.bind(false);
                // True for any turn count other than 0 and 2, so fitRect receives the swapped
                // orientation for one or three quarter turns.
                boolean flip = (settings.getQuarterTurns() != 0) && (settings.getQuarterTurns() != 2);
                CameraUtils.fitRect(outputWidth, outputHeight, frameWidth, frameHeight, flip, viewportRect);
                GLES20.glViewport(viewportRect.left, viewportRect.top, viewportRect.width(), viewportRect.height());
                tempTextureC.bindToUnit(1);
                maskTexture.bindToUnit(2);
                maskParams.put("tex1", 1);
                maskParams.put("tex2", 2);
                drawEffect(maskEffect, maskParams);
                GLES20.glDisable(GLES20.GL_BLEND);
            } else {
                // The final buffers replace the attributes so that the rotated full quad is drawn
                // within the fitted viewport.
                params.put("a_vertex", vertexBufferFinal);
                params.put("a_tcoord", texBufferFinal);
                outputFrame.bind(false);
                boolean flip = (settings.getQuarterTurns() != 0) && (settings.getQuarterTurns() != 2);
                CameraUtils.fitRect(outputWidth, outputHeight, frameWidth, frameHeight, flip, viewportRect);
                GLES20.glViewport(viewportRect.left, viewportRect.top, viewportRect.width(), viewportRect.height());
                drawEffect(effect, params);
            }
        }
    }

    /**
     * Selects the mask branch of drawPass; it starts as true.
     */
    private boolean useProcessing = true;
    public EffectSettings getSettings() { return settings; }

    public void setSettings(EffectSettings settings) { this.settings = settings; }

    public boolean isReady() { return ready; }

    public Bitmap getSnapshot() { return snapshot; }

    /**
     * Averages the last 10 frame gaps, but only once the search has narrowed.
     */
    private RunningAverage frameTimeSmoother = new RunningAverage(10);

    // Searches for the largest render scale whose frame time stays within the budget.
    public void updateAdaptiveFactor() {
        // Example with a 33 ms budget: starting at 0.3 the factor climbs by 0.1 while frames stay
        // under budget; if a 40 ms frame comes at 0.6, the bounds become 0.5 and 0.6 and the
        // factor 0.55, and each later frame halves the bracket.
        boolean pictureMode = getSettings().isPictureMode();
        boolean livePreview = getSettings().isLivePreview();

        // Outside live preview, full resolution is always used and no timing is done.
        if (pictureMode || !livePreview) {
            adaptFactor = 1.0f;
        } else {
            long currentTime = System.currentTimeMillis();
            // Only a time recorded by an earlier call is measured against; the first call sees 0
            // and just stores the current time.
            if (lastFrameTime > 1000) {
                long frameTime = currentTime - lastFrameTime;
                // The averager is cleared while ramping or while the bracket is 0.1 or wider, so
                // raw frame gaps steer the coarse steps and averaging starts only near the end.
                if (rampingUp || Math.abs(maxFactor - minFactor) >= 0.1) {
                    frameTimeSmoother.clear();
                } else {
                    frameTimeSmoother.addSample(frameTime);
                    frameTime = (long) frameTimeSmoother.average();
                }
                CameraUtils.logDebug("frame ms", frameTime);

                if (rampingUp) {
                    if (frameTime < frameBudgetMs) {
                        adaptFactor += 0.1f;
                        if (adaptFactor > 1.0f) {
                            adaptFactor = 1.0f;
                        }
                    } else {
                        rampingUp = false;
                        maxFactor = adaptFactor;
                        minFactor = adaptFactor - 0.1f;
                        // The lower bound never drops below 0.3, the live-preview starting scale.
                        if (minFactor < 0.3f) {
                            minFactor = 0.3f;
                        }
                        adaptFactor = (minFactor + maxFactor) / 2.0f;
                    }
                } else {
                    if (frameTime < frameBudgetMs) {
                        minFactor = adaptFactor;
                    } else {
                        maxFactor = adaptFactor;
                    }
                    adaptFactor = (minFactor + maxFactor) / 2.0f;
                }

                CameraUtils.logDebug("factor ", adaptFactor, " min ", minFactor, " max ", maxFactor);

                // Once the bracket is under 0.01 wide but the frame time is off the budget by more
                // than a seventh (about 4.7 ms for 33 ms), the search reopens at ±0.1 around the
                // factor, clamped to 0.3 and 1.0.
                if (Math.abs(maxFactor - minFactor) < 0.01 &&
                        Math.abs(frameTime - frameBudgetMs) > frameBudgetMs / 7.0f) {
                    maxFactor = Math.min(adaptFactor + 0.1f, 1.0f);
                    minFactor = Math.max(adaptFactor - 0.1f, 0.3f);
                }
            }
            lastFrameTime = currentTime;
            // Rebuilding the buffers here makes the new factor take effect on the next render.
            initBuffers(getSettings().getQuarterTurns());
        }
    }
}
