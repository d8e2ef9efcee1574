/**
 * Layout and sprite-rectangle tables of the screens: bar heights, text positions and the source
 * rectangles of the sprites in the image sheets.
 */
final class SpriteTable {
	static int titleY;
	static int textGap;
	static int listTop;
	static int[] bandHeights, bannerColors;
	static int[] tileSpan, tileStep, srcX, srcY, widths, heights;
	static int[] capWidth, capHeight, capSrcX, capSrcY, fillSrcX, fillSrcY, labelFrame, labelSheet;
	static int[] labelX, labelY, labelWidths, labelHeights, iconY;
	static int[] frameSrcX, frameSrcY, frameWidth, frameHeight;
	static int[] markerSrcX, markerSrcY, markerWidth, markerHeight;
	static int[] tileSetX, tileSetY, frameSpans, startOffsets;
	static int[] cellWidths, iconSrcX, iconSrcY, iconW, iconH, rowHeights, pads;
	static int[] srcX1, srcY1, width1, height1, srcX2, srcY2, width2, height2, srcX3, srcY3, width3, height3;
	static int[] srcX4, srcY4, width4, height4, srcX5, srcY5, width5, height5, srcX6, srcY6, width6, height6;
}
