/*
 * Builds a multi-stage image effect from a JSON asset and runs it on every frame. Calls must come
 * in order: initialize stores the context and starts the worker pool, attach calls load and then
 * makes the GL objects, and only then can run draw frames. Stages find their inputs by name in one
 * shared map of textures. Shader stages draw through their programs, while shaderless stages run
 * the CPU blur in bands on the static pool. The tokens and next fields are the expression parser's
 * cursor, reset for each expression, so parsing cannot be nested or shared between threads.
 */
package com.valrolia.candycamera.effects;

import android.content.Context;
import android.os.Bundle;

import com.valrolia.candycamera.CameraListener;
import com.valrolia.candycamera.gl.Framebuffer;
import com.valrolia.candycamera.gl.ShaderParams;
import com.valrolia.candycamera.gl.ShaderProgram;
import com.valrolia.candycamera.gl.Texture2D;
import com.valrolia.candycamera.util.CameraUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the effect that a JSON description names in the extra "assetName", for example:
 *
 * {
 *   "options":  [{"name": "style", "values": ["carpet", "cartoon"]}],
 *   "operands": {"levels": 5, "gain": "someExtra"},
 *   "textures": {"paper": {"asset": "textures/paper.png", "width": 128, "height": 128}},
 *   "stages":   [{"name": "smooth", "label": "Smooth", "description": "Flattens the surfaces",
 *                 "shader": "shaders/effects/ToonSmooth.frag", "inputs": ["input"],
 *                 "values": {"spread": "levels / 2 + 0.5"}}]
 * }
 *
 * An option takes the value of the extra of the same name, or its first value when there is none,
 * and reaches every stage's shader as a define: "$style$" in the source becomes "carpet". An
 * operand is a number, or a string naming the float extra it is read from. A value is a number or
 * an expression of + - * / and parentheses over numbers and operand names; it reaches the shader
 * as the float uniform of its name. Inputs name "input" (the frame as EffectRenderer.render draws
 * it), an earlier stage or a texture, and bind as "tex" when alone, else as "tex1".."texN"; every
 * shader also gets factor, stepx and stepy. Textures repeat, so their sizes are powers of two.
 * Stages run in order and the last one draws to the output. A stage without a shader is the CPU
 * box blur of its one input, with the values radiusX, radiusY (default radiusX) and iterations
 * (default 1); its result holds only the factor-sized part, so shaders read it at v_tcoord / factor.
 */
public class Effect {
    // The CPU stage's bands run here, one band per core
    private static ExecutorService workers;
    /**
     * The band count sets both the pool size and how the CPU blur splits its rows and columns.
     */
    private static int bands = Runtime.getRuntime().availableProcessors();

    private Context context;
    private boolean pictureMode;

    Option[] options;
    /**
     * Maps each operand name to its Operand, as a constant or as the name of the extra it is read
     * from.
     */
    HashMap operands;
    Stage[] stages;
    // Fragment shader of each stage with the option defines, null for the CPU blur
    String[] shaders;
    private ShaderProgram[] programs;
    // Output texture of each stage; the last one's stays null, so it draws to the output
    private Texture2D[] outputs;
    private HashMap textures;
    private Framebuffer readFrame;
    /**
     * Frame count and time of the last timing report.
     */
    private Sample frames;

    private String[] tokens;
    private int next;

    public void initialize(Context context) {
        this.context = context;
        // The pool is created only once and is shared by every Effect in the process.
        if (workers == null) {
            workers = Executors.newFixedThreadPool(bands);
        }
    }

    public void attach(Context context, EffectRenderer runner) {
        Bundle extras = runner.getSettings().getExtras();
        // load must come before the loop below, since it fills stages and shaders from the asset
        // that the "assetName" extra names.
        JSONObject description = load(CameraUtils.readAssetString(extras.getString("assetName")), extras);
        pictureMode = "picture".equals(extras.getString("renderMode"));

        // render() fills this texture every frame, and the stages read it under the name "input".
        Texture2D input = runner.createScratchTexture();
        textures = new HashMap();
        textures.put("input", input);
        try {
            JSONObject assets = description.optJSONObject("textures");
            if (assets != null) {
                for (Iterator it = assets.keys(); it.hasNext();) {
                    String name = (String) it.next();
                    JSONObject asset = assets.getJSONObject(name);
                    textures.put(name, runner.createTextureFromAsset(asset.getInt("width"), asset.getInt("height"), asset.getString("asset"), true));
                }
            }
        } catch (JSONException e) {
            CameraUtils.fail();
        }

        programs = new ShaderProgram[stages.length];
        outputs = new Texture2D[stages.length];
        for (int i = 0; i < stages.length; i++) {
            if (i < stages.length - 1) {
                outputs[i] = runner.createScratchTexture();
                // Stage outputs go into the same map after the asset textures, so a stage named
                // like a texture replaces that texture for the stages after it.
                textures.put(stages[i].name, outputs[i]);
            }
            if (shaders[i] == null) {
                // The blur reads its input back through a framebuffer of its own
                readFrame = Framebuffer.create(runner.getSettings().getGlResources(), input.getWidth(), input.getHeight());
                continue;
            }
            ShaderProgram program = runner.createEffect(shaders[i]);
            // A single input binds as one sampler, and several inputs bind as numbered texture
            // units.
            if (stages[i].inputs.length == 1) {
                runner.bindSampler(program);
            } else {
                runner.bindTextureUnits(program, stages[i].inputs.length);
            }
            runner.setStepUniforms(program);
            program.addVariable("factor", 2, 2, null);
            // Each of the stage's value names is declared as a variable of the program, so run can
            // pass it as a uniform.
            for (Iterator it = stages[i].keys.iterator(); it.hasNext();) {
                program.addVariable((String) it.next(), 2, 2, null);
            }
            programs[i] = program;
        }
        frames = new Sample();
        // The first timing report counts from the moment of attach.
        frames.timestamp = System.currentTimeMillis();
    }

    /**
     * Reads the description: options selected from the extras, operands, stages and their
     * shaders. Touches no GL, so it runs anywhere.
     */
    JSONObject load(String json, Bundle extras) {
        JSONObject description = null;
        try {
            description = new JSONObject(json);

            JSONArray optionList = description.optJSONArray("options");
            // Without an "options" array there are no options and no defines.
            options = new Option[optionList == null ? 0 : optionList.length()];
            String defines = "";
            for (int i = 0; i < options.length; i++) {
                JSONObject item = optionList.getJSONObject(i);
                Option option = new Option(this);
                option.name = item.getString("name");
                option.values = strings(item.getJSONArray("values"));
                // An option that is missing from the extras keeps its first value.
                option.enabled = extras.containsKey(option.name);
                option.selectedIndex = 0;
                if (option.enabled) {
                    // A value the description does not offer is a broken preset
                    option.selectedIndex = Arrays.asList(option.values).indexOf(extras.getString(option.name));
                    if (option.selectedIndex < 0) {
                        CameraUtils.fail();
                    }
                }
                // For example, style with values [carpet, cartoon] and extra style=cartoon adds
                // ",style=cartoon", so every shader entry later gets that suffix after its path.
                defines += "," + option.name + "=" + option.values[option.selectedIndex];
                options[i] = option;
            }

            operands = new HashMap();
            JSONObject operandList = description.optJSONObject("operands");
            if (operandList != null) {
                for (Iterator it = operandList.keys(); it.hasNext();) {
                    String name = (String) it.next();
                    Operand operand = new Operand(this);
                    // A string operand reads its value from the extra of that name; anything else
                    // must be a number, or getDouble throws and fail is called.
                    if (operandList.get(name) instanceof String) {
                        operand.isVariable = true;
                        operand.variableName = operandList.getString(name);
                    } else {
                        operand.constant = (float) operandList.getDouble(name);
                    }
                    operands.put(name, operand);
                }
            }

            JSONArray stageList = description.getJSONArray("stages");
            stages = new Stage[stageList.length()];
            shaders = new String[stages.length];
            for (int i = 0; i < stages.length; i++) {
                JSONObject item = stageList.getJSONObject(i);
                Stage stage = new Stage(this);
                stage.name = item.getString("name");
                stage.label = item.optString("label", stage.name);
                stage.description = item.optString("description");
                stage.inputs = strings(item.getJSONArray("inputs"));
                stage.expressions = new HashMap();
                JSONObject values = item.optJSONObject("values");
                if (values != null) {
                    for (Iterator it = values.keys(); it.hasNext();) {
                        String key = (String) it.next();
                        // Numbers come back as their text, so both forms parse alike
                        stage.expressions.put(key, parseExpression(values.getString(key)));
                    }
                }
                // keys is a live view of expressions, in HashMap order rather than the JSON's
                // order.
                stage.keys = stage.expressions.keySet();
                if (item.has("shader")) {
                    // A stage without "shader" keeps a null entry, which makes it the CPU blur in
                    // both attach and run.
                    shaders[i] = item.getString("shader") + defines;
                }
                stages[i] = stage;
            }
        } catch (JSONException e) {
            CameraUtils.fail();
        }
        return description;
    }

    private String[] strings(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    /**
     * Builds the tree of an expression such as "(levels - 1) * 0.5": * and / bind tighter than +
     * and -, and operators of one kind apply left to right, so "8 - 2 - 1" gives 5. A minus before
     * a number makes it negative.
     */
    Expression parseExpression(String text) {
        ArrayList list = new ArrayList();
        // With the delimiters returned as tokens, "(levels - 1) * 0.5" splits into "(", "levels",
        // "-", "1", ")", "*", "0.5" once the spaces are dropped.
        StringTokenizer tokenizer = new StringTokenizer(text, "+-*/() ", true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (!token.equals(" ")) {
                list.add(token);
            }
        }
        tokens = (String[]) list.toArray(new String[list.size()]);
        next = 0;
        // parseSum stops at the first token that cannot continue a sum, so anything after that
        // point is not read.
        return parseSum();
    }

    private Expression parseSum() {
        // Each side of a + or - is a whole product, so "1 + 2 * 3" gives 1 + (2 * 3).
        Expression left = parseProduct();
        while (next < tokens.length && (tokens[next].equals("+") || tokens[next].equals("-"))) {
            String operator = tokens[next++];
            left = operation(operator, left, parseProduct());
        }
        return left;
    }

    private Expression parseProduct() {
        Expression left = parseLeaf();
        while (next < tokens.length && (tokens[next].equals("*") || tokens[next].equals("/"))) {
            String operator = tokens[next++];
            left = operation(operator, left, parseLeaf());
        }
        return left;
    }

    private Expression parseLeaf() {
        // An expression that ends early, such as "" or "2 +", reads past the end of tokens and
        // throws ArrayIndexOutOfBoundsException.
        String token = tokens[next++];
        if (token.equals("(")) {
            Expression inner = parseSum();
            // Skips the closing parenthesis
            next++;
            return inner;
        }
        Expression leaf = new Expression(this);
        // Only a number may follow the minus: "-2" gives -2, while "-x" makes parseFloat throw
        // NumberFormatException.
        if (token.equals("-")) {
            leaf.constant = -Float.parseFloat(tokens[next++]);
        } else if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
            leaf.constant = Float.parseFloat(token);
        } else {
            leaf.isVariable = true;
            leaf.variableName = token;
        }
        return leaf;
    }

    private Expression operation(String operator, Expression left, Expression right) {
        Expression expression = new Expression(this);
        expression.operator = operator;
        expression.leftExpr = left;
        expression.rightExpr = right;
        return expression;
    }

    /**
     * Draws the frame into the input, then each stage in order. A picture reports its progress to
     * the activity: the number of steps first, a tick after each stage, and the end.
     */
    public void run(EffectRenderer runner) {
        // Updating the factor first means every stage of this frame uses the same one.
        runner.updateAdaptiveFactor();
        // In picture mode, the context given to initialize must implement CameraListener.
        CameraListener listener = pictureMode ? (CameraListener) context : null;
        if (pictureMode) {
            // For example, with 3 stages the listener gets onProgress(3), three ticks and then
            // onProgressEnd.
            listener.onProgress(stages.length);
        }
        runner.render((Texture2D) textures.get("input"));
        for (int i = 0; i < stages.length; i++) {
            Stage stage = stages[i];
            long start = System.currentTimeMillis();
            stage.begin(stage.name);
            Texture2D[] sources = new Texture2D[stage.inputs.length];
            Boolean[] linear = new Boolean[stage.inputs.length];
            for (int j = 0; j < sources.length; j++) {
                // An input name that is found in neither the textures nor the earlier stages gives
                // null here.
                sources[j] = (Texture2D) textures.get(stage.inputs[j]);
                linear[j] = Boolean.TRUE;
            }
            if (programs[i] == null) {
                blur(runner, i, stage, sources[0], outputs[i]);
            } else {
                ShaderParams params = new ShaderParams("factor", runner.getAdaptFactor());
                for (Iterator it = stage.keys.iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    // A value's expression is evaluated on every frame, with 0 as the fallback;
                    // the result is kept in stage.values as well as being passed to the shader.
                    Float value = stage.evaluateFloatOr(runner, key, operands, 0);
                    stage.values.put(key, value);
                    params.put(key, value);
                }
                runner.drawMultiTextures(programs[i], sources, linear, outputs[i], params);
            }
            // The timing covers the whole stage, including the wait for the blur's workers.
            stage.recordTiming(start, System.currentTimeMillis());
            stage.active = false;
            if (pictureMode) {
                listener.onProgressTick();
            }
        }
        if (pictureMode) {
            listener.onProgressEnd();
        }
        logTimings();
    }

    /**
     * Box blur on the CPU (see the native contract): the integral image's row sums, its column
     * sums, then the blur itself, each phase split into bands on the workers while this thread
     * waits. Only the factor-sized part of the input is read, and the output is replaced by it.
     */
    private void blur(EffectRenderer runner, int ref, Stage stage, Texture2D source, Texture2D output) {
        float factor = runner.getAdaptFactor();
        int width = source.scaledWidth(factor);
        int height = source.scaledHeight(factor);
        // radiusX defaults to 2, radiusY to radiusX and iterations to 1.
        int radiusX = stage.evaluateIntOr(runner, "radiusX", operands, 2);
        int radiusY = stage.evaluateIntOr(runner, "radiusY", operands, radiusX);
        int iterations = stage.evaluateIntOr(runner, "iterations", operands, 1);

        readFrame.attachAndBind(source.getId(), false);
        source.allocPixels(ref, factor);
        // Each band gets the ceiling of rows divided by bands; with height 481 and 4 bands that is
        // 121 rows, giving bands of 121, 121, 121 and 118.
        int rows = (height + bands - 1) / bands;
        int columns = (width + bands - 1) / bands;

        NativeEffects.allocIntegralImage(width, height, 0, ref);
        // The latch count is worked out the same way as the loop's step, so it equals the number
        // of tasks started: (481 + 120) / 121 = 4.
        PendingRender pending = pending((height + rows - 1) / rows);
        for (int y = 0; y < height; y += rows) {
            workers.execute(new IntegralImageTask(this, pending.latch, width, Math.min(rows, height - y), 0, y, ref, ref));
        }
        // Each phase waits for all its bands, since the next phase reads what the whole previous
        // phase wrote.
        Latches.awaitLatch(pending.latch);

        NativeEffects.allocIntegralImage(width, height, 1, ref);
        pending = pending((width + columns - 1) / columns);
        for (int x = 0; x < width; x += columns) {
            // Column bands each span the full height, split by columns instead of rows.
            workers.execute(new IntegralImageTask(this, pending.latch, Math.min(columns, width - x), height, x, 0, ref, ref));
        }
        Latches.awaitLatch(pending.latch);

        pending = pending((height + rows - 1) / rows);
        for (int y = 0; y < height; y += rows) {
            workers.execute(new BlurTask(this, pending.latch, 0, y, width, Math.min(rows, height - y), radiusX, radiusY, iterations));
        }
        Latches.awaitLatch(pending.latch);

        // The blurred pixels are uploaded before clearBuffers releases the native buffers they sit
        // in.
        output.uploadPixels(ref, factor);
        NativeEffects.clearBuffers();
    }

    private PendingRender pending(int count) {
        PendingRender pending = new PendingRender(this);
        pending.count = count;
        pending.latch = Latches.newLatch(count);
        return pending;
    }

    // Every 100 frames: the frame rate since the last report and each stage's shortest and
    // longest run
    private void logTimings() {
        frames.count++;
        if (frames.count == 100) {
            long now = System.currentTimeMillis();
            // Frames per second for the last 100 frames, as 100000 divided by the elapsed
            // milliseconds: 100 frames in 4000 ms gives 25. The max keeps the divisor at 1 ms or
            // more.
            CameraUtils.logDebug("effect fps", 100000.0f / Math.max(1, now - frames.timestamp));
            for (int i = 0; i < stages.length; i++) {
                // The labels fall back to the stage names when the description gives no label.
                CameraUtils.logDebug(stages[i].label, stages[i].minDuration, stages[i].maxDuration);
            }
            frames.timestamp = now;
            frames.count = 0;
        }
    }
}
