/* Stand-in for the engine's Streams, written from the game's calls. */
package riven.classpath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Stream helpers. */
public final class Streams {

	/** @return the classpath resource's text (UTF-8); throws a RuntimeException if it is missing or unreadable */
	public static String loadResourceAsString(String classpathResource) {
		try (InputStream in = Streams.class.getClassLoader().getResourceAsStream(classpathResource)) {
			if (in == null) {
				throw new RuntimeException("Resource not found on the classpath: " + classpathResource);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read resource " + classpathResource + ": " + e, e);
		}
	}
}
