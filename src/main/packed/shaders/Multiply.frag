// Multiplies two pictures, e.g. the distorted grid over the effect
precision mediump float;

varying vec2 v_tcoord;
uniform sampler2D tex1;
uniform sampler2D tex2;

void main()
{
    gl_FragColor = texture2D(tex1, v_tcoord) * texture2D(tex2, v_tcoord);
}
