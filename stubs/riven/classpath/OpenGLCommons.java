/* Stand-in for the engine's OpenGLCommons, written from the game's calls. */
package riven.classpath;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** OpenGL helpers. */
public final class OpenGLCommons {

	/** Compiles and links a GLSL program (the game passes no geometry shader). @return the program id; throws a RuntimeException with the info log on failure */
	public static int createProgram(String vertexSrc, String fragmentSrc, String geometrySrc) {
		int program = GL20.glCreateProgram();
		int[] shaders = {compile(GL20.GL_VERTEX_SHADER, "vertex", vertexSrc), compile(GL20.GL_FRAGMENT_SHADER, "fragment", fragmentSrc)};
		for (int s : shaders) {
			GL20.glAttachShader(program, s);
		}
		GL20.glLinkProgram(program);
		for (int s : shaders) {
			GL20.glDetachShader(program, s);
			GL20.glDeleteShader(s);
		}
		if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
			String log = GL20.glGetProgramInfoLog(program, 8192);
			GL20.glDeleteProgram(program);
			throw new RuntimeException("GLSL program failed to link: " + log);
		}
		return program;
	}

	/** @return the compiled shader; throws a RuntimeException with the info log on failure */
	private static int compile(int type, String kind, String src) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, src);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			String log = GL20.glGetShaderInfoLog(shader, 8192);
			GL20.glDeleteShader(shader);
			throw new RuntimeException("GLSL " + kind + " shader failed to compile: " + log);
		}
		return shader;
	}
}
