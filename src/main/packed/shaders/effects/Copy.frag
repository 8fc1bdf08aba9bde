// The picture as it is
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

void main()
{
    gl_FragColor = texture2D(tex, v_tcoord);
}
