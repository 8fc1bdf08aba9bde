// NV21 camera frame to RGB: Y on texY, the interleaved V,U pairs on texUv (luminance holds V,
// alpha holds U). Luminance goes through the equalisation table, then the curve table (256x1,
// value in red); saturationAmplifier 0.5 keeps the colours, 0 makes gray, 1 doubles them.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform float factor;
uniform sampler2D texY;
uniform sampler2D texUv;
uniform sampler2D texHistEq;
uniform sampler2D texCurves;
uniform float saturationAmplifier;

float lookup(sampler2D table, float x)
{
    return texture2D(table, vec2((x * 255.0 + 0.5) / 256.0, 0.5)).r;
}

void main()
{
    float y = texture2D(texY, v_tcoord).r;
    vec4 vu = texture2D(texUv, v_tcoord);
    float v = vu.r - 0.5;
    float u = vu.a - 0.5;
    float luma = lookup(texCurves, lookup(texHistEq, y));
    vec3 rgb = vec3(luma + 1.402 * v, luma - 0.344 * u - 0.714 * v, luma + 1.772 * u);
    rgb = mix(vec3(luma), rgb, saturationAmplifier * 2.0);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);
}
