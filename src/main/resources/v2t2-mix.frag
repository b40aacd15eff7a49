#version 110
// Mixes the regular scene (0) with the scene in shadow (1), darkened, by the line of sight ratio (2): white = seen.
uniform sampler2D the_Texture0;
uniform sampler2D the_Texture1;
uniform sampler2D the_Texture2;
varying vec2 texCoord;

void main() {
	float ratio = texture2D(the_Texture2, texCoord).r;
	vec4 shade = texture2D(the_Texture1, texCoord);
	gl_FragColor = mix(vec4(shade.rgb * 0.4, shade.a), texture2D(the_Texture0, texCoord), ratio);
}
