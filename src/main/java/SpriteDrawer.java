/*
 * Draws one animation frame from a packed sprite record. Frame offsets are 16-bit little-endian
 * values starting at byte 4. Each frame is a two-byte header followed by 6-byte pieces, drawn with
 * the clip reset to the full 128x160 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {

	// draw an animation frame from a sprite.
	public static void drawFrame(Graphics g, Image[] images, byte recordData[],
			int frameIndex, int x, int y) {
		int dp = 4 + frameIndex * 2;
		int frameOffset = (recordData[dp + 1] & 0xff) << 8
				| (recordData[dp + 0] & 0xff) << 0;
		int frameDataOffs = frameOffset;
		int frameCount = recordData[frameDataOffs + 0];
		int originX = recordData[frameDataOffs + 1];
		int mirrored = 0;
		// Header bit 7 makes the frame point to another frame's pieces at the offset in bytes 2
		// and 3, and bit 6 mirrors them. originX still comes from the pointing frame.
		if ((frameCount & 0x80) != 0) {
			if ((frameCount & 0x40) != 0) {
				mirrored = 1;
			}
			frameDataOffs = (recordData[frameDataOffs + 3] & 0xff) << 8
					| recordData[frameDataOffs + 2] & 0xff;
			frameCount = recordData[frameDataOffs + 0];
		}
		frameDataOffs += 2;
		// The low 6 bits count the pieces, so a frame has at most 63.
		for (int i = 0; i < (frameCount & 0x3f); i++) {
			int srcX, srcY, width, height, offsetX, offsetY, imageIndex;
			srcX = recordData[frameDataOffs + 0] & 0xff;
			srcY = recordData[frameDataOffs + 1] & 0xff;
			width = recordData[frameDataOffs + 2] & 0x7f;
			height = recordData[frameDataOffs + 3] & 0x7f;
			offsetX = recordData[frameDataOffs + 4];
			offsetY = recordData[frameDataOffs + 5];
			// The top bits of the width and height bytes form an image index from 0 to 3. For
			// example, a width byte of 0x85 and a height byte of 0x10 give image 2 and width 5.
			imageIndex = ((recordData[frameDataOffs + 2] & 0x80) >> 6)
					| ((recordData[frameDataOffs + 3] & 0x80) >> 7);
			if (mirrored != 0) {
				g.setClip(0, 0, 128, 160);
				g.drawRegion(images[imageIndex], srcX, srcY, width, height,
						javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x
								- width - offsetX + originX, y + offsetY,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.setClip(0, 0, 128, 160);
				g.drawRegion(images[imageIndex], srcX, srcY, width, height,
						javax.microedition.lcdui.game.Sprite.TRANS_NONE, x
								+ offsetX - originX, y + offsetY,
						Graphics.LEFT | Graphics.TOP);

			}
			frameDataOffs += 6;
		}
	}
}
