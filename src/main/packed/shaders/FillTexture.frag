// Tiles the repeating 128x128 background at its own pixel size; the mod terms scale and shift it
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 v_tcoord;
uniform sampler2D tex;
uniform float stepx;
uniform float stepy;
uniform float modAx;
uniform float modBx;
uniform float modAy;
uniform float modBy;

void main()
{
    vec2 pixel = v_tcoord / vec2(stepx, stepy);
    vec2 tc = vec2(pixel.x * modAx + modBx, pixel.y * modAy + modBy) / 128.0;
    gl_FragColor = texture2D(tex, tc);
}
