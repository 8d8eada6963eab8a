/*
 * Plays animations stored in one packed byte array. selectAnimation picks an animation record,
 * setSequence finds one frame's tables of image entries, box entries and point entries, and tick
 * advances frames by duration and applies per-tick motion. buildPose fills pose with the link
 * boxes, the first box and the first point in 8.8 fixed point, and drawFrame draws the image
 * entries and records their screen bounds. setSequence and tick cache offsets into data in fields,
 * so data and frameOffset must be set before the other calls run. Bit 2 of mirror flips
 * horizontally and bit 1 vertically, for both drawing and boxes.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

	protected static final byte VISIBLE = 1;
	protected static final byte UPDATE = 2;
	protected static final byte FINISH = 4;

	/**
	 * Packed animation data; every offset field below is an index into it.
	 */
	public byte[] data;

	/**
	 * Bit 0x01 marks that a non-looping animation has ended; 0x02 and 0x04 mark that the first and
	 * second link boxes exist; 0x08 and 0x10 mark that each of those boxes follows motion.
	 */
	public int flags;

	/**
	 * XORed into the drawRegion transform and used to negate and swap box edges.
	 */
	public int mirror;

	/**
	 * Start of the current animation record; -1 means none, and buildPose then returns early.
	 */
	public int frameOffset;

	private int sequenceOffset;

	/**
	 * Bit 0x02 means the frame has a 4-byte duration word, 0x04 enables box entries and 0x08
	 * enables point entries.
	 */
	public int sequenceType;

	public int sequenceIndex;

	/**
	 * Ticks spent in the current frame, counted from 1.
	 */
	public int frameTick;

	/**
	 * Packed word: the top byte is ticks per frame, the next byte is compared by selectAnimation,
	 * and the low two bytes are signed dx and dy per tick. The default 0x1000000 means one tick
	 * and no motion.
	 */
	public int frameDuration;

	/**
	 * Motion accumulated within the current frame; it is added to entries flagged 0x04 or 0x08.
	 */
	private int offsetX;

	private int offsetY;

	public int positionX;

	public int positionY;

	private int boxOffset;

	private int pointOffset;

	private int slotOffset;

	private int firstLinkOffset;

	private int secondLinkOffset;

	/**
	 * Fourteen ints: 0-3 first link box, 4-7 second link box, 8-11 first box entry, 12-13 first
	 * point, all shifted left by 8.
	 */
	public int[] pose;

	/**
	 * Screen rectangle of the last drawFrame, as left, top, width and height.
	 */
	public int minX;
	public int minY;
	public int boundsWidth;
	public int boundsHeight;

	/**
	 * One bit per slot id; an image entry is drawn only when its slot bit is set, so -1 draws all
	 * of them.
	 */
	public int activeMask;

	public int worldX;
	public int worldY;
	public int liftX;
	public int liftY;
	public int lockX;
	public int actorIndex;
	public int screenX;
	public int screenY;
	public int speed;
	public byte mode;
	public int state;
	public int lastUpdate;
	public int delay;
	public int loopCount;
	public int loopIndex;
	public int counter;
	public int hold;
	public int maxLevel;

	public Sprite() {
		clear();
		pose = new int[14];
		mode = 4;
		init();
	}

	public int getState() {
		return 0;
	}

	public void create(int[] args) {
	}

	public void onStop() {
	}

	/**
	 * Keeps only the flag bits in x: clear passes 0 and init keeps the upper 16 bits.
	 */
	public void resetState(int x) {
		flags &= x;
		mirror = 0;
		frameOffset = -1;
		sequenceOffset = 0;
		sequenceType = 0;
		sequenceIndex = 0x0;
		frameTick = 1;
		activeMask = -1;
		frameDuration = 0x1000000;
		offsetY = 0;
		offsetX = 0;
		positionY = 0;
		positionX = 0;
		pointOffset = 0x0;
		slotOffset = 0;
		boxOffset = 0;
	}

	public void release() {
		clear();
		pose = null;
	}

	public void clear() {
		data = null;
		resetState(0);
	}

	public static int getSequenceCount(Sprite sprite) {
		// Number of frames in the current animation.
		return sprite.data[sprite.frameOffset + 1] & 255;
	}

	public static int getFrameCount(Sprite sprite) {
		// Number of 5-byte box entries in the current frame.
		return sprite.data[sprite.sequenceOffset + 2] & 255;
	}

	public void setSequence(int sequence) {
		int frameCount = data[frameOffset + 1] & 255;
		// Frame offsets are 2-byte little-endian values relative to frameOffset; for sequence 3
		// with bytes 0x10,0x01 the frame starts at frameOffset + 272.
		int index = frameOffset + 2 + (sequence << 1);
		int nextOffset = frameOffset + ((data[index + 1] & 255) << 8)
				+ (data[index] & 255);

		sequenceOffset = nextOffset;
		sequenceType = data[sequenceOffset + 0];

		// The frame header is the type byte, then counts of 7-byte image entries, 5-byte box
		// entries and 3-byte point entries, then the entries, then an optional big-endian
		// duration.
		int boxCount = data[sequenceOffset + 1] & 255;
		int pointCount = data[sequenceOffset + 2] & 255;
		int slotCount = data[sequenceOffset + 3] & 255;

		int cursor = sequenceOffset + 4;

		boxOffset = cursor;
		cursor += boxCount * 7;

		pointOffset = cursor;
		cursor += pointCount * 5;

		slotOffset = cursor;
		cursor += slotCount * 3;

		if ((sequenceType & 0x02) != 0) {
			frameDuration = (data[cursor] << 24) + ((data[cursor + 1] & 255) << 16)
					+ ((data[cursor + 2] & 255) << 8)
					+ (data[cursor + 3] & 255);
			cursor += 4;
		} else {
			frameDuration = (0x01 << 24);
		}

		sequenceIndex = sequence;
		frameTick = 1;
		offsetY = 0;
		offsetX = 0;
		positionY = 0;
		positionX = 0;

		// A new frame clears the ended bit.
		flags &= ~0x01;

		// After the frame table comes a self-relative offset to the link box data, which holds
		// 5-byte records of flags, |x|, |y|, half width and half height.
		int imageIndex = frameOffset + 2 + (frameCount << 1);
		int imageDataOffset = imageIndex
				+ (((data[imageIndex + 1] & 255) << 8) + (data[imageIndex] & 255));

		cursor = imageDataOffset + 2;

		if ((data[frameOffset + 0] & 0x02) != 0) {
			firstLinkOffset = cursor;
			flags |= 0x02;

			// Link flag bits 4 and 8 make the box follow motion, so tick rebuilds pose on every
			// tick.
			if (((data[cursor + 0] & 0x04) != 0)
					|| ((data[cursor + 0] & 0x08) != 0)) {
				flags |= 0x08;
			}

			cursor += 5;
		} else {
			flags &= ~0xA;
		}

		if ((data[frameOffset + 0] & 0x04) != 0) {
			secondLinkOffset = cursor;
			flags |= 0x04;

			if (((data[cursor + 0] & 0x04) != 0)
					|| ((data[cursor + 0] & 0x08) != 0)) {
				flags |= 0x10;
			}
			cursor += 5;
		} else {
			flags &= ~0x14;
		}
	}

	public boolean selectAnimation(int x) {
		// The animation table starts after 1 + data[0]*2 bytes, with 4 bytes per animation: with
		// data[0]=3 and x=2 the record is at 15.
		int baseOffset = 1 + (data[0] << 1);
		int currentRef = baseOffset + (x << 2);

		// Reselecting the current animation restarts it only when its header lacks the loop bit 1.
		if (frameOffset == currentRef) {
			if ((data[frameOffset + 0] & 1) == 0) {
				setSequence(0);
			}
		} else {
			frameOffset = baseOffset + (x << 2);
			setSequence(0);
		}
		buildPose(true);
		// True when the second byte of frameDuration equals the current tick.
		return ((frameDuration >> 16) & 255) == frameTick;
	}

	public void drawFrame(Graphics g, int x, int y) {
		int boxCount = data[sequenceOffset + 1] & 0xff;

		if (boxCount == 0) {
			return;
		}
		// boundsWidth/boundsHeight hold the right/bottom edges until the end
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		boundsWidth = -1;
		boundsHeight = -1;

		x += Engine.offsetX;
		y += Engine.offsetY;

		int cursor = boxOffset;

		for (int idx = 0; idx < boxCount; idx++) {
			// Image entry: image id, module slot, flags, |dx|, |dy|, module index, slot id.
			int slotId = data[cursor + 6] & 0xff;

			if ((activeMask & (0x01 << slotId)) != 0) {
				int imageId = data[cursor + 0] & 0xff;
				int moduleSlot = data[cursor + 1] & 0xff;
				ImageSet imageSet = (ImageSet) Engine.resourceObjects[data[1 + imageId]];
				byte[] moduleData = (byte[]) Engine.resourceObjects[data[1 + moduleSlot]];

				// Each module has 4 bytes, all doubled: bytes 5,0,8,12 give source (10,0) and size
				// 16x24.
				int dataOffset = (data[cursor + 5] & 0xff) << 2;
				int srcX = (moduleData[dataOffset] & 0xff) << 1;
				int srcY = (moduleData[dataOffset + 1] & 0xff) << 1;
				int width = (moduleData[dataOffset + 2] & 0xff) << 1;
				int height = (moduleData[dataOffset + 3] & 0xff) << 1;

				int flipMode = 0;

				flipMode = getFlipMode(cursor, flipMode);
				flipMode = flipMode ^ mirror;

				// Flags 1 and 2 negate the offsets; flags 4 and 8 add the frame's motion.
				int offsetX = (data[cursor + 2] & 0x01) != 0 ? -(data[cursor + 3] & 0xff)
						: data[cursor + 3] & 0xff;
				int offsetY = (data[cursor + 2] & 0x02) != 0 ? -(data[cursor + 4] & 0xff)
						: data[cursor + 4] & 0xff;

				if ((data[cursor + 2] & 0x04) != 0) {
					offsetX += this.offsetX;
				}

				if ((data[cursor + 2] & 0x08) != 0) {
					offsetY += this.offsetY;
				}

				int baseX = x;
				int baseY = y;

				// A mirrored box lies on the other side of the anchor: with x=100, offsetX=10 and
				// width 16, baseX is 74 instead of 110.
				if ((mirror & 0x02) != 0) {
					baseX = baseX - (offsetX + width);
				} else {
					baseX += offsetX;
				}

				if ((mirror & 0x01) != 0) {
					baseY = baseY - (offsetY + height);
				} else {
					baseY = baseY + offsetY;
				}

				g.drawRegion(imageSet.images[0], srcX, srcY, width, height,
						flipMode, baseX, baseY, Graphics.TOP | Graphics.LEFT);

				int spreadX = 0;
				int spreadY = 0;

				int totalWidth = width;
				int totalHeight = height;

				// Flag 0x40 draws a horizontally flipped copy beside the box and doubles its
				// width, 0x80 does the same vertically, and both together add a diagonal copy.
				if ((data[cursor + 2] & 0x40) != 0) {
					if ((mirror & 0x02) != 0) {
						spreadX = ((data[cursor + 2] & 0x10) != 0) ? width
								: -width;
					} else {
						spreadX = ((data[cursor + 2] & 0x10) != 0) ? -width
								: width;
					}

					totalWidth = totalWidth << 1;

					g.drawRegion(imageSet.images[0], srcX, srcY, width, height,
							flipMode ^ 2, baseX + spreadX, baseY,
							Graphics.TOP | Graphics.LEFT);
				}

				if ((data[cursor + 2] & 0x80) != 0) {
					if ((mirror & 0x01) != 0) {
						spreadY = ((data[cursor + 2] & 0x20) != 0) ? height
								: -height;
					} else {
						spreadY = ((data[cursor + 2] & 0x20) != 0) ? -height
								: height;
					}

					totalHeight = totalHeight << 1;

					g.drawRegion(imageSet.images[0], srcX, srcY, width, height,
							flipMode ^ 1, baseX, baseY + spreadY,
							Graphics.TOP | Graphics.LEFT);
				}

				if ((data[cursor + 2] & 0xc0) == 0xc0) {
					g.drawRegion(imageSet.images[0], srcX, srcY, width, height,
							flipMode ^ 3, baseX + spreadX, baseY + spreadY,
							Graphics.TOP | Graphics.LEFT);
				}

				// Moves the base to the top-left copy so that the bounds cover every copy.
				if (spreadX < 0) {
					baseX += spreadX;
				}

				if (spreadY < 0) {
					baseY += spreadY;
				}

				if (baseX < minX) {
					minX = baseX;
				}

				if (baseY < minY) {
					minY = baseY;
				}

				if (baseX + totalWidth > boundsWidth) {
					boundsWidth = baseX + totalWidth;
				}

				if (baseY + totalHeight > boundsHeight) {
					boundsHeight = baseY + totalHeight;
				}
			}
			cursor += 7;
		}
		boundsWidth -= minX;
		boundsHeight -= minY;
	}

	/**
	 * Flag 0x10 maps to drawRegion's TRANS_MIRROR (2) and 0x20 to TRANS_MIRROR_ROT180 (1); both
	 * together give TRANS_ROT180 (3).
	 */
	private int getFlipMode(int cursor, int flipMode) {
		if ((data[cursor + 2] & 0x10) != 0) {
			flipMode |= 0x02;
		}

		if ((data[cursor + 2] & 0x20) != 0) {
			flipMode |= 0x01;
		}
		return flipMode;
	}

	public void tick() {
		int totalFrames = data[frameOffset + 1] & 255;
		int maxTick = (frameDuration >> 24) & 255;

		frameTick++;

		// With a top byte of 3, ticks 1 to 3 stay on the frame and the fourth moves on.
		if (frameTick > maxTick) {
			if (sequenceIndex == totalFrames - 1) {
				positionX = 0;
				positionY = 0;

				// A looping animation restarts at frame 0; otherwise the ended bit is set and
				// frameTick is held at the maximum without rebuilding pose.
				if ((data[frameOffset + 0] & 1) != 0) {
					sequenceIndex = 0;

					int nextIndex = frameOffset + 2;
					sequenceOffset = frameOffset
							+ ((data[nextIndex + 1] & 255) << 8)
							+ (data[nextIndex] & 255);

					sequenceType = data[sequenceOffset + 0];

					boxOffset = sequenceOffset + 4;

					pointOffset = boxOffset
							+ (data[sequenceOffset + 1] & 255) * 7;

					slotOffset = pointOffset
							+ (data[sequenceOffset + 2] & 255) * 5;

					// frameDuration briefly holds the address of the duration word before that
					// word is read.
					frameDuration = slotOffset
							+ (data[sequenceOffset + 3] & 255) * 3;

					if ((sequenceType & 0x02) != 0) {
						frameDuration = (data[frameDuration] << 24)
								+ ((data[frameDuration + 1] & 255) << 16)
								+ ((data[frameDuration + 2] & 255) << 8)
								+ (data[frameDuration + 3] & 255);
					} else {
						frameDuration = (1 << 24);
					}
				} else {
					flags |= 0x01;
					frameTick = maxTick;
					return;
				}
			} else {
				sequenceIndex++;

				int nextIndex = frameOffset + 2 + (sequenceIndex << 1);
				sequenceOffset = frameOffset
						+ ((data[nextIndex + 1] & 255) << 8)
						+ (data[nextIndex] & 255);

				sequenceType = data[sequenceOffset + 0];

				boxOffset = sequenceOffset + 4;

				pointOffset = boxOffset + (data[sequenceOffset + 1] & 255) * 7;

				slotOffset = pointOffset + (data[sequenceOffset + 2] & 255) * 5;

				frameDuration = slotOffset + (data[sequenceOffset + 3] & 255)
						* 3;

				if ((sequenceType & 0x02) != 0) {
					frameDuration = (data[frameDuration] << 24)
							+ ((data[frameDuration + 1] & 255) << 16)
							+ ((data[frameDuration + 2] & 255) << 8)
							+ (data[frameDuration + 3] & 255);
				} else {
					frameDuration = (1 << 24);
				}
			}

			frameTick = 1;
			offsetY = 0;
			offsetX = 0;

			buildPose(true);
		} else {
			// Motion bytes are signed: dx comes from bits 8-15 and dy from bits 0-7. positionX and
			// positionY let link boxes track them; buildPose mirrors them with the box.
			if ((sequenceType & 0x02) != 0) {
				byte dx = (byte) (frameDuration >> 8);
				byte dy = (byte) frameDuration;

				offsetX += dx;
				offsetY += dy;

				positionX += dx;
				positionY += dy;
			}

			// Link boxes are recomputed only when one of them follows motion.
			buildPose((flags & 0x18) != 0);
		}
	}

	public void buildPose(boolean rebuild) {
		if (frameOffset == -1) {
			return;
		}
		int offset = 0;
		if (rebuild) {
			for (int side = 0; side < 2; side++) {
				int shiftX = 0;
				int shiftY = 0;
				int boxOffset = 0;

				boolean enabled = false;
				if (side == 0) {
					enabled = (flags & 0x02) != 0;
					offset = 0;
					boxOffset = firstLinkOffset;
					if (enabled) {
						if ((data[boxOffset + 0] & 4) != 0) {
							shiftX = positionX;
						}
						if ((data[boxOffset + 0] & 8) != 0) {
							shiftY = positionY;
						}
					}

				} else {
					enabled = (flags & 0x04) != 0;
					offset = 4;
					boxOffset = secondLinkOffset;
					if (enabled) {
						if ((data[boxOffset + 0] & 4) != 0) {
							shiftX = positionX;
						}
						if ((data[boxOffset + 0] & 8) != 0) {
							shiftY = positionY;
						}
					}
				}

				int startX = 0;
				int startY = 0;
				int width = 0;
				int height = 0;

				if (enabled) {
					byte flags = data[boxOffset++];
					startX = (flags & 1) != 0 ? -(data[boxOffset++] & 255)
							: data[boxOffset++] & 255;
					startY = (flags & 2) != 0 ? -(data[boxOffset++] & 255)
							: data[boxOffset++] & 255;
					startX += shiftX;
					startY += shiftY;

					width = (data[boxOffset++] & 255) << 1;
					height = (data[boxOffset] & 255) << 1;
				}

				pose[offset + 0] = startX << 8;
				pose[offset + 1] = startY << 8;
				pose[offset + 2] = (startX + width) << 8;
				pose[offset + 3] = (startY + height) << 8;

				// Mirroring negates and swaps the edges so that left stays below right: 2..10
				// becomes -10..-2.
				if ((mirror & 2) != 0) {
					int tmp = pose[offset + 2];
					pose[offset + 2] = -pose[offset + 0];
					pose[offset + 0] = -tmp;
				}

				if ((mirror & 1) != 0) {
					int tmp = pose[offset + 3];
					pose[offset + 3] = -pose[offset + 1];
					pose[offset + 1] = -tmp;
				}
			}
		}

		fillBox(0, pose, 8);

		int point = getPoint(0);
		// Shifting right keeps the sign of x, and the short cast sign-extends y.
		pose[12] = point >> 16 << 8;
		pose[13] = (short) point << 8;
	}

	public boolean fillBox(int index, int[] out, int outOffset) {
		// A disabled or missing entry writes zeros and returns false.
		if (((data[sequenceOffset + 0] & 0x04) == 0)
				|| (index >= ((data[sequenceOffset + 2] & 255)))) {
			for (int i = outOffset; i < (outOffset + 4); i++) {
				out[i] = 0;
			}
			return false;
		}

		int offset = pointOffset + index * 5;

		byte flags = data[offset++];

		int shiftX = (flags & 4) != 0 ? offsetX : 0;
		int shiftY = (flags & 8) != 0 ? offsetY : 0;

		out[outOffset] = shiftX
				+ ((flags & 1) != 0 ? -(data[offset++] & 255)
						: data[offset++] & 255);

		out[outOffset + 1] = shiftY
				+ ((flags & 2) != 0 ? -(data[offset++] & 255)
						: data[offset++] & 255);

		// The addition binds before the shift, so with x=-3 and a width byte of 5 the right edge
		// is (-3+10)<<8 = 1792.
		out[outOffset + 2] = out[outOffset] + ((data[offset++] & 255) << 1) << 8;

		out[outOffset + 3] = out[outOffset + 1] + ((data[offset++] & 255) << 1) << 8;

		out[outOffset] = out[outOffset] << 8;
		out[outOffset + 1] = out[outOffset + 1] << 8;

		if ((mirror & 2) != 0) {
			int tmp = out[outOffset + 2];
			out[outOffset + 2] = -out[outOffset];
			out[outOffset] = -tmp;
		}

		if ((mirror & 1) != 0) {
			int tmp = out[outOffset + 3];
			out[outOffset + 3] = -out[outOffset + 1];
			out[outOffset + 1] = -tmp;
		}

		return true;
	}

	public int getPoint(int index) {
		if (((data[sequenceOffset + 0] & 0x08) == 0)
				|| (index >= ((data[sequenceOffset + 3] & 255)))) {
			return 0;
		}

		int offset = slotOffset + index * 3;
		byte flags = data[offset++];

		int shiftX = (flags & 4) != 0 ? offsetX : 0;
		int shiftY = (flags & 8) != 0 ? offsetY : 0;

		// Each coordinate is cut to 16 bits so that both fit in one int.
		int px = (short) (shiftX
				+ ((flags & 1) != 0 ? -(data[offset++] & 255)
						: data[offset++] & 255));
		int py = (short) (shiftY
				+ ((flags & 2) != 0 ? -(data[offset++] & 255)
						: data[offset++] & 255));
		if ((mirror & 2) != 0) {
			px = -px;
		}

		if ((mirror & 1) != 0) {
			py = -py;
		}

		// x in the high 16 bits, y in the low 16 bits
		return (px << 16) + (py & 0xffff);
	}

	public void reset() {
		clear();
	}

	public void init() {
		// State starts as VISIBLE only, and the upper 16 flag bits are kept.
		maxLevel = 2;
		loopIndex = 0;
		lastUpdate = 0;
		speed = 0;
		loopCount = 0;
		state = VISIBLE;
		mode = 2;
		mirror = 0;
		resetState(0xFFFF0000);
	}

	public void paint(Graphics g) {

		if ((this.state & Sprite.VISIBLE) != 0) {
			// Screen and lift positions are in 8.8 fixed point, and shifting right by 8 gives
			// pixels.
			drawFrame(g, (this.screenX + this.liftX) >> 8,
					(this.screenY + this.liftY) >> 8);
		}

		// The animation advances only when neither UPDATE nor FINISH is set.
		if ((this.state & (Sprite.UPDATE | Sprite.FINISH)) == 0) {
			tick();
		}
	}

}
