package com.fenrevia.image.jpeg2000.codec;

/**
 * A TagTree, as defined in JPEG2000
 */
public final class TagTree {

	private final TagTreeLevel[] levels;
	private int currentLevel;

    /**
     * Constructor
     * @param width tag-tree width
     * @param height tag-tree height
     * @param def default value
     */
	public TagTree(int width, int height, final int def) {
		int log2 = 0, n = Math.max(width, height), size = 1;
		while (n > size) {
			log2++;
			size <<= 1;
		}
		n = log2 + 1;
		levels = new TagTreeLevel[n];

		for (int i = 0; i < n; i++) {

			final TagTreeLevel l = levels[i] = new TagTreeLevel(width, height);

			for (int j = width * height; j-- != 0;) {
				l.values[j] = def;
			}

			width = (width + 1) >> 1;
			height = (height + 1) >> 1;
		}
	}

	/**
	 * Checks a leaf value against a given threshold.
	 * @param x x-coordinate of leaf
	 * @param y y-coordinate of leaf
	 * @param t threshold to test leaf value against
	 * @return false if a value on the path to the leaf exceeds the given threshold
	 */
	public final boolean checkThreshold(int x, int y, final int t) {
		int l = 0, idx, v;
		final int length = levels.length;
		for (; l < length; l++) {

			final TagTreeLevel thisLevel = levels[l];
			idx = x + y * thisLevel.width;
			thisLevel.index = idx;

			if ((v = (thisLevel.values[idx])) == 0xFF) {
				break;
			}else{
                if (v > t) {
					currentLevel = l;
					propagate();
					return false;
		        }
			}

			x >>= 1;
			y >>= 1;
		}

		currentLevel = l - 1;
		return true;
	}

	/**
	 * sets the value on the current tree leaf
	 * @param v the value to be set
	 */
	public final void setValue(final int v) {
		final TagTreeLevel thisLevel = levels[currentLevel];
		thisLevel.values[thisLevel.index] = (v + 1);
		propagate();
	}

	private void propagate() {
		int l = currentLevel;
		final int v = levels[l].values[levels[l].index];
		while (--l >= 0) {
			final TagTreeLevel prevLevel = levels[l];
			prevLevel.values[prevLevel.index] = v;
		}
	}

	/**
	 * Finish leaf
     * @return bool as to whether leaf finished
	 */
	public final boolean finishLeaf() {
		int l = currentLevel;
		final int v = levels[l].values[levels[l].index];

		levels[l].values[levels[l].index] = (0xFF);

		l--;
		if (l < 0) {
			return false;
		}
		currentLevel = l;
		final TagTreeLevel thisLevel = levels[l];
		thisLevel.values[thisLevel.index] = v;

		return true;
	}

}
