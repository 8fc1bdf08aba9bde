// Pinch: within radius 0.5 of the centre the picture is drawn in towards it, more as distortAlpha
// goes up to pi/4
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform sampler2D tex;
uniform float factor;
uniform float distortAlpha;
uniform float distortX;
uniform float distortY;
uniform int backgroundProcessing;

void main()
{
    vec2 centre = vec2(distortX, distortY);
    vec2 d = v_tcoord / factor - centre;
    float r = length(d);
    float amount = distortAlpha / 0.785398;
    if (r < 0.5) {
        d *= 0.5 * pow(r / 0.5, 1.0 - 0.6 * amount) / max(r, 0.0001);
    }
    gl_FragColor = texture2D(tex, clamp(centre + d, 0.0, 1.0) * factor);
}
