// Sugar colours: saturated, tinted along a raspberry, pink and mint ramp, in glossy flat
// bands with the soft copy (tex2) screened over the picture (tex1)
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform float factor;
uniform float stepx;
uniform float stepy;
uniform float saturation;
uniform float levels;
uniform float bloom;

void main()
{
    vec3 color = texture2D(tex1, v_tcoord).rgb;
    vec3 soft = texture2D(tex2, v_tcoord).rgb;
    float luma = dot(color, vec3(0.299, 0.587, 0.114));
    color = clamp(mix(vec3(luma), color, saturation), 0.0, 1.0);
    vec3 ramp = luma < 0.5
        ? mix(vec3(0.55, 0.1, 0.45), vec3(1.0, 0.45, 0.7), luma * 2.0)
        : mix(vec3(1.0, 0.45, 0.7), vec3(0.75, 1.0, 0.9), luma * 2.0 - 1.0);
    color = mix(color, ramp, 0.35);
    color = floor(color * levels + 0.5) / levels;
    color = 1.0 - (1.0 - color) * (1.0 - soft * bloom);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
