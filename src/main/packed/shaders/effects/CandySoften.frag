// A soft copy of the picture for the candy gloss: nine samples radius pixels apart
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform sampler2D tex;
uniform float factor;
uniform float stepx;
uniform float stepy;
uniform float radius;

vec3 at(vec2 tc)
{
    return texture2D(tex, clamp(tc, vec2(0.0), vec2(factor) - 0.5 * vec2(stepx, stepy))).rgb;
}

void main()
{
    vec3 sum = vec3(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            sum += at(v_tcoord + vec2(float(x) * stepx, float(y) * stepy) * radius);
        }
    }
    gl_FragColor = vec4(sum / 9.0, 1.0);
}
