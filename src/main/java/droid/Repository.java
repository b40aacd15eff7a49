package droid;

import com.shavenpuppy.jglib.resources.MappedColor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.widgets.AsynchronousOperation;
import net.puppygames.applet.widgets.AsynchronousPanel;
import net.puppygames.steam.Steam;

import org.lwjgl.util.Color;
import org.lwjgl.util.Dimension;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Game map (MAP) repository server interface. 
 */
public final class Repository {

	/**
	 * Root URI for the repository
	 */
	public static final String uriBase = "http://localhost/";
	
	/**
	 * Delay between network retries
	 */
	private static final int NETWORK_RETRY_DELAY = 200;

	/**
	 * Hashing salt
	 */
	private static final String SALT = "SALT_PLACEHOLDER";

	/**
	 * Operation statuses
	 */
	public static final int STATUS_IN_PROGRESS = 0,
							STATUS_OK = 1,
							STATUS_FAILURE = 2;

	/**
	 * Status of last operation
	 */
	private static int lastStatus = STATUS_OK;

	/**
	 * Message of last operation
	 */
	private static String lastStatusMessage = null;
	
	/**
	 * ID of last operation
	 */
	private static int lastID = 0;
	
	/**
	 * Hash of last operation
	 */
	private static String lastHash = null;
	
	/**
	 * Last requested list of maps
	 */
	private static ArrayList<CloudMap> maps = null;

	/**
	 * Progress bar background
	 */
	private final static MappedColor progressBackgroundColor = new MappedColor(Color.BLUE);

	/**
	 * Progress bar color
	 */
	private final static MappedColor progressBarColor = new MappedColor(Color.WHITE);

	/**
	 * Register this player to the repository
	 * @param callback A callback to run on completion
	 */
	public static synchronized void registerPlayer(final Runnable callback) {
		// The status is shared by every operation, so a call made while any operation is in
		// progress returns at once and its callback never runs.
		if (lastStatus == STATUS_IN_PROGRESS) return;
		lastStatus = STATUS_IN_PROGRESS;
		final String uuid = getPlayerUUID();
		final String name = getPlayerName();
		// Registration runs on its own thread, so the callback runs on that thread, not the
		// caller's.
		new Thread() {
			@Override
			public void run() {
				
				lastStatus = STATUS_IN_PROGRESS;
				
				// Try to register the player
				boolean ok = false;
				int tries = 5;
				// With tries starting at 5, this makes at most five attempts, pausing
				// NETWORK_RETRY_DELAY ms after each failure. The count printed is taken after the
				// decrement.
				while (!ok && tries-- > 0) {
					try {
						// The r parameter is the current time, so each request URL differs from
						// earlier ones and a cached reply is not reused.
						URL u = new URL(uriBase + "_register.php?r=" + System.currentTimeMillis() + "&u=" + URLEncoder.encode(uuid, "UTF-8") + "&n=" + URLEncoder.encode(name, "UTF-8"));
						BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
						String response = br.readLine();
						br.close();
						ok = true;
						System.err.println("Registered player. Response: " + response);
					} catch (IOException ex) {
						System.err.println("Failed to register player! (" + tries + " remaining)");
						try {
							Thread.sleep(NETWORK_RETRY_DELAY);
						} catch (InterruptedException ex1) {
						}
					}
				}
				
				// Any response line counts as success; only an IOException on every attempt ends
				// in failure.
				if (ok) {
					lastStatus = STATUS_OK;
				} else {
					lastStatusMessage = "Could not register player";
					lastStatus = STATUS_FAILURE;
				}
				if (callback != null) {
					callback.run();
				}
				
			}
		}.start();
	}

	/**
	 * Upload a game map to the repository
	 * @param title The title of the map we're saving
	 * @param map The game map
	 * @param callback A callback to run on completion
	 */
	public static synchronized void saveMap(final String title, final GameMap map, final Runnable callback) {
		if (lastStatus == STATUS_IN_PROGRESS) return;
		lastStatus = STATUS_IN_PROGRESS;
		AsynchronousPanel panel = new AsynchronousPanel(
				new Dimension(
						(int)(0.75 * Game.getWidth()),
						(int)(0.5 * Game.getHeight())
						),
				true,
				new AsynchronousOperation() {
			public void	run() {
				// Reset last status
				lastStatus = STATUS_IN_PROGRESS;
				
				int tries;

				// Try to save the map
				boolean ok = false;
				String uuid = getPlayerUUID();
				// The hash depends only on the title and the player UUID, so saving the same title
				// again from the same player sends the same hash.
				String hash = getEntryHash(title, uuid);																// Get a hash of this map
				
				// Now convert our game map into a BigInteger so we can transfer it using a fairly simple scheme
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					// The map is Java-serialized, then GZIP-compressed, then turned into a base-36
					// string so it can travel as a plain form value.
					ObjectOutputStream oos = new ObjectOutputStream(gzos);
					oos.writeObject(map);
					// Closing the object stream flushes and closes the GZIP stream, which writes
					// the GZIP trailer. This must happen before toByteArray or the bytes are
					// incomplete.
					oos.close();
					gzos.close();
					baos.close();
					
					// Signum 1 reads the bytes as an unsigned magnitude, so a first byte with its
					// top bit set does not make the number negative.
					BigInteger bigInt = new BigInteger(1, baos.toByteArray());
					String mapData = bigInt.toString(36);															// Convert to base 36 string
					
					tries = 5;
					while (!ok && tries-- > 0) {
						try {
							// The full map goes in the POST body. The URL below carries only the
							// data length, with r left as the literal text "[time]".
							String data = "r=" + System.currentTimeMillis() + "&u=" + uuid + "&h=" + hash + "&t=" + URLEncoder.encode(title, "UTF-8") + "&data=" + URLEncoder.encode(mapData, "UTF-8");
							URL url = new URL(uriBase + "_savemap.php?r=[time]&u=" + uuid + "&h=" + hash + "&t=" + URLEncoder.encode(title, "UTF-8") + "&data=" + mapData.length());
							URLConnection uc = url.openConnection();
		
							uc.setDoOutput(true);
							OutputStreamWriter osw = new OutputStreamWriter(uc.getOutputStream());
							osw.write(data);
							osw.flush();
							   
							BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
							String response = br.readLine();
							br.close();
							// A null response, when the server closes without a line, throws
							// NullPointerException. The outer catch turns that into "Save error"
							// with no retry.
							if (response.equals("saved")) {
								ok = true;
								lastStatusMessage = "MAP SAVED";
							} else if (response.equals("created")) {
								ok = true;
								lastStatusMessage = "MAP CREATED";
							} else {
								lastStatusMessage = response;
								break;
							}
						} catch (IOException ex1) {
							lastStatusMessage = "Network error";
							System.err.println("Failed to save map! (" + tries + " remaining)");
							try {
								Thread.sleep(NETWORK_RETRY_DELAY);
							} catch (InterruptedException ex2) {
							}
						}
					}
				} catch (Exception ex3) {
					lastStatusMessage = "Save error";
				}

				if (ok) {
					lastStatus = STATUS_OK;
				} else {
					lastStatus = STATUS_FAILURE;
				}

			}

			public void onCompleted() {
				if (callback != null) {
					callback.run();
				}
			}

			// The save cannot be cancelled from the panel.
			public boolean cancel() {
				return false;
			}

			public int getDuration() {
				return 0;
			}

			public String getErrorMessage() {
				return lastStatusMessage;
			}

			// No progress is reported; the panel only shows the message.
			public int getProgress() {
				return 0;
			}

			public String getTitle() {
				return "Please Wait";
			}

			public String getMessage() {
				return "Saving map...";
			}
		});
		panel.spawn(Screen.getTopScreen());
	}

	/**
	 * Load a game map from the repository. Note: takes the calling thread. 
	 * @param hash The hash of the map to load
	 * @param revision The revision of the map to load, or 0 for the latest.
	 * @return An InputStream containing the reconstituted game map. You are responsible for closing it.
	 * @throws IOException If something went wrong
	 */
	public static synchronized InputStream loadMap(String hash, int revision) throws IOException {
		String uuid = getPlayerUUID();
		// With a revision of 0 or less the rv parameter is left out, which requests the latest
		// revision.
		URL u = new URL(uriBase + "_loadmap.php?r=" + System.currentTimeMillis()  + "&u=" + URLEncoder.encode(uuid, "UTF-8") + "&h=" + hash + (revision > 0? "&rv=" + revision : ""));
		BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
		// The whole map is expected on a single line. A null line makes the BigInteger constructor
		// throw.
		String data = br.readLine();
		br.close();

		// Now we have to decode the map data back into a GZIP stream again
		BigInteger bigInt = new BigInteger(data, 36);
		byte[] bytes = bigInt.toByteArray();															// Got the GZIP data as bytes!
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		GZIPInputStream gzis = new GZIPInputStream(bais);
		
		// Count the leading zero bytes of the encoded data and skip that many bytes of the stream
		int i = 0;
		while (bytes[i] == 0) {
			i++;
		}
		gzis.skip(i);
		
		return gzis;
		
	}
	
	/**
	 * Fetch this player's maps from the repository. 
	 * @param allVersions If true, fetch ALL versions of ALL of this player's maps
	 * @param callback Called on completion
	 */
	public static synchronized void refreshMyMaps(final boolean allVersions, final Runnable callback) {
		// Unlike registerPlayer and saveMap, this does not check for an operation already in
		// progress.
		AsynchronousPanel panel = new AsynchronousPanel(
				new Dimension(
						(int)(0.75 * Game.getWidth()),
						(int)(0.5 * Game.getHeight())
						),
				true,
				new AsynchronousOperation() {
			public void	run() {
				// Reset last status
				lastStatus = STATUS_IN_PROGRESS;
				
				String uuid = getPlayerUUID();
				String name = getPlayerName();			

				DocumentBuilderFactory factory = null;
				DocumentBuilder builder = null;
				Document doc = null;
				
				try {
					factory = DocumentBuilderFactory.newInstance();
					// External general and parameter entities are turned off, so the server's XML
					// cannot make the parser load other resources.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builder = factory.newDocumentBuilder();
					doc = builder.parse(uriBase + "_mymaps.php?u=" + URLEncoder.encode(uuid, "UTF-8") + (allVersions ? "&av=1" : ""));
					
					synchronized(Repository.class) {
						// The list is replaced before parsing. If parsing fails partway, getMaps
						// returns the entries added so far.
						maps = new ArrayList<CloudMap>();
					}
					
					Node base = doc.getElementsByTagName("maps").item(0);
					NodeList l = base.getChildNodes();
					for (int i = -1; ++i<l.getLength(); ) {
						// Fields are read by child position 0 to 9, so the server must emit no
						// whitespace or other nodes between them. Items 5 and 6 are not read here,
						// and the author is always this player's own name.
						NodeList c = l.item(i).getChildNodes();												// Each detail about this map is a separate element
						// A missing child or a bad number throws a RuntimeException, which is
						// reported as corrupt data.
						CloudMap m = new CloudMap(Integer.parseInt(c.item(0).getTextContent()), c.item(1).getTextContent(), uuid, name, c.item(2).getTextContent(), c.item(3).getTextContent(), c.item(4).getTextContent(), null, Integer.parseInt(c.item(7).getTextContent()), Integer.parseInt(c.item(8).getTextContent()), Long.parseLong(c.item(9).getTextContent()));
						maps.add(m);
					}
					
					lastStatus = STATUS_OK;
				} catch (ParserConfigurationException ex) {
					System.err.println("XML parser configuration exception!\n" + ex.getMessage());
					lastStatusMessage = "Corrupt map list data";
					lastStatus = STATUS_FAILURE;
				} catch (SAXParseException ex) {
					System.err.println("Couldn't parse map list XML!\n" + ex.getMessage());
					lastStatusMessage = "Corrupt map list data";
					lastStatus = STATUS_FAILURE;
				} catch (SAXException ex) {
					System.err.println("General serial-XML exception!\n" + ex.getMessage());
					lastStatusMessage = "Problem accessing map list data";
					lastStatus = STATUS_FAILURE;
				} catch (IOException ex) {
					lastStatusMessage = "Problem communicating with server";
					System.err.println("IO Exception while reading map list!\n" + ex.getMessage());
					lastStatus = STATUS_FAILURE;
				} catch (RuntimeException ex) {
					lastStatusMessage = "Corrupt map list data";
					lastStatus = STATUS_FAILURE;
				}

			}

			public void onCompleted() {
				if (callback != null) {
					callback.run();
				}
			}

			public boolean cancel() {
				return false;
			}

			public int getDuration() {
				return 0;
			}

			public String getErrorMessage() {
				return lastStatusMessage;
			}

			public int getProgress() {
				return 0;
			}

			public String getTitle() {
				return "Please Wait";
			}

			public String getMessage() {
				return "Fetching maps...";
			}
		});
		panel.spawn(Screen.getTopScreen());

	}
	
	/**
	 * Fetch all published maps from the repository. 
	 * @param callback Called on completion
	 */
	public static synchronized void refreshPublishedMaps(final Runnable callback) {
		AsynchronousPanel panel = new AsynchronousPanel(
				new Dimension((int) (0.75 * Game.getWidth()), (int) (0.5 * Game.getHeight())), 
				true,
				new AsynchronousOperation() {
			public void	run() {
				// Reset last status
				lastStatus = STATUS_IN_PROGRESS;
				
				String uuid = getPlayerUUID();

				String name = getPlayerName();			
				DocumentBuilderFactory factory = null;
				DocumentBuilder builder = null;
				Document doc = null;
				try {
					factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builder = factory.newDocumentBuilder();
					doc = builder.parse(uriBase + "_publishedmaps.php?u=" + URLEncoder.encode(uuid, "UTF-8"));
					maps = new ArrayList<CloudMap>();
					
					// Add the original campaign as the first map
					CloudMap m = new CloudMap(0, null, "", "Example Studio", "Original Campaign", "The default, Droid Assault campaign game. Forty special compact levels of ferocious action.", null, "cas1.map", -1, 0, 0L);  
					maps.add(m);
					
					Node base = doc.getElementsByTagName("maps").item(0);
					NodeList l = base.getChildNodes();
					for (int i = -1; ++i<l.getLength(); ) {
						NodeList c = l.item(i).getChildNodes();												// Each detail about this map is a separate element
						// Here child 5 supplies the author name, where the player's own list uses
						// the local player name.
						m = new CloudMap(Integer.parseInt(c.item(0).getTextContent()), c.item(1).getTextContent(), uuid, c.item(5).getTextContent(), c.item(2).getTextContent(), c.item(3).getTextContent(), c.item(4).getTextContent(), null, Integer.parseInt(c.item(7).getTextContent()), Integer.parseInt(c.item(8).getTextContent()), Long.parseLong(c.item(9).getTextContent()));
						maps.add(m);
					}
					
					lastStatus = STATUS_OK;
				} catch (ParserConfigurationException ex) {
					System.err.println("XML parser configuration exception!\n" + ex.getMessage());
					lastStatusMessage = "Corrupt published map list data";
					lastStatus = STATUS_FAILURE;
				} catch (SAXParseException ex) {
					System.err.println("Couldn't parse map list XML!\n" + ex.getMessage());
					lastStatusMessage = "Corrupt published map list data";
					lastStatus = STATUS_FAILURE;
				} catch (SAXException ex) {
					System.err.println("General serial-XML exception!\n" + ex.getMessage());
					lastStatusMessage = "Problem accessing published map list data";
					lastStatus = STATUS_FAILURE;
				} catch (IOException ex) {
					lastStatusMessage = "Problem communicating with server";
					System.err.println("IO Exception while reading published map list!\n" + ex.getMessage());
					lastStatus = STATUS_FAILURE;
				} catch (RuntimeException ex) {
					lastStatusMessage = "Corrupt published map list data";
					lastStatus = STATUS_FAILURE;
				}

			}

			public void onCompleted() {
				if (callback != null) {
					callback.run();
				}
			}

			public boolean cancel() {
				return false;
			}

			public int getDuration() {
				return 0;
			}

			public String getErrorMessage() {
				return lastStatusMessage;
			}

			public int getProgress() {
				return 0;
			}

			public String getTitle() {
				return "Please Wait";
			}

			public String getMessage() {
				return "Fetching maps...";
			}
		});
		panel.spawn(Screen.getTopScreen());
	}

	/**
	 * Retrieve the player's UUID. If this is the first time we've played the game,
	 * this will generate the UUID. Otherwise, it'll retrieve it from the player preferences.
	 */
	public static synchronized String getPlayerUUID() {
		// Once generated, the id is stored in roaming preferences and reused on every later call.
		String rv = Game.getRoamingPreferences().get("droidassault_player_uuid", null);
		if (rv != null) {
			System.out.println("Found existing UUID for this player: " + rv);
			return rv;
		}
		
		// Otherwise, we have to generate the UUID.
		try {
			UUID u = UUID.randomUUID();
			long t = System.currentTimeMillis();
			// 24 bytes, each 8-byte group written big-endian: the low 64 bits of a random UUID,
			// then the high 64 bits, then the current time in milliseconds.
			byte[] bytesOfMessage = new byte [] {
					(byte) ((u.getLeastSignificantBits() & 0xFF00000000000000L) >>> 56),
					(byte) ((u.getLeastSignificantBits() & 0x00FF000000000000L) >>> 48),
					(byte) ((u.getLeastSignificantBits() & 0x0000FF0000000000L) >>> 40),
					(byte) ((u.getLeastSignificantBits() & 0x000000FF00000000L) >>> 32),
					(byte) ((u.getLeastSignificantBits() & 0x00000000FF000000L) >>> 24),
					(byte) ((u.getLeastSignificantBits() & 0x0000000000FF0000L) >>> 16),
					(byte) ((u.getLeastSignificantBits() & 0x000000000000FF00L) >>> 8),
					(byte) (u.getLeastSignificantBits() & 0x00000000000000FFL),
					(byte) ((u.getMostSignificantBits() & 0xFF00000000000000L) >>> 56),
					(byte) ((u.getMostSignificantBits() & 0x00FF000000000000L) >>> 48),
					(byte) ((u.getMostSignificantBits() & 0x0000FF0000000000L) >>> 40),
					(byte) ((u.getMostSignificantBits() & 0x000000FF00000000L) >>> 32),
					(byte) ((u.getMostSignificantBits() & 0x00000000FF000000L) >>> 24),
					(byte) ((u.getMostSignificantBits() & 0x0000000000FF0000L) >>> 16),
					(byte) ((u.getMostSignificantBits() & 0x000000000000FF00L) >>> 8),
					(byte) (u.getMostSignificantBits() & 0x00000000000000FFL),
					(byte) ((t & 0xFF00000000000000L) >>> 56),
					(byte) ((t & 0x00FF000000000000L) >>> 48),
					(byte) ((t & 0x0000FF0000000000L) >>> 40),
					(byte) ((t & 0x000000FF00000000L) >>> 32),
					(byte) ((t & 0x00000000FF000000L) >>> 24),
					(byte) ((t & 0x0000000000FF0000L) >>> 16),
					(byte) ((t & 0x000000000000FF00L) >>> 8),
					(byte) (t & 0x00000000000000FFL),
			};
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytesOfMessage);
			
			BigInteger bigInt = new BigInteger(1, digest);
			// toString(16) drops leading zeros. A digest whose first byte is 0x0F gives 31 digits,
			// so one "0" is prepended to make 32.
			rv = bigInt.toString(16);
			while (rv.length() < 32) {
				rv = "0" + rv;
			}
			Game.getRoamingPreferences().put("droidassault_player_uuid", rv);
			
			return rv;
			
		} catch (NoSuchAlgorithmException ex) {
			System.err.println("Couldn't hash the player UUID! (NSAE)\n" + ex.getMessage());
			// Nothing is stored on failure, so the next call tries to generate the id again.
			return "";
		}
			
	}

	/**
	 * @return The player name
	 */
	public static synchronized String getPlayerName() {
		// The Steam persona name is used only while Steam is in use and running. Otherwise the
		// stored name is used, defaulting to "YOU".
		if (Game.isUsingSteam() && Steam.isSteamRunning()) {
			return Steam.getFriends().getPersonaName();
		} else {
			return Game.getRoamingPreferences().get("player_name", "YOU");
		}
	}
	
	/**
	 * Set the player's name, only if NOT using Steam!
	 * @param name
	 */
	public static synchronized void setPlayerName(String name) {
		// This throws whenever Steam is in use, even if Steam is not running.
		if (Game.isUsingSteam()) {
			throw new IllegalStateException("using Steam!");
		}
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		
		Game.getRoamingPreferences().put("player_name", name);
	}
	
	/**
	 * Generate a hash of a map name, using the player's UUID.
	 * @param filename
	 * @return The hash
	 */
	public static synchronized String getEntryHash(String filename) {
		return getEntryHash(filename, getPlayerUUID());
	}

	/**
	 * Generate a hash of a map name, using the given UUID
	 * @param filename
	 * @param uuid
	 * @return The hash
	 */
	public static synchronized String getEntryHash(String filename, String uuid) {
		String rv = null;
		try {
			// The salt sits between the file name and the UUID, so the same file name gives a
			// different hash for each player.
			String message = filename + SALT + uuid;
			byte[] bytesOfMessage = message.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytesOfMessage);
			
			BigInteger bigInt = new BigInteger(1, digest);
			// The hex string is padded to 32 digits, as in getPlayerUUID.
			rv = bigInt.toString(16);
			while (rv.length() < 32) {
				rv = "0" + rv;
			}
			
			return rv;
			
			
		} catch (UnsupportedEncodingException ex) {
		} catch (NoSuchAlgorithmException ex) {
		}
			
		// This is reached only after an exception, and then returns null.
		return rv;
	}

	/**
	 * @return the maps
	 */
	public static synchronized ArrayList<CloudMap> getMaps() {
		// This returns the live list, not a copy. It is null until a refresh has started.
		return maps;
	}

	/**
	 * @return the lastStatus
	 */
	public static synchronized int getLastStatus() {
		return lastStatus;
	}

	/**
	 * @return the lastStatusMessage
	 */
	public static synchronized String getLastStatusMessage() {
		return lastStatusMessage;
	}

	/**
	 * @return the lastID
	 */
	public static synchronized int getLastID() {
		return lastID;
	}

	/**
	 * @return the lastHash
	 */
	public static synchronized String getLastHash() {
		return lastHash;
	}

}
