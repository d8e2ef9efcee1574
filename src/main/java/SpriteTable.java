/**
 * Layout and sprite-rectangle tables of the screens: bar heights, text positions and the source
 * rectangles of the sprites in the image sheets (/graphics3.png, /gamecover.png, /tiles.png).
 */
final class SpriteTable {
	// vertical centre of the menu lists and texts, the story's bottom gap, the score list's top
	static int titleY = 72;
	/**
	 * Nine-slice order runs clockwise from the top-left corner and ends at the centre: (0,130)
	 * top-left, (6,130) top edge, (12,142) bottom-right, (6,136) centre.
	 */
	static int textGap = 20;
	static int listTop = 64;
	// heights of the header band, a list row and the bottom soft-key bar
	static int[] bandHeights = {16, 12, 14};
	static int[] bannerColors = {0x5eb2b8};
	// menu backdrop: band heights, tile widths and source tiles in /graphics3.png
	static int[] tileSpan = {20, 20, 10, 10};
	static int[] tileStep = {16, 16, 8, 8};
	// nine-slice box in /tiles.png: corners and edges of 6x6 pixels (also the backdrop tiles 0..3)
	static int[] srcX = {0, 6, 12, 12, 12, 6, 0, 0, 6};
	static int[] srcY = {130, 130, 130, 136, 142, 142, 142, 136, 136};
	static int[] widths = {6, 6, 6, 6, 6, 6, 6, 6, 6};
	static int[] heights = {6, 6, 6, 6, 6, 6, 6, 6, 6};
	// labelled frames in /gamecover.png: 0 title, 1 list highlight, 4 checkbox
	static int[] capWidth = {8, 8, 8, 8, 4};
	static int[] capHeight = {16, 12, 12, 12, 13};
	static int[] capSrcX = {40, 40, 40, 40, 40};
	static int[] capSrcY = {0, 16, 16, 16, 28};
	static int[] fillSrcX = {60, 60, 60, 60, 60};
	static int[] fillSrcY = {0, 16, 16, 16, 28};
	static int[] labelFrame = {0, 1, 1, 1, 1};
	static int[] labelSheet = {0, 0, 0, 0, 0};
	// help page 3: three labels in /gamecover.png and three icons in /tiles.png
	static int[] labelX = {0, 20, 40};
	static int[] labelY = {44, 44, 44};
	static int[] labelWidths = {18, 18, 18};
	static int[] labelHeights = {10, 10, 10};
	static int[] iconY = {130, 140, 150};
	// level map nodes (locked 0, unlocked 3) and the cursor, in /graphics3.png
	static int[] frameSrcX = {0, 10, 20, 30};
	/**
	 * Node frames start 10 pixels apart but are 9 wide, so a 1-pixel gap separates neighbours on
	 * the sheet.
	 */
	static int[] frameSrcY = {100, 100, 100, 100};
	static int[] frameWidth = {9, 9, 9, 9};
	static int[] frameHeight = {9, 9, 9, 9};
	static int[] markerSrcX = {40};
	static int[] markerSrcY = {100};
	static int[] markerWidth = {13};
	static int[] markerHeight = {13};
	static int[] tileSetX = {0};
	static int[] tileSetY = {0};
	// tutorial icons: the board cell each tutorial shows (-1 none, 500 coins) and icon heights
	static int[] tipIcons = {82, 82, 500, 82, 82, 112, 82, 82, 82, 82, 82, 82, 112, 81, 112, 112, -1};
	static int[] tipIconGaps = {12, 12, 12, 12};
	// area intro, summary rows and their icons in /tiles.png
	static int[] cellWidths = {20, 20, 20, 20, 20, 20, 20, 20};
	/**
	 * Icon i is cut at x = 10 * i, so index 9 spans 90..99. Adding an icon means extending all
	 * five parallel arrays together.
	 */
	static int[] iconSrcX = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
	static int[] iconSrcY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static int[] iconW = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
	static int[] iconH = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
	static int[] rowHeights = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
	static int[] pads = {2, 4, 2, 4};
	// piece animation frames in /tiles.png: pop, spark, flash, burst, explosion, centre meter
	static int[] srcX1 = {130, 140, 150, 160, 170}, srcY1 = {0, 0, 0, 0, 0};
	/**
	 * Each animation row sits 12 pixels below the previous one (0, 12, ..., 48), and frame i
	 * starts at x = 130 + 10 * i. The source and size arrays of one row must keep the same length.
	 */
	static int[] width1 = {10, 10, 10, 10, 10}, height1 = {12, 12, 12, 12, 12};
	static int[] srcX2 = {130, 140, 150, 160, 170}, srcY2 = {12, 12, 12, 12, 12};
	static int[] width2 = {10, 10, 10, 10, 10}, height2 = {12, 12, 12, 12, 12};
	static int[] srcX3 = {130, 140, 150, 160, 170}, srcY3 = {24, 24, 24, 24, 24};
	static int[] width3 = {10, 10, 10, 10, 10}, height3 = {12, 12, 12, 12, 12};
	static int[] srcX4 = {130, 140, 150, 160, 170, 180}, srcY4 = {36, 36, 36, 36, 36, 36};
	static int[] width4 = {10, 10, 10, 10, 10, 10}, height4 = {12, 12, 12, 12, 12, 12};
	static int[] srcX5 = {130, 140, 150, 160, 170, 180}, srcY5 = {48, 48, 48, 48, 48, 48};
	static int[] width5 = {10, 10, 10, 10, 10, 10}, height5 = {12, 12, 12, 12, 12, 12};
	/**
	 * The 18x18 meter frames step 20 pixels. The fourth sits under the first at y = 80, clear of
	 * the 60..77 row.
	 */
	static int[] srcX6 = {130, 150, 170, 130}, srcY6 = {60, 60, 60, 80};
	static int[] width6 = {18, 18, 18, 18}, height6 = {18, 18, 18, 18};
}
