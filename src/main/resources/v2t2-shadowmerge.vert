#version 110
// Full-screen blit: passes the position and the texture coordinate through.
varying vec2 texCoord;

void main() {
	texCoord = gl_MultiTexCoord0.xy;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
