// Flattens surfaces and keeps edges: a neighbour counts less the more its colour differs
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
uniform float spread;

// Neighbours are kept inside the factor-sized part that holds the frame
vec3 at(vec2 tc)
{
    return texture2D(tex, clamp(tc, vec2(0.0), vec2(factor) - 0.5 * vec2(stepx, stepy))).rgb;
}

void main()
{
    vec3 centre = at(v_tcoord);
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec3 c = at(v_tcoord + vec2(float(x) * stepx, float(y) * stepy) * spread);
            float w = max(0.0, 1.0 - 3.0 * distance(c, centre));
            sum += c * w;
            total += w;
        }
    }
    gl_FragColor = vec4(sum / total, 1.0);
}
