// Copies the whole frame into the factor-sized corner. Frames and pictures keep their top row at
// t = 0; flip 0 turns that upright for the screen, 1 also mirrors it (an even turn count), and 2
// leaves it (an odd turn count mirrors on screen by the same flip, and a picture is read back
// top row first).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform sampler2D tex;
uniform float factor;
uniform int flip;

void main()
{
    vec2 tc = v_tcoord / factor;
    if (flip == 0) {
        tc.y = 1.0 - tc.y;
    } else if (flip == 1) {
        tc = vec2(1.0) - tc;
    }
    gl_FragColor = texture2D(tex, tc);
}
