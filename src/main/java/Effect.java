import javax.microedition.lcdui.Graphics;

/** Animated object with a position in 22.10 fixed point. */
class Effect {
	/**
	 * x and y are 22.10 fixed point, so pixel 3 is stored as 3072.
	 */
	int x;
	int y;
	int prevX;
	int prevY;
	int animIndex;
	int step;
	int tick;
	int wait;
	int flags;
	boolean ended;

	Sprite2 sheet;

	byte type;

	Effect() {
		this.animIndex = -1;
	}

	Effect(int animIndex, Sprite2 sheet) {
		this.animIndex = -1;
		this.sheet = sheet;
		this.type = (byte) animIndex;
	}

	/** The main build's form: a type-0 object on the given sheet. */
	Effect(Sprite2 sheet) {
		this(0, sheet);
	}

	/** Copy current state to previous. */
	void syncPosition() {
		// Flag 0x100 freezes the object: neither the previous position nor the animation is
		// updated.
		if ((flags & 0x100) != 0) {
			return;
		}
		prevX = x;
		prevY = y;

		// Flag 0x200 still records the previous position but holds the animation on its current
		// frame.
		if ((flags & 0x200) == 0) {
			advance();
		}
	}

	/** Draw this object's current animation frame at (x,y). */
	void draw(Graphics g) {
		if (sheet == null || animIndex == -1) {
			return;
		}

		// Shifting drops the 10 fraction bits and rounds toward minus infinity, so a raw -1
		// becomes pixel -1.
		int screenX = x >> 10;
		int screenY = y >> 10;
		sheet.drawPart(g, animIndex, step, screenX, screenY, flags);
	}

	/** Set the animation index and reset playback. */
	void setAnim(short index) {
		if (4 != Level.gameMode && 1 != Level.gameMode) {
			if (((null != Actor.player && this == Actor.player.overlayEffect) 
					|| (null != Actor.cachedScene && this == Actor.cachedScene.overlayEffect) 
					|| (null != Actor.savedScene && this == Actor.savedScene.overlayEffect)) 
					&& index != 1 && index != 0) {
			}

			if (null != Actor.player && this == Actor.player.overlayEffect
					&& index != 1 && index != 0 && !BattleScene.facingRight) {
			}
		}

		// Setting the same index again keeps playback running instead of restarting it.
		if (index == animIndex) {
			return;
		}

		animIndex = index;
		reset();
		onFrame();
	}

	/** Reset playback state. */
	void reset() {
		wait = 0;
		tick = 0;
		step = 0;
		ended = false;
	}

	/** Advance the animation one frame based on timing data. */
	void advance() {
		if (sheet == null || animIndex == -1) {
			return;
		}

		// A zero duration marks a hold frame: the step stops advancing and the object reports
		// finished.
		short duration = sheet.partIndex[animIndex][step];
		if (duration == 0) {
			wait = 0;
			ended = true;
			return;
		}

		wait++;
		tick++;
		if (tick >= duration) {
			tick = 0;
			step++;
			// Past the last cell, playback wraps to step 0 and keeps looping with ended left true.
			if (step >= sheet.partCellCounts[animIndex]) {
				ended = true;
				wait = 0;
				step = 0;
				tick = 0;
			}
			onFrame();
		}
	}

	/** Called when the frame changes; does nothing here. */
	void onFrame() {
	}

	/** Returns true if playback has reached the end. */
	boolean isFinished() {
		// wait is zero right after reset, so a newly set animation counts as finished until it
		// first advances.
		return wait == 0 || ended;
	}

	/** Set position in 22.10 fixed-point. */
	void setPosition(int xInt, int yInt) {
		x = xInt << 10;
		y = yInt << 10;
	}

	/** Get X position in pixel units. */
	int getX() {
		return x >> 10;
	}

	/** Get Y position in pixel units. */
	int getY() {
		return y >> 10;
	}
}
