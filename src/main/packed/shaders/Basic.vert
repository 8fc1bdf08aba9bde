// Every pass draws a quad: corners as given, the texture coordinate handed on
attribute vec3 a_vertex;
attribute vec2 a_tcoord;
varying vec2 v_tcoord;

void main()
{
    v_tcoord = a_tcoord;
    gl_Position = vec4(a_vertex, 1.0);
}
