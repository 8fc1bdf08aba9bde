// Edges of the picture in its own colours at full brightness, dark elsewhere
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
uniform float gain;

vec3 at(vec2 tc)
{
    return texture2D(tex, clamp(tc, vec2(0.0), vec2(factor) - 0.5 * vec2(stepx, stepy))).rgb;
}

void main()
{
    vec2 dx = vec2(stepx, 0.0);
    vec2 dy = vec2(0.0, stepy);
    vec3 gx = at(v_tcoord + dx + dy) + 2.0 * at(v_tcoord + dx) + at(v_tcoord + dx - dy)
            - at(v_tcoord - dx + dy) - 2.0 * at(v_tcoord - dx) - at(v_tcoord - dx - dy);
    vec3 gy = at(v_tcoord - dx + dy) + 2.0 * at(v_tcoord + dy) + at(v_tcoord + dx + dy)
            - at(v_tcoord - dx - dy) - 2.0 * at(v_tcoord - dy) - at(v_tcoord + dx - dy);
    float edge = clamp(sqrt(dot(gx, gx) + dot(gy, gy)) * gain, 0.0, 1.0);
    vec3 color = at(v_tcoord);
    vec3 hue = color / max(max(color.r, color.g), max(color.b, 0.05));
    hue = clamp(mix(vec3(dot(hue, vec3(0.333))), hue, 2.0), 0.0, 1.0);
    gl_FragColor = vec4(hue * edge, 1.0);
}
