import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
	private static MIDlet midlet;
	private static String catText = "";   
	private static int catIndex[][];
	private static String catFileNames[];
	private static byte headerBuffer[]; // temporary buffer for binary files
										// loading

	public static void init(MIDlet midlet) {
		ResourceLoader.midlet = midlet;
		ResourceLoader.headerBuffer = new byte[6];
		loadSizeTable(); // load txt table into memory
		loadCatFiles(); // load and parse cat index files
	}

	/**
	 * The size table holds lines of "name size", and the name is matched case-insensitively
	 * against the start of fileName.
	 */
	public static int getFileSize(String fileName) {
		int textOffset = 0;
		do {
			int space = catText.indexOf(' ', textOffset);
			if (space > 0 && fileName.regionMatches(true, 0, catText, textOffset, space
					- textOffset)) {
				// retrieving file size
				// The minus one drops the last character before each newline, so lines are
				// expected to end in CR LF.
				int end = catText.indexOf('\n', space + 1) - 1;
				return Integer.parseInt(catText.substring(space + 1, end));
			}
			textOffset = catText.indexOf('\n', textOffset) + 1;
		} while (textOffset > 0);
		// trying cat index files
		int entry = findCatEntry(fileName);
		if (entry >= 0) {
			// A found entry is packed as (cat file << 16) | pair index, and the size sits in the
			// slot after the hash.
			return catIndex[entry >> 16][(entry & 0xffff) + 1];
		} else {
			// file not found
			return -1;
		}
	}

	// converting from file name to image resource
	public static Image loadImage(String fileName) {
		Image image = null;
		try {
			// read image from jar
			image = Image.createImage(fileName);
		} catch (Exception e) {
			int fileSize = ResourceLoader.getFileSize(fileName);
			if (fileSize > 0) {
				byte bytes[] = ResourceLoader.readFileBytes(fileName, fileSize);
				if (bytes != null) {
					image = Image.createImage(bytes, 0, bytes.length);
				}
			}
		}
		if (image == null) {
			System.out.println("[DDFile] Failed to load Image " + fileName);
		}
		return image;
	}

	private static byte[] readFileBytes(String fileName, int fileSize) {
		byte bytes[] = null;
		InputStream inputstream;
		if ((inputstream = ResourceLoader.openResource(fileName)) != null) {
			// The buffer is sized from the table, so a shorter stream leaves trailing zeros.
			bytes = new byte[fileSize];
			ResourceLoader.readFully(inputstream, bytes, 0, fileSize);
			ResourceLoader.closeStream(inputstream);
		}
		return bytes;
	}

	// converting from file name to bytes
	public static byte[] loadFileBytes(String fileName) {
		byte[] bytes = null;
		int fileSize = -1;
		if ((fileSize = getFileSize(fileName)) > 0) {
			bytes = readFileBytes(fileName, fileSize);
		}
		return bytes;
	}

	// reads the first record of the given record store
	public static byte[] readRecordStore(String recordStoreName) {
		RecordStore recordStore = null;
		byte record[] = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			System.gc();
			// This returns the first enumerated record, or null when the store is missing or
			// empty.
			RecordEnumeration records = recordStore.enumerateRecords(null,
					null, false);
			record = recordStore.getRecord(records.nextRecordId());
			records.destroy();
		} catch (Exception exception) {
		}
		if (recordStore != null)
			try {
				recordStore.closeRecordStore();
			} catch (Exception exception1) {
			}
		return record;
	}

	// replaces the record store with one holding a single record
	public static boolean writeRecordStore(String recordStoreName, byte data[], int length) {
		RecordStore recordStore = null;
		boolean ok = true;
		try {
			// tries to delete the previous record store before writing the new version
			// (the exception when there is none is ignored)
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception ex) {
			}
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			recordStore.addRecord(data, 0, length);
		} catch (Exception exception) {
			ok = false;
		}
		if (recordStore != null)
			try {
				recordStore.closeRecordStore();
			} catch (Exception exception1) {
				ok = false;
			}
		return ok;
	}

	// txt table loading
	private static void loadSizeTable() {
		try {
			int len = 0;
			InputStream inputstream = midlet.getClass()
					.getResourceAsStream("/flen.txt");
			int size = 256;
			StringBuffer stringBuffer = new StringBuffer(size);
			int t;
			// Each byte becomes one char, so the table must be single-byte text; on any failure
			// catText stays empty and lookups fall through to the cat index.
			while ((t = inputstream.read()) >= 0) {
				if (len > size) {
					size += 64;
					stringBuffer.ensureCapacity(size);
				}
				stringBuffer.append((char) t);
				len++;
			}
			catText = stringBuffer.toString();
			inputstream.close();
		} catch (Exception exception) {
		}
		System.gc();
	}

	// method to read from inputstream in cycle
	private static void readFully(InputStream inputstream, byte buffer[],
			int off, int len) {
		try {
			int bytesRead;
			for (; len > 0; len -= bytesRead) {
				bytesRead = inputstream.read(buffer, off, len);
				if (bytesRead < 0)
					break;
				off += bytesRead;
			}

		} catch (Exception exception) {
		}
	}

	private static InputStream openResource(String fileName) {
		InputStream inputstream = null;
		try {
			inputstream = midlet.getClass().getResourceAsStream(fileName);
		} catch (Exception ex) {
			System.out.println("[DDFile] File " + fileName
					+ " is not in JAR file.");
		}
		if (inputstream == null)
			inputstream = openFromCatFile(fileName);
		return inputstream;
	}

	private static void closeStream(InputStream inputstream) {
		try {
			inputstream.close();
		} catch (Exception exception) {
			System.out.println("[DDFile] Error closing InputStream.");
		}
	}

	// scanning txt table for cat files names, then trying to open
	// and parse them
	private static void loadCatFiles() {
		final String str = ".cat";
		// Pass 0 only counts ".cat" names to size the arrays; pass 1 fills them in the same order,
		// so k lines up.
		for (int i = 0; i < 2; i++) {
			int k = 0; // amount of cat files;
			int l = 0; // scanned text index
			do {
				char c = ' ';
				int i1 = catText.indexOf(c, l);
				// The four characters before the space must read ".cat", ignoring case.
				if (i1 > 0 && str.regionMatches(true, 0, catText, -4 + i1, 4)) {
					if (i == 1) {
						catFileNames[k] = catText.substring(l, i1);
						System.out.println("[DDFile] Got cat file called "
								+ catFileNames[k]);
						try {
							InputStream inputstream = null;
							readFully(
									inputstream = midlet.getClass()
											.getResourceAsStream(
													catFileNames[k]),
									headerBuffer, 0, 4);
							// A cat file starts with the bytes 68 and 33, then a little-endian
							// entry count, then 6 bytes per entry.
							if (headerBuffer[0] == 68
									&& headerBuffer[1] == 33) {
								// creating second index of int[] [] array to store indexes of all cat files
								int bufBytes = headerBuffer[2] & 0xff
										| (headerBuffer[3] & 0xff) << 8;
								catIndex[k] = new int[bufBytes * 2];
								for (int i2 = 0; i2 < catIndex[k].length / 2; i2++) {
									readFully(inputstream, headerBuffer, 0, 6);
									// name hash
									catIndex[k][i2 * 2 + 0] = (headerBuffer[0] & 0xff) << 0
											| (headerBuffer[1] & 0xff) << 8
											| (headerBuffer[2] & 0xff) << 16
											| (headerBuffer[3] & 0xff) << 24;
									// file size
									catIndex[k][i2 * 2 + 1] = (headerBuffer[4] & 0xff) << 0
											| (headerBuffer[5] & 0xff) << 8;
								}
							} else {
								System.out.println("[DDFile] File "
										+ catFileNames[k]
										+ " has "
										+ str
										+ " extension but binary ID isn't correct type");
							}
							inputstream.close();
						} catch (Exception exception) {
						}
					}
					k++;
				}
			} while ((l = 1 + catText.indexOf('\n', l)) > 0);
			if (i == 0) {
				// creating first index of int[][] array to store size of int[][] array with
				// all cat files indexes
				catFileNames = new String[k];
				catIndex = new int[k][];
			}
		}
	}

	// opens the cat file holding the given file and skips to its data
	private static InputStream openFromCatFile(String fileName) {
		InputStream inputstream = null;
		System.out.println("[DDFile] Trying to open file " + fileName
				+ " from cat file.");

		int j = findCatEntry(fileName);

		if (j >= 0) {
				// entry index within the cat file
				int k = j & 0xffff;
			int i1 = j >> 16;
			try {
				inputstream = midlet.getClass().getResourceAsStream(
						catFileNames[i1]);
				// Data starts after the 4-byte header and 6 bytes per entry (two ints per entry,
				// times 3), plus the sizes of earlier entries; 10 entries with earlier sizes 100
				// and 50 give 214.
				int j1 = 4 + catIndex[i1].length * 3;
				for (int k1 = 0; k1 < k; k1 += 2) {
					j1 += catIndex[i1][k1 + 1];
				}

				// skip may move fewer bytes than asked, so it repeats until the offset is used up.
				for (int l1; j1 > 0 && (l1 = (int) inputstream.skip(j1)) >= 0; j1 -= l1) {
				}

			} catch (Exception exception4) {
				System.out.println("[DDFile] Can't open cat file "
						+ catFileNames[i1]);
			}
		} else {
			System.out.println("[DDFile] File " + fileName
					+ " was not found in cat files.");

		}
		return inputstream;
	}

	// DJB hashing
	private static int findCatEntry(String fileId) {
		int hash = 5381;
		int k = 1;
		// The loop starts at index 1, so the first character is left out of the hash; "/ab" hashes
		// to 5863208.
		for (int l = fileId.length(); k < l; k++) {
			hash = hash * 33 + fileId.charAt(k);
		}

		for (int l = 0; l < catIndex.length; l++) {
			for (int i1 = 0; catIndex[l] != null && i1 < catIndex[l].length; i1 += 2) {
				if (catIndex[l][i1 + 0] == hash) {
					return l << 16 | i1;
				}
			}
		}

		return -1;
	}

	// draws one cell of an image described by a record of stride bytes
	public static void drawSprite(Graphics g, Image image, byte records[],
			int recordId, int x, int y, int stride) {
		// Each record is stride bytes: width, height, source x and y, and, when stride is 6, two
		// signed anchor offsets.
		int offset = recordId * stride;
		if (stride == 6) {
			x = x - records[offset + 4];
			y = y - records[offset + 5];
		}
		// The clip limits the whole image to one cell, and it is not restored afterwards.
		g.setClip(x, y, records[offset + 0] & 0xff, records[offset + 1] & 0xff);
		g.drawImage(image, x - (records[offset + 2] & 0xff), y
				- (records[offset + 3] & 0xff), Graphics.LEFT | Graphics.TOP);
	}
}
