// The effect with the rounded-rectangle mask's alpha, which spans the whole frame
precision mediump float;

varying vec2 v_tcoord;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform float factor;

void main()
{
    vec3 color = texture2D(tex1, v_tcoord).rgb;
    float alpha = texture2D(tex2, v_tcoord / factor).a;
    gl_FragColor = vec4(color, alpha);
}
