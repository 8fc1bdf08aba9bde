// Lines and diagonal hatching on grained paper (tex1 the sketch, tex2 the picture, tex3 the
// paper); the colour option picks the pencils: dark colours, graphite, pastel or wax crayon
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

#define COLOR_$color$

varying vec2 v_tcoord;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform float factor;
uniform float stepx;
uniform float stepy;
uniform float hatch;

void main()
{
    vec4 sketch = texture2D(tex1, v_tcoord);
    vec3 color = texture2D(tex2, v_tcoord).rgb;
    vec2 pixel = v_tcoord / vec2(stepx, stepy);
    float paper = texture2D(tex3, pixel / 128.0).r;
    float tone = sketch.g;
    // 0 on a stroke's middle, 1 halfway between strokes: darker tones cover more of it
    float across = abs(fract((pixel.x + pixel.y) / hatch) - 0.5) * 2.0;
    float shading = 1.0 - smoothstep(1.0 - tone - 0.2, 1.0 - tone + 0.2, across);
    // Graphite catches on the raised grain of the paper
    float ink = max(sketch.r, 0.8 * shading) * (0.6 + 0.4 * paper);
    vec3 pigment;
#ifdef COLOR_bw
    pigment = vec3(0.15);
#endif
#ifdef COLOR_dark
    pigment = 0.75 * mix(vec3(tone), color, 1.5);
    ink = max(ink, 0.35);
#endif
#ifdef COLOR_light
    pigment = mix(color, vec3(1.0), 0.3);
    ink = 0.7 * max(ink, 0.5);
#endif
#ifdef COLOR_ultra
    pigment = mix(vec3(tone), color, 2.2);
    ink = smoothstep(0.25, 0.45, max(ink, 0.5 * paper));
#endif
    vec3 sheet = vec3(0.97, 0.96, 0.93) * (0.92 + 0.08 * paper);
    gl_FragColor = vec4(clamp(mix(sheet, pigment, ink), 0.0, 1.0), 1.0);
}
