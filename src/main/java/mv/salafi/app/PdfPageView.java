/*
 * Shows a vertical strip of pages in a ScrollView whose single child, Surface, is measured to the
 * layout's content height at the current zoom. On each draw, Surface works out the visible pages,
 * paints white paper, draws cached previews and, when zoomed, sharper tiles, then hands the
 * listener every missing render. The listener's results come back through setBitmap. Pinch and
 * double-tap change zoom, horizontal drags move paperLeft, and scroll targets wait in
 * pendingScroll until the next layout has sized the child.
 */
package mv.salafi.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PdfPageView extends ScrollView {
  /**
   * The listener renders requests and reports where the top of the viewport is.
   */
  interface Listener {
    /**
     * Receives requests in priority order: visible previews, then tiles, then the pages next to
     * the visible range.
     */
    void renderVisible(List<Render> requests);

    void pagePosition(int page, float fraction);
  }

  /**
   * Tiles are square blocks of this many pixels at the sampled width; tiles on the right and
   * bottom edges may be smaller.
   */
  static final int TILE_SIZE = 512;
  private static final int MEGABYTE = 1024 * 1024;
  private static final float MAX_ZOOM = 4f;

  private final Listener listener;
  private final Surface surface;
  private final int gap;
  private final int paperMargin;
  private final ScaleGestureDetector scaleGesture;
  private final GestureDetector tapGesture;
  private float[] ratios;
  private PdfPageLayout pages;
  private int windowHeight;
  private int contentWidth;
  private int restoredPage;
  private float restoredFraction;
  private float paperLeft;
  private float lastTouchX;
  /**
   * Scroll offset in zoomed pixels, applied at the next layout; while it is set, scrollPosition
   * reads it instead of getScrollY and scroll changes are not reported.
   */
  private Integer pendingScroll;
  private boolean disposed;
  private boolean pinching;
  /**
   * Set only by updateGeometry; until then no tiles are drawn.
   */
  private boolean exactGeometry;
  /**
   * Visible page range from the last draw; -1 means no page has been drawn yet.
   */
  private int firstVisiblePage = -1;
  private int lastVisiblePage = -1;
  private float zoom = 1f;
  /**
   * Preview bitmaps for pages off screen, evicted once their total allocation passes 20 MB.
   */
  private final LruCache<Render, Bitmap> previews = bitmapCache(20 * MEGABYTE);
  /**
   * Previews of visible pages at the current width, held outside the LRU caches so size limits
   * never evict what is on screen.
   */
  private final Map<Render, Bitmap> visiblePreviews = new HashMap<>();
  private final LruCache<Render, Bitmap> tiles = bitmapCache(30 * MEGABYTE);
  /**
   * Requests whose render came back null; they are drawn as blank paper and never requested again.
   */
  private final Set<Render> failed = new HashSet<>();

  PdfPageView(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    gap = NativeChrome.dp(context, 8);
    paperMargin = NativeChrome.dp(context, 5);
    setBackgroundColor(0xffe1e4dc);
    setVerticalScrollBarEnabled(true);
    setScrollbarFadingEnabled(true);
    setSmoothScrollingEnabled(true);
    setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    surface = new Surface(context);
    addView(
        surface,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    scaleGesture = new ScaleGestureDetector(
        context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
          }
        });
    tapGesture =
        new GestureDetector(
            context,
            new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onDown(MotionEvent event) {
                return true;
              }

              @Override
              public boolean onDoubleTap(MotionEvent event) {
                zoomTo(zoom > 1.05f ? 1f : 2.25f, event.getX(), event.getY());
                return true;
              }
            });
  }

  /**
   * If the width is not measured yet, rebuildPages returns early and onMeasure later builds the
   * layout from the stored page and fraction.
   */
  void show(float[] pageRatios, int page, float fraction) {
    ratios = pageRatios;
    restoredPage = page;
    restoredFraction = fraction;
    rebuildPages();
    surface.requestLayout();
  }

  void updateGeometry(float[] pageRatios) {
    // The anchor must be read from the old layout before ratios are replaced, so the reading
    // position survives the new page heights.
    rememberGeometryAnchor();
    ratios = pageRatios;
    exactGeometry = true;
    rebuildPages();
    surface.requestLayout();
  }

  private void rememberGeometryAnchor() {
    if (pages == null) {
      return;
    }
    // Scroll is in zoomed pixels, so dividing by zoom gives a layout y.
    float anchor = scrollPosition() / zoom;
    restoredPage = pages.pageAt(anchor);
    restoredFraction = pages.fractionAt(restoredPage, anchor);
  }

  private void rebuildPages() {
    if (ratios == null || contentWidth < 1) {
      return;
    }
    pages = new PdfPageLayout(ratios, contentWidth, gap);
    // The restored position is turned back into zoomed pixels; e.g. layout y 500 at zoom 2 gives a
    // scroll of 1000.
    pendingScroll = Math.round(pages.position(restoredPage, restoredFraction) * zoom);
  }

  void goTo(int page) {
    if (pages == null || page < 0 || page >= pages.count()) {
      return;
    }
    int y = Math.round(pages.top(page) * zoom);
    // A pending scroll would replace any scroll made now, so the target is stored instead.
    if (pendingScroll != null) {
      pendingScroll = y;
    } else {
      smoothScrollTo(0, y);
    }
  }

  void setBitmap(Render request, Bitmap bitmap) {
    // The caches were cleared by dispose, so late results are recycled rather than kept.
    if (disposed) {
      if (bitmap != null) {
        bitmap.recycle();
      }
      return;
    }
    if (bitmap == null) {
      failed.add(request);
    } else if (request.isPreview() && isVisiblePreview(request)) {
      visiblePreviews.put(request, bitmap);
    } else {
      cache(request).put(request, bitmap);
    }
    surface.invalidate();
  }

  /**
   * Only previews at the current content width count; previews rendered before a resize do not
   * match.
   */
  private boolean isVisiblePreview(Render request) {
    return request.width == contentWidth
        && request.page >= firstVisiblePage
        && request.page <= lastVisiblePage;
  }

  /**
   * Moves on-screen previews out of the LRU cache into visiblePreviews and returns those that left
   * the range, keeping visible ones safe from eviction.
   */
  private void keepVisiblePreviews(int first, int last) {
    firstVisiblePage = first;
    lastVisiblePage = last;
    for (int page = first; page <= last; page++) {
      Render request = new Render(page, contentWidth);
      Bitmap bitmap = previews.remove(request);
      if (bitmap != null) {
        visiblePreviews.put(request, bitmap);
      }
    }
    Iterator<Map.Entry<Render, Bitmap>> entries = visiblePreviews.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<Render, Bitmap> entry = entries.next();
      if (!isVisiblePreview(entry.getKey())) {
        previews.put(entry.getKey(), entry.getValue());
        entries.remove();
      }
    }
  }

  private LruCache<Render, Bitmap> cache(Render request) {
    return request.isPreview() ? previews : tiles;
  }

  /**
   * Failed requests count as present so they are not queued again.
   */
  boolean hasRender(Render request) {
    return failed.contains(request)
        || visiblePreviews.containsKey(request)
        || cache(request).get(request) != null;
  }

  void dispose() {
    disposed = true;
    visiblePreviews.clear();
    previews.evictAll();
    tiles.evictAll();
  }

  /**
   * Entries are weighed by their allocated bytes, so the cache limit is a byte budget.
   */
  private static LruCache<Render, Bitmap> bitmapCache(int bytes) {
    return new LruCache<Render, Bitmap>(bytes) {
      @Override
      protected int sizeOf(Render key, Bitmap value) {
        return value.getAllocationByteCount();
      }
    };
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Paper width is the view width minus a margin on each side, never below 1.
    int width = Math.max(1, MeasureSpec.getSize(widthSpec) - paperMargin * 2);
    int height = MeasureSpec.getSize(heightSpec);
    if (contentWidth != width || windowHeight != height) {
      // The Surface height depends on both width and window height, so it must be measured again
      // when either changes.
      surface.forceLayout();
    }
    windowHeight = height;
    if (contentWidth != width) {
      // The anchor has to be taken while contentWidth still holds the old value.
      rememberGeometryAnchor();
      contentWidth = width;
      rebuildPages();
      paperLeft = centeredLeft(MeasureSpec.getSize(widthSpec));
    }
    super.onMeasure(widthSpec, heightSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Applied after the child is laid out at its new height; ScrollView clamps scrollTo to the
    // child's size, so an earlier call could be cut short.
    if (pendingScroll != null) {
      scrollTo(0, pendingScroll);
      pendingScroll = null;
    }
    viewportChanged();
  }

  @Override
  protected void onScrollChanged(int currentX, int currentY, int oldX, int oldY) {
    super.onScrollChanged(currentX, currentY, oldX, oldY);
    // While a scroll waits for layout, the current offset is stale, so position is reported only
    // by onLayout.
    if (pendingScroll == null) {
      viewportChanged();
    }
  }

  private int scrollPosition() {
    return pendingScroll == null ? getScrollY() : pendingScroll;
  }

  // Takes the new width from onMeasure, because the measured width is still the old one there.
  private float centeredLeft(int width) {
    return (width - contentWidth * zoom) / 2f;
  }

  /**
   * Narrower paper is centred; wider paper is clamped between width minus scaledWidth and 0, so no
   * background shows at either side; e.g. width 1000 and scaled width 2000 allow -1000 to 0.
   */
  private float boundedLeft(float next) {
    int width = getWidth();
    float scaledWidth = contentWidth * zoom;
    if (scaledWidth <= width) {
      return (width - scaledWidth) / 2f;
    }
    return Math.max(width - scaledWidth, Math.min(0f, next));
  }

  /**
   * Keeps the document point under the focus fixed: zoom 1 to 2 with focusY 300 and scroll 1000
   * puts point 1300 at 2600, so the new scroll is 2300; horizontally, oldLeft 20 and focusX 500
   * give 500 - 480 * 2 = -460 before bounding.
   */
  private void zoomTo(float next, float focusX, float focusY) {
    if (pages == null) {
      return;
    }
    // Zoom is held between 1 and MAX_ZOOM; an unchanged value skips relayout.
    float clamped = Math.min(MAX_ZOOM, Math.max(1f, next));
    if (clamped == zoom) {
      return;
    }
    float ratio = clamped / zoom;
    float oldScroll = scrollPosition();
    float oldLeft = leftEdge();
    zoom = clamped;
    paperLeft = boundedLeft(focusX - (focusX - oldLeft) * ratio);
    pendingScroll = Math.max(0, Math.round((oldScroll + focusY) * ratio - focusY));
    surface.requestLayout();
    surface.invalidate();
  }

  private float leftEdge() {
    // While the paper fits, its left edge is recomputed from the current width, so paperLeft
    // matters only when the paper is wider than the view.
    return contentWidth * zoom <= getWidth() ? (getWidth() - contentWidth * zoom) / 2f : paperLeft;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (pages == null) {
      return super.dispatchTouchEvent(event);
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        pinching = false;
        lastTouchX = event.getX();
        break;
      // When a second finger lands, a synthetic cancel stops the ScrollView's scroll and any
      // pending double tap, so pinching alone drives the view until the next first finger.
      case MotionEvent.ACTION_POINTER_DOWN:
        if (!pinching) {
          pinching = true;
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          super.dispatchTouchEvent(cancel);
          tapGesture.onTouchEvent(cancel);
          cancel.recycle();
        }
        break;
    }
    scaleGesture.onTouchEvent(event);
    if (pinching) {
      // Once two fingers own this gesture, neither finger becomes a scroll or
      // a document tap when any pointer is lifted.
      return true;
    }
    // ScrollView scrolls only vertically, so horizontal finger movement pans the paper while
    // zoomed.
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f) {
      float x = event.getX();
      paperLeft = boundedLeft(leftEdge() + x - lastTouchX);
      lastTouchX = x;
      surface.invalidate();
    }
    tapGesture.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  private void viewportChanged() {
    if (disposed || pages == null) {
      return;
    }
    // Page and fraction are measured at the top of the viewport in layout units; fractionAt
    // clamps, so a top inside a gap reports 0 or 1.
    float y = getScrollY() / zoom;
    int page = pages.pageAt(0.75f + y);
    listener.pagePosition(page, pages.fractionAt(page, y));
    surface.invalidate();
  }

  private final class Surface extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();

    Surface(Context context) {
      super(context);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Height from the layout at the current zoom sets the ScrollView's scroll range.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int width = MeasureSpec.getSize(widthSpec);
      int height = pages == null ? windowHeight : pages.contentHeight(zoom, windowHeight);
      setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (pages == null || disposed) {
        return;
      }
      // Surface sits at the top of the ScrollView, so its scroll offset is the document y in
      // zoomed pixels.
      float documentTop = getScrollYOfDocument();
      float documentBottom = documentTop + windowHeight;
      float left = leftEdge();
      float scaledWidth = contentWidth * zoom;
      int first = pages.pageAt(documentTop / zoom);
      int last = pages.pageAt(documentBottom / zoom);
      // pageAt returns the page starting at or above y, which may have ended in the gap above the
      // viewport or start at its bottom; these two checks trim such pages.
      if (first < last && pages.bottom(first) * zoom <= documentTop) {
        first++;
      }
      if (last > first && pages.top(last) * zoom >= documentBottom) {
        last--;
      }
      keepVisiblePreviews(first, last);
      // Zoom is rounded up to quarter steps so small zoom changes reuse tiles; e.g. width 1000 at
      // zoom 1.3 gives ceil(5.2) / 4 = 1.5, so 1500.
      int sampledWidth = (int) Math.ceil(contentWidth * Math.ceil(zoom * 4) / 4.0);
      List<Render> requests = new ArrayList<>();
      List<Render> exactRequests = new ArrayList<>();
      for (int page = first; page <= last; page++) {
        float top = pages.top(page) * zoom;
        float bottom = pages.bottom(page) * zoom;
        if (bottom <= documentTop) {
          continue;
        }
        target.set(left, top, left + scaledWidth, bottom);
        paint.setColor(0xffffffff);
        canvas.drawRect(target, paint);
        Render preview = new Render(page, contentWidth);
        Bitmap cached = visiblePreviews.get(preview);
        if (cached != null) {
          canvas.drawBitmap(cached, null, target, paint);
        } else if (!failed.contains(preview)) {
          requests.add(preview);
        }
        // Tiles are drawn over previews only when zoom noticeably exceeds 1 and the geometry is
        // exact.
        if (zoom > 1.03f && exactGeometry) {
          drawTiles(
              canvas,
              exactRequests,
              page,
              left,
              top,
              sampledWidth,
              documentTop,
              documentBottom);
        }
      }
      // Visible previews are requested before exact tiles, neighbouring pages last.
      requests.addAll(exactRequests);
      // Previews for the pages just outside the viewport are fetched ahead if not already held.
      if (last + 1 < pages.count()) {
        addPreview(requests, last + 1);
      }
      if (first > 0) {
        addPreview(requests, first - 1);
      }
      listener.renderVisible(requests);
    }

    private float getScrollYOfDocument() {
      return PdfPageView.this.getScrollY();
    }

    private void addPreview(List<Render> requests, int page) {
      Render request = new Render(page, contentWidth);
      if (!hasRender(request)) {
        requests.add(request);
      }
    }

    private void drawTiles(
        Canvas canvas,
        List<Render> requests,
        int page,
        float left,
        float top,
        int sampledWidth,
        float documentTop,
        float documentBottom) {
      float scaledWidth = contentWidth * zoom;
      // Screen pixels per sampled pixel, at most 1 because sampledWidth is rounded up; e.g. 1300 /
      // 1500.
      float pixelScale = scaledWidth / sampledWidth;
      int sampledHeight = Math.max(1, (int) Math.ceil(sampledWidth * ratios[page]));
      // The first tile is the tile boundary at or before the first on-screen sampled pixel; e.g.
      // left -700 at scale 0.8667 is pixel 807, so tile 512.
      int firstTileX = Math.max(0, (int) ((-left) / pixelScale) / TILE_SIZE * TILE_SIZE);
      int firstTileY = Math.max(0, (int) ((documentTop - top) / pixelScale) / TILE_SIZE * TILE_SIZE);
      // End bounds are exclusive, rounded up and clamped to the sampled page size.
      int lastTileX = Math.min(sampledWidth, (int) Math.ceil((getWidth() - left) / pixelScale));
      int lastTileY = Math.min(sampledHeight, (int) Math.ceil((documentBottom - top) / pixelScale));
      for (int y = firstTileY; y < lastTileY; y += TILE_SIZE) {
        for (int x = firstTileX; x < lastTileX; x += TILE_SIZE) {
          int tileWidth = Math.min(TILE_SIZE, sampledWidth - x);
          int tileHeight = Math.min(TILE_SIZE, sampledHeight - y);
          Render tile = new Render(page, sampledWidth, x, y, tileWidth, tileHeight);
          Bitmap cached = tiles.get(tile);
          if (cached != null) {
            // Rounding up sampledHeight can make the last tile reach past the page, so its bottom
            // is clipped to the page edge.
            float drawnBottom = Math.min(pages.bottom(page) * zoom, top + (y + tileHeight) * pixelScale);
            target.set(
                left + x * pixelScale,
                top + y * pixelScale,
                left + (x + tileWidth) * pixelScale,
                drawnBottom);
            canvas.drawBitmap(cached, null, target, paint);
          } else if (!failed.contains(tile)) {
            requests.add(tile);
          }
        }
      }
    }
  }

  /**
   * Key for both page previews and tiles: width is the render width in pixels, and a preview uses
   * x and y of -1 with no tile size.
   */
  static final class Render {
    final int page;
    final int width;
    final int x;
    final int y;
    final int tileWidth;
    final int tileHeight;

    Render(int page, int width) {
      this(page, width, -1, -1, 0, 0);
    }

    Render(int page, int width, int x, int y, int tileWidth, int tileHeight) {
      this.page = page;
      this.width = width;
      this.x = x;
      this.y = y;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
    }

    boolean isPreview() {
      return x < 0;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof Render)) {
        return false;
      }
      Render render = (Render) other;
      return page == render.page
          && width == render.width
          && x == render.x
          && y == render.y
          && tileWidth == render.tileWidth
          && tileHeight == render.tileHeight;
    }

    @Override
    public int hashCode() {
      return Objects.hash(page, width, x, y, tileWidth, tileHeight);
    }
  }
}
