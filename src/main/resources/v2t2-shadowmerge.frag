#version 110
// As v2t2-mix, with two line of sight ratios (2, 3): what either player sees is seen.
uniform sampler2D the_Texture0;
uniform sampler2D the_Texture1;
uniform sampler2D the_Texture2;
uniform sampler2D the_Texture3;
varying vec2 texCoord;

void main() {
	float ratio = max(texture2D(the_Texture2, texCoord).r, texture2D(the_Texture3, texCoord).r);
	vec4 shade = texture2D(the_Texture1, texCoord);
	gl_FragColor = mix(vec4(shade.rgb * 0.4, shade.a), texture2D(the_Texture0, texCoord), ratio);
}
