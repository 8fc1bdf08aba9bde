// Pencil lines from the luminance gradient: thin and crisp for a hard pencil, broad and soft
// for a soft one. Red holds the line, green the luminance.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

#define PENCIL_$pencil$

varying vec2 v_tcoord;
uniform sampler2D tex;
uniform float factor;
uniform float stepx;
uniform float stepy;
uniform float contrast;

float luma(vec2 tc)
{
    vec2 limit = vec2(factor) - 0.5 * vec2(stepx, stepy);
    return dot(texture2D(tex, clamp(tc, vec2(0.0), limit)).rgb, vec3(0.299, 0.587, 0.114));
}

void main()
{
#ifdef PENCIL_soft
    float reach = 2.0;
#else
    float reach = 1.0;
#endif
    vec2 dx = vec2(stepx * reach, 0.0);
    vec2 dy = vec2(0.0, stepy * reach);
    float gx = luma(v_tcoord + dx + dy) + 2.0 * luma(v_tcoord + dx) + luma(v_tcoord + dx - dy)
             - luma(v_tcoord - dx + dy) - 2.0 * luma(v_tcoord - dx) - luma(v_tcoord - dx - dy);
    float gy = luma(v_tcoord - dx + dy) + 2.0 * luma(v_tcoord + dy) + luma(v_tcoord + dx + dy)
             - luma(v_tcoord - dx - dy) - 2.0 * luma(v_tcoord - dy) - luma(v_tcoord + dx - dy);
    float line = clamp(length(vec2(gx, gy)) * contrast, 0.0, 1.0);
#ifdef PENCIL_soft
    line = 0.8 * sqrt(line);
#else
    line = smoothstep(0.2, 0.7, line);
#endif
    gl_FragColor = vec4(line, luma(v_tcoord), 0.0, 1.0);
}
