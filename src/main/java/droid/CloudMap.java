package droid;

/**
 * A map stored in the cloud repository, as listed by {@link Repository}.
 */
public class CloudMap {

	/**
	 * The fields are final, so an entry never changes. A new revision or like count means building
	 * a new CloudMap.
	 */
	private final String hash;
	private final String authorName;
	private final String title;
	private final int likes;
	private final int revision;

	/** Makes an entry (hash null for the built-in campaign); only hash, author name, title, likes and revision are kept. */
	public CloudMap(int id, String hash, String authorUuid, String authorName, String title, String description, String date, String filename, int likes, int revision, long time) {
		// Nothing here checks for null. Only the hash is documented as possibly null, for the
		// built-in campaign.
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
