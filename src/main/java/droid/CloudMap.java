package droid;

/**
 * A map stored in the cloud repository, as listed by {@link Repository}.
 */
public class CloudMap {

	private final String hash;
	private final String authorName;
	private final String title;
	private final int likes;
	private final int revision;

	/**
	 * @param id repository id
	 * @param hash repository hash; null for the built-in campaign
	 * @param authorUuid author's UUID
	 * @param authorName author's name
	 * @param title map title
	 * @param description map description
	 * @param date date text from the server
	 * @param filename classpath resource of a built-in map, else null
	 * @param likes likes, below 0 if not applicable
	 * @param revision revision number
	 * @param time save time
	 */
	public CloudMap(int id, String hash, String authorUuid, String authorName, String title, String description, String date, String filename, int likes, int revision, long time) {
		this.hash = hash;
		this.authorName = authorName;
		this.title = title;
		this.likes = likes;
		this.revision = revision;
	}

	/** @return the hash, or null for the built-in campaign */
	public String getHash() {
		return hash;
	}

	/** @return the title */
	public String getTitle() {
		return title;
	}

	/** @return the author's name */
	public String getAuthorName() {
		return authorName;
	}

	/** @return the likes; below 0 means none */
	public int getLikes() {
		return likes;
	}

	/** @return the revision number */
	public int getRevision() {
		return revision;
	}
}
