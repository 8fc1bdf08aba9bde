// The RGB counterpart of Yuv2RgbColorizeCurvesEq: luminance through the equalisation and curve
// tables, the colour shifted along with it, then the saturation
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform float factor;
uniform sampler2D texInput;
uniform sampler2D texHistEq;
uniform sampler2D texCurves;
uniform float saturationAmplifier;

float lookup(sampler2D table, float x)
{
    return texture2D(table, vec2((x * 255.0 + 0.5) / 256.0, 0.5)).r;
}

void main()
{
    vec3 color = texture2D(texInput, v_tcoord).rgb;
    float luma = dot(color, vec3(0.299, 0.587, 0.114));
    float mapped = lookup(texCurves, lookup(texHistEq, luma));
    vec3 rgb = mix(vec3(mapped), color + (mapped - luma), saturationAmplifier * 2.0);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);
}
