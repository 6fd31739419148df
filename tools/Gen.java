/*
 * Builds every resource file in memory and writes it to disk, in four steps run in a fixed order:
 * lookup tables, art and sounds, match sprites, then menu sets. Images are drawn into
 * palette-indexed Pic arrays and encoded by hand as 8-bit palette PNGs, so the byte offset of the
 * palette data is known in advance. Each write flagged for listing is recorded in the
 * insertion-ordered listed map, and main turns that map into flen.txt once everything else is
 * written. font() stores the glyph height and baseline in static fields, and common() stores the
 * indices of the shared cells, sub-elements and texts in static fields. The text cells and menu
 * records read these fields, so font() must run before any menu set is built, and each set must
 * call common() before it uses the shared indices.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the MIDlet loads into src/main/resources: the size table, the math
 * tables, placeholder art and sounds, the match-screen sprite tables and the three menu sets.
 * Run from the project root: java tools/Gen.java
 */
public class Gen {

	/**
	 * Relative to the working directory; Files.write does not create parent directories, so this
	 * folder must already exist.
	 */
	static final String OUT = "src/main/resources/";
	/**
	 * Insertion-ordered, so flen.txt lists resources in the order they were written; only writes
	 * with list set to true are added.
	 */
	static final Map<String, byte[]> listed = new LinkedHashMap<>();

	// Team colour pairs, the same pairs UiHelper.animateMenu uses for the fireworks.
	static final int[][] TEAM = { { 0xFF0000, 0xFFFFFF }, { 0x60C6FA, 0x9CDBFC }, { 0x17ABF7, 0x088ACC },
			{ 0xFF0000, 0xF56F6F }, { 0x4040FF, 0x696CDF }, { 0x00C000, 0x128412 }, { 0x808080, 0xBCBCBC },
			{ 0xC0C000, 0x00C000 }, { 0x008000, 0xC0C000 }, { 0xFF0000, 0x808080 }, { 0x60C6FA, 0xFFFFFF } };
	/**
	 * One name per TEAM entry, in the same order; passed as the variants of a single text, so
	 * variant t is team t's name.
	 */
	static final String[] NAMES = { "Red Lions", "Sky Blues", "Blue Sharks", "Crimson", "Royals", "Green Giants",
			"Grey Wolves", "Golden Eagles", "Emeralds", "Red Devils", "Ice Blues" };
	static final String[] SHORT = { "RED", "SKY", "BLU", "CRI", "ROY", "GRN", "GRY", "GLD", "EME", "DEV", "ICE" };
	static final int[] PITCH = { 8099386, 9734714, 7566650, 13556669 };

	/**
	 * The step order matters: menus() draws the font that the menu sets measure.
	 */
	public static void main(String[] args) throws Exception {
		tables();
		art();
		sprites();
		menus();
		StringBuilder flen = new StringBuilder();
		for (Map.Entry<String, byte[]> e : listed.entrySet()) {
			// Each line has the form "/sintab.bin 128" followed by CR LF.
			flen.append('/').append(e.getKey()).append(' ').append(e.getValue().length).append("\r\n");
		}
		// Written last and unlisted, so it covers every listed resource and never itself.
		write("flen.txt", flen.toString().getBytes("ISO-8859-1"), false);
	}

	static void write(String name, byte[] data, boolean list) throws Exception {
		Files.write(new File(OUT + name).toPath(), data);
		if (list) {
			listed.put(name, data);
		}
	}

	/////////////// TABLES ///////////////

	static void tables() throws Exception {
		// sintab: a quarter wave, 64 little-endian 16.16 samples of sin(k * 2pi / 256).
		byte[] sin = new byte[128];
		// Stops at k 63: k 64 would give 65536, which two bytes cannot hold.
		for (int k = 0; k < 64; k++) {
			// Example: k 32 gives sin(pi/4), so 65536 * 0.7071 rounds to 46341 (0xB505), stored as
			// 0x05, 0xB5.
			int v = (int) Math.round(65536 * Math.sin(k * Math.PI / 128));
			sin[2 * k] = (byte) v;
			sin[2 * k + 1] = (byte) (v >> 8);
		}
		write("sintab.bin", sin, true);
		// atan: the angle (256 a turn) of y/x = i/64 steps by 0 or 1, a bit per step shared by
		// the eight octant segments, which differ in start and direction.
		byte[] atan = new byte[32];
		// Pairs of start angle and direction; -1 is stored as the byte 0xFF.
		int[][] segments = { { 0, 1 }, { 64, -1 }, { 128, -1 }, { 64, 1 }, { 0, -1 }, { 192, 1 }, { 128, 1 },
				{ 192, -1 } };
		for (int s = 0; s < 8; s++) {
			atan[2 * s] = (byte) segments[s][0];
			atan[2 * s + 1] = (byte) segments[s][1];
		}
		// angle grows by less than one unit per step (atan's slope is at most 1/64 here, times
		// 128/pi), so a single bit per step is enough.
		for (int i = 0; i < 63; i++) {
			if (angle(i + 1) != angle(i)) {
				// Bits run most significant first: step i goes to byte 16 + i/8, bit 7 - i%8.
				// angle(1) is 1 and angle(0) is 0, so step 0 sets 0x80 in byte 16. The 63 steps
				// fill bytes 16 to 23 and leave bit 0 of byte 23 clear.
				atan[16 + i / 8] |= 1 << (7 - i % 8);
			}
		}
		// On the 256-unit turn, 32, 96, 160 and 224 are 45, 135, 225 and 315 degrees.
		int[] diagonal = { 32, 32, 96, 96, 224, 224, 160, 160 };
		for (int s = 0; s < 8; s++) {
			atan[24 + s] = (byte) diagonal[s];
		}
		write("atan.bin", atan, true);
	}

	/**
	 * 128/pi turns radians into 256 units a turn; angle(64) is round(32.0), which is 32.
	 */
	static int angle(int i) {
		return (int) Math.round(Math.atan(i / 64.0) * 128 / Math.PI);
	}

	/////////////// IMAGES ///////////////

	/** An indexed image: index 0 is transparent. */
	static final class Pic {
		final int w, h;
		/**
		 * One palette index per pixel, row-major, pixel (x, y) at y * w + x.
		 */
		final byte[] px;

		Pic(int w, int h) {
			this.w = w;
			this.h = h;
			px = new byte[w * h];
		}

		/**
		 * Pixels outside the image are skipped, so a rectangle may overhang an edge. Returns the
		 * same Pic so fills can be chained.
		 */
		Pic fill(int x, int y, int fw, int fh, int index) {
			for (int j = y; j < y + fh; j++) {
				for (int i = x; i < x + fw; i++) {
					if (i >= 0 && j >= 0 && i < w && j < h) {
						px[j * w + i] = (byte) index;
					}
				}
			}
			return this;
		}

		/**
		 * Four one-pixel fills; the corners are painted twice, which does no harm.
		 */
		Pic frame(int x, int y, int fw, int fh, int index) {
			return fill(x, y, fw, 1, index).fill(x, y + fh - 1, fw, 1, index).fill(x, y, 1, fh, index)
					.fill(x + fw - 1, y, 1, fh, index);
		}
	}

	/**
	 * PNG chunk layout: big-endian data length, the 4-byte type, the data, then a CRC covering
	 * type and data only.
	 */
	static byte[] chunk(String type, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] t = type.getBytes("ISO-8859-1");
		out.write(int32(data.length));
		out.write(t);
		out.write(data);
		out.write(int32(crc(t, data)));
		return out.toByteArray();
	}

	static int crc(byte[] type, byte[] data) {
		CRC32 c = new CRC32();
		c.update(type);
		c.update(data);
		// The cast keeps the low 32 bits of the CRC, and int32 writes all of them.
		return (int) c.getValue();
	}

	static byte[] int32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/**
	 * Three bytes per colour (red, green, blue); any bits above the low 24 are dropped.
	 */
	static byte[] plte(int[] colours) {
		byte[] p = new byte[colours.length * 3];
		for (int i = 0; i < colours.length; i++) {
			p[3 * i] = (byte) (colours[i] >> 16);
			p[3 * i + 1] = (byte) (colours[i] >> 8);
			p[3 * i + 2] = (byte) colours[i];
		}
		return p;
	}

	/** An 8-bit palette PNG; its PLTE data always starts at byte 41. */
	static byte[] png(Pic pic, int[] colours) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < pic.h; y++) {
			// Filter type 0 (none) starts each scanline, so the raw pixel rows pass through
			// unchanged.
			raw.write(0);
			raw.write(pic.px, y * pic.w, pic.w);
		}
		// Deflater's default output is a zlib stream, the form IDAT data takes. It is deflated
		// with a single call into buf.
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		byte[] buf = new byte[raw.size() + 64];
		int len = d.deflate(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed eight-byte PNG signature.
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		ihdr.write(int32(pic.w));
		ihdr.write(int32(pic.h));
		// Bit depth 8, colour type 3 (palette), then default compression, default filtering and no
		// interlace; with width and height that makes 13 bytes.
		ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
		out.write(chunk("IHDR", ihdr.toByteArray()));
		// The palette data offset is 8 (signature) + 25 (IHDR: 4 length, 4 type, 13 data, 4 CRC) +
		// 8 (PLTE length and type) = 41.
		out.write(chunk("PLTE", plte(colours)));
		// A one-entry tRNS sets palette entry 0 fully transparent; under PNG rules the entries it
		// leaves out stay opaque.
		out.write(chunk("tRNS", new byte[] { 0 }));
		byte[] idat = new byte[len];
		System.arraycopy(buf, 0, idat, 0, len);
		out.write(chunk("IDAT", idat));
		out.write(chunk("IEND", new byte[0]));
		return out.toByteArray();
	}

	/** Palette strip: bytes 0-1 the PLTE data offset, 4-5 one palette's size, then palettes. */
	static byte[] palettes(int[][] sets) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each entry holds the palette and its 4-byte CRC. The kits' five colours give 5 * 3 + 4 =
		// 19. Every set must be as long as sets[0], or the entries will not match this size.
		int size = sets[0].length * 3 + 4;
		// Both 16-bit fields are little-endian, and bytes 2-3 and 6-7 stay zero.
		out.write(new byte[] { 41, 0, 0, 0, (byte) size, (byte) (size >> 8), 0, 0 });
		for (int[] colours : sets) {
			byte[] p = plte(colours);
			out.write(p);
			// The CRC covers "PLTE" plus the palette, the same CRC png() writes after its PLTE
			// chunk. Each entry therefore matches byte for byte the PLTE data and CRC of an image
			// with as many colours, starting at offset 41.
			out.write(int32(crc("PLTE".getBytes("ISO-8859-1"), p)));
		}
		return out.toByteArray();
	}

	/**
	 * Each channel is scaled separately and capped at 255. Example: 0x00C000 at 60 percent gives a
	 * green of 192 * 60 / 100 = 115, so 0x007300.
	 */
	static int shade(int rgb, int percent) {
		int r = Math.min(255, (rgb >> 16 & 255) * percent / 100);
		int g = Math.min(255, (rgb >> 8 & 255) * percent / 100);
		int b = Math.min(255, (rgb & 255) * percent / 100);
		return r << 16 | g << 8 | b;
	}

	static void art() throws Exception {
		int[] logoColours = { 0x0A3D91, 0xC81E1E, 0x1E8C32 };
		for (int i = 0; i < 3; i++) {
			// Three solid 80x48 images, each with palette entry 1 set to one of the logo colours.
			write("logo" + i + ".png", png(new Pic(80, 48).fill(0, 0, 80, 48, 1), new int[] { 0, logoColours[i] }), false);
		}
		// A silent MIDI tune: one track holding only its end.
		byte[] mid = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
				(byte) 0xFF, 0x2F, 0 };
		// All six share the same bytes and are left out of flen.txt.
		for (String s : new String[] { "crowdcheer", "collisiongrunt", "whistle", "crowdgroan3", "music",
				"specialmove2" }) {
			write(s + ".mid", mid, false);
		}
	}

	/////////////// MATCH SPRITES ///////////////

	/** A sprite file: frames of 6-byte parts (source x, y, width, height, x and y offsets). */
	static byte[] mbn(int[][]... frames) {
		// Header: a 0, the frame count as 16-bit little-endian, another 0, then two zero bytes per
		// frame. Each frame follows as its part count, a 0, and the part values.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(frames.length);
		out.write(frames.length >> 8);
		out.write(0);
		out.write(new byte[frames.length * 2], 0, frames.length * 2);
		for (int[][] parts : frames) {
			out.write(parts.length);
			out.write(0);
			for (int[] p : parts) {
				for (int v : p) {
					// ByteArrayOutputStream.write keeps only the low 8 bits, so negative offsets
					// go out as two's complement (-4 becomes 0xFC).
					out.write(v);
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Flat records, one byte per value; values are truncated to 8 bits as in mbn.
	 */
	static byte[] records(int[]... recs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] r : recs) {
			for (int v : r) {
				out.write(v);
			}
		}
		return out.toByteArray();
	}

	static void sprites() throws Exception {
		// Players: 8x16, shirt 1, shorts 2, skin 3, boots 4; one palette a team, 11 the clash kit.
		Pic player = new Pic(8, 16).fill(2, 0, 4, 4, 3).fill(1, 4, 6, 6, 1).fill(0, 5, 1, 4, 3).fill(7, 5, 1, 4, 3)
				.fill(1, 10, 6, 3, 2).fill(1, 13, 2, 2, 3).fill(5, 13, 2, 2, 3).fill(1, 15, 2, 1, 4).fill(5, 15, 2, 1, 4);
		int[][] kits = new int[12][];
		for (int t = 0; t < 12; t++) {
			// Teams 0-10 take their TEAM pair for shirt and shorts; palette 11 is the
			// white-and-dark clash kit.
			int[] c = t < 11 ? TEAM[t] : new int[] { 0xFFFFFF, 0x202020 };
			kits[t] = new int[] { 0, c[0], c[1], 0xE0B080, 0x101010 };
		}
		byte[] playerPng = png(player, kits[0]);
		write("player.png", playerPng, true);
		write("playerpal.bin", palettes(kits), true);
		// All 538 frames are the same whole-image part; offsets -4 and -15 put the anchor at the
		// bottom centre of the 8x16 figure.
		int[][][] playerFrames = new int[538][][];
		for (int f = 0; f < 538; f++) {
			playerFrames[f] = new int[][] { { 0, 0, 8, 16, -4, -15 } };
		}
		write("player.mbn", mbn(playerFrames), true);

		// Shadows: one palette for each pitch colour.
		int[][] shadowPals = new int[4][];
		for (int i = 0; i < 4; i++) {
			// Each shadow is its pitch colour at 60 percent brightness.
			shadowPals[i] = new int[] { 0, shade(PITCH[i], 60) };
		}
		write("shadow.png", png(new Pic(8, 3).fill(1, 0, 6, 3, 1).fill(0, 1, 8, 1, 1), shadowPals[0]), true);
		write("shadowpal.bin", palettes(shadowPals), true);
		// The two frames differ only in x offset, -4 and -3.
		write("p_shd_mb.mbn", mbn(new int[][] { { 0, 0, 8, 3, -4, -1 } }, new int[][] { { 0, 0, 8, 3, -3, -1 } }), true);

		// Posts: uprights 25 px either side of the anchor, 120 px tall, crossbar 30 px up.
		write("posts.png", png(new Pic(12, 60).fill(0, 0, 12, 60, 1), new int[] { 0, 0xFFFFFF }), false);
		// Five 10x2 pieces span x -25 to +25. The y offset is -36 + (5i)/2 in integer division, so
		// -36, -34, -31, -29 and -26, a 10-pixel slope across the bar.
		int[][] bar = new int[5][];
		for (int i = 0; i < 5; i++) {
			bar[i] = new int[] { 0, 0, 10, 2, -25 + 10 * i, -36 + i * 5 / 2 };
		}
		// Frames 0, 2, 3 and 4 draw one 2-pixel upright each, using only the image's left 2x60
		// strip. The crossbar is frame 1.
		write("posts.mbn", mbn(new int[][] { { 0, 0, 2, 60, -26, -66 } }, bar, new int[][] { { 0, 0, 2, 60, 24, -54 } },
				new int[][] { { 0, 0, 2, 60, -26, -6 } }, new int[][] { { 0, 0, 2, 60, 24, 6 } }), true);

		write("touchflag.png", png(new Pic(6, 12).fill(0, 0, 1, 12, 2).fill(1, 0, 5, 4, 1), new int[] { 0, 0xFF2020, 0xFFFFFF }), false);
		write("touchflag.mbn", mbn(new int[][] { { 0, 0, 6, 12, 0, -12 } }), true);

		// The loose ball, three spins.
		write("ball.png", png(new Pic(18, 5).fill(0, 1, 6, 3, 1).fill(1, 0, 4, 5, 1).fill(7, 0, 4, 5, 1).fill(6, 1, 6, 3, 1)
				.fill(8, 2, 2, 1, 2).fill(13, 0, 4, 5, 1).fill(12, 1, 6, 3, 1).fill(14, 2, 2, 1, 2),
				new int[] { 0, 0xC87832, 0xFFFFFF }), false);
		write("ball.mbn", mbn(new int[][] { { 0, 0, 6, 5, -3, -4 } }, new int[][] { { 6, 0, 6, 5, -3, -4 } },
				new int[][] { { 12, 0, 6, 5, -3, -4 } }), true);

		// Sparks over a full boost orb.
		write("ballc.png", png(new Pic(20, 4).fill(0, 0, 4, 4, 1).fill(5, 1, 2, 2, 1).fill(8, 0, 4, 4, 2).fill(13, 1, 2, 2, 2)
				.fill(16, 0, 4, 4, 1), new int[] { 0, 0xFFFF80, 0xFFFFFF }), false);
		int[][][] sparks = new int[5][][];
		for (int f = 0; f < 5; f++) {
			// Frame f takes the f-th 4x4 cell. Its x offset cycles -2, 0, 2 and its y offset
			// alternates 0, 2.
			sparks[f] = new int[][] { { 4 * f, 0, 4, 4, -2 + (f % 3) * 2, (f % 2) * 2 } };
		}
		write("ballc.mbn", mbn(sparks), true);

		// The conversion ball, shrinking over 13 lanes of flight.
		Pic conv = new Pic(13 * 12, 12);
		int[][][] lanes = new int[13][][];
		for (int k = 0; k < 13; k++) {
			// The size shrinks from 12 at k 0 to 12 - 108/12 = 3 at k 12; for example k 4 gives 9.
			int s = 12 - k * 9 / 12;
			conv.fill(12 * k, 0, s, s, 1);
			// Offsets of -s/2 centre each lane's square on the anchor.
			lanes[k] = new int[][] { { 12 * k, 0, s, s, -s / 2, -s / 2 } };
		}
		write("conversions_ball0_mb.png", png(conv, new int[] { 0, 0xC87832 }), false);
		write("conversions_ball_mb.mbn", mbn(lanes), true);

		// Message box: a 4 px border, frames 0..7 are its corners and edges.
		Pic box = new Pic(12, 12).fill(0, 0, 12, 12, 2).frame(0, 0, 12, 12, 1).fill(4, 4, 4, 4, 0);
		write("box.png", png(box, new int[] { 0, 0xFFFFFF, 0x203060 }), false);
		// In order: bottom-left, bottom-right, bottom edge, top edge, top-left, top-right, left
		// edge, right edge, each a 4x4 cut of the 12x12 box.
		write("box.mbn", mbn(new int[][] { { 0, 8, 4, 4, 0, 0 } }, new int[][] { { 8, 8, 4, 4, 0, 0 } },
				new int[][] { { 4, 8, 4, 4, 0, 0 } }, new int[][] { { 4, 0, 4, 4, 0, 0 } }, new int[][] { { 0, 0, 4, 4, 0, 0 } },
				new int[][] { { 8, 0, 4, 4, 0, 0 } }, new int[][] { { 0, 4, 4, 4, 0, 0 } }, new int[][] { { 8, 4, 4, 4, 0, 0 } }), true);

		// Team flags for the score line: 22x11, record 3t (and 3t+1, 3t+2) for team t.
		Pic flags = new Pic(22, 11 * 11);
		// Index 0 is transparent, and team t owns indices 1+2t and 2+2t; 1 + 2 * 11 = 23 entries.
		int[] flagColours = new int[23];
		int[][] flagRecs = new int[33][];
		for (int t = 0; t < 11; t++) {
			flagColours[1 + 2 * t] = TEAM[t][0];
			flagColours[2 + 2 * t] = TEAM[t][1];
			flags.fill(0, 11 * t, 11, 11, 1 + 2 * t).fill(11, 11 * t, 11, 11, 2 + 2 * t);
			for (int k = 0; k < 3; k++) {
				// All three records of a team are the same 22x11 cut at y 11t, which is at most
				// 110 and so fits one byte.
				flagRecs[3 * t + k] = new int[] { 22, 11, 0, 11 * t };
			}
		}
		write("flags.png", png(flags, flagColours), false);
		write("flags.bin", records(flagRecs), true);

		// Markers: five growing rings, 6-byte records centred on the player's feet.
		Pic rings = new Pic(5 * 12, 6);
		int[][] ringRecs = new int[5][];
		for (int k = 0; k < 5; k++) {
			// Widths 6, 8, 8, 10, 10 for k 0 to 4.
			int w = 6 + k + k % 2;
			// Heights alternate 6 and 5; (12 - w)/2 centres each ring in its 12-pixel slot.
			rings.frame(12 * k + (12 - w) / 2, 0, w, 6 - k % 2, 1);
			// Offsets 6 and 3 are half of the 12x6 cell, which centres it on the anchor.
			ringRecs[k] = new int[] { 12, 6, 12 * k, 0, 6, 3 };
		}
		byte[] ringPng = png(rings, new int[] { 0, 0xFF0000 });
		write("hl.png", ringPng, true);
		write("hlpal.bin", palettes(new int[][] { { 0, 0xFF0000 }, { 0, 0x0000FF } }), true);
		write("hl.bin", records(ringRecs), true);
		// The same ring image is encoded again in other colours; the records and palette strip for
		// each set follow the same layout.
		write("spactive.png", png(rings, new int[] { 0, 0xFFFF00 }), true);
		write("spactivepal.bin", palettes(new int[][] { { 0, 0xFFFF00 }, { 0, 0xFF8000 } }), true);
		write("spactive.bin", records(ringRecs), true);
		write("back_move.png", png(rings, new int[] { 0, 0xFFFFFF }), false);
		write("back_move.bin", records(ringRecs), true);

		// Accuracy bar, centred on its point: record 0 the bar (its width is the bar width), 1 and 2
		// its ends, 3 the result marker, 4 the aim marker, 5 and 6 the target zone.
		Pic acc = new Pic(64, 16).fill(0, 0, 60, 6, 1).fill(25, 0, 10, 6, 2).fill(0, 8, 2, 8, 3).fill(4, 8, 2, 8, 4)
				.fill(8, 8, 2, 6, 3).fill(12, 8, 2, 6, 3);
		write("acc_bar.png", png(acc, new int[] { 0, 0x404040, 0x40C040, 0xFFFFFF, 0xFF2020 }), false);
		// Offsets 30 and 3 are half of the 60x6 bar, so it is centred on the point.
		write("acc_bar.bin", records(new int[] { 60, 6, 0, 0, 30, 3 }, new int[] { 2, 8, 8, 8, 31, 4 },
				new int[] { 2, 8, 12, 8, -29, 4 }, new int[] { 2, 8, 0, 8, 1, 4 }, new int[] { 2, 8, 4, 8, 31, 4 },
				new int[] { 10, 6, 25, 0, 5, 3 }, new int[] { 2, 6, 8, 8, 1, 3 }), true);

		// Two 7x4 triangles: rows 7, 5, 3, 1 wide on the left (point down) and 1, 3, 5, 7 on the
		// right (point up).
		write("scroll.png", png(new Pic(14, 4).fill(0, 0, 7, 1, 1).fill(1, 1, 5, 1, 1).fill(2, 2, 3, 1, 1).fill(3, 3, 1, 1, 1)
				.fill(10, 0, 1, 1, 1).fill(9, 1, 3, 1, 1).fill(8, 2, 5, 1, 1).fill(7, 3, 7, 1, 1), new int[] { 0, 0xFFFFFF }), false);
		write("scroll.bin", records(new int[] { 7, 4, 0, 0, 3, 0 }, new int[] { 7, 4, 7, 0, 3, 0 }), true);

		// Three overlapping fills make a 12x12 disc with clipped corners; the overlay below is its
		// outline.
		Pic orb = new Pic(12, 12).fill(2, 0, 8, 12, 1).fill(0, 2, 12, 8, 1).fill(1, 1, 10, 10, 1);
		write("orb.png", png(orb, new int[] { 0, 0xFFC000 }), false);
		Pic ring = new Pic(12, 12).fill(2, 0, 8, 1, 1).fill(2, 11, 8, 1, 1).fill(0, 2, 1, 8, 1).fill(11, 2, 1, 8, 1)
				.fill(1, 1, 1, 1, 1).fill(10, 1, 1, 1, 1).fill(1, 10, 1, 1, 1).fill(10, 10, 1, 1, 1);
		write("orb_overlay.png", png(ring, new int[] { 0, 0xFFFFFF }), false);
		write("hudtime.png", png(new Pic(34, 13).fill(0, 0, 34, 13, 1).frame(0, 0, 34, 13, 2), new int[] { 0, 0x203060, 0xFFFFFF }), false);
		// The posts seen from the kicker, laid out for laneTable row 1 (posts at x 41 and 87,
		// crossbar at y 100).
		Pic north = new Pic(128, 126).fill(0, 0, 128, 126, 1).fill(40, 20, 3, 106, 2).fill(86, 20, 3, 106, 2)
				.fill(40, 99, 49, 3, 2);
		// The 3-pixel uprights fill x 40-42 and 86-88, centred on 41 and 87, and the crossbar
		// fills rows 99-101, centred on 100.
		write("north.png", png(north, new int[] { 0, 0x6080C0, 0xFFFFFF }), false);
		write("tee.png", png(new Pic(8, 5).fill(0, 3, 8, 2, 1).fill(2, 0, 4, 3, 2), new int[] { 0, 0xF0A000, 0xC87832 }), false);
		Pic power = new Pic(10, 60);
		for (int y = 0; y < 60; y++) {
			// y/20 gives three 20-row bands: index 1 (red) on top, 2 (amber) in the middle, 3
			// (green) at the bottom.
			power.fill(0, y, 10, 1, 1 + y / 20);
		}
		write("bb.png", png(power, new int[] { 0, 0xFF2020, 0xFFC000, 0x40C040 }), false);
		write("comm.png", png(new Pic(20, 20).fill(0, 0, 20, 20, 1).fill(6, 3, 8, 8, 2).fill(3, 12, 14, 8, 3),
				new int[] { 0, 0x406080, 0xE0B080, 0x303030 }), false);
	}

	/////////////// MENUS ///////////////

	static final int FONT_W = 16;

	/** The shared bitmap font: a glyph sheet, and its info (256-byte map plus 6-byte glyphs). */
	static void font() throws Exception {
		// Only printable ASCII 32-126 is drawn, 95 glyphs on a sheet 16 cells wide.
		Font f = new Font("DejaVu Sans", Font.BOLD, 9);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(f);
		int ascent = fm.getAscent() - 1;
		// ascent is one less than AWT's ascent, so height equals AWT ascent plus descent; the
		// glyph is drawn at y + ascent and its shadow one row lower.
		int height = ascent + fm.getDescent() + 1;
		int cellW = 12;
		// ceil(95 / 16) = 6 rows.
		int rows = (95 + FONT_W - 1) / FONT_W;
		BufferedImage img = new BufferedImage(cellW * FONT_W, height * rows, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(f);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		byte[] map = new byte[256];
		java.util.Arrays.fill(map, (byte) 255);
		for (int c = 32; c < 127; c++) {
			int i = c - 32;
			int x = (i % FONT_W) * cellW;
			int y = (i / FONT_W) * height;
			String s = String.valueOf((char) c);
			// One extra pixel holds the shadow, capped at the 12-pixel cell.
			int w = Math.min(cellW, fm.stringWidth(s) + 1);
			g.setColor(Color.BLACK);
			// The black shadow is drawn first at +1,+1 and the white glyph over it, so white wins
			// where the two overlap.
			g.drawString(s, x + 1, y + ascent + 1);
			g.setColor(Color.WHITE);
			g.drawString(s, x, y + ascent);
			// Characters outside 32-126 keep 255 in the map; the others map to their glyph number,
			// c - 32.
			map[c] = (byte) i;
			// Per glyph: width, height, cell x, cell y, a 0, baseline. Cell x reaches at most 15 *
			// 12 = 180, which fits one byte.
			info.write(new byte[] { (byte) w, (byte) height, (byte) x, (byte) y, 0, (byte) ascent });
		}
		Pic pic = new Pic(img.getWidth(), img.getHeight());
		for (int y = 0; y < pic.h; y++) {
			for (int x = 0; x < pic.w; x++) {
				int argb = img.getRGB(x, y);
				// Antialiasing is off, so each drawn pixel is either pure black (index 2) or white
				// (index 1); pixels with zero alpha stay 0, transparent.
				if ((argb >>> 24) > 0) {
					pic.px[y * pic.w + x] = (byte) ((argb & 0xFFFFFF) == 0 ? 2 : 1);
				}
			}
		}
		write("font.png", png(pic, new int[] { 0, 0xFFFFFF, 0x000000 }), false);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(map);
		all.write(info.toByteArray());
		write("font.bin", all.toByteArray(), true);
		// Read later by textCell, common and MenuSet.bin.
		fontHeight = height;
		fontBaseline = ascent;
	}

	static int fontHeight, fontBaseline;

	/** Builds one menu set: frame sets, sprite cells, fonts, menus, sub-elements and texts. */
	static final class MenuSet {
		final ByteArrayOutputStream cells = new ByteArrayOutputStream();
		/**
		 * Start of each cell within cells, in cell-index order.
		 */
		final List<Integer> cellOffsets = new ArrayList<>();
		/**
		 * Keyed by menu id; insertion order decides where each record lands in the body.
		 */
		final Map<Integer, byte[]> menus = new LinkedHashMap<>();
		final List<byte[]> subs = new ArrayList<>();
		final List<byte[]> texts = new ArrayList<>();
		int startMenu;

		/**
		 * Returns the new cell's index; each value is written as one byte.
		 */
		int cell(int... bytes) {
			cellOffsets.add(cells.size());
			for (int b : bytes) {
				cells.write(b);
			}
			return cellOffsets.size() - 1;
		}

		/** A text cell: width, height, text, variant, font. */
		int textCell(int id) {
			// The id is the text number, which the textPatches helpers overwrite at display time.
			return cell(7, 1, 120, fontHeight, id, 0, 0, 0, 0);
		}

		/**
		 * A text of one or more variants. "{n}" inserts workArr[n], "{t0}" and "{t1}" the stored
		 * team names (customTexts[0] variants 0 and 1).
		 */
		int text(String... variants) throws Exception {
			// Layout: variant count byte, then for each variant a 16-bit little-endian length and
			// its bytes. Characters are written as their low byte.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(variants.length);
			for (String v : variants) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int i = 0; i < v.length(); i++) {
					char c = v.charAt(i);
					if (c == '{') {
						// An unclosed '{' makes indexOf return -1, and substring then throws.
						int end = v.indexOf('}', i);
						String p = v.substring(i + 1, end);
						b.write('{');
						if (p.charAt(0) == 't') {
							// Both markers store index + 1: "{9}" becomes '{', 1, 10 and "{t0}"
							// becomes '{', 2, 1. n must stay below 255 for n + 1 to fit the byte.
							b.write(2);
							b.write(Integer.parseInt(p.substring(1)) + 1);
						} else {
							b.write(1);
							b.write(Integer.parseInt(p) + 1);
						}
						i = end;
					} else {
						b.write(c);
					}
				}
				out.write(b.size());
				out.write(b.size() >> 8);
				out.write(b.toByteArray());
			}
			texts.add(out.toByteArray());
			return texts.size() - 1;
		}

		/**
		 * A 0, then 1 or 0 for whether highlight patches follow, the patches, then the element.
		 * Every call in common passes none, so the flag is 0.
		 */
		int sub(byte[] element, int... highlightPatches) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0);
			out.write(highlightPatches.length == 0 ? 0 : 1);
			for (int b : highlightPatches) {
				out.write(b);
			}
			out.write(element, 0, element.length);
			subs.add(out.toByteArray());
			return subs.size() - 1;
		}

		byte[] bin() throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A leading 3, then nine zero-terminated paths; empty names become a single zero byte.
			byte[] frameSets = cat(bytes(3), str("bg.png"), str(""), str(""), str("font.png"), str(""), str("font.bin"),
					str("flag.png"), str("flagpal.bin"), str(""));
			// 20 is the header's size, so the frame sets follow it directly.
			int frameSetPos = 20;
			int spritePos = frameSetPos + frameSets.length;
			ByteArrayOutputStream sprite = new ByteArrayOutputStream();
			int tableSize = cellOffsets.size() * 2;
			for (int o : cellOffsets) {
				// Offsets count from the table's start, so the first cell sits just past the
				// table. mainMenus has 7 cells, so tableSize is 14 and cell 0 starts at 14.
				sprite.write(le(o + tableSize));
			}
			sprite.write(cells.toByteArray());
			int fontPos = spritePos + sprite.size();
			// Fonts 0 and 1 share the glyph sheet (frame set 1); 255 means frame 0 always.
			byte[] fonts = bytes(1, fontHeight, fontBaseline, 0, 1, 255, 1, fontHeight, fontBaseline, 0, 0, 255);
			int menuTablePos = fontPos + fonts.length;
			int count = 0;
			for (int id : menus.keySet()) {
				// The table spans ids 0 to the highest id, gaps included.
				count = Math.max(count, id + 1);
			}
			// One count byte plus a 16-bit entry per menu id.
			int subTablePos = menuTablePos + 1 + count * 2;
			int bodyPos = subTablePos + subs.size() * 2;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ByteArrayOutputStream menuTable = new ByteArrayOutputStream();
			menuTable.write(count);
			int[] menuPos = new int[count];
			for (Map.Entry<Integer, byte[]> e : menus.entrySet()) {
				// bodyPos already counts everything before the body, so these are absolute file
				// offsets.
				menuPos[e.getKey()] = bodyPos + body.size();
				body.write(e.getValue());
			}
			for (int i = 0; i < count; i++) {
				// Ids with no record point at the start menu. In mainMenus count is 21 and ids 4,
				// 5, 8, 14, 15 and 18 fall back to menu 0. startMenu must itself be a key, or its
				// menuPos stays 0.
				menuTable.write(le(menus.containsKey(i) ? menuPos[i] : menuPos[startMenu]));
			}
			ByteArrayOutputStream subTable = new ByteArrayOutputStream();
			for (byte[] s : subs) {
				// Sub-elements follow all menus in the body, so each offset is taken after the
				// menus are written.
				subTable.write(le(bodyPos + body.size()));
				body.write(s);
			}
			// Every offset is a 16-bit little-endian value, so the whole file must stay under
			// 65536 bytes; unset header bytes stay zero.
			byte[] header = new byte[20];
			put(header, 2, menuTablePos);
			put(header, 4, subTablePos);
			put(header, 6, spritePos);
			put(header, 8, fontPos);
			put(header, 12, frameSetPos);
			header[16] = (byte) startMenu;
			return cat(header, frameSets, sprite.toByteArray(), fonts, menuTable.toByteArray(), subTable.toByteArray(),
					body.toByteArray());
		}

		byte[] txb() throws Exception {
			// Offsets are absolute: the table starts at byte 8 and the first text follows its
			// 2-byte entries.
			int tablePos = 8;
			int pos = tablePos + texts.size() * 2;
			ByteArrayOutputStream table = new ByteArrayOutputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (byte[] t : texts) {
				table.write(le(pos + body.size()));
				body.write(t);
			}
			// Byte 2 holds tablePos - 2, which is 6.
			byte[] header = { 0, 0, (byte) (tablePos - 2), 0, 0, 0, 0, 2 };
			return cat(header, table.toByteArray(), body.toByteArray());
		}
	}

	/**
	 * 16-bit little-endian; higher bits are dropped.
	 */
	static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	static void put(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	static byte[] str(String s) throws Exception {
		// A path gets a leading '/' and a terminating zero byte; an empty name gives only the
		// terminator.
		return cat(s.isEmpty() ? new byte[0] : ("/" + s).getBytes("ISO-8859-1"), new byte[1]);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	static byte[] xywh(int x, int y, int w, int h) {
		return cat(le(x), le(y), le(w), le(h));
	}

	/** A leaf element drawing one sprite cell; align 0 left, 1 right, 2 centred. */
	static byte[] leaf(int x, int y, int w, int h, int sprite, int align) {
		return cat(bytes(2), xywh(x, y, w, h), bytes(sprite, align));
	}

	/** A container with an optional sprite and highlight sprite (-1 for none). */
	static byte[] box(int x, int y, int w, int h, int sprite, int alt, byte[]... children) {
		// Bit 0x80 marks a sprite byte and 0x40 a highlight byte; each is written only when
		// flagged, in that order, after the child count.
		int props = (sprite >= 0 ? 0x80 : 0) | (alt >= 0 ? 0x40 : 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(props);
		out.write(xywh(x, y, w, h), 0, 8);
		out.write(children.length);
		if (sprite >= 0) {
			out.write(sprite);
		}
		if (alt >= 0) {
			out.write(alt);
		}
		for (byte[] c : children) {
			out.write(c, 0, c.length);
		}
		return out.toByteArray();
	}

	/** A patch setting bytes of a cell: inline values, or (var >= 0) count bytes of workArr[var]. */
	static byte[] patch(int sprite, int offset, int var, int... inline) {
		if (var >= 0) {
			// Variable form: the high bit of the third byte marks it, and its low bits give the
			// count. patch(ITEM, 4, var, 1) gives ITEM, 4, 0x81, var.
			return bytes(sprite, offset, 0x80 | inline[0], var);
		}
		// Inline form: sprite, offset, value count, values; patch(ITEM, 3, -1, text) gives ITEM,
		// 3, 1, text.
		return cat(bytes(sprite, offset, inline.length), bytes(inline));
	}

	/** A reference to a shared sub-element, with its patches and, when selectable, its actions. */
	static byte[] ref(int x, int y, int sub, byte[][] patches, byte[] action) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x83 marks a reference that carries an action block, plain 3 one without; width and
		// height are written as 0.
		out.write(action != null ? 0x83 : 3);
		out.write(xywh(x, y, 0, 0), 0, 8);
		out.write(sub);
		out.write(patches.length);
		for (byte[] p : patches) {
			out.write(p, 0, p.length);
		}
		if (action != null) {
			out.write(action, 0, action.length);
		}
		return out.toByteArray();
	}

	static final int LEFT = 0, RIGHT = 1, FIRE = 6, BACK = 5;

	static int op(int action, int key) {
		// Low nibble the action, high nibble the key: op(1, FIRE) is 1 | 6 << 4 = 0x61.
		return action | key << 4;
	}

	/** An action block for item i of n (selection wraps), with an applyInput slot (255 none). */
	static byte[] action(int i, int n, int slot, int... ops) {
		// Steps are relative: the first line's up wraps forward by n - 1, the last line's down
		// wraps back by n - 1, and the others move by one. With n 1 both are 0.
		int up = i == 0 ? n - 1 : -1;
		int down = i == n - 1 ? -(n - 1) : 1;
		// Up fills bits 0-5 and down bits 6-11, so -1 is stored as 63; the slot fills bits 24-31.
		// Example i 0, n 4: up 3, down 1, so the low bits are 3 | 1 << 6 = 67.
		int props = (up & 63) | (down & 63) << 6 | slot << 24;
		// The count byte counts every value passed, operands included: action(0, 1, 255, op(7,
		// FIRE), 0, 0, op(6, FIRE), 0) writes 5.
		return cat(bytes(props, props >> 8, props >> 16, props >> 24, ops.length), bytes(ops));
	}

	/** A menu record: soft key texts, background sprite, mode (1 = selection) and variables. */
	static byte[] menu(int left, int right, int bar, int mode, int[][] vars, byte[] root) {
		ByteArrayOutputStream v = new ByteArrayOutputStream();
		for (int[] e : vars) {
			v.write(e[0]);
			v.write(e[1]);
			v.write(e[2]);
			v.write(e[2] >> 8);
			v.write(0);
			v.write(0);
		}
		// Each variable entry takes 6 bytes (two bytes, a 16-bit value, two zeros), so the size
		// byte is 6 times the number of entries. Four zero bytes follow before the root element.
		return cat(bytes(0, 0, left, right, bar, 0x22, mode, v.size()), v.toByteArray(), bytes(0, 0, 0, 0), root);
	}

	static void menus() throws Exception {
		// Must come first: font() sets fontHeight and fontBaseline, which every set's cells and
		// font records use.
		font();
		write("bg.png", png(new Pic(128, 160).fill(0, 0, 128, 160, 1).fill(0, 0, 128, 16, 2), new int[] { 0, 0x1E6E28, 0x0A3D14 }), false);
		int[][] flagPals = new int[33][];
		for (int t = 0; t < 11; t++) {
			for (int k = 0; k < 3; k++) {
				// Three shadings per team: k 0 keeps the first colour full, k 2 keeps the second
				// full, and the stripe indices 4 and 5 drop to 80 percent otherwise.
				flagPals[3 * t + k] = new int[] { 0, TEAM[t][0], TEAM[t][1], 0x604020,
						shade(TEAM[t][0], k == 0 ? 100 : 80), shade(TEAM[t][1], k == 2 ? 100 : 80) };
			}
		}
		// A brown pole (index 3), two coloured halves (1 and 2) and a stripe across rows 4-6 drawn
		// with indices 4 and 5.
		Pic flag = new Pic(24, 16).fill(0, 0, 2, 16, 3).fill(2, 0, 11, 11, 1).fill(13, 0, 11, 11, 2).fill(2, 4, 11, 3, 4)
				.fill(13, 4, 11, 3, 5);
		write("flag.png", png(flag, flagPals[0]), true);
		write("flagpal.bin", palettes(flagPals), true);
		for (int set = 1; set <= 3; set++) {
			// Each set is built and serialised before the next, because building the next one
			// overwrites the shared static indices through common().
			MenuSet m = set == 1 ? mainMenus() : set == 2 ? startMenus() : gameMenus();
			write("menu0" + set + ".bin", m.bin(), true);
			write("menu0" + set + ".txb", m.txb(), true);
		}
	}

	// Shared cells and sub-elements of every set, made in this order in each.
	static int ITEM, TITLE, HL, BAR, FLAG, PANEL, SCROLL, ITEM_SUB, TEXT_SUB, TITLE_SUB, FLAG_SUB, NAME_SUB, STAT_SUB,
			SCROLL_SUB, EMPTY, SELECT, BACK_TEXT;

	/**
	 * No set makes a cell or sub-element before this call, so ITEM through SCROLL are cells 0-6
	 * and ITEM_SUB through SCROLL_SUB sub-elements 0-6 in every set. The three texts are numbered
	 * 1-3 in sets 1 and 2, but 37-39 in set 3.
	 */
	static void common(MenuSet m) throws Exception {
		EMPTY = m.text("");
		SELECT = m.text("Select");
		BACK_TEXT = m.text("Back");
		ITEM = m.textCell(0);
		// A second copy of the text cell, so title() patches TITLE and leaves ITEM for the lines.
		TITLE = m.textCell(0);
		HL = m.cell(5, 1, 120, fontHeight + 1, 0xC0, 0x30, 0x30, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 255);
		BAR = m.cell(5, 1, 128, fontHeight + 2, 0x0A, 0x3D, 0x14, 0x0A, 0x3D, 0x14, 0, 0, 0, 0, 255);
		FLAG = m.cell(3, 1, 2, 0);
		PANEL = m.cell(5, 1, 0, 0, 0x20, 0x30, 0x60, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0x80, 255);
		// HL is the box's highlight sprite; the text leaf sits one row down inside the taller box.
		ITEM_SUB = m.sub(box(0, 0, 120, fontHeight + 1, -1, HL, leaf(0, 1, 120, fontHeight, ITEM, 2)));
		TEXT_SUB = m.sub(leaf(0, 0, 120, fontHeight, ITEM, 2));
		TITLE_SUB = m.sub(leaf(0, 0, 120, fontHeight, TITLE, 2));
		FLAG_SUB = m.sub(leaf(0, 0, 24, 16, FLAG, 0));
		NAME_SUB = m.sub(leaf(0, 0, 40, fontHeight, ITEM, 2));
		STAT_SUB = m.sub(leaf(0, 0, 70, fontHeight, ITEM, 1));
		SCROLL = m.cell(8, 1, 120, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// Tall enough for nine lines of one font height plus one pixel each.
		SCROLL_SUB = m.sub(leaf(0, 0, 120, 9 * (fontHeight + 1), SCROLL, 0));
	}

	/** Patches the shared text cell to show text, in variant workArr[var] when var >= 0. */
	static byte[][] textPatches(int text, int var) {
		// The text goes in at byte 3 of the cell. With a variable, one more byte at 4 is copied
		// from workArr[var].
		return var < 0 ? new byte[][] { patch(ITEM, 3, -1, text) }
				: new byte[][] { patch(ITEM, 3, -1, text), patch(ITEM, 4, var, 1) };
	}

	/** A selectable menu line showing text (variant from workArr[var] when var >= 0). */
	static byte[] item(int y, int text, int var, byte[] action) {
		return ref(4, y, ITEM_SUB, textPatches(text, var), action);
	}

	/** A plain line of text (variant from workArr[var] when var >= 0). */
	static byte[] line(int x, int y, int text, int var) {
		return ref(x, y, TEXT_SUB, textPatches(text, var), null);
	}

	static byte[] title(int text) {
		return ref(4, 3, TITLE_SUB, new byte[][] { patch(TITLE, 3, -1, text) }, null);
	}

	/** A short text in a 40 px box, or right-aligned in a 70 px box (stat true). */
	static byte[] word(int x, int y, int text, int var, boolean stat) {
		return ref(x, y, stat ? STAT_SUB : NAME_SUB, textPatches(text, var), null);
	}

	/** A wrapped text page; up and down page it, and the actions hold the menu's keys. */
	static byte[] page(int y, int text, byte[] action) {
		return ref(4, y, SCROLL_SUB, new byte[][] { patch(SCROLL, 3, -1, text) }, action);
	}

	/** A flag showing frame workArr[var]. */
	static byte[] flag(int x, int y, int var) {
		return ref(x, y, FLAG_SUB, new byte[][] { patch(FLAG, 2, var, 1) }, null);
	}

	static byte[] root(byte[]... children) {
		return box(0, 0, 128, 160, -1, -1, children);
	}

	/** Set 2: the start-up questions, sound (menu 1) and language (menu 0). */
	static MenuSet startMenus() throws Exception {
		MenuSet m = new MenuSet();
		// Created before common(), so it is text 0 of this set.
		m.text("Loading...");
		common(m);
		// The first cell after common's seven, so index 7.
		int bg = m.cell(3, 1, 0, 0);
		int sound = m.text("Enable sound?");
		int yes = m.text("Yes"), no = m.text("No");
		int language = m.text("Language");
		int english = m.text("English");
		// Menu 1, the sound question, is shown first, before language (menu 0).
		m.startMenu = 1;
		m.menus.put(0, menu(SELECT, EMPTY, BAR, 1, new int[0][], box(0, 0, 128, 160, bg, -1, title(language),
				item(40, english, -1, action(0, 1, 255, op(7, FIRE), 0, 0, op(6, FIRE), 0)))));
		// Yes and No differ only in the operand after op(9, FIRE): 1 for yes, 0 for no.
		m.menus.put(1, menu(SELECT, EMPTY, BAR, 1, new int[0][], box(0, 0, 128, 160, bg, -1, title(sound),
				item(40, yes, -1, action(0, 2, 255, op(9, FIRE), 1, 1, op(1, FIRE), 0)),
				item(56, no, -1, action(1, 2, 255, op(9, FIRE), 0, 1, op(1, FIRE), 0)))));
		return m;
	}

	/** Selection, back to a menu and fire to a menu: the usual keys of a menu line. */
	static byte[] go(int i, int n, int slot, int back, int... more) {
		int[] o = new int[2 + more.length];
		// The back key comes first, with its target menu, ahead of any extra operations.
		o[0] = op(1, BACK);
		o[1] = back;
		System.arraycopy(more, 0, o, 2, more.length);
		return action(i, n, slot, o);
	}

	/** Set 1: the main menus. */
	static MenuSet mainMenus() throws Exception {
		MenuSet m = new MenuSet();
		m.text("Loading...");
		common(m);
		// The name and short texts have one variant per team, so a line can show any team by
		// choosing the variant.
		int teams = m.text(NAMES), shorts = m.text(SHORT);
		String[] entries = { "Tournament", "Friendly", "Training", "Free practice", "Options", "Help", "About",
				"More games", "Exit" };
		// 255 marks entries with no applyInput slot.
		int[] slots = { 10, 11, 12, 14, 255, 255, 255, 255, 255 };
		int[][] fire = { {}, { op(1, FIRE), 6 }, { op(1, FIRE), 20 }, { op(6, FIRE), 0 }, { op(1, FIRE), 1 },
				{ op(1, FIRE), 2 }, { op(1, FIRE), 3 }, { op(6, FIRE), 3 }, { op(6, FIRE), 1 } };
		byte[][] main = new byte[10][];
		main[0] = title(m.text("Rugby"));
		for (int i = 0; i < 9; i++) {
			// Lines are 13 pixels apart, from y 19 to 123. The Training entry (index 2) leads to
			// menu 20, where TrainingTest waits after opening entry 2.
			main[i + 1] = item(19 + 13 * i, m.text(entries[i]), -1, action(i, 9, slots[i], fire[i]));
		}
		m.startMenu = 0;
		m.menus.put(0, menu(SELECT, EMPTY, BAR, 1, new int[0][], root(main)));

		int[][] dec = new int[4][];
		for (int v = 0; v < 4; v++) {
			dec[v] = new int[] { op(5, LEFT), v, op(4, RIGHT), v, op(0, BACK), 0 };
		}
		// Each line's variant comes from workArr 0-3, the same numbers as the first byte of the
		// four variable entries. Left and right carry that number as their operand.
		m.menus.put(1, menu(EMPTY, BACK_TEXT, BAR, 1, new int[][] { { 0, 0xC2, 1 }, { 1, 0xC2, 2 }, { 2, 0xC1, 0 }, { 3, 0xC3, 16 } },
				root(title(m.text("Options")),
						item(24, m.text("Sound: Off", "Sound: On"), 0, action(0, 4, 15, dec[0])),
						item(40, m.text("Vibration: Off", "Vibration: On"), 1, action(1, 4, 17, dec[1])),
						item(56, m.text("Language: English"), 2, action(2, 4, 18, dec[2])),
						item(72, m.text("Half: 1 min", "Half: 2.5 min", "Half: 5 min"), 3, action(3, 4, 255, dec[3])))));

		int help = m.text("Move the selection with up and down, change a value with left and right, select with fire "
				+ "or the left soft key.\\In play your side runs at the posts. Left and right pass, up kicks long, "
				+ "down kicks high, fire kicks at goal or, in defence, tackles. Tap fire to win a scrum. "
				+ "A try scores 5, a conversion 2, a drop goal 3.\\The right soft key pauses the game.");
		// Mode 0: a text page, not a selection list.
		m.menus.put(2, menu(EMPTY, BACK_TEXT, BAR, 0, new int[0][], root(title(m.text("Help")), page(20, help, go(0, 1, 255, 0)))));

		// The placeholders are encoded as 201, 202 and 203 because text() adds one to each index.
		m.menus.put(3, menu(EMPTY, BACK_TEXT, BAR, 0, new int[][] { { 200, 0x40, 200 }, { 201, 0x40, 201 }, { 202, 0x40, 202 } },
				root(title(m.text("About")), line(4, 50, m.text("Rugby"), -1),
						ref(4, 70, TEXT_SUB, new byte[][] { patch(ITEM, 3, -1, m.text("Version {200}.{201}.{202}")) },
								go(0, 1, 255, 0)))));

		int pitch = m.text("Pitch: Green", "Pitch: Olive", "Pitch: Dark", "Pitch: Pale");
		int start = m.text("Start");
		// Five flags above and five below the two team lines show frames workArr[70]-[79]; team
		// variants come from workArr[0] and [1], the pitch from [2].
		m.menus.put(6, menu(SELECT, BACK_TEXT, BAR, 1, new int[][] { { 0, 0xCB, 4 }, { 1, 0xCB, 5 }, { 2, 0xC4, 19 } },
				root(title(m.text("Friendly")), flag(4, 18, 72), flag(28, 18, 73), flag(52, 18, 70), flag(76, 18, 74),
						flag(100, 18, 75),
						item(36, teams, 0, go(0, 4, 4, 0, op(5, LEFT), 0, op(4, RIGHT), 0)),
						flag(4, 52, 76), flag(28, 52, 77), flag(52, 52, 71), flag(76, 52, 78), flag(100, 52, 79),
						item(70, teams, 1, go(1, 4, 5, 0, op(5, LEFT), 1, op(4, RIGHT), 1)),
						item(90, pitch, 2, go(2, 4, 255, 0, op(5, LEFT), 2, op(4, RIGHT), 2)),
						item(110, start, -1, go(3, 4, 255, 0, op(0, FIRE), 11)))));

		int versus = m.text("v");
		m.menus.put(11, menu(SELECT, BACK_TEXT, BAR, 1, new int[][] { { 0, 0x40, 4 }, { 1, 0x40, 5 } },
				root(title(m.text("Match")), flag(22, 30, 70), flag(82, 30, 71), line(4, 50, versus, -1),
						word(4, 50, shorts, 0, false), word(84, 50, shorts, 1, false), line(4, 70, teams, 0),
						line(4, 84, teams, 1), item(110, start, -1, go(0, 1, 255, 6, op(6, FIRE), 0)))));

		m.menus.put(7, menu(SELECT, BACK_TEXT, BAR, 1, new int[][] { { 0, 0xC6, 4 } },
				root(title(m.text("Choose your team")), flag(4, 24, 72), flag(28, 24, 73), flag(52, 24, 70),
						flag(76, 24, 74), flag(100, 24, 75),
						item(50, teams, 0, go(0, 1, 4, 0, op(5, LEFT), 0, op(4, RIGHT), 0, op(0, FIRE), 12)))));

		// Title, five elements per row for three rows, then the Play line: 17 in all.
		byte[][] fixtures = new byte[3 * 5 + 2][];
		fixtures[0] = title(m.text("Fixtures"));
		for (int r = 0; r < 3; r++) {
			// Rows at y 22, 48 and 74. Row r pairs shorts 2r and 2r+1 with flags 70+2r and 71+2r.
			int y = 22 + 26 * r;
			fixtures[1 + 5 * r] = flag(4, y, 70 + 2 * r);
			fixtures[2 + 5 * r] = word(26, y + 2, shorts, 2 * r, false);
			fixtures[3 + 5 * r] = line(4, y + 2, versus, -1);
			fixtures[4 + 5 * r] = word(62, y + 2, shorts, 2 * r + 1, false);
			fixtures[5 + 5 * r] = flag(100, y, 71 + 2 * r);
		}
		fixtures[16] = item(110, m.text("Play"), -1, go(0, 1, 255, 0, op(6, FIRE), 0));
		m.menus.put(12, menu(SELECT, BACK_TEXT, BAR, 1, new int[0][], root(fixtures)));

		int next = m.text("Continue");
		m.menus.put(13, menu(SELECT, BACK_TEXT, BAR, 1, new int[0][],
				root(title(m.text("Tournament")), line(4, 30, m.text("A tournament is under way."), -1),
						item(60, next, -1, go(0, 2, 255, 0, op(1, FIRE), 12)),
						item(76, m.text("New tournament"), -1, go(1, 2, 9, 0, op(1, FIRE), 7)))));

		m.menus.put(9, menu(SELECT, EMPTY, BAR, 1, new int[][] { { 0, 0x40, 4 }, { 1, 0x40, 15 } },
				root(title(m.text("Round complete")), flag(52, 30, 70), line(4, 50, teams, 0),
						line(4, 70, m.text("Round {1} of 5 played"), -1),
						item(110, next, -1, action(0, 1, 255, op(1, FIRE), 10)))));

		for (int table = 0; table < 2; table++) {
			// Title, header, a name and a stats line for each of six teams, then Continue: 15
			// elements.
			byte[][] rows = new byte[2 + 2 * 6 + 1][];
			rows[0] = title(m.text(table == 0 ? "Standings" : "Final table"));
			rows[1] = word(54, 18, m.text("W  D  L  Pts"), -1, true);
			for (int l = 0; l < 6; l++) {
				int c = (l + 1) * 10;
				rows[2 + 2 * l] = word(4, 32 + 13 * l, shorts, l, false);
				rows[3 + 2 * l] = word(54, 32 + 13 * l, m.text("{" + (c + 1) + "}  {" + (c + 2) + "}  {" + (c + 3) + "}  {" + (c + 4) + "}"), -1, true);
			}
			// From the standings Continue goes to menu 12, the fixtures; from the final table it
			// goes to menu 0.
			rows[14] = item(116, next, -1, action(0, 1, 255, op(1, FIRE), table == 0 ? 12 : 0));
			m.menus.put(table == 0 ? 10 : 17, menu(SELECT, EMPTY, BAR, 1, new int[0][], root(rows)));
		}

		m.menus.put(16, menu(SELECT, EMPTY, BAR, 1, new int[0][],
				root(title(m.text("Tournament over")),
						line(4, 50, m.text("You are the champions!", "You finished second.", "You finished third.",
								"You finished fourth.", "You finished fifth.", "You finished sixth."), 0),
						item(110, next, -1, action(0, 1, 255, op(1, FIRE), 17)))));

		int rules = m.text("Six teams play five rounds. A win earns 2 points and a draw 1. "
				+ "After each round the standings are shown; the team with the most points after five rounds "
				+ "wins the tournament. Your progress is saved after every match.");
		m.menus.put(19, menu(SELECT, BACK_TEXT, BAR, 0, new int[0][],
				root(title(m.text("Tournament")), page(20, rules, go(0, 1, 255, 0, op(7, FIRE), 0, 17, op(1, FIRE), 7)))));

		String[] drills = { "Attack", "Defence", "Set pieces", "Moves" };
		byte[][] drill = new byte[5][];
		drill[0] = title(m.text("Training"));
		for (int d = 0; d < 4; d++) {
			// The operands d and 18 follow op(9, FIRE); TrainingTest expects UiHelper.workVars[18]
			// to equal the chosen drill once this fires.
			drill[d + 1] = item(30 + 16 * d, m.text(drills[d]), -1, go(d, 4, 255, 0, op(9, FIRE), d, 18, op(6, FIRE), 0));
		}
		m.menus.put(20, menu(SELECT, BACK_TEXT, BAR, 1, new int[0][], root(drill)));
		return m;
	}

	/** Set 3: the texts the match draws, the pause menu and the result screens. */
	static MenuSet gameMenus() throws Exception {
		MenuSet m = new MenuSet();
		// The match refers to texts by number, so each index from 0 to 36 gets exactly one text;
		// unset entries become empty texts.
		String[] t = new String[37];
		t[0] = "Loading...";
		t[1] = "Pause";
		t[2] = "0";
		t[6] = "OK";
		t[8] = "{9}:{8}{7}";
		t[9] = "{9}";
		t[10] = "Conversion good!";
		t[11] = "Conversion missed";
		t[34] = "Half time. The teams change ends.";
		t[35] = "Full time!";
		t[36] = "Conversion: fire stops the aim, then fire again to set the power.";
		// Each branch adds one text to an empty set, so text i is created with index i.
		for (int i = 0; i < 37; i++) {
			if (i == 15) {
				m.text("Kick to touch by {t0}.", "Lineout to {t0}.", "Try for {t0}!", "Drop goal by {t0}!",
						"Penalty to {t0}.", "{t0} restart play.", "22 dropout by {t0}.");
			} else if (i == 17) {
				m.text(NAMES);
			} else if (i == 18) {
				m.text(SHORT);
			} else if (i >= 19 && i <= 22) {
				m.text(drill(i - 19));
			} else if (i == 24) {
				m.text("{t0} kick off against {t1}.", "{t0} and {t1} are ready. {t0} kick off.",
						"Kick off! {t0} take on {t1}.");
			} else if (i >= 25 && i <= 30) {
				String round = i == 25 ? "First round" : i == 26 ? "Second round" : i == 27 ? "Third round"
						: i <= 29 ? "Fourth round" : "Final round";
				m.text(round + ": a fresh start.", round + ": play it wide.", round + ": keep the ball.");
			} else if (i >= 31 && i <= 33) {
				String r = i == 31 ? "You won" : i == 32 ? "You lost" : "A draw";
				m.text(r + "!", r + ". Well played.", r + " at the final whistle.", r + ". What a match.",
						r + ". The crowd goes home.");
			} else {
				m.text(t[i] == null ? "" : t[i]);
			}
		}
		// Called after the fixed texts so that they keep their indices; EMPTY, SELECT and
		// BACK_TEXT become 37, 38 and 39.
		common(m);
		m.startMenu = 0;
		m.menus.put(0, menu(SELECT, m.text("Resume"), BAR, 1, new int[0][],
				box(0, 40, 128, 64, PANEL, -1, title(m.text("Paused")),
						item(24, m.text("Resume"), -1, action(0, 2, 1, op(6, BACK), 0)),
						item(40, m.text("Quit match"), -1, action(1, 2, 255, op(6, FIRE), 1, op(6, BACK), 0)))));
		// Variants 0-2; the result screens pick them with workArr[4] and [5].
		int mark = m.text("L", "D", "W");
		String[] heads = { "Victory!", "Defeat", "Draw", "Friendly won!", "Friendly lost", "Friendly drawn" };
		for (int r = 0; r < 6; r++) {
			// Menus 1-6, one per heading. The short names come straight from text 18, with
			// variants from workArr[0] and [1].
			m.menus.put(r + 1, menu(SELECT, EMPTY, BAR, 1, new int[0][],
					box(0, 36, 128, 90, PANEL, -1, title(m.text(heads[r])), flag(10, 20, 70), flag(94, 20, 71),
							word(4, 40, 18, 0, false), word(84, 40, 18, 1, false),
							line(4, 40, m.text("{2} - {3}"), -1), word(4, 54, mark, 4, false), word(84, 54, mark, 5, false),
							item(72, m.text("Continue"), -1, action(0, 1, 255, op(6, FIRE), 2)))));
		}
		return m;
	}

	/** A drill's texts: 0 the intro, then for stage k 3k+1 the task, 3k+2 done, 3k+3 failed. */
	static String[] drill(int d) {
		String[][] tasks = {
				{ "Run with the ball and score a try.", "Pass left or right to a team-mate, then score.",
						"Beat the defence: pass twice and score.", "Kick long with up, chase and score.",
						"Kick high with down, catch and score." },
				{ "Tackle the runner: pick a defender and press fire.", "Stop the attack before the line.",
						"Tackle the runner near the posts.", "Hold the line against the whole team." },
				{ "Win the lineout: throw in with fire.", "Win the scrum: tap fire fast.", "Kick for the posts." },
				{ "Move 1: pass on the call.", "Move 2: pass twice on the calls.", "Move 3: switch play.",
						"Move 4: loop round.", "Move 5: miss pass.", "Move 6: the long move.", "Move 7: the final move." } };
		String[] names = { "Attack", "Defence", "Set pieces", "Moves" };
		// Drill 0's five stages give 16 texts, drill 1 gives 13, drill 2 gives 10 and drill 3
		// gives 22.
		String[] out = new String[1 + 3 * tasks[d].length];
		out[0] = names[d] + " drill. Press fire to begin.";
		for (int k = 0; k < tasks[d].length; k++) {
			// Stage k 2 uses 7 for its task, 8 for done and 9 for failed.
			out[3 * k + 1] = "Stage " + (k + 1) + ": " + tasks[d][k];
			out[3 * k + 2] = "Well done! Stage " + (k + 1) + " complete.";
			out[3 * k + 3] = "Not this time. Try stage " + (k + 1) + " again.";
		}
		return out;
	}
}
