// Swirl: turns the picture around the centre by up to four times distortAlpha, fading out at
// radius 0.5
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
    float fade = max(0.0, 1.0 - length(d) / 0.5);
    float angle = distortAlpha * 4.0 * fade * fade;
    float s = sin(angle);
    float c = cos(angle);
    d = vec2(c * d.x - s * d.y, s * d.x + c * d.y);
    gl_FragColor = texture2D(tex, clamp(centre + d, 0.0, 1.0) * factor);
}
