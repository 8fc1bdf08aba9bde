// Washes of the blurred picture (tex1) with pigment pooling where they differ from the sharp
// picture (tex2), on grained paper (tex3)
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform float factor;
uniform float stepx;
uniform float stepy;
uniform float levels;
uniform float rim;
uniform float grain;

void main()
{
    // The CPU blur holds only the factor-sized part, so it is read over its whole extent
    vec3 wash = texture2D(tex1, v_tcoord / factor).rgb;
    vec3 sharp = texture2D(tex2, v_tcoord).rgb;
    float paper = texture2D(tex3, v_tcoord / vec2(stepx, stepy) / 128.0).r;
    wash = mix(wash, floor(wash * levels + 0.5) / levels, 0.6);
    float pooling = clamp(length(sharp - wash) * rim, 0.0, 1.0);
    vec3 color = mix(wash * (1.0 - 0.45 * pooling), vec3(1.0), 0.12);
    color *= 1.0 - grain * (1.0 - paper);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
