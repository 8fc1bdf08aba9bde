// The edges with a glow: two rings of eight samples around each pixel, radius in pixels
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
uniform float glow;

vec3 at(vec2 tc)
{
    return texture2D(tex, clamp(tc, vec2(0.0), vec2(factor) - 0.5 * vec2(stepx, stepy))).rgb;
}

void main()
{
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.785398;
        vec2 d = vec2(cos(angle) * stepx, sin(angle) * stepy) * radius;
        sum += at(v_tcoord + d) + 0.5 * at(v_tcoord + 2.0 * d);
    }
    vec3 color = at(v_tcoord) + sum / 12.0 * glow;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
