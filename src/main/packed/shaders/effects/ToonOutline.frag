// Few flat colours with dark outlines; the carpet style knots them into a pile
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

#define STYLE_$style$

varying vec2 v_tcoord;
uniform sampler2D tex;
uniform float factor;
uniform float stepx;
uniform float stepy;
uniform float levels;
uniform float edge;

vec3 at(vec2 tc)
{
    return texture2D(tex, clamp(tc, vec2(0.0), vec2(factor) - 0.5 * vec2(stepx, stepy))).rgb;
}

float luma(vec2 tc)
{
    return dot(at(tc), vec3(0.299, 0.587, 0.114));
}

void main()
{
    vec2 dx = vec2(stepx, 0.0);
    vec2 dy = vec2(0.0, stepy);
    float tl = luma(v_tcoord - dx + dy);
    float t = luma(v_tcoord + dy);
    float tr = luma(v_tcoord + dx + dy);
    float l = luma(v_tcoord - dx);
    float r = luma(v_tcoord + dx);
    float bl = luma(v_tcoord - dx - dy);
    float b = luma(v_tcoord - dy);
    float br = luma(v_tcoord + dx - dy);
    // Sobel gradient of the luminance
    float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;
    float gy = tl + 2.0 * t + tr - bl - 2.0 * b - br;
    float outline = smoothstep(edge, 2.0 * edge, length(vec2(gx, gy)));
    vec3 color = floor(at(v_tcoord) * levels + 0.5) / levels;
#ifdef STYLE_carpet
    // Each knot of 4x4 pixels is lit at its middle; outlines are woven in more softly
    vec2 knot = fract(v_tcoord / vec2(stepx, stepy) / 4.0) - 0.5;
    color *= 1.0 - 0.8 * dot(knot, knot);
    outline *= 0.6;
#endif
    gl_FragColor = vec4(color * (1.0 - outline), 1.0);
}
