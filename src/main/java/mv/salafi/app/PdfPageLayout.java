/*
 * Stacks pages vertically in unscaled units, each as tall as width times its ratio (at least 1),
 * with one gap above the first page and between pages; lookups map a y back to a page and a
 * fraction of its height.
 */
package mv.salafi.app;

import java.util.Arrays;

final class PdfPageLayout {
  private final float[] starts;
  private final float[] heights;

  PdfPageLayout(float[] ratios, int width, int gap) {
    starts = new float[ratios.length];
    heights = new float[ratios.length];
    float top = gap;
    for (int page = 0; page < ratios.length; page++) {
      starts[page] = top;
      heights[page] = Math.max(1f, width * ratios[page]);
      top += heights[page] + gap;
    }
  }

  int count() {
    return starts.length;
  }

  float top(int page) {
    return starts[page];
  }

  float bottom(int page) {
    return starts[page] + heights[page];
  }

  int pageAt(float y) {
    int found = Arrays.binarySearch(starts, y);
    // A miss yields insertion point i and -found-2 is i-1, the page starting above y; e.g. starts
    // {8, 108}, y 50 gives -2, so page 0; a y above the first start clamps to 0.
    return found >= 0 ? found : Math.max(0, -found - 2);
  }

  float fractionAt(int page, float y) {
    return Math.max(0f, Math.min(1f, (y - top(page)) / heights[page]));
  }

  float position(int page, float fraction) {
    return top(page) + Math.max(0f, Math.min(1f, fraction)) * heights[page];
  }

  int contentHeight(float scale, int viewHeight) {
    int last = count() - 1;
    return (int) Math.ceil(Math.max((bottom(last) + top(0)) * scale, top(last) * scale + viewHeight));
  }
}
