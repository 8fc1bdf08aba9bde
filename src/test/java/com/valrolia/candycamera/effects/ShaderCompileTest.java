/*
 * Gathers every shader source to check: each file under shaders with no $ placeholder, plus each
 * spec that an effect description yields for every combination of its option values. compile
 * patches a spec's file, pipes it to glslangValidator and fails on a nonzero exit. The final check
 * requires the set of compiled file names to equal the set of files under shaders, so a
 * placeholder file that no description reaches also fails the test.
 */
package com.valrolia.candycamera.effects;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every packed shader, and every shader with the defines that the descriptions give it, compiles
 * as GLSL ES 1.00 under glslangValidator (Debian's glslang-tools).
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderCompileTest {
    private static final Path PACKED = Path.of("src/main/packed");

    @Test
    public void everyShaderAndEveryDefineTheDescriptionsUseCompiles() throws Exception {
        // A sorted set, so a spec shared by several effects or combinations is compiled only once.
        TreeSet<String> specs = new TreeSet<>();
        List<String> files = list("shaders");
        for (String file : files) {
            if (!read(file).contains("$")) {
                specs.add(file);
            }
        }
        for (String description : list("effects")) {
            String json = read(description);
            Effect effect = new Effect();
            // This first load, without extras, only fills effect.options; the same Effect is then
            // reloaded once per combination.
            effect.load(json, new Bundle());
            for (Bundle extras : combinations(effect.options, 0, new Bundle())) {
                effect.load(json, extras);
                for (String spec : effect.shaders) {
                    // Entries of effect.shaders can be null; they are skipped.
                    if (spec != null) {
                        specs.add(spec);
                    }
                }
            }
        }
        TreeSet<String> compiled = new TreeSet<>();
        for (String spec : specs) {
            compiled.add(compile(spec));
        }
        assertEquals(new TreeSet<>(files), compiled);
    }

    // Every choice of every option, from option i on
    private List<Bundle> combinations(Option[] options, int i, Bundle chosen) {
        List<Bundle> result = new ArrayList<>();
        // Base case: with no options this yields one empty Bundle. An option with no values yields
        // no combination at all.
        if (i == options.length) {
            result.add(chosen);
            return result;
        }
        for (String value : options[i].values) {
            // A copy, so sibling branches don't share choices; options {x,y} and {1,2,3} give 6
            // bundles.
            Bundle next = new Bundle(chosen);
            next.putString(options[i].name, value);
            result.addAll(combinations(options, i + 1, next));
        }
        return result;
    }

    // Patches the source as ShaderProgram does, then compiles it; returns the file
    private String compile(String spec) throws Exception {
        String[] parts = spec.split(",");
        String source = read(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String[] kvp = parts[i].split("=");
            // A pair without '=' blanks its placeholder: "shaders/a.frag,N=3,F" puts 3 for $N$ and
            // "" for $F$.
            source = source.replace("$" + kvp[0] + "$", kvp.length > 1 ? kvp[1] : "");
        }
        // Any file not ending in .vert is checked as a fragment shader.
        String stage = parts[0].endsWith(".vert") ? "vert" : "frag";
        Process process = new ProcessBuilder("glslangValidator", "--stdin", "-S", stage).redirectErrorStream(true).start();
        // Closing stdin ends the input; without it the validator would wait and readAllBytes would
        // block.
        try (OutputStream in = process.getOutputStream()) {
            in.write(source.getBytes(StandardCharsets.UTF_8));
        }
        // The output is drained before waitFor, so a full pipe can't stall the process.
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(spec + "\n" + log, 0, process.waitFor());
        return parts[0];
    }

    private List<String> list(String folder) throws Exception {
        try (Stream<Path> walk = Files.walk(PACKED.resolve(folder))) {
            // Separators become '/', so these names match the spec strings and the final set
            // comparison holds on any platform.
            return walk.filter(Files::isRegularFile).map(p -> PACKED.relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    private String read(String file) throws Exception {
        return Files.readString(PACKED.resolve(file));
    }
}
